/*
 * Receives the daily-reward alarm, refreshes reward state through the API client when it is
 * enabled or from local inventory otherwise, re-arms the next alarm, and posts a notification once
 * the reward time has passed. scheduleDailyCase reads the next reward time from DrobodropInventory
 * and arms one alarm. That alarm comes back through onReceive, so the chain continues only on
 * paths that reschedule. claimDailyCase claims through the server or locally, then reschedules and
 * tells the app's own components when skins were added. On the notification path, failures are
 * logged rather than thrown.
 */
package com.taldetec.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schedules the daily case alarm and posts a notification once the daily case is due. */
public final class DrobodropDailyRewardReceiver extends BroadcastReceiver {
    static final String ACTION_DAILY_REWARD =
        "com.taldetec.app.action.DAILY_DROBODROP_REWARD";
    static final String ACTION_INVENTORY_UPDATED =
        "com.taldetec.app.action.DROBODROP_INVENTORY_UPDATED";
    static final String EXTRA_REWARD_COUNT = "reward_count";
    private static final String CHANNEL_ID = "drobodrop_daily_rewards";
    private static final int ALARM_REQUEST_CODE = 7101;
    private static final int NOTIFICATION_ID = 7102;
    /**
     * 15 × 60 × 1000 = 900000 ms, used whenever no future next reward time is known.
     */
    private static final long REWARD_RETRY_DELAY_MILLIS = 15L * 60L * 1_000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action set in schedule() is handled, so other broadcasts sent to this receiver
        // are ignored.
        if (intent != null && ACTION_DAILY_REWARD.equals(intent.getAction())) {
            notifyDailyCaseAvailable(context);
        }
    }

    static void scheduleDailyCase(Context context) {
        final long nextAt = DrobodropInventory.nextRewardAt(context);
        // Example: nextRewardAt returns 0 or a due time already past, so the alarm is set for
        // now + 900000 ms and the check repeats in 15 minutes.
        schedule(context, nextAt > System.currentTimeMillis()
            ? nextAt
            : System.currentTimeMillis() + REWARD_RETRY_DELAY_MILLIS);
    }

    static void notifyDailyCaseAvailable(Context context) {
        final DrobodropApiClient client = new DrobodropApiClient(context);
        if (client.isEnabled()) {
            // Without an account or token this returns early, and no alarm is re-armed on this
            // path.
            if (!DrobodropInventory.hasServerAccount(context) || !client.hasToken()) {
                return;
            }
            // Both outcomes reschedule, but only a successful sync can raise the notification.
            client.synchronize(new DrobodropApiClient.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject ignored) {
                    // Rescheduling runs first, so the alarm follows the freshly synced next reward
                    // time.
                    scheduleDailyCase(context);
                    showNotificationIfDue(context);
                }

                @Override
                public void onError(String message) {
                    Log.w("Drobodrop", "Daily case refresh failed: " + message);
                    scheduleDailyCase(context);
                }
            });
            return;
        }
        scheduleDailyCase(context);
        showNotificationIfDue(context);
    }

    static void claimDailyCase(Context context, DrobodropApiClient.Callback<JSONObject> callback) {
        final DrobodropApiClient client = new DrobodropApiClient(context);
        if (client.isEnabled()) {
            if (!DrobodropInventory.hasServerAccount(context) || !client.hasToken()) {
                // The caller receives the localized sign-in message through onError, and no claim
                // is attempted.
                callback.onError(context.getString(R.string.drobodrop_auth_required));
                return;
            }
            client.claimDaily(callback);
            return;
        }

        final JSONObject response = new JSONObject();
        final List<String> skinIds;
        try {
            // Any exception here, including from the JSON puts, is reported as case_open_error,
            // and no reschedule happens.
            skinIds = DrobodropInventory.claimDueRewards(context);
            final JSONArray ids = new JSONArray();
            for (String skinId : skinIds) ids.put(skinId);
            response.put("dailyRewardsAdded", skinIds.size());
            response.put("dailyRewardSkinIds", ids);
        } catch (Exception error) {
            Log.e("Drobodrop", "Could not claim the daily case", error);
            callback.onError(context.getString(R.string.case_open_error));
            return;
        }
        // Rescheduling after the claim lets the alarm use the advanced reward time.
        scheduleDailyCase(context);
        if (!skinIds.isEmpty()) {
            final Intent update = new Intent(ACTION_INVENTORY_UPDATED);
            // setPackage limits delivery to receivers inside this app.
            update.setPackage(context.getPackageName());
            update.putExtra(EXTRA_REWARD_COUNT, skinIds.size());
            context.sendBroadcast(update);
        }
        // Example: two skins claimed gives dailyRewardsAdded 2 and both ids in dailyRewardSkinIds.
        // An empty claim still succeeds, with 0.
        callback.onSuccess(response);
    }

    static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.drobodrop_notification_channel),
            NotificationManager.IMPORTANCE_DEFAULT
        );
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        // On the notification path, showNotificationIfDue catches this.
        if (manager == null) throw new IllegalStateException("Notification service is unavailable");
        manager.createNotificationChannel(channel);
    }

    private static void schedule(Context context, long atMillis) {
        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            Log.w("Drobodrop", "Alarm service is unavailable");
            return;
        }
        final Intent intent = new Intent(context, DrobodropDailyRewardReceiver.class);
        intent.setAction(ACTION_DAILY_REWARD);
        // The fixed request code and action give a matching PendingIntent each time, so a new
        // alarm replaces the pending one instead of adding another.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            ALARM_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // From API 31, exact alarms need user permission. Without it, an inexact alarm that may
        // fire late is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent);
            return;
        }
        try {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent);
        } catch (SecurityException error) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pendingIntent);
        }
    }

    private static void showNotificationIfDue(Context context) {
        // A stored time of 0 or any past time counts as due.
        if (System.currentTimeMillis() < DrobodropInventory.nextRewardAt(context)) return;
        try {
            postNotification(context);
        } catch (SecurityException | IllegalStateException error) {
            Log.w("Drobodrop", "Could not show the daily case notification", error);
        }
    }

    private static void postNotification(Context context) {
        // From API 33, posting needs the runtime permission. Without it, this returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The channel is created before every post, so the post never depends on an earlier call
        // having created it.
        createNotificationChannel(context);
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) throw new IllegalStateException("Notification service is unavailable");
        final Intent openIntent = new Intent(context, MainActivity.class);
        final PendingIntent openPending = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, CHANNEL_ID)
            : new Notification.Builder(context);
        final Notification notification = builder
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(context.getString(R.string.drobodrop_notification_title))
            .setContentText(context.getString(R.string.drobodrop_notification_text))
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .build();
        // The fixed id replaces an earlier daily notification instead of stacking a second one.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
