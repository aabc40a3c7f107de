package kd.bos.servicehelper;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's ORM reads: the first row of an entity that the filters match.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return load(entityName, "*", filters);
    }

    /**
     * Loads the id and the fields named in selectProps, for example "number,path".
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProps, QFilter[] filters) {
        return load(entityName, "fid,f" + selectProps.replace(",", ",f"), filters);
    }

    private static DynamicObject load(String entityName, String columns, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<Object> params = new ArrayList<>();
        String sql = "select " + columns + " from " + type.getAlias() + QFilter.where(filters, params);
        return DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            if (!rs.next()) {
                return null;
            }
            DynamicObject obj = new DynamicObject(type);
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Column "fname" holds field "name".
                obj.set(meta.getColumnLabel(i).toLowerCase().substring(1), rs.getObject(i));
            }
            return obj;
        });
    }
}
