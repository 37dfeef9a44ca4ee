/*
 * Exposes five POST endpoints (submit, audit, unsubmit, unaudit, delete) that all delegate to one
 * shared routine, passing a BOS operation key and a localized display name. The routine checks its
 * inputs and splits the comma-separated bill codes. It loads each bill through BillCodeFieldHelper
 * and runs OperationServiceHelper.executeOperate once on every bill it found. Codes that match no
 * bill are skipped, and the call fails with 404 only when none match. Missing input gives 400, and
 * a failed operation or any thrown exception gives 500 with a localized message.
 */
package kd.mpscmm.msplan.webapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;
import kd.mpscmm.msplan.webapi.helper.BillCodeFieldHelper;

/**
 * 通用单据操作接口(提交、审核、撤销、反审核、删除)
 * 基于实体编码和单据编码,通过BOS平台提供的OperationServiceHelper执行单据操作
 */
@ApiController(value = "msplan", desc = "通用单据操作接口")
public class BillOperationApiService implements Serializable {

    /**
     * Used only by executeOperation, to log failed operations and caught exceptions.
     */
    private final Log log = LogFactory.getLog(BillOperationApiService.class);

    /**
     * 提交单据
     *
     * @param entityNumber 实体编码
     * @param numbers      单据编码,多个用逗号分割
     * @return 操作结果
     */
    @ApiPostMapping("submitBill")
    public CustomApiResult<Map<String, Object>> submit(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {
        // The first argument is the BOS operation key passed to executeOperate. The localized name
        // is used only in response and log messages, and the other endpoints follow the same
        // pattern.
        return executeOperation("submit", ResManager.loadKDString("提交", "BillOperationApiService_0", "mpscmm-msplan-webapi"), entityNumber, numbers);
    }

    /**
     * 审核单据
     */
    @ApiPostMapping("auditBill")
    public CustomApiResult<Map<String, Object>> audit(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {
        return executeOperation("audit", ResManager.loadKDString("审核", "BillOperationApiService_1", "mpscmm-msplan-webapi"), entityNumber, numbers);
    }

    /**
     * 撤销单据
     */
    @ApiPostMapping("unsubmitBill")
    public CustomApiResult<Map<String, Object>> unsubmit(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {
        return executeOperation("unsubmit", ResManager.loadKDString("撤销", "BillOperationApiService_2", "mpscmm-msplan-webapi"), entityNumber, numbers);
    }

    /**
     * 反审核单据
     */
    @ApiPostMapping("unauditBill")
    public CustomApiResult<Map<String, Object>> unaudit(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {
        return executeOperation("unaudit", ResManager.loadKDString("反审核", "BillOperationApiService_3", "mpscmm-msplan-webapi"), entityNumber, numbers);
    }

    /**
     * 删除单据
     */
    @ApiPostMapping("deleteBill")
    public CustomApiResult<Map<String, Object>> deleteBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("numbers") String numbers) {
        return executeOperation("delete", ResManager.loadKDString("删除", "BillOperationApiService_4", "mpscmm-msplan-webapi"), entityNumber, numbers);
    }

    /**
     * 执行单据操作(通用方法)
     */
    private CustomApiResult<Map<String, Object>> executeOperation(String operationKey, String operationName, String entityNumber, String numbers) {
        // Everything sits inside one try, so failures in metadata lookup, loading or the operation
        // itself become a 500 result instead of propagating to the caller.
        try {
            // Both parameters are checked before any metadata lookup, so a blank input never
            // reaches EntityMetadataCache.
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillOperationApiService_5", "mpscmm-msplan-webapi"));
            }
            if (StringUtils.isBlank(numbers)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("单据编码(numbers)不能为空", "BillOperationApiService_6", "mpscmm-msplan-webapi"));
            }

            // 分割单据编码
            String[] numberArr = numbers.split(",");
            // Trims each piece and drops empty ones, so "A01, ,A02," becomes [A01, A02].
            // Duplicates are not removed.
            List<String> trimmedNumbers = new ArrayList<>(numberArr.length);
            for (String n : numberArr) {
                String trimmed = n.trim();
                if (!trimmed.isEmpty()) {
                    trimmedNumbers.add(trimmed);
                }
            }
            // Covers input such as ",," or " , ", which passes the isBlank check above but leaves
            // no code.
            if (trimmedNumbers.isEmpty()) {
                return CustomApiResult.fail("400", ResManager.loadKDString("单据编码(numbers)不能为空", "BillOperationApiService_6", "mpscmm-msplan-webapi"));
            }

            // 解析实体的单据编码字段
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // Resolved once per call and reused below to read each loaded bill's code back for the
            // response.
            String codeField = BillCodeFieldHelper.resolveCodeField(entityType);

            List<DynamicObject> loadedList = new ArrayList<>(trimmedNumbers.size());
            // Loads one bill per code. A null result means no match and is skipped, so a partial
            // match still runs the operation on the bills that were found.
            for (String num : trimmedNumbers) {
                DynamicObject obj = BillCodeFieldHelper.loadBillByCode(entityNumber, entityType, num);
                if (obj != null) {
                    loadedList.add(obj);
                }
            }
            DynamicObject[] dataEntities = loadedList.toArray(new DynamicObject[0]);

            // Reached only when not a single code matched. The message echoes the raw numbers
            // string as the caller sent it.
            if (dataEntities == null || dataEntities.length == 0) {
                return CustomApiResult.fail("404", String.format(ResManager.loadKDString("未找到编码对应的单据: %s", "BillOperationApiService_7", "mpscmm-msplan-webapi"), numbers));
            }

            // 执行BOS单据操作
            OperationResult opResult = OperationServiceHelper.executeOperate(
                    operationKey,
                    entityNumber,
                    dataEntities
            );

            // 构建返回结果
            Map<String, Object> resultMap = new HashMap<>();
            // Keys entityNumber, operation, success, count and numbers are set on both outcomes,
            // and message is added once the outcome is known.
            resultMap.put("entityNumber", entityNumber);
            resultMap.put("operation", operationName);
            resultMap.put("success", opResult.isSuccess());
            // This counts loaded bills, not requested codes. For example, "A01,X99" with X99
            // missing gives count 1.
            resultMap.put("count", dataEntities.length);
            List<String> processedNumbers = new ArrayList<>(dataEntities.length);
            for (DynamicObject d : dataEntities) {
                // Reads each code through the resolved field, so the list shows the codes of the
                // bills actually processed, in load order.
                processedNumbers.add(d.getString(codeField));
            }
            resultMap.put("numbers", processedNumbers);
            if (opResult.isSuccess()) {
                resultMap.put("message", String.format(ResManager.loadKDString("%1$s成功，共处理%2$s条", "BillOperationApiService_8", "mpscmm-msplan-webapi"), operationName, dataEntities.length));

                return CustomApiResult.success(resultMap);
            } else {
                // 获取校验错误信息
                String errMsg = opResult.getMessage();
                // The detail text from ResourceCheckUtils is merged with the summary. If they are
                // different, "A" and "B" become "A | B". If the summary is blank, the detail is
                // used alone. A blank or identical detail is dropped.
                String detailMsg = ResourceCheckUtils.getErrorMsg(opResult);
                
                if (StringUtils.isNotBlank(detailMsg) && !detailMsg.equals(errMsg)) {
                    errMsg = StringUtils.isBlank(errMsg) ? detailMsg : errMsg + " | " + detailMsg;
                }

                // The log gets the uncleaned text, and only the cleaned version goes back to the
                // caller.
                log.error("{} failed: {}", operationName, errMsg);
                String cleanedMsg = ResourceCheckUtils.cleanErrorMessage(errMsg);
                resultMap.put("message", String.format(ResManager.loadKDString("%1$s失败: %2$s", "BillOperationApiService_10", "mpscmm-msplan-webapi"), operationName, cleanedMsg));
                // Only the formatted message string is returned here, under code 500.
                return CustomApiResult.fail("500", String.format(ResManager.loadKDString("%1$s失败: %2$s", "BillOperationApiService_10", "mpscmm-msplan-webapi"), operationName, cleanedMsg));
            }

        } catch (Exception e) {
            log.error(operationName + " [" + entityNumber + "] error", e);
            // Uses the same localized failure template as an operation failure, filled with the
            // exception's own message.
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("%1$s失败: %2$s", "BillOperationApiService_10", "mpscmm-msplan-webapi"), operationName, e.getMessage()));
        }
    }
}
