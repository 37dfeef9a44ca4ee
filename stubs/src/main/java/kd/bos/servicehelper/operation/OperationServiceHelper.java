/*
 * Stand-in of the host platform: runs the status rules of bills (submit A to B, unsubmit B to A,
 * audit B to C, unaudit C to A, delete from A). If any bill is in the wrong status, none changes.
 */
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public final class OperationServiceHelper {
    /** 操作：要求的状态与操作后的状态 */
    private static final Map<String, String[]> RULES = Map.of("submit", new String[]{"A", "B"},
            "unsubmit", new String[]{"B", "A"}, "audit", new String[]{"B", "C"},
            "unaudit", new String[]{"C", "A"}, "delete", new String[]{"A", null});

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] rows) {
        MainEntityType type = DataStore.type(entity);
        boolean hasStatus = type.getProperties().containsKey("billstatus");
        String[] rule = RULES.get(opKey);
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows) {
            String status = hasStatus ? row.getString("billstatus") : null;
            if (rule == null || hasStatus && !rule[0].equals(status)) {
                String code = type.getProperties().containsKey("billno") ? row.getString("billno")
                        : type.getProperties().containsKey("number") ? row.getString("number") : String.valueOf(row.getPkValue());
                result.getAllErrorOrValidateInfo().add(() -> String.format("%s: status %s does not allow %s", code, status, opKey));
            }
        }
        if (!result.isSuccess()) {
            result.setMessage(opKey + " failed");
            return result;
        }
        for (DynamicObject row : rows) {
            if ("delete".equals(opKey)) {
                DataStore.rows(entity).remove(row);
            } else if (hasStatus) {
                row.set("billstatus", rule[1]);
            }
        }
        return result;
    }
}
