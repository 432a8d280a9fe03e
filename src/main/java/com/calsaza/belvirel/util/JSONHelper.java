package com.calsaza.belvirel.util;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Plain HTTP requests for the tester survey: a GET of the survey JSON and a JSON POST of the
 * results. Both must run off the main thread.
 */
public class JSONHelper {

    private static final String TAG = JSONHelper.class.getName();

    private JSONHelper() {
    }

    /**
     * GETs the url, asking for JSON. Throws when the server cannot be reached.
     */
    public static HttpResponse makeGetRequest(String url) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("Accept", "application/json");
        return httpClient.execute(httpGet);
    }

    /**
     * POSTs the JSON object as the UTF-8 request body. Throws when the server cannot be reached.
     */
    public static HttpResponse makePostRequest(String url, JSONObject json) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);
        httpPost.setHeader("Accept", "application/json");
        return httpClient.execute(httpPost);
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
