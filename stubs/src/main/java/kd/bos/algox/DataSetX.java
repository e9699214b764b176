// Stand-in of the platform type kd.bos.algox.DataSetX, written from this module's calls.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

/** One step of a JobSession job; it runs when the session commits. */
public class DataSetX {
    interface Step {
        MemDataSet run(Map<DataSetX, MemDataSet> memo, boolean metaOnly);
    }

    final JobSession session;
    private final Step step;
    private MemDataSet metaOnly;

    DataSetX(JobSession session, Step step) {
        this.session = session;
        this.step = step;
    }

    /** This step's rows (computed once per commit); with metaOnly an empty set with the fields. */
    MemDataSet eval(Map<DataSetX, MemDataSet> memo, boolean meta) {
        if (meta) {
            if (metaOnly == null) {
                metaOnly = run(memo, true);
            }
            return metaOnly;
        }
        MemDataSet r = memo.get(this);
        if (r == null) {
            r = run(memo, false);
            memo.put(this, r);
        }
        return r;
    }

    MemDataSet run(Map<DataSetX, MemDataSet> memo, boolean meta) {
        return step.run(memo, meta);
    }

    public RowMeta getRowMeta() {
        return eval(new IdentityHashMap<>(), true).getRowMeta();
    }

    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(this, right);
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, fields, new ArrayList<>());
    }

    public DataSetX filter(String expr) {
        return new DataSetX(session, (memo, meta) -> eval(memo, meta).filter(expr));
    }

    /** Appends the fields with the same value on every row. */
    public DataSetX addFields(Field[] fields, Object[] values) {
        return new DataSetX(session, (memo, meta) -> eval(memo, meta).extend(fields, v -> values));
    }

    public DataSetX flatMap(FlatMapFunction function) {
        return new DataSetX(session, (memo, meta) -> {
            MemDataSet in = eval(memo, meta);
            List<Object[]> out = new ArrayList<>();
            for (Object[] v : in.rows()) {
                function.flatMap(new RowX(v), row -> out.add(row.values.clone()));
            }
            return MemDataSet.of(function.getResultRowMeta(), out.iterator());
        });
    }

    public void output(DataSetOutput output) {
        session.output(this, output);
    }
}
