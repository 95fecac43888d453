/*
 * Stand-in for the HR platform's date utilities.
 */
package kd.hr.hbp.common.util;

import java.time.ZoneId;
import java.util.Date;

public class HRDateTimeUtils {

    /** Whether the calendar day of first falls before that of second. */
    public static boolean dayBefore(Date first, Date second) {
        ZoneId zone = ZoneId.systemDefault();
        return first.toInstant().atZone(zone).toLocalDate().isBefore(second.toInstant().atZone(zone).toLocalDate());
    }
}
