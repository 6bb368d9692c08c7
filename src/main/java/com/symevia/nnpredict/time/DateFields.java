/*
 * Mutable holder of calendar fields, with month counted from 1, as toMillis shows by subtracting
 * one. second has no setter and no constructor sets it, so it stays 0.
 */
package com.symevia.nnpredict.time;

import java.util.Calendar;
import java.util.Locale;

/**
 * Calendar fields of a point in time; 0 means not set.
 */
public class DateFields {
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;

    public DateFields() {
    }

    public DateFields(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getSecond() {
        return second;
    }

    /**
     * For example "2026-12-13 15:00:00".
     */
    public String format() {
        // Locale.US keeps ASCII digits whatever the default locale is; a new instance prints as
        // 0000-00-00 00:00:00.
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }

    /**
     * The fields read in the device's time zone.
     */
    public long toMillis() {
        Calendar calendar = Calendar.getInstance();
        // clear drops the current time's milliseconds, and the default lenient Calendar rolls
        // unset fields, so month 0 and day 0 move back into the previous year.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }
}
