// Stand-in of the platform type kd.bos.form.events.BeforeClosedEvent, written from this module's calls.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
