/*
 * Runs on a background thread and rewrites the ringtones of each category in the shared Constants
 * list. The bundled pass replaces every category's list first, so a later network or JSON failure
 * still leaves the bundled songs in place. The server pass then appends to those lists. The
 * listener runs on the main thread with the result.
 */
package com.myapplication.helpers.download;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.myapplication.helpers.Constants;
import com.myapplication.helpers.ToSDCardMover;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Rebuilds every category's ringtones: first the songs bundled in assets and listed in the
 * string-array "songs_<category>", then the ones the content server lists for that category.
 * The result is true when the server answered.
 */
public class GetCategoriesTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnTaskCompletedListener {
        void onTaskCompleted(Boolean respond);
    }

    private final Context mContext;
    private final String mUrl;
    private final OnTaskCompletedListener mListener;

    public GetCategoriesTask(Context context, String url, OnTaskCompletedListener listener) {
        mContext = context;
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Resources res = mContext.getResources();
        for (Category category : Constants.getInstance().categories) {
            ArrayList<Ringtone> ringtones = new ArrayList<>();
            // For a category named "Pop" this looks up the array songs_pop; getIdentifier returns
            // 0 when there is none, and that category then gets an empty list.
            int songsId = res.getIdentifier("songs_" + category.nameCategory.toLowerCase(), "array", mContext.getPackageName());
            if (songsId != 0) {
                for (String song : res.getStringArray(songsId)) {
                    ringtones.add(new Ringtone(mContext, song));
                }
            }
            category.ringtones = ringtones;
        }

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                ToSDCardMover.copy(in, body);
            } finally {
                connection.disconnect();
            }
            // The body is one JSON object whose keys are lowercased category names. Each key holds
            // an array of objects with "name" and "url".
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            for (Category category : Constants.getInstance().categories) {
                // optJSONArray returns null for a missing key, and the loop condition treats that
                // as no songs.
                JSONArray songs = answer.optJSONArray(category.nameCategory.toLowerCase());
                for (int i = 0; songs != null && i < songs.length(); i++) {
                    JSONObject song = songs.getJSONObject(i);
                    category.ringtones.add(new Ringtone(song.getString("name"), song.getString("url")));
                }
            }
        } catch (Exception e) {
            // Any failure, such as no connection or a song without "url", ends the task with
            // false; songs appended before the failure stay in the lists.
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean respond) {
        mListener.onTaskCompleted(respond);
    }
}
