/*
 * Bean for one plan period: a generated unique id, its name, start and end dates and period type,
 * with a show type that defaults to A and a complete flag that defaults to true. It has no logic.
 */
package kd.mpscmm.common.planscheme.model;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * 计划展示期
 */
public class PlanPeriod implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 生成的唯一ID */
    private final String id = UUID.randomUUID().toString();
    private final String name;
    private final Date startDate;
    private final Date endDate;
    private final String periodType;
    /** 展示类型：A=按期间、B=按合计 */
    private String showType = "A";
    /** 是否完整期间 */
    private boolean complete = true;

    public PlanPeriod(String name, Date startDate, Date endDate, String periodType) {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodType = periodType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getPeriodType() {
        return periodType;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }
}
