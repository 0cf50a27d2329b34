/*
 * Runs one HTTP download on a background thread and reports the outcome on the main thread. The
 * constructor fixes the target file, and onPreExecute raises the shared TASK_EXECUTE flag.
 * doInBackground streams the body into the .part file and renames it. onPostExecute or onCancelled
 * then clears the flag, but only onPostExecute calls the listener, passing the view and file name
 * given at construction.
 */
package com.myapplication.helpers.download;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.ToSDCardMover;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one sound to <MyListAdapter.getCacheFolderPath>/<fileName>.mp3. The bytes go to a
 * temporary file that takes the final name only when the whole download succeeded, so a failed
 * or cancelled download leaves no file there.
 */
public class DownloadMusicTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnTaskCompletedListener {
        void onTaskCompleted(Boolean success, View itemView, String fileName);
    }

    /** True while a download runs. */
    public static boolean TASK_EXECUTE = false;

    private final String mFileName;
    private final String mUrl;
    private final View mView;
    private final OnTaskCompletedListener mListener;
    private final File mTarget;

    public DownloadMusicTask(Context context, String fileName, String url, View view, OnTaskCompletedListener listener) {
        mFileName = fileName;
        mUrl = url;
        mView = view;
        mListener = listener;
        // For fileName "bell" the target is <cache folder>/bell.mp3, and the temporary file is
        // bell.mp3.part beside it.
        mTarget = new File(MyListAdapter.getCacheFolderPath(context), fileName + ".mp3");
    }

    @Override
    protected void onPreExecute() {
        TASK_EXECUTE = true;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File part = new File(mTarget.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                ToSDCardMover.copy(in, out);
            } finally {
                connection.disconnect();
            }
            // A cancel that arrives after the copy has finished still leaves no file. A false
            // result from renameTo also counts as a failure.
            return !isCancelled() && part.renameTo(mTarget);
        } catch (Exception e) {
            return false;
        } finally {
            // After a successful rename the .part file no longer exists, so this delete only
            // removes leftover partial data.
            part.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        TASK_EXECUTE = false;
        mListener.onTaskCompleted(success, mView, mFileName);
    }

    @Override
    protected void onCancelled(Boolean success) {
        TASK_EXECUTE = false;
        mTarget.delete();
    }
}
