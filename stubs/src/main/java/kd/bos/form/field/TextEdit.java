// Stand-in of the platform type kd.bos.form.field.TextEdit, written from this module's calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
    public TextEdit(String key) {
        super(key);
    }

    public String getFieldKey() {
        return getKey();
    }
}
