/* Stand-in of the host platform: the permission service. */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public interface PermissionService {
    List<QFilter> getPermAndBdCtrlFilter(Long orgId, String entity, Map<String, Object> params);
}
