/*
 * Tests the geofence manager against a mocked, connected Play services client and a geofence table
 * emptied before each test, with the test class itself as the TSCallback so every success and
 * error lands in a list. Creation and removal are judged by their callback answers and the stored
 * count. Evaluation is judged by counting client calls and by the callback and broadcast that name
 * the geofences left behind. Transitions are judged by feeding GeofenceService an intent built the
 * way Play services builds one.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.PlayServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest implements TSCallback {
    private final List<Object> successes = new ArrayList<>();
    private final List<Object> errors = new ArrayList<>();
    private final List<GeofencingEvent> transitions = new ArrayList<>();
    private Application context;
    private GoogleApiClient client;

    /**
     * Each callback answer is recorded in order, so a test can compare the whole sequence as one
     * string.
     */
    @Override public void success(Object response) { successes.add(response); }
    @Override public void error(Object error) { errors.add(error); }

    @Subscribe
    public void onTransition(GeofencingEvent event) {
        transitions.add(event);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.load(context);
        client = PlayServices.connectedClient();
        // The table is emptied so stored counts start from zero whatever an earlier test left
        // behind.
        GeofenceDAO.getInstance(context).destroyAll();
    }

    /**
     * Builds the smallest geofence JSON used here: identifier, centre and a radius of 200, always
     * at longitude 2 so latitude alone sets the spacing between geofences.
     */
    private static JSONObject geofence(String identifier, double latitude) throws JSONException {
        return new JSONObject().put(TSGeofence.IDENTIFIER, identifier)
                .put("latitude", latitude).put("longitude", 2).put("radius", 200);
    }

    private static Location location(double latitude, long time) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(2);
        location.setTime(time);
        return location;
    }

    @Test
    public void createAndDestroyAnswerOnTheCallback() throws Exception {
        GeofenceManager manager = new GeofenceManager(context, client);

        manager.createGeofence(geofence("home", 1), this);
        manager.createGeofence(geofence("work", 1.5), this);
        // This one has no coordinates, so it is expected to end in an error rather than a success.
        manager.createGeofence(new JSONObject().put(TSGeofence.IDENTIFIER, "nowhere"), this);
        manager.destroyGeofence("work", this);
        manager.destroyGeofence("work", this);

        // Trace: successes are home and work from the two valid creates plus work from the first
        // removal; errors are the coordinate-less create and the repeated removal, which finds
        // nothing to remove; only home stays stored.
        assertEquals("[home, work, work]", successes.toString());
        assertEquals(2, errors.size());
        assertEquals(1, GeofenceDAO.getInstance(context).count());
    }

    @Test
    public void evaluationMonitorsNearbyGeofencesAndReportsTheOnesLeftBehind() throws Exception {
        GeofenceManager manager = new GeofenceManager(context, client);
        manager.createGeofence(geofence("home", 1), this);
        manager.createGeofence(geofence("far", 10), this);
        // Lets any tasks the creates left on the main looper run before start is called.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        manager.start();
        // The callback is keyed by the name from TSGeofence's helpers, the same key later used to
        // read the callback payload and the broadcast extra; successes are then cleared so only
        // evaluation answers remain.
        manager.addCallback(TSGeofence.g(TSGeofence.d("")), this);
        successes.clear();

        // The first fix is 0.001 degree of latitude, about 110 m, from home and inside its radius
        // of 200; the second, a minute later at latitude 1.1, is about 11 km away and outside it.
        manager.onLocationChanged(location(1.001, 0), true);
        manager.onLocationChanged(location(1.1, 60000), true);

        // Each of the two evaluations is expected to reach the client exactly once.
        verify(client, times(2)).execute(any());
        String key = TSGeofence.g(TSGeofence.d(""));
        // Index 1 is the answer for the far fix, listing home under the key as the geofence now
        // left behind.
        JSONArray left = ((JSONObject) successes.get(1)).getJSONArray(key);
        assertEquals("[\"home\"]", left.toString());
        // The second broadcast carries the same list under the key, with an action derived from
        // that key.
        Intent broadcast = shadowOf(context).getBroadcastIntents().get(1);
        assertEquals(BackgroundGeolocation.getBroadcastAction(key), broadcast.getAction());
        assertEquals("[\"home\"]", broadcast.getStringExtra(key));
    }

    @Test
    public void transitionIsPostedWithItsGeofences() throws Exception {
        EventBus.getDefault().register(this);
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new TSGeofence(geofence("home", 1)).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        // These three extras are what GeofencingEvent reads: transition type, marshalled geofence
        // list and triggering location.
        Intent intent = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location(1, 0));

        GeofenceService service = Robolectric.buildService(GeofenceService.class).create().get();
        // An intent carrying only an error code is handled first and must post nothing, so the
        // single transition seen below comes from the second intent.
        service.onHandleIntent(new Intent().putExtra("gms_error_code", 1000));
        service.onHandleIntent(intent);

        assertEquals(1, transitions.size());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, transitions.get(0).getGeofenceTransition());
        assertEquals("home", transitions.get(0).getTriggeringGeofences().get(0).getRequestId());
    }
}
