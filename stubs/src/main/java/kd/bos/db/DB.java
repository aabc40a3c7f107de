package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Stand-in for the platform's database layer: one in-memory H2 database for the process, built
 * from the schema file on the classpath when it first opens. Each statement commits on its own.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1";

    private static boolean created;

    public interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, Arrays.stream(params).map(SqlParameter::getValue).toArray(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] values, ResultSetHandler<T> handler) {
        try (Connection conn = connect();
             PreparedStatement ps = prepare(conn, sql, values);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
    }

    public static int execute(DBRoute route, String sql, Object[] values) {
        try (Connection conn = connect();
             PreparedStatement ps = prepare(conn, sql, values)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql, e);
        }
    }

    private static synchronized Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(created ? URL : URL + ";INIT=RUNSCRIPT FROM 'classpath:/schema.sql'");
        created = true;
        return conn;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] values) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }
}
