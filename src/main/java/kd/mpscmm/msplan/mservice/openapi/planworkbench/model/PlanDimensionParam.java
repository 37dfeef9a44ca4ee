/*
 * Request bean for one plan dimension, holding its field identifier, display name and display
 * property as plain values with no logic.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 计划视图维度请求参数
 */
@ApiModel
public class PlanDimensionParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 维度字段标识，如 material、org、unit */
	@ApiParam(value = "维度字段标识，如 material、org、unit", required = true)
	private String number;

	/** 维度显示名称 */
	@ApiParam(value = "维度显示名称")
	private String name;

	/** 维度显示属性：number(显示编码) 或 name(显示名称)，默认 number */
	@ApiParam(value = "维度显示属性：number(显示编码) 或 name(显示名称)，默认 number")
	private String dimDisplayProp;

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

	/**
	 * Returns the stored value as is. The "number" default named in the annotation is not applied
	 * here, so an unset value comes back null.
	 */
	public String getDimDisplayProp() {
		return dimDisplayProp;
	}

	public void setDimDisplayProp(String dimDisplayProp) {
		this.dimDisplayProp = dimDisplayProp;
	}
}
