/*
 * A GregorianCalendar that treats its value as a calendar day: the no-argument constructor
 * truncates the current moment to midnight, and after, before, equals and hashCode look only at
 * year, month and day of month. Dates and times move in and out as text through four shared static
 * patterns. parseDate, parseTime, formatDate, formatTime, formatShortTime and formatLongDate read
 * those patterns at call time, so reassigning one changes every instance. The two-string
 * constructor runs parseDate, resets the time to midnight, then runs parseTime. Most format
 * methods return an empty string when year, month and day all read zero.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarDate extends GregorianCalendar {
    public static String longDatePattern;
    public static String datePattern;
    public static String shortTimePattern;

    static {
        datePattern = "dd.MM.yyyy";
        // timePattern is declared further down without an initializer, so the value set here is
        // the one it keeps once the class is loaded.
        timePattern = "HH:mm:ss";
        shortTimePattern = "HH:mm";
        longDatePattern = "dd MMMM yyyy";
    }

    /**
     * Starts from the current moment in the default time zone. Clearing hour, minute, second and
     * millisecond leaves getTime() at that day's midnight, which formatTime shows as 00:00:00 with
     * the default pattern.
     */
    public CalendarDate() {
        super();
        set(Calendar.MINUTE, 0);
        set(Calendar.HOUR_OF_DAY, 0);
        set(Calendar.SECOND, 0);
        set(Calendar.MILLISECOND, 0);
    }

    /**
     * Copies only year, month and day, each read in the source's own time zone. The time stays at
     * the midnight set by the constructor.
     */
    public static CalendarDate fromCalendar(Calendar calendar) {
        CalendarDate date = new CalendarDate();
        date.set(YEAR, calendar.get(YEAR));
        date.set(MONTH, calendar.get(MONTH));
        date.set(DAY_OF_MONTH, calendar.get(DAY_OF_MONTH));
        return date;
    }

    /**
     * Declared after the static block that assigns it. Because this declaration has no
     * initializer, it does not overwrite that value. parseTime pads its input to the
     * eight-character form this pattern expects.
     */
    public static String timePattern;

    @Override
    public boolean after(Object when) {
        // Compares year, then month, then day, and ignores the time of day, so the same day at
        // different hours gives false. Example: equal years, with month 3 here against 2 there,
        // gives true whatever the days are. The argument is cast to Calendar.
        int day = get(Calendar.DAY_OF_MONTH);
        int month = get(Calendar.MONTH);
        int year = get(Calendar.YEAR);

        Calendar day2 = (Calendar) when;
        int di = day2.get(Calendar.DAY_OF_MONTH);
        int mi = day2.get(Calendar.MONTH);
        int yi = day2.get(Calendar.YEAR);

        if (year > yi) {
            return true;
        } else if (year == yi) {
            if (month > mi) {
                return true;
            } else if (month == mi) {
                if (day > di) {
                    return true;
                }
            }
        }

        return false;
    }

    public String formatDate() {
        int year = get(Calendar.YEAR);
        int month = get(Calendar.MONTH);
        int day = get(Calendar.DAY_OF_MONTH);
        // A zero year, month and day counts as "no date" and yields an empty string instead of
        // formatted text.
        if (year == 0 && month == 0 && day == 0) {
            return "";
        }

        SimpleDateFormat formatOut = new SimpleDateFormat(datePattern);
        return formatOut.format(getTime());
    }

    /**
     * Gives the same result as the no-argument constructor: a new instance at today's midnight.
     */
    public synchronized static CalendarDate create() {
        return new CalendarDate();
    }

    @Override
    public boolean before(Object when) {
        // Mirror of after, with the comparisons reversed. Together with equals, exactly one of
        // after, before and equals holds for a given argument, since all three compare the same
        // year, month and day.
        int day = get(Calendar.DAY_OF_MONTH);
        int month = get(Calendar.MONTH);
        int year = get(Calendar.YEAR);

        Calendar day2 = (Calendar) when;
        int di = day2.get(Calendar.DAY_OF_MONTH);
        int mi = day2.get(Calendar.MONTH);
        int yi = day2.get(Calendar.YEAR);

        if (year < yi) {
            return true;
        } else if (year == yi) {
            if (month < mi) {
                return true;
            } else if (month == mi) {
                if (day < di) {
                    return true;
                }
            }
        }

        return false;
    }


    public String formatDateTime() {
        // Uses a fixed pattern that is independent of the static ones. It is the same layout
        // EventDateTime.parseDateTime reads, so this text can be handed to it.
        SimpleDateFormat formatOut = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        int year = get(Calendar.YEAR);
        int month = get(Calendar.MONTH);
        int day = get(Calendar.DAY_OF_MONTH);
        if (year == 0 && month == 0 && day == 0) {
            return "";
        }

        return formatOut.format(getTime());
    }

    public String formatTime() {
        // There is no empty-date check here, unlike formatDate.
        SimpleDateFormat formatOut = new SimpleDateFormat(timePattern);
        return formatOut.format(getTime());
    }

    public String formatShortTime() {
        SimpleDateFormat formatOut = new SimpleDateFormat(shortTimePattern);
        return formatOut.format(getTime());
    }

    @Override
    public boolean equals(Object when) {
        int di = get(Calendar.DAY_OF_MONTH);
        int mi = get(Calendar.MONTH);
        int yi = get(Calendar.YEAR);

        Calendar day2 = (Calendar) when;
        int day = day2.get(Calendar.DAY_OF_MONTH);
        int month = day2.get(Calendar.MONTH);
        int year = day2.get(Calendar.YEAR);

        if (day == di && month == mi && year == yi) {
            return true;
        }

        return false;
    }

    /** From the same fields as equals, so dates equal there hash alike. */
    @Override
    public int hashCode() {
        // Example: year 10, month 1, day 5 gives (120 + 1) * 31 + 5 = 3756.
        return (get(Calendar.YEAR) * 12 + get(Calendar.MONTH)) * 31 + get(Calendar.DAY_OF_MONTH);
    }

    public String formatLongDate(Context context) {
        int year = get(Calendar.YEAR);
        int month = get(Calendar.MONTH);
        int day = get(Calendar.DAY_OF_MONTH);
        if (year == 0 && month == 0 && day == 0) {
            return "";
        }

        // longDatePattern defaults to "dd MMMM yyyy", so the month name is spelled in the default
        // locale.
        SimpleDateFormat formatOut = new SimpleDateFormat(longDatePattern);
        return formatOut.format(getTime());
    }

    public CalendarDate(String date, String time) {
        super();

        // parseDate sets year, month and day but leaves the current clock time, so the time fields
        // are cleared after it. If parseTime then fails, the value stays at midnight of the parsed
        // day. If parseDate fails, the day stays today.
        parseDate(date);
        set(Calendar.MINUTE, 0);
        set(Calendar.HOUR_OF_DAY, 0);
        set(Calendar.SECOND, 0);
        set(Calendar.MILLISECOND, 0);
        parseTime(time);
    }

    public String formatWithPattern(String pattern) {
        int year = get(Calendar.YEAR);
        int month = get(Calendar.MONTH);
        int day = get(Calendar.DAY_OF_MONTH);

        if (year == 0 && month == 0 && day == 0) {
            return "";
        }

        // The SimpleDateFormat is built on each call from the caller's pattern, with the same
        // empty-date rule as formatDate.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(getTime());
    }

    public int getDay() {
        return get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return get(Calendar.HOUR_OF_DAY);
    }

    public int getMonth() {
        // Zero-based, as in Calendar: January is 0.
        return get(Calendar.MONTH);
    }

    public int getMinute() {
        return get(Calendar.MINUTE);
    }

    public int getYear() {
        return get(Calendar.YEAR);
    }

    public void parseDate(String dateString) {
        // Parses with datePattern. It then reads day, month and year back as text through
        // Android's DateFormat and sets them, turning MM 01 to 12 into Calendar's 0 to 11. The
        // time fields are left as they were. Any failure is swallowed and leaves the calendar
        // unchanged.
        SimpleDateFormat formatter = new SimpleDateFormat(datePattern);

        try {
            Date date = formatter.parse(dateString);
            String sday = (String) DateFormat.format("dd", date);
            String smonth = (String) DateFormat.format("MM", date);
            String syear = (String) DateFormat.format("yyyy", date);
            set(Integer.valueOf(syear), Integer.valueOf(smonth) - 1, Integer.valueOf(sday));

        } catch (Exception e) {
        }
    }

    public void parseTime(String timeString) {
        // Null or empty input means midnight. A shorter string gets seconds appended, for example
        // "09:30" becomes "09:30:00".
        if (timeString == null || timeString.isEmpty()) {
            timeString = "00:00:00";
        }
        if (timeString.length() < 8) {
            timeString += ":00";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(timePattern);

        try {
            // Hour, minute and second are set one by one, so the date and milliseconds are kept.
            // On any failure nothing changes.
            Date date = formatter.parse(timeString);
            String sHour = (String) DateFormat.format("HH", date);
            String sMin = (String) DateFormat.format("mm", date);
            String sSec = (String) DateFormat.format("ss", date);
            set(Calendar.HOUR_OF_DAY, Integer.valueOf(sHour));
            set(Calendar.MINUTE, Integer.valueOf(sMin));
            set(Calendar.SECOND, Integer.valueOf(sSec));
        } catch (Exception e) {
        }
    }

    public boolean parseWithPattern(String value, String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        try {
            // Unlike parseDate, setTime replaces the whole instant, time of day included. Text
            // that does not parse returns false and leaves the value unchanged.
            Date date = formatter.parse(value);
            setTime(date);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        // Shows only the date through datePattern, or "" for a zero date.
        return formatDate();
    }
}
