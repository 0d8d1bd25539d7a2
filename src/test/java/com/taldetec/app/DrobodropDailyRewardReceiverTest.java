/*
 * Robolectric tests of the daily case receiver and of claiming the daily case, with the API base
 * URL blanked so both run in local mode. One test feeds the receiver a boot intent, then the daily
 * action before and after the reward falls due, and checks the next alarm and the notification
 * count. The other claims early and then when due, checking the reward, the stored next reward
 * time and the broadcast. The base URL property is saved before each test and put back after it.
 */
package com.taldetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The daily alarm and the daily claim in local mode. */
@RunWith(RobolectricTestRunner.class)
public class DrobodropDailyRewardReceiverTest {
    /**
     * The test application's alarm and notification services, inspected through Robolectric
     * shadows to see what the receiver scheduled and posted.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private String baseUrl;

    @Before
    public void localMode() {
        // Keeps the current value so serverMode can restore it for the other test classes; the
        // empty string is what switches the client to local mode for these tests.
        baseUrl = System.getProperty("taldetec.apiBaseUrl");
        System.setProperty("taldetec.apiBaseUrl", "");
    }

    @After
    public void serverMode() {
        System.setProperty("taldetec.apiBaseUrl", baseUrl);
    }

    /**
     * Initializes the stored state, then moves the next reward time to one second in the past so
     * the next check treats the daily case as due.
     */
    private void makeRewardDue() {
        DrobodropInventory.initialize(context);
        context.getSharedPreferences(DrobodropInventory.PREFERENCES_NAME, 0).edit()
            .putLong("drobodrop_next_reward_at", System.currentTimeMillis() - 1_000L).commit();
    }

    @Test
    public void dailyAlarmReArmsAndNotifiesOnlyWhenDue() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        DrobodropDailyRewardReceiver receiver = new DrobodropDailyRewardReceiver();
        Intent daily = new Intent(DrobodropDailyRewardReceiver.ACTION_DAILY_REWARD);

        // After a boot broadcast no alarm is pending, so in this test only the daily action arms
        // one.
        receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // Before the reward is due, the daily action arms the alarm for exactly the stored next
        // reward time and posts nothing.
        receiver.onReceive(context, daily);
        assertEquals(DrobodropInventory.nextRewardAt(context), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals(0, shadowOf(notifications).size());

        makeRewardDue();
        long before = System.currentTimeMillis();
        receiver.onReceive(context, daily);
        // When the reward is due the alarm is re-armed 15 minutes after handling: subtracting
        // 900,000 ms from its trigger time must land between the clock readings taken before and
        // after onReceive. One notification is posted.
        long retry = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - 15 * 60_000L;
        assertTrue(retry >= before && retry <= System.currentTimeMillis());
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void claimGivesOneRareWhenDueAndMovesTheRewardToSevenTomorrow() throws Exception {
        Outcome<JSONObject> early = new Outcome<>();
        // A fresh install holds only the three starter items, so an early claim adds nothing and
        // the count stays at 3.
        DrobodropDailyRewardReceiver.claimDailyCase(context, early);
        assertEquals(0, early.value().getInt("dailyRewardsAdded"));
        assertEquals(3, DrobodropInventory.load(context).size());

        makeRewardDue();
        Outcome<JSONObject> due = new Outcome<>();
        DrobodropDailyRewardReceiver.claimDailyCase(context, due);
        assertEquals(1, due.value().getInt("dailyRewardsAdded"));
        String skinId = due.value().getJSONArray("dailyRewardSkinIds").getString(0);
        assertEquals(DrobodropCatalog.RARE, DrobodropCatalog.find(skinId).rarity);
        List<DrobodropInventory.Item> inventory = DrobodropInventory.load(context);
        assertEquals(4, inventory.size());
        ZoneId zone = ZoneId.of("Asia/Novosibirsk");
        // The expected next reward is 07:00 on the following day in the Asia/Novosibirsk zone,
        // converted to epoch milliseconds.
        long sevenTomorrow = LocalDate.now(zone).plusDays(1).atTime(LocalTime.of(7, 0)).atZone(zone).toInstant().toEpochMilli();
        assertEquals(sevenTomorrow, DrobodropInventory.nextRewardAt(context));
        // The claim sends an inventory-updated broadcast whose reward-count extra is the number of
        // rewards added, here 1.
        Intent update = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(DrobodropDailyRewardReceiver.ACTION_INVENTORY_UPDATED, update.getAction());
        assertEquals(1, update.getIntExtra(DrobodropDailyRewardReceiver.EXTRA_REWARD_COUNT, 0));
    }
}
