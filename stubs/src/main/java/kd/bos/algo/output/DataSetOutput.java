// Stand-in of the platform type kd.bos.algo.output.DataSetOutput, written from this module's calls.
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

/** Where a DataSetX writes its rows; JobSession.readDataSet(getId()) reads them after commit. */
public class DataSetOutput {
    private static final AtomicLong SEQ = new AtomicLong();

    private final String id = "DataSetOutput-" + SEQ.incrementAndGet();
    private final RowMeta rowMeta;

    /** The output keeps the fields of this meta, taken by name from the rows written. */
    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
