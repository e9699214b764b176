// Stand-in of the platform type kd.bos.entity.cache.IAppCache, written from this module's calls.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
