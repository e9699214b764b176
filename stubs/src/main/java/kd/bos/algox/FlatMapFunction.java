// Stand-in of the platform type kd.bos.algox.FlatMapFunction, written from this module's calls.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

/** Emits any number of rows of getResultRowMeta() per input row. */
public abstract class FlatMapFunction {
    public abstract void flatMap(RowX row, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
