/*
 * Tests CloudServices end to end under Robolectric against in-memory sign-in and saved-game
 * classes. A Device wraps one CloudServices and records each callback as a string in events, so
 * tests compare whole event sequences. Several Devices on the same account share the process-wide
 * cloud, and this is how the tests model separate phones, overlapping commits and account
 * switches. Asynchronous steps finish only when idle() drains the main looper, so each check
 * follows an idle.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.priterex.android.essentialkit.common.ByteBuffer;
import com.priterex.android.essentialkit.features.socialauth.GoogleAuth;
import com.priterex.android.essentialkit.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

    /**
     * Device records a failure as "failed: " plus the error; the sign-in part ends with the cancel
     * message that getSignedInAccountFromIntent gives for missing data.
     */
    private static final String CANCELLED = "failed: Unable to login to google play services : Sign-in was cancelled";

    private Activity activity;

    /** One CloudServices as the game holds it, with what its listeners were told. */
    private class Device implements ICloudServices.ISyncronizeListener, ICloudServices.IOnUserChangedListener,
            ICloudServices.IExternalDataChangedListener {
        /**
         * The field initialiser reads the test's current activity, so a Device must be built after
         * setUp.
         */
        final CloudServices cloud = new CloudServices(activity);
        final List<String> events = new ArrayList<>();
        /**
         * Overwritten by each external change, so it holds only the most recent copy.
         */
        JSONObject localNotSyncedCopy;

        Device(float syncInterval) {
            cloud.setSyncInterval(syncInterval);
            cloud.setUserChangedListener(this);
            cloud.setExternalDataChangedListener(this);
        }

        /**
         * On return the sync has finished, unless it is still waiting on the sign-in screen.
         */
        void sync() {
            cloud.syncronize(this);
            idle();
        }

        @Override public void onSuccess() { events.add("synced"); }
        @Override public void onFailure(String error) { events.add("failed: " + error); }
        /**
         * Both listener interfaces declare onChange; the parameter lists tell them apart, so
         * player changes land here and data changes in the method below.
         */
        @Override public void onChange(String playerId) { events.add("user " + playerId); }

        @Override
        public void onChange(ExternalChangeReason reason, String[] keys, JSONObject localNotSyncedCopy) {
            // Recorded as reason and keys, for example "ServerSync [name, score]".
            events.add(reason + " " + Arrays.toString(keys));
            this.localNotSyncedCopy = localNotSyncedCopy;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long interval keeps the background loop of each test from syncing during later tests. */
    private Device signedIn(String account) {
        // The device account is held statically, so it also applies to every later Device until it
        // is set again.
        GoogleSignIn.setDeviceAccount(account);
        Device device = new Device(3600);
        device.sync();
        return device;
    }

    private Intent nextSignInScreen() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void localStoreSetsReadsAndRemovesEachType() throws Exception {
        Device device = signedIn("store@example.com");
        CloudServices cloud = device.cloud;
        cloud.setBool("sound", true);
        cloud.setLong("coins", 1250);
        cloud.setDouble("lap", 83.25);
        cloud.setString("car", "coupe");

        assertTrue(cloud.getBool("sound"));
        assertEquals(1250, cloud.getLong("coins"));
        assertEquals(83.25, cloud.getDouble("lap"), 0);
        assertEquals("coupe", cloud.getString("car"));
        assertFalse(cloud.getBool("missing"));
        assertEquals(0, cloud.getLong("missing"));
        // A missing double reads as NaN, while a missing long reads as 0.
        assertTrue(Double.isNaN(cloud.getDouble("missing")));
        assertEquals("", cloud.getString("missing"));
        // getSnapshot is JSON text, so it parses back and shows the stored value.
        assertEquals(1250, new JSONObject(cloud.getSnapshot()).getLong("coins"));

        cloud.removeKey("car");
        assertEquals("", cloud.getString("car"));
        assertTrue(cloud.getBool("sound"));
        device.sync();
        // Checked only after the next sync, so the removal must hold even though the sync just
        // before put sound into the cloud copy.
        cloud.removeAllKeys();
        device.sync();
        assertFalse(new JSONObject(cloud.getSnapshot()).has("sound"));
    }

    @Test
    public void byteArrayReadsBackEveryByte() {
        CloudServices cloud = signedIn("bytes@example.com").cloud;
        // Covers all 256 byte values, stored in Java as -128 to 127, so any byte lost or changed
        // on its way through string storage fails the assert.
        byte[] bytes = new byte[256];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        cloud.setByteArray("garage", new ByteBuffer(bytes));
        assertArrayEquals(bytes, cloud.getByteArray("garage").getBytes());
    }

    @Test
    public void syncSignsInThenCarriesChangesBetweenDevices() throws Exception {
        // With no device account the silent sign-in fails, so this sync waits on the sign-in
        // screen and nothing is recorded yet.
        GoogleSignIn.setDeviceAccount(null);
        Device first = new Device(3600);
        first.sync();
        assertEquals(Collections.emptyList(), first.events);
        shadowOf(activity).receiveResult(nextSignInScreen(), Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "sync@example.com"));
        idle();
        // Finishing sign-in completes the queued sync: the empty cloud gives InitialSync with no
        // keys, then success.
        assertEquals(asList("InitialSync []", "synced"), first.events);

        first.cloud.setString("name", "first");
        first.cloud.setString("same", "kept");
        first.sync();
        // A second Device in the same process stands for another phone on the same account; its
        // first sync brings in both keys.
        Device second = new Device(3600);
        second.sync();
        assertEquals(asList("InitialSync [name, same]", "synced"), second.events);
        assertEquals("first", second.cloud.getString("name"));

        second.cloud.setString("name", "second");
        second.cloud.setLong("score", 5);
        second.sync();
        // Trace: second committed name=second and score=5, while first still has name=first plus
        // the new key local, so first's sync reports ServerSync [name, score], keeps local, and
        // passes the old name in localNotSyncedCopy.
        first.cloud.setString("local", "only here");
        first.sync();
        assertEquals(asList("InitialSync []", "synced", "synced", "ServerSync [name, score]", "synced"), first.events);
        assertEquals("first", first.localNotSyncedCopy.getString("name"));
        assertEquals("second", first.cloud.getString("name"));
        assertEquals(5, first.cloud.getLong("score"));
        assertEquals("only here", first.cloud.getString("local"));
    }

    @Test
    public void overlappingSyncsResolveToTheLongerPlayedTime() throws Exception {
        Device longer = signedIn("conflict@example.com");
        Thread.sleep(50);
        Device shorter = signedIn("conflict@example.com");
        longer.cloud.setString("car", "longer");
        shorter.cloud.setString("car", "shorter");

        // Both syncs are queued before the looper runs, so they work from the same snapshot; a
        // null listener is accepted.
        shorter.cloud.syncronize(null);
        longer.cloud.syncronize(null);
        idle();
        // This sync meets the conflict left by the overlap and must settle it in favour of the
        // longer-played copy.
        shorter.sync();
        assertEquals("longer", shorter.cloud.getString("car"));
    }

    @Test
    public void changeOfAccountSwitchesToThatPlayersSave() {
        // The other player's save is made first, so that switching to that account later finds
        // data to load.
        Device other = signedIn("second.player@example.com");
        other.cloud.setString("car", "theirs");
        other.sync();
        // The id given to second.player, which must appear in the user-change event.
        String secondPlayer = GoogleAuth.getInstance(activity).getPlayerId();

        Device device = signedIn("first.player@example.com");
        device.cloud.setString("car", "mine");
        device.sync();
        // horn is set but never synced, so it is lost when the other player's save replaces the
        // store.
        device.cloud.setString("horn", "mine");
        // Changing the device account between syncs makes the next sync see another player: a user
        // change, then UserChange with that save's keys.
        GoogleSignIn.setDeviceAccount("second.player@example.com");
        device.sync();
        assertEquals(asList("InitialSync []", "synced", "synced", "user " + secondPlayer, "UserChange [car]", "synced"),
                device.events);
        assertEquals("theirs", device.cloud.getString("car"));
        assertEquals("", device.cloud.getString("horn"));
    }

    @Test
    public void listenerMaySyncAgainFromItsCallback() {
        Device device = signedIn("again@example.com");
        // The outer sync's success goes to this unrecorded listener, so only the nested sync adds
        // an event: one "synced" after signedIn's two.
        device.cloud.syncronize(new ICloudServices.ISyncronizeListener() {
            @Override public void onSuccess() { device.cloud.syncronize(device); }
            @Override public void onFailure(String error) { device.onFailure(error); }
        });
        idle();
        assertEquals(asList("InitialSync []", "synced", "synced"), device.events);
    }

    @Test
    public void cancelledSignInFailsEverySyncQueuedOnIt() {
        GoogleSignIn.setDeviceAccount(null);
        Device device = new Device(3600);
        // Two syncs are queued while sign-in is still pending.
        device.cloud.syncronize(device);
        device.cloud.syncronize(device);
        idle();
        // RESULT_CANCELED with null data makes getSignedInAccountFromIntent fail with the cancel
        // message.
        shadowOf(activity).receiveResult(nextSignInScreen(), Activity.RESULT_CANCELED, null);
        idle();
        // Only one sign-in screen was started for both syncs, and the cancel fails each of them
        // once.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(asList(CANCELLED, CANCELLED), device.events);
    }

    @Test
    public void backgroundLoopCommitsLocalChangesOnlyInTheForeground() throws Exception {
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
        // The pid ties this entry to the running process, so its importance stands for this app's
        // own state.
        app.pid = Process.myPid();
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(asList(app));
        GoogleSignIn.setDeviceAccount("background@example.com");
        // A tiny interval lets the background loop run many times during the sleeps below.
        Device device = new Device(0.02f);
        device.sync();
        device.cloud.setString("lap", "fast");

        // 200 ms gives the loop many chances to commit; while the app is cached, none of them may.
        Thread.sleep(200);
        idle();
        assertFalse(cloudCopy().contains("fast"));
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Polls at most 250 times at 20 ms, about 5 s, idling each time so main-thread work
        // completes, until the cloud holds the change.
        for (int i = 0; i < 250 && !cloudCopy().contains("fast"); i++) {
            Thread.sleep(20);
            idle();
        }
        // Slows the loop again before the assert so that it does not keep committing during later
        // tests.
        device.cloud.setSyncInterval(3600);
        assertTrue(cloudCopy().contains("fast"));
    }

    private String cloudCopy() {
        // Reads the committed bytes straight from the shared cloud, under the snapshot name that
        // CloudServices uses for this player.
        String name = "cpnp-snapshot-" + GoogleAuth.getInstance(activity).getPlayerId();
        byte[] bytes = Games.getSnapshotsClient(activity, null)
                .open(name, false, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME).getResult().getData()
                .getSnapshotContents().readFully();
        return new String(bytes, StringUtil.CHAR_SET);
    }

    @Test
    public void featureNameIsCloudServices() {
        // Needs no sign-in; a fresh CloudServices is enough.
        assertEquals("Cloud Services", new CloudServices(activity).getFeatureName());
    }
}
