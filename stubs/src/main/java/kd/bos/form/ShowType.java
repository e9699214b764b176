// Stand-in of the platform type kd.bos.form.ShowType, written from this module's calls.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
