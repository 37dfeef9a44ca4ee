/* Stand-in of the host platform: a field that references a row of another entity by its id. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
