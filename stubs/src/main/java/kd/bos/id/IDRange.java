// Stand-in of the platform type kd.bos.id.IDRange, written from this module's calls.
package kd.bos.id;

public class IDRange {
    private final long minId;
    private final long maxId;

    public IDRange(long minId, long maxId) {
        this.minId = minId;
        this.maxId = maxId;
    }

    public long getMinId() {
        return minId;
    }

    public long getMaxId() {
        return maxId;
    }

    @Override
    public String toString() {
        return "[" + minId + ", " + maxId + "]";
    }
}
