package kd.bos.orm;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.h2.tools.RunScript;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's ORM: queries one table of the H2 database whose JDBC URL is
 * the system property bos.db.url (default: an in-memory database).
 */
public class ORM {

    private static Connection connection;

    public static ORM create() {
        return new ORM();
    }

    /**
     * The shared connection. The first call opens it and creates the missing tables.
     */
    public static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("bos.db.url", "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1"));
            try (Reader schema = new InputStreamReader(ORM.class.getResourceAsStream("/bos_schema.sql"),
                    StandardCharsets.UTF_8)) {
                RunScript.execute(connection, schema);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return connection;
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("SELECT " + selectFields + " FROM " + entityName);
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(filters[i].toSql(params));
        }
        try (PreparedStatement statement = getConnection().prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            DynamicObjectCollection rows = new DynamicObjectCollection();
            ResultSet resultSet = statement.executeQuery();
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    values.put(meta.getColumnLabel(c).toLowerCase(Locale.ROOT), resultSet.getObject(c));
                }
                rows.add(new DynamicObject(values));
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first row found, or null.
     */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
