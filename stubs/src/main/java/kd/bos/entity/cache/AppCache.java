// Stand-in of the platform type kd.bos.entity.cache.AppCache, written from this module's calls.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One process-wide map per app. */
public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appNumber) {
        return CACHES.computeIfAbsent(appNumber, k -> new MapCache());
    }

    private static final class MapCache implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            Object v = values.get(key);
            if (v == null || type.isInstance(v)) {
                return type.cast(v);
            }
            return type == String.class ? type.cast(String.valueOf(v)) : null;
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
