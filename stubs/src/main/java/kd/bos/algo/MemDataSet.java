// Stand-in: the in-memory DataSet with its join and group-by builders, part of the platform stand-in.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.input.OrmInput;

public class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows converted to the types of the meta. */
    public static MemDataSet of(RowMeta meta, Iterator<Object[]> it) {
        List<Object[]> rows = new ArrayList<>();
        while (it.hasNext()) {
            rows.add(convert(meta, it.next()));
        }
        return new MemDataSet(meta, rows);
    }

    public static MemDataSet of(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return (MemDataSet) ds;
        }
        RowMeta m = ds.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Row r : ds) {
            Object[] v = new Object[m.getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.get(i);
            }
            rows.add(v);
        }
        return new MemDataSet(m, rows);
    }

    /** The inputs read and put one after another; with metaOnly only the fields are wanted. */
    public static MemDataSet read(boolean metaOnly, Input... inputs) {
        MemDataSet all = null;
        for (Input in : inputs) {
            MemDataSet ds;
            if (metaOnly && in instanceof OrmInput && ((OrmInput) in).getRowMeta() != null) {
                ds = new MemDataSet(((OrmInput) in).getRowMeta(), new ArrayList<>());
            } else {
                ds = of(in.read());
            }
            if (metaOnly) {
                ds = new MemDataSet(ds.meta, new ArrayList<>());
            }
            all = all == null ? ds : all.union(ds);
        }
        return all != null ? all : new MemDataSet(new RowMeta(new Field[0]), new ArrayList<>());
    }

    private static Object[] convert(RowMeta m, Object[] v) {
        Object[] out = new Object[m.getFieldCount()];
        for (int i = 0; i < out.length && i < v.length; i++) {
            out[i] = m.getField(i).getDataType().convert(v[i]);
        }
        return out;
    }

    public List<Object[]> rows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /**
     * Each call starts a new pass over the same row list, so this stub can be iterated any number
     * of times, unlike a platform DataSet, which can be read only once and needs copy() to be read
     * again.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MemRow(meta, it.next());
            }
        };
    }

    /**
     * The body is empty, so closing frees nothing and the rows stay readable afterwards, whereas
     * the platform's close releases the data set.
     */
    @Override
    public void close() {
    }

    @Override
    public MemDataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public MemDataSet select(String exprs) {
        return select(Expr.parseList(exprs));
    }

    @Override
    public MemDataSet select(String[] items) {
        return select(exprs(meta, items));
    }

    private MemDataSet select(List<Expr> es) {
        Field[] fs = fields(es, meta);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            Object[] o = new Object[fs.length];
            eval(es, new MemRow(meta, v), fs, o, 0);
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    @Override
    public MemDataSet filter(String expr) {
        Expr e = Expr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] v : rows) {
            if (e.test(new MemRow(meta, v))) {
                out.add(v);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public MemDataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    @Override
    public MemDataSet addFields(String[] exprs, String[] aliases) {
        List<Expr> es = new ArrayList<>();
        Field[] fs = new Field[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            es.add(Expr.parse(exprs[i]));
            fs[i] = new Field(aliases[i], es.get(i).type(meta));
        }
        return extend(fs, v -> {
            Object[] o = new Object[fs.length];
            eval(es, new MemRow(meta, v), fs, o, 0);
            return o;
        });
    }

    /** New fields appended, their values computed from each row's values. */
    public MemDataSet extend(Field[] extra, Function<Object[], Object[]> values) {
        Field[] fs = Arrays.copyOf(fieldArray(meta), meta.getFieldCount() + extra.length);
        System.arraycopy(extra, 0, fs, meta.getFieldCount(), extra.length);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            Object[] o = Arrays.copyOf(v, fs.length);
            Object[] add = values.apply(v);
            for (int i = 0; i < extra.length; i++) {
                o[meta.getFieldCount() + i] = extra[i].getDataType().convert(add[i]);
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fs), out);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Group(this, fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new Join(this, of(right), type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public MemDataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet other : others) {
            MemDataSet o = of(other);
            if (o.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of " + meta + " and " + o.meta + ": field counts differ");
            }
            for (Object[] v : o.rows) {
                out.add(convert(meta, v));
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public MemDataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] v : rows) {
            seen.putIfAbsent(key(v, null), v);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    @Override
    public MemDataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String f : fields) {
            String s = f.trim();
            String low = s.toLowerCase();
            boolean desc = low.endsWith(" desc");
            if (desc || low.endsWith(" asc")) {
                s = s.substring(0, s.lastIndexOf(' ')).trim();
            }
            Expr e = exprs(meta, new String[] {s}).get(0);
            Comparator<Object[]> c = (a, b) -> {
                Object x = e.eval(new MemRow(meta, a));
                Object y = e.eval(new MemRow(meta, b));
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.compare(x, y);
            };
            order = order.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(order);
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet[] splitByFilter(String[] exprs, boolean withRest) {
        List<List<Object[]>> parts = new ArrayList<>();
        List<Expr> es = new ArrayList<>();
        for (String e : exprs) {
            es.add(Expr.parse(e));
            parts.add(new ArrayList<>());
        }
        List<Object[]> rest = new ArrayList<>();
        for (Object[] v : rows) {
            boolean any = false;
            for (int i = 0; i < es.size(); i++) {
                if (es.get(i).test(new MemRow(meta, v))) {
                    parts.get(i).add(v);
                    any = true;
                }
            }
            if (!any) {
                rest.add(v);
            }
        }
        if (withRest) {
            parts.add(rest);
        }
        return parts.stream().map(p -> new MemDataSet(meta, p)).toArray(DataSet[]::new);
    }

    @Override
    public MemDataSet map(MapFunction function) {
        RowMeta m = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            out.add(convert(m, function.map(new MemRow(meta, v))));
        }
        return new MemDataSet(m, out);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return CachedDataSet.put(this, hint);
    }

    /** The rows with the fields of target, taken by name or else by position, converted to its types. */
    public MemDataSet conform(RowMeta target, boolean byName) {
        int[] idx = new int[target.getFieldCount()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = byName ? meta.getFieldIndex(target.getField(i).getName()) : i;
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] v : rows) {
            Object[] o = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                o[i] = idx[i] < v.length ? target.getField(i).getDataType().convert(v[idx[i]]) : null;
            }
            out.add(o);
        }
        return new MemDataSet(target, out);
    }

    /** The rows split into groups of equal values of the fields, in order of first appearance. */
    public List<List<Object[]>> partition(String[] fields) {
        int[] idx = indexes(meta, fields);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] v : rows) {
            groups.computeIfAbsent(key(v, idx), k -> new ArrayList<>()).add(v);
        }
        return new ArrayList<>(groups.values());
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(meta.toString());
        rows.forEach(v -> b.append('\n').append(Arrays.toString(v)));
        return b.toString();
    }

    private static List<Object> key(Object[] v, int[] idx) {
        List<Object> k = new ArrayList<>();
        int n = idx == null ? v.length : idx.length;
        for (int i = 0; i < n; i++) {
            k.add(Expr.norm(v[idx == null ? i : idx[i]]));
        }
        return k;
    }

    private static int[] indexes(RowMeta m, String[] fields) {
        return Arrays.stream(fields).mapToInt(m::getFieldIndex).toArray();
    }

    private static Field[] fieldArray(RowMeta m) {
        Field[] fs = new Field[m.getFieldCount()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = m.getField(i);
        }
        return fs;
    }

    /** A field of that exact name is read as is; anything else is parsed as an expression. */
    private static List<Expr> exprs(RowMeta m, String[] items) {
        List<Expr> es = new ArrayList<>();
        for (String item : items == null ? m.getFieldNames() : items) {
            es.add(m.find(item.trim()) >= 0 ? Expr.field(item.trim()) : Expr.parse(item));
        }
        return es;
    }

    private static Field[] fields(List<Expr> es, RowMeta m) {
        Field[] fs = new Field[es.size()];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = new Field(es.get(i).name(), es.get(i).type(m));
        }
        return fs;
    }

    private static void eval(List<Expr> es, Row row, Field[] fs, Object[] out, int offset) {
        for (int i = 0; i < es.size(); i++) {
            out[offset + i] = fs[offset + i].getDataType().convert(es.get(i).eval(row));
        }
    }

    /** A row of a MemDataSet. */
    public static final class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        public MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    private static final class Join implements JoinDataSet {
        private final MemDataSet left;
        private final MemDataSet right;
        private final JoinType type;
        private final List<String[]> keys = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;

        Join(MemDataSet left, MemDataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            keys.add(new String[] {leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public MemDataSet finish() {
            List<Expr> le = exprs(left.meta, leftFields);
            List<Expr> re = exprs(right.meta, rightFields);
            Field[] lf = fields(le, left.meta);
            Field[] rf = fields(re, right.meta);
            Field[] fs = Arrays.copyOf(lf, lf.length + rf.length);
            System.arraycopy(rf, 0, fs, lf.length, rf.length);
            int[] li = indexes(left.meta, keys.stream().map(k -> k[0]).toArray(String[]::new));
            int[] ri = indexes(right.meta, keys.stream().map(k -> k[1]).toArray(String[]::new));
            Map<List<Object>, List<Object[]>> index = new LinkedHashMap<>();
            for (Object[] r : right.rows) {
                List<Object> k = key(r, ri);
                if (!k.contains(null)) {
                    index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
                }
            }
            Object[] noRight = new Object[right.meta.getFieldCount()];
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : left.rows) {
                List<Object> k = key(l, li);
                List<Object[]> matches = k.contains(null) ? null : index.get(k);
                if (matches == null) {
                    if (type == JoinType.LEFT) {
                        out.add(combine(le, re, fs, l, noRight));
                    }
                    continue;
                }
                for (Object[] r : matches) {
                    out.add(combine(le, re, fs, l, r));
                }
            }
            return new MemDataSet(new RowMeta(fs), out);
        }

        private Object[] combine(List<Expr> le, List<Expr> re, Field[] fs, Object[] l, Object[] r) {
            Object[] o = new Object[fs.length];
            eval(le, new MemRow(left.meta, l), fs, o, 0);
            eval(re, new MemRow(right.meta, r), fs, o, le.size());
            return o;
        }
    }

    private static final class Group implements GroupbyDataSet {
        private final MemDataSet src;
        private final String[] keys;
        private final List<String> aggs = new ArrayList<>();

        Group(MemDataSet src, String[] keys) {
            this.src = src;
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            aggs.add(field);
            return this;
        }

        @Override
        public MemDataSet finish() {
            RowMeta m = src.meta;
            int[] ki = indexes(m, keys);
            int n = keys.length;
            Field[] fs = new Field[n + aggs.size()];
            int[] ai = new int[aggs.size()];
            for (int i = 0; i < n; i++) {
                fs[i] = m.getField(ki[i]);
            }
            for (int j = 0; j < ai.length; j++) {
                ai[j] = m.getFieldIndex(aggs.get(j));
                Field f = m.getField(ai[j]);
                fs[n + j] = new Field(f.getName(), f.getDataType().isIntegral() ? DataType.LongType : DataType.BigDecimalType);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] v : src.rows) {
                Object[] acc = groups.computeIfAbsent(key(v, ki), k -> {
                    Object[] a = new Object[fs.length];
                    for (int i = 0; i < n; i++) {
                        a[i] = v[ki[i]];
                    }
                    return a;
                });
                for (int j = 0; j < ai.length; j++) {
                    Object x = v[ai[j]];
                    Object cur = acc[n + j];
                    if (x != null) {
                        acc[n + j] = cur == null ? DataType.toDecimal(x) : ((BigDecimal) cur).add(DataType.toDecimal(x));
                    }
                }
            }
            RowMeta rm = new RowMeta(fs);
            List<Object[]> out = new ArrayList<>(groups.size());
            for (Object[] a : groups.values()) {
                out.add(convert(rm, a));
            }
            return new MemDataSet(rm, out);
        }
    }
}
