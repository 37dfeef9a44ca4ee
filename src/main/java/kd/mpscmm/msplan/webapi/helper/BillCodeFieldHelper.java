/*
 * Loads one bill record by internal id or by code, picking the code property from the entity
 * metadata. loadBillByIdOrCode falls through to loadBillByCode, which asks resolveCodeField for
 * the field to query first and then retries once on the other of number and billno.
 */
package kd.mpscmm.msplan.webapi.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编码字段：实体含 number 用 number，否则含 billno 用 billno，均无时默认 number。
 * 服务端优先按主字段查询，失败再尝试另一候选字段。
 */
public final class BillCodeFieldHelper {

    private BillCodeFieldHelper() {
    }

    public static String resolveCodeField(MainEntityType entityType) {
        if (entityType != null) {
            // number wins when both fields exist; a null type, or one with neither field, still
            // gets number.
            if (entityType.getProperties().containsKey("number")) {
                return "number";
            }
            if (entityType.getProperties().containsKey("billno")) {
                return "billno";
            }
        }
        return "number";
    }

    /**
     * 主字段优先，否则尝试另一候选字段。
     */
    public static DynamicObject loadBillByCode(String entityNumber, MainEntityType entityType, String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        String codeField = resolveCodeField(entityType);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityNumber,
                new QFilter[]{new QFilter(codeField, "=", code.trim())});
        if (bill != null) {
            return bill;
        }
        // For a billno-only entity the retry targets number but is skipped because that field is
        // absent, so the first null is returned; a null entity type never retries.
        String altField = "number".equals(codeField) ? "billno" : "number";
        if (entityType != null && entityType.getProperties().containsKey(altField)) {
            bill = BusinessDataServiceHelper.loadSingle(entityNumber,
                    new QFilter[]{new QFilter(altField, "=", code.trim())});
        }
        return bill;
    }

    /**
     * 优先按内码，其次按单据编号。
     */
    public static DynamicObject loadBillByIdOrCode(String entityNumber, MainEntityType entityType, String id,
            String code) {
        // A non-blank id wins outright, and the code is ignored even if nothing loads for that id.
        if (StringUtils.isNotBlank(id)) {
            return BusinessDataServiceHelper.loadSingle(id, entityNumber);
        }
        return loadBillByCode(entityNumber, entityType, code);
    }
}
