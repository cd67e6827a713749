/*
 * Converts between millisecond instants and text (fixed-layout timestamps, localized dates, times
 * and weekdays), and rounds instants to hour, half-hour and day boundaries. Every Calendar-based
 * method shares one static Calendar and one reusable Date, so each of them is synchronized on the
 * class. Helpers that combine several of them, such as formatFull, take the lock separately for
 * each part. hourStart, halfHourEnd and isSameMinute use plain arithmetic on the milliseconds and
 * never touch the Calendar.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateUtil {
    /**
     * This Calendar and reusableDate are overwritten by every call, so they are only used inside
     * synchronized methods.
     */
    private static Calendar calendar;
	private static Date reusableDate;
	
	static {
		calendar = Calendar.getInstance();
		reusableDate = new Date();
	}

	private static String twoDigits(int value) {
        // Pads to two characters; for example 7 becomes "07", while 12 stays "12".
        if (value < 10) return "0" + value;
        return String.valueOf(value);
    }
	
	private static String fourDigits(int value) {
        // Pads a year to four characters; for example 987 becomes "0987".
        if (value < 10) return "000" + value;
        if (value < 100) return "00" + value;
        if (value < 1000) return "0" + value;
        return String.valueOf(value);
    }
    
    // expects the layout yyyy-MM-dd HH:mm:ss
    public static synchronized long parseDateTime(String dt) {
        // Null, empty or shorter-than-19 input yields 0. The fields are read from fixed positions,
        // so the separator characters are never checked, but a non-numeric field makes
        // Integer.parseInt throw.
        if (StringUtil.isEmpty(dt)) return 0;
        if (dt.length() < 19) return 0;
        Calendar c = calendar;
        c.set(Calendar.YEAR, Integer.parseInt(dt.substring(0, 4)));
        // Calendar months are zero-based, so a month field of "03" is stored as 2.
        c.set(Calendar.MONTH, Integer.parseInt(dt.substring(5, 7)) - 1);
        c.set(Calendar.DATE, Integer.parseInt(dt.substring(8, 10)));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(dt.substring(11, 13)));
        c.set(Calendar.MINUTE, Integer.parseInt(dt.substring(14, 16)));
        c.set(Calendar.SECOND, Integer.parseInt(dt.substring(17, 19)));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }
    
    public static synchronized String formatDateTime(long instant) {
        return formatDateTime(instant, false);
    }

    public static synchronized String formatDateTimeFull(long instant) {
        return formatDateTime(instant, true);
    }
    
    /**
     * With full set the output is "yyyy-MM-dd HH:mm:ss", the layout parseDateTime reads. Without
     * it the same fields run together as 14 digits, yyyyMMddHHmmss.
     */
    private static synchronized String formatDateTime(long instant, boolean full) {
    	Calendar c = calendar;
    	reusableDate.setTime(instant);
        c.setTime(reusableDate);
        StringBuffer sb = new StringBuffer();
        sb.append(fourDigits(c.get(Calendar.YEAR))).append(full ? "-" : "");
        sb.append(twoDigits(c.get(Calendar.MONTH) + 1)).append(full ? "-" : "");
        sb.append(twoDigits(c.get(Calendar.DATE))).append(full ? " " : "");
        sb.append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(full ? ":" : "");
        sb.append(twoDigits(c.get(Calendar.MINUTE))).append(full ? ":" : "");
        sb.append(twoDigits(c.get(Calendar.SECOND)));
        return sb.toString();
    }
    
    public static synchronized String formatTime(long instant) {
    	Calendar c = calendar;
    	reusableDate.setTime(instant);
        c.setTime(reusableDate);
        StringBuffer sb = new StringBuffer();
        sb.append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(":");
        sb.append(twoDigits(c.get(Calendar.MINUTE)));
        return sb.toString();
    }

    public static boolean isSameDay(long dateTime1, long dateTime2) {
        return dayStart(dateTime1) == dayStart(dateTime2);
    }

    public static synchronized String formatDate(long instant, boolean withYear) {
    	Calendar c = calendar;
    	reusableDate.setTime(instant);
        c.setTime(reusableDate);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DATE);
        // The day number is not padded, and the month name comes from Lang.monthNames indexed by
        // the zero-based Calendar month.
        return (withYear ? (year + Lang.translate("DATE_DELIMITER")) : "")
            + Lang.monthNames[month] + Lang.translate("DATE_DELIMITER") + date;
    }

    public static String formatDate(long instant) {
        return formatDate(instant, false);
    }

    public static synchronized String formatTime(long instant, boolean withSeconds) {
    	Calendar c = calendar;
    	reusableDate.setTime(instant);
        c.setTime(reusableDate);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        StringBuffer sb = new StringBuffer();
        sb.append(twoDigits(hour)).append(":");
        sb.append(twoDigits(minute));
        if (withSeconds == true)
        	sb.append(":").append(twoDigits(second));
        return sb.toString();
    }

    public static synchronized String formatWeekday(long instant) {
    	Calendar c = calendar;
    	reusableDate.setTime(instant);
        c.setTime(reusableDate);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes Lang.dayNames from 0.
        return Lang.dayNames[dayOfWeek - 1];
    }
    
    public static String formatFull(long instant, boolean withWeekday, boolean withYear) {
        return
            formatDate(instant, withYear)
            + " "
            + (withWeekday ? (formatWeekday(instant) + " ") : "")
            + formatTime(instant, false);
    }

    public static String formatFull(long instant) {
        return formatFull(instant, false, false);
    }
    
    public static long hourStart(long instant) {
		// Rounds down on the raw epoch value, so boundaries are multiples of 3,600,000 ms counted
		// from the epoch, independent of the Calendar's time zone.
		return instant - instant % 3600000L;
    }
    
    public static long halfHourEnd(long instant) {
		// Returns the next half-hour multiple strictly after the instant. 5,000,000 rounds down to
		// 3,600,000 and gives 5,400,000, while 5,400,000 itself gives 7,200,000.
		return (instant - instant % (3600000L / 2)) + (3600000L / 2);
    }

    public static synchronized long dayStart(long instant) {
        Calendar c = calendar;
        reusableDate.setTime(instant);
        c.setTime(reusableDate);
        // Zeroing the time fields in the Calendar's zone gives local midnight of the same date;
        // isSameDay compares two such values.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime().getTime();
    }

    public static boolean isSameMinute(long dateTime1, long dateTime2) {
        // Integer division by 60,000 buckets both instants into whole epoch minutes, so 59,999 and
        // 60,000 fall in different minutes.
        return dateTime1 / 60000L == dateTime2 / 60000L;
    }

}
