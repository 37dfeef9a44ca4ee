/* Stand-in of the host platform: applications by number, from the data file's "apps". */
package kd.bos.entity;

import kd.bos.orm.DataStore;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String number) {
        String id = DataStore.apps().get(number);
        return id == null ? null : new AppInfo(id);
    }
}
