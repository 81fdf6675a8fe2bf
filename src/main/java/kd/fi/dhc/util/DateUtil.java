package kd.fi.dhc.util;

import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * 两个日期相隔的天数
     *
     * @param start 开始日期
     * @param end   结束日期
     * @return 天数
     */
    public static long getDistanceOfTwoDate(Date start, Date end) {
        return (end.getTime() - start.getTime()) / DAY_MILLIS;
    }
}
