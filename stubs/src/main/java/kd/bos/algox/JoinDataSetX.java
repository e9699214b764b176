// Stand-in of the platform type kd.bos.algox.JoinDataSetX, written from this module's calls.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.JoinDataSet;
import kd.bos.algo.MemDataSet;

/** An inner join of two steps; on() adds a key pair to this object. */
public class JoinDataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final List<String[]> keys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public DataSetX select(String[] leftFields, String[] rightFields) {
        List<String[]> on = new ArrayList<>(keys);
        return new DataSetX(left.session, (memo, meta) -> {
            JoinDataSet join = left.eval(memo, meta).join(right.eval(memo, meta));
            on.forEach(k -> join.on(k[0], k[1]));
            return MemDataSet.of(join.select(leftFields, rightFields).finish());
        });
    }
}
