// Stand-in of the platform type kd.bos.algox.GroupReduceFunction, written from this module's calls.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

/** Called once per group with its rows; emits rows of getResultRowMeta(). */
public abstract class GroupReduceFunction {
    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
