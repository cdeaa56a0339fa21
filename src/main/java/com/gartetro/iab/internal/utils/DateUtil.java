/*
 * Turns yyyy-MM-dd strings into the millisecond bounds of whole local days and tests a consent
 * timestamp against them; the end of a day is the start of the next.
 */
package com.gartetro.iab.internal.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Compares consent timestamps with yyyy-MM-dd dates, each day counted whole in the device's time
 * zone.
 */
public class DateUtil {

    /**
     * @return true when the consent was given before the day of date.
     * @throws ParseException when date can't be read.
     */
    public static boolean compareInvalidateDateWithConsentTimestamp(String date, long timestamp) throws ParseException {
        // For a consent at noon, the same day gives false and the next day gives true.
        return timestamp < startOfDay(date);
    }

    /**
     * @return true when the consent was given from the day of startDate to the end of the day of
     * endDate; an empty bound leaves that side open.
     * @throws ParseException when a date can't be read.
     */
    public static boolean compareInvalidateDateWithConsentTimestamp(String startDate, String endDate, long timestamp) throws ParseException {
        boolean afterStart = startDate.isEmpty() || timestamp >= startOfDay(startDate);
        boolean beforeEnd = endDate.isEmpty() || timestamp < endOfDay(endDate);
        return afterStart && beforeEnd;
    }

    private static long startOfDay(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over; the result is local midnight.
        format.setLenient(false);
        return format.parse(date).getTime();
    }

    private static long endOfDay(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startOfDay(date));
        // Adding one calendar day, rather than a fixed 86400000 ms, keeps the bound right on days
        // that daylight saving makes 23 or 25 hours long.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }
}
