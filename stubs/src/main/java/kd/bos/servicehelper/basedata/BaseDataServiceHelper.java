/* Stand-in of the host platform: basedata control by org, read from the entity's fields. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.PropertyCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static boolean checkBaseDataCtrl(String entity) {
        return DataStore.type(entity).getProperties().containsKey("ctrlstrategy");
    }

    /** 有 createorg 按创建组织，否则有 org 按组织，都无为 null */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        PropertyCollection props = DataStore.type(entity).getProperties();
        String field = props.containsKey("createorg") ? "createorg" : props.containsKey("org") ? "org" : null;
        return field == null ? null : new QFilter(field, "=", orgId);
    }
}
