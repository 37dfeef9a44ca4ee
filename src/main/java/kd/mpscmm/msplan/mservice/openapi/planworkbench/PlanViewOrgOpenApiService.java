/*
 * Returns the organizations visible through the plan view as id/number/name items. The candidate
 * ids come from PlanViewOrgHelper and are capped at MAX_ORG_COUNT by keeping the numerically
 * smallest ids. The matching enabled records are then read from bos_org through the cache and
 * copied field by field into OrgItem objects. An empty id set or an empty lookup returns success
 * with an empty list. Any Exception is logged and reported as SYSTEM_ERROR with a localized
 * message.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;
import kd.mpscmm.msplan.mservice.openapi.planworkbench.model.PlanViewOrgResult;

/**
 * 计划工作台组织查询接口
 * <p>
 * 返回计划视图下可查看的组织列表，组织ID来自计划视图的组织值集合。
 */
@ApiController(value = "msplan", desc = "计划视图组织查询接口")
public class PlanViewOrgOpenApiService implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(PlanViewOrgOpenApiService.class);

    /** 组织列表返回上限，超过时截断并标记 */
    private static final int MAX_ORG_COUNT = 100;

    /**
     * 查询计划视图下的组织列表（从 bos_org 读取名称和编号）
     *
     * @return 组织列表
     */
    @ApiPostMapping(value = "queryPlanViewOrgs", desc = "查询计划视图下的组织列表")
    public CustomApiResult<PlanViewOrgResult> queryPlanViewOrgs() {
        try {
            // 1. 通过计划视图获取用户可见的组织ID集合
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            // Null and empty are treated alike; truncated is never set on this path, so it stays
            // false.
            if (orgIds == null || orgIds.isEmpty()) {
                return CustomApiResult.success(new PlanViewOrgResult(Collections.emptyList()));
            }

            // 2. 若超过上限，排序后截取前 MAX_ORG_COUNT 个
            boolean truncated = orgIds.size() > MAX_ORG_COUNT;
            Collection<Long> queryOrgIds;
            if (truncated) {
                logger.info(String.format("queryPlanViewOrgs: org count %d exceeds limit %d, truncated.",
                        orgIds.size(), MAX_ORG_COUNT));
                // Sorting before limit makes the cut deterministic. For example, with 150 ids the
                // 100 smallest are kept, whatever order the Set iterates in.
                queryOrgIds = orgIds.stream().sorted().limit(MAX_ORG_COUNT).collect(Collectors.toList());
            } else {
                queryOrgIds = orgIds;
            }

            // 3. 从 bos_org 批量查询名称和编号
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            // The enable filter is applied after the cut, so disabled organizations among the kept
            // ids lower the returned count instead of letting later ids in. A truncated result can
            // therefore hold fewer than 100 items.
            QFilter pkFilter = new QFilter("id", "in", queryOrgIds);
            Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(
                    "bos_org", new QFilter[]{enableFilter, pkFilter});
            // This early return leaves truncated false even when ids were cut, so a client cannot
            // tell that more organizations existed.
            if (orgMap == null || orgMap.isEmpty()) {
                return CustomApiResult.success(new PlanViewOrgResult(Collections.emptyList()));
            }

            // 4. 组装返回列表（id/number/name）
            List<PlanViewOrgResult.OrgItem> items = new ArrayList<>(orgMap.size());
            // Items follow orgMap's iteration order, and nothing here re-sorts them by id.
            for (DynamicObject org : orgMap.values()) {
                PlanViewOrgResult.OrgItem item = new PlanViewOrgResult.OrgItem();
                item.setOrgId(String.valueOf(org.getPkValue()));
                item.setNumber(org.getString("number"));
                item.setName(org.getString("name"));
                items.add(item);
            }
            PlanViewOrgResult result = new PlanViewOrgResult(items);
            result.setTruncated(truncated);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("queryPlanViewOrgs exception", e);
            // The localized template's %s receives the exception message, which may be null for
            // some exceptions.
            return CustomApiResult.fail(
                    "SYSTEM_ERROR",
                    String.format(ResManager.loadKDString(
                            "系统异常：%s", "PlanViewOrgOpenApiService_0", "mpscmm-msplan-webapi"),
                            e.getMessage()));
        }
    }
}
