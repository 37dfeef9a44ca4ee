/* Stand-in of the host platform: a row of an entity, an entry row or a query row. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values;

    public DynamicObject(EntityType type, Map<String, Object> values) {
        this.type = type;
        this.values = values;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    /**
     * The stub always reads the value stored under id, while the platform takes the value of the
     * entity type's primary-key property.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    /** 字段的存储值：基础资料为引用的内码 */
    public Object getRaw(String key) {
        if (!"id".equals(key) && !type.getProperties().containsKey(key)) {
            throw new IllegalArgumentException(type.getName() + " has no property " + key);
        }
        return values.get(key);
    }

    /** 字段值：基础资料为引用的行 */
    public Object get(String key) {
        Object value = getRaw(key);
        IDataEntityProperty p = type.getProperties().get(key);
        if (p instanceof BasedataProp && value != null) {
            return DataStore.find(((BasedataProp) p).getBaseEntityId(), value);
        }
        return value;
    }

    public void set(String key, Object value) {
        getRaw(key);
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        Object v = get(key);
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v != null && Boolean.parseBoolean(v.toString());
    }

    public Date getDate(String key) {
        return DataStore.toDate(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? null : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }
}
