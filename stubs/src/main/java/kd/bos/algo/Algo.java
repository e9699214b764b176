// Stand-in of the platform type kd.bos.algo.Algo, written from this module's calls.
package kd.bos.algo;

import java.util.Iterator;

public class Algo {
    private Algo() {
    }

    /** The key only names the caller (used for logs on the platform). */
    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** Reads every input now and puts their rows one after another (fields matched by position). */
    public DataSet createDataSet(Input... inputs) {
        return MemDataSet.read(false, inputs);
    }

    /** The rows, converted to the types of the meta. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        return MemDataSet.of(meta, rows);
    }

    /** The set cached under that id; an unknown or expired id throws. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSet.get(cacheId);
    }
}
