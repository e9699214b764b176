// Stand-in of the platform type kd.bos.entity.datamodel.events.AfterAddRowEventArgs, written from this module's calls.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
    private final String entryKey;

    public AfterAddRowEventArgs(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
