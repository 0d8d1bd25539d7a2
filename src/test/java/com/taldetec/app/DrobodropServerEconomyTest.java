/*
 * Robolectric tests of economy calls made through the API client against the server stub, with a
 * linked account created before each test. Helpers redeem the promo code, open cases and reload
 * the local inventory. Upgrade tests replace the stub's random draw to force a win or a loss, and
 * a small content provider serves the image chosen for a withdrawal photo. After each call the
 * test compares the local store with what the server returned.
 */
package com.taldetec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Cases, sell, craft, upgrade, promo codes and withdrawals through the client and the server. */
@RunWith(RobolectricTestRunner.class)
public class DrobodropServerEconomyTest extends ServerTestCase {
    @Before
    public void linkAnAccount() {
        registerAndLink();
    }

    /**
     * Returns the Outcome unread, so callers can check either its value or its error.
     */
    private Outcome<JSONObject> redeemPromo() {
        Outcome<JSONObject> redeemed = new Outcome<>();
        client.redeemPromo(PROMO_CODE, redeemed);
        return redeemed;
    }

    /**
     * Opens count cases of caseId and returns the successful result.
     */
    private JSONObject openCase(String caseId, int count) {
        Outcome<JSONObject> opened = new Outcome<>();
        client.openCase(caseId, count, opened);
        return opened.value();
    }

    private List<DrobodropInventory.Item> inventory() {
        return DrobodropInventory.load(context);
    }

    @Test
    public void promoCodeIsCreditedOnce() {
        // The promo code credits 20,000 cents once; a second redeem is refused and the balance
        // stays the same.
        redeemPromo().value();
        assertEquals(20_000, DrobodropInventory.balanceCents(context));
        assertEquals("Этот промокод уже использован.", redeemPromo().error());
        assertEquals(20_000, DrobodropInventory.balanceCents(context));
    }

    @Test
    public void casesAreListedAndOpened() throws Exception {
        Outcome<JSONArray> cases = new Outcome<>();
        client.fetchCases(cases);
        List<String> caseIds = new ArrayList<>();
        for (int index = 0; index < cases.value().length(); index++) caseIds.add(cases.value().getJSONObject(index).getString("id"));
        // The stub lists exactly five cases, in this order.
        assertEquals(Arrays.asList("starter", "epic", "legendary", "arcane", "newyear"), caseIds);

        redeemPromo().value();
        // Two epic cases cost 3,000 of the 20,000, leaving 17,000. Each returned id is found
        // locally with an epic skin.
        JSONArray items = openCase("epic", 2).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals(17_000, DrobodropInventory.balanceCents(context));
        for (int index = 0; index < items.length(); index++) {
            DrobodropInventory.Item item = DrobodropInventory.findItem(inventory(), items.getJSONObject(index).getString("id"));
            assertEquals(DrobodropCatalog.EPIC, item.skin.rarity);
        }
        Outcome<JSONObject> tooDear = new Outcome<>();
        // Two arcane cases are refused for lack of funds, which leaves the balance at 17,000 and
        // the item count at 5.
        client.openCase("arcane", 2, tooDear);
        assertEquals("Недостаточно средств на балансе.", tooDear.error());
        assertEquals(17_000, DrobodropInventory.balanceCents(context));
        assertEquals(5, inventory().size());
    }

    @Test
    public void epicIsSoldAndRareRefused() throws Exception {
        redeemPromo().value();
        JSONObject epic = openCase("epic", 1).getJSONArray("items").getJSONObject(0);
        Outcome<JSONObject> sold = new Outcome<>();
        client.sell(epic.getString("id"), sold);
        sold.value();
        // Selling credits exactly the skin's catalog price on top of the 18,500 left after one
        // epic case.
        assertEquals(18_500 + DrobodropCatalog.find(epic.getString("skinId")).priceCents, DrobodropInventory.balanceCents(context));
        assertNull(DrobodropInventory.findItem(inventory(), epic.getString("id")));

        Outcome<JSONObject> rare = new Outcome<>();
        // The server also refuses to sell a rare, and the item count stays at 3.
        client.sell(inventory().get(0).id, rare);
        assertEquals("Продавать можно только скины Epic, Legendary и Arcane.", rare.error());
        assertEquals(3, inventory().size());
    }

    @Test
    public void twoRaresAreCraftedIntoAnEpic() {
        List<DrobodropInventory.Item> starters = inventory();
        Outcome<JSONObject> crafted = new Outcome<>();
        // Crafting the first two starters leaves the third at the front, followed by a new epic
        // with source "craft".
        client.craft(Arrays.asList(starters.get(0).id, starters.get(1).id), crafted);
        crafted.value();
        List<DrobodropInventory.Item> after = inventory();
        assertEquals(2, after.size());
        assertEquals(starters.get(2).id, after.get(0).id);
        assertEquals(DrobodropCatalog.EPIC, after.get(1).skin.rarity);
        assertEquals("craft", after.get(1).source);
    }

    /**
     * Every nextDouble returns draw, so the upgrade roll is fixed: 0.0 wins and 0.99 loses, as the
     * test below shows.
     */
    private void forceUpgradeDraw(double draw) {
        server.random = new Random() {
            @Override public double nextDouble() { return draw; }
        };
    }

    @Test
    public void upgradeSuccessAndFailureChangeTheInventory() {
        List<DrobodropInventory.Item> starters = inventory();
        forceUpgradeDraw(0.0);
        Outcome<JSONObject> won = new Outcome<>();
        client.upgrade(starters.get(0).id, "epic_usp_warden", won);
        assertTrue(won.upgraded());
        forceUpgradeDraw(0.99);
        Outcome<JSONObject> lost = new Outcome<>();
        client.upgrade(starters.get(1).id, "epic_usp_warden", lost);
        assertFalse(lost.upgraded());
        // Both stakes are consumed and only the win adds epic_usp_warden, so 2 items remain.
        List<DrobodropInventory.Item> after = inventory();
        assertEquals(2, after.size());
        assertEquals(starters.get(2).id, after.get(0).id);
        assertEquals("epic_usp_warden", after.get(1).skin.id);
    }

    /**
     * Content provider for the test authority. Paths ending in .png report image/png and all
     * others text/plain, which drives the upload's image-type check.
     */
    public static final class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "text/plain"; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void withdrawalIsRecordedAndItsPhotoUploaded() throws Exception {
        redeemPromo().value();
        Outcome<JSONObject> created = new Outcome<>();
        // Withdrawing 15,000 of 20,000 leaves 5,000. The local history starts with the server's
        // withdrawal id, marked server-managed.
        client.createWithdrawal(15_000, created);
        String id = created.value().getJSONObject("withdrawal").getString("id");
        DrobodropInventory.WithdrawalReceipt receipt = DrobodropInventory.withdrawalHistory(context).get(0);
        assertEquals(id, receipt.receiptId);
        assertEquals(15_000, receipt.amountCents);
        assertTrue(receipt.serverManaged);
        assertEquals(5_000, DrobodropInventory.balanceCents(context));

        Robolectric.setupContentProvider(Images.class, "com.taldetec.app.images");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff};
        Uri image = Uri.parse("content://com.taldetec.app.images/receipt.png");
        // The byte array is registered as the stream for the .png URI, and the stub must receive
        // those bytes unchanged along with the image/png type.
        shadowOf(context.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png));
        Outcome<Void> uploaded = new Outcome<>();
        client.uploadWithdrawalPhoto(id, image, uploaded);
        uploaded.value();
        assertArrayEquals(png, server.photos.get(id));
        assertEquals("image/png", server.photoTypes.get(id));

        Outcome<Void> text = new Outcome<>();
        // A text/plain URI is refused with the image-type message.
        client.uploadWithdrawalPhoto(id, Uri.parse("content://com.taldetec.app.images/notes.txt"), text);
        assertEquals("Выбери изображение JPEG, PNG или WebP.", text.error());
    }
}
