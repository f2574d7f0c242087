/*
 * Stand-in for the HR base platform's date helper.
 */
package kd.hr.hbp.common.util;

import java.time.ZoneId;
import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** True when the first date's day is before the second's; false when either is null. */
    public static boolean dayBefore(Date first, Date second) {
        return first != null && second != null && day(first).isBefore(day(second));
    }

    private static java.time.LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
