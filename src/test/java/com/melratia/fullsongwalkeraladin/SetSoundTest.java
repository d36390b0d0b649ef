/*
 * Tests setting a track as ringtone, notification or alarm sound from a row's long-press menu.
 * Before setting anything, the screen may ask through dialogs for the system write-settings grant
 * and then for the storage permission; each answer is fed back as an activity or permission
 * result. Once both are held, the screen starts SetRingtoneService. Its ACTION_RINGTONE_SET or
 * ACTION_ERROR broadcasts are collected in sent and checked against the system default and the
 * file copied from the asset. A refusal is checked by its toast and by no service being started.
 */
package com.melratia.fullsongwalkeraladin;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets a track as ringtone, notification or alarm sound from a row's long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SetSoundTest {
    /**
     * The storage permission as an array, the form that permission requests and result callbacks
     * take.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    private AppHost host;
    private Audio498803 screen;
    private RecyclerView recycler;
    /**
     * Broadcasts from SetRingtoneService in arrival order; expectDefault takes them from the
     * front.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Test
    public void setsBundledTrackAsEachKindOfDefaultSound() throws Exception {
        // Write settings is not allowed yet, so the first choice asks for it through a dialog.
        start(false);
        choose(1, 0);
        click(dialog(R.string.write_settings_permission_request), BUTTON_POSITIVE);
        // Accepting opens the system write-settings screen for this package with request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // The grant is set before the result is delivered, so the result finds it in place; the
        // screen then asks for storage with request code 1.
        canWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        // 0 is PERMISSION_GRANTED, after which the ringtone is set from row 0's bundled track.
        screen.onRequestPermissionsResult(1, STORAGE, new int[] {0});
        expectDefault(RingtoneManager.TYPE_RINGTONE, "100Ringtones");
        // With both permissions held, groups 2 and 3 set the notification and alarm sounds with no
        // dialogs.
        choose(2, 0);
        expectDefault(RingtoneManager.TYPE_NOTIFICATION, "010Notifications");
        choose(3, 0);
        expectDefault(RingtoneManager.TYPE_ALARM, "001Alarms");
    }

    @Test
    public void decliningCancellingOrDenyingSetsNothing() {
        start(true);
        // With the rationale flag on, choosing asks through a storage dialog before any system
        // request.
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // how 0 declines, 1 cancels, and 2 accepts and then answers request code 2 with -1,
        // PERMISSION_DENIED.
        for (int how = 0; how < 3; how++) {
            choose(2, 0);
            answer(dialog(R.string.file_save_permission_request), how);
            if (how == 2) {
                assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
                screen.onRequestPermissionsResult(2, STORAGE, new int[] {-1});
            }
            // A late grant finds no pending request.
            screen.onRequestPermissionsResult(2, STORAGE, new int[] {0});
            assertNull(shadowOf(host.app).peekNextStartedService());
        }

        // Second pass: storage is granted but write settings is not, so the write-settings dialog
        // comes up each time.
        shadowOf(host.app).grantPermissions(STORAGE);
        for (int how = 0; how < 3; how++) {
            canWrite(false);
            choose(3, 0);
            answer(dialog(R.string.write_settings_permission_request), how);
            if (how == 2) {
                // On accept, the settings screen first returns cancelled, which must drop the
                // request.
                screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
            }
            canWrite(true);
            // A later OK result with the grant in place must not revive a declined, cancelled or
            // dropped request.
            screen.onActivityResult(50, Activity.RESULT_OK, null);
            assertNull(shadowOf(host.app).peekNextStartedService());
        }
    }

    @Test
    public void refusesLiveStreamRingtoneWithoutPhoneAndUnmountedStorage() {
        start(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 4 is a live stream, which is refused as the alarm sound.
        choose(3, 4);
        expectRefused("Unable to set a live stream as the alarm sound");

        // Without a phone the ringtone item is left out of the menu, and a ringtone item sent
        // anyway is still refused.
        shadowOf(host.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(1, 0));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        expectRefused("Unable to set a ringtone on a device without a phone");

        // With storage unmounted, a bundled track is refused for the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 0);
        expectRefused("Unable to set the notification sound: no external storage");
    }

    @Test
    public void unreadableTrackIsReportedAsError() {
        host = new AppHost();
        listen();
        // Starts the service directly with an unreadable asset name; it must broadcast
        // ACTION_ERROR.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem("missing.wav", null, null, AudioItem.TrackType.BUNDLED))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        host.runUntil(() -> !sent.isEmpty());
        assertEquals(SetRingtoneService.ACTION_ERROR, sent.get(0).getAction());
    }

    /**
     * Each test gets a fresh host, its write-settings grant and mounted storage before the screen
     * is built, then waits for all five rows and starts collecting broadcasts.
     */
    private void start(boolean canWrite) {
        host = new AppHost();
        canWrite(canWrite);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(Audio498803.class).setup().get();
        recycler = screen.findViewById(R.id.recycler);
        host.runUntil(() -> recycler.getChildCount() == 5);
        listen();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package: allowed skips the
        // write-settings dialog, ignored makes the screen ask first.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** The row's long-press menu item of that group, or null. */
    private MenuItem menuItem(int group, int row) {
        // Builds the row's long-press menu as a long press would and returns the first item of the
        // group, or null when the menu has none, as for ringtone without a phone.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int group, int row) {
        // Idling afterward lets any dialog or toast the choice posted appear before the caller
        // looks for it.
        screen.onContextItemSelected(menuItem(group, row));
        idle();
    }

    private AlertDialog dialog(int message) {
        // Checks that the latest dialog shows the expected message, so a wrong dialog fails here
        // and not at a button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Declines (0), cancels (1) or accepts (2) the dialog. */
    private void answer(AlertDialog dialog, int how) {
        if (how == 1) {
            dialog.cancel();
            idle();
        } else {
            click(dialog, how == 0 ? BUTTON_NEGATIVE : BUTTON_POSITIVE);
        }
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default of that kind is the asset's copy, flagged (ringtone, notification, alarm). */
    private void expectDefault(int type, String flagsAndFolder) throws Exception {
        host.runUntil(() -> !sent.isEmpty());
        Intent done = sent.remove(0);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, done.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
        // The system default of that type must be the URI the service broadcast.
        assertEquals(done.getStringExtra(SetRingtoneService.EXTRA_SOUND_URI), String.valueOf(sound));
        ContentResolver resolver = host.app.getContentResolver();
        try (Cursor row = resolver.query(sound,
                new String[] {"is_ringtone", "is_notification", "is_alarm", "_data"}, null, null, null);
                InputStream copy = resolver.openInputStream(sound);
                InputStream asset = host.app.getAssets().open("audio/walk_in_the_sand.wav")) {
            row.moveToFirst();
            // Joins the three flags and the folder name: for the ringtone, flags 1, 0 and 0 and
            // the folder Ringtones give 100Ringtones.
            assertEquals(flagsAndFolder, row.getInt(0) + "" + row.getInt(1) + row.getInt(2)
                    + new File(row.getString(3)).getParentFile().getName());
            // The copy's bytes must equal those of the bundled asset.
            assertArrayEquals(ByteStreams.toByteArray(asset), ByteStreams.toByteArray(copy));
        }
    }

    private void expectRefused(String toast) {
        // A refusal shows that toast and starts no service.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
