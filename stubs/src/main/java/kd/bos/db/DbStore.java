// Stand-in: the in-memory H2 database (one JDBC connection per thread, tables made from the metadata), part of the platform stand-in.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.Values;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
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

/**
 * Keeps one in-memory H2 database, which outlives its closed connections because of
 * DB_CLOSE_DELAY=-1, and gives each thread its own connection, reopened if closed. The first call
 * to connection builds the tables for every metadata number whose type name equals that number.
 * Entries get a parent column and fseq, multi-basedata fields get their own link table, and other
 * fields get columns typed by their property class. reset drops everything and clears ready, so
 * the next connection call rebuilds. update, batch and query bind parameters through Values.toJdbc
 * and rethrow SQLException as IllegalStateException carrying the SQL text.
 */
public final class DbStore {
    public static final String URL = "jdbc:h2:mem:cal;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();
    private static volatile boolean ready;

    private DbStore() {
    }

    /** The calling thread's connection; the first call creates the tables of all metadata files. */
    public static Connection connection() {
        if (!ready) {
            init();
        }
        try {
            Connection c = CONN.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL, "sa", "");
                CONN.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Host: drops all tables and data; the next use creates empty tables again. */
    public static synchronized void reset() {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        ready = false;
    }

    private static synchronized void init() {
        if (ready) {
            return;
        }
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
            for (String number : EntityMetadataCache.getAllNumbers()) {
                MainEntityType t;
                try {
                    t = EntityMetadataCache.getDataEntityType(number);
                } catch (RuntimeException e) {
                    throw new IllegalStateException("metadata " + number + ": " + e.getMessage(), e);
                }
                if (t.getName().equals(number)) {
                    for (String ddl : ddl(t)) {
                        st.execute(ddl);
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        ready = true;
    }

    private static List<String> ddl(EntityType t) {
        List<String> out = new ArrayList<>();
        String table = t.getAlias();
        if (table != null) {
            String pkType = t instanceof MainEntityType && ((MainEntityType) t).isStringPk() ? "VARCHAR" : "BIGINT";
            out.add("CREATE TABLE IF NOT EXISTS " + table + " (" + t.getPkColumn() + " " + pkType + " PRIMARY KEY)");
            if (t instanceof EntryType) {
                out.add(column(table, t.getParentColumn(), "BIGINT DEFAULT 0"));
                out.add(column(table, "fseq", "INT DEFAULT 0"));
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                out.addAll(ddl(((EntryProp) p).getItemType()));
            } else if (p instanceof MulBasedataProp && table != null) {
                String mt = ((MulBasedataProp) p).getTableName();
                out.add("CREATE TABLE IF NOT EXISTS " + mt + " (fpkid BIGINT PRIMARY KEY, fid "
                    + (t instanceof MainEntityType && ((MainEntityType) t).isStringPk() ? "VARCHAR" : "BIGINT")
                    + ", fbasedataid " + refType(((MulBasedataProp) p).getBaseEntityId()) + ")");
            } else if (p instanceof FieldProp && table != null && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                out.add(column(table, ((FieldProp) p).getAlias(), sqlType((FieldProp) p)));
            }
        }
        return out;
    }

    private static String column(String table, String column, String type) {
        return "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + type;
    }

    private static String sqlType(FieldProp p) {
        if (p instanceof BasedataProp) {
            return refType(((BasedataProp) p).getBaseEntityId());
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(28,10) DEFAULT 0";
        }
        if (p instanceof IntegerProp) {
            return "INT DEFAULT 0";
        }
        if (p instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        }
        if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (p instanceof DateProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ''";
    }

    private static String refType(String entity) {
        try {
            return EntityMetadataCache.getDataEntityType(entity).isStringPk() ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
        } catch (RuntimeException e) {
            return "BIGINT DEFAULT 0";
        }
    }

    /** Runs an insert/update/delete/DDL statement; returns the update count. */
    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int[] batch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Runs a query; rows as maps of lower-case column label to value (timestamps as java.util.Date). */
    public static List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        query(sql, params, rs -> {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), value(rs.getObject(i)));
                }
                rows.add(row);
            }
            return null;
        });
        return rows;
    }

    public interface ResultHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    public static <T> T query(String sql, Object[] params, ResultHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static Object value(Object v) {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        return v;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, Values.toJdbc(params[i]));
        }
    }
}
