/*
 * Carries the result of a plan workbench detail query out through the open API as three lists:
 * column definitions, row data and plan periods. Each row is a map whose keys are meant to match
 * the fieldKey of a ColumnInfo, so a client pairs a column with its cells by that key. ColumnInfo
 * holds the metadata for one column, and PlanPeriodResult holds one display period with its id and
 * date range. All three types are plain serializable holders with getters and setters. They do no
 * validation, defaulting or copying, so any field may be null unless the code that fills them sets
 * it.
 */
package kd.mpscmm.msplan.mservice.openapi.planworkbench.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 计划工作台明细表查询返回结果
 */
@ApiModel
public class WorkBenchDetailQueryResult implements Serializable {

	/**
	 * Fixed serial version, so serialized instances stay readable as long as the field layout is
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	@ApiParam("列定义信息")
	private List<ColumnInfo> columns;

	/**
	 * Values are typed Object, so each cell's shape depends on its column's fieldType, and nothing
	 * here checks that a key matches a column.
	 */
	@ApiParam("行数据列表，每行为一个JSON对象，key为fieldKey")
	private List<Map<String, Object>> rows;

	/**
	 * The annotation says these carry generated unique ids, which is what a consumer can use to
	 * tell periods apart.
	 */
	@ApiParam("计划展示期列表（含生成的唯一ID）")
	private List<PlanPeriodResult> planPeriods;

	public WorkBenchDetailQueryResult() {
	}

	/**
	 * The three lists are stored as given, with no copy and no null check, so later changes the
	 * caller makes to them show up in this result.
	 */
	public WorkBenchDetailQueryResult(List<ColumnInfo> columns, List<Map<String, Object>> rows,
			List<PlanPeriodResult> planPeriods) {
		this.columns = columns;
		this.rows = rows;
		this.planPeriods = planPeriods;
	}

	public List<ColumnInfo> getColumns() {
		return columns;
	}

	public void setColumns(List<ColumnInfo> columns) {
		this.columns = columns;
	}

	public List<Map<String, Object>> getRows() {
		return rows;
	}

	public void setRows(List<Map<String, Object>> rows) {
		this.rows = rows;
	}

	public List<PlanPeriodResult> getPlanPeriods() {
		return planPeriods;
	}

	public void setPlanPeriods(List<PlanPeriodResult> planPeriods) {
		this.planPeriods = planPeriods;
	}

	/**
	 * Describes one column. fieldType and colType are free strings, and the annotations document
	 * the values basedata/qty/period and dim/keyindicator/period.
	 */
	@ApiModel
	public static class ColumnInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		@ApiParam("字段标识")
		private String fieldKey;

		@ApiParam("字段显示名称")
		private String fieldName;

		@ApiParam("字段类型：basedata/qty/period")
		private String fieldType;

		@ApiParam("列类型：dim/keyindicator/period")
		private String colType;

		/**
		 * The annotation says this is filled only for basedata columns; nothing in this class
		 * enforces that.
		 */
		@ApiParam("基础资料实体标识（仅basedata类型）")
		private String entityKey;

		@ApiParam("维度显示属性（仅dim+basedata类型）")
		private String dimDisplayProp;

		/**
		 * Kept as a yyyy-MM-dd string rather than a date type, so the wire format is whatever the
		 * producer writes.
		 */
		@ApiParam("期间开始日期（仅period类型），格式yyyy-MM-dd")
		private String periodStart;

		@ApiParam("期间结束日期（仅period类型），格式yyyy-MM-dd")
		private String periodEnd;

		@ApiParam("展示类型（仅period类型）")
		private String showType;

		@ApiParam("期间颗粒度类型（仅period类型）")
		private String periodType;

		/**
		 * A Boolean wrapper rather than a primitive, so null can stand for a column where the flag
		 * does not apply, such as a non-period column.
		 */
		@ApiParam("是否完整期间（仅period类型）")
		private Boolean periodComplete;

		public String getFieldKey() {
			return fieldKey;
		}

		public void setFieldKey(String fieldKey) {
			this.fieldKey = fieldKey;
		}

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldType() {
			return fieldType;
		}

		public void setFieldType(String fieldType) {
			this.fieldType = fieldType;
		}

		public String getColType() {
			return colType;
		}

		public void setColType(String colType) {
			this.colType = colType;
		}

		public String getEntityKey() {
			return entityKey;
		}

		public void setEntityKey(String entityKey) {
			this.entityKey = entityKey;
		}

		public String getDimDisplayProp() {
			return dimDisplayProp;
		}

		public void setDimDisplayProp(String dimDisplayProp) {
			this.dimDisplayProp = dimDisplayProp;
		}

		public String getPeriodStart() {
			return periodStart;
		}

		public void setPeriodStart(String periodStart) {
			this.periodStart = periodStart;
		}

		public String getPeriodEnd() {
			return periodEnd;
		}

		public void setPeriodEnd(String periodEnd) {
			this.periodEnd = periodEnd;
		}

		public String getShowType() {
			return showType;
		}

		public void setShowType(String showType) {
			this.showType = showType;
		}

		public String getPeriodType() {
			return periodType;
		}

		public void setPeriodType(String periodType) {
			this.periodType = periodType;
		}

		public Boolean getPeriodComplete() {
			return periodComplete;
		}

		public void setPeriodComplete(Boolean periodComplete) {
			this.periodComplete = periodComplete;
		}
	}

	/**
	 * One plan display period. Its dates are yyyy-MM-dd strings, and the period fields in
	 * ColumnInfo describe the same attributes for period columns.
	 */
	@ApiModel
	public static class PlanPeriodResult implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The annotation says this id is generated, not taken from stored data.
		 */
		@ApiParam("生成的唯一ID")
		private String id;

		@ApiParam("期间名称")
		private String name;

		@ApiParam("开始日期，格式yyyy-MM-dd")
		private String startDate;

		@ApiParam("结束日期，格式yyyy-MM-dd")
		private String endDate;

		@ApiParam("期间类型")
		private String periodType;

		@ApiParam("展示类型")
		private String showType;

		/**
		 * A nullable Boolean, like ColumnInfo.periodComplete, so an unset value stays null rather
		 * than false.
		 */
		@ApiParam("是否完整期间")
		private Boolean complete;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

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

		public String getShowType() {
			return showType;
		}

		public void setShowType(String showType) {
			this.showType = showType;
		}

		public Boolean getComplete() {
			return complete;
		}

		public void setComplete(Boolean complete) {
			this.complete = complete;
		}
	}
}
