// Stand-in of the platform type kd.bos.form.control.Control, written from this module's calls.
package kd.bos.form.control;

public class Control {
    private final String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
