/*
 * Request bean for one display period, holding its name, date range, period type, show type and
 * completeness flag exactly as received, with no parsing or checks.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 计划视图展示期请求参数
 */
@ApiModel
public class PlanPeriodParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 期间名称 */
	@ApiParam(value = "期间名称", required = true)
	private String name;

	/** 开始日期，格式 yyyy-MM-dd */
	@ApiParam(value = "开始日期，格式 yyyy-MM-dd", required = true)
	private String startDate;

	/** 结束日期，格式 yyyy-MM-dd */
	@ApiParam(value = "结束日期，格式 yyyy-MM-dd", required = true)
	private String endDate;

	/** 期间类型：year/quarter/month/week/planweek/day */
	@ApiParam(value = "期间类型：year/quarter/month/week/planweek/day")
	private String periodType;

	/** 展示类型：A=按期间、B=按合计，默认 A */
	@ApiParam(value = "展示类型：A=按期间、B=按合计，默认 A")
	private String showType;

	/** 是否完整期间，默认 true */
	@ApiParam(value = "是否完整期间，默认 true")
	private Boolean complete;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Dates are kept as strings, and the yyyy-MM-dd format is not checked here, so a malformed
	 * date is only detected wherever the string is later parsed.
	 */
	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	/**
	 * The default of A described in the annotation is not filled in, so an unset show type reads
	 * as null.
	 */
	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	/**
	 * The Boolean wrapper has three states: null, true and false. Unboxing an unset value directly
	 * to boolean throws NullPointerException instead of yielding the documented default of true.
	 */
	public Boolean getComplete() {
		return complete;
	}

	public void setComplete(Boolean complete) {
		this.complete = complete;
	}
}
