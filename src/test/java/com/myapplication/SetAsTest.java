/*
 * Exercises the set-as action on the ringtone list: tapping a row's imageSetAsRingtone button,
 * picking ringtone, notification or alarm in the dialog, and reading the outcome from
 * RingtoneManager defaults, toasts and a HostStore registered as the media store before each test.
 * Every default set must point at the first media-store row. One test registers a second HostStore
 * as contacts to check the contact picker path. Permissions and the write-settings app op are
 * driven by hand through onRequestPermissionsResult and onActivityResult with the request codes
 * 102, 103 and 73729.
 */
package com.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SetAsTest extends AppHost {

    /**
     * Set before each test, so every test starts with an empty media store and ids counting from
     * 1.
     */
    HostStore media;

    @Before
    public void registerStores() {
        // Registering under MediaStore.AUTHORITY routes the app's media-store inserts and queries
        // to this in-memory store.
        media = Robolectric.setupContentProvider(HostStore.class, MediaStore.AUTHORITY);
    }

    static void tapSet(MainActivity activity, int position) throws InterruptedException {
        row(activity.findViewById(R.id.listLayout), position).findViewById(R.id.imageSetAsRingtone).performClick();
    }

    /** Waits for the "set as" dialog and picks one of its choices. */
    static void choose(int which) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog setAs = ShadowAlertDialog.getLatestAlertDialog();
        // Reset before clicking so the next choose waits for a new dialog rather than finding this
        // one again.
        ShadowAlertDialog.reset();
        // which follows the dialog's item order: 0 ringtone, 1 notification, 2 alarm, as the test
        // below pairs them.
        shadowOf(setAs).clickOnItem(which);
    }

    static Uri defaultFor(Context context, int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    /** The first media-store entry, in whichever volume the host's media store gave the file. */
    static void assertFirstEntry(Object uri) {
        // The regex accepts either volume but only id 1, so a second insert fails it;
        // String.valueOf turns a null Uri into "null", which never matches.
        assertTrue(String.valueOf(uri), String.valueOf(uri).matches("content://media/(internal|external)/audio/media/1"));
    }

    @Test
    public void webRingtoneIsDownloadedAndSetAsTheRingtone() throws Exception {
        grantStorage();
        MainActivity activity = openCategory(0);

        tapSet(activity, 1);
        // The loading dialog must show while pop_beat downloads and be dismissed once the choice
        // is made.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        choose(0);

        assertFalse(loading.isShowing());
        assertFirstEntry(defaultFor(activity, RingtoneManager.TYPE_RINGTONE));
        // The toast is the quoted file name without .mp3, a space, then the success string.
        assertEquals("'pop_beat' " + activity.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachChoiceSetsItsDefaultAndReusesTheMediaEntry() throws Exception {
        grantStorage();
        MainActivity activity = openCategory(0);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] toasts = {R.string.successfully_set_ringtone, R.string.successfully_set_notification, R.string.successfully_set_alarm};
        // Three rounds on the same bundled row; each must point its own default type at entry 1,
        // so the media entry is reused, not inserted again.
        for (int which = 0; which < 3; which++) {
            tapSet(activity, 0);
            choose(which);
            assertEquals("'bell_tone' " + activity.getString(toasts[which]), ShadowToast.getTextOfLatestToast());
            assertFirstEntry(defaultFor(activity, types[which]));
        }
        // The default's URI ends in /1, so rows filters by that id; the entry's DATA column must
        // be the file in the external files folder.
        ContentValues entry = media.rows(defaultFor(activity, RingtoneManager.TYPE_ALARM), null).get(0);
        assertEquals(activity.getExternalFilesDir(null) + "/bell_tone.mp3", entry.getAsString(MediaStore.MediaColumns.DATA));
        // Summing both volumes' tables makes the count hold whichever volume the app used; one row
        // means three settings made one insert.
        assertEquals(1, media.table(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).size() + media.table(MediaStore.Audio.Media.INTERNAL_CONTENT_URI).size());
    }

    @Test
    public void failedDownloadShowsNoDialogButTheNoNetworkToast() throws Exception {
        grantStorage();
        MainActivity activity = openCategory(0);
        server.stop(0);
        tapSet(activity, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        // The latest alert dialog still being the loading one means no choice dialog followed, and
        // no default ringtone was set.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertEquals(null, defaultFor(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void storageAndWriteSettingsPermissionsAreAskedForThenTheActionGoesOn() throws Exception {
        MainActivity activity = openCategory(0);
        tapSet(activity, 0);
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for the write-settings op makes the app find it may not change system
        // settings, so picking alarm must stop at the write-settings dialog with no default set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        choose(2);
        assertEquals(null, defaultFor(activity, RingtoneManager.TYPE_ALARM));
        AlertDialog writeSettings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_writesettings_ringtone_settings), shadowOf(writeSettings).getMessage().toString());
        writeSettings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button must start an activity for result with code 103.
        assertEquals(103, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, even RESULT_CANCELED for 103 must let the pending alarm setting
        // finish, so the op's state, not the result code, is expected to decide.
        activity.onActivityResult(103, Activity.RESULT_CANCELED, null);
        assertFirstEntry(defaultFor(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contactPickerResultAssignsTheChosenSoundToTheContact() throws Exception {
        // A second in-memory store under the contacts authority; Ana gets id 1 in the table keyed
        // /contacts.
        HostStore contacts = Robolectric.setupContentProvider(HostStore.class, ContactsContract.AUTHORITY);
        ContentValues ana = new ContentValues();
        ana.put(ContactsContract.Contacts.DISPLAY_NAME, "Ana");
        Uri contact = contacts.insert(ContactsContract.Contacts.CONTENT_URI, ana);
        grantStorage();
        MainActivity activity = openCategory(0);
        tapSet(activity, 1);
        // The choice dialog showing means the download is done; the picker result is then
        // delivered directly instead of picking a dialog item.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // 73729 is the request code the app expects back from the contact picker; the result's
        // data is the contact URI.
        activity.onActivityResult(73729, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals(activity.getString(R.string.successfully_assign_to_1) + " pop_beat " + activity.getString(R.string.successfully_assign_to_2) + " Ana",
                ShadowToast.getTextOfLatestToast());
        // The contact row is looked up by its id, and its CUSTOM_RINGTONE must hold the first
        // media entry's URI as a string.
        assertFirstEntry(contacts.rows(contact, null).get(0).getAsString(ContactsContract.RawContacts.CUSTOM_RINGTONE));
    }
}
