/*
 * Robolectric tests of the server account, run against the server stub held by ServerTestCase.
 * They cover registering, linking through Telegram, signing out, restoring with a code, losing a
 * session, claiming the daily case through the server, refusing a non-loopback address and the
 * receiver's server mode. Each test calls the API client with an Outcome callback, reads the value
 * or error text it received, and then checks the local store.
 */
package com.taldetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server account, the daily claim through the server and the receiver's server mode. */
@RunWith(RobolectricTestRunner.class)
public class DrobodropServerAccountTest extends ServerTestCase {
    /**
     * Collects the loaded item ids in order, so whole inventories can be compared across sign-out
     * and restore.
     */
    private List<String> localItemIds() {
        List<String> ids = new ArrayList<>();
        for (DrobodropInventory.Item item : DrobodropInventory.load(context)) ids.add(item.id);
        return ids;
    }

    @Test
    public void accountIsLinkedSignedOutAndRestored() throws Exception {
        Outcome<JSONObject> registered = new Outcome<>();
        // Registering alone is not enough. Until the Telegram link is confirmed, synchronize fails
        // with the expected message and no server account is stored locally.
        client.register(registered);
        long userId = registered.value().getLong("userId");
        Outcome<JSONObject> unlinked = new Outcome<>();
        client.synchronize(unlinked);
        assertEquals("Сначала подтвердите вход через Telegram.", unlinked.error());
        assertFalse(DrobodropInventory.hasServerAccount(context));

        Outcome<String> link = new Outcome<>();
        // The stub confirms the link value the client received, after which a sync stores the
        // server account.
        client.createTelegramLink(link);
        server.confirmLink(link.value());
        Outcome<JSONObject> synced = new Outcome<>();
        client.synchronize(synced);
        synced.value();
        assertTrue(DrobodropInventory.hasServerAccount(context));
        List<String> serverItems = localItemIds();

        // Signing out drops the token and the server account and changes the local items, so the
        // id list must differ.
        signOut();
        assertFalse(client.hasToken());
        assertFalse(DrobodropInventory.hasServerAccount(context));
        assertNotEquals(serverItems, localItemIds());

        Outcome<JSONObject> badCode = new Outcome<>();
        // An unknown restore code is refused. The stub's code for the user brings back the same
        // user id and exactly the server item list.
        client.restore("not-a-code", badCode);
        assertEquals("Неверный или уже использованный код восстановления.", badCode.error());
        Outcome<JSONObject> restored = new Outcome<>();
        client.restore(server.restoreCode(userId), restored);
        assertEquals(userId, restored.value().getLong("userId"));
        assertTrue(DrobodropInventory.hasServerAccount(context));
        assertEquals(serverItems, localItemIds());
    }

    @Test
    public void staleTokenIsForgotten() throws Exception {
        registerAndLink();
        // A fresh stub does not know the saved token. The client reports the stale session and
        // forgets both the token and the server account.
        server.stop();
        server = newServer();
        Outcome<JSONObject> synced = new Outcome<>();
        client.synchronize(synced);
        assertEquals("Сессия устарела. Войди в аккаунт заново.", synced.error());
        assertFalse(client.hasToken());
        assertFalse(DrobodropInventory.hasServerAccount(context));
    }

    @Test
    public void dailyCaseNeedsALinkedAccount() {
        Outcome<JSONObject> claim = new Outcome<>();
        // With no linked account the claim fails with the auth-required string resource.
        DrobodropDailyRewardReceiver.claimDailyCase(context, claim);
        assertEquals(context.getString(R.string.drobodrop_auth_required), claim.error());
    }

    @Test
    public void dailyCaseIsClaimedThroughTheServer() throws Exception {
        // Through the server, the first claim adds one rare, giving 4 items, and moves the next
        // reward to 07:00 tomorrow in ZONE. A second claim adds nothing.
        registerAndLink();
        Outcome<JSONObject> due = new Outcome<>();
        DrobodropDailyRewardReceiver.claimDailyCase(context, due);
        String skinId = due.value().getJSONArray("dailyRewardSkinIds").getString(0);
        assertEquals(DrobodropCatalog.RARE, DrobodropCatalog.find(skinId).rarity);
        assertEquals(4, DrobodropInventory.load(context).size());
        long sevenTomorrow = LocalDate.now(ZONE).plusDays(1).atTime(7, 0).atZone(ZONE).toInstant().toEpochMilli();
        assertEquals(sevenTomorrow, DrobodropInventory.nextRewardAt(context));

        Outcome<JSONObject> again = new Outcome<>();
        DrobodropDailyRewardReceiver.claimDailyCase(context, again);
        assertEquals(0, again.value().getInt("dailyRewardsAdded"));
        assertEquals(4, DrobodropInventory.load(context).size());
    }

    @Test
    public void onlyHttpsLeavesThisDevice() {
        String baseUrl = System.getProperty("taldetec.apiBaseUrl");
        try {
            // Swapping the loopback address for another host makes register fail with the HTTPS
            // configuration error. Clearing the property still leaves the client enabled. The
            // finally block restores the original value.
            System.setProperty("taldetec.apiBaseUrl", baseUrl.replace("127.0.0.1", "example.invalid"));
            Outcome<JSONObject> registered = new Outcome<>();
            new DrobodropApiClient(context).register(registered);
            assertEquals("Настрой HTTPS-адрес API при сборке приложения.", registered.error());
            System.clearProperty("taldetec.apiBaseUrl");
            assertTrue(new DrobodropApiClient(context).isEnabled());
        } finally {
            System.setProperty("taldetec.apiBaseUrl", baseUrl);
        }
    }

    @Test
    public void receiverSyncsThenReArmsAndNotifies() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        registerAndLink();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        long before = System.currentTimeMillis();
        // In server mode the receiver's work finishes later, so the test idles until an alarm
        // appears. It then expects the 15-minute retry alarm and one notification.
        new DrobodropDailyRewardReceiver().onReceive(context, new Intent(DrobodropDailyRewardReceiver.ACTION_DAILY_REWARD));
        Outcome.idleUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        long retry = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - 15 * 60_000L;
        assertTrue(retry >= before && retry <= System.currentTimeMillis());
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }
}
