// Stand-in of the platform type kd.bos.dataentity.serialization.SerializationUtils, written from this module's calls.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of an object (beans by their getters, Date as epoch millis, null as "null"). Read
 * back into a Map, List or Object, whole numbers come back as Long (ids are long).
 */
public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        T value = JSON.parseObject(json, type);
        if (type == Map.class || type == List.class || type == Object.class) {
            return type.cast(longs(value));
        }
        return value;
    }

    /** Stand-in: whole numbers in untyped JSON containers become Long, recursively. */
    static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, longs(v)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(longs(v)));
            return list;
        }
        return value;
    }
}
