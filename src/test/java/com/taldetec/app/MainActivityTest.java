/*
 * Robolectric tests that start MainActivity and check what its startup leaves behind. With the
 * taldetec.apiBaseUrl property blanked, setup is expected to seed three items, a zero balance, a
 * daily alarm and a notification channel. With a server from ServerTestCase.newServer listening,
 * the local items are expected to arrive as exactly one server account. Both tests share the
 * Robolectric application as their context.
 */
package com.taldetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void localStartSeedsStateAndArmsTheDailyAlarm() {
        // The property is blanked only for the duration of setup and restored in finally. Later
        // tests, and newServer (whose server reads it in start), still see the configured address.
        String baseUrl = System.getProperty("taldetec.apiBaseUrl");
        System.setProperty("taldetec.apiBaseUrl", "");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            System.setProperty("taldetec.apiBaseUrl", baseUrl);
        }
        assertEquals(3, DrobodropInventory.load(context).size());
        assertEquals(0, DrobodropInventory.balanceCents(context));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The next scheduled alarm must fire exactly at the reward time the inventory stored.
        assertEquals(DrobodropInventory.nextRewardAt(context), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("drobodrop_daily_rewards"));
    }

    @Test
    public void serverStartRegistersTheLocalProgress() throws Exception {
        DrobodropServerStub server = ServerTestCase.newServer();
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // setup returns before the registration call finishes, so the main looper is idled
            // until the client holds a token.
            Outcome.idleUntil(new DrobodropApiClient(context)::hasToken);
            assertTrue(context.getSharedPreferences(DrobodropInventory.PREFERENCES_NAME, 0)
                .getBoolean("drobodrop_local_backup_before_server_v1", false));
            // Holding a token is not enough to make hasServerAccount true. Only the backup flag
            // checked above is expected to be set.
            assertFalse(DrobodropInventory.hasServerAccount(context));
            List<JSONObject> accounts = server.accounts();
            assertEquals(1, accounts.size());
            JSONArray inventory = accounts.get(0).getJSONArray("inventory");
            List<DrobodropInventory.Item> local = DrobodropInventory.load(context);
            assertEquals(3, inventory.length());
            for (int index = 0; index < inventory.length(); index++) {
                // Every uploaded item must be a rare_ skin. Each id the server holds must also be
                // found in the local list.
                assertTrue(inventory.getJSONObject(index).getString("skinId").startsWith("rare_"));
                assertNotNull(DrobodropInventory.findItem(local, inventory.getJSONObject(index).getString("id")));
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
