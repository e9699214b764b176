// Stand-in of the platform type kd.bos.entity.property.MuliLangTextProp, written from this module's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    /** Kept as an OrmLocaleValue (the model reads it so); stored as its text. */
    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof OrmLocaleValue) {
            return v;
        }
        return new OrmLocaleValue(v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : super.convert(v).toString());
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue("");
    }
}
