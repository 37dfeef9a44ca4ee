/*
 * Response bean for the plan-view organization query, carrying the list of OrgItem entries plus a
 * flag that the service sets when it cut the id set at its limit.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 计划视图下组织列表 OpenAPI 返回结果
 */
@ApiModel
public class PlanViewOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("组织列表")
    private List<OrgItem> orgs;

    @ApiParam("是否截断（组织数超过上限时为true）")
    private boolean truncated;

    /**
     * Leaves orgs null and truncated false. Clients must therefore allow a null list when this
     * constructor is used.
     */
    public PlanViewOrgResult() {
    }

    /**
     * Stores the caller's list reference without copying, so later changes to that list show
     * through getOrgs. truncated stays false until setTruncated is called.
     */
    public PlanViewOrgResult(List<OrgItem> orgs) {
        this.orgs = orgs;
    }

    public List<OrgItem> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<OrgItem> orgs) {
        this.orgs = orgs;
    }

    /**
     * A primitive boolean, so it defaults to false when never set.
     */
    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    /**
     * 组织项
     */
    @ApiModel
    public static class OrgItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Kept as text. PlanViewOrgOpenApiService fills it with String.valueOf of the record's
         * primary key.
         */
        @ApiParam("组织ID")
        private String orgId;

        @ApiParam("组织编码")
        private String number;

        @ApiParam("组织名称")
        private String name;

        public OrgItem() {
        }

        /**
         * PlanViewOrgOpenApiService uses the no-argument constructor with setters instead, so
         * nothing shown here calls this constructor.
         */
        public OrgItem(String orgId, String number, String name) {
            this.orgId = orgId;
            this.number = number;
            this.name = name;
        }

        public String getOrgId() {
            return orgId;
        }

        public void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
