// Stand-in of the platform type kd.bos.orm.query.QFilter, written from this module's calls.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.Values;

/**
 * A condition "property cp value" with and/or conditions added to it (and/or change this filter and return it;
 * they group from the left: a.and(b).or(c) is (a AND b) OR c).
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp.trim().toLowerCase().replaceAll("\\s+", " "), value, null);
    }

    private QFilter(String property, String cp, Object value, Object[] params) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.params = params;
    }

    /** A filter written as an expression over field names, with ? for the params (e.g. "1 = 1"). */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, null, null, params == null ? new Object[0] : params);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, params);
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The property paths named by this filter and its nested filters (not those of of(...) expressions). */
    public List<String> getProperties() {
        List<String> out = new ArrayList<>();
        if (cp != null) {
            out.add(property);
        }
        for (Object[] n : nests) {
            out.addAll(((QFilter) n[1]).getProperties());
        }
        return out;
    }

    /** Renders this filter with the leaf renderer, grouping the and/or parts from the left. */
    String render(Function<QFilter, String> leaf) {
        String s = leaf.apply(this);
        boolean or = false;
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            String r = f.render(leaf);
            if (!f.nests.isEmpty()) {
                r = "(" + r + ")";
            }
            if ("OR".equals(n[0])) {
                s = s + " OR " + r;
                or = true;
            } else {
                s = (or ? "(" + s + ")" : s) + " AND " + r;
                or = false;
            }
        }
        return s;
    }

    /**
     * SQL of this filter: the resolver gives for a property path {column sql, property converter (may be null)};
     * values are added to params.
     */
    public String toSql(Function<String, Object[]> resolver, List<Object> out) {
        return render(f -> f.leafSql(resolver, out));
    }

    private String leafSql(Function<String, Object[]> resolver, List<Object> out) {
        if (cp == null) {
            out.addAll(Arrays.asList(params));
            return "(" + property + ")";
        }
        Object[] r = resolver.apply(property);
        String col = (String) r[0];
        @SuppressWarnings("unchecked")
        Function<Object, Object> conv = r[1] == null ? v -> v : (Function<Object, Object>) r[1];
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                List<?> items = items(value);
                if (items.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < items.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    out.add(Values.toJdbc(conv.apply(items.get(i))));
                }
                return sb.append(')').toString();
            }
            default:
                Object v = value instanceof Collection || value instanceof Object[] ? items(value).get(0) : value;
                if (v == null) {
                    return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                if ("like".equals(cp) || "not like".equals(cp)) {
                    out.add(Values.toStr(v));
                    return col + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
                }
                out.add(Values.toJdbc(conv.apply(v)));
                return col + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
        }
    }

    private static List<?> items(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v != null && v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                l.add(java.lang.reflect.Array.get(v, i));
            }
            return l;
        }
        return v == null ? List.of() : List.of(v);
    }

    /** The text a DataSet filter reads: "a = 1 AND b in ('x','y')", dates as 'yyyy-MM-dd HH:mm:ss'. */
    @Override
    public String toString() {
        return render(f -> {
            if (f.cp == null) {
                String s = f.property;
                for (Object p : f.params) {
                    s = s.replaceFirst("\\?", java.util.regex.Matcher.quoteReplacement(literal(p)));
                }
                return s;
            }
            if (f.cp.equals("in") || f.cp.equals("not in")) {
                StringBuilder sb = new StringBuilder();
                for (Object o : items(f.value)) {
                    sb.append(sb.length() == 0 ? "" : ",").append(literal(o));
                }
                return f.property + " " + f.cp + " (" + sb + ")";
            }
            if (f.cp.startsWith("is ")) {
                return f.property + " " + f.cp;
            }
            return f.property + " " + f.cp + " " + literal(f.value);
        });
    }

    private static String literal(Object v) {
        v = Values.unwrap(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Date) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** A JSON text of this filter, read back by fromSerializedString. */
    public String toSerializedString() {
        return JSON.toJSONString(toJson());
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", encode(value));
        if (params != null) {
            JSONArray a = new JSONArray();
            for (Object p : params) {
                a.add(encode(p));
            }
            o.put("params", a);
        }
        JSONArray n = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject j = ((QFilter) nest[1]).toJson();
            j.put("op", nest[0]);
            n.add(j);
        }
        o.put("nests", n);
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        Object[] params = null;
        if (o.getJSONArray("params") != null) {
            params = o.getJSONArray("params").stream().map(QFilter::decode).toArray();
        }
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), decode(o.get("v")), params);
        for (Object n : o.getJSONArray("nests")) {
            JSONObject j = (JSONObject) n;
            f.nests.add(new Object[] {j.getString("op"), fromJson(j)});
        }
        return f;
    }

    private static Object encode(Object v) {
        v = Values.unwrap(v);
        if (v instanceof Date) {
            return Map.of("date", ((Date) v).getTime());
        }
        if (v instanceof BigDecimal) {
            return Map.of("decimal", ((BigDecimal) v).toPlainString());
        }
        if (v instanceof Collection || v instanceof Object[]) {
            JSONArray a = new JSONArray();
            for (Object o : items(v)) {
                a.add(encode(o));
            }
            return a;
        }
        return v;
    }

    private static Object decode(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            return o.containsKey("date") ? new Date(o.getLongValue("date")) : new BigDecimal(o.getString("decimal"));
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                l.add(decode(o));
            }
            return l;
        }
        return v;
    }
}
