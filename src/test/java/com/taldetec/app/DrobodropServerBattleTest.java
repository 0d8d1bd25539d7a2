/*
 * Robolectric tests of case battles, nicknames and the advent calendar, driven through the API
 * client against the server stub. Battle tests create two linked accounts, each credited with the
 * promo code, and switch the client between them to play both sides. The stub's random source is
 * replaced so that the drops are fixed. Advent tests read and claim the calendar, and one restarts
 * the stub with a calendar window that has already passed.
 */
package com.taldetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Case battles, the nickname and the advent calendar through the client and the server. */
@RunWith(RobolectricTestRunner.class)
public class DrobodropServerBattleTest extends ServerTestCase {
    /**
     * Registers and links a fresh account, redeems the promo code on it (20,000 cents, per the
     * balances checked below) and returns its user id.
     */
    private long linkedAccountWithPromo() throws Exception {
        long userId = registerAndLink().getLong("userId");
        Outcome<JSONObject> redeemed = new Outcome<>();
        client.redeemPromo(PROMO_CODE, redeemed);
        redeemed.value();
        return userId;
    }

    /**
     * Pulls the battle object out of a battle call's successful result.
     */
    private static JSONObject battle(Outcome<JSONObject> outcome) throws Exception {
        return outcome.value().getJSONObject("battle");
    }

    @Test
    public void battleBetweenTwoInstallationsGoesToTheDearerDrop() throws Exception {
        // The opponent is created first and then signed out, so that a second account can create
        // the battle.
        long opponent = linkedAccountWithPromo();
        signOut();
        long creator = linkedAccountWithPromo();
        Outcome<JSONObject> created = new Outcome<>();
        client.createBattle("epic", created);
        String battleId = battle(created).getString("id");
        // Creating an epic battle charges the creator at once: 20,000 → 18,500.
        assertEquals(18_500, DrobodropInventory.balanceCents(context));

        switchTo(opponent);
        Outcome<JSONObject> listed = new Outcome<>();
        client.listBattles(listed);
        assertEquals(battleId, listed.value().getJSONArray("battles").getJSONObject(0).getString("id"));
        Outcome<JSONObject> accepted = new Outcome<>();
        client.acceptBattle(battleId, accepted);
        assertEquals("active", battle(accepted).getString("status"));
        // Accepting charges the opponent the same 1,500 and makes the battle active.
        assertEquals(18_500, DrobodropInventory.balanceCents(context));
        // The first nextInt draw returns 0 and every later one returns bound - 1, so the two opens
        // get fixed, different drops.
        server.random = new Random() {
            private int draws;
            @Override public int nextInt(int bound) { return draws++ == 0 ? 0 : bound - 1; }
        };
        Outcome<JSONObject> cheaper = new Outcome<>();
        client.openBattle(battleId, cheaper);
        assertEquals("active", battle(cheaper).getString("status"));

        switchTo(creator);
        Outcome<JSONObject> dearer = new Outcome<>();
        client.openBattle(battleId, dearer);
        // The creator wins and ends with 5 items, the three starters plus both drops. The opponent
        // is left with its 3 starters and 18,500 cents.
        assertEquals(creator, battle(dearer).getLong("winnerUserId"));
        assertEquals(5, DrobodropInventory.load(context).size());
        Outcome<JSONObject> state = new Outcome<>();
        client.battleState(battleId, state);
        assertEquals("finished", battle(state).getString("status"));

        switchTo(opponent);
        assertEquals(3, DrobodropInventory.load(context).size());
        assertEquals(18_500, DrobodropInventory.balanceCents(context));
    }

    @Test
    public void nicknameShowsInABattleThatCancelRefunds() throws Exception {
        linkedAccountWithPromo();
        Outcome<JSONObject> tooShort = new Outcome<>();
        // Nicknames are trimmed before the 3-to-16 length check, so " ab " is refused. The padded
        // name is stored trimmed, as the battle's creator nickname shows.
        client.setNickname(" ab ", tooShort);
        assertEquals("Ник должен быть от 3 до 16 символов.", tooShort.error());
        Outcome<JSONObject> named = new Outcome<>();
        client.setNickname("  Снайпер ", named);
        named.value();

        Outcome<JSONObject> created = new Outcome<>();
        client.createBattle("epic", created);
        JSONObject battle = battle(created);
        assertEquals("Снайпер", battle.getJSONObject("creator").getString("nickname"));
        assertEquals(18_500, DrobodropInventory.balanceCents(context));
        Outcome<JSONObject> cancelled = new Outcome<>();
        // Cancelling the battle refunds the 1,500-cent entry, so the balance returns to 20,000.
        client.cancelBattle(battle.getString("id"), cancelled);
        assertEquals("cancelled", battle(cancelled).getString("status"));
        assertEquals(20_000, DrobodropInventory.balanceCents(context));
    }

    @Test
    public void adventIsClaimedOnceADay() throws Exception {
        registerAndLink();
        Outcome<JSONObject> calendar = new Outcome<>();
        // The stub's calendar is active on day 2 with nothing claimed. One claim gives a rare, a
        // second claim the same day is refused, and after a sync the local inventory holds 4
        // items.
        client.getAdvent(calendar);
        assertEquals("active", calendar.value().getString("status"));
        assertEquals(2, calendar.value().getInt("day"));
        assertFalse(calendar.value().getBoolean("claimedToday"));

        Outcome<JSONObject> claimed = new Outcome<>();
        client.claimAdvent(claimed);
        assertTrue(claimed.value().getBoolean("claimedToday"));
        String skinId = claimed.value().getString("skinId");
        assertEquals(DrobodropCatalog.RARE, DrobodropCatalog.find(skinId).rarity);
        Outcome<JSONObject> again = new Outcome<>();
        client.claimAdvent(again);
        assertEquals("Сегодняшний подарок уже получен.", again.error());
        Outcome<JSONObject> synced = new Outcome<>();
        client.synchronize(synced);
        synced.value();
        assertEquals(4, DrobodropInventory.load(context).size());
    }

    @Test
    public void endedAdventIsRefused() throws Exception {
        server.stop();
        LocalDate today = LocalDate.now(ZONE);
        // Restarts the stub with dates ten and three days back, so the calendar has already ended
        // and the claim is refused with the closed message.
        server = new DrobodropServerStub(Collections.emptyMap(), today.minusDays(10), today.minusDays(3));
        server.start();
        registerAndLink();
        Outcome<JSONObject> claim = new Outcome<>();
        client.claimAdvent(claim);
        assertEquals("Адвент-календарь сейчас закрыт.", claim.error());
    }
}
