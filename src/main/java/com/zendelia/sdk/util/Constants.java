/*
 * Holds shared string and int values: the SDK mode and logging tag, calendar event field names,
 * MRAID and Android event status values, the JSON keys and frequency names of a recurrence
 * description, and HTML or script markers used to build the MRAID environment. The recurrence keys
 * are the ones CalendarParser looks up when it builds recurrence parts.
 */
package com.zendelia.sdk.util;

import android.annotation.SuppressLint;

/**
 * App-wide constants
 */
@SuppressLint("InlinedApi")
public final class Constants {

    // SDK version
    public static final String SDK_VERSION = "2.1";

    /**
     * ENVIRONMENT
     */
    public static final String DEV_MODE = "prod";

    /**
     * REQUEST TYPES
     */
    public static final String REQUEST_TARGETING = "targeting";

    /**
     *  Logging
     */
    public final static String DEBUG_TAG = "YMNSDK";

    /**
     * Timeout for retrying requests.
     */
    public static final int RETRY_TIMEOUT = 1;

    /**
     * Calendar Event keys / values
     */
    public static final String EVENT_TITLE = "title";
    public static final String EVENT_DESCRIPTION = "description";
    public static final String EVENT_LOCATION = "eventLocation";
    public static final String EVENT_START = "beginTime";
    public static final String EVENT_END = "endTime";
    public static final String EVENT_STATUS = "eventStatus";
    public static final String EVENT_RRULE = "rrule";
    /* MRAID 2.0 statuses */
    public static final String EVENT_STATUS_MRAID_PENDING = "pending";
    /**
     * MRAID status strings; the Android status ints below are separate values and have no entry
     * for "pending".
     */
    public static final String EVENT_STATUS_MRAID_TENTATIVE = "tentative";
    public static final String EVENT_STATUS_MRAID_CONFIRMED = "confirmed";
    public static final String EVENT_STATUS_MRAID_CANCELLED = "cancelled";
    /* Android statuses */
    public static final int EVENT_STATUS_ANDROID_TENTATIVE = 0;
    public static final int EVENT_STATUS_ANDROID_CONFIRMED = 1;
    public static final int EVENT_STATUS_ANDROID_CANCELED = 2;

    /**
     * Calendar Event recurrence keys / values
     */
    /* Recurrence Keys */
    public static final String EVENT_RECURRENCE_KEY_FREQUENCY = "frequency";
    /**
     * The value under this key is parsed by CalendarParser.parseDate and written as UNTIL.
     */
    public static final String EVENT_RECURRENCE_KEY_EXPIRES = "expires";
    /**
     * The arrays under the daysInMonth, daysInYear and monthsInYear keys are written as comma
     * lists after BYMONTHDAY, BYYEARDAY and BYMONTH.
     */
    public static final String EVENT_RECURRENCE_KEY_DAYSINMONTH = "daysInMonth";
    /**
     * Entries are day numbers from 0 to 6, rendered through CalendarParser's day codes, for
     * example 1 gives "MO".
     */
    public static final String EVENT_RECURRENCE_KEY_DAYSINWEEK = "daysInWeek";
    public static final String EVENT_RECURRENCE_KEY_DAYSINYEAR = "daysInYear";
    public static final String EVENT_RECURRENCE_KEY_EXCEPTIONDATES = "exceptionDates";
    public static final String EVENT_RECURRENCE_KEY_INTERVAL = "interval";
    public static final String EVENT_RECURRENCE_KEY_MONTHINYEAR = "monthsInYear";
    public static final String EVENT_RECURRENCE_KEY_NUMBEROFOCCURRENCES = "numberOfOccurrences";
    public static final String EVENT_RECURRENCE_KEY_WEEKINMONTH = "weeksInMonth";
    /* Recurrence frequencies */
    public static final String EVENT_RECURRENCE_FREQUENCY_DAILY = "daily";
    public static final String EVENT_RECURRENCE_FREQUENCY_WEEKLY = "weekly";
    public static final String EVENT_RECURRENCE_FREQUENCY_MONTHLY = "monthly";
    public static final String EVENT_RECURRENCE_FREQUENCY_YEARLY = "yearly";

    /** Minimum allowed autorefresh interval. */
    public static final int AUTOREFRESH_MIN_INTERVAL = 8;

    /* Placeholders used to create the MRAID environment */
    public static final String TAG_SCRIPT_OPENING = "<script type=\"text/javascript\">";
    public static final String TAG_SCRIPT_CLOSING = "</script>";
    public static final String TAG_BODY_CLOSING = "</body>";
    /**
     * Written as a JavaScript block comment, so it has no effect if it stays in a script.
     */
    public static final String MRAID_INITSCRIPT_MARKER = "/** insert MRAID init script calls here */";

    /** Private constructor */
    private Constants() {}
    
}
