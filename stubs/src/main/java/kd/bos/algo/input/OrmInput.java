// Stand-in of the platform type kd.bos.algo.input.OrmInput, written from this module's calls.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Input;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** An entity query; read() runs QueryServiceHelper.queryDataSet. */
public class OrmInput implements Input {
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    /** With a row meta the result takes its field names and types, field by field in order. */
    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Constant items such as "'x' as name" are added after the query, which reads the other items. */
    @Override
    public DataSet read() {
        List<String> queried = new ArrayList<>();
        List<String> output = new ArrayList<>();
        boolean constants = false;
        for (String item : Expr.split(selectFields)) {
            String t = item.trim();
            if (t.startsWith("'")) {
                constants = true;
                output.add(t);
            } else {
                queried.add(t);
                int as = t.toLowerCase().lastIndexOf(" as ");
                output.add(as < 0 ? t : t.substring(as + 4).trim());
            }
        }
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entityName, String.join(",", queried), filters, null);
        if (constants) {
            ds = ds.select(output.toArray(new String[0]));
        }
        return rowMeta == null ? ds : MemDataSet.of(ds).conform(rowMeta, false);
    }
}
