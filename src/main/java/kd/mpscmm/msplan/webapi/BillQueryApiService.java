/*
 * Exposes a POST web API that queries one entity from a fixed set, builds filter conditions from
 * request parameters and returns one page of rows as nested maps. filterBill normalizes and
 * whitelist-checks the entity code, resolves useOrg to an org ID, checks query permission for that
 * org, and then collects QFilter conditions from number, name, organization, material and the
 * extraFilters items. One load of up to 100001 ids gives the total count, and executeQuery loads
 * the requested page. Each DynamicObject row is then flattened in three passes over the requested
 * field names. The static maps are read-only and no instance state is shared between calls.
 */
package kd.mpscmm.msplan.webapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description 生产信息单据自定义过滤查询接口
 *
 * 支持白名单内的实体选择、字段选择、多条件组合过滤，以及自定义附加过滤条件。
 * 附加过滤条件以外的参数均通过第一层单值参数传递，附加过滤条件采用第二层多值参数（List&lt;Map&gt;）。
 * 安全措施：实体白名单校验、实体查询权限校验。
 *
 */
@ApiController(value = "msplan", desc = "生产信息单据过滤")
public class BillQueryApiService implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Log log = LogFactory.getLog(BillQueryApiService.class);

    // ========================= 实体白名单 =========================

    /** 支持查询的实体编码（实体编码为固定白名单，禁止动态传入非法实体） */
    private static final Set<String> ALLOWED_ENTITIES;

    static {
        // The capacity of 8 is only a starting size; the set grows to hold all sixteen codes added
        // below. Codes must be stored in lower case, because filterBill trims and lowercases the
        // request value before the lookup.
        Set<String> allow = new HashSet<>(8);
        // 主数据
        allow.add("bd_material");                // 物料
        allow.add("bd_materialmftinfo");         // 物料生产信息
        allow.add("mpdm_materialplan");          // 物料计划信息
        // 物料相关
        allow.add("pdm_mftbom");                 // 物料清单(BOM)
        allow.add("pdm_route");                  // 工艺路线
        allow.add("mpdm_workcentre");            // 工作中心
        // 生产执行
        allow.add("pom_mftorder");               // 生产工单
        // 基础数据
        allow.add("bos_org");                    // 组织
        allow.add("bos_user");                   // 人员
        // 计划与销售
        allow.add("mrp_planorder");              // 计划订单
        allow.add("sm_salorder");                // 销售订单
        // 排程与资源检查
        allow.add("sch_schedule");
        allow.add("msplan_resourcecheck");
        // 工程变更
        allow.add("pdm_bom_eco");
        allow.add("pdm_ecobom");
        allow.add("pdm_ecotype");
        // The whitelist is wrapped as unmodifiable so it cannot change at runtime. Because the
        // backing set is a HashSet, the 403 message built with String.join lists the codes in hash
        // order, not in the order they were added.
        ALLOWED_ENTITIES = Collections.unmodifiableSet(allow);
    }

    // ========================= 物料字段映射（material 参数解析物料ID后使用）=========================

    /**
     * 实体物料字段映射：material 参数解析出 bd_material 物料ID后，
     * 用该字段和 QFilter("=", 物料ID) 过滤。
     * <p>
     * 不在此映射中的实体不支持 material 过滤。
     */
    private static final Map<String, String> ENTITY_MATERIAL_FIELD;

    static {
        // Only the keys of this map accept the material parameter; for any other whitelisted
        // entity, filterBill returns 400 when material is given.
        Map<String, String> mm = new HashMap<>(4);
        // 物料生产信息：物料ID字段为 masterid
        mm.put("bd_materialmftinfo", "masterid");
        // 物料计划信息：物料ID字段为 masterid
        mm.put("mpdm_materialplan", "masterid");
        // BOM：物料ID字段为 materialid
        mm.put("pdm_mftbom", "materialid");
        // 工艺路线：物料相关字段为 material.masterid（点号分隔表示关联字段的主数据ID）
        mm.put("pdm_route", "material.masterid");
        // Each value is used as the field of an equality QFilter against the resolved bd_material
        // ID. For example, pdm_route produces material.masterid = <id>, and pdm_mftbom produces
        // materialid = <id>.
        ENTITY_MATERIAL_FIELD = Collections.unmodifiableMap(mm);
    }

    // ========================= 实体默认字段（未传 fieldKeys 时使用）=========================

    /** 通用默认字段：id（主键）、number（标准编码）、name（标准名称） */
    private static final String DEFAULT_FIELD_KEYS_COMMON = "id,number,name";

    /**
     * 实体默认字段集映射：当实体不在此映射中时使用 DEFAULT_FIELD_KEYS_COMMON
     */
    private static final Map<String, String> ENTITY_DEFAULT_FIELDS;
    static {
        // Used only when fieldKeys is blank. A passed fieldKeys replaces the list entirely, with
        // no merging. Any whitelisted entity missing here, such as mpdm_workcentre or bos_user,
        // gets DEFAULT_FIELD_KEYS_COMMON.
        Map<String, String> df = new HashMap<>(5);
        // 主数据：包含状态、组织、时间、管控策略等
        df.put("bd_material", "id,number,name,status,enable,createtime,modifytime,materialtype,materialform,org,createorg,productline,productfamily,productseries,productmodel,ctrlstrategy");
        df.put("bd_materialmftinfo", "id,number,name,status,enable,createtime,modifytime,materialattr,modifier,creator,org,outstorageunit,outwarehouse,departmentorgid,bomversionrule,person,outwarelocation,supplyorgunitid,warehouse,inwarehouse,inwarorg,location,inwarelocation,masterid,ctrlstrategy");
        df.put("mpdm_materialplan", "id,number,name,status,enable,createtime,modifytime,materialattr,planmode,org,createorg,materialgroup,operator,manufacture,plantags,supplynetwork,materialplan,masterid,leadtimetype,fixedleadtime,changeleadtime,inspectionleadtime,preprocessingtime,postprocessingtime,ctrlstrategy");
        // 物料相关：包含组织、管控策略等
        df.put("pdm_route", "id,number,name,status,enable,createtime,modifytime,routereplacename,routeattr,org,group,createorg,material,configcode,routeversion,ctrlstrategy");
        df.put("pdm_mftbom", "id,number,name,status,enable,org,ctrlstrategy,materialid");
        // 生产执行：包含组织及相关单据信息
        df.put("pom_mftorder", "id,billno,billstatus,billtype,biztype,transactiontype,org,entrustdept,createtime,modifytime,creator,modifier,billdate,auditdate,auditor,treeentryentity");
        // Every default list holds only top-level names with no dots. The dotted-path passes in
        // filterBill therefore run only when the caller passes fieldKeys. Entry collections named
        // here, such as treeentryentity, are expanded by the first pass with every entry property.
        ENTITY_DEFAULT_FIELDS = Collections.unmodifiableMap(df);
    }

    // ========================= 权限校验 ITEMID =========================

    /** 实体查询权限项标识 */
    private static final String QUERY_PERM_ITEM_ID = "47150e89000000ac";

    // ========================= 主入口 =========================

    /**
     * @description 通用单据过滤查询接口。
     *              仅支持白名单内实体，根据传入参数自动组合过滤条件。
     *              附加过滤条件以外的参数均以第一层单值传入，附加过滤条件通过第二层多值参数传入。
     *              未传 fieldKeys 时使用实体内置的默认字段集，无内置字段集的实体使用 id,number,name。
     *
     *              <h3>公共参数</h3>
     *
     *              <pre>
     *  entityNumber  必填  实体编码（白名单校验，如 bd_material/pdm_mftbom/pom_mftorder 等）
     *  useOrg        可选  使用组织编码或ID，按基础资料管控策略过滤，同时作为权限校验组织
     *  material      可选  物料编码或ID（根据 ENTITY_MATERIAL_FIELD 映射自动加过滤条件）
     *  fieldKeys     可选  返回字段，逗号分隔；传入时完全替换默认字段集。
     *                       可使用点号语法访问关联字段或分录字段（如 org.number）
     *  pageSize      可选  每页条数，默认100，最大2000
     *  page          可选  页码，从1开始，默认1
     *                       hasMore=返回list.size()>=pageSize，客户端需自行管理分页循环
     *  extraFilters  可选  第二层多值参数，附加过滤条件列表
     *                       每项为 {"field":"字段名", "op":"操作符", "value":"比较值"}
     *                       支持 =, !=, >, &gt;=, &lt;, &lt;=, like, in
     *                       in 用法："op":"in", "value":"val1,val2,val3"（逗号分隔）
     * </pre>
     *
     *              <h3>分页说明</h3>
     *              <p>
     *              返回字段说明：count=本次页返回条数，totalCount=满足条件的总记录数（≤100001），
     *              totalCountCapped=true表示totalCount被截断。
     *              </p>
     *
     *              <h3>查询条件（第一层单值参数）</h3>
     *
     *              <pre>
     *  number      可选  编码精确匹配（自动适配 number/billno 字段）
     *  name        可选  名称模糊匹配
     * </pre>
     *
     *              <h3>返回数据结构</h3>
     *
     *              <pre>
     * {
     *   "totalCount": 1234,               // 满足条件的总记录数（≤100001）
     *   "count": 100,                     // 本次返回条数（=list.size()）
     *   "entityNumber": "pdm_mftbom",     // 查询的实体编码
     *   "orgFiltered": true,              // 是否应用了组织过滤
     *   "materialFiltered": false,        // 是否应用了物料过滤
     *   "page": 1,                        // 当前页码
     *   "pageSize": 100,                  // 每页条数
     *   "hasMore": true,                  // 即 count >= pageSize
     *   "list": [ {字段名: 字段值, ...}, ... ]
     * }
     * </pre>
     *
     *              <p>
     *              错误时：{"code":"400"} 参数校验失败，{"code":"403"} 实体不在白名单或无查询权限，
     *              {"code":"500"} 服务内部错误。
     *              </p>
     *
     * @param entityNumber   必填 | 实体标识编码，仅支持白名单内实体
     * @param number         可选 | 编码过滤，精确匹配（number/billno）
     * @param name           可选 | 名称过滤，模糊匹配
     * @param useOrg         可选 | 使用组织编码或ID
     * @param material       可选 | 物料编码或ID，过滤该实体与该物料相关的记录（基于 ENTITY_MATERIAL_FIELD 映射）
     * @param fieldKeys      可选 | 返回字段，逗号分隔。不传时使用该实体内置的默认字段集；
     *                       传递时完全替换默认字段集
     * @param pageSizeStr    可选 | 每页条数，默认100，最大2000
     * @param page           可选 | 页码，从1开始，默认1
     * @param extraFilters   可选 | 附加过滤条件，第二层多值参数。每项含 field/op/value
     * @return 查询结果
     */
    @ApiPostMapping(value = "filterBill",
            desc = "通用单据过滤查询。仅支持白名单内实体（物料bd_material、物料生产信息bd_materialmftinfo、物料计划信息mpdm_materialplan、BOM pdm_mftbom、工艺路线pdm_route、工作中心mpdm_workcentre、生产工单pom_mftorder、组织bos_org、人员bos_user、计划订单mrp_planorder、销售订单sm_salorder），非白名单实体返回403。支持按编码精确匹配、名称模糊匹配、基于管控策略的使用组织过滤、物料过滤以及自定义附加条件，查询结果字段可自定义。内置默认字段的实体：物料(bd_material)、物料生产信息(bd_materialmftinfo)、物料计划信息(mpdm_materialplan)、BOM(pdm_mftbom)、工艺路线(pdm_route)、工作中心(mpdm_workcentre)。其他实体需手动传入 fieldKeys。",
            methodParamNames = {"entityNumber", "number", "name", "useOrg", "material", "fieldKeys", "pageSize", "page", "extraFilters"})
    public CustomApiResult<Map<String, Object>> filterBill(
            @ApiParam("entityNumber") String entityNumber,
            @ApiParam("number") String number,
            @ApiParam("name") String name,
            @ApiParam("useOrg") String useOrg,
            @ApiParam("material") String material,
            @ApiParam("fieldKeys") String fieldKeys,
            @ApiParam("pageSize") String pageSizeStr,
            @ApiParam("page") String page,
            @ApiParam(value = "额外过滤条件，第二层多值参数。每项包含：field（字段名）、op（操作符，支持 = != > >= < <= like in）、value（小点内容，op=in 时用逗号分隔多个小点）") List<Map<String, Object>> extraFilters) {

        // Any exception not caught by an inner block ends in the outer catch and becomes a 500
        // response, so the early returns inside are the only 400 and 403 outcomes.
        try {
            // ========== 0) 必填参数校验 ==========
            if (StringUtils.isBlank(entityNumber)) {
                return CustomApiResult.fail("400", ResManager.loadKDString("实体编码(entityNumber)不能为空", "BillQueryApiService_0", "mpscmm-msplan-webapi"));
            }

            // Trimming and lowercasing lets an input like " BD_Material " match the whitelist.
            // This normalized key is used for every later lookup and is echoed back as
            // entityNumber in the result.
            String entityKey = entityNumber.trim().toLowerCase();

            // ========== 1) 实体白名单校验（安全核心）==========
            if (!ALLOWED_ENTITIES.contains(entityKey)) {
                // Rejection happens before any metadata, permission or database call, so a
                // non-whitelisted code never reaches the query layer.
                log.warn("filterBill: entity[{}] not in whitelist, query rejected", entityKey);
                return CustomApiResult.fail("403", String.format(ResManager.loadKDString("实体[%1$s]不在允许查询的白名单内，当前支持的实体：%2$s", "BillQueryApiService_7", "mpscmm-msplan-webapi"), entityKey, String.join(", ", ALLOWED_ENTITIES)));
            }

            // ========== 2) 字段选择（优先用户传入，其次按实体查内置映射）==========
            boolean fieldKeysExplicit = StringUtils.isNotBlank(fieldKeys);
            if (!fieldKeysExplicit) {
                // For example, entityNumber=pdm_mftbom without fieldKeys selects
                // "id,number,name,status,enable,org,ctrlstrategy,materialid".
                fieldKeys = ENTITY_DEFAULT_FIELDS.getOrDefault(entityKey, DEFAULT_FIELD_KEYS_COMMON);
            }

            // ========== 3) 参数解析 ==========
            int pageSize = parsePageSize(pageSizeStr);
            int pageNum = parsePage(page);
            // BusinessDataServiceHelper.load takes a zero-based page index, while the API takes a
            // one-based page; page=3 becomes pageIndex 2.
            int pageIndex = pageNum - 1;

            // ========== 4) 构建过滤条件 ==========
            List<QFilter> filterList = new ArrayList<>(6);

            // 4.1 先解析 useOrg 为 orgId，权限校验需要用到
            Long useOrgId = null;
            // useOrg has to be resolved before the permission check, because the resolved ID is
            // the org that permission is checked against.
            if (StringUtils.isNotBlank(useOrg)) {
                useOrgId = resolveOrgId(useOrg.trim());
                // An unresolvable org fails with 400 before the permission check. A purely numeric
                // value always resolves, because resolveOrgId falls back to Long.parseLong without
                // looking the ID up.
                if (useOrgId == null) {
                    return CustomApiResult.fail("400", String.format(ResManager.loadKDString("useOrg参数无效，未找到对应的组织: %1$s", "BillQueryApiService_2", "mpscmm-msplan-webapi"), useOrg));
                }
            }

            // 整体权限校验：实体查询权限 + 使用组织隔离
            CustomApiResult<Map<String, Object>> permFail = checkQueryPermission(entityKey, useOrgId);
            // A non-null value is a ready-made 403 or 500 result and is returned unchanged; null
            // means the user may query this entity in the checked org.
            if (permFail != null) {
                return permFail;
            }

            // bos_user 的权限与 bdctrl 过滤，在 checkQueryPermission 之后执行
            if ("bos_user".equals(entityKey)) {
                // Only bos_user gets the permission and base-data-control filters added to the
                // query itself; other entities rely on the entity-level check alone.
                Map<String, Object> customParams = new HashMap<>(4);
                // The two custom parameters are passed only when base data control is enabled for
                // the entity; otherwise an empty map is sent.
                if (Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityKey))) {
                    customParams.put("bdCtrl_isRemoveDup", Boolean.TRUE);
                    customParams.put("bdctrl_dr_approximate", Boolean.TRUE);
                }
                List<QFilter> permFilters = getService().getPermAndBdCtrlFilter(null, entityKey, customParams);
                if (permFilters != null) {
                    filterList.addAll(permFilters);
                    // Removing nulls keeps null elements out of the filter array that both the
                    // count query and the page query receive.
                    filterList.removeIf(Objects::isNull);
                }
            }

            // 4.2 单号过滤：自动识别 number 字段还是 billno 字段
            if (StringUtils.isNotBlank(number)) {
                // The code field comes from metadata: "number" when the entity has it, else
                // "billno", else "number". A pom_mftorder whose metadata has billno but no number
                // therefore filters on billno.
                String codeField = resolveCodeField(entityKey);
                filterList.add(new QFilter(codeField, "=", number.trim()));
            }

            // 4.3 名称模糊过滤
            if (StringUtils.isNotBlank(name)) {
                String n = name.trim();
                // The value is wrapped in % only when the caller supplied no % at all. For
                // example, "bolt" becomes "%bolt%", while "bo%" is kept as a prefix match.
                if (!n.contains("%")) {
                    n = "%" + n + "%";
                }
                // The field name is fixed as "name" for every entity, including those whose
                // default fields do not contain name.
                filterList.add(new QFilter("name", "like", n));
            }

            // 4.4 使用组织过滤（直接用已解析的 orgId 构建过滤条件，避免二次解析）
            boolean orgFiltered = false;
            if (useOrgId != null) {
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityKey, useOrgId);
                // getBaseDataFilter builds the control-strategy filter for the org. When it
                // returns null, no org condition is added and orgFiltered stays false, even though
                // permission was already checked against that org.
                if (orgFilter != null) {
                    filterList.add(orgFilter);
                    orgFiltered = true;
                } else {
                    log.warn("filterBill: getBaseDataFilter returned null for entity[{}] useOrg[{}], org filter skipped", entityKey, useOrg);
                }
            }

            // 4.9 物料相关过滤 —— 输入物料编码或ID，自动按实体映射关联过滤
            if (StringUtils.isNotBlank(material)) {
                // 校验实体是否支持物料过滤
                if (!ENTITY_MATERIAL_FIELD.containsKey(entityKey)) {
                    // This 400 is returned after the other conditions are built but before any
                    // query runs, so nothing is loaded for an unsupported entity.
                    return CustomApiResult.fail("400", String.format(ResManager.loadKDString("实体[%1$s]不支持material过滤，支持的实体：%2$s", "BillQueryApiService_4", "mpscmm-msplan-webapi"), entityKey, String.join(", ", ENTITY_MATERIAL_FIELD.keySet())));
                }
                // 查询 bd_material 获取物料ID（按编码精确匹配，或直接按ID）
                Long materialLongId = resolveMaterialId(material.trim());
                // Resolution tries bd_material by number first and then Long.parseLong, so a
                // numeric value that matches no material number is used directly as an ID without
                // an existence check.
                if (materialLongId == null) {
                    return CustomApiResult.fail("400", String.format(ResManager.loadKDString("material参数无效，未找到对应的物料: %1$s", "BillQueryApiService_5", "mpscmm-msplan-webapi"), material));
                }
                // 根据映射自动加过滤条件
                String materialField = ENTITY_MATERIAL_FIELD.get(entityKey);
                filterList.add(new QFilter(materialField, "=", materialLongId));
            }

            // 4.10 附加过滤条件
            if (extraFilters != null && !extraFilters.isEmpty()) {
                // Items with a blank field or op, or with an unsupported op, are dropped silently,
                // so a malformed extra filter narrows nothing instead of failing the request.
                List<QFilter> extra = parseExtraFilters(extraFilters);
                filterList.addAll(extra);
            }

            // The same array is passed to both the count query and the page query, so totalCount
            // and list apply identical conditions.
            QFilter[] filters = filterList.toArray(new QFilter[0]);

            // 4.11 先查总记录数（count 查询，上限 100001 防超时）
            long totalCount = 0;
            boolean totalCountCapped = false;
            try {
                // The count comes from loading up to 100001 rows with only id and taking the array
                // length. The extra row beyond 100000 is what signals that more rows exist.
                DynamicObject[] countResult = BusinessDataServiceHelper.load(entityKey, "id", filters, null, 100001);
                totalCount = countResult != null ? countResult.length : 0;
                // For example, with 250000 matching rows, the load stops at 100001, totalCount is
                // 100001 and totalCountCapped becomes true; with 99999 rows, the count is exact.
                if (totalCount >= 100001) {
                    totalCountCapped = true;
                }
            } catch (Exception e) {
                // A failed count query is only logged. totalCount stays 0 and the page query still
                // runs, so list may be non-empty while totalCount is 0.
                log.warn("filterBill [{}]: count query failed, totalCount will be 0: {}", entityKey, e.getMessage());
            }

            // 4.12 提取有效字段名 + 执行数据查询
            List<String> validKeys = new ArrayList<>();
            // executeQuery fills validKeys with the trimmed requested names in the order given,
            // dotted ones included and duplicates kept; the three passes below all iterate it.
            DynamicObject[] results = executeQuery(entityKey, fieldKeys, filters, pageIndex, pageSize, validKeys);

            // ========== 5) 构建返回数据 ==========
            List<Map<String, Object>> dataList = new ArrayList<>(results == null ? 0 : results.length);
            if (results != null) {
                for (DynamicObject row : results) {
                    // A LinkedHashMap keeps the output keys in the order the fields were
                    // requested.
                    Map<String, Object> item = new LinkedHashMap<>(validKeys.size());
                    for (String key : validKeys) {
                        // 带点号的字段在后面单独处理
                        if (key.indexOf('.') >= 0) {
                            continue;
                        }
                        Object val;
                        try {
                            // A name that the loaded row cannot resolve throws here and is left
                            // out of the item without any error.
                            val = row.get(key);
                        } catch (Exception ignored) { continue; }

                        // 引用对象（基础资料等）展开为 {id, number, name}
                        if (val instanceof DynamicObject) {
                            DynamicObject refObj = (DynamicObject) val;
                            Map<String, Object> refMap = new LinkedHashMap<>();
                            refMap.put("id", refObj.getPkValue() != null ? refObj.getPkValue().toString() : null);
                            Object refNum = refObj.get("number");
                            refMap.put("number", refNum != null ? refNum.toString() : null);
                            Object refName = refObj.get("name");
                            refMap.put("name", refName != null ? refName.toString() : null);
                            // DynamicObject 可能只有部分属性加载（因只选了部分字段），
                            // 需要从 DB 补充完整 number/name 信息
                            if (refNum == null && refName == null) {
                                try {
                                    DynamicObject fullObj = BusinessDataServiceHelper.loadSingle(
                                            refObj.getDataEntityType().getName(),
                                            new QFilter[]{new QFilter("id", "=", refObj.getPkValue())});
                                    if (fullObj != null) {
                                        Object fullNum = fullObj.get("number");
                                        refMap.put("number", fullNum != null ? fullNum.toString() : null);
                                        Object fullName = fullObj.get("name");
                                        refMap.put("name", fullName != null ? fullName.toString() : null);
                                    }
                                } catch (Exception ignored) {}
                            }
                            item.put(key, refMap);
                            continue;
                        }

                        // DynamicObjectCollection 字段（分录）展开为 List<Map>
                        if (val instanceof DynamicObjectCollection) {
                            DynamicObjectCollection entries = (DynamicObjectCollection) val;
                            List<Map<String, Object>> entryList = new ArrayList<>(entries.size());
                            for (DynamicObject entry : entries) {
                                Map<String, Object> entryMap = new LinkedHashMap<>();
                                // Inside entries, references are expanded to id, number and name
                                // without the reload used for top-level references, and nested
                                // collections are replaced by the "[nested-collection]" marker.
                                for (IDataEntityProperty prop : entry.getDataEntityType().getProperties()) {
                                    String propName = prop.getName();
                                    Object propVal = entry.get(propName);
                                    // 基础资料字段展开为 {id, number, name}
                                    if (propVal instanceof DynamicObject) {
                                        DynamicObject refObj = (DynamicObject) propVal;
                                        Map<String, Object> refMap = new LinkedHashMap<>();
                                        refMap.put("id", refObj.getPkValue() != null ? refObj.getPkValue().toString() : null);
                                        Object refNum = refObj.get("number");
                                        refMap.put("number", refNum != null ? refNum.toString() : null);
                                        Object refName = refObj.get("name");
                                        refMap.put("name", refName != null ? refName.toString() : null);
                                        entryMap.put(propName, refMap);
                                    } else if (propVal instanceof DynamicObjectCollection) {
                                        // 嵌套分录以占位符表示
                                        entryMap.put(propName, "[nested-collection]");
                                    } else {
                                        // Any other property value is output through toString, so
                                        // numbers, dates and booleans all reach the client as
                                        // strings.
                                        entryMap.put(propName, propVal != null ? propVal.toString() : null);
                                    }
                                }
                                entryList.add(entryMap);
                            }
                            item.put(key, entryList);
                            continue;
                        }

                        // 普通字段：直接转字符串
                        item.put(key, val != null ? val.toString() : null);
                    }

                    // 收集所有分录字段的子字段（DynamicObjectCollection）
                    // 支持两种形式：
                    //   1) 1级分录: parentField.childField  →  entryList 直接含子字段
                    //   2) N级分录: parent.child.grandchild  →  entryList[].child = {grandchild}
                    Map<String, List<String>> collectionChildFields = new LinkedHashMap<>();
                    // This pass groups dotted keys by their first segment when that segment holds
                    // an entry collection. For example, treeentryentity.qty and
                    // treeentryentity.material.number give treeentryentity → ["qty",
                    // "material.number"].
                    for (String key : validKeys) {
                        int dotIdx = key.indexOf('.');
                        if (dotIdx < 0) continue;
                        String parentKey = key.substring(0, dotIdx);
                        Object parentVal;
                        try {
                            parentVal = row.get(parentKey);
                        } catch (Exception ignored) { continue; }
                        // Dotted keys whose first segment is not a collection are left for the
                        // reference pass further down.
                        if (parentVal instanceof DynamicObjectCollection) {
                            collectionChildFields
                                    .computeIfAbsent(parentKey, k -> new ArrayList<>())
                                    .add(key.substring(dotIdx + 1));
                        }
                    }
                    // For each collection parent, one map per entry is built that holds only the
                    // grouped child keys.
                    for (Map.Entry<String, List<String>> collEntry : collectionChildFields.entrySet()) {
                        String parentKey = collEntry.getKey();
                        List<String> childKeys = collEntry.getValue();
                        DynamicObjectCollection entries;
                        try {
                            // A failing lookup skips this parent, and nothing is written for it in
                            // the item.
                            entries = row.getDynamicObjectCollection(parentKey);
                        } catch (Exception ignored) { continue; }
                        List<Map<String, Object>> entryList = new ArrayList<>(entries.size());
                        for (DynamicObject entryObj : entries) {
                            Map<String, Object> entryMap = new LinkedHashMap<>();
                            for (String childKey : childKeys) {
                                int entryDot = childKey.indexOf('.');
                                // A child key that still contains a dot, such as material.number,
                                // is nested under its first segment. A key without a dot takes the
                                // plain path below.
                                if (entryDot > 0) {
                                    // N级: parent.child.grandchild — 嵌套到 child 对象的 Map 中
                                    String entryParent = childKey.substring(0, entryDot);
                                    String entryChild = childKey.substring(entryDot + 1);
                                    // computeIfAbsent reuses a map already stored under this
                                    // segment, so several keys like material.number and
                                    // material.name fill one shared map.
                                    Object existingRef = entryMap.computeIfAbsent(entryParent, k -> new LinkedHashMap<String, Object>());
                                    // If the segment already holds a non-map value, the nested
                                    // branch is skipped and the whole dotted key is looked up
                                    // directly on the entry instead.
                                    if (existingRef instanceof Map) {
                                        @SuppressWarnings("unchecked")
                                        Map<String, Object> existingMap = (Map<String, Object>) existingRef;
                                        Object subVal;
                                        try {
                                            Object parentRef = entryObj.get(entryParent);
                                            // The remaining parts are walked one level at a time.
                                            // Any step that is not a DynamicObject turns the value
                                            // into null, so a broken path outputs null rather than
                                            // failing.
                                            for (String part : entryChild.split("\\.")) {
                                                parentRef = (parentRef instanceof DynamicObject)
                                                        ? ((DynamicObject) parentRef).get(part) : null;
                                            }
                                            subVal = parentRef;
                                        } catch (Exception ignored) { subVal = null; }
                                        // The value is stored under the rest of the path, such as
                                        // "number" for material.number, which gives {material:
                                        // {number: ...}}.
                                        existingMap.put(entryChild, subVal != null ? subVal.toString() : null);
                                        continue;
                                    }
                                }
                                Object childVal;
                                try {
                                    childVal = entryObj.get(childKey);
                                } catch (Exception ignored) { continue; }
                                // A plain child key that holds a reference is expanded to id,
                                // number and name like top-level references, but without the
                                // reload.
                                if (childVal instanceof DynamicObject) {
                                    DynamicObject refObj = (DynamicObject) childVal;
                                    Map<String, Object> refMap = new LinkedHashMap<>();
                                    refMap.put("id", refObj.getPkValue() != null ? refObj.getPkValue().toString() : null);
                                    Object refNum = refObj.get("number");
                                    refMap.put("number", refNum != null ? refNum.toString() : null);
                                    Object refName = refObj.get("name");
                                    refMap.put("name", refName != null ? refName.toString() : null);
                                    // 已先行写入的下级字段（child.grandchild）并入
                                    Object nested = entryMap.get(childKey);
                                    if (nested instanceof Map) {
                                        @SuppressWarnings("unchecked")
                                        Map<String, Object> nestedMap = (Map<String, Object>) nested;
                                        refMap.putAll(nestedMap);
                                    }
                                    entryMap.put(childKey, refMap);
                                } else if (childVal instanceof DynamicObjectCollection) {
                                    // Collections nested inside an entry are not expanded; they
                                    // are output as the "[nested-collection]" marker.
                                    entryMap.put(childKey, "[nested-collection]");
                                } else {
                                    entryMap.put(childKey, childVal != null ? childVal.toString() : null);
                                }
                            }
                            entryList.add(entryMap);
                        }
                        // This replaces any full-entry list that the first pass stored under the
                        // same name, so requesting both treeentryentity and treeentryentity.qty
                        // returns only the selected child fields.
                        item.put(parentKey, entryList);
                    }

                    // 处理关联字段，合并到父字段 Map
                    for (String key : validKeys) {
                        int dotIdx = key.indexOf('.');
                        if (dotIdx < 0) {
                            continue;
                        }
                        String parentKey = key.substring(0, dotIdx);
                        // 已由分录处理跳过
                        if (collectionChildFields.containsKey(parentKey)) {
                            continue;
                        }
                        String childKey = key.substring(dotIdx + 1);
                        Object parentVal;
                        try {
                            parentVal = row.get(parentKey);
                        } catch (Exception ignored) { continue; }
                        // 解引用关联到 DynamicObject
                        Object childVal = parentVal;
                        // Unlike the entry walk, a step that is not a DynamicObject keeps the
                        // value reached so far instead of becoming null. If org is a plain string,
                        // for example, org.number outputs that string.
                        for (String part : childKey.split("\\.")) {
                            if (childVal instanceof DynamicObject) {
                                childVal = ((DynamicObject) childVal).get(part);
                            }
                        }
                        String childValStr = childVal != null ? childVal.toString() : null;
                        // 合并到父字段 Map 中
                        Object existing = item.get(parentKey);
                        // When the plain parent was also requested and became a map, the value is
                        // added to it under the rest of the path, for example {org: {id, number,
                        // name, number: ...}}. Otherwise it is stored at top level under the full
                        // dotted key, such as "org.number".
                        if (existing instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> refMap = (Map<String, Object>) existing;
                            refMap.put(childKey, childValStr);
                        } else {
                            // 父字段未展开为 Map 时按完整路径存放
                            item.put(key, childValStr);
                        }
                    }
                    // Rows are added in the order load returned them; ordering is not set, because
                    // load is called with a null order.
                    dataList.add(item);
                }
            }

            // A LinkedHashMap keeps the response keys in a fixed order for clients.
            Map<String, Object> result = new LinkedHashMap<>(12);
            // totalCount is at most 100001, and it is 0 when the count query failed.
            result.put("totalCount", totalCount);
            result.put("count", dataList.size());
            result.put("entityNumber", entityKey);
            result.put("orgFiltered", orgFiltered);
            // This is true whenever material was non-blank, which at this point means its filter
            // was added, because every failing material case returned earlier.
            result.put("materialFiltered", StringUtils.isNotBlank(material));
            result.put("page", pageNum);
            result.put("pageSize", pageSize);
            // hasMore only compares the page size. When the last page is exactly full, it reports
            // true and the next page returns an empty list.
            result.put("hasMore", dataList.size() >= pageSize);
            // The totalCountCapped key is present only when the cap was reached; clients should
            // treat its absence as false.
            if (totalCountCapped) {
                result.put("totalCountCapped", true);
            }
            result.put("list", dataList);
            return CustomApiResult.success(result);

        } catch (Exception e) {
            // The raw, untrimmed entityNumber is logged, and the exception's message is placed in
            // the 500 response text.
            log.error("filterBill [" + entityNumber + "] error", e);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("查询失败: %1$s", "BillQueryApiService_3", "mpscmm-msplan-webapi"), e.getMessage()));
        }
    }


    // ========================= 权限校验 =========================

    /**
     * 权限校验：实体查询权限 + 使用组织隔离。
     * <p>
     * 1. 实体权限校验 — checkPermission(userId, orgId, appId, entityNumber, permItemId)：
     * 用户必须被授予该实体所属应用（appId）下的查询权限项（QUERY_PERM_ITEM_ID）。
     * <p>
     * 2. 使用组织隔离：查询参数 useOrg 指定的组织作为校验 orgId，
     *    用户须在该组织有权限。未传 useOrg → 降级使用当前登录组织作为校验 orgId。
     *
     * @param entityKey 实体编码
     * @param orgId     已解析的使用组织 ID（null 表示未传 useOrg，降级用当前登录组织校验）
     * @return 校验失败时返回含错误码的 CustomApiResult，通过时返回 null
     */
    private CustomApiResult<Map<String, Object>> checkQueryPermission(String entityKey, Long orgId) {
        // The user comes from the request context; no user ID is taken from parameters.
        long userId = RequestContext.get().getCurrUserId();

        // 从数据实体类型获取所属应用
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
        // The app ID comes from the entity's metadata, so the permission check is scoped to the
        // application that owns the entity.
        String appId = (entityType == null) ? null : entityType.getAppId();
        // Missing metadata or a blank app ID ends in 500, not 403, because permission cannot be
        // evaluated at all.
        if (StringUtils.isBlank(appId)) {
            log.warn("checkQueryPermission: appId not found for entity[{}], deny access", entityKey);
            return CustomApiResult.fail("500", String.format(ResManager.loadKDString("无法获取实体[%1$s]所属应用，权限校验失败", "BillQueryApiService_8", "mpscmm-msplan-webapi"), entityKey));
        }

        // 使用组织隔离校验：orgId > 0 时用参数组织，否则降级用当前登录组织
        long checkOrgId = (orgId != null && orgId > 0) ? orgId : RequestContext.get().getOrgId();

        // 对实体所属应用、当前用户/组织、实体编码、查询权限项进行鉴权
        int result = PermissionServiceHelper.checkPermission(
                userId, checkOrgId, appId, entityKey, QUERY_PERM_ITEM_ID);
        // Only a return of exactly 1 counts as granted; any other value produces the 403 result.
        if (result != 1) {
            log.warn("checkQueryPermission: user[{}] has no query permission on entity[{}] under org[{}]",
                    userId, entityKey, checkOrgId);
            return CustomApiResult.fail("403", String.format(ResManager.loadKDString("没有实体[%1$s]的查询权限，请联系管理员授权", "BillQueryApiService_9", "mpscmm-msplan-webapi"), entityKey));
        }
        // Returning null is the success signal that filterBill tests for.
        return null;
    }

    /**
     * 通过 ServiceFactory 获取 PermissionService 实例。
     */
    private static PermissionService getService() {
        // The service is looked up on every call rather than kept in a field; filterBill calls
        // this only for bos_user.
        return ServiceFactory.getService(PermissionService.class);
    }

    // ========================= 辅助方法 =========================

    /**
     * 解析编码字段名：根据实体元数据自动判断用 number 还是 billno
     *
     * @param entityKey 实体编码
     * @return "number" 或 "billno"
     */
    private String resolveCodeField(String entityKey) {
        // Every failure path, including metadata that cannot be loaded, falls back to "number", so
        // a filter is always built even when the field may not exist.
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
            // A missing entity type also yields "number"; after that, "number" takes precedence
            // over "billno" when an entity has both.
            if (entityType == null) {
                return "number";
            }
            // 优先检查 number 字段是否存在
            if (entityType.getProperties().containsKey("number")) {
                return "number";
            }
            // 尝试 billno 字段
            if (entityType.getProperties().containsKey("billno")) {
                return "billno";
            }
            return "number";
        } catch (Exception e) {
            log.warn("resolveCodeField: get entity[{}] meta failed, fallback to number: {}",
                    entityKey, e.getMessage());
            // Metadata errors are logged as warnings and do not stop the request.
            return "number";
        }
    }

    /**
     * 根据物料编码/ID 查询 bd_material 表，解析为物料ID
     * <p>
     * 解析策略：
     * - 精确匹配 bd_material 的 number 字段（物料编码精确匹配）；
     * - 无结果时尝试将 material 值解析为长整型 ID（纯数字）；
     * - 两者均失败返回 null。
     *
     * @param materialParam 物料编码或ID
     * @return 物料ID，解析失败返回 null
     */
    private Long resolveMaterialId(String materialParam) {
        // 按 number 字段精确匹配
        try {
            // The number lookup comes first, so an all-digit material number such as "1001"
            // matches by number before it would be taken as an ID.
            DynamicObject matObj = BusinessDataServiceHelper.loadSingle(
                    "bd_material",
                    new QFilter[]{new QFilter("number", "=", materialParam)});
            // getLong("id") gives the primary key that the equality filter from
            // ENTITY_MATERIAL_FIELD compares against.
            if (matObj != null) {
                return matObj.getLong("id");
            }
        } catch (Exception e) {
            log.warn("resolveMaterialId: query bd_material by number[{}] failed: {}",
                    materialParam, e.getMessage());
        }
        // 兼容纯数字 ID
        try {
            // Reached when no material has that number or the lookup failed; "1001" becomes 1001L
            // without checking that such a material exists.
            return Long.parseLong(materialParam);
        } catch (NumberFormatException ignored) {
        }
        // Only a non-numeric value that matches no number gets here, and the null makes filterBill
        // answer 400.
        return null;
    }

    /**
     * 解析使用组织编码为 Long 长整型ID。
     * 通过 bos_org 表编码精确查询，无结果时尝试按纯数字 ID 解析。
     * @param orgParam 组织编码或ID
     * @return 组织ID，解析失败返回 null
     */
    private Long resolveOrgId(String orgParam) {
        // 按 number 字段精确匹配
        try {
            // Same strategy as resolveMaterialId, but against bos_org: number first, then a plain
            // numeric ID.
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingle(
                    "bos_org",
                    new QFilter[]{new QFilter("number", "=", orgParam)});
            if (orgObj != null) {
                return orgObj.getLong("id");
            }
        } catch (Exception e) {
            log.warn("resolveOrgId: query bos_org by number[{}] failed: {}",
                    orgParam, e.getMessage());
        }
        // 兼容纯数字 ID
        try {
            // A numeric fallback ID is not checked against bos_org here; permission and the base
            // data filter receive it as given.
            return Long.parseLong(orgParam);
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    /** 解析每页条数 */
    private int parsePageSize(String pageSize) {
        // For example, a blank value or "abc" gives 100, "0" or "-5" gives 100, "5000" gives 2000
        // and "50" gives 50.
        int size = 100;
        if (StringUtils.isNotBlank(pageSize)) {
            try { size = Integer.parseInt(pageSize.trim()); } catch (NumberFormatException ignored) {}
        }
        // Non-positive sizes return to the default instead of failing the request.
        if (size <= 0) { size = 100; }
        if (size > 2000) { size = 2000; }
        return size;
    }

    /** 解析页码，从1开始 */
    private int parsePage(String page) {
        // For example, a blank value or "x" gives 1, "0" or "-3" gives 1 and "4" gives 4; there is
        // no upper limit.
        int p = 1;
        if (StringUtils.isNotBlank(page)) {
            try { p = Integer.parseInt(page.trim()); } catch (NumberFormatException ignored) {}
        }
        // Keeping the page at least 1 keeps the pageIndex that filterBill derives at 0 or above.
        if (p < 1) { p = 1; }
        return p;
    }

    /**
     * 解析附加过滤条件列表，field 或 op 为空的项以及不支持的操作符会被跳过
     *
     * @param extraFilters extraFilters 第二层多值参数列表
     * @return QFilter 列表
     */
    private List<QFilter> parseExtraFilters(List<Map<String, Object>> extraFilters) {
        // Returns a new list every time, empty when there is nothing to parse, so the caller can
        // always addAll.
        List<QFilter> result = new ArrayList<>();
        // The caller already checks for null and empty; the guard keeps the method correct on its
        // own.
        if (extraFilters == null || extraFilters.isEmpty()) return result;

        // Items are processed in input order, and their filters are appended after the built-in
        // conditions.
        for (Map<String, Object> item : extraFilters) {
            if (item == null) continue;
            Object fieldObj = item.get("field");
            Object opObj = item.get("op");
            Object valueObj = item.get("value");
            // Field and op are trimmed, but value is not; leading and trailing spaces in a
            // comparison value are kept, except that "in" trims each part.
            String field = fieldObj != null ? fieldObj.toString().trim() : null;
            String op = opObj != null ? opObj.toString().trim() : null;
            String value = valueObj != null ? valueObj.toString() : null;
            // Non-string values are turned into strings with toString, so {"value": 5} is compared
            // as "5".
            if (StringUtils.isBlank(field) || StringUtils.isBlank(op)) continue;
            // A null from buildQFilter means an unknown op or a blank "in" value, and that item is
            // dropped.
            QFilter qf = buildQFilter(field, op, value);
            if (qf != null) result.add(qf);
        }
        return result;
    }

    /**
     * 执行数据查询
     *
     * @param entityKey  实体编码
     * @param fieldKeys  字段列表（逗号分隔）
     * @param filters    过滤条件数组
     * @param pageIndex  页码（从0开始）
     * @param pageSize   每页条数
     * @param validKeys  输出参数，收集解析出的有效字段名
     * @return 查询结果数组
     */
    private DynamicObject[] executeQuery(String entityKey, String fieldKeys,
                                         QFilter[] filters,
                                         int pageIndex, int pageSize,
                                         List<String> validKeys) {
        // 收集所有字段名与子路径用于构造 selectProperties
        LinkedHashSet<String> selectFieldSet = new LinkedHashSet<>();
        // For example, "org.number, treeentryentity.material.number" gives validKeys [org.number,
        // treeentryentity.material.number]. The select set becomes org, org.number,
        // treeentryentity, treeentryentity.material, treeentryentity.material.number.
        for (String f : fieldKeys.split(",")) {
            String trimmed = f.trim();
            if (!trimmed.isEmpty()) {
                // validKeys keeps duplicates and the original spelling, while the LinkedHashSet
                // below keeps only one copy of each path.
                validKeys.add(trimmed);
                // Empty segments such as those in "a,,b" were skipped above; only non-empty names
                // reach this split.
                int dot = trimmed.indexOf('.');
                if (dot < 0) {
                    // 1级字段：直接选
                    selectFieldSet.add(trimmed);
                } else {
                    // N级: parent.child.grandchild  →  逐级添加前缀路径
                    // 如 a.b.c → 需要 a 和 a.b 才能正确加载 a.b.c
                    String[] parts = trimmed.split("\\.");
                    // Every prefix path is added, so the platform loads each intermediate
                    // reference or entry needed to reach the last segment.
                    StringBuilder parentPath = new StringBuilder();
                    // The loop stops before the last part, because the full path itself is added
                    // afterwards.
                    for (int i = 0; i < parts.length - 1; i++) {
                        if (i > 0) parentPath.append('.');
                        parentPath.append(parts[i]);
                        selectFieldSet.add(parentPath.toString());
                    }
                    // The LinkedHashSet drops prefixes already added by earlier keys, keeping the
                    // first occurrence order.
                    selectFieldSet.add(trimmed);
                }
            }
        }
        // 使用 load()，支持 N级 引用字段（如 a.b.c），统一由平台引擎处理
        String selectProperties = String.join(",", selectFieldSet);
        // pageIndex is zero-based and the order argument is null, so row order is left to the
        // platform.
        return BusinessDataServiceHelper.load(entityKey, selectProperties, filters, null, pageIndex, pageSize);
    }

    /**
     * 根据字段名、操作符、值构建 QFilter，不支持的操作符返回 null
     */
    private QFilter buildQFilter(String field, String op, String value) {
        // Callers pass trimmed, non-blank values, so this null guard only matters for direct
        // calls.
        if (field == null || op == null) return null;
        // The op is matched case-insensitively after trimming, so "LIKE", "In" and " >= " are all
        // accepted.
        switch (op.trim().toLowerCase()) {
            // Comparison ops pass the value as a string, even for numeric or date fields, and null
            // stays null.
            case "=":  return new QFilter(field, "=", value);
            case "!=": return new QFilter(field, "!=", value);
            case ">":  return new QFilter(field, ">", value);
            case ">=": return new QFilter(field, ">=", value);
            case "<":  return new QFilter(field, "<", value);
            case "<=": return new QFilter(field, "<=", value);
            // Like the name filter, the value is wrapped in % only when it contains none; a null
            // value passes through unwrapped.
            case "like":
                String likeVal = value;
                if (likeVal != null && !likeVal.contains("%")) {
                    likeVal = "%" + likeVal + "%";
                }
                return new QFilter(field, "like", likeVal);
            case "in":
                // A blank "in" value returns null, so the item is dropped instead of matching
                // nothing.
                if (StringUtils.isBlank(value)) return null;
                // For example, "A, B ,C" becomes ["A", "B", "C"]; empty parts like those in "A,,B"
                // stay in the list as empty strings.
                String[] parts = value.split(",");
                List<String> inList = new ArrayList<>(parts.length);
                for (String p : parts) { inList.add(p.trim()); }
                return new QFilter(field, "in", inList);
            // Unknown ops are logged and return null, so one bad item does not fail the request.
            default:
                log.warn("buildQFilter: unknown op [{}], filter skipped", op);
                return null;
        }
    }
}
