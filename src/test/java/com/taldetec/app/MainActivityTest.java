package com.taldetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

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
        assertEquals(DrobodropInventory.nextRewardAt(context), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("drobodrop_daily_rewards"));
    }
}
