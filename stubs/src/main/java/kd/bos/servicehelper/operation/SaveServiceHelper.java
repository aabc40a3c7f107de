package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's ORM writes: inserts new rows, updates loaded ones by id.
 */
public class SaveServiceHelper {

    /**
     * Each object becomes an insert in this stub, even one loaded from the table, unlike the
     * platform's save, which updates rows that already exist.
     */
    public static void save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Map<String, Object> values = obj.getValues();
            String sql = "insert into " + obj.getDataEntityType().getAlias() + " (f" + String.join(",f", values.keySet())
                    + ") values (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
            DB.execute(DBRoute.base, sql, values.values().toArray());
        }
    }

    /**
     * Writes the fields the object holds to the row with its id.
     */
    public static void update(DynamicObject obj) {
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        obj.getValues().forEach((field, value) -> {
            if (!"id".equals(field)) {
                sets.add("f" + field + "=?");
                params.add(value);
            }
        });
        params.add(obj.getValues().get("id"));
        String sql = "update " + obj.getDataEntityType().getAlias() + " set " + String.join(",", sets) + " where fid=?";
        DB.execute(DBRoute.base, sql, params.toArray());
    }

    public static void update(DynamicObject obj, OperateOption option) {
        update(obj);
    }
}
