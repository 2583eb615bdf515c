/*
 * Keeps a rolling set of platform geofences registered around the device's latest location, chosen
 * from geofences stored in a database. Creating or destroying geofences schedules a short delayed
 * refresh. The refresh reloads the stored count and re-evaluates the cached location, while
 * onLocationChanged evaluates directly when the device moves or its moving state flips. Each
 * evaluation loads the stored geofences within the proximity radius, unregisters the ones that
 * left that set and registers the ones newly found. It then reports both lists to registered
 * callbacks and in a broadcast. start must be called first; until then evaluate only logs a
 * warning and returns.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {
    /**
     * Caps how many nearby geofences allWithinRadius returns for one evaluation, so at most 100
     * are registered at once.
     */
    private static int maxResults = 100;
    private static long minIntervalMs = 1000L;
    /**
     * Shared instance, created lazily by getInstance and cleared by destroy.
     */
    private static GeofenceManager instance = null;
    private static String configKey = TSGeofence.g(TSGeofence.d(""));
    private Context context;
    private GoogleApiClient apiClient;

    private boolean started;
    private Handler handler;
    private List<TSCallback> callbacks;
    private Runnable refreshRunnable;
    /**
     * Delay that scheduleRefresh waits before refreshing; each call cancels the pending refresh,
     * so several calls within 250 ms lead to one refresh.
     */
    private long refreshDelayMs;
    /**
     * Minimum gap, in fix timestamps, between the last evaluated location and a new one before a
     * moving update triggers another evaluation.
     */
    private long minLocationAgeMs;
    private boolean lastMovingState;

    private Location lastLocation;
    private Long lastLocationTime;
    /**
     * While false, the next evaluation reports every nearby geofence as entered, not only new
     * ones; start and forceEvaluate reset it.
     */
    private boolean evaluated;
    /**
     * Identifiers that evaluate has registered with the platform; each evaluation compares them
     * with the new nearby set.
     */
    private List<String> activeIds;
    private ArrayList<String> pendingIds = new ArrayList<>();
    private PendingIntent geofencePendingIntent;

    private int geofenceCount;

    private String tag;

    /**
     * Later calls return the first instance and ignore their arguments; the application context is
     * kept so the singleton does not hold the caller's context.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient apiClient) {
        if (GeofenceManager.instance == null) {
            GeofenceManager.instance = new GeofenceManager(context.getApplicationContext(), apiClient);
        }
        return GeofenceManager.instance;
    }

    public GeofenceManager(Context context, GoogleApiClient apiClient) {
        this.callbacks = new ArrayList<>();
        this.context = context;
        this.apiClient = apiClient;
        this.handler = new Handler();
        this.minLocationAgeMs = 1000 * 30;
        this.refreshDelayMs = 250;
        this.lastMovingState = false;
        this.started = false;
        this.evaluated = false;

        // Cached stored-geofence count; while it is zero onLocationChanged skips evaluation, and
        // refreshGeofences reloads it.
        this.geofenceCount = GeofenceDAO.getInstance(context).count();
        this.activeIds = new ArrayList<>();

        EventBus bus = EventBus.getDefault();
        // The check avoids registering the same subscriber twice, which EventBus rejects.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * Re-evaluate geofences when the relevant setting has changed.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Runs on an EventBus background thread and re-evaluates only when the setting under
        // configKey has changed.
        if (Settings.changed(configKey)) {
            evaluateLastLocation();
        }
    }

    /**
     * Start evaluating geofence presence
     */
    public void start() {
        started = true;
        // Clearing both makes the first evaluation after start treat every nearby geofence as new
        // and report all of them.
        evaluated = false;
        activeIds.clear();
    }

    /**
     * Stop evaluating geofence presence and wipe cached "last Location".
     */
    public void stop() {
        started = false;
        lastLocation = null;
        lastLocationTime = null;
        // Besides clearing registrations, this sends callbacks empty lists.
        removeAllGeofences();
    }

    public void addCallback(String action, TSCallback callback) {
        // Only callbacks for this one action are kept; others are dropped silently. forceEvaluate
        // then gives the new callback the full nearby set at once, if a location is cached.
        if (action.equalsIgnoreCase(TSGeofence.g(TSGeofence.d(""))))
        {
            callbacks.add(callback);
            forceEvaluate();
        }
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * Add geofence
     */
    public void createGeofence(JSONObject config, TSCallback cb) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Scheduled before the identifier is read, so a refresh follows even when creation fails.
        scheduleRefresh();
        String identifier = "";
        try {
            identifier = config.getString(TSGeofence.g(TSGeofence.d("")));
        } catch (JSONException e) {
            cb.error(e.getMessage());
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return;
        }
        if (dao.create(config)) {
            cb.success(identifier);
        } else {
            // The DAO's errors are joined with no separator into a single message.
            StringBuffer message = new StringBuffer();
            for (String error : dao.getErrors()) {
                message.append(error);
            }
            cb.error(message.toString());
        }
    }

    public void createGeofences(JSONArray geofences, TSCallback cb) {
        // An empty array is rejected before the database is touched.
        if (geofences.length() == 0) {
            cb.error(TSGeofence.g(TSGeofence.d("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        int count = dao.create(geofences);
        scheduleRefresh();
        // Succeeds when at least one row was stored; for example, if 3 are given and 1 is stored,
        // the call still reports success(true).
        if (count > 0) {
            cb.success(true);
        } else {
            cb.error(TSGeofence.g(TSGeofence.d("")));
        }
    }

    /**
     * Remove geofence with identifier
     */
    public void destroyGeofence(String identifier, TSCallback cb) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (dao.destroy(identifier)) {
            cb.success(identifier);
        } else {
            cb.error(TSGeofence.g(TSGeofence.d("")) +  identifier + TSGeofence.g(TSGeofence.d("")));
        }

        scheduleRefresh();
    }

    public void destroyGeofences(JSONArray identifiers, TSCallback cb) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty identifier list means every stored geofence is destroyed.
        if (identifiers.length() == 0) {
            dao.destroyAll();
            cb.success(true);
        } else {
            try {
                for (int i=0;i<identifiers.length();i++) {
                    // Each destroy result is ignored, so unknown identifiers do not fail the call;
                    // an element that cannot be read as a string throws, which ends the loop and
                    // keeps the earlier deletions.
                    dao.destroy(identifiers.getString(i));
                }
                cb.success(true);
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                cb.error(e.getMessage());
            }
        }

        // Runs in every branch, including after an error.
        scheduleRefresh();
    }

    /**
     * A cheap way to track moving state
     */
    public void onLocationChanged(Location location, boolean isMoving) {
        // While stopped or with no stored geofences, the location is still cached so a later
        // refresh or forceEvaluate can use it.
        if (!started || geofenceCount == 0) {
            lastLocation = location;
            return;
        }
        boolean hasChanged = isMoving != lastMovingState;
        // For example, last evaluated at 100000 ms, a fix at 125000 gives a gap of 25000, below
        // 30000, so this is false; a fix at 130000 makes it true.
        boolean gotLocation = (lastLocationTime == null || (location.getTime() - lastLocationTime >= minLocationAgeMs));

        lastMovingState = isMoving;

        // Evaluates when moving with a fix at least 30 s newer, or on any change between moving
        // and stationary; otherwise only the first location seen triggers evaluation.
        if ((isMoving && gotLocation) || hasChanged) {
            evaluate(location);
        } else if (lastLocation == null) {
            lastLocation = location;
            evaluate(location);
        }
        lastLocation = location;
    }

    /**
     * Re-evaluate geofences from the cached "last location", reporting all nearby geofences again.
     */
    public void forceEvaluate() {
        // Clearing the flag first makes the report include every nearby geofence, not only
        // changes.
        evaluated = false;
        evaluateLastLocation();
    }

    /**
     * Evaluate geofence presence using cached "last location"
     */
    public void evaluateLastLocation() {
        if (lastLocation != null) {
            evaluate(lastLocation);
        }
    }

    private void evaluate(Location location) {
        if (!started) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.g(TSGeofence.d(""))));
            return;
        }
        if (location == null) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.g(TSGeofence.d(""))));
            return;
        }
        // Recorded before the query so onLocationChanged measures its 30 s gap from this
        // evaluation.
        lastLocationTime = location.getTime();

        // Load INBOUND geofences from the database
        List<TSGeofence> inboundGeofences = GeofenceDAO.getInstance(context)
                .allWithinRadius(Settings.getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), maxResults);

        List<String> expiredIdentifiers = new ArrayList<>();
        HashMap<String, TSGeofence> inboundHash = new HashMap<>();
        for (TSGeofence geofence : inboundGeofences) {
            inboundHash.put(geofence.identifier, geofence);
        }

        List<TSGeofence> geofencesToMonitor = new ArrayList<>();
        // On the first evaluation after start or forceEvaluate, every nearby geofence is reported,
        // including ones already active.
        if (!evaluated) {
            for (TSGeofence geofence : inboundGeofences) {
                geofencesToMonitor.add(geofence);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.g(TSGeofence.d("")) + inboundGeofences.size() + TSGeofence.g(TSGeofence.d("")) + geofenceCount + TSGeofence.g(TSGeofence.d("")) + Settings.getGeofenceProximityRadius() + TSGeofence.g(TSGeofence.d(""))));

        // Identify geofences to exit:  Was in activeIdentifiers but not in INBOUND geofences
        for (String identifier : activeIds) {
            if (inboundHash.containsKey(identifier)) {
                // is in INBOUND set.  Monitor it but don't re-add it.
                TSGeofence geofence = inboundHash.get(identifier);
                // Removing already-active entries leaves inboundGeofences holding only newly found
                // geofences, which the add step below registers.
                inboundGeofences.remove(geofence);
                sb.append(TSLog.boxRow(TSGeofence.g(TSGeofence.d("")) + identifier));
            } else {
                // Not in in INBOUND set.  Mark it for removal.
                expiredIdentifiers.add(identifier);
            }
        }
        if (expiredIdentifiers.size() > 0) {
            // Expired geofences are unregistered by identifier before any new ones are added.
            LocationServices.GeofencingApi.removeGeofences(apiClient, expiredIdentifiers);
            for (String identifier : expiredIdentifiers) {
                sb.append(TSLog.boxRow(TSGeofence.g(TSGeofence.d("")) + identifier));
                activeIds.remove(identifier);
            }
        }

        // Any geofences remaining in Set are newly-discovered.  Add them
        if (inboundGeofences.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // When the setting is on, the platform fires an enter event at once if the device is
            // already inside; 0 asks for no initial trigger.
            if (Settings.getGeofenceInitialTriggerEntry()) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            } else {
                builder.setInitialTrigger(0);
            }

            for (TSGeofence geofence : inboundGeofences) {
                if (!geofencesToMonitor.contains(geofence)) {
                    geofencesToMonitor.add(geofence);
                }
                activeIds.add(geofence.identifier);
                sb.append(TSLog.boxRow(TSGeofence.g(TSGeofence.d(""))+geofence.identifier));
                builder.addGeofence(geofence.build());
            }

            GeofencingRequest request = builder.build();
            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
            // GeofenceService, so every registration delivers there and removeAllGeofences can
            // remove them all through it.
            geofencePendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                LocationServices.GeofencingApi.addGeofences(apiClient, request, geofencePendingIntent);
            } catch (SecurityException e) {
                // A SecurityException from the platform, such as missing location permission, is
                // only logged.
                TSLog.logger.error(TSLog.error(TSGeofence.g(TSGeofence.d(""))+e.getMessage()), e);
            }
        }
        sb.append(TSGeofence.g(TSGeofence.d("")));
        TSLog.logger.debug(sb.toString());

        // Flag geofences as evaluated.
        evaluated = true;

        // With nothing to report, callbacks and the broadcast are skipped; when geofenceCount is
        // 0, empty lists are still sent.
        if (expiredIdentifiers.size() + geofencesToMonitor.size() == 0 && geofenceCount > 0) {
            return;
        }
        JSONArray onArray = new JSONArray();
        JSONArray offArray = new JSONArray();
        JSONObject data = new JSONObject();
        try {
            for (String identifier : expiredIdentifiers) {
                offArray.put(identifier);
            }
            for (TSGeofence geofence : geofencesToMonitor) {
                onArray.put(geofence.asJson());
            }
            // Entered geofences go in as JSON objects and removed ones as bare identifiers, under
            // two keys.
            data.put(TSGeofence.g(TSGeofence.d("")), onArray);
            data.put(TSGeofence.g(TSGeofence.d("")), offArray);

            if (!callbacks.isEmpty()) {
                for (TSCallback cb : callbacks) {
                    cb.success(data);
                }
            }

            Intent intent = new Intent();
            // The same lists are sent as string extras in a broadcast, so listeners without a
            // callback receive them too.
            intent.setAction(BackgroundGeolocation.getBroadcastAction(TSGeofence.g(TSGeofence.d(""))));
            intent.putExtra(TSGeofence.g(TSGeofence.d("")), onArray.toString());
            intent.putExtra(TSGeofence.g(TSGeofence.d("")), offArray.toString());
            context.sendBroadcast(intent);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    private void removeAllGeofences() {
        activeIds.clear();
        // Platform removal happens only with a PendingIntent and a connected client; otherwise
        // only local state is cleared.
        if (geofencePendingIntent != null && apiClient != null && apiClient.isConnected()) {
            TSLog.logger.debug(TSLog.off(TSGeofence.g(TSGeofence.d(""))));
            LocationServices.GeofencingApi.removeGeofences(apiClient, geofencePendingIntent);
            geofencePendingIntent = null;
        }

        // Callbacks receive empty entered and removed lists.
        if (!callbacks.isEmpty()) {
            Iterator<TSCallback> it = callbacks.iterator();
            JSONArray onArray = new JSONArray();
            JSONArray offArray = new JSONArray();
            JSONObject data = new JSONObject();
            try {
                data.put(TSGeofence.g(TSGeofence.d("")), onArray);
                data.put(TSGeofence.g(TSGeofence.d("")), offArray);

                while (it.hasNext()) {
                    TSCallback callback = it.next();
                    callback.success(data);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }

    /**
     * The task that scheduleRefresh posts after the short delay.
     */
    private class DelayedRefresh implements Runnable {
        @Override
        public void run() {
            refreshGeofences();
        }
    }

    private class PeriodicRefresh implements Runnable {
        @Override
        public void run() {
            handler.postDelayed(this, minLocationAgeMs);
            refreshGeofences();
        }
    }

    /**
     * Start or reset our "cancellable delayed task" to refresh geofences.
     */
    private void scheduleRefresh() {
        // Reusing the runnable and removing its pending post restarts the delay instead of queuing
        // a second refresh.
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        } else {
            refreshRunnable = new DelayedRefresh();
        }
        handler.postDelayed(refreshRunnable, refreshDelayMs);
    }

    private void refreshGeofences() {
        // Clearing the runnable lets the next scheduleRefresh create a fresh one.
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
        // Reload geofenceCount;
        geofenceCount = GeofenceDAO.getInstance(context).count();
        // The count is reloaded even while stopped, so onLocationChanged sees the current value.
        if (!started || lastLocation == null) { return; }
        evaluate(lastLocation);
    }



    public void destroy() {
        this.stop();
        this.apiClient = null;
        // Clearing the singleton makes the next getInstance build a new manager.
        GeofenceManager.instance = null;

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }
}
