// Stand-in of the platform type kd.bos.id.ID, written from this module's calls.
package kd.bos.id;

import java.util.Calendar;
import java.util.Date;

/** Ids made from the time: (millis since 2020-01-01) * 4096 + a counter, so a day's ids form one range. */
public class ID {
    private static final long EPOCH = 1577836800000L;
    private static long last;

    private ID() {
    }

    public static synchronized long genLongId() {
        last = Math.max(last + 1, (System.currentTimeMillis() - EPOCH) << 12);
        return last;
    }

    /** The ids that can be made on the day of that date. */
    public static IDRange getIDRangeOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new IDRange((start - EPOCH) << 12, ((c.getTimeInMillis() - EPOCH) << 12) - 1);
    }
}
