// Stand-in of the platform type kd.bos.orm.query.QCP, written from this module's calls.
package kd.bos.orm.query;

/** Compare operators of QFilter. */
public final class QCP {
    public static final String equals = "=";
    public static final String large_than = ">";
    public static final String large_equals = ">=";
    public static final String less_than = "<";
    public static final String less_equals = "<=";
    public static final String in = "in";

    private QCP() {
    }
}
