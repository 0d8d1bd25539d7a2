/*
 * Robolectric tests of the local store: buying cases, selling, upgrade rules and chances,
 * withdrawal receipts, the personal gift, replacing local data with a server snapshot, and the
 * string formats for items and receipts. Tests use the same preferences file as the store and
 * sometimes write its keys directly to plant a balance or a receipt. Most checks pair a successful
 * call with refused ones, then confirm that the refused calls left the balance and the inventory
 * as they were.
 */
package com.taldetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local jobs and the stored formats that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DrobodropInventoryTest {
    /**
     * Same preferences file as the store, so tests can plant raw values under its keys.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences =
        context.getSharedPreferences(DrobodropInventory.PREFERENCES_NAME, Context.MODE_PRIVATE);

    /**
     * Initializes the store, then overwrites the balance key directly with the given number of
     * cents.
     */
    private void setBalance(long cents) {
        DrobodropInventory.initialize(context);
        preferences.edit().putLong("drobodrop_balance_cents", cents).commit();
    }

    /**
     * Counts the loaded items whose skin has the given rarity.
     */
    private int countOfRarity(int rarity) {
        int count = 0;
        for (DrobodropInventory.Item item : DrobodropInventory.load(context)) if (item.skin.rarity == rarity) count++;
        return count;
    }

    @Test
    public void openCaseTakesThePriceAndAddsTheSkin() {
        // From 1,000 cents a 300-cent case leaves 700, and the new item keeps the "case" source
        // that was passed in.
        setBalance(1_000);
        DrobodropInventory.Item item = DrobodropInventory.openCase(context, 300, "epic_usp_warden", "case");
        assertEquals(700, DrobodropInventory.balanceCents(context));
        assertEquals("case", DrobodropInventory.findItem(DrobodropInventory.load(context), item.id).source);
        // 701 exceeds the remaining 700 and gives IllegalStateException, while an unknown skin
        // gives IllegalArgumentException. Neither changes anything: the three starters plus the
        // one bought item make 4, and the balance stays at 700.
        assertThrows(IllegalStateException.class, () -> DrobodropInventory.openCase(context, 701, "epic_usp_warden"));
        assertThrows(IllegalArgumentException.class, () -> DrobodropInventory.openCase(context, 100, "no_such_skin"));
        assertEquals(4, DrobodropInventory.load(context).size());
        assertEquals(700, DrobodropInventory.balanceCents(context));
    }

    @Test
    public void sellCreditsAnEpicAndRefusesARare() {
        setBalance(1_000);
        // Buying the epic spends all 1,000 cents, so the 1,300 returned by the sale equals the
        // balance that follows it, checked again below.
        DrobodropInventory.Item epic = DrobodropInventory.openCase(context, 1_000, "epic_akr12_carbon");
        assertEquals(1_300, DrobodropInventory.sellItem(context, epic.id));
        assertNull(DrobodropInventory.findItem(DrobodropInventory.load(context), epic.id));
        // The first loaded item is a starter rare, and selling it is refused, leaving 3 items and
        // the balance unchanged.
        String rare = DrobodropInventory.load(context).get(0).id;
        assertThrows(IllegalArgumentException.class, () -> DrobodropInventory.sellItem(context, rare));
        assertEquals(3, DrobodropInventory.load(context).size());
        assertEquals(1_300, DrobodropInventory.balanceCents(context));
    }

    @Test
    public void upgradeRulesAndOutcomes() {
        DrobodropCatalog.Skin stake = DrobodropCatalog.find("rare_p90_horizon");
        // Targets for rare_p90_horizon are checked at both ends of the list, 400 and 13,000 cents;
        // legendary_sm1014_penguin_patrol must be absent and rare_m110_centipede must not qualify.
        List<DrobodropCatalog.Skin> targets = DrobodropCatalog.targetsFor(stake);
        assertEquals(400, targets.get(0).priceCents);
        assertEquals(13_000, targets.get(targets.size() - 1).priceCents);
        for (DrobodropCatalog.Skin target : targets) assertNotEquals("legendary_sm1014_penguin_patrol", target.id);
        assertFalse(DrobodropCatalog.isEligibleTarget(stake, DrobodropCatalog.find("rare_m110_centipede")));
        // About 0.080 for the pair epic_mp7_palace and rare_p90_iron_will, exactly 0.32 for the
        // two legendaries, and a skin paired with itself is rejected.
        assertEquals(0.080, DrobodropCatalog.successChance(
            DrobodropCatalog.find("epic_mp7_palace"), DrobodropCatalog.find("rare_p90_iron_will")), 0.001);
        assertEquals(0.32, DrobodropCatalog.successChance(
            DrobodropCatalog.find("legendary_m40_northern_lights"), DrobodropCatalog.find("legendary_p350_geisha")), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> DrobodropCatalog.successChance(stake, stake));

        List<DrobodropInventory.Item> starters = DrobodropInventory.load(context);
        DrobodropCatalog.Skin target = DrobodropCatalog.find("epic_usp_warden");
        // A successful upgrade consumes the first starter and returns an item with the target
        // skin. A failed one consumes the second starter and returns null, so 2 items remain.
        DrobodropInventory.Item reward = DrobodropInventory.upgradeItem(context, starters.get(0).id, target, true);
        assertEquals(target, reward.skin);
        assertNull(DrobodropInventory.upgradeItem(context, starters.get(1).id, target, false));
        List<DrobodropInventory.Item> after = DrobodropInventory.load(context);
        assertEquals(2, after.size());
        assertNull(DrobodropInventory.findItem(after, starters.get(1).id));
        // The first starter was used up by the upgrade above, so staking its id again is refused.
        assertThrows(IllegalArgumentException.class,
            () -> DrobodropInventory.upgradeItem(context, starters.get(0).id, target, true));
    }

    @Test
    public void withdrawalReceiptsFollowTheMinimumAndTheBalance() {
        setBalance(9_999);
        // A balance of 9,999 cents fails the minimum even for a 1-cent withdrawal
        // (IllegalStateException). At 12,000, an amount above the balance or an amount of 0 gives
        // IllegalArgumentException instead.
        assertThrows(IllegalStateException.class, () -> DrobodropInventory.createWithdrawalReceipt(context, 1));
        setBalance(12_000);
        assertThrows(IllegalArgumentException.class, () -> DrobodropInventory.createWithdrawalReceipt(context, 12_001));
        assertThrows(IllegalArgumentException.class, () -> DrobodropInventory.createWithdrawalReceipt(context, 0));
        String legacyId = DrobodropInventory.generateReceiptId();
        // Plants a receipt under the single last-withdrawal keys; withdrawalHistory must still
        // list it first.
        preferences.edit()
            .putString("drobodrop_last_withdrawal_receipt_id", legacyId)
            .putLong("drobodrop_last_withdrawal_amount_cents", 10_000)
            .putLong("drobodrop_last_withdrawal_remaining_cents", 0)
            .putLong("drobodrop_last_withdrawal_created_at", 1_700_000_000_000L)
            .commit();
        assertEquals(legacyId, DrobodropInventory.withdrawalHistory(context).get(0).receiptId);

        // Withdrawing 5,000 of 12,000 leaves 7,000 in both the receipt and the stored balance. The
        // id is 39 digits, and the new receipt is listed ahead of the planted one.
        DrobodropInventory.WithdrawalReceipt receipt = DrobodropInventory.createWithdrawalReceipt(context, 5_000);
        assertEquals(7_000, receipt.remainingBalanceCents);
        assertEquals(7_000, DrobodropInventory.balanceCents(context));
        assertTrue(receipt.receiptId.matches("[0-9]{39}"));
        List<DrobodropInventory.WithdrawalReceipt> history = DrobodropInventory.withdrawalHistory(context);
        assertEquals(receipt.receiptId, history.get(0).receiptId);
        assertEquals(legacyId, history.get(1).receiptId);
    }

    @Test
    public void personalGiftOnceThenOnlyTheTenRareTopUp() {
        // The first gift leaves the balance at 2,500 cents, with 10 rares, 3 epics and 1 arcane
        // counted together with the starters. A second claim returns false.
        assertTrue(DrobodropInventory.claimPersonalGift(context));
        assertEquals(2_500, DrobodropInventory.balanceCents(context));
        assertEquals(10, countOfRarity(DrobodropCatalog.RARE));
        assertEquals(3, countOfRarity(DrobodropCatalog.EPIC));
        assertEquals(1, countOfRarity(DrobodropCatalog.ARCANE));
        assertFalse(DrobodropInventory.claimPersonalGift(context));

        // After the server account is cleared and the claimed flag is reset, the gift can be
        // claimed again, but the result is 10 items and 0 cents, with no epics, arcane or balance
        // added.
        DrobodropInventory.clearServerAccount(context);
        preferences.edit().putBoolean("drobodrop_personal_10_rares_claimed_v1", false).commit();
        assertTrue(DrobodropInventory.claimPersonalGift(context));
        assertEquals(10, DrobodropInventory.load(context).size());
        assertEquals(0, DrobodropInventory.balanceCents(context));
    }

    /**
     * Builds a snapshot with one item of the given skin, a 4,200-cent balance, one withdrawal and
     * a next reward time. Times here are in seconds.
     */
    private static JSONObject snapshot(boolean linked, String skinId) throws Exception {
        return new JSONObject()
            .put("userId", 7)
            .put("telegramLinked", linked)
            .put("balanceCents", 4_200)
            .put("inventory", new JSONArray().put(new JSONObject().put("id", "s-1").put("skinId", skinId)))
            .put("withdrawals", new JSONArray().put(new JSONObject()
                .put("id", "123e4567-e89b-12d3-a456-426614174000").put("amount_cents", 10_000).put("created_at", 1_700_000_000L)))
            .put("nextRewardAt", 1_800_000_000L);
    }

    @Test
    public void serverSnapshotsReplaceLocalDataOnlyWhenValid() throws Exception {
        List<DrobodropInventory.Item> local = DrobodropInventory.load(context);
        // An unknown skin, or an account not linked to Telegram, makes the snapshot invalid.
        // Afterwards the local items are unchanged and no server account is recorded.
        assertThrows(IllegalArgumentException.class,
            () -> DrobodropInventory.replaceWithServerSnapshot(context, snapshot(true, "no_such_skin")));
        assertThrows(IllegalArgumentException.class,
            () -> DrobodropInventory.replaceWithServerSnapshot(context, snapshot(false, "epic_usp_warden")));
        assertEquals(local.get(0).id, DrobodropInventory.load(context).get(0).id);
        assertFalse(DrobodropInventory.hasServerAccount(context));

        // A valid snapshot replaces the items, the balance and the next reward time. Seconds
        // become milliseconds (1,800,000,000 → 1,800,000,000,000), and the withdrawal is marked
        // server-managed.
        DrobodropInventory.replaceWithServerSnapshot(context, snapshot(true, "epic_usp_warden"));
        assertTrue(DrobodropInventory.hasServerAccount(context));
        assertEquals("s-1", DrobodropInventory.load(context).get(0).id);
        assertEquals(4_200, DrobodropInventory.balanceCents(context));
        assertEquals(1_800_000_000_000L, DrobodropInventory.nextRewardAt(context));
        DrobodropInventory.WithdrawalReceipt receipt = DrobodropInventory.withdrawalHistory(context).get(0);
        assertTrue(receipt.serverManaged);
        assertEquals(1_700_000_000_000L, receipt.createdAtMillis);

        // Clearing the account turns off auto-registration and resets the store to the three
        // starters, a 0 balance and an empty withdrawal history.
        DrobodropInventory.clearServerAccount(context);
        assertFalse(DrobodropInventory.hasServerAccount(context));
        assertTrue(DrobodropInventory.isServerAutoRegistrationDisabled(context));
        assertEquals(3, DrobodropInventory.load(context).size());
        assertEquals(0, DrobodropInventory.balanceCents(context));
        assertTrue(DrobodropInventory.withdrawalHistory(context).isEmpty());
    }

    @Test
    public void encodingRoundTripsAndDropsBadEntries() {
        // Entries are comma-separated id:skin:source, and the id and source are optional. A bare
        // skin gets the id legacy-1, while the unknown skin and the empty entry are dropped,
        // leaving 3. The result order differs from the input: legacy-1, then c, then the item
        // carrying the "case" source.
        List<DrobodropInventory.Item> items = new ArrayList<>(DrobodropInventory.decode(
            "a:epic_usp_warden:case,rare_p90_horizon,b:no_such_skin,,c:rare_val_joker"));
        assertEquals(3, items.size());
        assertEquals("legacy-1", items.get(0).id);
        assertEquals("c", items.get(1).id);
        assertEquals("case", items.get(2).source);
        // Encoding and decoding again must keep every id, skin and source at the same index.
        List<DrobodropInventory.Item> again = DrobodropInventory.decode(DrobodropInventory.encode(items));
        for (int index = 0; index < items.size(); index++) {
            assertEquals(items.get(index).id, again.get(index).id);
            assertEquals(items.get(index).skin, again.get(index).skin);
            assertEquals(items.get(index).source, again.get(index).source);
        }

        String local = DrobodropInventory.generateReceiptId();
        String server = "123e4567-e89b-12d3-a456-426614174000";
        // Receipt lines are id, amount, remaining, created-at and an optional server flag. Of the
        // seven lines only the local receipt and the server id with flag 1 survive. The lines
        // dropped are the same server id with flag 0, the id 12345, a non-numeric amount, a line
        // missing its time, and a zero amount.
        List<DrobodropInventory.WithdrawalReceipt> receipts = DrobodropInventory.decodeReceipts(
            local + ",500,100,1700000000000\n"
                + server + ",700,0,1700000000000,1\n"
                + server + ",700,0,1700000000000,0\n"
                + "12345,500,100,1700000000000\n"
                + local + ",five,100,1700000000000\n"
                + local + ",500,100\n"
                + local + ",0,100,1700000000000\n");
        assertEquals(2, receipts.size());
        assertFalse(receipts.get(0).serverManaged);
        assertTrue(receipts.get(1).serverManaged);
        // Re-encoding keeps the server receipt's id, amount and flag.
        List<DrobodropInventory.WithdrawalReceipt> decoded =
            DrobodropInventory.decodeReceipts(DrobodropInventory.encodeReceipts(receipts));
        assertEquals(server, decoded.get(1).receiptId);
        assertEquals(700, decoded.get(1).amountCents);
        assertTrue(decoded.get(1).serverManaged);
    }
}
