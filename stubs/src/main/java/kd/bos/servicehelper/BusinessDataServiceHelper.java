/* Stand-in of the host platform: loads whole rows (basedata as the referenced row, entries as lists). */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null, -1);
    }

    /**
     * The select list is ignored here, so each row carries every field, while the platform loads
     * only the listed fields.
     */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = DataStore.load(entity, filters, orderBy);
        return rows.subList(0, top < 0 ? rows.size() : Math.min(top, rows.size())).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> rows = DataStore.load(entity, filters, orderBy);
        int from = Math.min(pageIndex * pageSize, rows.size());
        return rows.subList(from, Math.min(from + pageSize, rows.size())).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.load(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(entity, new QFilter("id", "=", pk).toArray());
    }

    /**
     * Nothing is cached in this stub; each call reads the store anew, unlike the platform's
     * helper, which serves rows from its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        DataStore.load(entity, filters, null).forEach(row -> result.put(row.getPkValue(), row));
        return result;
    }
}
