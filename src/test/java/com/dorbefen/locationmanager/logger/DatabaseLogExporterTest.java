/*
 * Logs an info line and an error line through TSLog's logger, then checks that the exported text
 * keeps them in writing order, each level before its message and the exception's stack trace after
 * the error message. It then checks that clearing empties the store.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseLogExporterTest {
    @Test
    public void exportsLoggedEventsInOrderAndClearsThem() {
        TSLog.logger.info("first message");
        TSLog.logger.error("second message", new IllegalStateException("broken"));

        String logs = DatabaseLogExporter.exportLogs();
        int info = logs.indexOf("INFO");
        int first = logs.indexOf("first message");
        int error = logs.indexOf("ERROR");
        int second = logs.indexOf("second message");
        int trace = logs.indexOf("java.lang.IllegalStateException: broken");
        // Passing logs as the message prints the whole export if the order check fails.
        assertTrue(logs, 0 <= info && info < first && first < error && error < second && second < trace);

        // clearLogs reports true, and a later export holds neither message nor the exception text.
        assertTrue(DatabaseLogExporter.clearLogs());
        logs = DatabaseLogExporter.exportLogs();
        assertFalse(logs.contains("first message"));
        assertFalse(logs.contains("second message"));
        assertFalse(logs.contains("broken"));
    }
}
