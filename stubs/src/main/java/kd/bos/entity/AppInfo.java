// Stand-in of the platform type kd.bos.entity.AppInfo, written from this module's calls.
package kd.bos.entity;

/** An application, by its inner id. */
public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
