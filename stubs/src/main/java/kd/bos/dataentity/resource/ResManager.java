// Stand-in of the platform type kd.bos.dataentity.resource.ResManager, written from this module's calls.
package kd.bos.dataentity.resource;

/** Returns the given text (the stand-in has one language); args, if any, fill its %s / %1$s slots. */
public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
