// Stand-in of the platform type kd.bos.form.control.events.EntryGridBindDataListener, written from this module's calls.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
