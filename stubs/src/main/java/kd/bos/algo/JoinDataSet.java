// Stand-in of the platform type kd.bos.algo.JoinDataSet, written from this module's calls.
package kd.bos.algo;

public interface JoinDataSet {
    /** Adds a key pair to this join (it changes this object) and returns it. */
    JoinDataSet on(String leftField, String rightField);

    /** Output fields taken from the left and the right rows (all fields of a side if not called). */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
