package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dorbefen.locationmanager.logger.DatabaseLogExporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    // The actions it compares with are hidden, so a boot is logged and goes no further (see README).
    @Test
    public void logsTheBootAction() {
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(DatabaseLogExporter.exportLogs().contains(Intent.ACTION_BOOT_COMPLETED));
    }
}
