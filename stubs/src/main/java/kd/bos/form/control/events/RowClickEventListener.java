// Stand-in of the platform type kd.bos.form.control.events.RowClickEventListener, written from this module's calls.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
