/*
 * Holds one calculation log as returned to the caller: identifiers, plan code and name, status as
 * both a code and a display name, start and end times already rendered as text, total minutes, and
 * a list of exception rows. ExceptionItem is the row type of that list. Both classes only store
 * values passed to their setters or to the row constructor, and they do no checks.
 */
package kd.mpscmm.msplan.webapi.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 运算日志查询结果
 */
@ApiModel
public class CalcLogQueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("运算日志记录ID")
    private String logId;

    @ApiParam("运算号")
    private String calcNumber;

    @ApiParam("计划方案编码")
    private String planProgramNumber;

    @ApiParam("计划方案名称")
    private String planProgramName;

    /**
     * Status is a bare string code, so a value outside the four listed passes through unchanged;
     * calcStatusName must be set separately to match it.
     */
    @ApiParam("运算状态编码（D=运行中，A=已完成，B=异常终止，C=手工终止）")
    private String calcStatus;

    @ApiParam("运算状态名称")
    private String calcStatusName;

    /**
     * Dates are kept as text, so whoever fills them must format them to the stated pattern;
     * nothing here parses or validates them.
     */
    @ApiParam("启动时间（yyyy-MM-dd HH:mm:ss）")
    private String startDate;

    @ApiParam("结束时间（yyyy-MM-dd HH:mm:ss）")
    private String endDate;

    /**
     * BigDecimal keeps fractional minutes exact; for example, 90 seconds can be held as 1.5.
     */
    @ApiParam("计算总时长（分钟）")
    private BigDecimal totalTime;

    /**
     * No initial list is created, so this stays null until set, and readers must allow for null as
     * well as an empty list.
     */
    @ApiParam("异常信息列表（仅异常终止时有值，有多少异常行返回多少行）")
    private List<ExceptionItem> exceptionInfos;

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getCalcNumber() {
        return calcNumber;
    }

    public void setCalcNumber(String calcNumber) {
        this.calcNumber = calcNumber;
    }

    public String getPlanProgramNumber() {
        return planProgramNumber;
    }

    public void setPlanProgramNumber(String planProgramNumber) {
        this.planProgramNumber = planProgramNumber;
    }

    public String getPlanProgramName() {
        return planProgramName;
    }

    public void setPlanProgramName(String planProgramName) {
        this.planProgramName = planProgramName;
    }

    public String getCalcStatus() {
        return calcStatus;
    }

    public void setCalcStatus(String calcStatus) {
        this.calcStatus = calcStatus;
    }

    public String getCalcStatusName() {
        return calcStatusName;
    }

    public void setCalcStatusName(String calcStatusName) {
        this.calcStatusName = calcStatusName;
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

    public BigDecimal getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(BigDecimal totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this result.
     */
    public List<ExceptionItem> getExceptionInfos() {
        return exceptionInfos;
    }

    public void setExceptionInfos(List<ExceptionItem> exceptionInfos) {
        this.exceptionInfos = exceptionInfos;
    }

    /**
     * 单条运算异常信息
     */
    @ApiModel
    public static class ExceptionItem implements Serializable {

        private static final long serialVersionUID = 1L;

        @ApiParam("步骤序号")
        private String stepSeq;

        @ApiParam("步骤名称")
        private String stepName;

        @ApiParam("运行结果")
        private String result;

        @ApiParam("异常详细信息")
        private String detail;

        /**
         * The no-argument constructor allows building an empty row and filling it through setters.
         */
        public ExceptionItem() {
        }

        /**
         * All four parameters are String, so passing them out of order still compiles; keep the
         * order step number, step name, result, detail.
         */
        public ExceptionItem(String stepSeq, String stepName, String result, String detail) {
            this.stepSeq = stepSeq;
            this.stepName = stepName;
            this.result = result;
            this.detail = detail;
        }

        public String getStepSeq() {
            return stepSeq;
        }

        public void setStepSeq(String stepSeq) {
            this.stepSeq = stepSeq;
        }

        public String getStepName() {
            return stepName;
        }

        public void setStepName(String stepName) {
            this.stepName = stepName;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getDetail() {
            return detail;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }
    }
}
