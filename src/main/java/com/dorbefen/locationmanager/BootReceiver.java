package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BackgroundGeolocation.getInstance(context, intent);
        String action               = intent.getAction();

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(Constants.decrypt(Constants.decryptAlt("")) + context.getPackageName()));
        sb.append(TSLog.boxRow(action));
        TSLog.logger.info(sb.toString());

        if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
            handleBoot(context, intent);
        } else if (action.equalsIgnoreCase(Constants.decrypt(Constants.decryptAlt("")))) {
            handleBoot(context, intent);
        }
    }

    private void handleBoot(final Context context, final Intent intent) {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(Constants.decrypt(Constants.decryptAlt("")));
            return;
        }

        if (Settings.getStartOnBoot()) {
            // Print config to log.
            Settings.print();

            if (Settings.getSchedulerEnabled()) {
                // Is schedule enabled?
                bgGeo.startSchedule();
            } else if (Settings.getEnabled()) {
                // Otherwise were we enabled at time of shutdown?
                bgGeo.startOnBoot();
            }
        }
    }
}
