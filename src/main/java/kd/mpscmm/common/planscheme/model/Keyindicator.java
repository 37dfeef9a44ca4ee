/*
 * Bean for one key indicator of a plan: its id, number, name, settings and data sources, as plain
 * values with no logic.
 */
package kd.mpscmm.common.planscheme.model;

import java.io.Serializable;
import java.util.List;

/**
 * 关键数据
 */
public class Keyindicator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each row that getDetailsByPlanPeriod builds for this indicator carries this id just after
     * the dimension values, and getDetailsByPlanSchemeNumber also uses it to look up the
     * indicator's data sources by their cgnumber field.
     */
    private Long id;
    private String number;
    private String name;
    private String type;
    private boolean editable;
    private String formula;
    private String aggtype;
    /** 默认计量单位内码 */
    private Long defaultunit;
    private String unittype;
    /** 数据源配置，无则为 null */
    private List<DsConfig> dsConfigs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The number and the name are the only two values the workbench service puts in its message
     * when a data source lacks a quantity or date mapping.
     */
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

    public void setType(String type) {
        this.type = type;
    }

    /**
     * An editable flag that is never set stays false, the default for a boolean field.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setAggtype(String aggtype) {
        this.aggtype = aggtype;
    }

    public void setDefaultunit(Long defaultunit) {
        this.defaultunit = defaultunit;
    }

    public void setUnittype(String unittype) {
        this.unittype = unittype;
    }

    /**
     * The workbench service skips an indicator whose list is null or empty, and reads only the
     * first element of any other list, so the order of the list decides which source is queried.
     */
    public List<DsConfig> getDsConfigs() {
        return dsConfigs;
    }

    public void setDsConfigs(List<DsConfig> dsConfigs) {
        this.dsConfigs = dsConfigs;
    }
}
