/*
 * Drives the ringtone list's play buttons through the running activity and checks the result in
 * MusicController's playing state, the row icons and progress bar, the cached and copied files and
 * the MediaPlayer states. The static helpers find a row's play button, read which drawable
 * resource its icon came from and ask the controller whether sound plays. playingTheBundledTone
 * chains them to start the first row and is the starting point of three tests. Two tests stop the
 * server: one to make the download fail, one to show that a second play needs no network.
 */
package com.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.MusicController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class PlayTest extends AppHost {

    static ImageView playButton(MainActivity activity, int position) throws InterruptedException {
        // The row is looked up inside listLayout; its imagePlayRingtone view is the play button.
        return row(activity.findViewById(R.id.listLayout), position).findViewById(R.id.imagePlayRingtone);
    }

    static int icon(ImageView view) {
        // Icons are compared by the resource id the shadow records for the drawable, so play_btn
        // and play_btn_sel are told apart without comparing pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static boolean playing(MainActivity activity) {
        // Playback state comes from MusicController, not from the row's icon, so tests can check
        // the two separately.
        return MusicController.getInstance(activity).isPlaying();
    }

    /** Opens Pop with storage granted and plays its bundled tone. */
    static MainActivity playingTheBundledTone() throws InterruptedException {
        grantStorage();
        MainActivity activity = openCategory(0);
        // The path is registered before the click; the file itself is copied from assets by the
        // app, as bundledRingtoneIsCopiedFromAssetsThenPlayed checks.
        playable(MyListAdapter.getFilesFolderPath(activity) + "/bell_tone.mp3");
        playButton(activity, 0).performClick();
        // Playback does not start within the click, so this waits for the controller to report
        // playing instead of asserting at once.
        waitFor(() -> playing(activity));
        return activity;
    }

    @Test
    public void webRingtoneIsDownloadedThenPlayedAndPlaysFromTheCacheNextTime() throws Exception {
        grantStorage();
        MainActivity activity = openCategory(0);
        File cached = new File(MyListAdapter.getCacheFolderPath(activity), "pop_beat.mp3");
        playable(cached.getPath());
        ImageView play = playButton(activity, 1);

        play.performClick();
        // The progress bar beside the button, found through the button's parent, must be visible
        // straight after the click while the file is fetched.
        assertEquals(View.VISIBLE, ((View) play.getParent()).findViewById(R.id.progressBar).getVisibility());
        waitFor(() -> playing(activity));
        // The cached file must equal, byte for byte, the source under stubs/sounds/pop that the
        // server sends.
        assertArrayEquals(Files.readAllBytes(new File("stubs/sounds/pop/pop_beat.mp3").toPath()), Files.readAllBytes(cached.toPath()));
        assertEquals(R.drawable.play_btn_sel, icon(play));
        // Advancing the main looper by two seconds lets the newest player finish; it must then be
        // released (END) with the icon back to play_btn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertEquals(R.drawable.play_btn, icon(play));

        // With the server stopped, this second click can only play from the cache, and playing is
        // checked at once with no wait.
        server.stop(0);
        play.performClick();
        assertTrue(playing(activity));
    }

    @Test
    public void bundledRingtoneIsCopiedFromAssetsThenPlayed() throws Exception {
        MainActivity activity = playingTheBundledTone();
        File copy = new File(activity.getExternalFilesDir(null), "bell_tone.mp3");
        // available() on the asset stream is taken as the asset's size and must equal the length
        // of the copy in the external files folder.
        assertEquals(activity.getAssets().open("songs/bell_tone.mp3").available(), copy.length());
        assertEquals(R.drawable.play_btn_sel, icon(playButton(activity, 0)));
    }

    @Test
    public void backStopsTheSoundAndReturnsToTheGridThenLeaves() throws Exception {
        MainActivity activity = playingTheBundledTone();

        // The first back press must stop the sound, clear the list flag and bring the grid back to
        // x 0 while keeping the activity; idling one second lets that run.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(playing(activity));
        assertFalse(Constants.isListDisplayed);
        assertEquals(0f, activity.findViewById(R.id.gridLayout).getX(), 0);
        assertFalse(activity.isFinishing());

        // Only a second back press, made from the grid, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedDownloadToastsAndRestoresThePlayButtonWithNoFileLeft() throws Exception {
        grantStorage();
        MainActivity activity = openCategory(0);
        // The server is stopped before the click, so the download of row 1 cannot succeed.
        server.stop(0);
        ImageView play = playButton(activity, 1);

        play.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // After the failure the progress bar is gone, the button is visible again with play_btn,
        // and the cache folder holds no partial file.
        assertEquals(View.GONE, ((View) play.getParent()).findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(R.drawable.play_btn, icon(play));
        assertEquals(0, new File(MyListAdapter.getCacheFolderPath(activity)).list().length);
    }

    @Test
    public void missingStoragePermissionIsRequestedAndTheGrantResumesThePlay() throws Exception {
        // Storage is not granted here, so the click must request it instead of playing.
        MainActivity activity = openCategory(0);
        playable(MyListAdapter.getCacheFolderPath(activity) + "/pop_beat.mp3");
        playButton(activity, 1).performClick();
        // 102 is the storage request code; the results below are fed back with that code by hand.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A denial while a rationale should be shown must bring up the rationale dialog, and its
        // positive button must make a new request, which the identity check against firstRequest
        // proves.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_storage_ringtone), shadowOf(rationale).getMessage().toString());
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());

        // A denial with no rationale allowed must instead lead, after the dialog's positive
        // button, to this app's details settings screen.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        activity.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        grantStorage();
        // Reporting the grant resumes the pending play with no second click.
        activity.onRequestPermissionsResult(102, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> playing(activity));
    }

    @Test
    public void playingAnotherRowStopsTheFirstAndPauseStopsAndReleasesEveryPlayer() throws Exception {
        MainActivity activity = playingTheBundledTone();
        playable(MyListAdapter.getCacheFolderPath(activity) + "/pop_beat.mp3");
        ImageView first = playButton(activity, 0);

        // Starting row 1 must reset row 0's icon; the wait is on the new icon, then the old one
        // must read play_btn.
        ImageView second = playButton(activity, 1);
        second.performClick();
        waitFor(() -> icon(second) == R.drawable.play_btn_sel);
        assertEquals(R.drawable.play_btn, icon(first));

        // onPause is called directly; it must stop the sound, reset the icon and leave every
        // player in players in END, that is released.
        activity.onPause();
        assertFalse(playing(activity));
        assertEquals(R.drawable.play_btn, icon(second));
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
