// Stand-in of the platform type kd.bos.form.MessageBoxOptions, written from this module's calls.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
