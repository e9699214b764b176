package kd.fi.cal.business.balance.recal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * State shared between the re-calc runs and the panel that polls them: the progress
 * {percent, text} and the batch size, in the app cache "cal".
 */
public class CalBalReCalCache {

    private static final IAppCache CACHE = AppCache.get("cal");
    private static final String PERCENT_KEY = "cal_recal_percent";
    private static final String BATCH_KEY = "cal_recal_batchcount";
    private static final int DEFAULT_BATCH = 1000;

    public static void setBatchCount(int batch) {
        CACHE.put(BATCH_KEY, String.valueOf(batch));
    }

    public static int getBatchCount() {
        String batch = CACHE.get(BATCH_KEY, String.class);
        return batch == null ? DEFAULT_BATCH : Integer.parseInt(batch);
    }

    /** Never null: 0 and an empty text before any run. */
    public static JSONObject getReCalPercent() {
        String text = CACHE.get(PERCENT_KEY, String.class);
        if (text == null) {
            JSONObject empty = new JSONObject();
            empty.put("percent", 0);
            empty.put("text", "");
            return empty;
        }
        return JSONObject.parseObject(text);
    }

    public static void setReCalPercent(int percent, String text) {
        JSONObject data = new JSONObject();
        data.put("percent", percent);
        data.put("text", text);
        CACHE.put(PERCENT_KEY, data.toJSONString());
    }
}
