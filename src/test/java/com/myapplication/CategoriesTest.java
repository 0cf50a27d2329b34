/*
 * Checks how MainActivity loads categories and builds their lists against the test HTTP server on
 * port 8080. It covers the order of bundled songs, server songs and ad slots, and the category
 * URL. It also covers GetCategoriesTask's result with and without the server, the one-category
 * shortcut, and the dialogs for no category, no songs and no network. AppHost resets the shared
 * singletons before each test.
 */
package com.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.myapplication.adapters.AdapterWithNative;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.download.GetCategoriesTask;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class CategoriesTest extends AppHost {

    @Test
    public void tappingPopShowsItsHeaderAndRingtonesWithAnAdSlot() throws Exception {
        // Category 0 is Pop: the bundled bell_tone, then pop_beat, summer_hit and sunny_day from
        // the server, with an ad slot put in at position 2, giving 5 rows.
        MainActivity activity = openCategory(0);

        View header = activity.findViewById(R.id.header);
        assertEquals(R.drawable.category_1_header, shadowOf(header.getBackground()).getCreatedFromResId());
        // The list background must match the header bitmap's pixel at x 0, y 95.
        int bottomLeft = BitmapFactory.decodeResource(activity.getResources(), R.drawable.category_1_header).getPixel(0, 95);
        RecyclerView list = activity.findViewById(R.id.listLayout);
        assertEquals(bottomLeft, ((ColorDrawable) list.getBackground()).getColor());

        ArrayList<Object> items = activity.mData;
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(((Ringtone) items.get(0)).fromApp);
        assertEquals("bell_tone", ((Ringtone) items.get(0)).name);
        assertEquals("pop_beat", ((Ringtone) items.get(1)).name);
        assertTrue(items.get(2) instanceof AdapterWithNative.NativeAdItem);
        assertEquals("summer_hit", ((Ringtone) items.get(3)).name);
        assertEquals("sunny_day", ((Ringtone) items.get(4)).name);

        // Opening a category slides the list container to x 0 and sets the shared isListDisplayed
        // flag.
        assertEquals(0f, activity.findViewById(R.id.secondScreenContainer).getX(), 0);
        assertTrue(Constants.isListDisplayed);
    }

    @Test
    public void urlNamesEveryCategoryOnceWhenTheActivityStartsTwice() throws Exception {
        launch();
        // Categories are only read from resources while the shared list is empty. A second launch
        // therefore adds none, and the URL lists each lowercased name once, each followed by a
        // semicolon.
        launch();
        assertEquals("http://localhost:8080/ringtones/pop;rock;classical;", Constants.URL);
        assertEquals(3, Constants.getInstance().categories.size());
        assertEquals(View.VISIBLE, launch().findViewById(R.id.back).getVisibility());
    }

    @Test
    public void taskListsBundledThenServerSongsAndKeepsBundledOnesWhenTheServerIsDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The test fills the shared list itself, without an activity, so the task sees exactly Pop
        // and Rock.
        Constants.getInstance().categories.add(new Category("Pop", "Pop"));
        Constants.getInstance().categories.add(new Category("Rock", "Rock"));
        Boolean[] result = new Boolean[1];
        GetCategoriesTask.OnTaskCompletedListener listener = respond -> result[0] = respond;

        new GetCategoriesTask(context, "http://localhost:8080/ringtones/pop;rock;", listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> result[0] != null);
        assertTrue(result[0]);
        ArrayList<Ringtone> pop = Constants.getInstance().categories.get(0).ringtones;
        // Pop gets its one bundled song, whose path ends in its file name, and then three server
        // songs whose paths are their URLs; Rock gets two songs from the server.
        assertEquals(4, pop.size());
        assertTrue(pop.get(0).path.endsWith("/bell_tone.mp3"));
        assertEquals("http://localhost:8080/sounds/pop/pop_beat.mp3", pop.get(1).path);
        assertFalse(pop.get(1).fromApp);
        assertEquals(2, Constants.getInstance().categories.get(1).ringtones.size());

        // With the server stopped the task answers false, but the bundled pass has already rebuilt
        // the lists: Pop keeps its one bundled song and Rock has none.
        server.stop(0);
        result[0] = null;
        new GetCategoriesTask(context, "http://localhost:8080/ringtones/pop;rock;", listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> result[0] != null);
        assertFalse(result[0]);
        assertEquals(1, Constants.getInstance().categories.get(0).ringtones.size());
        assertEquals(0, Constants.getInstance().categories.get(1).ringtones.size());
    }

    @Test
    public void twentyFiveRingtonesGetSlotsAt2And13And24AndOneRingtoneGetsNone() throws Exception {
        MainActivity activity = launch();
        ArrayList<Ringtone> ringtones = Constants.getInstance().categories.get(1).ringtones;
        ringtones.clear();
        for (int i = 0; i < 25; i++) ringtones.add(new Ringtone("r" + i, "http://localhost:8080/r" + i));
        activity.itemClick(1);

        // 25 ringtones get 3 slots: r0 and r1 fill rows 0–1, then slot 2, r2–r11 fill 3–12, slot
        // 13, r12–r21 fill 14–23, slot 24, and r22–r24 fill 25–27, for 28 rows in all.
        assertEquals(28, activity.mData.size());
        int next = 0;
        for (int i = 0; i < 28; i++) {
            Object item = activity.mData.get(i);
            if (i == 2 || i == 13 || i == 24) assertTrue(item instanceof AdapterWithNative.NativeAdItem);
            else assertEquals("r" + next++, ((Ringtone) item).name);
        }

        ringtones.subList(1, 25).clear();
        activity.itemClick(1);
        // With a single ringtone no slot is added.
        assertEquals(1, activity.mData.size());
        assertEquals("r0", ((Ringtone) activity.mData.get(0)).name);
    }

    @Test
    public void oneCategoryShowsItsListAtOnce() throws Exception {
        // Filling the list before launch keeps the activity from reading resources, leaving one
        // category. Its list opens without the grid, and its two ringtones plus the slot at 2 make
        // 3 rows.
        Constants.getInstance().categories.add(new Category("Rock", "Rock"));
        MainActivity activity = launch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gridLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.secondScreenContainer).getVisibility());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.listLayout)).getAdapter().getItemCount());
        assertTrue(Constants.isListDisplayed);
    }

    @Test
    public void noCategoryDialogFinishesTheActivityUnlessInstalledFromPlayStore() throws Exception {
        MainActivity activity = launch();
        Constants.getInstance().categories.clear();
        // The listener is called directly with an emptied category list, and the dialog's neutral
        // button finishes the activity.
        activity.taskListener.onTaskCompleted(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nemate ni jednu kategoriju u settings.xml", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());

        ShadowAlertDialog.reset();
        // With the Play Store installer package set, the same call shows no dialog.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
        activity.taskListener.onTaskCompleted(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withTheServerDownAnEmptyCategoryShowsADialog() throws Exception {
        // With the server down, category 1 has no bundled songs and so no ringtones, and the tap
        // shows a dialog instead of the list.
        server.stop(0);
        MainActivity activity = launch();

        row(activity.findViewById(R.id.gridLayout), 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nesto nije u redu, nije povukao ni jednu pesmu", shadowOf(dialog).getMessage().toString());
        assertFalse(Constants.isListDisplayed);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // With no active network, a tap on a category shows the no_network message.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.itemClick(2);
        assertEquals(activity.getString(R.string.no_network),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
