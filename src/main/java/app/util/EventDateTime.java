/*
 * Holds a date and time as plain int fields, with month zero-based as in Calendar, and converts
 * them to and from epoch milliseconds and two text forms. Each text form has a matching pair.
 * parseDateTime reads what formatDateTime writes, "yyyy.MM.dd HH:mm". parseDateTimeWithPrefix
 * reads what formatWithPrefix writes: the DateFields display pattern, three spaces, then the time.
 * The context taken from App at construction only serves to build that DateFields pattern.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.belrodex.reminder.App;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EventDateTime {
    public int day;
    public int hour;
    public int minute;
    public int month;
    public int year;
    /**
     * Read only to construct a DateFields for its pattern.
     */
    private Context context;

    public EventDateTime() {
        year = 0;
        month = 0;
        day = 0;
        hour = 0;
        minute = 0;
        context = App.getContext();
    }

    public boolean fromMillis(long millis) {
        // All fields are zeroed first, so a failure leaves the empty state.
        year = 0;
        month = 0;
        day = 0;

        hour = 0;
        minute = 0;

        Date date = new Date();
        try {
            date.setTime(millis);

            // The instant is split into fields in the default time zone through Android's
            // DateFormat. Seconds and milliseconds are dropped, so a later toMillis returns the
            // instant truncated to the minute.
            String sday = (String) DateFormat.format("dd", date);
            String smonth = (String) DateFormat.format("MM", date);
            String syear = (String) DateFormat.format("yyyy", date);


            String sHour = (String) DateFormat.format("HH", date);
            String sMin = (String) DateFormat.format("mm", date);


            year = Integer.valueOf(syear);
            month = Integer.valueOf(smonth) - 1;
            day = Integer.valueOf(sday);

            hour = Integer.valueOf(sHour);
            minute = Integer.valueOf(sMin);


            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public boolean parseDateTime(String value) {
        // On a parse failure the fields keep their previous values and false is returned.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        try {
            Date date = formatter.parse(value);
            String syear = (String) DateFormat.format("yyyy", date);
            String smonth = (String) DateFormat.format("MM", date);
            String sday = (String) DateFormat.format("dd", date);

            String sHour = (String) DateFormat.format("HH", date);
            String sMin = (String) DateFormat.format("mm", date);


            year = Integer.valueOf(syear);
            month = Integer.valueOf(smonth) - 1;
            day = Integer.valueOf(sday);

            hour = Integer.valueOf(sHour);
            minute = Integer.valueOf(sMin);

            // годы до 1970 сдвигаются на 100 лет вперёд
            if (year != 0 && year < 1970) {
                // Example: a parsed year of 1950 is stored as 2050; years of 1970 and later are
                // kept as they are.
                year += 100;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean parseDateTimeWithPrefix(String value) {
        // With the default DateFields pattern this is "dd MMMM yyyy   HH:mm". The month name
        // follows the default locale, so text written under one locale may not parse under
        // another.
        SimpleDateFormat formatter = new SimpleDateFormat(new DateFields(context).pattern + "   HH:mm");
        try {
            Date date = formatter.parse(value);
            String syear = (String) DateFormat.format("yyyy", date);
            String smonth = (String) DateFormat.format("MM", date);
            String sday = (String) DateFormat.format("dd", date);

            String sHour = (String) DateFormat.format("HH", date);
            String sMin = (String) DateFormat.format("mm", date);


            year = Integer.valueOf(syear);
            month = Integer.valueOf(smonth) - 1;
            day = Integer.valueOf(sday);

            hour = Integer.valueOf(sHour);
            minute = Integer.valueOf(sMin);

            // годы до 1970 сдвигаются на 100 лет вперёд
            if (year != 0 && year < 1970) {
                year += 100;
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public long toMillis() {
        Calendar calendar = new GregorianCalendar();
        // Resolves the fields in the default time zone, with seconds set to zero and milliseconds
        // cleared on the next line.
        calendar.set(year, month, day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    public String formatDateTime() {
        SimpleDateFormat formatOut = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        int year = this.year;
        int month = this.month;
        int day = this.day;
        // A zero year, month and day means no date, and an empty string is returned.
        if (year == 0 && month == 0 && day == 0) {
            return "";
        }

        Calendar calendar = new GregorianCalendar(this.year, this.month, this.day, this.hour, this.minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return formatOut.format(calendar.getTime());
    }

    public String formatWithPattern(String pattern) {

        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        int year = this.year;
        int month = this.month;
        int day = this.day;

        if (year == 0 && month == 0 && day == 0) {
            return "";
        }
        // The five-argument constructor sets the seconds to zero.
        Calendar calendar = new GregorianCalendar(this.year, this.month, this.day, this.hour, this.minute);
        return formatter.format(calendar.getTime());
    }

    public String formatWithPrefix() {
        // Same layout that parseDateTimeWithPrefix parses back into the fields.
        SimpleDateFormat formatOut = new SimpleDateFormat(new DateFields(context).pattern + "   HH:mm");
        int year = this.year;
        int month = this.month;
        int day = this.day;
        if (year == 0 && month == 0 && day == 0) {
            return "";
        }

        Calendar calendar = new GregorianCalendar(this.year, this.month, this.day, this.hour, this.minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return formatOut.format(calendar.getTime());
    }
}
