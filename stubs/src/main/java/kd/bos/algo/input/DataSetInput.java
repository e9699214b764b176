// Stand-in of the platform type kd.bos.algo.input.DataSetInput, written from this module's calls.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    @Override
    public DataSet read() {
        return dataSet.copy();
    }
}
