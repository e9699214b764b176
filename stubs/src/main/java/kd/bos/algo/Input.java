// Stand-in of the platform type kd.bos.algo.Input, written from this module's calls.
package kd.bos.algo;

/** A source of rows for Algo.createDataSet and JobSession.fromInput. */
public interface Input {
    /** Reads the rows now. */
    DataSet read();
}
