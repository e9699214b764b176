// Stand-in of the platform type kd.bos.form.control.events.ProgresssListener, written from this module's calls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
