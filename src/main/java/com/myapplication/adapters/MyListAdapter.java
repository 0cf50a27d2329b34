/*
 * Shows a RecyclerView list of Ringtone items in which each row has a play button and a set-as
 * button. A play tap reaches playRingtoneClickListener, which plays a cached mp3 through the
 * MusicController singleton or first gets the file: ToSDCardMover copies in-app sounds and
 * DownloadMusicTask fetches remote ones. A set-as tap reaches setRingtone, which makes sure a
 * local file exists, then opens a chooser whose pick goes to setRingtoneFromExternalStorage to
 * register the file in MediaStore and make it the default ringtone, notification or alarm. The
 * current item's name, path, origin flag, view and file live in shared fields (soundName,
 * pathToSound, fromApp, v1, f), so each click handler must fill them before the helpers that read
 * them run. The adapter also registers itself with MusicController so play icons change when
 * playback starts, stops or completes.
 */
package com.myapplication.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.myapplication.R;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.ToSDCardMover;
import com.myapplication.helpers.download.DownloadMusicTask;
import com.myapplication.models.Ringtone;

import java.io.File;
import java.util.ArrayList;

public class MyListAdapter extends AdapterWithNative implements MediaPlayer.OnCompletionListener, MusicController.MusicInterface {

    /**
     * Play ImageView that most recently started playback; musicStop, onCompletion and rebinding
     * rows use it to swap the play icon back.
     */
    private View lastViewClicked;
    /**
     * Set-as view saved together with isActionSetRingtone when setting is put off behind the
     * storage permission request with code 102.
     */
    public View setRingtoneViewReference;
    /**
     * Index order matters: the chooser returns 0, 1 or 2, and setRingtoneFromExternalStorage maps
     * those to ringtone, notification and alarm in that order.
     */
    private String[] setRingtoneAsValues = {"Ringtone", "Notification", "Alarm"};
    /**
     * Name of the item last tapped for playback; setData compares each rebound row against it to
     * restore that row's progress bar or pressed icon after the RecyclerView recycles views.
     */
    private String nameOfClickedSound = "";
    public boolean isActionSetRingtone = false;
    private DownloadMusicTask downloadMusicTask;
    /**
     * Blocking dialog shown only while a remote sound downloads for setting; cancelling it also
     * cancels the running download task.
     */
    private ProgressDialog loading;
    /**
     * Play view of the item being fetched for playback; checkPermissionAndRun,
     * downloadCurrentSoundFromWeb and musicStop read it.
     */
    public View v1;
    public String soundName;
    private String pathToSound;
    public static String RINGTONE_NAME;
    public boolean fromApp;
    /**
     * File checked most recently; several methods reassign it, so its value depends on which of
     * them ran last.
     */
    private File f;

    /**
     * Registers this adapter with the MusicController singleton for play, stop and completion
     * callbacks, then builds the loading dialog once for reuse by every download started from
     * setRingtone.
     */
    public MyListAdapter(Activity activity, ArrayList<Object> myList, NativeAdSettings nativeAdSettings, boolean isPro) {
        super(activity, myList, nativeAdSettings, isPro);

        MusicController.getInstance(activity).setMusicInterface(this);
        MusicController.getInstance(activity).setMusicCompletionListener(this);

        loading = new ProgressDialog(activity);
        loading.setMessage(activity.getString(R.string.txtLoading));
        loading.setCanceledOnTouchOutside(false);
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The null check covers a cancel that happens before any download task has been
                // created.
                if (downloadMusicTask != null && !downloadMusicTask.isCancelled()) {
                    downloadMusicTask.cancel(true);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Inflates the row without attaching it to the parent, as RecyclerView requires;
        // ItemHolder looks up the child views once per holder.
        return new ItemHolder(inflater.inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, int position) {
        // While no category is selected (index -1) rows are not bound, so a recycled row keeps its
        // previous content.
        if (Constants.SELECTED_CATEGORY_POSITION == -1) return;
        ((ItemHolder) holder).setData(position);
    }

    /**
     * Set-as tap: playback is stopped first so the pressed icon resets, then setting either waits
     * behind the storage permission request or runs at once.
     */
    private View.OnClickListener setRingtoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MusicController.getInstance(mActivity).stop();
            musicStop();
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                isActionSetRingtone = true;
                setRingtoneViewReference = view;
                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 102);
            } else {
                setRingtone(view);
            }
        }
    };

    /**
     * Reads the Ringtone from the view tag into the shared fields, then makes sure a playable
     * local file exists before the chooser opens. In-app sounds go through
     * loadSongFromAssetsToSetRingtone; remote sounds are looked up in the cache folder and
     * downloaded if missing. Nothing happens while a chooser dialog is already open.
     */
    public void setRingtone(View view) {
        if (!alertDisplayShowed) {
            Ringtone currentObject = (Ringtone) view.getTag();
            soundName = currentObject.name;
            RINGTONE_NAME = soundName;
            pathToSound = currentObject.path;
            fromApp = currentObject.fromApp;
            if (fromApp) {
                loadSongFromAssetsToSetRingtone(currentObject, view);
            } else {
                // Cache file name comes from the item name, e.g. name "Bell" gives <cache
                // folder>/Bell.mp3.
                f = new File(getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
                if (!f.exists()) {
                    downloadMusicTask = new DownloadMusicTask(mActivity, soundName, pathToSound, view, new DownloadMusicTask.OnTaskCompletedListener() {
                        @Override
                        public void onTaskCompleted(Boolean success, View itemView, String fileName) {
                            if (loading != null && loading.isShowing()) {
                                loading.dismiss();
                            }
                            // Called whether or not the download succeeded;
                            // showDialogForSetRingtones checks again that the file exists and
                            // shows the no_network toast when it does not.
                            showDialogForSetRingtones();
                        }
                    });
                    try {
                        // Showing a dialog for a finishing activity can throw, so the dialog is
                        // skipped in that case while the download still starts.
                        if (loading != null && !loading.isShowing() && !mActivity.isFinishing()) {
                            loading.show();
                        }
                        // The thread-pool executor lets this download run alongside other
                        // AsyncTasks instead of queueing behind them on the serial default
                        // executor.
                        downloadMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        if (loading != null && loading.isShowing()) {
                            loading.dismiss();
                        }
                        Log.e("RingtoneTagic", "Exception: " + Log.getStackTraceString(e));
                    }
                } else {
                    showDialogForSetRingtones();
                }
            }
        }
    }

    /**
     * For in-app sounds, existence is checked on pathToSound; if the file is absent, ToSDCardMover
     * copies the asset named nameInAsset and the row's progress bar stays visible until the copy
     * finishes, after which the chooser opens. The view's parent is the row layout that holds the
     * progressBar.
     */
    private void loadSongFromAssetsToSetRingtone(final Ringtone object, View view) {
        f = new File(pathToSound);
        if (!f.exists()) {
            ToSDCardMover mover = new ToSDCardMover(mActivity, object.nameInAsset, view);
            mover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mover.setTaskCompleteListener(new ToSDCardMover.TaskCompleteListener() {
                @Override
                public void onLoadFromAssetsComplete(View view, String fileName) {
                    showDialogForSetRingtones();
                    ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            showDialogForSetRingtones();
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Playback counterpart of loadSongFromAssetsToSetRingtone, which relies on pathToSound and
     * fromApp already being set by playRingtoneClickListener. It checks pathToSound for existence
     * but plays from the files folder, as <files folder>/<nameInAsset>.mp3 or under the file name
     * reported by the mover.
     */
    public void loadSongFromAssets(final Ringtone object, final View view) {
        f = new File(pathToSound);
        if (!f.exists()) {
            ToSDCardMover mover = new ToSDCardMover(mActivity, object.nameInAsset, view);
            mover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mover.setTaskCompleteListener(new ToSDCardMover.TaskCompleteListener() {
                @Override
                public void onLoadFromAssetsComplete(View view, String fileName) {
                    MusicController.getInstance(mActivity).play(view, getFilesFolderPath(mActivity) + "/" + fileName + ".mp3");

                    ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            MusicController.getInstance(mActivity).play(view, getFilesFolderPath(mActivity) + "/" + object.nameInAsset + ".mp3");
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Downloads the sound described by soundName and pathToSound for the view in v1, with the
     * row's progress bar showing. On success the cached file is played; on failure a no_network
     * toast appears, the progress bar hides and the play button, which checkPermissionAndRun had
     * made invisible, comes back with its normal icon.
     */
    public void downloadCurrentSoundFromWeb() {
        View progressBar = ((ViewGroup) v1.getParent()).findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        downloadMusicTask = new DownloadMusicTask(mActivity, soundName, pathToSound, v1, new DownloadMusicTask.OnTaskCompletedListener() {
            @Override
            public void onTaskCompleted(Boolean success, View itemView, String fileName) {
                if (success) {
                    MusicController.getInstance(mActivity).play(itemView, getCacheFolderPath(mActivity) + "/" + fileName + ".mp3");
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.no_network), Toast.LENGTH_LONG).show();
                    View progressBar = ((ViewGroup) itemView.getParent()).findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.GONE);
                    // getIdentifier resolves the drawable by name at run time and returns 0 if no
                    // drawable has that name.
                    final int playBtn = mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName());
                    ImageView imageView = (ImageView) itemView;
                    imageView.setImageResource(playBtn);
                    itemView.setVisibility(View.VISIBLE);
                }
            }
        });
        try {
            downloadMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * If storage write permission is missing, only the request with code 102 is issued and nothing
     * is fetched here. Otherwise the play button is hidden so the row's progress bar shows in its
     * place, and the sound is copied from assets or downloaded, depending on fromApp.
     */
    private void checkPermissionAndRun() {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 102);
        } else {
            v1.setVisibility(View.INVISIBLE);
            if (fromApp) {
                loadSongFromAssets((Ringtone) v1.getTag(), v1);
            } else {
                downloadCurrentSoundFromWeb();
            }
        }
    }

    /**
     * Guard that is true while a chooser dialog is open; cancel, back key and item choice clear
     * it, so repeated taps cannot stack dialogs or start new set-as work.
     */
    private boolean alertDisplayShowed = false;

    /**
     * Rebuilds the same file path that setRingtone used, so fromApp, pathToSound and soundName
     * must still describe the tapped item. The chooser opens only when the file exists; otherwise
     * a no_network toast appears and the guard stays cleared.
     */
    private void showDialogForSetRingtones() {
        if (!alertDisplayShowed) {
            if (fromApp) {
                f = new File(pathToSound);
            } else {
                f = new File(getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
            }
            if (f.exists()) {
                alertDisplayShowed = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        alertDisplayShowed = false;
                    }

                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDisplayShowed = false;
                        }
                        // Returning false leaves the back key to the dialog's normal handling, so
                        // it still cancels.
                        return false;
                    }
                });
                builder.setTitle(mActivity.getString(R.string.set_ringtone_as)).setItems(setRingtoneAsValues,
                        new DialogInterface.OnClickListener() {
                            // The chosen index is kept in currentWhich; if system-settings write
                            // access is missing, nothing is set now and the settings prompt from
                            // checkSystemWritePermission opens instead.
                            public void onClick(DialogInterface dialog, int which) {
                                alertDisplayShowed = false;
                                currentWhich = which;
                                if (checkSystemWritePermission()) {
                                    setRingtoneFromExternalStorage(soundName, currentWhich);
                                }
                            }
                        });
                if (!mActivity.isFinishing()) {
                    builder.show();
                }
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.no_network), Toast.LENGTH_LONG).show();
                alertDisplayShowed = false;
            }
        }
    }

    /**
     * From API 23 (M) on, changing the default ringtone needs the special WRITE_SETTINGS access
     * that Settings.System.canWrite reports. Without it, a dialog offers the app's
     * manage-write-settings screen with request code 103 and the method returns false. Below API
     * 23 it returns true.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(mActivity);
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mActivity.getString(R.string.permission_denied));
                builder.setMessage(mActivity.getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(mActivity.getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the settings screen for this app only instead
                        // of the full list.
                        goToSettings.setData(Uri.parse("package:" + mActivity.getPackageName()));
                        try {
                            mActivity.startActivityForResult(goToSettings, 103);
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNegativeButton(mActivity.getString(R.string.cancel), null);
                builder.show();
            }
        }
        return retVal;
    }

    @Deprecated
    public void showDialogForSetRingtonesForSongsFromApp() {
        if (!alertDisplayShowed) {
            alertDisplayShowed = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    alertDisplayShowed = false;
                }

            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        alertDisplayShowed = false;
                    }
                    return false;
                }
            });
            builder.setTitle(mActivity.getString(R.string.set_ringtone_as)).setItems(setRingtoneAsValues,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDisplayShowed = false;
                            currentWhich = which;
                            if (checkSystemWritePermission()) {
                                setRingtoneFromExternalStorage(soundName, currentWhich);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Index of the kind last chosen in a chooser: 0 ringtone, 1 notification, 2 alarm.
     */
    public int currentWhich;

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Completion callback: restores the play icon on the last started view, then resets and
        // releases the finished player, after which that player object cannot be used again.
        final int playBtn = mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName());
        if (lastViewClicked instanceof ImageView) {
            ((ImageView) lastViewClicked).setImageResource(playBtn);
        }
        mediaPlayer.reset();
        mediaPlayer.release();
    }

    @Override
    public void musicPlay(View ringtoneView) {
        // The view is cast to ImageView, so only play buttons may be passed here; remembering it
        // lets stop and completion reset the same icon.
        final int playBtnPressed = mActivity.getResources().getIdentifier("play_btn_sel", "drawable", mActivity.getPackageName());
        ImageView imageView = (ImageView) ringtoneView;
        imageView.setImageResource(playBtnPressed);
        lastViewClicked = ringtoneView;
    }

    @Override
    public void musicStop() {
        // Resets the icon of the last playing view; if there is none, it falls back to the play
        // image in v1's row, and any lookup failure is ignored.
        final int playBtn = mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName());
        if (lastViewClicked != null) {
            ((ImageView) lastViewClicked).setImageResource(playBtn);
        } else if (v1 != null) {
            try {
                ImageView imageView = ((ViewGroup) v1.getParent()).findViewById(R.id.imagePlayRingtone);
                imageView.setImageResource(playBtn);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Play tap: copies the tagged Ringtone into the shared fields. In-app sounds and remote sounds
     * missing from the cache go through checkPermissionAndRun with the view kept in v1; a cached
     * remote sound plays straight from the cache folder with no network use.
     */
    private View.OnClickListener playRingtoneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Ringtone currentObject = (Ringtone) view.getTag();
            soundName = currentObject.name;
            nameOfClickedSound = soundName;
            pathToSound = currentObject.path;
            fromApp = currentObject.fromApp;
            if (fromApp) {
                v1 = view;
                checkPermissionAndRun();
            } else {
                f = new File(getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
                if (!f.exists()) {
                    v1 = view;
                    checkPermissionAndRun();
                } else {
                    if (fromApp) {
                        MusicController.getInstance(mActivity).play(view, getFilesFolderPath(mActivity) + "/" + f.getName().split("\\.")[0] + ".mp3");
                    } else {
                        MusicController.getInstance(mActivity).play(view, getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
                    }
                }
            }
        }
    };

    /**
     * Builds <external storage>/Android/data/<package>/.sounds and creates it if absent; the
     * mkdirs result is not checked, so the returned path may still not exist. The leading dot
     * makes it a hidden directory under the usual Unix naming rule.
     */
    public static String getCacheFolderPath(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "Android/data/" + context.getPackageName() + File.separator + ".sounds");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Same scheme as getCacheFolderPath with a "files" subfolder, e.g. <external
     * storage>/Android/data/<package>/files; in-app sounds are played from here.
     */
    public static String getFilesFolderPath(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "Android/data/" + context.getPackageName() + File.separator + "files"
        );
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Row holder that keeps references to the row's views; the constructor gives the play button
     * its normal icon before any data is bound.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView imageSetAsRingtone, imagePlayRingtone;
        ProgressBar progressBar;
        TextView textName;
        LinearLayout rootLayout;

        ItemHolder(View view) {
            super(view);

            imageSetAsRingtone = view.findViewById(R.id.imageSetAsRingtone);
            imagePlayRingtone = view.findViewById(R.id.imagePlayRingtone);
            progressBar = view.findViewById(R.id.progressBar);
            rootLayout = view.findViewById(R.id.rootlayout);
            textName = view.findViewById(R.id.textName);

            final int playBtn = mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName());
            imagePlayRingtone.setImageResource(playBtn);
        }

        /**
         * Because holders are recycled, each bind first resets the row to defaults: visible
         * layout, name, normal play icon, hidden progress bar. It then restores the state of the
         * row whose name matches nameOfClickedSound, showing the progress bar while a remote
         * download runs (static DownloadMusicTask.TASK_EXECUTE) or the pressed icon while music
         * plays.
         */
        public void setData(int position) {
            rootLayout.setVisibility(View.VISIBLE);

            Ringtone currentObject = (Ringtone) mData.get(position);
            textName.setText(currentObject.name);

            // Both buttons carry the Ringtone as their tag, so the shared click listeners can tell
            // which item was tapped.
            imageSetAsRingtone.setTag(currentObject);
            imageSetAsRingtone.setOnClickListener(setRingtoneClickListener);
            final int playBtn = mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName());
            imagePlayRingtone.setImageResource(playBtn);
            imagePlayRingtone.setVisibility(View.VISIBLE);
            ((ViewGroup) imagePlayRingtone.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);

            imagePlayRingtone.setTag(currentObject);

            if (currentObject.name.equals(nameOfClickedSound)) {
                if (DownloadMusicTask.TASK_EXECUTE && !currentObject.fromApp) {
                    ((ViewGroup) imagePlayRingtone.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    imagePlayRingtone.setVisibility(View.INVISIBLE);
                } else {
                    try {
                        if (MusicController.getInstance(mActivity).isPlaying()) {
                            final int playBtnPressed = mActivity.getResources().getIdentifier("play_btn_sel", "drawable", mActivity.getPackageName());

                            imagePlayRingtone.setImageResource(playBtnPressed);
                            // Points lastViewClicked at the newly bound view, so a later stop or
                            // completion resets the icon that is on screen instead of one in a
                            // recycled row.
                            lastViewClicked = imagePlayRingtone;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            imagePlayRingtone.setOnClickListener(playRingtoneClickListener);
        }
    }

    /**
     * Does nothing for indices outside 0 to 2. It first tries to update existing MediaStore rows
     * whose TITLE equals the title; if any row changed, it looks up that row's _ID to build its
     * content URI. If no row changed, a new row is inserted. The resulting URI becomes the default
     * for the chosen kind, and a toast reports success or error.
     */
    public void setRingtoneFromExternalStorage(String title, int currentWhich) {
        if ((currentWhich >= 0) && (currentWhich <= 2)) {
            File f;
            String txtToast;

            if (fromApp) {
                f = new File(pathToSound);
            } else {
                f = new File(getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // File length in bytes; 0 when the file does not exist.
            values.put(MediaStore.MediaColumns.SIZE, f.length());
            values.put(MediaStore.Audio.Media.ARTIST, mActivity.getString(R.string.app_name));

            int currentType = -1;
            if (currentWhich == 0) {
                txtToast = "'" + title + "' " + mActivity.getString(R.string.successfully_set_ringtone);
                currentType = RingtoneManager.TYPE_RINGTONE;
            } else if (currentWhich == 1) {
                txtToast = "'" + title + "' " + mActivity.getString(R.string.successfully_set_notification);
                currentType = RingtoneManager.TYPE_NOTIFICATION;
            } else {
                txtToast = "'" + title + "' " + mActivity.getString(R.string.successfully_set_alarm);
                currentType = RingtoneManager.TYPE_ALARM;
            }
            // All three flags are set whatever the choice, so the entry is marked usable as
            // ringtone, notification and alarm; only currentType decides which default changes.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);

            final ContentResolver resolver = mActivity.getContentResolver();

            int internalRowsCount = 0;
            int externalRowsCount = 0;
            try {
                // If the internal update throws, the external update never runs and both counts
                // end at 0, which leads to the insert branch; an exception from the external
                // update also resets the internal count to 0.
                internalRowsCount = resolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{title});
                externalRowsCount = resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.TITLE + "=?", new String[]{title});
            } catch (Exception e) {
                internalRowsCount = 0;
            }

            if (externalRowsCount > 0 || internalRowsCount > 0) {
                Uri newUri = null;
                Cursor cursor = null;
                try {
                    Uri newRingUri = null;
                    // The external store wins when both updates changed rows, e.g. internal 1 and
                    // external 2 queries external.
                    if (externalRowsCount > 0) {
                        cursor = mActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                        newUri = Uri.parse("content://media/external/audio/media");
                    } else if (internalRowsCount > 0) {
                        cursor = mActivity.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                        newUri = Uri.parse("content://media/internal/audio/media");
                    }
                    if (cursor != null) {
                        cursor.moveToFirst();
                    }

                    // Scans every row and matches titles ignoring case, while the update above
                    // matched exact text.
                    while (cursor == null || !cursor.isAfterLast()) {
                        String currentTitle = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));

                        if (title.compareToIgnoreCase(currentTitle) == 0) {
                            int currentId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            newRingUri = Uri.withAppendedPath(newUri, "" + currentId);
                            break;
                        }
                        cursor.moveToNext();
                    }
                    if (newRingUri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(mActivity, currentType, newRingUri);
                        Toast.makeText(mActivity.getApplicationContext(), txtToast, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }
                } catch (Throwable t) {
                    Log.d("RINGTONES", "catch exception");
                    Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                } finally {
                    // The cursor is closed on every path, including after an error.
                    if (cursor != null) cursor.close();
                }
            } else {
                Uri uri = null;

                // getContentUriForPath picks the internal or external audio URI from the file's
                // location.
                Uri newContentUri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
                try {
                    uri = resolver.insert(newContentUri, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the insert fails, internal storage is tried next, then external.
                if (uri == null) {
                    try {
                        uri = resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                        if (uri == null) {
                            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (uri != null) {
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(mActivity, currentType, uri);
                        Toast.makeText(mActivity.getApplicationContext(), txtToast, Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {
                        Log.d("RINGTONES", "catch exception");
                        Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Show inter on action
        CMSMain.showInterstitialForActionID(mActivity, mActivity.getString(R.string.cms_sound_set));
    }
}
