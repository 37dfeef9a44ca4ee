/*
 * Request bean for one key indicator, holding its number as a plain value with no logic.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 计划视图关键数据请求参数
 */
@ApiModel
public class KeyIndicatorParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 关键数据编码 */
	@ApiParam(value = "关键数据编码", required = true)
	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
