// Stand-in of the platform type kd.bos.form.IPageCache, written from this module's calls.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
