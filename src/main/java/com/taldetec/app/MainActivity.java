/*
 * Prepares the local inventory when the activity is created, makes sure the notification channel
 * exists and arms the daily case alarm, then starts the server account. The account step stops
 * when the API client is disabled. With a saved token it only synchronizes. Without one, and
 * unless auto-registration has been turned off, it registers, but only after the local progress
 * backup succeeds. Success is ignored and failures are only logged.
 */
package com.taldetec.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

/** Seeds the local state, arms the daily case alarm and sets the server account going. */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DrobodropInventory.claimThreeStartersForVersion14(this);
        DrobodropDailyRewardReceiver.createNotificationChannel(this);
        DrobodropDailyRewardReceiver.scheduleDailyCase(this);
        startServerAccount();
    }

    private void startServerAccount() {
        final DrobodropApiClient client = new DrobodropApiClient(this);
        if (!client.isEnabled()) return;
        final DrobodropApiClient.Callback<JSONObject> logged = new DrobodropApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject ignored) {
            }

            @Override
            public void onError(String message) {
                Log.w("Drobodrop", "Server account failed: " + message);
            }
        };
        if (client.hasToken()) {
            client.synchronize(logged);
        } else if (!DrobodropInventory.isServerAutoRegistrationDisabled(this)) {
            // A false result from the backup skips registration entirely, so the install stays
            // unregistered and the next launch tries again.
            if (DrobodropInventory.backupLocalProgressBeforeServerRegistration(this)) {
                client.register(logged);
            } else {
                Log.w("Drobodrop", "Could not back up local progress before registration");
            }
        }
    }
}
