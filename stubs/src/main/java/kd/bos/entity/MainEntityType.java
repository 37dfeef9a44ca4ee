/* Stand-in of the host platform: the type of an entity, from the data file. */
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private final String appId;
    private final String displayName;

    public MainEntityType(String name, String displayName, String appId) {
        super(name);
        this.displayName = displayName;
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
