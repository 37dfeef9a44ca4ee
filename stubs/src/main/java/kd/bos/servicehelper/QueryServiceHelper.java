/* Stand-in of the host platform: queries that give flat rows of the selected paths. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return DataStore.query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return DataStore.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return DataStore.query(entity, select, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The algoKey argument is ignored in this stub, while the platform passes it on with the
     * query.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return new DataSet(DataStore.query(entity, select, filters, orderBy, top));
    }
}
