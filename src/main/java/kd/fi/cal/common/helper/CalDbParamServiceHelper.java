/*
 * Each getter reads the raw text of one parameter row, trimmed, and then interprets it as a
 * boolean or an integer.
 */
package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * Reads the module's database parameters: rows of im_invdbparam (t_im_invdbparam) by key.
 * A missing boolean is off; a missing integer takes its default (the cache timeouts: one hour).
 */
public class CalDbParamServiceHelper {

    /**
     * Keys that are missing here fall back to 0 in getInteger.
     */
    private static final Map<String, Integer> INT_DEFAULTS = new HashMap<>(4);

    static {
        INT_DEFAULTS.put(CalDbParamConstant.STOCKTYPE_CACHE_TIMEOUT, 3600);
        INT_DEFAULTS.put(CalDbParamConstant.BIZGROUP_CACHE_TIMEOUT, 3600);
    }

    public static Boolean getBoolean(String key) {
        String value = getValue(key);
        // Only "1" or "true" in any case count as on; for example "yes" or "0" give false.
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(value));
    }

    public static Integer getInteger(String key) {
        String value = getValue(key);
        if (value == null || value.isEmpty()) {
            // An empty or absent value takes the map default, so a key with no default gives 0.
            return INT_DEFAULTS.getOrDefault(key, 0);
        }
        // A value that is not numeric, such as "abc", throws NumberFormatException.
        return Integer.valueOf(value);
    }

    private static String getValue(String key) {
        // There is one query per call, with no caching, so every read sees the current database
        // value.
        DynamicObject row = QueryServiceHelper.queryOne("im_invdbparam", "paramvalue",
                new QFilter("paramkey", "=", key).toArray());
        String value = row == null ? null : row.getString("paramvalue");
        // Trimming lets " 1 " count as true and lets "  " count as empty.
        return value == null ? null : value.trim();
    }
}
