// Stand-in internal: the one H2 in-memory database, its tables made from the entity metadata, connections and transactions per thread.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class Db {
    private static final String URL = "jdbc:h2:mem:kdstandin;DB_CLOSE_DELAY=-1";
    private static final String[] PLATFORM_TABLES = {"bos_formmeta", "bos_entityobject", "bos_billmainentity", "bos_entityinfo"};
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);
    private static final ThreadLocal<Deque<Connection>> CONNS = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean started;

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** The connection of this thread: its innermost transaction, else an auto-commit one. */
    public static Connection conn() {
        start();
        Deque<Connection> stack = CONNS.get();
        if (stack.isEmpty()) {
            stack.push(open(true));
        }
        return stack.peek();
    }

    /** Starts a new transaction on this thread (TX.requiresNew). */
    public static void begin() {
        conn();
        CONNS.get().push(open(false));
    }

    /** Ends the innermost transaction of this thread. */
    public static void end(boolean rollback) {
        try (Connection c = CONNS.get().pop()) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw sql(e);
        }
    }

    /** Runs work atomically: inside the current transaction, or in a new one. */
    public static <T> T atomically(java.util.function.Supplier<T> work) {
        if (CONNS.get().size() > 1) {
            return work.get();
        }
        begin();
        boolean ok = false;
        try {
            T t = work.get();
            ok = true;
            return t;
        } finally {
            end(!ok);
        }
    }

    public static int[] batch(String sql, List<Object[]> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw sql(e);
        }
    }

    public static int exec(String sql, Object... params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw sql(e);
        }
    }

    /** Runs a select; columns are named by their labels and typed by types (or as JDBC gives them when types is null). */
    public static MemDataSet select(String sql, List<?> params, List<String> labels, List<Class<?>> types) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params.toArray());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                Field[] fields = new Field[n];
                for (int i = 0; i < n; i++) {
                    Class<?> t = types != null ? types.get(i) : Class.forName(md.getColumnClassName(i + 1));
                    t = t == java.sql.Timestamp.class ? java.util.Date.class : t;
                    fields[i] = new Field(labels != null ? labels.get(i) : md.getColumnLabel(i + 1).toLowerCase(), new DataType(t));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = Conv.to(rs.getObject(i + 1), fields[i].getDataType().getJavaType());
                    }
                    rows.add(row);
                }
                return new MemDataSet(new RowMeta(fields), rows);
            }
        } catch (SQLException | ClassNotFoundException e) {
            throw e instanceof SQLException ? sql((SQLException) e) : new IllegalStateException(e);
        }
    }

    public static boolean tableExists(String table) {
        return !select("select 1 from information_schema.tables where upper(table_name) = upper(?)", List.of(table), null, null)
                .rows().isEmpty();
    }

    public static KDException sql(SQLException e) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage());
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, Conv.jdbc(params[i]));
        }
    }

    private static Connection open(boolean autoCommit) {
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            c.setAutoCommit(autoCommit);
            return c;
        } catch (SQLException e) {
            throw sql(e);
        }
    }

    private static void start() {
        if (started) {
            return;
        }
        synchronized (Db.class) {
            if (started) {
                return;
            }
            try (Connection c = open(true)) {
                for (String id : Meta.entities().keySet()) {
                    MainEntityType t = Meta.type(id);
                    if (t.getAlias() != null) {
                        create(c, t, null);
                    }
                }
            } catch (SQLException e) {
                throw sql(e);
            }
            started = true;
            fillPlatformTables();
            AppStore.seed();
        }
    }

    private static void create(Connection c, DynamicObjectType t, Class<?> parentPk) throws SQLException {
        StringJoiner cols = new StringJoiner(", ", "create table if not exists " + t.getAlias() + " (", ")");
        if (parentPk != null) {
            cols.add("fid " + sqlType(parentPk));
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                create(c, ((EntryProp) p).getItemType(), t.getPrimaryKey().getPropertyType());
            } else {
                cols.add(((DynamicProperty) p).getAlias() + " " + sqlType(Store.columnType((DynamicProperty) p))
                        + (p instanceof PKFieldProp ? " primary key" : ""));
            }
        }
        c.createStatement().execute(cols.toString());
    }

    private static String sqlType(Class<?> type) {
        if (type == Long.class) {
            return "bigint default 0";
        }
        if (type == Integer.class) {
            return "int default 0";
        }
        if (type == java.math.BigDecimal.class) {
            return "decimal(23,10) default 0";
        }
        if (type == Boolean.class) {
            return "boolean default false";
        }
        return type == java.util.Date.class ? "timestamp" : "varchar default ''";
    }

    /** One row per metadata/forms file in each platform metadata table. */
    private static void fillPlatformTables() {
        Map<String, JSONObject> all = new LinkedHashMap<>(Meta.forms());
        all.putAll(Meta.entities());
        for (String table : PLATFORM_TABLES) {
            MainEntityType t = Meta.type(table);
            all.forEach((id, j) -> {
                DynamicObject o = new DynamicObject(t);
                o.set("id", id);
                o.set("number", id);
                o.set("name", j.getString("name"));
                put(o, "dentityid", id);
                put(o, "modeltype", modelType(j));
                Store.save(o);
            });
        }
    }

    private static void put(DynamicObject o, String key, Object value) {
        if (o.containsProperty(key)) {
            o.set(key, value);
        }
    }

    private static String modelType(JSONObject j) {
        String formType = j.containsKey("formType") ? j.getString("formType") : j.getString("table") == null ? "dynamic" : "bill";
        return "report".equals(formType) ? "ReportFormModel" : "dynamic".equals(formType) ? "DynamicFormModel" : "BillFormModel";
    }
}
