// Stand-in of the platform type kd.bos.form.MessageBoxResult, written from this module's calls.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
