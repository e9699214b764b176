// Stand-in of the platform type kd.bos.filter.events.SetFilterContainerFlatEvent, written from this module's calls.
package kd.bos.filter.events;

import java.util.EventObject;

public class SetFilterContainerFlatEvent extends EventObject {
    private boolean newFilter = true;

    public SetFilterContainerFlatEvent(Object source) {
        super(source);
    }

    public void setNewFilter(boolean newFilter) {
        this.newFilter = newFilter;
    }

    public boolean isNewFilter() {
        return newFilter;
    }
}
