package kd.fi.cal.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class DateUtils {

    /** The last millisecond of the day. */
    public static Date getDayEndTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * Splits [begin, end] into calendar months, one new filter on the field each:
     * field >= part begin and field < next part begin (the last part: field <= end).
     */
    public static List<QFilter> getDateSplitFilters(Date begin, Date end, String field) {
        List<QFilter> filters = new ArrayList<>(4);
        Calendar cal = Calendar.getInstance();
        cal.setTime(begin);
        Date partBegin = begin;
        while (true) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.MONTH, 1);
            Date next = cal.getTime();
            if (!next.after(end)) {
                filters.add(new QFilter(field, ">=", partBegin).and(field, "<", next));
                partBegin = next;
            } else {
                filters.add(new QFilter(field, ">=", partBegin).and(field, "<=", end));
                return filters;
            }
        }
    }
}
