/* Stand-in of the host platform: a plain field (text, long, decimal, boolean or date). */
package kd.bos.entity.property;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private static final Map<String, Class<?>> TYPES = Map.of("text", String.class, "long", Long.class,
            "decimal", BigDecimal.class, "boolean", Boolean.class, "date", Date.class);

    private final String name;
    private final String displayName;
    private final String type;

    public FieldProp(String name, String displayName, String type) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return TYPES.getOrDefault(type, String.class);
    }
}
