// Stand-in of the platform type kd.bos.algo.GroupbyDataSet, written from this module's calls.
package kd.bos.algo;

/** Aggregates are added to this object; finish() gives the group fields followed by them. */
public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
