package com.myapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cms.CMSMain;
import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.LoadingManagerNEW;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.download.DownloadMusicTask;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.RingtoneServer;

/** Shared host for the tests: the content server stand-in, a fresh process state, the launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    protected HttpServer server;
    /** Every media player made since the test began, each as strict about its state as a device. */
    static final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        setStatic(Constants.class, "instance", null);
        Constants.categoriesUrl = "";
        Constants.URL = null;
        Constants.SELECTED_CATEGORY_POSITION = -1;
        Constants.isListDisplayed = false;
        setStatic(MusicController.class, "ourInstance", null);
        setStatic(LoadingManagerNEW.class, "instance", null);
        setStatic(CMSMain.class, "consent", true);
        DownloadMusicTask.TASK_EXECUTE = false;
        MyListAdapter.RINGTONE_NAME = null;
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        server = RingtoneServer.start(8080, new File("stubs/sounds"));
    }

    @After
    public void stopHost() {
        if (server != null) server.stop(0);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, letting background tasks work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's media player plays the file at this path, for a second. */
    static void playable(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Launches MainActivity as the launcher does and waits until the categories have loaded. */
    static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View progress = activity.findViewById(R.id.progressBar);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return activity;
    }

    /** The view shown at an adapter position of a RecyclerView. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Launches the app and taps a category of its grid. */
    static MainActivity openCategory(int position) throws InterruptedException {
        MainActivity activity = launch();
        row(activity.findViewById(R.id.gridLayout), position).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }
}
