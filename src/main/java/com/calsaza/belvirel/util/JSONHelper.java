package com.calsaza.belvirel.util;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP(S) requests for the tester survey: a GET of the survey JSON and a JSON POST of the
 * results. Both must run off the main thread. They go through HttpURLConnection, whose https
 * checks the server's certificate and host name, and hand back the status and body as an
 * HttpResponse.
 */
public class JSONHelper {

    private static final String TAG = JSONHelper.class.getName();

    private JSONHelper() {
    }

    /**
     * GETs the url, asking for JSON. Throws when the server cannot be reached.
     */
    public static HttpResponse makeGetRequest(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept", "application/json");
        return toResponse(connection);
    }

    /**
     * POSTs the JSON object as the UTF-8 request body. Throws when the server cannot be reached.
     */
    public static HttpResponse makePostRequest(String url, JSONObject json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return toResponse(connection);
    }

    /**
     * The connection's status line and body (the error body for a failure status).
     */
    private static HttpResponse toResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
        InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
        if (body != null) {
            response.setEntity(new InputStreamEntity(body));
        }
        return response;
    }

    /**
     * The response body as text, or null when there is none or it cannot be read.
     */
    public static String getResponseBody(HttpResponse response) {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }
        try {
            return EntityUtils.toString(entity, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Unable to read the response body", e);
            return null;
        }
    }
}
