/*
 * Converts a JSON recurrence description into semicolon-separated iCalendar recurrence parts such
 * as FREQ, INTERVAL, BYDAY and UNTIL. Each part is read on its own, and keys that are absent are
 * skipped. The expiry value goes through parseDate, which turns a timestamp with a trailing signed
 * HH:mm offset into a Date, before being formatted as the UNTIL value.
 */
package com.zendelia.sdk.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar event parsing
 */
public final class CalendarParser {

    /** Private constructor */
    private CalendarParser() {}

    /**
     * Indexed by day number, so 0 gives "SU" and 6 gives "SA".
     */
    private final static String[] DAY_CODES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    /**
     * Reads the input as a timestamp, then a one-character sign, then five characters of offset
     * parsed as HH:mm. Strings shorter than six characters throw StringIndexOutOfBoundsException.
     * The wall time is shifted by the offset's hours and minutes and then by the default zone's
     * offset at that time, daylight saving included. Example: 10:00 with sign '+' and offset 05:30
     * gives 04:30 UTC.
     */
    public static Date parseDate(String datestring) throws ParseException {
        // Splits from the end, so "2014-03-01T10:00+05:30" (length 22) gives idx 17, timestamp
        // "2014-03-01T10:00", sign '+' and offset "05:30".
        int idx = datestring.length() - 5;
        String timestamp = datestring.substring(0, idx - 1);
        char signindicator = datestring.charAt(idx - 1);
        String timeoffset = datestring.substring(idx);
        DateFormat fmt_dhm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        DateFormat fmt_dhms = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        DateFormat fmt_sdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat fmt_sdhm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        DateFormat fmt = new SimpleDateFormat("HH:mm");
        Date d = null;
        // Formats with seconds come first: parse(String) may stop before the end of the input, so
        // a minutes-only format would accept "…T10:00:15" and drop the seconds.
        DateFormat[] formats = new DateFormat[] { fmt_dhms, fmt_dhm, fmt_sdhms, fmt_sdhm };
        for (int i = 0; i < formats.length; i++) {
            try {
                d = formats[i].parse(timestamp);
                break;
            } catch (ParseException pe) {
                // Only the last format's failure is rethrown; earlier failures just move on to the
                // next format.
                if (i == formats.length - 1) {
                    throw(pe);
                }
            }
        }
        // Only the hour and minute fields of this Date are read back, so its date part does not
        // matter; "05:30" gives hours 5 and minutes 30.
        Date off = fmt.parse(timeoffset);
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        Calendar offcal = Calendar.getInstance();
        offcal.setTime(off);
        // '+' subtracts the offset; any other character adds it.
        int offsetindicator = (signindicator == '+') ? -1 : 1;
        int hoursoff = offsetindicator * offcal.get(Calendar.HOUR_OF_DAY);
        cal.add(Calendar.HOUR_OF_DAY, hoursoff);
        cal.add(Calendar.MINUTE, offsetindicator * offcal.get(Calendar.MINUTE));
        return new Date(cal.getTimeInMillis() + cal.getTimeZone().getOffset(d.getTime()));
    }

    /**
     * Returns null if the input is not a JSON object. Parts always appear in the order FREQ,
     * INTERVAL, BYMONTHDAY, BYDAY, BYYEARDAY, UNTIL, BYMONTH, for example
     * {"frequency":"weekly","interval":2,"daysInWeek":[1,3]} gives
     * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE".
     */
    public static String convertRecurrence(String recurrence) throws ParseException {
        JSONObject obj;
        try {
            obj = Util.parseJSONString(recurrence);
            String output = "";
            try {
                String freq = obj.getString(Constants.EVENT_RECURRENCE_KEY_FREQUENCY);
                output += "FREQ=" + freq.toUpperCase();
            } catch (JSONException e) {}
            try {
                int interval = obj.getInt(Constants.EVENT_RECURRENCE_KEY_INTERVAL);
                // A separator is added only when something is already written, so the output never
                // starts with ';'.
                if (!output.equals("")) {
                    output += ";";
                }
                output += "INTERVAL=" + interval;
            } catch (JSONException e) {}
            String dayinmonth = formatIntList(obj, Constants.EVENT_RECURRENCE_KEY_DAYSINMONTH, "BYMONTHDAY");
            if (!dayinmonth.equals("")) {
                if (!output.equals("")) {
                    output += ";";
                }
                output += dayinmonth;
            }
            try {
                JSONArray daysInWeek = obj.getJSONArray(Constants.EVENT_RECURRENCE_KEY_DAYSINWEEK);
                if (!output.equals("")) {
                    output += ";";
                }
                output += "BYDAY=";
                for (int i = 0; i < daysInWeek.length(); i++) {
                    if (i > 0) {
                        output += ",";
                    }
                    int day = daysInWeek.getInt(i);
                    output += (day >= 0 && day <= 6) ? DAY_CODES[day] : null;
                }
            } catch (JSONException e) {}
            String dayinyear = formatIntList(obj, Constants.EVENT_RECURRENCE_KEY_DAYSINYEAR, "BYYEARDAY");
            if (!dayinyear.equals("")) {
                if (!output.equals("")) {
                    output += ";";
                }
                output += dayinyear;
            }
            // A ParseException from the expiry date is not caught here and reaches the caller.
            try {
                String dt = obj.getString(Constants.EVENT_RECURRENCE_KEY_EXPIRES);
                if (!output.equals("")) {
                    output += ";";
                }
                output += "UNTIL=";
                Date date = CalendarParser.parseDate(dt);
                // Formats in the default time zone, with no zone suffix.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                output += fmt.format(date);
            } catch (JSONException e) {}
            String monthinyear = formatIntList(obj, Constants.EVENT_RECURRENCE_KEY_MONTHINYEAR, "BYMONTH");
            if (!monthinyear.equals("")) {
                if (!output.equals("")) {
                    output += ";";
                }
                output += monthinyear;
            }
            return output;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns "" when the key is missing or is not an array, and the caller then adds nothing; an
     * empty array gives just "PREFIX=", which is not empty, so the caller appends it.
     */
    private static String formatIntList(JSONObject obj, String key, String prefix) {
        String output = "";
        try {
            JSONArray arr = obj.getJSONArray(key);
            output += prefix + "=";
            for (int i = 0; i < arr.length(); i++) {
                if (i > 0) {
                    output += ",";
                }
                output += arr.getInt(i);
            }
        } catch (JSONException e) {}
        return output;
    }

}
