// Stand-in of the platform type kd.bos.algox.JobSession, written from this module's calls.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.output.DataSetOutput;

/**
 * Collects DataSetX steps; nothing runs until commit, which runs every output given since the last
 * commit (each step once). readDataSet then returns what was output.
 */
public class JobSession {
    private final String name;
    private final Map<DataSetOutput, DataSetX> pending = new LinkedHashMap<>();
    private final Map<String, DataSetOutput> outputs = new HashMap<>();
    private final Map<String, MemDataSet> results = new HashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    /** The inputs are read at commit time, one after another (fields matched by position). */
    public DataSetX fromInput(Input... inputs) {
        return new DataSetX(this, (memo, metaOnly) -> MemDataSet.read(metaOnly, inputs));
    }

    void output(DataSetX data, DataSetOutput output) {
        pending.put(output, data);
        outputs.put(output.getId(), output);
    }

    /** Runs the pending outputs (the timeout is not enforced). */
    public void commit(long timeout, TimeUnit unit) {
        Map<DataSetX, MemDataSet> memo = new IdentityHashMap<>();
        for (Map.Entry<DataSetOutput, DataSetX> e : pending.entrySet()) {
            MemDataSet rows = e.getValue().eval(memo, false);
            results.put(e.getKey().getId(), rows.conform(e.getKey().getRowMeta(), true));
        }
        pending.clear();
    }

    /** The rows output under that id; an output not committed yet reads as empty. */
    public DataSet readDataSet(String outputId) {
        MemDataSet rows = results.get(outputId);
        if (rows != null) {
            return rows.copy();
        }
        DataSetOutput output = outputs.get(outputId);
        if (output == null) {
            throw new IllegalArgumentException("Session " + name + " has no output " + outputId);
        }
        return new MemDataSet(output.getRowMeta(), new ArrayList<>());
    }
}
