/*
 * Assigns an mp3 file as a picked contact's custom ringtone. It reads the contact row from the
 * Intent's URI and describes the file in MediaStore as a ringtone, notification and alarm. It
 * first tries to update existing external and internal media rows titled RINGTONE_NAME. If neither
 * matched, it inserts a new row; otherwise it scans the store that matched for that title to build
 * the media URI. That URI is written as the contact's CUSTOM_RINGTONE, each path ends in a success
 * or error Toast, and the contact cursor is closed in finally.
 */
package com.myapplication.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.myapplication.R;
import com.myapplication.adapters.MyListAdapter;

import java.io.File;

public class SaveAsHelper {

    @Deprecated
    public void saveAs(String songName, boolean fromApp, Context ctx, Intent data) {

        Cursor cursor = null;
        try {

            ContentResolver contentResolver;

            Uri uri = data.getData();
            String filename = MyListAdapter.RINGTONE_NAME;
            // The contact URI's last segment is later stored as RAW_CONTACT_ID in the contact
            // update.
            String id = uri.getLastPathSegment();

            String[] projection = new String[]{BaseColumns._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER};

            // noinspection ConstantConditions
            cursor = ctx.getContentResolver().query(uri, projection, null,
                    null, ContactsContract.Contacts.DISPLAY_NAME
                            + " COLLATE LOCALIZED ASC");

            // The result is not checked; for an empty cursor the later getString calls throw and
            // the outer catch shows the error Toast.
            cursor.moveToFirst();
            File k;
            // The file path depends on fromApp, but the media-store TITLE and the lookups below
            // always use RINGTONE_NAME.
            if (fromApp) {
                k = new File(MyListAdapter.getFilesFolderPath(ctx) + "/" + songName + ".mp3");
            } else {
                k = new File(MyListAdapter.getCacheFolderPath(ctx) + "/" + filename + ".mp3");
            }

            // set file info
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // File.length() gives 0 when the file does not exist, so a missing file is still
            // registered.
            values.put(MediaStore.MediaColumns.SIZE, k.length());
            values.put(MediaStore.MediaColumns.ARTIST, ctx.getString(R.string.app_name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            values.put(MediaStore.Audio.Media.IS_ALARM, true);

            // getContentUriForPath picks the internal or external audio table from the file path;
            // it is used only for the insert.
            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(k
                    .getAbsolutePath());
            contentResolver = ctx.getContentResolver();
            int internalRowsCount = 0;

            int externalRowsCount = 0;
            // If either update throws, externalRowsCount is reset and internalRowsCount is still
            // 0, so the code falls through to inserting a new row.
            try {
                externalRowsCount = contentResolver.update(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                        "TITLE=?", new String[]{filename});
                internalRowsCount = contentResolver.update(
                        MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values,
                        "TITLE=?", new String[]{filename});
            } catch (Exception e) {
                externalRowsCount = 0;
            }

            // For example, external 1 and internal 0 goes to the else branch and searches the
            // external store; 0 and 0 inserts.
            if (externalRowsCount <= 0 && internalRowsCount <= 0) {
                // not in the media store yet, so insert it
                Uri ringUri = contentResolver.insert(newUri, values);

                // attach to contact
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                // Both contact fields come from the cursor's first row, positioned by moveToFirst
                // above.
                String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                Uri curContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                ContentValues curContent = new ContentValues();
                curContent.put(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, id);
                // If the insert returned null, toString throws and the outer catch reports the
                // error.
                curContent.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, ringUri.toString());

                // i is the number of contact rows changed; any value above 0 counts as success.
                int i = ctx.getContentResolver().update(curContactUri, curContent, null, null);
                if (i > 0) {
                    Toast.makeText(ctx, ctx.getString(R.string.successfully_assign_to_1) + " " + filename + " " + ctx.getString(R.string.successfully_assign_to_2) + " " + contactName, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ctx, ctx.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                }
            } else {
                Cursor ringtoneCursor = null;
                Uri uri1 = null;
                // The external store is searched when its update touched any row, else the
                // internal one.
                if (externalRowsCount > 0) {
                    // Every row and column of the store is fetched, so the loop below is a linear
                    // scan over all audio entries.
                    ringtoneCursor = ctx.getContentResolver().query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                            null, null, null);
                    uri1 = Uri.parse("content://media/external/audio/media");
                } else if (internalRowsCount > 0) {

                    ringtoneCursor = ctx.getContentResolver().query(
                            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                            null, null, null, null);
                    uri1 = Uri.parse("content://media/internal/audio/media");

                }
                // If no cursor was obtained, this throws and the outer catch shows the error
                // Toast.
                ringtoneCursor.moveToFirst();
                Uri ringUri = null;
                // find the existing media entry with the same title
                while (!ringtoneCursor.isAfterLast()) {
                    String name = ringtoneCursor
                            .getString(ringtoneCursor
                                    .getColumnIndex("TITLE"));
                    // The title match here ignores case, while the update above used an exact
                    // TITLE=? match; the first matching row wins.
                    if (filename.compareToIgnoreCase(name) == 0) {
                        int id1 = ringtoneCursor.getInt(ringtoneCursor
                                .getColumnIndex("_id"));
                        ringUri = Uri.withAppendedPath(uri1, id1 + "");
                        break;
                    }
                    ringtoneCursor.moveToNext();
                }
                ringtoneCursor.close();
                int i = 0;
                if (ringUri != null) {
                    // attach to contact
                    String contactName = "";
                    // A failure here leaves contactName empty and i at 0, which selects the error
                    // Toast below.
                    try {

                        String contactId = cursor.getString(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                        contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                        Uri curContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                        ContentValues curContent = new ContentValues();
                        curContent.put(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, id);
                        curContent.put(ContactsContract.RawContacts.CUSTOM_RINGTONE, ringUri.toString());

                        i = ctx.getContentResolver().update(curContactUri, curContent, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (i > 0) {
                        Toast.makeText(ctx, ctx.getString(R.string.successfully_assign_to_1) + " " + filename + " " + ctx.getString(R.string.successfully_assign_to_2) + " " + contactName, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ctx, ctx.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(ctx, ctx.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Every uncaught failure in the steps above ends here with a log line and the generic
            // error Toast.
            Log.d("on onActivityResult: ", e.toString());
            Toast.makeText(ctx, ctx.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
