/*
 * Stand-in for the REST client library of the app's maker, which no registry serves: only the
 * members the app calls. See README.md.
 */
package com.pws.rest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pws.rest.listener.AsyncTaskCompleteListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the params as a form to the server off the main thread and hands the reply body to the
 * listener on the main thread. The server's address is the system property "pws.rest.url".
 */
public class RequestCall {

    public static final String URL_PROPERTY = "pws.rest.url";
    private static final String DEFAULT_URL = "http://localhost:8080/api";

    private final Context context;
    private final HashMap<String, String> params;
    private final AsyncTaskCompleteListener<String> listener;
    private final int fromCalling;
    private HashMap<String, String> header = new HashMap<>();
    private boolean showLoader = true;

    public RequestCall(Context context, HashMap<String, String> params, Object cache,
                       AsyncTaskCompleteListener<String> listener, int fromCalling) {
        this.context = context;
        this.params = params;
        this.listener = listener;
        this.fromCalling = fromCalling;
    }

    public void setHeader(HashMap<String, String> header) {
        this.header = header;
    }

    /**
     * A call made with hideLoader shows no progress dialog, as for a sync in the background.
     */
    public void setLoaderId(Integer loaderId, boolean hideLoader) {
        showLoader = !hideLoader;
    }

    /**
     * Sends the request; there is no cache in this stand-in.
     */
    public void checkCache() {
        final ProgressDialog loader = showLoader && context instanceof Activity
                ? ProgressDialog.show(context, null, "Loading...", true) : null;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String body = post();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loader != null) {
                            loader.dismiss();
                        }
                        if (body != null) {
                            listener.onTaskComplete(body, fromCalling);
                        }
                    }
                });
            }
        }).start();
    }

    private String post() {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    System.getProperty(URL_PROPERTY, DEFAULT_URL)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            for (Map.Entry<String, String> entry : header.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e("RequestCall", "request failed", e);
            return null;
        }
    }
}
