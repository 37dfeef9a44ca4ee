/*
 * Bean for one data source of a key indicator: the id of its data-source configuration and the
 * source bill entity. It holds values only and has no logic.
 */
package kd.mpscmm.common.planscheme.model;

import java.io.Serializable;

/**
 * 关键数据的数据源配置
 */
public class DsConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 数据源配置（mrp_resource_dataconfig）内码 */
    private Long id;

    /** 源头单据实体编码 */
    private String srcbill;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSrcbill() {
        return srcbill;
    }

    public void setSrcbill(String srcbill) {
        this.srcbill = srcbill;
    }
}
