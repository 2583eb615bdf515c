/*
 * Checks how LocationModel turns its stored text into JSON: object text comes back as a
 * JSONObject, array text as a JSONArray, and any other text as null rather than an exception. The
 * first constructor argument is null throughout, so getJson works without it here.
 */
package com.dorbefen.locationmanager.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationModelTest {
    @Test
    public void readsObjectAndArrayJsonAndRejectsOtherText() throws Exception {
        LocationModel object = new LocationModel(null, 1, "a", "t", "{\"uuid\":\"a\"}");
        LocationModel array = new LocationModel(null, 2, "b", "t", "[{\"uuid\":\"b\"}]");
        LocationModel other = new LocationModel(null, 3, "c", "t", "uuid");

        assertEquals("a", ((JSONObject) object.getJson()).getString("uuid"));
        assertTrue(array.getJson() instanceof JSONArray);
        assertEquals("b", ((JSONArray) array.getJson()).getJSONObject(0).getString("uuid"));
        assertNull(other.getJson());
    }
}
