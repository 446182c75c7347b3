/*
 * Queries an image search API over HTTP on its own thread and loads the first hit as a Bitmap. The
 * constructor builds the request URL from a fixed base, a caller-given query prefix and the
 * URL-encoded keyword. run fetches the JSON reply and takes the link of the first entry in its
 * items array; downloadBitmap then decodes that image into the public bitmap field.
 */
package com.multi.emulator.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs the search and then downloads the first result image. Read the public bitmap field after
 * the thread ends. It stays null on any failure. The system property "imagesearch.address" replaces
 * the search server's address (scheme, host and port).
 */
public class ImageSearchTask extends Thread {

    private final String tag = getClass().getSimpleName();

    /**
     * Base request URL ending in an open q= parameter, to which the constructor appends the raw
     * prefix and the encoded keyword.
     */
    private final String baseUrl =
            System.getProperty("imagesearch.address", "https://www.googleapis.com") + "/customsearch/v1" +
                    "?key=YOUR_API_KEY" +
                    "&cx=YOUR_SEARCH_ENGINE_ID" +
                    "&searchType=image" +
                    "&imgSize=large" +
                    "&q=";

    /**
     * Null when the built URL string is malformed.
     */
    public URL url;
    private String searchUrl;
    public Bitmap bitmap;

    public ImageSearchTask(String queryPrefix, String keyword) {
        // queryPrefix is appended without encoding, so it must already be valid inside a query
        // string. E.g. prefix "snes+" and keyword "Zelda III" give q=snes+Zelda+III.
        searchUrl  = baseUrl + queryPrefix;

        String encodedKeyword = "";
        try {
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // alt=json asks for a JSON response body.
        searchUrl += encodedKeyword + "&alt=json";

        Log.d(tag, "[URL] " + searchUrl);
        try {
            url = new URL(searchUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        String imageUrl = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Accept", "application/json");
            // Any status other than 200 ends the task with bitmap left null.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(tag, "Failed : HTTP error code : " + urlConnection.getResponseCode());
                return;
            }

            BufferedReader bufferReader = new BufferedReader(new InputStreamReader((urlConnection.getInputStream())));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            JSONTokener tokener = new JSONTokener(stringBuilder.toString());
            try {
                JSONObject jObj = new JSONObject(tokener);
                // A reply without items, or with an empty items array, throws JSONException here
                // and leaves imageUrl null, so no download follows.
                JSONArray items = jObj.getJSONArray("items");
                JSONObject jItem = items.getJSONObject(0);
                imageUrl = jItem.getString("link");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        if (imageUrl != null) {
            bitmap = downloadBitmap(imageUrl);
        }
    }

    /**
     * Opens a GET connection to the image link and decodes the body straight from the stream; any
     * I/O failure returns null. In finally the connection is disconnected and the stream closed,
     * whichever way the decode ended.
     */
    private Bitmap downloadBitmap(String url_str) {

        Bitmap bitmap = null;

        try {
            URL url = new URL(url_str);
            HttpURLConnection connection = null;
            InputStream input = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (MalformedURLException e) {
                // the bitmap stays null
            } catch (IOException e) {
                // the bitmap stays null
            } finally {
                if (connection != null) {connection.disconnect();}
                if (input != null) {
                    try { input.close(); } catch (IOException e) {};
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
