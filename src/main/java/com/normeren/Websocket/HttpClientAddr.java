/*
 * Fetches a reverse-geocoding JSON answer for a latitude/longitude pair through one shared HTTP
 * client and hands it to an HttpEvents callback. The single instance comes from getInstance.
 * get_address records the callback in the shared events field, then runs the request synchronously
 * on the calling thread. As a result, the answer text or the exception reaches the callback before
 * get_address returns.
 */
package com.normeren.Websocket;

import android.os.StrictMode;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class HttpClientAddr {

    private static HttpClientAddr instance = null;

    /**
     * The instance is created lazily on the first call, and later calls return the same object, so
     * the client and the events field are shared by every caller.
     */
    public static HttpClientAddr getInstance() {
        if (instance == null)
            instance = new HttpClientAddr();

        return instance;
    }

    HttpClient client = new DefaultHttpClient();
    public HttpEvents events;

    /**
     * The query ends with '&', so get_address appends the lon and lat pairs directly after it.
     */
    private static final String basedUrl = "https://app.service.example/address/reverse.php?" +
            "&accept-language=ru&addressdetails=1&polygon_geojson=0&format=json&";

    private HttpClientAddr()
    {
        // Allows network work on the thread that builds the instance, which get_address needs
        // because it never starts a thread of its own.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public void get_address(final double lat, final double lon, HttpEvents _http_event)
    {
        // Replaces any earlier listener, so results of all later calls go to the most recent
        // callback.
        events = _http_event;

        // run() is called directly on the anonymous Runnable, so the request blocks the caller's
        // thread.
        new Runnable() {
            @Override
            public void run() {



                try {

                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    // Coordinates use Java's double formatting, e.g. lat 55.75 and lon 37.62
                    // append "lon=37.62&lat=55.75".
                    String url = basedUrl+"lon="+lon+"&lat="+lat;
                    HttpGet get = new HttpGet(url);
                    get.addHeader("Accept", "application/json");
                    get.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/49.0.2623.110 Safari/537.36");
                    HttpResponse response = client.execute(get);


                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                    String line;
                    String total = "";
                    // Closed and aborted even when reading fails, so the shared client's
                    // connection is released for the next call.
                    try {
                        // Lines are joined without separators, so a multi-line body reaches
                        // OnAddress as one line.
                        while ((line = reader.readLine()) != null)
                            total+=line;
                    } finally {
                        reader.close();
                        get.abort();
                    }

                    if(events != null)
                        events.OnAddress(total);
                }
                catch (Exception e) {
                    if(events != null)
                        events.onException(e);
                    e.printStackTrace();
                }

            }
        }.run();
    }
}
