package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Unlike EventDateTime and Calendar, month here is 1-based, and toDisplayDate subtracts one.
 */
public class DateFields {
    public String pattern = "";
    public int day;
    public int month;
    public int year;

    public DateFields(Context context) {
        pattern = "dd MMMM yyyy";
        day = 0;
        month = 0;
        year = 0;
    }

    /**
     * The fields are reset first, so an unparsable string leaves all zeros and toDisplayDate then
     * returns "". Returns this for chaining.
     */
    public DateFields parseDate(String dateString) {
        day = 0;
        month = 0;
        year = 0;

        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

        try {
            Date date = formatter.parse(dateString);
            String sday = (String) DateFormat.format("dd", date);
            String smonth = (String) DateFormat.format("MM", date);
            String syear = (String) DateFormat.format("yyyy", date);

            day = Integer.valueOf(sday);
            month = Integer.valueOf(smonth);
            year = Integer.valueOf(syear);

        } catch (Exception e) {
        }
        return this;
    }

    public String toDisplayDate() {

        if (year == 0 && month == 0 && day == 0) {
            return "";
        }
        Calendar calendar = new GregorianCalendar(year, month - 1, day);
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(calendar.getTime());
    }
}
