// Stand-in of the platform type kd.bos.algox.GroupbyDataSetX, written from this module's calls.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MemDataSet;

/** As a DataSetX: the group fields followed by the aggregates added with sum. */
public class GroupbyDataSetX extends DataSetX {
    private final DataSetX source;
    private final String[] fields;
    private final List<String> sums;

    GroupbyDataSetX(DataSetX source, String[] fields, List<String> sums) {
        super(source.session, null);
        this.source = source;
        this.fields = fields;
        this.sums = sums;
    }

    public GroupbyDataSetX sum(String field) {
        List<String> more = new ArrayList<>(sums);
        more.add(field);
        return new GroupbyDataSetX(source, fields, more);
    }

    /** Calls the function once per group (groups in order of first row). */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new DataSetX(session, (memo, meta) -> {
            MemDataSet in = source.eval(memo, meta);
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> group : in.partition(fields)) {
                List<RowX> rows = new ArrayList<>(group.size());
                group.forEach(v -> rows.add(new RowX(v)));
                function.reduce(rows, row -> out.add(row.values.clone()));
            }
            return MemDataSet.of(function.getResultRowMeta(), out.iterator());
        });
    }

    @Override
    MemDataSet run(Map<DataSetX, MemDataSet> memo, boolean meta) {
        GroupbyDataSet g = source.eval(memo, meta).groupBy(fields);
        sums.forEach(g::sum);
        return (MemDataSet) g.finish();
    }
}
