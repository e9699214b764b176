// Stand-in: the ORM of the platform stand-in (queries with path joins, load and save of entity objects).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DbStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class OrmStore {
    private static final Pattern ITEM = Pattern.compile("(?i)^(\\S+)(?:\\s+as)?(?:\\s+(\\S+))?$");

    private OrmStore() {
    }

    /** The result of a query: output names, their properties and the rows. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<DynamicProperty> props = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();

        public DataType dataType(int i) {
            DynamicProperty p = props.get(i);
            if (p instanceof BasedataProp) {
                return p.getReferenceType() != null && ((MainEntityType) p.getReferenceType()).isStringPk()
                    ? DataType.StringType : DataType.LongType;
            }
            return p instanceof LongProp ? DataType.LongType : p instanceof IntegerProp ? DataType.IntegerType
                : p instanceof DecimalProp ? DataType.BigDecimalType : p instanceof BooleanProp ? DataType.BooleanType
                : p instanceof DateProp ? DataType.DateType : DataType.StringType;
        }

        /** The rows as flat DynamicObjects named by the output names. */
        public DynamicObjectCollection toCollection(String entity) {
            DynamicObjectType t = new DynamicObjectType(entity);
            for (String n : names) {
                if (t.getProperty(n) == null) {
                    t.addProperty(new DynamicProperty(n));
                }
            }
            DynamicObjectCollection coll = new DynamicObjectCollection(t, null);
            for (Object[] row : rows) {
                DynamicObject o = coll.addNew();
                for (int i = 0; i < names.size(); i++) {
                    o.set(names.get(i), row[i]);
                }
            }
            return coll;
        }
    }

    /** A column found for a property path. */
    private static final class Col {
        final String sql;
        final DynamicProperty prop;
        final String node;

        Col(String sql, DynamicProperty prop, String node) {
            this.sql = sql;
            this.prop = prop;
            this.node = node;
        }
    }

    /** The FROM clause of one query: the entity table and the tables joined for the paths resolved so far. */
    private static final class Joins {
        final MainEntityType root;
        final StringBuilder from;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final Map<String, String> nodePk = new LinkedHashMap<>();

        Joins(MainEntityType root) {
            if (root.getAlias() == null) {
                throw new IllegalArgumentException("Entity " + root.getName() + " has no table");
            }
            this.root = root;
            from = new StringBuilder(root.getAlias()).append(" t0");
            aliases.put("", "t0");
            nodePk.put("", "t0." + root.getPkColumn());
        }

        private String join(String key, String table, String on) {
            return aliases.computeIfAbsent(key, k -> {
                String a = "t" + aliases.size();
                from.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ")
                    .append(on.replace("$", a));
                return a;
            });
        }

        Col resolve(String path) {
            List<String> segs = new ArrayList<>(List.of(path.trim().toLowerCase().split("\\."))); // names ignore case
            if (root.getProperty(segs.get(0)) == null && !segs.get(0).endsWith("_id")) {
                segs.addAll(0, entryChain(root, segs.get(0)));
            }
            DynamicObjectType type = root;
            String alias = "t0";
            String key = "";
            String node = "";
            for (int i = 0; i < segs.size(); i++) {
                String s = segs.get(i);
                boolean last = i == segs.size() - 1;
                IDataEntityProperty p = type.getProperty(s);
                if (p == null && s.endsWith("_id") && last) {
                    p = type.getProperty(s.substring(0, s.length() - 3));
                    if (!(p instanceof BasedataProp)) {
                        p = null;
                    }
                }
                if (p == null) {
                    throw new IllegalArgumentException("Property '" + path + "' not found in " + root.getName());
                }
                String pk = alias + "." + (type instanceof EntityType ? ((EntityType) type).getPkColumn() : "fpkid");
                if (p instanceof EntryProp) {
                    EntityType et = ((EntryProp) p).getItemType();
                    key = key + "." + s;
                    alias = join(key, et.getAlias(), "$." + et.getParentColumn() + " = " + pk);
                    node = key;
                    nodePk.put(node, alias + "." + et.getPkColumn());
                    type = et;
                    if (last) {
                        return new Col(alias + "." + et.getPkColumn(), (DynamicProperty) et.getProperty("id"), node);
                    }
                } else if (p instanceof MulBasedataProp) {
                    MulBasedataProp mp = (MulBasedataProp) p;
                    key = key + "." + s;
                    alias = join(key, mp.getTableName(), "$.fid = " + pk);
                    node = key;
                    nodePk.put(node, alias + ".fpkid");
                    type = mp.getItemType();
                    String next = last ? null : segs.get(i + 1);
                    if (last || !(next.equals("fbasedataid") || next.equals("fbasedataid_id") || next.equals("pkid"))) {
                        segs.add(i + 1, "fbasedataid");
                    }
                } else if (p instanceof FieldProp) {
                    String col = alias + "." + ((FieldProp) p).getAlias();
                    if (last) {
                        return new Col(col, (DynamicProperty) p, node);
                    }
                    if (!(p instanceof BasedataProp)) {
                        throw new IllegalArgumentException("Property '" + path + "': " + s + " is not base data");
                    }
                    MainEntityType ref = (MainEntityType) ((BasedataProp) p).getReferenceType();
                    key = key + "." + s;
                    alias = join(key, ref.getAlias(), "$." + ref.getPkColumn() + " = " + col);
                    type = ref;
                } else {
                    throw new IllegalArgumentException("Property '" + path + "' cannot be queried");
                }
            }
            throw new IllegalArgumentException("Property '" + path + "' not resolved");
        }

        private static List<String> entryChain(EntityType t, String name) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof EntryProp) {
                    EntityType et = ((EntryProp) p).getItemType();
                    if (et.getProperty(name) != null) {
                        return new ArrayList<>(List.of(p.getName()));
                    }
                    List<String> sub = entryChain(et, name);
                    if (!sub.isEmpty()) {
                        sub.add(0, p.getName());
                        return sub;
                    }
                }
            }
            return new ArrayList<>();
        }
    }

    /** Value converter of filter values for a property. */
    private static Function<Object, Object> converter(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return p.getReferenceType() != null && ((MainEntityType) p.getReferenceType()).isStringPk()
                ? Values::toStr : Values::toLong;
        }
        if (p instanceof FieldProp) {
            return v -> ((FieldProp) p).convert(v);
        }
        return v -> v;
    }

    private static Object read(DynamicProperty p, Object raw) {
        return p instanceof BooleanProp ? Values.toBool(raw) : raw;
    }

    private static boolean covers(String selNode, String node) {
        return node.isEmpty() || selNode.equals(node) || selNode.startsWith(node + ".");
    }

    /** Runs a query of an entity; select items "path [as] [alias]", orderBy "path [desc], ...". */
    public static Result query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        Joins j = new Joins(t);
        Result r = new Result();
        List<Col> cols = new ArrayList<>();
        String selNode = "";
        for (String item : split(selectFields)) {
            Matcher m = ITEM.matcher(item);
            if (!m.matches()) {
                throw new IllegalArgumentException("Bad select item '" + item + "'");
            }
            Col c = j.resolve(m.group(1));
            cols.add(c);
            r.names.add(m.group(2) != null ? m.group(2) : m.group(1));
            r.props.add(c.prop);
            if (c.node.split("\\.").length > selNode.split("\\.").length) {
                selNode = c.node;
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        List<QFilter> fs = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    fs.add(f);
                }
            }
        }
        boolean inline = true;
        for (QFilter f : fs) {
            for (String p : f.getProperties()) {
                inline &= covers(selNode, new Joins(t).resolve(p).node);
            }
        }
        Joins fj = inline ? j : new Joins(t);
        if (!inline && !selNode.isEmpty()) {
            fj.resolve(selNode.substring(1));
        }
        for (QFilter f : fs) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append('(')
                .append(f.toSql(p -> {
                    Col c = fj.resolve(p);
                    return new Object[] {c.sql, converter(c.prop)};
                }, params)).append(')');
        }
        StringBuilder order = new StringBuilder();
        for (String item : split(orderBy)) {
            String[] parts = item.trim().split("\\s+");
            int named = r.names.indexOf(parts[0]);
            String col = named >= 0 ? cols.get(named).sql : j.resolve(parts[0]).sql;
            order.append(order.length() == 0 ? " ORDER BY " : ", ").append(col)
                .append(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? " DESC" : "");
        }
        if (order.length() == 0) {
            order.append(" ORDER BY ").append(j.nodePk.get(selNode));
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i).sql);
        }
        sql.append(" FROM ").append(j.from);
        if (inline) {
            sql.append(where);
        } else {
            sql.append(" WHERE ").append(j.nodePk.get(selNode)).append(" IN (SELECT ").append(fj.nodePk.get(selNode))
                .append(" FROM ").append(fj.from).append(where).append(')');
        }
        sql.append(order);
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        DbStore.query(sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                Object[] out = new Object[cols.size()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = read(cols.get(i).prop, DbStore.value(rs.getObject(i + 1)));
                }
                r.rows.add(out);
            }
            return null;
        });
        return r;
    }

    private static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) {
            return out;
        }
        for (String s : text.split(",")) {
            if (!s.isBlank()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    // ---- load ----

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        Result r = query(entity, "id", filters, orderBy, 0);
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        r.rows.forEach(row -> ids.add(row[0]));
        return load(EntityMetadataCache.getDataEntityType(entity), new ArrayList<>(ids));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objs = load(EntityMetadataCache.getDataEntityType(entity), List.of(pk));
        return objs.length == 0 ? null : objs[0];
    }

    /** The objects of these ids (in that order; missing ids are left out) with entries and multi base data. */
    public static DynamicObject[] load(MainEntityType t, List<Object> pks) {
        if (t.getAlias() == null || pks.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicProperty idProp = (DynamicProperty) t.getProperty("id");
        List<Object> ids = new ArrayList<>();
        pks.forEach(pk -> ids.add(idProp.convert(Values.unwrap(pk))));
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : DbStore.query("SELECT * FROM " + t.getAlias() + " WHERE " + t.getPkColumn()
            + " IN (" + marks(ids.size()) + ")", ids.toArray())) {
            DynamicObject o = new DynamicObject(t);
            fill(o, t, row);
            byId.put(o.getPkValue(), o);
        }
        loadChildren(t, byId);
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids) {
            if (byId.containsKey(id)) {
                out.add(byId.get(id));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static String marks(int n) {
        return String.join(", ", java.util.Collections.nCopies(n, "?"));
    }

    private static void fill(DynamicObject o, EntityType t, Map<String, Object> row) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof FieldProp) {
                Object raw = row.get(((FieldProp) p).getAlias());
                o.set(p, raw);
            }
        }
    }

    private static void loadChildren(EntityType t, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        Object[] pks = parents.keySet().toArray();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType et = ((EntryProp) p).getItemType();
                if (et.getAlias() == null) {
                    continue;
                }
                Map<Object, DynamicObject> children = new LinkedHashMap<>();
                for (Map<String, Object> row : DbStore.query("SELECT * FROM " + et.getAlias() + " WHERE "
                    + et.getParentColumn() + " IN (" + marks(pks.length) + ") ORDER BY fseq, " + et.getPkColumn(), pks)) {
                    DynamicObject parent = parents.get(row.get(et.getParentColumn()));
                    DynamicObject child = parent.getDynamicObjectCollection(p.getName()).addNew();
                    fill(child, et, row);
                    children.put(child.getPkValue(), child);
                }
                loadChildren(et, children);
            } else if (p instanceof MulBasedataProp && ((MulBasedataProp) p).getTableName() != null) {
                for (Map<String, Object> row : DbStore.query("SELECT * FROM " + ((MulBasedataProp) p).getTableName()
                    + " WHERE fid IN (" + marks(pks.length) + ") ORDER BY fpkid", pks)) {
                    DynamicObject item = parents.get(row.get("fid")).getDynamicObjectCollection(p.getName()).addNew();
                    item.set("pkid", row.get("fpkid"));
                    item.set("fbasedataid", row.get("fbasedataid"));
                }
            }
        }
    }

    // ---- save and delete ----

    /** Inserts or updates the objects with their entries (new ids for id 0) in one transaction scope. */
    public static void save(DynamicObject[] objs) {
        try (TXHandle tx = TX.required()) {
            try {
                for (DynamicObject o : objs) {
                    saveOne(o);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void saveOne(DynamicObject o) {
        MainEntityType t = (MainEntityType) o.getDataEntityType();
        if (t.getAlias() == null) {
            return;
        }
        Object pk = newPk(o, t.isStringPk() ? o.getString("number") : null);
        saveRow(t, o, pk, null, 0);
        deleteChildren(t, List.of(pk));
        insertChildren(t, o, pk);
    }

    private static Object newPk(DynamicObject o, Object fallback) {
        Object pk = o.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
            pk = fallback != null ? fallback : ID.genLongId();
            o.set("id", pk);
        }
        return o.getPkValue();
    }

    private static void saveRow(EntityType t, DynamicObject o, Object pk, Object parentPk, int seq) {
        List<String> cols = new ArrayList<>(List.of(t.getPkColumn()));
        List<Object> vals = new ArrayList<>(List.of(pk));
        if (parentPk != null) {
            cols.add(t.getParentColumn());
            vals.add(parentPk);
            cols.add("fseq");
            vals.add(seq);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof FieldProp && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                Object v = Values.unwrap(o.get(p));
                if (v == null && p instanceof BasedataProp) {
                    v = converter((DynamicProperty) p).apply(0L);
                }
                cols.add(((FieldProp) p).getAlias());
                vals.add(v);
            }
        }
        DbStore.update("MERGE INTO " + t.getAlias() + " (" + String.join(", ", cols) + ") KEY (" + t.getPkColumn()
            + ") VALUES (" + marks(cols.size()) + ")", vals.toArray());
    }

    private static void deleteChildren(EntityType t, List<Object> pks) {
        if (pks.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                EntityType et = ((EntryProp) p).getItemType();
                String in = " WHERE " + et.getParentColumn() + " IN (" + marks(pks.size()) + ")";
                List<Object> ids = new ArrayList<>();
                DbStore.query("SELECT " + et.getPkColumn() + " FROM " + et.getAlias() + in, pks.toArray())
                    .forEach(r -> ids.add(r.values().iterator().next()));
                deleteChildren(et, ids);
                DbStore.update("DELETE FROM " + et.getAlias() + in, pks.toArray());
            } else if (p instanceof MulBasedataProp && ((MulBasedataProp) p).getTableName() != null) {
                DbStore.update("DELETE FROM " + ((MulBasedataProp) p).getTableName() + " WHERE fid IN ("
                    + marks(pks.size()) + ")", pks.toArray());
            }
        }
    }

    private static void insertChildren(EntityType t, DynamicObject o, Object pk) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getAlias() != null) {
                EntityType et = ((EntryProp) p).getItemType();
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    Object id = newPk(row, null);
                    row.set("seq", seq);
                    saveRow(et, row, id, pk, seq++);
                    insertChildren(et, row, id);
                }
            } else if (p instanceof MulBasedataProp && ((MulBasedataProp) p).getTableName() != null) {
                for (DynamicObject item : o.getDynamicObjectCollection(p.getName())) {
                    long pkid = item.getLong("pkid");
                    if (pkid == 0L) {
                        pkid = ID.genLongId();
                        item.set("pkid", pkid);
                    }
                    DbStore.update("INSERT INTO " + ((MulBasedataProp) p).getTableName()
                        + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)", pkid, pk, Values.unwrap(item.get("fbasedataid")));
                }
            }
        }
    }

    /** Deletes the rows of these ids with their entries. */
    public static int delete(MainEntityType t, List<Object> pks) {
        if (pks.isEmpty() || t.getAlias() == null) {
            return 0;
        }
        try (TXHandle tx = TX.required()) {
            try {
                deleteChildren(t, pks);
                return DbStore.update("DELETE FROM " + t.getAlias() + " WHERE " + t.getPkColumn() + " IN ("
                    + marks(pks.size()) + ")", pks.toArray());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
