// Stand-in of the platform type kd.bos.form.field.events.BeforeQuickAddNewListener, written from this module's calls.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent e);
}
