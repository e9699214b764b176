// Stand-in of the platform type kd.bos.algo.MapFunction, written from this module's calls.
package kd.bos.algo;

/** Turns each row of DataSet.map into one row of getResultRowMeta(). */
public abstract class MapFunction {
    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
