// Stand-in of the platform type kd.bos.dataentity.entity.OrmLocaleValue, written from this module's calls.
package kd.bos.dataentity.entity;

/** The value of a multi-language text field. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String value) {
        super(value);
    }
}
