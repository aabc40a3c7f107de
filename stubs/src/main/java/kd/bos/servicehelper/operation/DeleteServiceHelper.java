package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's ORM deletes: removes the rows of an entity that the filters match.
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String sql = "delete from " + EntityMetadataCache.getDataEntityType(entityName).getAlias() + QFilter.where(filters, params);
        return DB.execute(DBRoute.base, sql, params.toArray());
    }
}
