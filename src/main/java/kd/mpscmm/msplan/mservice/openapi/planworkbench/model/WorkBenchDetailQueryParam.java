/*
 * Request bean for a plan-view data query. It groups the dimensions, key indicators, display
 * periods and plan date with optional organization, MPS scheme and material filters. It only
 * stores values. The required flags, the rule that orgId outranks orgNumber, and the default
 * scheme named in the annotations are not enforced or applied in this class. All list fields are
 * held by reference exactly as set.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 计划视图数据查询请求参数
 */
@ApiModel
public class WorkBenchDetailQueryParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 计划维度列表 */
	@ApiParam(value = "计划维度列表", required = true)
	private List<PlanDimensionParam> planDimensions;

	/** 关键数据列表（仅需传编码，接口内部自动查询完整信息） */
	@ApiParam(value = "关键数据编码列表（仅需传编码，接口内部自动查询完整信息）", required = true)
	private List<KeyIndicatorParam> keyIndicators;

	/** 计划展示期列表 */
	@ApiParam(value = "计划展示期列表", required = true)
	private List<PlanPeriodParam> planPeriods;

	/** 计划日期，格式 yyyy-MM-dd */
	@ApiParam(value = "计划日期，格式 yyyy-MM-dd", required = true)
	private String planDate;

	/** 组织ID（非必录），优先级最高，用于过滤MPS计划方案 */
	@ApiParam(value = "组织ID（非必录），优先级最高，用于过滤MPS计划方案")
	private Long orgId;

	/** 组织编码（非必录），当组织ID未传时使用，转换为ID后过滤MPS计划方案 */
	@ApiParam(value = "组织编码（非必录），当组织ID未传时使用，转换为ID后过滤MPS计划方案")
	private String orgNumber;

	/** MPS计划方案编码（非必录），传入时按该编码查找方案及最新运算号；不传时默认使用编码901的预制方案 */
	@ApiParam(value = "MPS计划方案编码（非必录），传入时按该编码查找方案及最新运算号；不传时默认使用编码901的预制方案")
	private String mpsSchemeNumber;

	/** 物料ID列表过滤（非必录），传入时按物料ID过滤计划订单及MPS明细数据 */
	@ApiParam(value = "物料ID列表过滤（非必录），传入时按物料ID过滤计划订单及MPS明细数据")
	private List<Long> materialIds;

	/**
	 * Returns the stored list itself, so changes made through the returned list alter this
	 * request.
	 */
	public List<PlanDimensionParam> getPlanDimensions() {
		return planDimensions;
	}

	public void setPlanDimensions(List<PlanDimensionParam> planDimensions) {
		this.planDimensions = planDimensions;
	}

	public List<KeyIndicatorParam> getKeyIndicators() {
		return keyIndicators;
	}

	public void setKeyIndicators(List<KeyIndicatorParam> keyIndicators) {
		this.keyIndicators = keyIndicators;
	}

	public List<PlanPeriodParam> getPlanPeriods() {
		return planPeriods;
	}

	public void setPlanPeriods(List<PlanPeriodParam> planPeriods) {
		this.planPeriods = planPeriods;
	}

	/**
	 * Kept as text with no format check. The yyyy-MM-dd rule holds only if the sender follows it.
	 */
	public String getPlanDate() {
		return planDate;
	}

	public void setPlanDate(String planDate) {
		this.planDate = planDate;
	}

	/**
	 * A boxed Long, so an omitted orgId reads as null rather than 0. That null is what
	 * distinguishes "not passed" from a real id.
	 */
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

	/**
	 * Null when not passed. The fallback to a preset scheme described in the annotation does not
	 * happen in this getter.
	 */
	public String getMpsSchemeNumber() {
		return mpsSchemeNumber;
	}

	public void setMpsSchemeNumber(String mpsSchemeNumber) {
		this.mpsSchemeNumber = mpsSchemeNumber;
	}

	/**
	 * Null and an empty list are both possible and are stored as given. This class does not treat
	 * them differently.
	 */
	public List<Long> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(List<Long> materialIds) {
		this.materialIds = materialIds;
	}
}
