/*
 * Turns Chinese names into entity and field keys and runs structured queries. It matches an entity
 * or field name exactly first, then by containment, describes an entity's fields (entry fields as
 * entry.field), and runs a query of given fields, filters, order and limit (100 by default, at most
 * 2000). Every method gives JSON text. A blank input, an unknown operator, a name that matches
 * nothing or several names throws IllegalArgumentException with a localized message.
 */
package kd.mpscmm.msplan.mservice.nlquery;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 自然语言查询服务：中文实体名/字段名解析，以及结构化查询的执行。
 * 各方法返回JSON文本，请求有误时抛出带说明的异常。
 */
public class NaturalLanguageQueryService {

    /** 实体对象元数据实体：number 为实体标识，name 为中文名 */
    private static final String ENTITY_OBJECT = "bos_entityobject";

    /**
     * Used when the request gives no limit, or a limit of zero or less, since getIntValue returns
     * 0 for a missing key.
     */
    private static final int DEFAULT_LIMIT = 100;

    /**
     * Caps a larger requested limit: a limit of 5000 becomes 2000.
     */
    private static final int MAX_LIMIT = 2000;

    /** 字段值类型到字段类型名称 */
    private static final Map<Class<?>, String> FIELD_TYPES = Map.of(String.class, "text", Long.class, "long",
            BigDecimal.class, "decimal", Boolean.class, "boolean", Date.class, "date");

    /**
     * 执行结构化查询：{"entity", "fields", "filters":[{"field","op","value"}], "orderBy", "limit"}
     */
    public String executeQueryFromJson(String json) {
        // Checked before parsing so that an empty request gets a localized message rather than a
        // null query object.
        if (StringUtils.isBlank(json)) {
            throw new IllegalArgumentException(ResManager.loadKDString("结构化查询JSON不能为空。", "NaturalLanguageQueryService_0", "mpscmm-msplan-webapi"));
        }
        JSONObject query = JSON.parseObject(json);
        String entity = query.getString("entity");
        if (StringUtils.isBlank(entity)) {
            throw new IllegalArgumentException(ResManager.loadKDString("查询实体（entity）不能为空。", "NaturalLanguageQueryService_1", "mpscmm-msplan-webapi"));
        }
        // The entity may be given as a key or as a Chinese name: entityNumberOf tries it as a key
        // first and falls back to a name match.
        String entityNumber = entityNumberOf(entity.trim());
        JSONArray fields = query.getJSONArray("fields");
        if (fields == null || fields.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("查询字段（fields）不能为空。", "NaturalLanguageQueryService_2", "mpscmm-msplan-webapi"));
        }
        List<QFilter> filters = new ArrayList<>();
        JSONArray filterItems = query.getJSONArray("filters");
        // Filters are optional: a missing array gives no conditions. Each item must still have a
        // non-blank field and op, or buildFilter throws.
        for (int i = 0; filterItems != null && i < filterItems.size(); i++) {
            JSONObject item = filterItems.getJSONObject(i);
            filters.add(buildFilter(item.getString("field"), item.getString("op"), item.get("value")));
        }
        // Missing or 0 gives 100, 50 stays 50, and 3000 becomes 2000.
        int limit = query.getIntValue("limit") > 0 ? Math.min(query.getIntValue("limit"), MAX_LIMIT) : DEFAULT_LIMIT;
        List<Map<String, Object>> rows = new ArrayList<>();
        // Field names are joined with commas as the select list, so ["billno","material.name"]
        // becomes "billno,material.name". A missing orderBy passes null to the query.
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, fields.stream().map(String::valueOf)
                .collect(Collectors.joining(",")), filters.toArray(new QFilter[0]), query.getString("orderBy"), limit)) {
            Map<String, Object> values = new LinkedHashMap<>();
            // The property names come from the type of each returned row, so the keys of each map
            // are the column names the query produced, in that type's order.
            row.getDataEntityType().getProperties().forEach(p -> values.put(p.getName(), row.get(p.getName())));
            rows.add(values);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entityNumber", entityNumber);
        result.put("count", rows.size());
        result.put("rows", rows);
        return toJson(result);
    }

    /**
     * 中文实体名解析为实体标识：名称相等者优先，其次名称包含者；无匹配或多个匹配时报错
     */
    public String resolveEntity(String name) {
        // findEntity throws when the name matches nothing or matches several entities, so reaching
        // this point means exactly one match.
        String[] entity = findEntity(name);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entityNumber", entity[1]);
        result.put("entityName", entity[0]);
        return toJson(result);
    }

    /** 中文实体名对应的 {名称, 实体标识} */
    private String[] findEntity(String name) {
        // The full entity list is queried on every call with no filter. Each pair is {name,
        // number}, because find compares on index 0 and the callers read the key from index 1.
        List<String[]> found = find(name, QueryServiceHelper.query(ENTITY_OBJECT, "number,name", null).stream()
                .map(o -> new String[]{o.getString("name"), o.getString("number")}).collect(Collectors.toList()));
        if (found.isEmpty()) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("没有名称与“%s”匹配的实体。",
                    "NaturalLanguageQueryService_3", "mpscmm-msplan-webapi"), name));
        }
        // When several entities match, the exception lists all of them instead of picking one.
        if (found.size() > 1) {
            throw ambiguous(name, found);
        }
        return found.get(0);
    }

    /**
     * 实体全部字段：标识（分录字段为 分录.字段）、名称、类型；基础资料另给引用实体与可用查询属性
     */
    public String describeEntityFields(String name) {
        // This method accepts only a name, unlike executeQueryFromJson. A key passed here matches
        // only if some entity name equals or contains it.
        String entityNumber = findEntity(name)[1];
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entityNumber", entityNumber);
        result.put("entityName", type.getDisplayName());
        result.put("fields", describe(type));
        return toJson(result);
    }

    /**
     * 中文字段名解析为字段标识与类型；无匹配的字段标识为 null
     */
    public String resolveFields(String entityName, List<String> fieldNames) {
        String entityNumber = findEntity(entityName)[1];
        List<Map<String, Object>> fields = describe(EntityMetadataCache.getDataEntityType(entityNumber));
        List<String[]> candidates = fields.stream().map(f -> new String[]{(String) f.get("name"), (String) f.get("key")})
                .collect(Collectors.toList());
        List<Map<String, Object>> resolved = new ArrayList<>();
        // A null list of names is treated as empty, giving an empty fields array rather than an
        // error.
        for (String fieldName : fieldNames == null ? new ArrayList<String>() : fieldNames) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("fieldName", fieldName);
            // Unlike an entity name, a field name that matches nothing is not an error. It is
            // returned with a null key and a null type, and only a match on several fields throws.
            List<String[]> found = find(fieldName, candidates);
            if (found.size() > 1) {
                throw ambiguous(fieldName, found);
            }
            String key = found.isEmpty() ? null : found.get(0)[1];
            item.put("key", key);
            // The type is found by comparing each described key with the resolved key. A null key
            // equals no described key, so its type comes out null.
            item.put("type", fields.stream().filter(f -> f.get("key").equals(key)).map(f -> f.get("type")).findFirst().orElse(null));
            resolved.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entityNumber", entityNumber);
        result.put("fields", resolved);
        return toJson(result);
    }

    /** 实体标识或中文实体名转为实体标识 */
    private String entityNumberOf(String entity) {
        // Any exception raised while loading metadata with the text as a key sends the text on to
        // the name lookup, which then throws its own localized error if that also fails.
        try {
            return EntityMetadataCache.getDataEntityType(entity).getName();
        } catch (Exception e) {
            return findEntity(entity)[1];
        }
    }

    /** 名称相等者；无则名称包含者 */
    private List<String[]> find(String name, List<String[]> candidates) {
        // Rejects blank names for both entity and field lookups, so neither caller has to check.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException(ResManager.loadKDString("名称不能为空。", "NaturalLanguageQueryService_4", "mpscmm-msplan-webapi"));
        }
        String n = name.trim();
        // Exact matches win outright. For "销售订单", with candidates "销售订单" and "销售订单变更", only the
        // first is kept. Given "订单", neither matches exactly, so both are returned by containment
        // and the caller reports them as ambiguous.
        List<String[]> equal = candidates.stream().filter(c -> n.equals(c[0])).collect(Collectors.toList());
        // Only the input is trimmed, not the candidate names, and candidates with a null name are
        // skipped in the containment pass.
        return !equal.isEmpty() ? equal
                : candidates.stream().filter(c -> c[0] != null && c[0].contains(n)).collect(Collectors.toList());
    }

    private IllegalArgumentException ambiguous(String name, List<String[]> found) {
        // Each match is shown as name(key), joined by 、, so the user can see which more precise
        // name to use.
        return new IllegalArgumentException(String.format(ResManager.loadKDString("名称“%1$s”匹配多个：%2$s，请使用更准确的名称。",
                "NaturalLanguageQueryService_5", "mpscmm-msplan-webapi"), name,
                found.stream().map(c -> c[0] + "(" + c[1] + ")").collect(Collectors.joining("、"))));
    }

    /** 字段说明列表，分录字段标识为 分录.字段 */
    private List<Map<String, Object>> describe(MainEntityType type) {
        // Entry fields are expanded one level, keyed as entry.field. Other properties are
        // described under their own name.
        List<Map<String, Object>> fields = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty child : ((EntryProp) p).getItemType().getProperties()) {
                    fields.add(describe(p.getName() + "." + child.getName(), child));
                }
            } else {
                fields.add(describe(p.getName(), p));
            }
        }
        return fields;
    }

    private Map<String, Object> describe(String key, IDataEntityProperty p) {
        Map<String, Object> field = new LinkedHashMap<>();
        field.put("key", key);
        field.put("name", p.getDisplayName());
        // A basedata field also reports its referenced entity and two ready-made query paths: a
        // field keyed material gets material.number and material.name.
        if (p instanceof BasedataProp) {
            field.put("type", "basedata");
            field.put("refEntity", ((BasedataProp) p).getBaseEntityId());
            field.put("queryProps", Arrays.asList(key + ".number", key + ".name"));
        } else {
            // Property types other than the five in FIELD_TYPES get a null type. toJson still
            // writes that null because of WriteMapNullValue.
            field.put("type", FIELD_TYPES.get(p.getPropertyType()));
        }
        return field;
    }

    /** 操作符同通用单据过滤：=, !=, >, >=, <, <=, like, in */
    private QFilter buildFilter(String field, String op, Object value) {
        if (StringUtils.isBlank(field) || StringUtils.isBlank(op)) {
            throw new IllegalArgumentException(ResManager.loadKDString("过滤条件的field与op不能为空。", "NaturalLanguageQueryService_6", "mpscmm-msplan-webapi"));
        }
        // The operator is trimmed and lower-cased, so " LIKE " is handled as "like".
        String cp = op.trim().toLowerCase();
        switch (cp) {
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
                // Comparison operators pass the JSON value through unchanged, so its JSON type
                // (number, text, boolean) is what the filter compares with.
                return new QFilter(field.trim(), cp, value);
            case "like":
                String likeVal = String.valueOf(value);
                // A value without % is wrapped for a contains match: "abc" becomes "%abc%", while
                // "ab%" is kept as a prefix pattern.
                return new QFilter(field.trim(), cp, likeVal.contains("%") ? likeVal : "%" + likeVal + "%");
            case "in":
                List<Object> values = new ArrayList<>();
                // A JSON array is used element by element. Any other value is split on commas and
                // trimmed, so "A, B" becomes the strings "A" and "B".
                if (value instanceof List) {
                    values.addAll((List<?>) value);
                } else {
                    Arrays.stream(String.valueOf(value).split(",")).map(String::trim).forEach(values::add);
                }
                return new QFilter(field.trim(), cp, values);
            default:
                // The message echoes the operator as the caller wrote it, not the trimmed,
                // lower-cased form.
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的操作符：%s，支持 =, !=, >, >=, <, <=, like, in。",
                        "NaturalLanguageQueryService_7", "mpscmm-msplan-webapi"), op));
        }
    }

    private String toJson(Object value) {
        // Dates are written as "yyyy-MM-dd HH:mm:ss", and map entries with null values are kept
        // rather than dropped.
        return JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue);
    }
}
