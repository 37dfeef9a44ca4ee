/* Stand-in of the host platform: the type of a row or an entry row. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.PropertyCollection;
import kd.bos.entity.property.EntryProp;

public class EntityType {
    private final String name;
    private final PropertyCollection properties = new PropertyCollection();

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PropertyCollection getProperties() {
        return properties;
    }

    /** 按标识查找字段，含分录内字段；无则 null */
    public IDataEntityProperty findProperty(String key) {
        IDataEntityProperty found = properties.get(key);
        for (IDataEntityProperty p : properties) {
            if (found == null && p instanceof EntryProp) {
                found = ((EntryProp) p).getItemType().findProperty(key);
            }
        }
        return found;
    }
}
