/*
 * Status of a planning calculation run: each constant holds the one-letter code stored in the log
 * and its display name. It has no logic and cannot fail.
 */
package kd.mpscmm.msplan.mservice.service.mrp;

/**
 * 运算执行状态：编码与显示名称
 */
public enum ExecuteStatus {
    RUNNING("D", "运行中"),
    FINISHED("A", "已完成"),
    ERROR_STOP("B", "异常终止"),
    MANU_STOP("C", "手工终止");

    private final String value;
    private final String alias;

    ExecuteStatus(String value, String alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    public String getAlias() {
        return alias;
    }
}
