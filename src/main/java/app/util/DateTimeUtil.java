/*
 * Compares date strings in day.month.year form and time strings of the form hh:mm or hh:mm:ss by
 * reading numbers at fixed positions, and formats the current date and time. isDateTimeAfter
 * combines the two checks, and it compares times only when both date strings are exactly equal.
 * The date checks rely on a four-digit year at the end and a two-digit month before it.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.util2.NumberParser;

public class DateTimeUtil {
    /**
     * currentDate formats with this pattern, while isDateAfter assumes this layout when it parses;
     * changing one affects the other.
     */
    public static String dateFormat = "dd.MM.yyyy";

    // returns true if first is after second
    // assumes dates are valid, e.g. MM: 01-12; DD: 01-31
    private static boolean isDateAfter(String first, String second) {
        // Empty or non-numeric dates are replaced by a fixed early date, so they sort before any
        // real date.
        if (first.isEmpty())
            first = "1.01.1900";
        if (!isNumericDate(first))
            first = "1.01.1900";
        if (second.isEmpty())
            second = "1.01.1900";
        if (!isNumericDate(second))
            second = "1.01.1900";
        try {
            // For "5.03.2024", which has length 9, the year is substring(5) = "2024", the month is
            // substring(2, 4) = "03" and the day is substring(0, 1) = "5". A string too short for
            // these positions throws, and the exception makes the result false.
            int y1 = NumberParser.parseIntSafe(first.substring(first.length() - 4));
            int y2 = NumberParser.parseIntSafe(second.substring(second.length() - 4));
            if (y1 > y2)
                return true;
            else if (y1 == y2) {
                int m1 = NumberParser.parseIntSafe(first.substring(first.length() - 7, first.length() - 5));
                int m2 = NumberParser.parseIntSafe(second.substring(second.length() - 7, second.length() - 5));
                if (m1 > m2)
                    return true;
                else if (m1 == m2) {
                    int d1 = NumberParser.parseIntSafe(first.substring(0, first.length() - 8).replace(".", ""));
                    int d2 = NumberParser.parseIntSafe(second.substring(0, second.length() - 8).replace(".", ""));
                    if (d1 > d2)
                        return true;
                }
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    // returns true if date:time1 is after date:time2
    public static boolean isDateTimeAfter(String date1, String date2, String time1, String time2) {
        if (isDateAfter(date1, date2)) {
            return true;
        }
        else if (date1.equals(date2)) {
            if (isTimeAfter(time1, time2))
                return true;
        }
        return false;
    }

    public static String currentDate() {
        Calendar c = GregorianCalendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        return df.format(c.getTime());
    }

    public static String currentTime() {
        Calendar c = GregorianCalendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        return df.format(c.getTime());
    }

    public static String toHourMinute(String time) {
        if (time.isEmpty())
            time = "00:00:00";
        // "09:30" becomes "09:30:00"; only the first five characters are kept.
        if (time.length() < 8)
            time += ":00";
        return time.substring(0, 5);
    }

    // returns true if t1 is after t2
    // assumes hh:mm or hh:mm:ss
    public static boolean isTimeAfter(String t1, String t2) {
        if (t1.isEmpty())
            t1 = "00:00:00";
        // Each time is padded to hh:mm:ss, then hours, minutes and seconds are read at positions
        // 0-2, 3-5 and 6-8. For example, "08:15" against "08:14:59" has equal hours and 15 > 14
        // minutes, so the result is true.
        if (t1.length() < 8)
            t1 += ":00";
        if (t2.isEmpty())
            t2 = "00:00:00";
        if (t2.length() < 8)
            t2 += ":00";

        try {
            int h1 = NumberParser.parseIntSafe(t1.substring(0, 2));
            int h2 = NumberParser.parseIntSafe(t2.substring(0, 2));
            if (h1 > h2)
                return true;
            else if (h1 == h2) {
                int m1 = NumberParser.parseIntSafe(t1.substring(3, 5));
                int m2 = NumberParser.parseIntSafe(t2.substring(3, 5));
                if (m1 > m2)
                    return true;
                else if (m1 == m2) {
                    int s1 = NumberParser.parseIntSafe(t1.substring(6, 8));
                    int s2 = NumberParser.parseIntSafe(t2.substring(6, 8));
                    if (s1 > s2)
                        return true;
                }
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Only digits and dots are allowed, so "12.3a.2024" is rejected. Null or blank input counts as
     * numeric.
     */
    public static boolean isNumericDate(String date) {
        if (date == null || date.trim().isEmpty()) {
            return true;
        }
        for (int i = 0; i < date.trim().length(); i++) {
            if (!Character.isDigit(date.trim().charAt(i)) && date.trim().charAt(i) != '.') {
                return false;
            }
        }
        return true;
    }
}
