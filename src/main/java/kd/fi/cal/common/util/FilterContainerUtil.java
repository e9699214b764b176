package kd.fi.cal.common.util;

import kd.bos.form.events.FilterContainerSearchClickArgs;

public class FilterContainerUtil {

    /** Drops the search condition on the field. */
    public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String fieldName) {
        args.getFilterValues().remove(fieldName);
    }
}
