package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {

    private static final String TAG = Constants.decrypt(Constants.decryptAlt(""));

    public ActivityRecognitionService() {
        super(Constants.decrypt(Constants.decryptAlt("")));
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decrypt(Constants.decryptAlt(""))));
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            // Get the update
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            switch(result.getMostProbableActivity().getType()) {
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.RUNNING:
                case DetectedActivity.STILL:
                case DetectedActivity.WALKING:
                    EventBus.getDefault().post(result);
                    break;
                default:
                    break;
            }
        }
    }

    private String activityTypeName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.ON_BICYCLE:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.ON_FOOT:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.RUNNING:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.STILL:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.TILTING:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.WALKING:
                return Constants.decrypt(Constants.decryptAlt(""));
            case DetectedActivity.UNKNOWN:
                return Constants.decrypt(Constants.decryptAlt(""));
            default:
                return Constants.decrypt(Constants.decryptAlt(""));
        }
    }
}
