/* Stand-in of the host platform: the fields of an entity, in order, found by key. */
package kd.bos.dataentity.metadata;

import java.util.ArrayList;

public class PropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
