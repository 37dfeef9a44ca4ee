/* Stand-in of the host platform: permission checks against the data file's "grants". */
package kd.bos.servicehelper.permission;

import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.DataStore;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** 1：有一条授权与五者都相符；0：无 */
    public static int checkPermission(long userId, long orgId, String appId, String entity, String permItemId) {
        for (JSONObject g : DataStore.grants()) {
            if (g.getLongValue("userId") == userId && g.getLongValue("orgId") == orgId
                    && Objects.equals(g.getString("appId"), appId) && Objects.equals(g.getString("entity"), entity)
                    && Objects.equals(g.getString("permItem"), permItemId)) {
                return 1;
            }
        }
        return 0;
    }
}
