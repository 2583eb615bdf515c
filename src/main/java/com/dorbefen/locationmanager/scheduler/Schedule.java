/*
 * Turns a schedule string into a list of day numbers plus a start and end time of day. The
 * constructor runs parse, which splits the string into a day part and a time part, reads the days
 * as an inclusive range or a list, and reads two times with the shared timeFormat. Callers use
 * alignDate to put both times on a real date, and containsDay to test a day.
 */
package com.dorbefen.locationmanager.scheduler;

import com.dorbefen.locationmanager.logger.TSLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Schedule {
    /**
     * Static, so every Schedule shares this one formatter for parsing and for toString.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")));

    public Calendar startTime;
    public Calendar endTime;

    private List<Integer> days = new ArrayList<Integer>();

    public Schedule(String schedule) throws ParseException {
        parse(schedule);
    }

    /**
     * Copies the year and day of year of alignTo onto both times and keeps their time of day; for
     * example, start 22:00 and end 06:00 aligned to day 100 leave end before start, so end moves
     * to day 101.
     */
    public void alignDate(Calendar alignTo) {
        startTime.set(Calendar.DAY_OF_YEAR, alignTo.get(Calendar.DAY_OF_YEAR));
        startTime.set(Calendar.YEAR, alignTo.get(Calendar.YEAR));

        endTime.set(Calendar.DAY_OF_YEAR, alignTo.get(Calendar.DAY_OF_YEAR));
        endTime.set(Calendar.YEAR, alignTo.get(Calendar.YEAR));

        if (endTime.before(startTime)) {
            // The end time falls on the following day.
            endTime.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    private void parse(String schedule) throws ParseException {
        String[] parts = schedule.split(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")));

        // In the range form, from 2 to 4 adds 2, 3 and 4, and a from greater than to adds nothing.
        if (parts[0].contains(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")))) {
            String[] rangeString = parts[0].split(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")));
            Integer from = Integer.parseInt(rangeString[0]);
            Integer to = Integer.parseInt(rangeString[1]);

            for (int day = from; day <= to; day++) {
                days.add(day);
            }
        } else {
            String[] rangeString = parts[0].split(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")));

            for (int i = 0; i < rangeString.length; i++) {
                days.add(Integer.parseInt(rangeString[i]));
            }
        }

        // parts[1] must split into two times; if a time can't be read, the raw time part is logged
        // and the ParseException is rethrown to the constructor's caller.
        String[] timeRange = parts[1].split(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")));
        try {
            startTime = Calendar.getInstance(Locale.US);
            startTime.setTime(timeFormat.parse(timeRange[0]));

            endTime = Calendar.getInstance(Locale.US);
            endTime.setTime(timeFormat.parse(timeRange[1]));
        } catch (ParseException e) {
            TSLog.logger.error(TSLog.error(TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")) + parts[1]), e);
            throw e;
        }
    }

    public Boolean containsDay(int day) {
        return days.contains(day);
    }

    @Override
    public String toString() {
        return TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")) + timeFormat.format(startTime.getTime()) + TSScheduleManager.decrypt(TSScheduleManager.decryptFallback(""))
                + timeFormat.format(endTime.getTime()) + TSScheduleManager.decrypt(TSScheduleManager.decryptFallback("")) + days
                + TSScheduleManager.decrypt(TSScheduleManager.decryptFallback(""));
    }
}
