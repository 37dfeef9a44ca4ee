/*
 * Static helper that queries the plan views of the current user and gives the org ids in their
 * entries, in the order found, without repeats. A user with no plan view gets an empty set; a query
 * error is not caught and reaches the caller.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划视图组织工具
 */
public final class PlanViewOrgHelper {

    private PlanViewOrgHelper() {
    }

    /**
     * 当前用户的计划视图（msplan_planview）分录中的组织ID集合
     */
    public static Set<Long> getOrgIdsByPlanView() {
        QFilter userFilter = new QFilter("user", QCP.equals, RequestContext.get().getCurrUserId());
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("msplan_planview", "entryentity.org as org", userFilter.toArray())) {
            if (row.get("org") != null) {
                orgIds.add(row.getLong("org"));
            }
        }
        return orgIds;
    }
}
