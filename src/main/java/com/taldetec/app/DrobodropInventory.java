/*
 * Keeps the Drobodrop inventory, balance in cents, withdrawal receipts and daily reward schedule
 * in one private SharedPreferences file, and changes them through static methods. Items are stored
 * as one encoded string, produced by encode() and read back by decode(); receipts use
 * encodeReceipts() and decodeReceipts(). Most readers call initialize() first, so the balance and
 * inventory keys always exist before any change is made to them. Each change that touches more
 * than one key puts them in a single editor and calls commit(), so the inventory and balance are
 * saved together or not at all. Server snapshots overwrite the local copy, and
 * clearServerAccount() removes it, so the next initialize() seeds a new starter inventory.
 */
package com.taldetec.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every value lives in preferences, so two calls only see each other's
 * changes through the stored keys.
 */
final class DrobodropInventory {
  static final String PREFERENCES_NAME = "taldetec_prefs";
  private static final String INVENTORY_KEY = "drobodrop_inventory";
  private static final String BALANCE_KEY = "drobodrop_balance_cents";
  private static final String WITHDRAWAL_HISTORY_KEY = "drobodrop_withdrawal_history";
  private static final String LAST_WITHDRAWAL_RECEIPT_ID_KEY = "drobodrop_last_withdrawal_receipt_id";
  private static final String LAST_WITHDRAWAL_AMOUNT_KEY = "drobodrop_last_withdrawal_amount_cents";
  private static final String LAST_WITHDRAWAL_REMAINING_KEY = "drobodrop_last_withdrawal_remaining_cents";
  private static final String LAST_WITHDRAWAL_CREATED_AT_KEY = "drobodrop_last_withdrawal_created_at";
  /**
   * This flag and SERVER_TELEGRAM_LINKED_KEY are both set by replaceWithServerSnapshot and both
   * cleared by clearServerAccount; hasServerAccount needs both to be true.
   */
  private static final String SERVER_ACCOUNT_ACTIVE_KEY = "drobodrop_server_account_active_v1";
  private static final String SERVER_AUTO_REGISTRATION_DISABLED_KEY = "drobodrop_server_auto_registration_disabled_v1";
  /**
   * Once true, claimThreeStartersForVersion14 returns false at once and never adds the starters
   * again.
   */
  private static final String ONE_TIME_STARTERS_V14_KEY = "drobodrop_three_starters_v14_claimed";
  private static final String NEXT_REWARD_KEY = "drobodrop_next_reward_at";
  /**
   * Both reward-time helpers compute 7:00 in this zone, whatever the device's own time zone is.
   */
  private static final String TIME_ZONE_ID = "Asia/Novosibirsk";
  /**
   * The four backup keys are written only once, by backupLocalProgressBeforeServerRegistration,
   * and no method here reads them back or clears them.
   */
  private static final String LOCAL_BACKUP_INVENTORY_KEY = "drobodrop_local_backup_inventory_v1";
  private static final String LOCAL_BACKUP_BALANCE_KEY = "drobodrop_local_backup_balance_cents_v1";
  private static final String LOCAL_BACKUP_HISTORY_KEY = "drobodrop_local_backup_history_v1";
  private static final String LOCAL_BACKUP_NEXT_REWARD_KEY = "drobodrop_local_backup_next_reward_v1";
  private static final String LOCAL_SERVER_BACKUP_DONE_KEY = "drobodrop_local_backup_before_server_v1";
  private static final String SERVER_TELEGRAM_LINKED_KEY = "drobodrop_server_telegram_linked_v1";
  /**
   * Picks gift, top-up and daily skins; receipt ids use the separate SecureRandom below.
   */
  private static final Random RANDOM = new Random();
  private static final SecureRandom RECEIPT_RANDOM = new SecureRandom();
  private static final String PERSONAL_GIFT_CLAIMED_KEY = "drobodrop_personal_gift_claimed_v1";
  private static final String PERSONAL_RARE_TARGET_CLAIMED_KEY =
      "drobodrop_personal_10_rares_claimed_v1";
  /**
   * Added once by claimPersonalGift: 2,500 cents on top of the current balance.
   */
  private static final long PERSONAL_GIFT_BALANCE_CENTS = 2_500L;

  private DrobodropInventory() {}

  /**
   * Returns true only when an existing inventory got the three starters now; on a new device it
   * just sets the flag, because initialize() seeds the same starters, and returns false. Throws if
   * the commit fails, so the flag and the items are never saved apart.
   */
  static boolean claimThreeStartersForVersion14(Context context) {
    SharedPreferences preferences = preferences(context);
    if (preferences.getBoolean(ONE_TIME_STARTERS_V14_KEY, false)) return false;
    boolean saved;
    boolean hadInventory = preferences.contains(INVENTORY_KEY);
    if (hadInventory) {
      initialize(context);
      List<Item> inventory = load(context);
      // Appends new starter items with fresh UUIDs, even if the inventory already holds the same
      // skins.
      for (String id : DrobodropCatalog.STARTER_IDS) inventory.add(Item.create(id));
      saved = preferences
          .edit()
          .putString(INVENTORY_KEY, encode(inventory))
          .putBoolean(ONE_TIME_STARTERS_V14_KEY, true)
          .commit();
    } else {
      // New devices receive the three starters through initialize(). Mark the reward as complete
      // so the versioned migration cannot apply it twice on the first launch.
      saved = preferences.edit().putBoolean(ONE_TIME_STARTERS_V14_KEY, true).commit();
    }
    if (!saved) throw new IllegalStateException("Could not save version 1.4 starter reward");
    return hadInventory;
  }

  /**
   * Seeds only missing keys, so calling it again is harmless. A missing balance becomes 0. A
   * missing inventory becomes the starters plus a first reward time. An old inventory without a
   * schedule gets a reward time only.
   */
  static void initialize(Context context) {
    SharedPreferences preferences = preferences(context);
    // Only missing keys are seeded; an existing empty inventory or zero balance is kept as is.
    if (!preferences.contains(BALANCE_KEY)) {
      // apply() writes in the background but updates the in-memory values at once, so a read right
      // after initialize() already sees the seeded keys.
      preferences.edit().putLong(BALANCE_KEY, 0L).apply();
    }
    if (!preferences.contains(INVENTORY_KEY)) {
      List<Item> inventory = new ArrayList<>();
      for (String id : DrobodropCatalog.STARTER_IDS) inventory.add(Item.create(id));
      // Example: first launch at 05:00 local time gives a first reward at 07:00 the same day; a
      // launch at 09:00 gives 07:00 the next day.
      preferences
          .edit()
          .putString(INVENTORY_KEY, encode(inventory))
          .putLong(NEXT_REWARD_KEY, nextRewardTime(System.currentTimeMillis()))
          .apply();
    } else if (!preferences.contains(NEXT_REWARD_KEY)) {
      // Old shared-preferences installations won't have a reward-time yet. Reset their next
      // reward to 7:00 of the current day (if still upcoming) or the next day.
      preferences
          .edit()
          .putLong(NEXT_REWARD_KEY, nextRewardTime(System.currentTimeMillis()))
          .apply();
    }
  }

  /**
   * Returns a new sorted list each call; changing it has no effect until a caller encodes it and
   * saves it under INVENTORY_KEY.
   */
  static List<Item> load(Context context) {
    initialize(context);
    return decode(preferences(context).getString(INVENTORY_KEY, ""));
  }

  /**
   * Keeps a one-time local recovery point before the first server registration. Returns false if
   * the backup could not be written.
   */
  static boolean backupLocalProgressBeforeServerRegistration(Context context) {
    SharedPreferences preferences = preferences(context);
    // After the first backup that succeeds this returns true at once, so later progress never
    // overwrites the saved recovery point.
    if (preferences.getBoolean(LOCAL_SERVER_BACKUP_DONE_KEY, false)) return true;
    initialize(context);
    // Copies the raw stored strings without decoding them, and sets the done flag in the same
    // commit, so a failed commit leaves the flag unset and a later call tries again.
    return preferences
        .edit()
        .putString(LOCAL_BACKUP_INVENTORY_KEY, preferences.getString(INVENTORY_KEY, ""))
        .putLong(LOCAL_BACKUP_BALANCE_KEY, preferences.getLong(BALANCE_KEY, 0))
        .putString(LOCAL_BACKUP_HISTORY_KEY, preferences.getString(WITHDRAWAL_HISTORY_KEY, ""))
        .putLong(LOCAL_BACKUP_NEXT_REWARD_KEY, preferences.getLong(NEXT_REWARD_KEY, 0))
        .putBoolean(LOCAL_SERVER_BACKUP_DONE_KEY, true)
        .commit();
  }

  /** Replaces the local Drobodrop cache with the server-owned state. */
  static void replaceWithServerSnapshot(Context context, JSONObject account) throws Exception {
    // userId must be present, but it is not read or stored here.
    if (account == null
        || !account.has("userId")
        || !account.has("telegramLinked")
        || !account.has("balanceCents")
        || !account.has("inventory")) {
      throw new IllegalArgumentException("Incomplete server account snapshot");
    }
    if (!account.getBoolean("telegramLinked")) throw new IllegalArgumentException("Telegram account is not linked");
    long balance = account.getLong("balanceCents");
    if (balance < 0) throw new IllegalArgumentException("Negative server balance");
    JSONArray serverInventory = account.getJSONArray("inventory");
    List<Item> inventory = new ArrayList<>();
    for (int index = 0; index < serverInventory.length(); index++) {
      JSONObject entry = serverInventory.getJSONObject(index);
      String id = entry.getString("id");
      String skinId = entry.getString("skinId");
      // One unknown skin or empty id rejects the whole snapshot before anything is written, so the
      // local data is kept as it was.
      if (id.isEmpty() || DrobodropCatalog.find(skinId) == null) {
        throw new IllegalArgumentException("Unknown server inventory item");
      }
      inventory.add(
          new Item(
              id,
              DrobodropCatalog.find(skinId),
              entry.isNull("source") ? null : entry.optString("source", null)));
    }
    List<WithdrawalReceipt> receipts = new ArrayList<>();
    JSONArray serverWithdrawals = account.optJSONArray("withdrawals");
    if (serverWithdrawals != null) {
      for (int index = 0; index < serverWithdrawals.length(); index++) {
        JSONObject withdrawal = serverWithdrawals.getJSONObject(index);
        String receiptId = withdrawal.getString("id");
        long amount = withdrawal.getLong("amount_cents");
        long createdAt = withdrawal.getLong("created_at");
        // Server records carry no remaining balance, so it is stored as zero and the receipt is
        // marked as server-managed. created_at is in seconds.
        if (!receiptId.matches("[A-Za-z0-9-]{12,64}") || amount <= 0 || createdAt <= 0) {
          throw new IllegalArgumentException("Invalid server withdrawal record");
        }
        receipts.add(new WithdrawalReceipt(receiptId, amount, 0, createdAt * 1_000L, true));
      }
    }
    // Inventory, balance, both server flags and the receipt history are replaced in one commit;
    // the personal gift flags and the local backup are left as they are.
    SharedPreferences.Editor editor =
        preferences(context)
            .edit()
            .putString(INVENTORY_KEY, encode(inventory))
            .putLong(BALANCE_KEY, balance)
            .putBoolean(SERVER_ACCOUNT_ACTIVE_KEY, true)
            .putBoolean(SERVER_TELEGRAM_LINKED_KEY, true)
            .putString(WITHDRAWAL_HISTORY_KEY, encodeReceipts(receipts));
    // Server times are in seconds; a missing or zero value keeps the local schedule. Example:
    // 1,700,000,000 becomes 1,700,000,000,000 ms.
    long nextReward = account.optLong("nextRewardAt", 0);
    if (nextReward > 0) editor.putLong(NEXT_REWARD_KEY, nextReward * 1_000L);
    if (!editor.commit()) throw new IllegalStateException("Could not save server account snapshot");
  }

  /** Stores the inventory and balance of a newly created server account that is not yet linked. */
  static void replaceWithUnlinkedAccountSnapshot(Context context, JSONObject account)
      throws Exception {
    // Like replaceWithServerSnapshot but without the Telegram check. It does not set the
    // server-account flags, so hasServerAccount stays false, and it leaves receipts and the reward
    // time unchanged.
    if (account == null
        || !account.has("userId")
        || !account.has("balanceCents")
        || !account.has("inventory")) {
      throw new IllegalArgumentException("Incomplete server account snapshot");
    }
    long balance = account.getLong("balanceCents");
    if (balance < 0) throw new IllegalArgumentException("Negative server balance");
    JSONArray serverInventory = account.getJSONArray("inventory");
    List<Item> inventory = new ArrayList<>();
    for (int index = 0; index < serverInventory.length(); index++) {
      JSONObject entry = serverInventory.getJSONObject(index);
      String id = entry.getString("id");
      String skinId = entry.getString("skinId");
      DrobodropCatalog.Skin skin = DrobodropCatalog.find(skinId);
      if (id.isEmpty() || skin == null) {
        throw new IllegalArgumentException("Unknown server inventory item");
      }
      inventory.add(
          new Item(
              id,
              skin,
              entry.isNull("source") ? null : entry.optString("source", null)));
    }
    // Inventory and balance go in one commit; if it fails nothing changes and the caller gets an
    // exception.
    if (!preferences(context)
        .edit()
        .putString(INVENTORY_KEY, encode(inventory))
        .putLong(BALANCE_KEY, balance)
        .commit()) {
      throw new IllegalStateException("Could not save initial account progress");
    }
  }

  /** True only when a server account is active and linked to Telegram. */
  static boolean hasServerAccount(Context context) {
    SharedPreferences preferences = preferences(context);
    return preferences.getBoolean(SERVER_ACCOUNT_ACTIVE_KEY, false)
        && preferences.getBoolean(SERVER_TELEGRAM_LINKED_KEY, false);
  }

  static boolean isServerAutoRegistrationDisabled(Context context) {
    return preferences(context).getBoolean(SERVER_AUTO_REGISTRATION_DISABLED_KEY, false);
  }

  static void setServerAutoRegistrationDisabled(Context context, boolean disabled) {
    // The result of commit() is ignored, so a failed write goes unreported.
    preferences(context).edit().putBoolean(SERVER_AUTO_REGISTRATION_DISABLED_KEY, disabled).commit();
  }

  /**
   * Drops the server token and the cached account state, and disables automatic server
   * registration.
   */
  static void clearServerAccount(Context context) {
    SharedPreferences preferences = preferences(context);
    // Removing the inventory and balance means the next initialize() seeds a new starter
    // inventory, a zero balance and a new reward time. The personal gift flags and backup keys
    // stay, so the gift cannot be claimed again.
    preferences
        .edit()
        .remove("drobodrop_server_token_v1")
        .putBoolean(SERVER_ACCOUNT_ACTIVE_KEY, false)
        .putBoolean(SERVER_TELEGRAM_LINKED_KEY, false)
        .putBoolean(SERVER_AUTO_REGISTRATION_DISABLED_KEY, true)
        .remove(INVENTORY_KEY)
        .remove(BALANCE_KEY)
        .remove(WITHDRAWAL_HISTORY_KEY)
        .remove(NEXT_REWARD_KEY)
        .commit();
  }

  /**
   * Linear search by item id; returns the first match, or null when no item has that id.
   */
  static Item findItem(List<Item> inventory, String itemId) {
    for (Item item : inventory) if (item.id.equals(itemId)) return item;
    return null;
  }

  /**
   * Consumes the stake and, on success, adds the target skin in the same commit. Returns the new
   * item, or null when the upgrade failed.
   */
  static Item upgradeItem(
      Context context, String stakeId, DrobodropCatalog.Skin target, boolean success) {
    SharedPreferences preferences = preferences(context);
    // The stake is looked up again in freshly loaded data, so an item sold or used since the
    // caller chose it is rejected instead of used twice.
    List<Item> inventory = load(context);
    Item stake = findItem(inventory, stakeId);
    if (stake == null || !DrobodropCatalog.isEligibleTarget(stake.skin, target)) {
      throw new IllegalArgumentException("Drobodrop stake or target changed");
    }
    // A failed upgrade still removes the stake and returns null; only a success adds a new item
    // with a fresh id.
    Item reward = success ? Item.create(target.id) : null;
    inventory.remove(stake);
    if (reward != null) inventory.add(reward);
    String previousInventory = preferences.getString(INVENTORY_KEY, "");
    // If the commit fails, the previous encoded string is written back and the caller gets an
    // exception instead of the reward.
    if (!preferences.edit().putString(INVENTORY_KEY, encode(inventory)).commit()) {
      preferences.edit().putString(INVENTORY_KEY, previousInventory).apply();
      throw new IllegalStateException("Could not save Drobodrop upgrade");
    }
    return reward;
  }

  static long balanceCents(Context context) {
    initialize(context);
    return preferences(context).getLong(BALANCE_KEY, 0);
  }

  /** Skin ids of the current inventory, sent along with the server registration. */
  static JSONArray skinIdsForServerRegistration(Context context) {
    JSONArray result = new JSONArray();
    // Ids follow decode's rarity-then-price order, and duplicates stay, one entry per owned item.
    for (Item item : load(context)) result.put(item.skin.id);
    return result;
  }

  /**
   * Synchronized so two withdrawals in the same process cannot both read the same starting
   * balance.
   */
  static synchronized WithdrawalReceipt createWithdrawalReceipt(
      Context context, long amountCents) {
    initialize(context);
    if (amountCents <= 0) {
      throw new IllegalArgumentException("Withdrawal amount must be positive");
    }
    SharedPreferences preferences = preferences(context);
    long previousBalance = preferences.getLong(BALANCE_KEY, 0);
    // The balance must be at least 10,000 cents before any amount can be taken. Example: a balance
    // of 9,999 rejects even a 1-cent withdrawal, while a balance of 12,000 allows 5,000 and leaves
    // 7,000.
    if (previousBalance < 10_000L) {
      throw new IllegalStateException("Drobodrop balance is below withdrawal minimum");
    }
    if (amountCents > previousBalance) {
      throw new IllegalArgumentException("Withdrawal exceeds available balance");
    }
    String receiptId = generateReceiptId();
    long remainingBalance = previousBalance - amountCents;
    long createdAt = System.currentTimeMillis();
    List<WithdrawalReceipt> history = withdrawalHistory(context);
    WithdrawalReceipt receipt =
        new WithdrawalReceipt(receiptId, amountCents, remainingBalance, createdAt);
    // Newest receipt first; the list holds both the migrated legacy record and all earlier
    // receipts.
    history.add(0, receipt);
    String previousHistory = preferences.getString(WITHDRAWAL_HISTORY_KEY, null);
    // The new balance and the grown history are saved together, so no receipt is stored without
    // its balance change.
    if (!preferences
        .edit()
        .putLong(BALANCE_KEY, remainingBalance)
        .putString(WITHDRAWAL_HISTORY_KEY, encodeReceipts(history))
        .commit()) {
      preferences
          .edit()
          .putLong(BALANCE_KEY, previousBalance)
          .putString(WITHDRAWAL_HISTORY_KEY, previousHistory)
          .apply();
      throw new IllegalStateException("Could not save Drobodrop withdrawal receipt");
    }
    return receipt;
  }

  /**
   * True if either the current history key or the older single-receipt key exists, even when
   * decoding would give an empty list.
   */
  static boolean hasWithdrawalHistory(Context context) {
    SharedPreferences preferences = preferences(context);
    return preferences.contains(WITHDRAWAL_HISTORY_KEY)
        || preferences.contains(LAST_WITHDRAWAL_RECEIPT_ID_KEY);
  }

  static List<WithdrawalReceipt> withdrawalHistory(Context context) {
    initialize(context);
    SharedPreferences preferences = preferences(context);
    String encoded = preferences.getString(WITHDRAWAL_HISTORY_KEY, null);
    if (encoded != null) return decodeReceipts(encoded);
    // Older builds stored only the latest receipt; fall back to that record.
    List<WithdrawalReceipt> migrated = new ArrayList<>();
    String receiptId = preferences.getString(LAST_WITHDRAWAL_RECEIPT_ID_KEY, null);
    long amountCents = preferences.getLong(LAST_WITHDRAWAL_AMOUNT_KEY, 0);
    // A missing remaining value defaults to -1, which fails the check below, so a partly written
    // legacy record is dropped.
    long remainingBalanceCents = preferences.getLong(LAST_WITHDRAWAL_REMAINING_KEY, -1);
    long createdAtMillis = preferences.getLong(LAST_WITHDRAWAL_CREATED_AT_KEY, 0);
    // A legacy receipt is only kept when every field is valid; it is not written to the new key
    // here, only when the next withdrawal saves the history.
    if (isValidReceiptId(receiptId)
        && amountCents > 0
        && remainingBalanceCents >= 0
        && createdAtMillis > 0)
      migrated.add(
          new WithdrawalReceipt(
              receiptId, amountCents, remainingBalanceCents, createdAtMillis));
    return migrated;
  }

  /**
   * One line per receipt: id, amount, remaining, created-at in ms, and 1 or 0 for server-managed,
   * each line ending in a newline.
   */
  static String encodeReceipts(List<WithdrawalReceipt> receipts) {
    StringBuilder encoded = new StringBuilder();
    for (WithdrawalReceipt receipt : receipts) {
      encoded
          .append(receipt.receiptId)
          .append(',')
          .append(receipt.amountCents)
          .append(',')
          .append(receipt.remainingBalanceCents)
          .append(',')
          .append(receipt.createdAtMillis)
          .append(',')
          .append(receipt.serverManaged ? '1' : '0')
          .append('\n');
    }
    return encoded.toString();
  }

  /**
   * Drops bad lines one by one instead of failing: wrong field count, a bad id or a field that is
   * not a number each skip only that line.
   */
  static List<WithdrawalReceipt> decodeReceipts(String encoded) {
    List<WithdrawalReceipt> receipts = new ArrayList<>();
    // An empty string splits into one empty line, which has one field and is skipped, so it gives
    // an empty list; the trailing newline adds no entry.
    for (String line : encoded.split("\n")) {
      String[] parts = line.split(",", -1);
      // Four-field lines are older local receipts. A five-field line marked 1 must have a 39-digit
      // or UUID-shaped id; any other line must have a 39-digit id.
      if ((parts.length != 4 && parts.length != 5)
          || !(parts.length == 5 && "1".equals(parts[4])
              ? isValidServerReceiptId(parts[0])
              : isValidReceiptId(parts[0]))) continue;
      try {
        long amount = Long.parseLong(parts[1]);
        long remaining = Long.parseLong(parts[2]);
        long createdAt = Long.parseLong(parts[3]);
        if (amount > 0 && remaining >= 0 && createdAt > 0)
          receipts.add(
              new WithdrawalReceipt(
                  parts[0], amount, remaining, createdAt, parts.length == 5 && "1".equals(parts[4])));
      } catch (NumberFormatException ignored) {
      }
    }
    return receipts;
  }

  // 128 random bits written as a zero-padded 39-digit decimal number.
  static String generateReceiptId() {
    // BigInteger with signum 1 reads the bytes as a positive number, so there is never a minus
    // sign; 2^128 - 1 has 39 digits, so the zero padding never goes past 39 characters.
    byte[] bytes = new byte[16];
    RECEIPT_RANDOM.nextBytes(bytes);
    String number = new BigInteger(1, bytes).toString();
    StringBuilder id = new StringBuilder(39);
    for (int i = number.length(); i < 39; i++) id.append('0');
    return id.append(number).toString();
  }

  /**
   * Accepts exactly the shape generateReceiptId produces: 39 ASCII digits and nothing else.
   */
  private static boolean isValidReceiptId(String id) {
    if (id == null || id.length() != 39) return false;
    for (int i = 0; i < id.length(); i++) {
      if (id.charAt(i) < '0' || id.charAt(i) > '9') return false;
    }
    return true;
  }

  /**
   * Accepts either a local-style 39-digit id or a hyphenated 8-4-4-4-12 hex id in either letter
   * case.
   */
  private static boolean isValidServerReceiptId(String id) {
    return id != null && (id.matches("[0-9]{39}")
        || id.matches(
            "[A-Fa-f0-9]{8}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}-[A-Fa-f0-9]{12}"));
  }

  /**
   * Once per account, tops the inventory up to ten Rare skins and, if the gift was not yet claimed,
   * adds three random Epic skins, one Arcane skin and the gift balance. Returns false when nothing
   * was added.
   */
  static boolean claimPersonalGift(Context context) {
    initialize(context);
    SharedPreferences prefs = preferences(context);
    // The two flags are separate so an account that took the gift before the ten-item top-up
    // existed can still get the top-up once.
    boolean giftClaimed = prefs.getBoolean(PERSONAL_GIFT_CLAIMED_KEY, false);
    boolean rareTargetClaimed = prefs.getBoolean(PERSONAL_RARE_TARGET_CLAIMED_KEY, false);
    if (giftClaimed && rareTargetClaimed) return false;
    List<Item> inventory = load(context);
    int rareCount = 0;
    // Counts Rare items. Example: 7 such items give a top-up of 3; 12 give none.
    for (Item item : inventory) if (item.skin.rarity == DrobodropCatalog.RARE) rareCount++;
    List<DrobodropCatalog.Skin> topUp = rareTopUp(rareCount, RANDOM);
    for (DrobodropCatalog.Skin skin : topUp) inventory.add(Item.create(skin.id));
    long previousBalance = prefs.getLong(BALANCE_KEY, 0);
    // Returns true only if the top-up added at least one skin; the flag is set either way, so the
    // top-up is never offered again.
    if (giftClaimed) {
      // The gift was already claimed: only complete the ten-Rare top-up, balance stays untouched.
      boolean committed =
          prefs
              .edit()
              .putString(INVENTORY_KEY, encode(inventory))
              .putBoolean(PERSONAL_RARE_TARGET_CLAIMED_KEY, true)
              .commit();
      if (!committed)
        throw new IllegalStateException("Could not save personal rare inventory top-up");
      return topUp.size() > 0;
    }
    List<DrobodropCatalog.Skin> gift = new ArrayList<>();
    gift.addAll(DrobodropCatalog.randomOfRarity(DrobodropCatalog.EPIC, 3, RANDOM));
    gift.addAll(DrobodropCatalog.randomOfRarity(DrobodropCatalog.ARCANE, 1, RANDOM));
    for (DrobodropCatalog.Skin skin : gift) inventory.add(Item.create(skin.id));

    // Rejects a negative balance, or one within 2,500 of Long.MAX_VALUE, before adding, so the sum
    // cannot overflow.
    if (previousBalance < 0 || previousBalance > Long.MAX_VALUE - PERSONAL_GIFT_BALANCE_CENTS)
      throw new IllegalStateException("Drobodrop balance is invalid");
    long newBalance = previousBalance + PERSONAL_GIFT_BALANCE_CENTS;

    // Items, balance and both flags are saved in one commit.
    boolean committed =
        prefs
            .edit()
            .putString(INVENTORY_KEY, encode(inventory))
            .putLong(BALANCE_KEY, newBalance)
            .putBoolean(PERSONAL_GIFT_CLAIMED_KEY, true)
            .putBoolean(PERSONAL_RARE_TARGET_CLAIMED_KEY, true)
            .commit();
    if (!committed) throw new IllegalStateException("Could not save personal Drobodrop gift");
    return true;
  }

  /** Tops an existing account up to the promised ten-Rare minimum without disturbing other skins. */
  static List<DrobodropCatalog.Skin> rareTopUp(int currentRares, Random random) {
    // Asks the catalog for 10 minus the current count, never fewer than 0 Rare skins; an account
    // that already holds ten or more gets an empty list.
    return DrobodropCatalog.randomOfRarity(
        DrobodropCatalog.RARE, Math.max(0, 10 - currentRares), random);
  }

  /**
   * Instantly sells one owned item at its catalog price. The item leaves the inventory and the
   * money is credited in the same commit. Only sellable skins are accepted.
   */
  static long sellItem(Context context, String itemId) {
    initialize(context);
    SharedPreferences prefs = preferences(context);
    List<Item> inventory = load(context);
    Item item = findItem(inventory, itemId);
    if (item == null) throw new IllegalArgumentException("Drobodrop item no longer exists");
    DrobodropCatalog.Skin skin = item.skin;
    // Checked before the balance is read, so a skin that cannot be sold changes nothing.
    if (!DrobodropCatalog.isSellable(skin))
      throw new IllegalArgumentException(
          "Only Epic, Legendary, and Arcane Drobodrop skins can be sold");
    long previousBalance = prefs.getLong(BALANCE_KEY, 0);
    // Guards the addition against overflow. Example: a balance of 1,000 and a price of 750 give
    // 1,750, which is returned.
    if (previousBalance < 0 || previousBalance > Long.MAX_VALUE - skin.priceCents)
      throw new IllegalStateException("Drobodrop balance is invalid");
    long updatedBalance = previousBalance + skin.priceCents;
    inventory.remove(item);
    String previousInventory = prefs.getString(INVENTORY_KEY, "");
    boolean saved = prefs
        .edit()
        .putString(INVENTORY_KEY, encode(inventory))
        .putLong(BALANCE_KEY, updatedBalance)
        .commit();
    if (!saved) {
      prefs
          .edit()
          .putString(INVENTORY_KEY, previousInventory)
          .putLong(BALANCE_KEY, previousBalance)
          .apply();
      throw new IllegalStateException("Could not save Drobodrop sale");
    }
    return updatedBalance;
  }

  /**
   * Same as the four-argument form, but with no source tag on the new item.
   */
  static Item openCase(Context context, long priceCents, String preselectedSkinId) {
    return openCase(context, priceCents, preselectedSkinId, null);
  }

  static Item openCase(
      Context context, long priceCents, String preselectedSkinId, String source) {
    initialize(context);
    if (priceCents <= 0) {
      throw new IllegalArgumentException("Case price must be positive");
    }
    SharedPreferences prefs = preferences(context);
    // The check uses the stored balance, so equal values pass. Example: a balance of 1,000 and a
    // price of 300 leave 700 after a successful save.
    long balanceCents = prefs.getLong(BALANCE_KEY, 0);
    if (balanceCents < priceCents) {
      throw new IllegalStateException("Drobodrop balance is below the case price");
    }
    // The caller picks the skin; this method only checks that the catalog knows it and does no
    // drawing of its own.
    DrobodropCatalog.Skin skin = DrobodropCatalog.find(preselectedSkinId);
    if (skin == null) {
      throw new IllegalArgumentException("Unknown Drobodrop skin: " + preselectedSkinId);
    }
    List<Item> inventory = load(context);
    Item item = new Item(UUID.randomUUID().toString(), skin, source);
    inventory.add(item);
    String previousInventory = prefs.getString(INVENTORY_KEY, "");
    boolean saved =
        prefs
            .edit()
            .putString(INVENTORY_KEY, encode(inventory))
            .putLong(BALANCE_KEY, balanceCents - priceCents)
            .commit();
    if (!saved) {
      prefs
          .edit()
          .putString(INVENTORY_KEY, previousInventory)
          .putLong(BALANCE_KEY, balanceCents)
          .apply();
      throw new IllegalStateException("Could not save Drobodrop case opening");
    }
    return item;
  }

  /** Timestamp of the next daily Rare reward (7:00 Asia/Novosibirsk). */
  static long nextRewardAt(Context context) {
    initialize(context);
    return preferences(context).getLong(NEXT_REWARD_KEY, 0);
  }

  /**
   * Grants one random Rare daily reward at most. Returns the granted skin ids (empty when not yet
   * due), saved in one commit together with the next reward time.
   */
  static List<String> claimDueRewards(Context context) {
    initialize(context);
    SharedPreferences prefs = preferences(context);
    long now = System.currentTimeMillis();
    long next = prefs.getLong(NEXT_REWARD_KEY, 0);
    // initialize() always sets a positive time, so zero here means the stored schedule was removed
    // or damaged.
    if (next <= 0) {
      throw new IllegalStateException("Drobodrop reward schedule is missing");
    }
    // Returns an empty list before the due time, without loading the inventory.
    if (now < next) {
      return new ArrayList<>();
    }
    List<DrobodropCatalog.Skin> candidates = new ArrayList<>();
    // Draws from obtainable skins only, and only Rare ones.
    for (DrobodropCatalog.Skin candidate : DrobodropCatalog.obtainable()) {
      if (candidate.rarity == DrobodropCatalog.RARE) candidates.add(candidate);
    }
    if (candidates.isEmpty()) {
      throw new IllegalStateException("Drobodrop catalog has no Rare skins");
    }
    List<Item> inventory = load(context);
    List<String> granted = new ArrayList<>();
    // One skin per claim, however many days were missed, so missed days do not pile up.
    DrobodropCatalog.Skin skin = candidates.get(RANDOM.nextInt(candidates.size()));
    String id = skin.id;
    granted.add(id);
    inventory.add(Item.create(id));
    String previousInventory = prefs.getString(INVENTORY_KEY, "");
    boolean saved =
        prefs
            .edit()
            .putString(INVENTORY_KEY, encode(inventory))
            .putLong(NEXT_REWARD_KEY, nextRewardAfterClaim(now))
            .commit();
    if (!saved) {
      prefs
          .edit()
          .putString(INVENTORY_KEY, previousInventory)
          .putLong(NEXT_REWARD_KEY, next)
          .apply();
      throw new IllegalStateException("Could not save Drobodrop daily reward");
    }
    return granted;
  }

  /**
   * First 7:00 (Asia/Novosibirsk) strictly after the given instant: today if still upcoming,
   * otherwise tomorrow. {@link Calendar#after} is strict, so exactly 7:00:00.000 moves to the next
   * day.
   */
  private static long nextRewardTime(long nowMs) {
    // Both calendars use the reward zone, so setting HOUR_OF_DAY means 7 o'clock there.
    Calendar due = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_ID));
    due.setTimeInMillis(nowMs);
    Calendar base = (Calendar) due.clone();
    base.set(Calendar.HOUR_OF_DAY, 7);
    base.set(Calendar.MINUTE, 0);
    base.set(Calendar.SECOND, 0);
    base.set(Calendar.MILLISECOND, 0);
    // Example: 06:30 gives 07:00 the same day; 08:00 gives 07:00 the next day.
    if (!base.after(due)) base.add(Calendar.DAY_OF_YEAR, 1);
    return base.getTimeInMillis();
  }

  /** Next reward instant after a successful claim: 7:00 of the following day. */
  private static long nextRewardAfterClaim(long claimAtMs) {
    Calendar next = Calendar.getInstance(TimeZone.getTimeZone(TIME_ZONE_ID));
    next.setTimeInMillis(claimAtMs);
    // Adds a day first, then sets 7:00, so the result is always on the next calendar day in the
    // zone. Example: a claim at 23:50 or at 06:59 both give 07:00 the next day.
    next.add(Calendar.DAY_OF_YEAR, 1);
    next.set(Calendar.HOUR_OF_DAY, 7);
    next.set(Calendar.MINUTE, 0);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    return next.getTimeInMillis();
  }

  private static SharedPreferences preferences(Context context) {
    // Every method reads and writes this same file by name, which is how they share state.
    return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  static List<Item> decode(String encoded) {
    List<Item> items = new ArrayList<>();
    // Entries are comma-separated; an empty string gives one empty entry, which is skipped, so the
    // result is an empty list.
    String[] values = encoded.split(",");
    for (int index = 0; index < values.length; index++) {
      String entry = values[index];
      if (entry.isEmpty()) continue;
      String[] parts = entry.split(":", -1);
      // An entry without a colon is an older plain skin id; it gets a made-up id from its
      // position, such as legacy-3, which stays the same across loads.
      String itemId = parts.length >= 2 ? parts[0] : "legacy-" + index;
      String skinId = parts.length >= 2 ? parts[1] : entry;
      String source = parts.length >= 3 && !parts[2].isEmpty() ? parts[2] : null;
      DrobodropCatalog.Skin skin = DrobodropCatalog.find(skinId);
      // Entries whose skin is not in the catalog are dropped without an error, so they vanish at
      // the next save.
      if (skin != null) {
        items.add(new Item(itemId, skin, source));
      }
    }
    // Sorted by rarity, then price, both ascending. Callers get this order, not insertion order,
    // so a newly added item may appear anywhere.
    Collections.sort(
        items,
        (first, second) -> {
          int rarityOrder = Integer.compare(first.skin.rarity, second.skin.rarity);
          return rarityOrder != 0
              ? rarityOrder
              : Integer.compare(first.skin.priceCents, second.skin.priceCents);
        });
    return items;
  }

  /**
   * Writes id:skinId, adding :source only when a source is set; decode reads the same shape back.
   */
  static String encode(List<Item> items) {
    StringBuilder encoded = new StringBuilder();
    for (Item item : items) {
      if (encoded.length() > 0) encoded.append(',');
      encoded.append(item.id).append(':').append(item.skin.id);
      if (item.source != null && !item.source.isEmpty()) {
        encoded.append(':').append(item.source);
      }
    }
    return encoded.toString();
  }

  /**
   * An owned copy of a catalog skin; the id tells apart copies of the same skin and is what
   * findItem matches.
   */
  static final class Item {
    final String id;
    final DrobodropCatalog.Skin skin;
    /** Optional origin tag of the item; null when absent. */
    final String source;

    private Item(String id, DrobodropCatalog.Skin skin) {
      this(id, skin, null);
    }

    private Item(String id, DrobodropCatalog.Skin skin, String source) {
      this.id = id;
      this.skin = skin;
      this.source = source;
    }

    /**
     * Gives each new item a random UUID; throws for an unknown skin id, so a bad id never reaches
     * the stored inventory.
     */
    static Item create(String skinId) {
      DrobodropCatalog.Skin skin = DrobodropCatalog.find(skinId);
      if (skin == null) {
        throw new IllegalArgumentException("Unknown Drobodrop skin: " + skinId);
      }
      return new Item(UUID.randomUUID().toString(), skin, null);
    }
  }

  /** A snapshot of one balance-changing withdrawal. */
  static final class WithdrawalReceipt {
    /**
     * Local receipts use 39-digit ids from generateReceiptId; server ones keep the id from the
     * snapshot.
     */
    final String receiptId;
    final long amountCents;
    final long remainingBalanceCents;
    /**
     * Epoch milliseconds; server receipts are converted from seconds before they are stored here.
     */
    final long createdAtMillis;
    /** True for receipts taken from the server account snapshot. */
    final boolean serverManaged;

    WithdrawalReceipt(
        String receiptId,
        long amountCents,
        long remainingBalanceCents,
        long createdAtMillis) {
      this(receiptId, amountCents, remainingBalanceCents, createdAtMillis, false);
    }

    WithdrawalReceipt(
        String receiptId,
        long amountCents,
        long remainingBalanceCents,
        long createdAtMillis,
        boolean serverManaged) {
      this.receiptId = receiptId;
      this.amountCents = amountCents;
      this.remainingBalanceCents = remainingBalanceCents;
      this.createdAtMillis = createdAtMillis;
      this.serverManaged = serverManaged;
    }
  }

}
