package kd.fi.cal.formplugin.summary.newplugin.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * Returns the input layout as its result layout, so any rows it emits must match the rowMeta given
 * to the constructor.
 */
public class ExceCostGroupFunction extends GroupReduceFunction {

    private RowMeta rowMeta;

    public ExceCostGroupFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> map, Collector collector) {

    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
