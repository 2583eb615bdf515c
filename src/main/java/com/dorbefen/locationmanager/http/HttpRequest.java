/*
 * Sends one JSON request body and turns each HTTP reply into a JSONObject result or a VolleyError.
 * Every reply is first wrapped in an HttpResponse and posted on the default EventBus. A reply that
 * isSuccess rejects, other than 401, becomes an error. Request headers come from HttpService on
 * each send.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorbefen.locationmanager.logger.TSLog;

import java.net.HttpURLConnection;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonRequest {
    private static final String TAG = HttpResponse.decode(HttpResponse.getHeaders(""));

    /**
     * The policy gives a 60000 ms timeout with 0 retries, so each request gets one attempt;
     * HttpService later replaces this URL tag with its own instance.
     */
    public HttpRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        // Override default retry / timeout policy.
        this.setRetryPolicy(new DefaultRetryPolicy(
            60000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        // Tag the request with its URL.
        this.setTag(url);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decode(HttpResponse.getHeaders("")) + response.statusCode));
        // A reply with no body becomes an empty string, so the HttpResponse built here never holds
        // null text.
        String responseText = (response.data != null) ? new String(response.data) : "";

        HttpResponse httpResponse = new HttpResponse(response.statusCode, responseText);

        // This is posted before the success check, so subscribers see failed and 401 replies as
        // well as successful ones.
        EventBus.getDefault().post(httpResponse);

        // A 401 is kept out of this branch and goes down the success path, parsed like any other
        // body.
        if (!httpResponse.isSuccess() && response.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (httpResponse.responseText != null) {
                TSLog.logger.warn(TSLog.warn(HttpResponse.decode(HttpResponse.getHeaders("")) + httpResponse.responseText));
                return Response.error(new VolleyError(HttpResponse.decode(HttpResponse.getHeaders("")) + response.statusCode));
            }
            return Response.error(new VolleyError(HttpResponse.decode(HttpResponse.getHeaders(""))));
        }

        // Return HTTP success.
        JSONObject result = new JSONObject();
        // An empty body gives an empty JSONObject; a body that is not valid JSON is only logged at
        // debug, and the request still succeeds with an empty object.
        if ((httpResponse.responseText != null) && (httpResponse.responseText.length() > 0)) {
            try {
                result = new JSONObject(httpResponse.responseText);
            } catch (JSONException e) {
                TSLog.logger.debug(TSLog.info(HttpResponse.decode(HttpResponse.getHeaders(""))));
            }
        }

        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() {
        // Headers are rebuilt from Settings on every call, so a settings change takes effect on
        // the next request without rebuilding it.
        return HttpService.getHeaders();
    }
}
