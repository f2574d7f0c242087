/*
 * Stand-in for the HR base platform's date helpers.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    /** The start of the date's day, or null. */
    public static Date truncateDate(Date date) {
        return date == null ? null : Date.from(day(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Whether the first date's day comes after the second's. */
    public static boolean dayAfter(Date date, Date other) {
        return day(date).isAfter(day(other));
    }

    /** True when the first date's day is before the second's; false when either is null. */
    public static boolean dayBefore(Date first, Date second) {
        return first != null && second != null && day(first).isBefore(day(second));
    }

    /** The date as yyyy-MM-dd, or "" for none. */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
