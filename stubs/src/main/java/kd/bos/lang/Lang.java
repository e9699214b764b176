// Stand-in of the platform type kd.bos.lang.Lang, written from this module's calls.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /** The current language; the stand-in runs in one. */
    public static Lang get() {
        return zh_CN;
    }
}
