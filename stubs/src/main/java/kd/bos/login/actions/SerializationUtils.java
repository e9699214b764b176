// Stand-in of the platform type kd.bos.login.actions.SerializationUtils, written from this module's calls.
package kd.bos.login.actions;

/** Reads the JSON that kd.bos.dataentity.serialization.SerializationUtils writes. */
public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}
