// Stand-in of the platform type kd.bos.entity.property.TextProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Values;

public class TextProp extends FieldProp {
    @Override
    public Object convert(Object v) {
        return Values.toStr(v);
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
