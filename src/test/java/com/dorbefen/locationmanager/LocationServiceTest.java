/*
 * Exercises two intent-handling services by calling onHandleIntent directly and collecting
 * whatever they post on the default EventBus, which the @Before method registers for each test.
 * The location test checks that a batch of two fixes yields one posted result carrying the newer
 * fix, and that each fix receives its own identifier in its extras. The activity test checks that
 * only the known activity type reaches the bus.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    /**
     * Builds a fix with the given latitude and accuracy at a fixed longitude of 2, so the two
     * fixes in a batch differ only in those two fields.
     */
    private static Location location(double latitude, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(2);
        location.setAccuracy(accuracy);
        return location;
    }

    // With the action names hidden, the location action equals the watch-position one (see README).
    @Test
    public void givesEachLocationAUuidAndPostsTheLastOne() {
        Settings.load(RuntimeEnvironment.getApplication());
        Location first = location(1, 5);
        Location last = location(1.1, 50);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationService.class).setAction(LocationService.EVENT_LOCATION);
        // The batch is packed under the extra key that LocationResult's own extraction reads, so
        // the service sees both fixes in order, first then last.
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(first, last)));

        Robolectric.buildService(LocationService.class, intent).create().get().onHandleIntent(intent);

        // Exactly one event for a two-fix batch, and its latitude of 1.1 identifies it as the last
        // fix, not the first at 1.0.
        assertEquals(1, events.size());
        assertEquals(1.1, ((WatchPositionResult) events.get(0)).getLocation().getLatitude(), 0);
        // The extras key is read through the same Constants helpers; the assertions only need it
        // to map to a value per fix, not its text.
        String uuid = Constants.decrypt(Constants.decryptAlt(""));
        assertNotNull(first.getExtras().getString(uuid));
        // Distinct values prove each fix gets its own identifier rather than one shared by the
        // whole batch.
        assertNotEquals(first.getExtras().getString(uuid), last.getExtras().getString(uuid));
    }

    @Test
    public void activityRecognitionPostsKnownActivitiesOnly() {
        // No service lifecycle is driven here; only onHandleIntent is called on a bare instance.
        ActivityRecognitionService service = new ActivityRecognitionService();
        Intent walking = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 80), 1000L, 10L));
        Intent tilting = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.TILTING, 80), 1000L, 10L));

        // TILTING is handled first, so if it were posted it would sit at index 0 and both the size
        // check and the type check would fail.
        service.onHandleIntent(tilting);
        service.onHandleIntent(walking);

        assertEquals(1, events.size());
        ActivityRecognitionResult result = (ActivityRecognitionResult) events.get(0);
        assertEquals(DetectedActivity.WALKING, result.getMostProbableActivity().getType());
    }
}
