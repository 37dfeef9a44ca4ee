/* Stand-in of the host platform: gives services; the permission service holds no data rules. */
package kd.bos.service;

import java.util.ArrayList;

import kd.bos.permission.api.PermissionService;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == PermissionService.class) {
            return type.cast((PermissionService) (orgId, entity, params) -> new ArrayList<>());
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
