/*
 * Both public calls go through post, which form-encodes the map, sends it as a POST body, reads
 * the whole reply and parses it as one JSON object. The two calls differ only in the URL and in
 * which keys they copy into ApiResponse. Network failures, HTTP error statuses and replies that
 * are not a JSON object all reach the caller as IOException. The calls block, so they must run off
 * the main thread.
 */
package com.teltazo.tcgooutdriver.net;

import com.teltazo.tcgooutdriver.Base.ApiConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts form-encoded parameters to the server and reads its JSON answer.
 */
public class ApiClient {
    /**
     * 15 seconds applies separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    /** Calls baseUrl + "api/" + method; the answer is {"Code":int,"Message":string,"Data":any}. */
    public static ApiResponse request(String method, Map<String, Object> params) throws IOException {
        JSONObject jo = post(ApiConfig.baseUrl + "api/" + method, params);
        // A missing Code reads as 0, and a missing Data gives null rather than JSONObject.NULL.
        return new ApiResponse(jo.optInt("Code"), jo.optString("Message"), jo.opt("Data"));
    }

    /** Calls a full URL whose answer is {"status":int,"message":string}. */
    public static ApiResponse requestUrl(String url, Map<String, Object> params) throws IOException {
        JSONObject jo = post(url, params);
        String message = jo.optString("message");
        // This reply has no data part, so the message is passed as both message and data.
        return new ApiResponse(jo.optInt("status"), message, message);
    }

    private static JSONObject post(String url, Map<String, Object> params) throws IOException {
        StringBuilder body = new StringBuilder();
        // Pairs follow the map's iteration order; a null value is sent as the text "null".
        for (Map.Entry<String, Object> e : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // URLEncoder turns spaces into '+' and non-ASCII text into percent-encoded UTF-8
            // bytes; for example, {a=1, b="x y"} becomes a=1&b=x+y.
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // An HTTP error status makes getInputStream throw IOException.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Reads until the stream reports its end, gathering the whole body before decoding.
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            // A reply that is a JSON array or plain text fails here and becomes the IOException
            // below.
            return new JSONObject(buf.toString("UTF-8"));
        } catch (JSONException e) {
            throw new IOException("Bad answer from " + url, e);
        } finally {
            // Runs after both success and failure, so the connection is always released.
            conn.disconnect();
        }
    }
}
