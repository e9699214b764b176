// Stand-in of the platform type kd.bos.servicehelper.TimeServiceHelper, written from this module's calls.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    /** The server's current time. */
    public static Date now() {
        return new Date();
    }
}
