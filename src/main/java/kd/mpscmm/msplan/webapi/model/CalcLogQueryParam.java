/*
 * Carries the request keys for looking up a calculation log: the log entity, an optional
 * calculation number, the organization given by id or by code, and the plan code. It only holds
 * values, so the defaults and precedence described in the annotations are not applied here.
 */
package kd.mpscmm.msplan.webapi.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 运算日志查询参数
 */
@ApiModel
public class CalcLogQueryParam implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable while the field set remains compatible.
     */
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "运算日志实体标识，必填。需为继承自 mrp_caculate_log 的实体（如 mrp_caculate_log、mps_plancaculate_log），且包含运算号、运算状态、分录字段", required = true)
    private String logEntity;

    @ApiParam("运算号，非必填。传入时按运算号并叠加计划组织、计划方案编码精确查询；不传时按计划组织+计划方案编码取启动时间最新的一条运算日志")
    private String calcNumber;

    /**
     * Boxed Long so an absent value stays null rather than becoming 0.
     */
    @ApiParam("计划组织ID，非必填。与 orgNumber 二选一，orgId 优先；均未传或无效时默认根组织 100000。用于查询过滤及权限校验的组织维度")
    private Long orgId;

    @ApiParam("计划组织编码，非必填。与 orgId 二选一，仅在 orgId 无效时按编码解析组织")
    private String orgNumber;

    @ApiParam("计划方案编码，非必填。用于查询过滤；未传时默认使用预制方案编码 901")
    private String planNumber;

    public String getLogEntity() {
        return logEntity;
    }

    public void setLogEntity(String logEntity) {
        this.logEntity = logEntity;
    }

    public String getCalcNumber() {
        return calcNumber;
    }

    public void setCalcNumber(String calcNumber) {
        this.calcNumber = calcNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getPlanNumber() {
        return planNumber;
    }

    public void setPlanNumber(String planNumber) {
        this.planNumber = planNumber;
    }
}
