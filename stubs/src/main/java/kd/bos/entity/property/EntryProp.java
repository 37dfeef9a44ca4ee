/* Stand-in of the host platform: an entry field, whose value is a list of entry rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;

public class EntryProp extends FieldProp {
    private final EntityType itemType;

    public EntryProp(String name, String displayName, EntityType itemType) {
        super(name, displayName, "entry");
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }
}
