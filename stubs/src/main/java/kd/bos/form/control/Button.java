// Stand-in of the platform type kd.bos.form.control.Button, written from this module's calls.
package kd.bos.form.control;

public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
