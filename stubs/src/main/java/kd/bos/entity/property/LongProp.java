// Stand-in of the platform type kd.bos.entity.property.LongProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Values;

public class LongProp extends FieldProp {
    @Override
    public Object convert(Object v) {
        return Values.toLong(v);
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
