package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * Stand-in for the platform's query filter: a condition on a field (column {@code f<field>}),
 * its value always bound as a parameter.
 */
public class QFilter {

    private String sql;
    private final List<Object> values = new ArrayList<>();

    public QFilter(String field, String cp, Object value) {
        this.sql = "f" + field + " " + cp + " ?";
        this.values.add(value);
    }

    public QFilter or(QFilter other) {
        sql = "(" + sql + " or " + other.sql + ")";
        values.addAll(other.values);
        return this;
    }

    /**
     * The where clause that joins the filters with "and", their values added to params.
     */
    public static String where(QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(" and ", " where ", "").setEmptyValue("");
        for (QFilter filter : filters) {
            where.add(filter.sql);
            params.addAll(filter.values);
        }
        return where.toString();
    }
}
