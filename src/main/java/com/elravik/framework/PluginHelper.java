/*
 * Holds the plugins' shared helpers: logging through android.util.Log, a network check, reading
 * developerInfo.properties from the classpath, and POSTing form data to an address named in those
 * settings. post sends the request on a new thread and rereads the settings on every call. It
 * hands the body or the failure to the listener through PluginWrapper.runOnMainThread, so
 * listeners run on the main thread. IAPWrapper calls post with the key PayOrderUrl, and
 * UserWrapper calls it with LoginCheckUrl.
 */
package com.elravik.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

/**
 * Logging, network state, the plugin's settings and the HTTP call to the game's servers.
 */
public class PluginHelper {
    /**
     * The leading slash makes getResourceAsStream search from the classpath root rather than from
     * PluginHelper's package.
     */
    private static final String PARAMS_FILE = "/developerInfo.properties";

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    /**
     * Returns false when there is no active network or it is not connected. The plugin tests clear
     * the active network to reach the "Network not available!" path.
     */
    public static boolean networkReachable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The settings in developerInfo.properties on the classpath, as one table.
     */
    public static Hashtable<String, String> getParamsInfo() {
        Properties props = new Properties();
        // A missing file gives a null stream, which load rejects. Any failure to read becomes an
        // IllegalStateException, so callers fail at once rather than working with empty settings.
        try (InputStream in = PluginHelper.class.getResourceAsStream(PARAMS_FILE)) {
            props.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + PARAMS_FILE, e);
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        // stringPropertyNames keeps only entries whose key and value are both Strings. They are
        // copied into a Hashtable because that is the type callers use.
        for (String key : props.stringPropertyNames()) {
            params.put(key, props.getProperty(key));
        }
        return params;
    }

    /**
     * POSTs the table as form fields to the address under settingKey, off the main thread; the
     * body or the failure comes back on the main thread.
     */
    static void post(final String settingKey, final Hashtable<String, String> fields, final SdkHttpListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder form = new StringBuilder();
                    // Each key and value is URL-encoded as UTF-8 and the pairs are joined with
                    // '&'. For example, {uid=game_101, Product_Name=Gem pack} becomes
                    // "uid=game_101&Product_Name=Gem+pack", in whatever order the Hashtable
                    // iterates.
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                    }
                    // Any failure from here on, including a missing settings key or unreadable
                    // settings, lands in the catch below and becomes onError.
                    HttpURLConnection conn = (HttpURLConnection) new URL(getParamsInfo().get(settingKey)).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // getInputStream throws for HTTP error statuses of 400 and above, so a server
                    // rejection also takes the onError path and its body is never read.
                    try (InputStream in = conn.getInputStream()) {
                        in.transferTo(body);
                    }
                    // The body is decoded as UTF-8 whatever charset the server declares.
                    final String response = body.toString("UTF-8");
                    PluginWrapper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(response);
                        }
                    });
                } catch (Exception e) {
                    // The exception is only logged. The listener gets onError with no detail, so
                    // callers cannot tell a network failure from a server error or a settings
                    // problem.
                    LogE("PluginHelper", "post to " + settingKey + " failed", e);
                    PluginWrapper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError();
                        }
                    });
                }
            }
        }).start();
    }
}
