// Stand-in of the platform type kd.bos.entity.property.DecimalProp, written from this module's calls.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.Values;

public class DecimalProp extends FieldProp {
    @Override
    public Object convert(Object v) {
        return Values.toDecimal(v);
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
