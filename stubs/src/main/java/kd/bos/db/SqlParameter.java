package kd.bos.db;

/**
 * Stand-in for the platform's SQL parameter: the value bound at its place in the statement.
 */
public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
