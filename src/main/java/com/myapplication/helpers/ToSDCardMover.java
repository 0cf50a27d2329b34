/*
 * Copies one bundled asset, songs/<songName>.mp3, into the app's external files directory on a
 * background thread. It then reports completion on the main thread. doInBackground calls
 * moveSongsFromAssetsToSD, which stores the context and calls doCopyAssets. That either runs
 * doCopy or, when no external files directory is available, posts an error Toast to the main
 * looper. onPostExecute notifies the optional TaskCompleteListener with the constructor's view and
 * song name whether or not the copy succeeded. The static stream helpers copy in 1024-byte chunks
 * and always close both streams.
 */
package com.myapplication.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.myapplication.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ToSDCardMover extends AsyncTask<Context, Void, Boolean> {

    Context mContext;
    String songName;
    View view;
    private TaskCompleteListener mTaskCompleteListener;

    public interface TaskCompleteListener {
        void onLoadFromAssetsComplete(View view, String songName);
    }

    public void setTaskCompleteListener(TaskCompleteListener listener) {
        this.mTaskCompleteListener = listener;
    }

    public ToSDCardMover(Context mContext, String songName, View view) {
        this.mContext = mContext;
        this.view = view;
        this.songName = songName;
    }

    public void moveSongsFromAssetsToSD(Context context) throws IOException {
        mContext = context;

        doCopyAssets(mContext);
    }

    /**
     * Creates the DCIM folder under external storage if it is missing, returns false if that
     * fails, and otherwise reports whether it is writable.
     */
    private static boolean checkFsWritable() {
        // Check that the DCIM directory exists (or can be created) and is writable
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs())
                return false;
        }
        return directory.canWrite();
    }

    /**
     * Copy the selected song from the assets "songs" folder to the external files directory
     */
    public void doCopyAssets(Context context) throws IOException {
        // The stored mContext supplies the directory; the parameter is used only for its main
        // looper.
        File externalFilesDir = mContext.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            String externalFilesDirAbsolutePath = externalFilesDir.getPath();
            doCopy("songs", externalFilesDirAbsolutePath);
        } else {
            /*handler which post callback methods as a runnable*/
            Handler uiHandler = new Handler(context.getMainLooper());
            // This runs on the background thread, so the Toast is posted to the main looper rather
            // than shown directly.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.sdcard_error), Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
    }

    private void doCopy(String dirName, String outPath) throws IOException {
        AssetManager am = mContext.getAssets();
        // An empty asset folder yields an empty array and nothing is copied.
        String[] srcFiles = am.list(dirName);

        for (int i = 0; i < srcFiles.length; i++) {
            String srcName = srcFiles[i];

            // Only the exact file name songName + ".mp3" is copied; every other entry is skipped.
            if (!srcName.equals(songName + ".mp3"))
                continue;

            String outFullPath = outPath + File.separator + srcName;
            String inFullPath = dirName + File.separator + srcName;
            // An empty dirName means the asset root, where paths carry no leading separator.
            if (dirName.equals("")) {
                inFullPath = srcName;
            }
            InputStream in = null;
            try {
                in = am.open(inFullPath);
                OutputStream out = new FileOutputStream(outFullPath);
                copyAndClose(in, out);
            } catch (IOException e) {
                closeQuietly(in);
                (new File(outFullPath)).mkdir(); // if this directory exists It just skips it

                doCopy(inFullPath, outFullPath);
            }


            // The loop stops after the first matching entry, so at most one entry is handled per
            // level.
            break;
        }
    }

    public static void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    public static void closeQuietly(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    /*
     *  copy input stream to output stream and close them
     */
    public static void copyAndClose(InputStream is, OutputStream os)
            throws IOException {
        try {
            copy(is, os);
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
    }

    public static void copy(InputStream is, OutputStream os) throws IOException {
        byte buf[] = new byte[1024];
        int len;
        // read returns -1 at end of stream; the last chunk can be shorter than 1024 bytes, so only
        // len bytes are written.
        while (-1 != (len = is.read(buf))) {
            os.write(buf, 0, len);
        }
    }

    @Override
    protected Boolean doInBackground(Context... params) {

        try {
            moveSongsFromAssetsToSD(mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result is always null, so onPostExecute cannot tell success from failure and
        // notifies the listener either way.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (mTaskCompleteListener != null) {
            mTaskCompleteListener.onLoadFromAssetsComplete(view, songName);
        }
    }
}
