// Stand-in of the platform type kd.bos.form.control.events.ClickListener, written from this module's calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
