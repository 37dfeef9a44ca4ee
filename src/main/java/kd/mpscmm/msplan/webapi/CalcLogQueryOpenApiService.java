/*
 * Serves one POST open-API operation that reports the state of a single calculation-log record in
 * a log entity named by the caller. The request is validated first. Then the entity's metadata
 * must expose the number, status and entry fields, the planning org is resolved with fallbacks,
 * and the current user's query permission on that entity and org is checked before any data is
 * read. Next, one record is fetched either by calculation number or as the most recent by start
 * date, filtered in both cases by org and, when the entity has it, plan program number. The record
 * is mapped into a result, and entry-level error details are loaded only for the error-stop status
 * code.
 */
package kd.mpscmm.msplan.webapi;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecuteStatus;
import kd.mpscmm.msplan.webapi.model.CalcLogQueryParam;
import kd.mpscmm.msplan.webapi.model.CalcLogQueryResult;

/**
 * 运算日志查询接口。
 *
 * <p>根据传入的运算日志实体查询运算状态及异常信息。</p>
 *
 * <p>查询方式：</p>
 * <ul>
 *   <li>如传入运算号，则直接查询该号码对应的单据；</li>
 *   <li>如未传入运算号，则查询当前计划组织和计划方案在该实体下日期最近的记录。</li>
 * </ul>
 */
@ApiController(desc = "运算日志查询接口", value = "msplan")
public class CalcLogQueryOpenApiService implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(CalcLogQueryOpenApiService.class);

    /** 日期时间格式 */
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // 主字段名
    private static final String FIELD_NUMBER = "number";
    /**
     * The header fields below are named directly in the select list and filters, so the log entity
     * must define number, calculatestatus and entryentity, or the request is refused with 300003.
     */
    private static final String FIELD_CALC_STATUS = "calculatestatus";
    private static final String FIELD_ENTRY = "entryentity";
    private static final String FIELD_PLAN_NUMBER = "programnumber";
    private static final String FIELD_PLAN_NAME = "programname";
    private static final String FIELD_CREATE_ORG = "createorg";
    /**
     * The start date both orders the latest-record query (descending) and is returned formatted as
     * text.
     */
    private static final String FIELD_START_DATE = "startdate";
    private static final String FIELD_END_DATE = "enddate";
    /**
     * Read as a BigDecimal and passed through unchanged as the total time.
     */
    private static final String FIELD_TIME_COST = "summin";

    // 分录字段名
    private static final String ENTRY_RESULT = "entryresult";
    /**
     * These names match the aliases given in the entry select list, so entry rows can be read by
     * these short names.
     */
    private static final String ENTRY_STEP_SEQ = "entrystepseq";
    private static final String ENTRY_STEP_NAME = "entrystepname";
    private static final String ENTRY_DETAIL_SHORT = "entrydetailmsg";
    private static final String ENTRY_DETAIL_TAG = "entrydetailmsg_tag";

    /** 运算记录查询权限点ID */
    private static final String QUERY_PERM_ITEM_ID = "47150e89000000ac";

    /** 异常停止状态编码 */
    private static final String STATUS_ERROR_STOP = "B";

    /** 默认组织ID */
    private static final Long DEFAULT_ORG_ID = 100000L;

    /** 默认计划方案编码 */
    private static final String DEFAULT_PLAN_NUMBER = "901";

    /**
     * 查询运算日志状态及异常信息。
     *
     * <p>如果传入运算号，则按运算号查询；
     * 如果没传运算号，则查询当前计划组织和计划方案最新的一条记录（按开始日期倒序）。</p>
     *
     * <p>计划组织和计划方案：</p>
     * <ul>
     *   <li>如果传了 orgId/orgNumber，优先使用；</li>
     *   <li>如果没传组织，默认使用组织ID 100000；</li>
     *   <li>如果没传计划方案，默认使用计划方案编码 901。</li>
     * </ul>
     *
     * <p>返回内容包括主体信息和异常信息。异常信息只有在运算状态为
     * 异常停止（B）时才会返回，状态为其它状态时不会查询和返回异常信息。</p>
     *
     * @param param 运算日志查询参数
     * @return 运算日志查询结果，包含主体信息和异常信息
     */
    @ApiPostMapping(value = "queryCalcLog", desc = "查询运算日志状态及异常信息")
    public CustomApiResult<CalcLogQueryResult> queryCalcLog(
            @ApiParam("查询参数") CalcLogQueryParam param) {
        // The outer catch turns any unexpected exception, including ones from the permission and
        // query helpers, into failure 300099 carrying the exception message, so the endpoint
        // always answers with a result object.
        try {
            // 1. 参数校验
            if (param == null || param.getLogEntity() == null || param.getLogEntity().trim().isEmpty()) {
                return CustomApiResult.fail("msplan.300001",
                        ResManager.loadKDString("运算日志实体标识（logEntity）不能为空。", "CalcLogQueryOpenApiService_0", "mpscmm-msplan-webapi"));
            }
            // Trimmed once so the metadata lookup, permission check and both queries all use the
            // same entity key.
            String logEntity = param.getLogEntity().trim();

            // 2. 校验实体是否存在
            MainEntityType entityType;
            try {
                // An unknown entity key throws here and is reported as 300002; a null return
                // instead falls through to the check below and is reported as 300003.
                entityType = EntityMetadataCache.getDataEntityType(logEntity);
            } catch (Exception e) {
                logger.error("queryCalcLog getDataEntityType error, entity=" + logEntity, e);
                return CustomApiResult.fail("msplan.300002",
                        String.format(ResManager.loadKDString("运算日志实体%s不存在。", "CalcLogQueryOpenApiService_1", "mpscmm-msplan-webapi"), logEntity));
            }

            // 3. 校验实体是否包含运算状态、分录等预期字段
            if (entityType == null
                    || entityType.findProperty(FIELD_NUMBER) == null
                    || entityType.findProperty(FIELD_CALC_STATUS) == null
                    || entityType.findProperty(FIELD_ENTRY) == null) {
                // Only number, status and entry are required, because the select list, filters and
                // entry query use them without further checks; plan number and plan name are
                // optional and are probed again later.
                return CustomApiResult.fail("msplan.300003",
                        String.format(ResManager.loadKDString("实体%s不是有效的运算日志实体（需包含运算号、运算状态、分录字段）。", "CalcLogQueryOpenApiService_2", "mpscmm-msplan-webapi"), logEntity));
            }

            // 4. 解析计划组织
            Long orgId = resolveOrgId(param.getOrgId(), param.getOrgNumber());

            // 5. 校验查询权限
            if (!checkQueryPermission(entityType, orgId, logEntity)) {
                // Permission is checked against the resolved org, so a request with no org or an
                // unknown one is checked against the default org rather than refused outright.
                return CustomApiResult.fail("msplan.300000",
                        String.format(ResManager.loadKDString("没有实体%s在当前计划组织下的查询权限，请联系管理员授权。", "CalcLogQueryOpenApiService_3", "mpscmm-msplan-webapi"), logEntity));
            }

            // 6. 判断实体是否包含计划方案编码字段
            boolean hasPlanNumberField = entityType.findProperty(FIELD_PLAN_NUMBER) != null;

            // 7. 构建查询字段和过滤条件
            String calcNumber = param.getCalcNumber() != null ? param.getCalcNumber().trim() : null;
            // The select list and base filters both depend on which optional fields the entity
            // has, so they are built only after the metadata checks pass.
            String selectFields = buildSelectFields(entityType);
            List<QFilter> baseFilters = buildBaseFilters(orgId, param.getPlanNumber(), hasPlanNumberField);
            // 8. 查询运算记录
            DynamicObject calcLog;
            // A calcNumber of only spaces trims to empty and counts as absent, so the
            // latest-record branch runs instead.
            if (calcNumber != null && !calcNumber.isEmpty()) {
                // 有运算号：按运算号 + 基础过滤条件精确查询
                List<QFilter> filters = new ArrayList<>(baseFilters);
                // The number filter is added to a copy, so the org and plan filters still apply: a
                // number that exists only under another org or plan program is reported as not
                // found (300004).
                filters.add(new QFilter(FIELD_NUMBER, "=", calcNumber));
                calcLog = QueryServiceHelper.queryOne(logEntity, selectFields, filters.toArray(new QFilter[0]));
                if (calcLog == null) {
                    return CustomApiResult.fail("msplan.300004",
                            String.format(ResManager.loadKDString("未找到运算号为%s的运算日志，请检查运算号、计划组织与计划方案编码是否匹配。", "CalcLogQueryOpenApiService_4", "mpscmm-msplan-webapi"), calcNumber));
                }
            } else {
                // 无运算号：基础过滤条件（计划组织 + 计划方案），按开始日期倒序取前一条
                calcLog = queryLatestCalcLog(logEntity, selectFields, baseFilters);
                // With no calcNumber, the record is chosen purely by org and plan filters plus the
                // newest start date; an empty match gives 300005.
                if (calcLog == null) {
                    return CustomApiResult.fail("msplan.300005",
                            ResManager.loadKDString("未找到符合条件的运算日志，请检查计划组织与计划方案编码。", "CalcLogQueryOpenApiService_5", "mpscmm-msplan-webapi"));
                }
            }

            // 9. 构建查询结果
            CalcLogQueryResult result = buildResult(calcLog, entityType, hasPlanNumberField, logEntity);
            return CustomApiResult.success(result);

        } catch (Exception e) {
            logger.error("queryCalcLog exception", e);
            return CustomApiResult.fail("msplan.300099",
                    String.format(ResManager.loadKDString("系统异常：%s", "CalcLogQueryOpenApiService_6", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }

    // =====================================================================
    //  私有辅助方法
    // =====================================================================

    /**
     * 解析计划组织ID。
     *
     * <p>优先级：orgId {@literal >} orgNumber {@literal >} 默认组织（100000）。
     * 如果没有传组织信息，则使用组织ID 100000 进行后续权限校验和过滤。</p>
     *
     * @param orgId       计划组织ID
     * @param orgNumber   计划组织编码
     * @return 计划组织ID
     */
    private Long resolveOrgId(Long orgId, String orgNumber) {
        // 优先用 orgId
        if (orgId != null && orgId > 0) {
            // 校验组织是否存在
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
                    new QFilter("id", "=", orgId).toArray());
            // A positive orgId with no bos_org row is not used; resolution falls through to
            // orgNumber and then to the default. For example, orgId 5 with no row and a null
            // orgNumber resolves to 100000.
            if (org != null) {
                return orgId;
            }
        }
        // 按 orgNumber 查组织ID
        if (orgNumber != null && !orgNumber.trim().isEmpty()) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
                    new QFilter("number", "=", orgNumber.trim()).toArray());
            if (org != null) {
                // The id read back from the matched bos_org row is returned, turning an org number
                // into the id form that the permission check and the createorg filter expect.
                return org.getLong("id");
            }
        }
        // 使用默认组织ID 100000
        return DEFAULT_ORG_ID;
    }

    /**
     * 校验查询权限（查询运算记录权限）。
     *
     * @param entityType 目标运算日志实体元数据
     * @param orgId      计划组织ID
     * @param logEntity  运算日志实体
     * @return true=有权限
     */
    private boolean checkQueryPermission(MainEntityType entityType, Long orgId, String logEntity) {
        // The user comes from the current request context, and the app id comes from the entity
        // metadata; an entity without an app id is refused rather than checked.
        long userId = RequestContext.get().getCurrUserId();
        String appId = entityType.getAppId();
        if (appId == null || appId.isEmpty()) {
            logger.warn("checkQueryPermission: appId not found for entity {}, deny access", logEntity);
            return false;
        }
        // 权限校验：checkPermission 返回 1 表示有查询权限
        int result = PermissionServiceHelper.checkPermission(userId, orgId, appId, logEntity, QUERY_PERM_ITEM_ID);
        // Only a return value of exactly 1 grants access; any other value refuses.
        return result == 1;
    }

    /**
     * 构建主记录查询字段。
     */
    private String buildSelectFields(MainEntityType entityType) {
        // 主字段：id, number, calculatestatus, startdate, enddate, summin
        StringBuilder sb = new StringBuilder();
        // The id is always selected because buildResult reports it and uses it as the key for the
        // entry query.
        sb.append("id,").append(FIELD_NUMBER).append(',').append(FIELD_CALC_STATUS)
                .append(',').append(FIELD_START_DATE).append(',').append(FIELD_END_DATE)
                .append(',').append(FIELD_TIME_COST);
        // 计划方案编码（可能不存在）
        if (entityType.findProperty(FIELD_PLAN_NUMBER) != null) {
            // Optional columns are appended only when the entity defines them, so the query never
            // names absent fields. An entity with programnumber but no programname yields
            // "id,number,calculatestatus,startdate,enddate,summin,programnumber".
            sb.append(',').append(FIELD_PLAN_NUMBER);
        }
        if (entityType.findProperty(FIELD_PLAN_NAME) != null) {
            sb.append(',').append(FIELD_PLAN_NAME);
        }
        return sb.toString();
    }

    /**
     * 构建基础过滤条件（计划组织 + 计划方案编码）。
     *
     * <p>计划组织ID已由调用方校验和处理，这里直接用其构建过滤条件。
     * 当实体包含计划方案编码字段时，使用指定值或默认值901过滤。</p>
     *
     * @param orgId              计划组织ID
     * @param planNumber         计划方案编码
     * @param hasPlanNumberField 实体是否包含计划方案编码字段
     * @return 过滤条件列表
     */
    private List<QFilter> buildBaseFilters(Long orgId, String planNumber, boolean hasPlanNumberField) {
        List<QFilter> filters = new ArrayList<>(2);
        // 计划组织ID（已在上游校验和处理默认值）
        if (orgId != null && orgId > 0) {
            // resolveOrgId always returns an id, so this guard drops the org filter only for a
            // null or non-positive value.
            filters.add(new QFilter(FIELD_CREATE_ORG, "=", orgId));
        }
        // 计划方案编码：指定值，未指定则用默认值901
        if (hasPlanNumberField) {
            // A blank plan number falls back to the default, so "  " becomes "901" while " 902 "
            // becomes "902". When the entity lacks the field, no plan filter is added and the
            // caller's planNumber is ignored.
            String planNumberValue = (planNumber == null || planNumber.trim().isEmpty())
                    ? DEFAULT_PLAN_NUMBER : planNumber.trim();
            filters.add(new QFilter(FIELD_PLAN_NUMBER, "=", planNumberValue));
        }
        return filters;
    }

    /**
     * 查询最新的运算记录（按开始日期倒序取前一条）。
     *
     * @param logEntity    运算日志实体
     * @param selectFields 查询字段
     * @param baseFilters  基础过滤条件
     * @return 最新运算记录，未找到返回null
     */
    private DynamicObject queryLatestCalcLog(String logEntity, String selectFields, List<QFilter> baseFilters) {
        // 按开始日期倒序排序，取前1条
        DynamicObjectCollection logs = QueryServiceHelper.query(logEntity, selectFields,
                baseFilters.toArray(new QFilter[0]), FIELD_START_DATE + " desc", 1);
        // The query is capped at one row sorted by start date descending; an empty result returns
        // null so the caller can answer 300005.
        if (logs == null || logs.isEmpty()) {
            return null;
        }
        return logs.get(0);
    }

    /**
     * 构建查询结果。
     *
     * <p>异常信息仅在运算状态为异常停止（B）时才返回；
     * 对其它状态（运行中、完成、人工停止等），不会查询运算明细日志，
     * 结果中的 exceptionInfos 返回空列表。</p>
     *
     * @param calcLog          运算记录动态实体
     * @param entityType       元数据
     * @param hasPlanNumberField 实体是否有计划方案编码字段
     * @param logEntity        实体标识（用于查分录）
     * @return 查询结果
     */
    private CalcLogQueryResult buildResult(DynamicObject calcLog, MainEntityType entityType,
                                            boolean hasPlanNumberField, String logEntity) {
        CalcLogQueryResult result = new CalcLogQueryResult();

        // 主字段
        Object logId = calcLog.get("id");
        // The id is reported as text, while the raw id object is kept for filtering the entry
        // query.
        result.setLogId(String.valueOf(logId));
        result.setCalcNumber(calcLog.getString(FIELD_NUMBER));

        // 计划方案编码
        if (hasPlanNumberField) {
            // Plan program fields are set only when they were selected, because reading a column
            // absent from the query row would fail.
            result.setPlanProgramNumber(calcLog.getString(FIELD_PLAN_NUMBER));
        }
        if (entityType.findProperty(FIELD_PLAN_NAME) != null) {
            result.setPlanProgramName(calcLog.getString(FIELD_PLAN_NAME));
        }

        // 运算状态
        String statusCode = calcLog.getString(FIELD_CALC_STATUS);
        result.setCalcStatus(statusCode);
        // The display name comes from getCalcStatusName; an unknown code is echoed back as its own
        // name.
        result.setCalcStatusName(getCalcStatusName(statusCode));

        // 开始/结束时间
        SimpleDateFormat sdf = new SimpleDateFormat(DATETIME_FORMAT);
        // Dates are formatted as yyyy-MM-dd HH:mm:ss in the JVM default time zone; a null date
        // stays null in the result rather than becoming an empty string.
        Date startDate = calcLog.getDate(FIELD_START_DATE);
        Date endDate = calcLog.getDate(FIELD_END_DATE);
        result.setStartDate(startDate != null ? sdf.format(startDate) : null);
        result.setEndDate(endDate != null ? sdf.format(endDate) : null);

        // 总耗时
        result.setTotalTime(calcLog.getBigDecimal(FIELD_TIME_COST));

        // 仅异常运算状态查询异常信息，其它状态直接返回空列表
        if (STATUS_ERROR_STOP.equals(statusCode)) {
            // Only status code "B" triggers the second query for entry details, so other statuses
            // cost a single query.
            result.setExceptionInfos(queryExceptionEntries(logEntity, logId));
        } else {
            // Non-error statuses get an empty list, never null, so callers can iterate the list
            // without a null check.
            result.setExceptionInfos(new ArrayList<>(0));
        }

        return result;
    }

    /**
     * 查询运算记录的分录中异常的步骤信息。
     *
     * <p>仅当运算状态为异常停止（B）时才会调用本方法；对其它状态不会查询分录，
     * 因此不会返回异常信息。</p>
     *
     * @param logEntity 实体标识
     * @param logId     主记录ID
     * @return 异常信息列表
     */
    private List<CalcLogQueryResult.ExceptionItem> queryExceptionEntries(String logEntity, Object logId) {
        // Returned as is when nothing qualifies, so the result holds an empty list rather than
        // null.
        List<CalcLogQueryResult.ExceptionItem> items = new ArrayList<>();
        // 使用分录属性的明细字段（entryentity.xxx），按主记录ID过滤
        String entrySelectFields = "entryentity.entryresult as entryresult,"
                + "entryentity.entrystepseq as entrystepseq,"
                + "entryentity.entrystepname as entrystepname,"
                + "entryentity.entrydetailmsg as entrydetailmsg,"
                + "entryentity.entrydetailmsg_tag as entrydetailmsg_tag";
        // Entry fields are selected through the header entity, filtered by header id, and each
        // returned row is read as one entry line under its alias.
        DynamicObjectCollection entries = QueryServiceHelper.query(logEntity, entrySelectFields,
                new QFilter[]{new QFilter("id", "=", logId)});
        if (entries == null || entries.isEmpty()) {
            return items;
        }
        // Each entry's result is compared with the alias of ERROR_STOP, not its value; rows whose
        // result text differs are skipped.
        String errorAlias = ExecuteStatus.ERROR_STOP.getAlias();
        for (DynamicObject entry : entries) {
            String entryResult = entry.getString(ENTRY_RESULT);
            // 只取异常停止的分录（别名匹配）
            if (!errorAlias.equals(entryResult)) {
                continue;
            }
            // 优先取 entrydetailmsg_tag，为空时取 entrydetailmsg 作为错误原因
            String detail = entry.getString(ENTRY_DETAIL_TAG);
            // The tag text is preferred; when both it and the short message are empty, the detail
            // may end up null or empty.
            if (detail == null || detail.isEmpty()) {
                detail = entry.getString(ENTRY_DETAIL_SHORT);
            }
            // Argument order is step sequence, step name, entry result, then detail text.
            items.add(new CalcLogQueryResult.ExceptionItem(
                    entry.getString(ENTRY_STEP_SEQ),
                    entry.getString(ENTRY_STEP_NAME),
                    entryResult,
                    detail));
        }
        // Items keep the order in which the query returned the entry rows; no sorting by step
        // sequence is applied.
        return items;
    }

    /**
     * 获取运算状态显示名称（根据编码从 {@link ExecuteStatus} 枚举取别名）。
     *
     * @param statusCode 状态编码
     * @return 状态显示名称
     */
    private String getCalcStatusName(String statusCode) {
        // Maps the four known status values to their aliases. For example, a code equal to
        // ERROR_STOP's value yields its alias, an unrecognised "Z" yields "Z", and null yields "".
        if (ExecuteStatus.RUNNING.getValue().equals(statusCode)) {
            return ExecuteStatus.RUNNING.getAlias();
        } else if (ExecuteStatus.FINISHED.getValue().equals(statusCode)) {
            return ExecuteStatus.FINISHED.getAlias();
        } else if (ExecuteStatus.ERROR_STOP.getValue().equals(statusCode)) {
            return ExecuteStatus.ERROR_STOP.getAlias();
        } else if (ExecuteStatus.MANU_STOP.getValue().equals(statusCode)) {
            return ExecuteStatus.MANU_STOP.getAlias();
        }
        return statusCode != null ? statusCode : "";
    }
}
