package kd.fi.cal.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;

public class CommonUtils {

    private static final DBRoute CAL_ROUTE = new DBRoute("cal");

    /** The database route of the cost-accounting tables. */
    public static DBRoute getCalDBRouteKey() {
        return CAL_ROUTE;
    }

    /** The id of the base data held in the field; 0 when the field is empty. */
    public static Long getBaseId(DynamicObject obj, String basedataField) {
        DynamicObject basedata = obj.getDynamicObject(basedataField);
        return basedata == null ? 0L : Long.valueOf(basedata.getLong("id"));
    }

    /** Drops leading and trailing commas: ",a,b," gives "a,b". */
    public static String trimComma(String text) {
        if (text == null) {
            return null;
        }
        int begin = 0;
        int end = text.length();
        while (begin < end && text.charAt(begin) == ',') {
            begin++;
        }
        while (end > begin && text.charAt(end - 1) == ',') {
            end--;
        }
        return text.substring(begin, end);
    }
}
