// Stand-in of the platform type kd.bos.entity.property.BooleanProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Values;

public class BooleanProp extends FieldProp {
    @Override
    public Object convert(Object v) {
        return Values.toBool(v);
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
