/*
 * Tests setting a track as ringtone, notification or alarm sound from the track list's context
 * menu, and the permission and device checks around it. A fake media store provider records each
 * inserted row and answers its MIME type, so the default sound can be traced back to a title. The
 * write-settings app op and the storage permission are switched through Robolectric shadows before
 * each action. SetRingtoneService reports its outcome as local broadcasts, whose action suffix
 * setUp appends to results for the tests to wait on.
 */
package com.zalriBex.remixenak;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Broadcast actions start with this prefix; the receiver strips it, so results holds short
     * names such as RINGTONE_SET and ERROR.
     */
    private static final String PREFIX = "com.zalriBex.remixenak.SetRingtoneService.";
    /**
     * Indexed by context menu group minus one: group 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] TITLES = {"Morning Tone", "Evening Chime", "Night Pulse"};
    private AndroidHost host;
    private Audio578620 activity;
    /**
     * Created for each test instance and registered in setUp, so entries starts empty in every
     * test.
     */
    private final MediaStoreProvider mediaStore = new MediaStoreProvider();
    private final List<String> results = new ArrayList<>();

    /** The media store: keeps what is inserted and knows each entry's MIME type. */
    static class MediaStoreProvider extends ContentProvider {
        /**
         * Row ids are list position plus one, so id n is entries.get(n - 1).
         */
        final List<ContentValues> entries = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            entries.add(values);
            // The first insert gets id 1, matching the lookup in getType and defaultSound.
            return ContentUris.withAppendedId(uri, entries.size());
        }

        @Override
        public String getType(Uri uri) {
            // Reads the id back from the URI's last segment to find the row and return its stored
            // MIME type.
            return entries.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Only insert and getType matter to these tests; delete and update report zero rows
            // and query gives no cursor.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        host = new AndroidHost();
        // External storage is reported as mounted; the first test checks that the file named in
        // DATA was written and is not empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Puts the fake under the media store authority, so the app's inserts land in
        // mediaStore.entries.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removes the prefix, leaving only the action's last part.
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the write-settings op for this uid and package; MODE_ALLOWED grants
        // it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantStorage() {
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    private void choose(int position, int group) {
        // Selects the context menu item of the given group on the row at position.
        activity.onContextItemSelected(AndroidHost.contextItem(activity, position, group));
    }

    /** @return Whether SetRingtoneService was started since the last call. */
    private boolean serviceStarted() {
        boolean started = false;
        // Drains every started-service intent, so a later call sees only new starts; |= keeps true
        // once any of them names SetRingtoneService.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            started |= intent.getComponent().getClassName().equals(SetRingtoneService.class.getName());
        }
        return started;
    }

    private void waitForSound() {
        host.waitFor("sound set", () -> results.contains("RINGTONE_SET"));
    }

    /** @return The title of the media store entry that is the default sound of the type. */
    private String defaultSound(int type) {
        // The id of the default sound's URI leads back to the media store row, whose title is
        // returned.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        return mediaStore.entries.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.TITLE);
    }

    @Test
    public void chosenTrackBecomesDefaultSoundOfItsType() {
        allowWriteSettings(true);
        grantStorage();
        activity = host.launch();

        // Group g acts on row g - 1: Morning Tone becomes the ringtone, Evening Chime the
        // notification sound and Night Pulse the alarm.
        for (int group = 1; group <= 3; group++) {
            choose(group - 1, group);
            // Copied to a local that does not change, so the lambda can capture it.
            int count = group;
            host.waitFor("sound set", () -> results.size() == count);
            assertEquals("RINGTONE_SET", results.get(group - 1));

            assertEquals(TITLES[group - 1], defaultSound(TYPES[group - 1]));
            ContentValues values = mediaStore.entries.get(group - 1);
            // Each inserted row is expected to carry the flag for its own type and false for the
            // other two.
            assertEquals(group == 1, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
            assertEquals(group == 2, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(group == 3, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
            assertTrue(new File(values.getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
        }
    }

    /** Answers the storage permission request as the system's permission screen does. */
    private void answerStorageRequest(int result) {
        // Feeds the permission result back to the screen as the result of the next started
        // activity, carrying one name and one grant result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void missingStoragePermissionIsRequested() {
        allowWriteSettings(true);
        activity = host.launch();

        // Alarm for Evening Chime without storage permission: the screen is expected to request it
        // rather than start the service.
        choose(1, 3);
        assertArrayEquals(new String[] {STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertFalse(serviceStarted());

        // Permission is granted in the shadow before the answer arrives, so any recheck on return
        // finds it.
        choose(1, 3);
        grantStorage();
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        waitForSound();
        assertEquals("Evening Chime", defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void missingWriteSettingsIsAskedFor() {
        allowWriteSettings(false);
        grantStorage();
        activity = host.launch();

        // Negative and cancel drop the request: a later return from the settings sets nothing
        for (boolean cancel : new boolean[] {false, true}) {
            choose(0, 2);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (cancel) {
                dialog.cancel();
            } else {
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            // Lets the dialog's dismissal run before the simulated return.
            host.idle();
            // The setting is allowed only around the simulated return, so a dropped request would
            // show by starting the service.
            allowWriteSettings(true);
            activity.onActivityResult(50, Activity.RESULT_OK, null);
            allowWriteSettings(false);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertFalse(serviceStarted());
        }

        // Positive opens the app's settings page, and the request goes on on the way back
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Expected to open the system's write-settings page for this app's package.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.zalriBex.remixenak", settings.getDataString());
        allowWriteSettings(true);
        // Result code 0 is RESULT_CANCELED, yet the request is expected to go on once the setting
        // is allowed.
        shadowOf(activity).receiveResult(settings, 0, null);
        waitForSound();
        assertEquals("Morning Tone", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void liveStreamAndRingtoneWithoutTelephonyAreRefused() {
        allowWriteSettings(true);
        grantStorage();
        // Two tracks: a live stream and an asset, so refusals for both cases can be shown on one
        // screen.
        activity = host.launch(new AudioItem("http://127.0.0.1:9/live", "Radio", "", AudioItem.Type.LIVE_STREAM),
                new AudioItem("morning_tone.wav", "Morning Tone", "", AudioItem.Type.ASSET));

        choose(0, 2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // A phone's menu offers the ringtone; a device without telephony refuses it
        MenuItem ringtone = AndroidHost.contextItem(activity, 1, 1);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AndroidHost.contextItem(activity, 1, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(serviceStarted());
    }
}
