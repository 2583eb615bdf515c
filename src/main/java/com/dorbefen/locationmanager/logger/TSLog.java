/*
 * Sets up, once when the class loads, a logback logger named after the library's package that
 * writes through an SQLite appender at DEBUG level, and exposes it as logger. setLogLevel changes
 * that threshold later, and the string helpers build the boxed headers, rows and emoji-prefixed
 * lines that callers pass to it.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.SQLiteAppender;

/**
 * The library's logger. Its events also go to an SQLite log database (logback-android's
 * SQLiteAppender), which DatabaseLogExporter reads back. The helpers format the lines that callers
 * log.
 */
public class TSLog {
    /**
     * Border drawn above and below the title in header.
     */
    private static final String LINE = "═══════════════════════════════════════════════════════";
    /**
     * Indexed by setLogLevel, so a level must lie in 0 to 5; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Level[] LEVELS = { Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE };

    /**
     * Named after the package, not the class; the casts below require logback to be the SLF4J
     * binding.
     */
    public static final Logger logger = LoggerFactory.getLogger(TSLog.class.getPackage().getName());
    private static final SQLiteAppender appender = new SQLiteAppender();

    static {
        // The appender gets the logback context before start(), since a logback appender needs its
        // context to start.
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.start();
        ch.qos.logback.classic.Logger classicLogger = (ch.qos.logback.classic.Logger) logger;
        classicLogger.addAppender(appender);
        // DEBUG until setLogLevel is called; TRACE events are dropped at this level.
        classicLogger.setLevel(Level.DEBUG);
    }

    public static File getDatabaseFile() {
        // Resolves the appender's configured filename to the database file it writes.
        return appender.getDatabaseFile(appender.getFilename());
    }

    // 0 silences the logger; 1 to 5 log errors, warnings, info, debug and trace upwards.
    public static void setLogLevel(int level) {
        ((ch.qos.logback.classic.Logger) logger).setLevel(LEVELS[level]);
    }

    public static String header(String message) {
        // header("Settings") gives a leading newline, a top border, the row "║ Settings" and a
        // middle border, each line ending in a newline.
        return "\n╔" + LINE + "\n║ " + message + "\n╠" + LINE + "\n";
    }

    public static String boxRow(String message) {
        // One boxed row, newline-terminated, for use after header.
        return "║ " + message + "\n";
    }

    /**
     * Each helper prefixes its message with an emoji and two spaces and logs nothing itself.
     */
    public static String info(String message) { return "ℹ️  " + message; }
    public static String notice(String message) { return "🔵  " + message; }
    public static String ok(String message) { return "✅  " + message; }
    public static String warn(String message) { return "⚠️  " + message; }
    public static String error(String message) { return "‼️  " + message; }
    public static String on(String message) { return "🎾  " + message; }
    public static String off(String message) { return "🔴  " + message; }
    public static String calendar(String message) { return "📅  " + message; }
}
