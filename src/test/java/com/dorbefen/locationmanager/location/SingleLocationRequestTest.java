/*
 * Tests single-position requests with settings loaded and a mocked, connected Play services
 * client. One test feeds fixes of chosen accuracy straight into a request and checks which fix it
 * keeps and when it counts as complete. The other asks the location manager for a position that
 * never arrives and steps the main looper's clock to the exact second the error is reported.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.dorbefen.locationmanager.PlayServices;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SingleLocationRequestTest {
    private Context context;
    private GoogleApiClient client;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.load(context);
        client = PlayServices.connectedClient();
    }

    /**
     * Only accuracy is set, since it is the one field these tests compare; a smaller value means a
     * more accurate fix.
     */
    private static Location location(float accuracy) {
        Location location = new Location("fused");
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void currentPositionKeepsTheMostAccurateLocationAndCompletesWithinTheStationaryRadius() {
        SingleLocationRequest request = SingleLocationRequest.getCurrentPosition(context, client,
                SingleLocationRequest.ACTION_GET_CURRENT_POSITION, null);
        Location coarse = location(80);
        Location better = location(40);
        Location precise = location(Settings.getStationaryRadius());

        request.addLocation(coarse);
        request.addLocation(better);
        // The fix of 60 arrives last but is worse than 40, so the best stays the 40 one: selection
        // goes by accuracy, not by arrival.
        request.addLocation(location(60));
        assertSame(better, request.getBestLocation());

        // A fresh request, so the earlier fixes play no part in completion.
        request = SingleLocationRequest.getCurrentPosition(context, client, SingleLocationRequest.ACTION_GET_CURRENT_POSITION, null);
        request.addLocation(coarse);
        // A fix of 80 does not complete the request, while one whose accuracy equals the
        // stationary radius does, so the bound is inclusive.
        assertFalse(request.isComplete());
        request.addLocation(precise);
        assertTrue(request.isComplete());
        assertSame(precise, request.getBestLocation());
    }

    @Test
    public void requestWithoutLocationTimesOutWithAnError() {
        final List<Object> errors = new ArrayList<>();
        TSLocationManager manager = new TSLocationManager(context, client);
        manager.getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION, new TSCallback() {
            @Override public void success(Object response) {}
            @Override public void error(Object error) { errors.add(error); }
        });

        // One second short of the location timeout, which is counted in seconds, nothing has
        // failed; the last second tips it over and exactly one error follows.
        ShadowLooper.idleMainLooper(Settings.getLocationTimeout() - 1, TimeUnit.SECONDS);
        assertTrue(errors.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, errors.size());
    }
}
