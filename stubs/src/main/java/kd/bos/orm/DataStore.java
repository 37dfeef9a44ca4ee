/*
 * Stand-in of the host platform: its database. Holds the entities, rows, apps and grants of the
 * data file (stubs/data.json) in memory, and runs the filters, paths and sorting of the query
 * helpers over them.
 */
package kd.bos.orm;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();
    private static final Map<String, String> APPS = new HashMap<>();
    private static final List<JSONObject> GRANTS = new ArrayList<>();

    private DataStore() {
    }

    /** 读入数据文件，并按其 context 设置当前用户与组织 */
    public static void load(String file) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(Path.of(file)), Feature.OrderedField);
        TYPES.clear();
        ROWS.clear();
        APPS.clear();
        GRANTS.clear();
        JSONObject context = data.getJSONObject("context");
        RequestContext.set(new RequestContext(context.getLongValue("userId"), context.getLongValue("orgId")));
        data.getJSONObject("apps").forEach((number, id) -> APPS.put(number, id.toString()));
        data.getJSONArray("grants").forEach(g -> GRANTS.add((JSONObject) g));
        JSONObject entities = data.getJSONObject("entities");
        entities.forEach((name, e) -> {
            JSONObject entity = (JSONObject) e;
            MainEntityType type = new MainEntityType(name, entity.getString("name"), entity.getString("appId"));
            addFields(type, entity.getJSONObject("fields"));
            TYPES.put(name, type);
        });
        entities.forEach((name, e) -> ROWS.put(name, toRows(TYPES.get(name), ((JSONObject) e).getJSONArray("rows"))));
    }

    private static void addFields(EntityType type, JSONObject fields) {
        fields.forEach((key, f) -> {
            JSONObject field = (JSONObject) f;
            String kind = field.getString("type");
            String name = field.getString("name");
            if ("entry".equals(kind)) {
                EntityType itemType = new EntityType(key);
                addFields(itemType, field.getJSONObject("fields"));
                type.getProperties().add(new EntryProp(key, name, itemType));
            } else if ("basedata".equals(kind)) {
                type.getProperties().add(new BasedataProp(key, name, field.getString("entity")));
            } else {
                type.getProperties().add(new FieldProp(key, name, kind));
            }
        });
    }

    private static DynamicObjectCollection toRows(EntityType type, JSONArray rows) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object r : rows == null ? new JSONArray() : rows) {
            JSONObject row = (JSONObject) r;
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("id", toId(row.get("id")));
            for (IDataEntityProperty p : type.getProperties()) {
                Object v = row.get(p.getName());
                values.put(p.getName(), p instanceof EntryProp
                        ? toRows(((EntryProp) p).getItemType(), (JSONArray) v) : convert(p.getPropertyType(), v));
            }
            result.add(new DynamicObject(type, values));
        }
        return result;
    }

    private static Object convert(Class<?> type, Object v) {
        if (v == null) {
            return null;
        }
        if (type == Date.class) {
            return toDate(v);
        }
        if (type == Long.class) {
            return Long.valueOf(v.toString());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v.toString());
        }
        if (type == Boolean.class) {
            return Boolean.valueOf(v.toString());
        }
        return type == String.class ? v.toString() : toId(v);
    }

    private static Object toId(Object v) {
        return v instanceof Number ? (Object) ((Number) v).longValue() : v;
    }

    public static MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            throw new IllegalArgumentException("entity not found: " + entity);
        }
        return type;
    }

    /** 实体的行（可增删的原列表） */
    public static List<DynamicObject> rows(String entity) {
        type(entity);
        return ROWS.get(entity);
    }

    public static Map<String, String> apps() {
        return APPS;
    }

    public static List<JSONObject> grants() {
        return GRANTS;
    }

    /** 按内码取行，无则 null */
    public static DynamicObject find(String entity, Object id) {
        for (DynamicObject row : ROWS.getOrDefault(entity, List.of())) {
            if (compare(row.getPkValue(), id) == 0) {
                return row;
            }
        }
        return null;
    }

    /** 整行：分录路径上的条件，任一分录行满足即可 */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        select(entity, filters, orderBy, null).forEach(c -> result.add(c[0]));
        return result;
    }

    /** 平铺行：选择或过滤的路径进入分录时，每个分录行一行；基础资料取引用的内码 */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        EntityType rowType = new EntityType(entity);
        List<String> paths = new ArrayList<>();
        for (String item : select.split(",")) {
            String[] pathAlias = item.trim().split("(?i)\\s+as\\s+");
            paths.add(pathAlias[0]);
            rowType.getProperties().add(new FieldProp(pathAlias[pathAlias.length - 1], pathAlias[0], "text"));
        }
        List<String> allPaths = new ArrayList<>(paths);
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            allPaths.addAll(f.paths());
        }
        String entry = allPaths.stream().map(p -> p.split("\\.")[0])
                .filter(k -> type.getProperties().get(k) instanceof EntryProp).findFirst().orElse(null);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject[] c : select(entity, filters, orderBy, entry)) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < paths.size(); i++) {
                Object v = first(values(c[0], paths.get(i), c[1]));
                values.put(rowType.getProperties().get(i).getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(new DynamicObject(rowType, values));
        }
        return result;
    }

    /** 行与所绑定的分录行（entry 为空时不展开） */
    private static List<DynamicObject[]> select(String entity, QFilter[] filters, String orderBy, String entry) {
        List<DynamicObject[]> contexts = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            Collection<DynamicObject> entries = entry == null ? List.of() : row.getDynamicObjectCollection(entry);
            if (entries.isEmpty()) {
                contexts.add(new DynamicObject[]{row, null});
            }
            entries.forEach(e -> contexts.add(new DynamicObject[]{row, e}));
        }
        contexts.removeIf(c -> filters != null && !Arrays.stream(filters)
                .allMatch(f -> f == null || f.test(path -> values(c[0], path, c[1]))));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject[]> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject[]> c = (a, b) -> compare(first(values(a[0], words[0], a[1])),
                        first(values(b[0], words[0], b[1])));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            contexts.sort(order);
        }
        return contexts;
    }

    /** 路径 a.b.c 在行上的取值：经基础资料进入引用行，经分录进入其各行（已绑定的分录只取绑定行） */
    private static List<Object> values(DynamicObject row, String path, DynamicObject entryRow) {
        List<Object> current = new ArrayList<>(List.of(row));
        String[] steps = path.trim().split("\\.");
        for (int i = 0; i < steps.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o instanceof DynamicObject) {
                    DynamicObject d = (DynamicObject) o;
                    Object v = i == steps.length - 1 ? d.getRaw(steps[i]) : d.get(steps[i]);
                    if (!(v instanceof DynamicObjectCollection)) {
                        next.add(v);
                    } else if (i == 0 && entryRow != null && entryRow.getDataEntityType().getName().equals(steps[0])) {
                        next.add(entryRow);
                    } else {
                        next.addAll((DynamicObjectCollection) v);
                    }
                }
            }
            current = next;
        }
        return current;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** 比较：双方为数值（含数值文本）按数值，一方为日期按日期，否则按文本；行按内码 */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date d = toDate(a);
            Date e = toDate(b);
            if (d != null && e != null) {
                return d.compareTo(e);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toNumber(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        return o instanceof String && ((String) o).trim().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(((String) o).trim()) : null;
    }

    /** 日期或 yyyy-MM-dd[ HH:mm:ss] 文本转日期，其他为 null */
    public static Date toDate(Object o) {
        if (o == null || o instanceof Date) {
            return (Date) o;
        }
        String s = o.toString().trim();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            return null;
        }
    }
}
