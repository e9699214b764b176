// Stand-in of the platform type kd.bos.entity.datamodel.events.AfterAddRowEventArgs, written from this module's calls.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
    private final String entryKey;
    private final int[] rowIndexes;

    public AfterAddRowEventArgs(String entryKey, int[] rowIndexes) {
        this.entryKey = entryKey;
        this.rowIndexes = rowIndexes;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
