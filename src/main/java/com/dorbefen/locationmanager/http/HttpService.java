/*
 * Uploads the location records stored in the SQLite DAO to the configured URL, either one record
 * per request or in locked batches. flush marks the service busy and schedules a request; each
 * success deletes the sent records, adds them to syncedRecords and schedules the next, until the
 * DAO returns nothing and finish hands the sent JSON to the callback. A failure unlocks the
 * records, clears the busy flag, posts an HttpResponse on the EventBus and reports the message to
 * the callback. A ConfigChangeEvent can start a flush on its own when auto-sync applies.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.StringDecryptor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    private static final String TAG = HttpResponse.decode(HttpResponse.getHeaders(""));

    private Context context;
    private RequestQueue queue;

    private TSCallback callback;

    /**
     * Holds the models sent successfully during the current flush; both finish and onRequestError
     * clear it, so it never spans two flushes.
     */
    private List<LocationModel> syncedRecords = new ArrayList<LocationModel>();

    /**
     * Set in flush and cleared only by finish or onRequestError; while it is true, further flush
     * calls return at once.
     */
    private Boolean isBusy = false;

    private static HttpService mInstance = null;

    /**
     * Creates the single instance on first use from the application context, so it does not keep
     * the caller's own context.
     */
    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }
    // Build HTTP header map.
    public static Map<String, String> getHeaders() {
        Map <String, String> headerMap = new HashMap<String, String>();
        JSONObject headers = Settings.getHeaders();
        // Null keys are skipped; a JSONException ends the loop, and the headers gathered before it
        // are still returned.
        Iterator iter = headers.keys();
        try {
            while(iter.hasNext()){
                String key = (String)iter.next();
                if (key == null) continue;
                headerMap.put(key, headers.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headerMap;
    }

    private HttpService(Context context) {
        this.context = context;
        // Redirects are not followed, so a 3xx reply reaches HttpRequest.parseNetworkResponse as
        // it is.
        queue = Volley.newRequestQueue(this.context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                connection.setInstanceFollowRedirects(false);
                return connection;
            }
        });

        EventBus bus = EventBus.getDefault();
        // EventBus throws when the same subscriber registers twice, hence the check.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Runs on a background thread, and flushes only when one particular setting changed, a URL
        // is set, auto-sync is on and a network is connected.
        if (Settings.changed(HttpResponse.decode(HttpResponse.getHeaders(""))) && !Settings.getUrl().isEmpty() && Settings.getAutoSync() && isNetworkAvailable()) {
            flush();
        }
    }

    public void flush(TSCallback callback) {
        // The callback is stored even if a flush is already running; that running flush then
        // reports to this new callback, and the earlier one is dropped.
        this.callback = callback;
        flush();
    }

    // Public method to kick-off HTTP flush attempt.
    public void flush() {
        // #isBusy acts as semaphore
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse.decode(HttpResponse.getHeaders(""))));
            return;
        }

        TSLog.logger.debug(TSLog.header(HttpResponse.decode(HttpResponse.getHeaders(""))));
        // Lock semaphore.
        isBusy = true;

        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    // Fire off the next HTTP request in queue.
    private void schedulePost() {
        // Each success calls this again, so records are sent one at a time until first returns
        // null and finish ends the flush.
        LocationModel l = BackgroundGeolocation.getLocationDAO(context).first();
        if (l != null) {
            Request<?> request = createRequest(l);
            queue.add(request);
        } else {
            finish();
        }
    }

    private void scheduleBatchPost() {
        // Limit on number of locations to send in batch POST
        int maxBatchSize = Settings.getMaxBatchSize();
        // Records fetched here are unlocked again in onRequestComplete if the request fails.
        List<LocationModel> locations = BackgroundGeolocation.getLocationDAO(context).allWithLocking(maxBatchSize);
        if (locations.size() > 0) {
            Request<?> request = createBatchRequest(locations);
            queue.add(request);
        } else {
            finish();
        }
    }

    /**
     * When rootProperty equals one particular value, the record's JSON is the body, and params are
     * merged only if that JSON is an object. Otherwise the body is a new object, for example
     * {"location": <record>} for rootProperty "location", with params merged into it.
     */
    private JsonRequest createRequest(final LocationModel model) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decode(HttpResponse.getHeaders("")) + model.getUUID()));

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, model);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, model);
            }
        };

        try {
            Object object = model.getJson();
            String rootProperty = Settings.getHttpRootProperty();
            JSONObject params = Settings.getParams();

            if (rootProperty.equalsIgnoreCase(HttpResponse.decode(HttpResponse.getHeaders("")))) {
                if (object instanceof JSONObject) {
                    if (params != null) {
                        object = StringDecryptor.mergeJson((JSONObject) object, params);
                    }
                } else {
                    if (params != null) {
                        TSLog.logger.warn(HttpResponse.decode(HttpResponse.getHeaders("")));
                    }
                }
            } else {
                JSONObject root = new JSONObject();
                root.put(rootProperty, object);
                if (params != null) {
                    root = StringDecryptor.mergeJson(root, params);
                }
                object = root;
            }
            JsonRequest request = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), object.toString(), listener, errorListener);
            // This tag replaces the URL tag set in the HttpRequest constructor.
            request.setTag(this);
            return request;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private HttpRequest createBatchRequest(final List<LocationModel> models) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decode(HttpResponse.getHeaders(""))));

        // The batch body is an array of each record's JSON. Without a root property, params cannot
        // be merged into an array, so they are only warned about.
        JSONArray locationsArray = new JSONArray();
        for (LocationModel l: models) {
            locationsArray.put(l.getJson());
        }

        Response.Listener listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, models);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, models);
            }
        };

        try {
            JSONObject params = Settings.getParams();
            String rootProperty = Settings.getHttpRootProperty();
            Object object = locationsArray;
            if (rootProperty.equalsIgnoreCase(HttpResponse.decode(HttpResponse.getHeaders("")))) {
                if (params != null) {
                    TSLog.logger.warn(HttpResponse.decode(HttpResponse.getHeaders("")));
                }
            } else {
                JSONObject root = new JSONObject();
                root.put(rootProperty, locationsArray);
                if (params != null) {
                    root = StringDecryptor.mergeJson(root, params);
                }
                object = root;
            }
            HttpRequest request = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), object.toString(), listener, errorListener);
            request.setTag(this);
            return request;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void finish() {
        JSONArray locationsArray = new JSONArray();
        for (LocationModel model : syncedRecords) {
            locationsArray.put(model.json);
        }
        // The busy flag is cleared and the list emptied before the callback runs. The callback is
        // then set to null, so each stored callback is called at most once.
        isBusy = false;
        syncedRecords.clear();
        if (callback != null) {
            callback.success(locationsArray);
            callback = null;
        }
    }

    public boolean isBusy() { return isBusy; }

    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(HttpResponse.decode(HttpResponse.getHeaders("")));
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // Returns false when there is no active network at all.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * On success the loop goes on with the next batch until allWithLocking returns an empty list.
     * On failure, onRequestError has already run and cleared the busy flag, so only the unlock is
     * left.
     */
    private void onRequestComplete(Boolean success, List<LocationModel> models) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            for (LocationModel model : models) {
                syncedRecords.add(model);
            }
            locationDAO.destroyAll(models);
            scheduleBatchPost();
        } else {
            locationDAO.unlock(models);
        }
    }

    // Called when a single-record request has succeeded or failed.
    private void onRequestComplete(Boolean success, LocationModel model) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            syncedRecords.add(model);
            locationDAO.destroy(model);
            schedulePost();
        } else {
            // A failure stops the loop here; the record stays in the DAO for a later flush.
            locationDAO.unlock(model);
        }
    }

    // VolleyError could indicate either a server-error or a client-error (eg: timeout).
    // Handle both here.
    private void onRequestError(VolleyError error) {
        isBusy = false;
        syncedRecords.clear();

        // With no network response, such as on a timeout, statusCode stays 0 and the text is
        // Volley's message.
        int statusCode = 0;
        String defaultErrorMessage = error.getMessage();
        String responseText = defaultErrorMessage;
        byte[] body = null;

        NetworkResponse resp = error.networkResponse;

        if (resp != null) {
            statusCode = resp.statusCode;
            body = resp.data;
        }
        if (body != null) {
            responseText = new String(body);
        }

        HttpResponse httpResponse = new HttpResponse(statusCode, responseText);

        // When Volley gives no message, the reply body is used instead, cut to its first 500
        // characters; an 800-character body gives characters 0 to 499.
        if (defaultErrorMessage == null) {
            defaultErrorMessage = httpResponse.responseText;
            if (defaultErrorMessage.length() > 500) {
                defaultErrorMessage = defaultErrorMessage.substring(0, 500);
            }
        }
        // Post the Http response regardless.
        EventBus.getDefault().post(httpResponse);

        if (callback != null) {
            callback.error(defaultErrorMessage);
            callback = null;
        }
        TSLog.logger.debug(TSLog.warn(HttpResponse.decode(HttpResponse.getHeaders("")) + statusCode + HttpResponse.decode(HttpResponse.getHeaders("")) + defaultErrorMessage));
    }
    // Unregister from the EventBus.
    public void destroy() {
        // This only stops the config-change listening; requests already in the queue still run.
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

}
