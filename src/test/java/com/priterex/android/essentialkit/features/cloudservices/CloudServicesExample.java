/*
 * Drives CloudServices the way a game would: it registers both listeners, syncs once, answers the
 * sign-in screen that this sync opens, then writes and reads back one value of each type, syncs
 * again and prints the whole store. A syncronize call only starts the work; idling the main looper
 * runs the queued callbacks, so each sync is followed by an idle before its outcome is printed.
 */
package com.priterex.android.essentialkit.features.cloudservices;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.priterex.android.essentialkit.common.ByteBuffer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The part of the game's engine code: run with mvn -q test -Dtest=CloudServicesExample.
 * Idling the main Looper stands for the game's main loop.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudServices cloud = new CloudServices(activity);
        cloud.setUserChangedListener(playerId -> System.out.println("User changed to " + playerId));
        cloud.setExternalDataChangedListener((reason, keys, localNotSyncedCopy) ->
                System.out.println("External data changed: " + reason + " " + Arrays.toString(keys)));

        cloud.syncronize(printOutcome("First sync"));
        // Runs the silent sign-in and the fragment transaction that starts the sign-in screen;
        // before this idle no activity for result has been started.
        shadowOf(Looper.getMainLooper()).idle();
        // The person picks an account on Google's sign-in screen.
        Intent signInScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // getSignedInAccountFromIntent reads this extra as the account that was picked.
        shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        // Completes sign-in, the player load and the first sync, which fire InitialSync and then
        // "First sync succeeded".
        shadowOf(Looper.getMainLooper()).idle();

        cloud.setBool("sound", true);
        cloud.setLong("coins", 1250);
        cloud.setDouble("best lap", 83.25);
        cloud.setString("car", "red coupe");
        cloud.setByteArray("garage", new ByteBuffer(new byte[] {3, 1, (byte) 200}));
        System.out.println("sound = " + cloud.getBool("sound"));
        System.out.println("coins = " + cloud.getLong("coins"));
        System.out.println("best lap = " + cloud.getDouble("best lap"));
        System.out.println("car = " + cloud.getString("car"));
        // (byte) 200 comes back as -56, the signed form that Arrays.toString prints, so the array
        // reads [3, 1, -56].
        System.out.println("garage = " + Arrays.toString(cloud.getByteArray("garage").getBytes()));

        cloud.syncronize(printOutcome("Second sync"));
        shadowOf(Looper.getMainLooper()).idle();
        // getSnapshot gives the store as JSON text, so all five keys set above appear in it.
        System.out.println("Store = " + cloud.getSnapshot());
    }

    /**
     * Each sync gets its own listener labelled with its name, so the printed lines show which sync
     * finished.
     */
    private static ICloudServices.ISyncronizeListener printOutcome(String sync) {
        return new ICloudServices.ISyncronizeListener() {
            @Override
            public void onSuccess() {
                System.out.println(sync + " succeeded");
            }

            @Override
            public void onFailure(String error) {
                System.out.println(sync + " failed: " + error);
            }
        };
    }
}
