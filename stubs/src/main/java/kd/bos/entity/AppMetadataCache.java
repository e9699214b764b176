// Stand-in of the platform type kd.bos.entity.AppMetadataCache, written from this module's calls.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** Apps by number with their inner ids, from the resource apps.json. */
public class AppMetadataCache {
    private static final Map<String, String> APPS = load();

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(APPS.getOrDefault(appNumber, appNumber));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> load() {
        try (InputStream in = AppMetadataCache.class.getResourceAsStream("/apps.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
