/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

/**
 * Runs SQL on one in-memory H2 database for all routes. On first use it runs the schema
 * hrcs_schema.sql from the class path, or else from src/main/resources, when there is one.
 */
public class DB {

    private static final String SCHEMA = "hrcs_schema.sql";

    private static Connection connection;

    private static synchronized Connection connection() throws Exception {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:hrcs;DB_CLOSE_DELAY=-1");
            Path file = Paths.get("src/main/resources", SCHEMA);
            InputStream schema = DB.class.getResourceAsStream("/" + SCHEMA);
            if (schema == null && Files.exists(file)) {
                schema = Files.newInputStream(file);
            }
            if (schema != null) {
                try (InputStreamReader reader = new InputStreamReader(schema, StandardCharsets.UTF_8)) {
                    RunScript.execute(connection, reader);
                }
            }
        }
        return connection;
    }

    /** Runs an insert, update or delete with its parameters. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        // The route argument is ignored here: every statement runs on the single in-memory H2
        // database, unlike the platform's DB, which runs it on the database that the route names.
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.execute();
        } catch (Exception e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    /** The rows of the query, columns named by their labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] aliases = new String[meta.getColumnCount()];
                for (int i = 0; i < aliases.length; i++) {
                    aliases[i] = meta.getColumnLabel(i + 1).toLowerCase();
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[aliases.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(new RowMeta(aliases), rows);
            }
        } catch (Exception e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }
}
