package kd.fi.cal.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Usage information of the module's actions: one log line per call; the last record of an action
 * stays in the app cache "cal" under "collectinfo#" + action.
 */
public class CalCollectInfoHelper {

    private static final Log logger = LogFactory.getLog(CalCollectInfoHelper.class);

    public static void writeCollectInfo(Long costAccountId, String action, int billCount, long costTime,
                                        String entityNumber, Map<String, String> info) {
        JSONObject record = new JSONObject();
        record.put("costaccount", costAccountId);
        record.put("action", action);
        record.put("billcount", billCount);
        record.put("costtime", costTime);
        record.put("entity", entityNumber);
        record.put("info", info);
        String text = record.toJSONString();
        AppCache.get("cal").put("collectinfo#" + action, text);
        logger.info("cal collect info: " + text);
    }
}
