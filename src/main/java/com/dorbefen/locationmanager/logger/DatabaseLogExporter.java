/*
 * Reads the logback event tables of the log database file and turns them into one text report, or
 * empties those tables. exportLogs makes two passes while holding a lock on the opened database:
 * it first joins every exception trace line into one string per event id, then walks the event
 * rows and hands each row, with that map, to formatEvent, which builds one report line. clearLogs
 * deletes the event rows and, when that delete reports a non-negative count, the exception and
 * property rows too. Both public methods get their own handle from openDatabase and close it once
 * their work is done.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Exports and clears the log database.
 */
public class DatabaseLogExporter {
    private static final String primaryText = Codec$TSLog.decode(StringDecoder.decrypt(""));
    private static final String secondaryText = Codec$TSLog.decode(StringDecoder.decrypt(""));

    /**
     * Shared by every formatEvent call and configured once in the static block below.
     */
    private static SimpleDateFormat dateFormatter;

    /**
     * Maps logback's table and column enums to the real names used both in the queries and in the
     * cursor column lookups.
     */
    private static DefaultDBNameResolver nameResolver = new DefaultDBNameResolver();

    /**
     * Projection for the event query; formatEvent finds each column by name, so the order here
     * does not matter to it.
     */
    private static final String[] eventColumns = new String[] {
            ColumnName.EVENT_ID.toString(),
            ColumnName.TIMESTMP.toString(),
            ColumnName.LEVEL_STRING.toString(),
            ColumnName.CALLER_CLASS.toString(),
            ColumnName.CALLER_METHOD.toString(),
            ColumnName.FORMATTED_MESSAGE.toString()
    };

    static {
        // English locale keeps month and day names independent of the device locale, and the
        // default time zone shows stored timestamps in device local time.
        dateFormatter = new SimpleDateFormat(Codec$TSLog.decode(StringDecoder.decrypt("")), Locale.ENGLISH);
        dateFormatter.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Get entire log database as a String.
     *
     * @return logs, or null if error
     */
    public static String exportLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        // A handle that did not open makes the export report failure with null rather than an
        // empty report.
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(Codec$TSLog.decode(StringDecoder.decrypt(""))));
            return null;
        }

        Cursor c = null;
        // Reused twice: first to collect the trace lines of one event, then, after being cleared,
        // to build the whole report.
        StringBuffer stacktrace = new StringBuffer();
        synchronized (db) {
            try {
                // return a cursor over all exception events
                // we will put the full stack trace together for an event as a single string
                // so that we can process an exception event using a single row
                c = db.query(false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                        null, null, null, null, null,
                        ColumnName.EVENT_ID + Codec$TSLog.decode(StringDecoder.decrypt("")), null);

                Map<Long, String> stackTraceMap = new HashMap<Long, String>();

                // Zero marks that no exception row has been read yet, so the first row never
                // flushes an empty trace.
                long previousEventId = 0;
                while (c.moveToNext()) {
                    // Rows of one event must be adjacent, which the order argument built on the
                    // event id column provides; e.g. rows (5,a),(5,b),(7,c) store 5 as a and b
                    // joined, then 7 as c after the loop.
                    long eventId = c.getInt(0);

                    if (previousEventId != 0 && eventId != previousEventId) {
                        stackTraceMap.put(previousEventId, stacktrace.toString());
                        stacktrace.setLength(0);
                    }

                    String raw = c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.TRACE_LINE)));
                    stacktrace.append(raw + Codec$TSLog.decode(StringDecoder.decrypt("")));
                    previousEventId = eventId;
                }

                // Flushes the last group, which the loop never reaches; skipped when the table had
                // no rows.
                if (previousEventId != 0) {
                    stackTraceMap.put(previousEventId, stacktrace.toString());
                }

                // Emptied here so the report does not start with the last event's trace.
                stacktrace.setLength(0);
                c.close();

                //Merge event Data
                c = db.query(false,
                        nameResolver.getTableName(TableName.LOGGING_EVENT),
                        eventColumns,
                        null, null, null, null,
                        ColumnName.EVENT_ID + Codec$TSLog.decode(StringDecoder.decrypt("")), null);

                while (c.moveToNext()) {
                    // Each event row becomes one formatted line, with its joined trace attached
                    // when the map holds its id.
                    stacktrace.append(formatEvent(c, stackTraceMap));
                }

                c.close();

            } finally {
                // close the cursor
                if (c != null && !c.isClosed()) {
                    // Reached when a query or cursor read threw before the normal close, so no
                    // cursor is left open.
                    c.close();
                }

                // close the DB
                db.close();
            }

            // The report lives only in memory, so returning it after the finally block has closed
            // the database is fine.
            return stacktrace.toString();
        }
    }

    /**
     * Clear the entire log database.
     *
     * @return true if successful, false on error
     */
    public static boolean clearLogs() {
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(Codec$TSLog.decode(StringDecoder.decrypt(""))));
            return false;
        }

        int rowsAffected;
        //Delete event data
        synchronized (db) {
            // Event rows are removed first; their count decides whether the dependent exception
            // and property tables are cleared as well.
            rowsAffected = db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT), null, null);
            if (rowsAffected >= 0) {
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null, null);
                db.delete(nameResolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null, null);
                TSLog.logger.info(TSLog.ok(Codec$TSLog.decode(StringDecoder.decrypt(""))));
            } else {
                TSLog.logger.error(TSLog.error(Codec$TSLog.decode(StringDecoder.decrypt(""))));
            }
        }

        // Closed outside the lock, after both the success and the error branch have been logged.
        db.close();
        return rowsAffected >= 0;
    }


    private static String formatEvent(Cursor c, Map<Long, String> stackTraceMap) {
        StringBuffer logLine = new StringBuffer(1024);

        try {
            // Read as an int and widened to long; autoboxing turns it into a Long equal to the
            // keys stored by exportLogs.
            long eventId = c.getInt(c.getColumnIndex(nameResolver.getColumnName(ColumnName.EVENT_ID)));
            // DateFormat.format given a Long treats it as milliseconds since the epoch.
            logLine.append(dateFormatter.format(c.getLong(c.getColumnIndex(nameResolver.getColumnName(ColumnName.TIMESTMP)))))
                    .append(Codec$TSLog.decode(StringDecoder.decrypt("")));
            logLine.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.LEVEL_STRING))))
                    .append(Codec$TSLog.decode(StringDecoder.decrypt("")));

            logLine.append(Codec$TSLog.decode(StringDecoder.decrypt("")));

            String callerClassName = c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_CLASS)));

            // Keep only the last component of the caller class
            String[] components = callerClassName.split(Codec$TSLog.decode(StringDecoder.decrypt("")));
            // When the split yields no components, no class name is appended and the line goes on
            // with the method.
            if (components.length > 0) {
                logLine.append(components[components.length - 1]);

            }

            logLine.append(Codec$TSLog.decode(StringDecoder.decrypt("")));
            logLine.append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.CALLER_METHOD))));

            logLine.append(Codec$TSLog.decode(StringDecoder.decrypt("")))
                    .append(c.getString(c.getColumnIndex(nameResolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));
            if (stackTraceMap.containsKey(eventId)) {
                logLine.append(Codec$TSLog.decode(StringDecoder.decrypt(""))).append(stackTraceMap.get(eventId));
            }

        } catch (IllegalStateException ex) {
            // A failing cursor read does not abort the whole export: the line keeps what was
            // already appended plus an error note with the exception message.
            ex.printStackTrace();
            logLine.append(TSLog.error(Codec$TSLog.decode(StringDecoder.decrypt("")) + ex.getMessage()));
        }

        // The terminator is appended on both the normal and the error path, so every event ends
        // its line the same way.
        logLine.append(Codec$TSLog.decode(StringDecoder.decrypt("")));
        return logLine.toString();
    }

    /**
     * The flag decides read-only access for export and read-write access for clearing; the file
     * path comes from TSLog.
     */
    private static SQLiteDatabase openDatabase(int openFlag) {
        // open the log database file
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null, openFlag);
    }
}
