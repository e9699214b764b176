// Stand-in of the platform type kd.bos.entity.property.IntegerProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Values;

public class IntegerProp extends FieldProp {
    @Override
    public Object convert(Object v) {
        return Values.toInt(v);
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
