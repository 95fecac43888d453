/*
 * Date helpers shared by the performance apps: the open end date that a record without a planned
 * end carries.
 */
package kd.opmc.pbs.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 绩效日期工具
 */
public class OpmcDateUtils {

    /**
     * 默认失效日期 2999-12-31
     */
    public static Date getDefaultBsled() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}
