/*
 * Maps each input row to a wider row laid out as getResultRowMeta describes: every input value in
 * its place, then, when the backup flag is set, one column per dimension, and last the matched
 * range id. The constructor fixes the dimension list. map sizes its array from getResultRowMeta,
 * so both must follow the same field order and both resolve columns through find.
 */
package kd.fi.cal.business.fallprice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Adds to each bill row the calculation range it is matched with ("calrangedeal": its own range,
 * else the one range without entries, which covers every row) and, when asked, a copy "<dim>bak"
 * of each divide-basis and costing-dimension field, so the dimensions survive as join keys.
 * A dimension is read from "<dim>", "entry.<dim>" or "entry.<dim>.id", whichever the row has.
 */
public class DealCalRangeFunction extends MapFunction {

    private final Set<Long> emptyEntryRangeIds;
    private final RowMeta inputRowMeta;
    private final List<String> dims = new ArrayList<>();
    private boolean bakDivDimField;
    private RowMeta resultRowMeta;

    public DealCalRangeFunction(Set<Long> emptyEntryRangeIds, String divideBasisStr, String calDimensionStr, RowMeta inputRowMeta) {
        // The TreeSet sorts the ids, so the fallback range chosen in map is the smallest id,
        // whatever order the caller's set had.
        this.emptyEntryRangeIds = emptyEntryRangeIds == null ? new TreeSet<>() : new TreeSet<>(emptyEntryRangeIds);
        this.inputRowMeta = inputRowMeta;
        Set<String> all = new LinkedHashSet<>();
        // A null argument turns into the text "null" here, which the filter below drops. For
        // example, divide basis "owner,material" and dimension "owner,lot" give dims [owner, lot]:
        // material is excluded and the LinkedHashSet keeps the first "owner" once.
        for (String dim : (divideBasisStr + "," + calDimensionStr).split(",")) {
            String d = dim.trim();
            if (!d.isEmpty() && !"null".equals(d) && !"material".equals(d) && !"calrange".equals(d)) {
                all.add(d);
            }
        }
        dims.addAll(all);
    }

    public void setBakDivDimField(boolean bakDivDimField) {
        this.bakDivDimField = bakDivDimField;
        // Drops the cached meta so the next call rebuilds it with or without the backup columns; a
        // stale meta would give map an array of the wrong size.
        this.resultRowMeta = null;
    }

    @Override
    public Object[] map(Row row) {
        int count = inputRowMeta.getFieldCount();
        Object[] values = new Object[getResultRowMeta().getFieldCount()];
        for (int i = 0; i < count; i++) {
            values[i] = row.get(i);
        }
        int at = count;
        if (bakDivDimField) {
            for (String dim : dims) {
                int index = find(dim);
                values[at++] = index < 0 ? null : row.get(index);
            }
        }
        // Range 0 counts as unmatched, like null. Example: range 0 and empty-entry ids {12, 7}
        // give 7.
        int rangeIndex = find("calrange");
        Object range = rangeIndex < 0 ? null : row.get(rangeIndex);
        if ((range == null || Long.valueOf(0L).equals(range)) && !emptyEntryRangeIds.isEmpty()) {
            range = emptyEntryRangeIds.iterator().next();
        }
        // The range always fills the last slot, which is at after any backup columns.
        values[at] = range == null ? null : (Long) DataType.LongType.convert(range);
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Built once and cached until setBakDivDimField resets it.
        if (resultRowMeta == null) {
            List<Field> fields = new ArrayList<>();
            for (int i = 0; i < inputRowMeta.getFieldCount(); i++) {
                fields.add(inputRowMeta.getField(i));
            }
            if (bakDivDimField) {
                for (String dim : dims) {
                    int index = find(dim);
                    // A backup column copies its source column's type; a dimension the input lacks
                    // gets a Long column, and map fills it with null.
                    fields.add(new Field(dim + "bak", index < 0 ? DataType.LongType : inputRowMeta.getField(index).getDataType()));
                }
            }
            fields.add(new Field("calrangedeal", DataType.LongType));
            resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
        }
        return resultRowMeta;
    }

    private int find(String dim) {
        // Names are tried in this order, so an exact "dim" column wins over "entry.dim" and
        // "entry.dim.id"; the match ignores case, and -1 means none was found.
        for (String name : new String[]{dim, "entry." + dim, "entry." + dim + ".id"}) {
            for (int i = 0; i < inputRowMeta.getFieldCount(); i++) {
                if (inputRowMeta.getField(i).getName().equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
