/*
 * Bean for one plan dimension: its field key, display name and display property, as plain values
 * with no logic.
 */
package kd.mpscmm.common.planscheme.model;

import java.io.Serializable;

/**
 * 计划维度
 */
public class PlanDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 维度字段标识，如 material */
    private String number;
    private String name;
    /** 维度显示属性：number 或 name */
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

    public String getDimDisplayProp() {
        return dimDisplayProp;
    }

    public void setDimDisplayProp(String dimDisplayProp) {
        this.dimDisplayProp = dimDisplayProp;
    }
}
