/*
 * Builds the plan workbench details: for each key indicator it queries the source bill of its first
 * data source through the field map of that source, and sums the quantity of each distinct set of
 * dimension values per plan period, leaving out data dated before the plan date. It gives a map of
 * columns, values and periods, or success false with a message when a source maps no quantity or
 * date. By scheme number it reads the scheme and the latest finished run and gives the map as JSON
 * text, or null when the scheme, the finished run or a successful result is missing.
 */
package kd.mpscmm.msplan.mservice.service.planworkbench;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.planscheme.model.DsConfig;
import kd.mpscmm.common.planscheme.model.Keyindicator;
import kd.mpscmm.common.planscheme.model.PlanDimension;
import kd.mpscmm.common.planscheme.model.PlanPeriod;

/**
 * 计划工作台明细服务：按计划维度、关键数据与计划展示期汇总源头单据数量
 */
public class WorkBenchDetailServiceImpl {

    /** 关键数据实体 */
    private static final String ENTITY_KEY_INDICATOR = "msplan_keyindicator";

    /** 数据源字段映射中的数量、日期目标字段 */
    private static final String TARGET_QTY = "qty";
    /**
     * Along with TARGET_QTY, this must be a target field in the source's mapping. Both are also
     * used as the select aliases that the rows are read back by.
     */
    private static final String TARGET_DATE = "date";

    /**
     * 按计划展示期查询明细
     *
     * @return success、message（失败时）、columns、values（Object[][]）、planPeriods
     */
    public Map<String, Object> getDetailsByPlanPeriod(List<PlanDimension> dims, List<Keyindicator> keyIndicators,
            List<PlanPeriod> periods, Date planDate, Function<Keyindicator, QFilter> filterProvider) {
        Map<String, Object> result = new HashMap<>();
        // Shared across all indicators: the first indicator whose source maps a dimension decides
        // that dimension's field, and so its column type in buildColumns.
        Map<String, IDataEntityProperty> dimFields = new HashMap<>();
        List<Object[]> values = new ArrayList<>();
        // With a null plan date, no data is cut off by date.
        LocalDate planDay = toDay(planDate);
        for (Keyindicator ki : keyIndicators) {
            // The provider decides which indicators take part: a null filter skips the indicator,
            // which then adds no rows and raises no error.
            QFilter filter = filterProvider.apply(ki);
            if (filter == null || ki.getDsConfigs() == null || ki.getDsConfigs().isEmpty()) {
                continue;
            }
            // Only the first data source of each indicator is queried; any other sources are
            // ignored.
            DsConfig dsConfig = ki.getDsConfigs().get(0);
            Map<String, String> fieldMap = queryFieldMap(dsConfig.getId());
            // A missing quantity or date mapping ends the whole call. Rows already gathered for
            // earlier indicators are dropped, and the result has only success and message, with no
            // columns or values.
            if (!fieldMap.containsKey(TARGET_QTY) || !fieldMap.containsKey(TARGET_DATE)) {
                result.put("success", false);
                result.put("message", String.format(ResManager.loadKDString("关键数据%1$s(%2$s)的数据源未映射数量或日期字段。",
                        "WorkBenchDetailServiceImpl_0", "mpscmm-msplan-webapi"), ki.getName(), ki.getNumber()));
                return result;
            }
            // For a mapping of qty to entryentity.qty and date to bizdate, the select starts as
            // "entryentity.qty as qty,bizdate as date".
            StringBuilder select = new StringBuilder(fieldMap.get(TARGET_QTY) + " as " + TARGET_QTY + ","
                    + fieldMap.get(TARGET_DATE) + " as " + TARGET_DATE);
            // Dimensions that this source does not map are left out of the select. They still get
            // a null slot in every row, so the row width stays the same for every indicator.
            for (PlanDimension dim : dims) {
                String src = fieldMap.get(dim.getNumber());
                if (src != null) {
                    select.append(',').append(src).append(" as ").append(dim.getNumber());
                    dimFields.computeIfAbsent(dim.getNumber(), k -> sourceField(dsConfig.getSrcbill(), src));
                }
            }
            // Rows are keyed by the list of dimension values. List equality compares elements, so
            // records with the same values merge into one row, and LinkedHashMap keeps the order
            // in which each row was first seen.
            Map<List<Object>, Object[]> rows = new LinkedHashMap<>();
            for (DynamicObject data : QueryServiceHelper.query(dsConfig.getSrcbill(), select.toString(), filter.toArray())) {
                List<Object> dimValues = dims.stream().map(d -> fieldMap.containsKey(d.getNumber()) ? data.get(d.getNumber()) : null)
                        .collect(Collectors.toList());
                // The row is created before the date and quantity checks, so a dimension
                // combination whose records are all skipped still shows as a row of zeros.
                Object[] row = rows.computeIfAbsent(dimValues, k -> newRow(k, ki.getId(), periods.size()));
                LocalDate date = toDay(data.getDate(TARGET_DATE));
                BigDecimal qty = data.getBigDecimal(TARGET_QTY);
                // && binds before ||. A record is skipped when its date or quantity is null, or,
                // if a plan date is set, when it is dated before that day; a record dated on the
                // plan day itself is kept.
                if (date == null || qty == null || planDay != null && date.isBefore(planDay)) {
                    continue;
                }
                // Both period ends are inclusive, and each period is tested on its own, so a
                // record that falls inside two overlapping periods, such as a single period and a
                // total, is added to both.
                for (int i = 0; i < periods.size(); i++) {
                    PlanPeriod p = periods.get(i);
                    if (!date.isBefore(toDay(p.getStartDate())) && !date.isAfter(toDay(p.getEndDate()))) {
                        // The period columns start after the dimensions and the indicator id: with
                        // 2 dimensions, period 0 is at index 3.
                        row[dims.size() + 1 + i] = ((BigDecimal) row[dims.size() + 1 + i]).add(qty);
                    }
                }
            }
            // Each indicator has its own row map, so the same dimension values under two
            // indicators give two separate rows.
            values.addAll(rows.values());
        }
        result.put("success", true);
        result.put("columns", buildColumns(dims, dimFields, periods));
        // values holds one Object[] per row, in the column order that buildColumns describes.
        result.put("values", values.toArray(new Object[0][]));
        result.put("planPeriods", periods);
        return result;
    }

    /**
     * 按计划工作台方案编码查询明细（取方案的计划方案最后一次正常结束的运算）
     *
     * @return 明细JSON；方案不存在、无正常结束的运算或查询失败时为 null
     */
    public String getDetailsByPlanSchemeNumber(String number) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("msplan_workbenchscheme",
                new QFilter("number", QCP.equals, number).toArray());
        if (scheme == null) {
            return null;
        }
        Object programId = scheme.getDynamicObject("planprogram").getPkValue();
        // Takes the latest run by start date whose status is "A", the code that
        // ExecuteStatus.FINISHED holds. With no such run, the method returns null.
        List<DynamicObject> calcLogs = QueryServiceHelper.query("mps_plancaculate_log", "number",
                new QFilter("plangram", QCP.equals, programId).and(new QFilter("calculatestatus", QCP.equals, "A")).toArray(),
                "startdate desc", 1);
        if (calcLogs.isEmpty()) {
            return null;
        }
        List<PlanDimension> dims = new ArrayList<>();
        for (DynamicObject entry : scheme.getDynamicObjectCollection("dimentry")) {
            PlanDimension dim = new PlanDimension();
            dim.setNumber(entry.getString("dimnumber"));
            dim.setName(entry.getString("dimname"));
            dim.setDimDisplayProp(entry.getString("dimdisplayprop"));
            dims.add(dim);
        }
        List<Keyindicator> keyIndicators = new ArrayList<>();
        for (DynamicObject entry : scheme.getDynamicObjectCollection("kientry")) {
            DynamicObject obj = entry.getDynamicObject("keyindicator");
            Keyindicator ki = new Keyindicator();
            ki.setId(obj.getLong("id"));
            ki.setNumber(obj.getString("number"));
            ki.setName(obj.getString("name"));
            // The data sources are read in order of their number, so the first one, the only one
            // getDetailsByPlanPeriod queries, is the lowest number in string order. Only id,
            // number, name and the data sources are set on each indicator.
            ki.setDsConfigs(QueryServiceHelper.query("mrp_resource_dataconfig", "id,billfieldtransfer.srcbill.number",
                    new QFilter("cgnumber", QCP.equals, ki.getId()).toArray(), "number").stream().map(c -> {
                        DsConfig dsConfig = new DsConfig();
                        dsConfig.setId(c.getLong("id"));
                        dsConfig.setSrcbill(c.getString("billfieldtransfer.srcbill.number"));
                        return dsConfig;
                    }).collect(Collectors.toList()));
            keyIndicators.add(ki);
        }
        List<PlanPeriod> periods = new ArrayList<>();
        for (DynamicObject entry : scheme.getDynamicObjectCollection("periodentry")) {
            // Each PlanPeriod generates a new random id, so the period column keys differ from one
            // call to the next.
            PlanPeriod period = new PlanPeriod(entry.getString("periodname"), entry.getDate("startdate"),
                    entry.getDate("enddate"), entry.getString("periodtype"));
            // The stored show type replaces the default A even when the entry holds null.
            period.setShowType(entry.getString("showtype"));
            period.setComplete(entry.getBoolean("complete"));
            periods.add(period);
        }
        String calcLogNumber = calcLogs.get(0).getString("number");
        // Plan orders are filtered by program and run number, and calculation details by the same
        // pair under their own field names. Any other source bill gets a null filter and is
        // skipped.
        Map<String, Object> result = getDetailsByPlanPeriod(dims, keyIndicators, periods, scheme.getDate("plandate"), ki -> {
            String srcbill = ki.getDsConfigs().isEmpty() ? null : ki.getDsConfigs().get(0).getSrcbill();
            if ("mrp_planorder".equals(srcbill)) {
                return new QFilter("planprogram", QCP.equals, programId).and(new QFilter("planoperatenum", QCP.equals, calcLogNumber));
            }
            return "mps_calcdetail".equals(srcbill)
                    ? new QFilter("mrpplan", QCP.equals, programId).and(new QFilter("caculatelog", QCP.equals, calcLogNumber)) : null;
        });
        // A failure result, with its message, is turned into null. Success JSON writes dates as
        // "yyyy-MM-dd" and keeps null values.
        return Boolean.TRUE.equals(result.get("success"))
                ? JSON.toJSONStringWithDateFormat(result, "yyyy-MM-dd", SerializerFeature.WriteMapNullValue) : null;
    }

    /** 数据源（mrp_resource_dataconfig）的字段映射：目标字段 → 源头单据字段路径 */
    private Map<String, String> queryFieldMap(Long dsConfigId) {
        Map<String, String> fieldMap = new HashMap<>();
        for (DynamicObject entry : QueryServiceHelper.query("mrp_resource_dataconfig",
                "entryentity.tarfield as tarfield,entryentity.srcfield as srcfield", new QFilter("id", QCP.equals, dsConfigId).toArray())) {
            // Rows without a target field are skipped. If a target appears twice, the later row's
            // source path overwrites the earlier one.
            if (entry.getString("tarfield") != null) {
                fieldMap.put(entry.getString("tarfield"), entry.getString("srcfield"));
            }
        }
        return fieldMap;
    }

    /** 源头单据上路径所指的字段（经基础资料进入引用实体，经分录进入分录） */
    private IDataEntityProperty sourceField(String entity, String path) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty field = null;
        // The path is walked one step at a time: for "material.group", material is found on the
        // source bill, and since it is basedata, group is then looked up in its referenced entity.
        // A plain field in the middle of the path, or any step not found, leaves no type, so every
        // later step yields null.
        for (String step : path.split("\\.")) {
            field = type == null ? null : type.findProperty(step);
            type = field instanceof BasedataProp ? EntityMetadataCache.getDataEntityType(((BasedataProp) field).getBaseEntityId())
                    : field instanceof EntryProp ? ((EntryProp) field).getItemType() : null;
        }
        return field;
    }

    private Object[] newRow(List<Object> dimValues, Long keyIndicatorId, int periodCount) {
        // The row layout is the dimension values, then the indicator id, then one zero quantity
        // per period: 2 dimensions and 3 periods give [d1, d2, id, 0, 0, 0].
        Object[] row = Arrays.copyOf(dimValues.toArray(), dimValues.size() + 1 + periodCount);
        row[dimValues.size()] = keyIndicatorId;
        Arrays.fill(row, dimValues.size() + 1, row.length, BigDecimal.ZERO);
        return row;
    }

    /** 列定义：维度列、关键数据列、各展示期列 */
    private List<Map<String, Object>> buildColumns(List<PlanDimension> dims, Map<String, IDataEntityProperty> dimFields,
            List<PlanPeriod> periods) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (PlanDimension dim : dims) {
            // A dimension is a basedata column only if its resolved source field is basedata. A
            // dimension that no source maps has no field here and becomes a text column with a
            // null entityKey.
            IDataEntityProperty field = dimFields.get(dim.getNumber());
            Map<String, Object> col = column(dim.getNumber(), dim.getName(), "dim",
                    field instanceof BasedataProp ? "basedata" : "text");
            col.put("entityKey", field instanceof BasedataProp ? ((BasedataProp) field).getBaseEntityId() : null);
            col.put("dimDisplayProp", dim.getDimDisplayProp());
            columns.add(col);
        }
        Map<String, Object> kiCol = column("keyindicator", ResManager.loadKDString("关键数据", "WorkBenchDetailServiceImpl_1", "mpscmm-msplan-webapi"),
                "keyindicator", "basedata");
        kiCol.put("entityKey", ENTITY_KEY_INDICATOR);
        columns.add(kiCol);
        for (PlanPeriod p : periods) {
            // Period columns are keyed by the period id and follow the list order, matching the
            // quantity slots in each row.
            Map<String, Object> col = column(p.getId(), p.getName(), "period", "qty");
            col.put("periodStart", p.getStartDate());
            col.put("periodEnd", p.getEndDate());
            col.put("showType", p.getShowType());
            col.put("periodType", p.getPeriodType());
            col.put("periodComplete", p.isComplete());
            columns.add(col);
        }
        return columns;
    }

    private Map<String, Object> column(String fieldKey, String fieldName, String colType, String fieldType) {
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("fieldKey", fieldKey);
        col.put("fieldName", fieldName);
        col.put("colType", colType);
        col.put("fieldType", fieldType);
        return col;
    }

    private LocalDate toDay(Date date) {
        // The time of day is dropped in the system default zone, so period bounds and record dates
        // are compared as whole days.
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
