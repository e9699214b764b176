// Stand-in of the platform type kd.bos.form.control.events.RowClickEvent, written from this module's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RowClickEvent extends EventObject {
    public RowClickEvent(Object source) {
        super(source);
    }
}
