// Stand-in of the platform type kd.bos.entity.property.DateProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.Values;

public class DateProp extends FieldProp {
    @Override
    public Object convert(Object v) {
        return Values.toDate(v);
    }
}
