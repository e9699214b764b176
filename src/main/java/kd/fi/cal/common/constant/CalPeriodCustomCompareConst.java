package kd.fi.cal.common.constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Compare types the module adds to period and date filter columns (current period, last period,
 * ...). A plain date column such as bookdate must not offer them.
 */
public class CalPeriodCustomCompareConst {

    private static final Set<String> CUSTOM_COMPARES = new HashSet<>(Arrays.asList(
            "cal_currentperiod", "cal_lastperiod", "cal_nextperiod", "cal_currentyear", "cal_periodrange"));

    public static boolean isCustomCompare(String compareTypeId) {
        return compareTypeId != null && CUSTOM_COMPARES.contains(compareTypeId);
    }
}
