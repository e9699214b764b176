// Stand-in of the platform type kd.bos.dataentity.entity.LocaleString, written from this module's calls.
package kd.bos.dataentity.entity;

import java.util.Objects;

/** A text in the current language (the stand-in keeps one language). */
public class LocaleString {
    private final String value;

    public LocaleString() {
        this(null);
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && Objects.equals(value, ((LocaleString) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
