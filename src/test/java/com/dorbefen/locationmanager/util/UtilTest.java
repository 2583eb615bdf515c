/*
 * Covers three helpers: placeholder substitution in TemplateRenderer, key precedence in
 * StringDecryptor.mergeJson, and the error logging of ReflectiveInvoker, read back through
 * DatabaseLogExporter.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbefen.locationmanager.logger.DatabaseLogExporter;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void templateSubstitutesKeysAndRejectsUnknownOnes() throws Exception {
        HashMap<String, String> data = new HashMap<>();
        data.put("name", "home");
        data.put("a%b", "percent");

        // Placeholders take the form <%=key%>; a key may itself hold a percent sign, as a%b shows,
        // and text outside placeholders, such as <b>, is copied unchanged.
        assertEquals("at home: percent <b>", new TemplateRenderer("at <%=name%>: <%=a%b%> <b>").render(data));
        try {
            // An unknown key throws IllegalArgumentException with a message ending in the key
            // name.
            new TemplateRenderer("<%=missing%>").render(data);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().endsWith("missing"));
        }
    }

    @Test
    public void mergeJsonLetsTheSecondObjectWin() throws Exception {
        // b is in both objects and takes 2 from the second; a and c come through from the one
        // object that holds each.
        JSONObject merged = StringDecryptor.mergeJson(new JSONObject("{\"a\":1,\"b\":1}"), new JSONObject("{\"b\":2,\"c\":3}"));

        assertEquals(1, merged.getInt("a"));
        assertEquals(2, merged.getInt("b"));
        assertEquals(3, merged.getInt("c"));
    }

    @Test
    public void reflectiveInvokerLogsWhatFails() {
        // The log must start with no errors, so the later check proves that run added one.
        assertFalse(DatabaseLogExporter.exportLogs().contains("ERROR"));

        new ReflectiveInvoker(RuntimeEnvironment.getApplication(), "label", "message").run();

        assertTrue(DatabaseLogExporter.exportLogs().contains("ERROR"));
    }
}
