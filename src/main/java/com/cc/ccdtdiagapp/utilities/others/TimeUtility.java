package com.cc.ccdtdiagapp.utilities.others;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time conversions for the write, settings and ECU pages. The vehicle keeps its clock as days
 * since 1984-01-01 plus milliseconds into the (UTC) day, and the off-peak charging times as
 * milliseconds into the UTC day. Zones are IANA ids such as "UTC" or "America/New_York".
 * Date-times are "yyyy:MM:dd:HH:mm:ss" as the date picker gives them, clock times "HH:mm".
 */
public final class TimeUtility {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private TimeUtility() {
    }

    /**
     * Whole days from startDate to endDate, counted on the device's wall clock, which is how the
     * caller parses both dates.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        TimeZone zone = TimeZone.getDefault();
        long start = startDate.getTime() + zone.getOffset(startDate.getTime());
        long end = endDate.getTime() + zone.getOffset(endDate.getTime());
        return (end - start) / DAY_MS;
    }

    /**
     * Drops the " Sec" unit, e.g. "5000 Sec" gives "5000".
     */
    public static String removeSecUnit(String value) {
        return value.replace("Sec", "").trim();
    }

    /**
     * Converts a "yyyy:MM:dd:HH:mm:ss" date-time read in fromZone to toZone, as
     * "yyyy:MM:dd:HH:mm:ss.SSS". Returns "" when the text cannot be parsed.
     */
    public static String SelectedZoneDateandTimeToUTCTime(String dateandTime, String fromZone, String toZone) {
        SimpleDateFormat input = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss", Locale.US);
        input.setTimeZone(TimeZone.getTimeZone(fromZone));
        SimpleDateFormat output = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss.SSS", Locale.US);
        output.setTimeZone(TimeZone.getTimeZone(toZone));
        try {
            return output.format(input.parse(dateandTime));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Converts an "HH:mm" clock time of today in fromZone to the "HH:mm" of the same moment in
     * toZone. Returns "" when the text cannot be parsed.
     */
    public static String SelectedZoneTimeToUTCTime(String time, String fromZone, String toZone) {
        SimpleDateFormat today = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
        today.setTimeZone(TimeZone.getTimeZone(fromZone));
        SimpleDateFormat input = new SimpleDateFormat("yyyy:MM:dd HH:mm", Locale.US);
        input.setTimeZone(TimeZone.getTimeZone(fromZone));
        SimpleDateFormat output = new SimpleDateFormat("HH:mm", Locale.US);
        output.setTimeZone(TimeZone.getTimeZone(toZone));
        try {
            return output.format(input.parse(today.format(new Date()) + " " + time));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Milliseconds into the day of an "HH:mm" clock time, e.g. "01:30" gives 5400000.
     */
    public static long TimeToLong(String time) {
        String[] parts = time.trim().split(":");
        return (Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 * 1000;
    }

    /**
     * The number at the start of a decoded value, without its unit, e.g. "5400000 Ms" gives
     * 5400000.
     */
    public static long StringMilliSecondsToLong(String value) {
        String number = value.trim();
        if (number.contains(" "))
            number = number.substring(0, number.indexOf(" "));
        return (long) Double.parseDouble(number);
    }

    /**
     * The "HH:mm" shown in zone for a time given as milliseconds into the UTC day. Today's date is
     * used, so the zone's current daylight saving applies.
     */
    public static String timeFromZone(long millisOfDay, String zone) {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeInMillis(calendar.getTimeInMillis() + millisOfDay);
        SimpleDateFormat output = new SimpleDateFormat("HH:mm", Locale.US);
        output.setTimeZone(TimeZone.getTimeZone(zone));
        return output.format(calendar.getTime());
    }

    /**
     * The vehicle clock (days since 1984-01-01, milliseconds into the day) as a UTC
     * "yyyy:MM:dd:HH:mm:ss".
     */
    public static String setDateandTimeSH(String days, String millis) {
        SimpleDateFormat output = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss", Locale.US);
        output.setTimeZone(UTC);
        return output.format(new Date(vehicleDayStart(days) + StringMilliSecondsToLong(millis)));
    }

    /**
     * The date of a vehicle day count, e.g. "14610" gives "2024:01:01".
     */
    public static String timeInDaysSH(String days) {
        SimpleDateFormat output = new SimpleDateFormat("yyyy:MM:dd", Locale.US);
        output.setTimeZone(UTC);
        return output.format(new Date(vehicleDayStart(days)));
    }

    /**
     * Milliseconds into the day as "HH:mm:ss", e.g. "3723000" gives "01:02:03".
     */
    public static String timeinMsSH(String millis) {
        long ms = StringMilliSecondsToLong(millis);
        return String.format(Locale.US, "%02d:%02d:%02d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60);
    }

    /**
     * UTC start of a day counted from 1984-01-01.
     */
    private static long vehicleDayStart(String days) {
        Calendar calendar = Calendar.getInstance(UTC);
        calendar.clear();
        calendar.set(1984, Calendar.JANUARY, 1);
        return calendar.getTimeInMillis() + StringMilliSecondsToLong(days) * DAY_MS;
    }
}
