// Stand-in of the platform type kd.bos.entity.AppMetadataCache, written from this module's calls.
package kd.bos.entity;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
