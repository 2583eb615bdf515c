/*
 * Starts the activity under Robolectric, finds its web view by id 100 and checks that the last URL
 * loaded is the bundled start page.
 */
package org.obvitec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Acc_sPleinAirTest {
    @Test
    public void loadsStartPage() {
        // setup() runs create, start and resume, so the views exist before the lookup below.
        Acc_sPleinAir activity = Robolectric.buildActivity(Acc_sPleinAir.class).setup().get();
        String url = shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
        System.out.println("Acc_sPleinAir loaded " + url);
        assertEquals("file:///android_asset/www/index.html", url);
    }
}
