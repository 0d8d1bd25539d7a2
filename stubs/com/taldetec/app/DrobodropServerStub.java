/*
 * Stand-in for the app's backend server and its Telegram bot, not the real ones: a plain
 * in-memory HTTP+JSON server on 127.0.0.1 that answers the paths DrobodropApiClient calls, at the
 * address of the taldetec.apiBaseUrl property, computing each answer from the request and its own
 * state, with skins and prices from DrobodropCatalog. Errors are a 4xx code with {"detail": ...}.
 * The bot's buttons are the methods confirmLink and restoreCode, which a test calls.
 */
package com.taldetec.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DrobodropServerStub {
    private static final ZoneId ZONE = ZoneId.of("Asia/Novosibirsk");
    private static final String BOT_LINK = "https://t.me/drobodrop_stub_bot?start=";

    private static final class Account {
        final long userId;
        final String installationId;
        String token;
        boolean telegramLinked;
        long balanceCents;
        long nextRewardAt = System.currentTimeMillis();
        final List<JSONObject> items = new ArrayList<>();
        final List<JSONObject> withdrawals = new ArrayList<>();
        final Set<String> promoCodesUsed = new HashSet<>();
        final Set<LocalDate> adventDaysClaimed = new TreeSet<>();
        String nickname;

        Account(long userId, String installationId) {
            this.userId = userId;
            this.installationId = installationId;
            nickname = "Игрок " + userId;
        }
    }

    private static final class Case {
        final String id;
        final long priceCents;
        final List<String> skinIds = new ArrayList<>();

        Case(String id, long priceCents, Integer... rarities) {
            this.id = id;
            this.priceCents = priceCents;
            for (DrobodropCatalog.Skin skin : DrobodropCatalog.obtainable()) {
                if (Arrays.asList(rarities).contains(skin.rarity)) skinIds.add(skin.id);
            }
        }
    }

    private static final List<Case> CASES = Arrays.asList(
            new Case("starter", 150, DrobodropCatalog.RARE),
            new Case("epic", 1_500, DrobodropCatalog.EPIC),
            new Case("legendary", 6_000, DrobodropCatalog.LEGENDARY),
            new Case("arcane", 15_000, DrobodropCatalog.ARCANE),
            new Case("newyear", 3_000, DrobodropCatalog.RARE, DrobodropCatalog.EPIC, DrobodropCatalog.LEGENDARY));

    private static final class Battle {
        final String id = UUID.randomUUID().toString();
        final Case box;
        final Account creator;
        Account opponent;
        Account winner;
        String status = "waiting";
        String creatorDrop;
        String opponentDrop;

        Battle(Case box, Account creator) {
            this.box = box;
            this.creator = creator;
        }
    }

    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private final Map<String, Long> promoCodes;
    private final LocalDate adventFirstDay;
    private final LocalDate adventLastDay;
    private final Map<String, Battle> battles = new LinkedHashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> linkCodes = new HashMap<>();
    private final Map<String, Account> restoreCodes = new HashMap<>();
    /** Draws every random skin and outcome; a test may replace it to force one. */
    Random random = new Random();
    /** Each withdrawal photo's type and bytes, by withdrawal id. */
    final Map<String, String> photoTypes = new HashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();
    private HttpServer server;
    private String basePath;

    /**
     * promoCodes: each code and the cents it credits, once per account; the advent calendar is
     * open from its first to its last day, in the reward zone.
     */
    DrobodropServerStub(Map<String, Long> promoCodes, LocalDate adventFirstDay, LocalDate adventLastDay) {
        this.promoCodes = promoCodes;
        this.adventFirstDay = adventFirstDay;
        this.adventLastDay = adventLastDay;
    }

    void start() throws IOException {
        URI base = URI.create(System.getProperty("taldetec.apiBaseUrl"));
        basePath = base.getPath();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext(basePath.isEmpty() ? "/" : basePath, this::handle);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    /** The bot's part: the user opened the deep link and pressed confirm. */
    synchronized void confirmLink(String deepLink) {
        Account account = linkCodes.remove(deepLink.substring(BOT_LINK.length()));
        if (account == null) throw new IllegalArgumentException("Unknown link code");
        account.telegramLinked = true;
    }

    /** The bot's part: a one-time restore code for a linked account. */
    synchronized String restoreCode(long userId) {
        for (Account account : accounts) {
            if (account.userId == userId && account.telegramLinked) return newCode(restoreCodes, account);
        }
        throw new IllegalArgumentException("No linked account " + userId);
    }

    synchronized List<JSONObject> accounts() throws Exception {
        List<JSONObject> snapshots = new ArrayList<>();
        for (Account account : accounts) snapshots.add(snapshot(account));
        return snapshots;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            JSONObject body = type.startsWith("application/json")
                    ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
            String path = exchange.getRequestURI().getPath().substring(basePath.length());
            String route = exchange.getRequestMethod() + " "
                    + path.replaceFirst("^/v1/(inventory|withdrawals|battles)/[^/]+", "/v1/$1/{id}");
            String[] segments = path.split("/");
            answer = route(route, segments.length > 3 ? segments[3] : "", body, exchange, new String(raw, StandardCharsets.ISO_8859_1));
        } catch (Failure failure) {
            code = failure.code;
            answer = detail(failure.getMessage());
        } catch (Exception error) {
            code = 400;
            answer = detail("Некорректный запрос.");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    private static JSONObject detail(String message) {
        try { return new JSONObject().put("detail", message); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }

    private JSONObject route(String route, String id, JSONObject body, HttpExchange exchange, String raw)
            throws Exception {
        switch (route) {
            case "GET /v1/cases": {
                JSONArray cases = new JSONArray();
                for (Case box : CASES) {
                    cases.put(new JSONObject().put("id", box.id).put("priceCents", box.priceCents)
                            .put("skinIds", new JSONArray(box.skinIds)));
                }
                return new JSONObject().put("cases", cases);
            }
            case "POST /v1/accounts": return register(body);
            case "POST /v1/accounts/restore": {
                Account account = restoreCodes.remove(body.optString("code"));
                if (account == null) throw new Failure(400, "Неверный или уже использованный код восстановления.");
                return issueToken(account);
            }
        }
        Account account = authenticate(exchange);
        switch (route) {
            case "GET /v1/account": return snapshot(account);
            case "POST /v1/account/link-code": return new JSONObject().put("deepLink", BOT_LINK + newCode(linkCodes, account));
            case "POST /v1/account/claim-daily": return claimDaily(account);
            case "POST /v1/cases/open": return openCase(account, body);
            case "POST /v1/inventory/{id}/sell": {
                JSONObject item = item(account, id);
                DrobodropCatalog.Skin skin = DrobodropCatalog.find(item.getString("skinId"));
                if (!DrobodropCatalog.isSellable(skin)) {
                    throw new Failure(400, "Продавать можно только скины Epic, Legendary и Arcane.");
                }
                account.items.remove(item);
                account.balanceCents += skin.priceCents;
                return snapshot(account);
            }
            case "POST /v1/craft": return craft(account, body);
            case "POST /v1/inventory/{id}/upgrade": {
                JSONObject stake = item(account, id);
                DrobodropCatalog.Skin stakeSkin = DrobodropCatalog.find(stake.getString("skinId"));
                DrobodropCatalog.Skin target = DrobodropCatalog.find(body.optString("targetSkinId"));
                if (!DrobodropCatalog.isEligibleTarget(stakeSkin, target)) {
                    throw new Failure(400, "Этот скин нельзя выбрать целью апгрейда.");
                }
                boolean success = random.nextDouble() < DrobodropCatalog.successChance(stakeSkin, target);
                account.items.remove(stake);
                if (success) addItem(account, target.id, "upgrade");
                return new JSONObject().put("success", success).put("account", snapshot(account));
            }
            case "POST /v1/promo/redeem": {
                Long amount = promoCodes.get(body.optString("code"));
                if (amount == null) throw new Failure(400, "Такого промокода нет.");
                if (!account.promoCodesUsed.add(body.optString("code"))) {
                    throw new Failure(400, "Этот промокод уже использован.");
                }
                account.balanceCents += amount;
                return snapshot(account);
            }
            case "POST /v1/withdrawals": return withdraw(account, body);
            case "POST /v1/withdrawals/{id}/photo": {
                uploadPhoto(account, id, exchange.getRequestHeaders().getFirst("Content-Type"), raw);
                return new JSONObject();
            }
            case "POST /v1/battles": {
                Battle battle = new Battle(findCase(body.optString("caseId")), account);
                charge(account, battle.box.priceCents);
                battles.put(battle.id, battle);
                return battleAnswer(battle, account);
            }
            case "GET /v1/battles": {
                JSONArray list = new JSONArray();
                for (Battle battle : battles.values()) {
                    if (battle.status.equals("waiting") || battle.creator == account || battle.opponent == account) {
                        list.put(battleJson(battle));
                    }
                }
                return new JSONObject().put("battles", list);
            }
            case "GET /v1/battles/{id}": return new JSONObject().put("battle", battleJson(battle(id)));
            case "POST /v1/battles/{id}/accept": {
                Battle battle = battle(id);
                if (battle.creator == account) throw new Failure(400, "Нельзя принять свой же батл.");
                if (!battle.status.equals("waiting")) throw new Failure(400, "Батл уже начат или отменён.");
                charge(account, battle.box.priceCents);
                battle.opponent = account;
                battle.status = "active";
                return battleAnswer(battle, account);
            }
            case "POST /v1/battles/{id}/open": return openBattle(battle(id), account);
            case "POST /v1/battles/{id}/cancel": {
                Battle battle = battle(id);
                if (battle.creator != account) throw new Failure(403, "Отменить батл может только его создатель.");
                if (!battle.status.equals("waiting")) throw new Failure(400, "Батл уже начат или отменён.");
                account.balanceCents += battle.box.priceCents;
                battle.status = "cancelled";
                return battleAnswer(battle, account);
            }
            case "POST /v1/account/nickname": {
                String nickname = body.optString("nickname").trim();
                if (nickname.length() < 3 || nickname.length() > 16) {
                    throw new Failure(400, "Ник должен быть от 3 до 16 символов.");
                }
                account.nickname = nickname;
                return snapshot(account);
            }
            case "GET /v1/advent": return advent(account);
            case "POST /v1/advent/claim": {
                LocalDate today = LocalDate.now(ZONE);
                if (!adventStatus(today).equals("active")) {
                    throw new Failure(400, "Адвент-календарь сейчас закрыт.");
                }
                if (!account.adventDaysClaimed.add(today)) throw new Failure(400, "Сегодняшний подарок уже получен.");
                String skinId = addItem(account, randomRare(), "advent").getString("skinId");
                return advent(account).put("skinId", skinId);
            }
            default: throw new Failure(404, "Неизвестный запрос.");
        }
    }

    private Account authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        for (Account account : accounts) {
            if (account.token != null && ("Bearer " + account.token).equals(header)) return account;
        }
        throw new Failure(401, "Сессия устарела. Войди в аккаунт заново.");
    }

    private static String newCode(Map<String, Account> codes, Account account) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, account);
        return code;
    }

    private JSONObject register(JSONObject body) throws Exception {
        if (body.optString("token").isEmpty() || body.optString("installationId").isEmpty()) {
            throw new Failure(400, "Не хватает данных для регистрации.");
        }
        Account account = new Account(accounts.size() + 1, body.getString("installationId"));
        account.balanceCents = body.getLong("initialBalanceCents");
        if (account.balanceCents < 0) throw new Failure(400, "Баланс не может быть отрицательным.");
        JSONArray skinIds = body.getJSONArray("initialInventory");
        for (int index = 0; index < skinIds.length(); index++) {
            if (DrobodropCatalog.find(skinIds.getString(index)) == null) {
                throw new Failure(400, "Неизвестный скин: " + skinIds.getString(index));
            }
            addItem(account, skinIds.getString(index), null);
        }
        accounts.add(account);
        return issueToken(account);
    }

    private JSONObject issueToken(Account account) throws Exception {
        account.token = UUID.randomUUID().toString().replace("-", "");
        return new JSONObject().put("token", account.token).put("account", snapshot(account));
    }

    private JSONObject snapshot(Account account) throws Exception {
        return new JSONObject()
                .put("userId", account.userId)
                .put("telegramLinked", account.telegramLinked)
                .put("nickname", account.nickname)
                .put("balanceCents", account.balanceCents)
                .put("inventory", new JSONArray(account.items))
                .put("withdrawals", new JSONArray(account.withdrawals))
                .put("nextRewardAt", account.nextRewardAt / 1_000L);
    }

    private JSONObject addItem(Account account, String skinId, String source) throws Exception {
        JSONObject item = new JSONObject().put("id", UUID.randomUUID().toString()).put("skinId", skinId);
        if (source != null) item.put("source", source);
        account.items.add(item);
        return item;
    }

    /** One random obtainable Rare once the reward time has passed, then 7:00 of the next day. */
    private JSONObject claimDaily(Account account) throws Exception {
        long now = System.currentTimeMillis();
        JSONArray skinIds = new JSONArray();
        if (now >= account.nextRewardAt) {
            skinIds.put(addItem(account, randomRare(), "daily").getString("skinId"));
            account.nextRewardAt = Instant.ofEpochMilli(now).atZone(ZONE).toLocalDate().plusDays(1)
                    .atTime(7, 0).atZone(ZONE).toInstant().toEpochMilli();
        }
        return snapshot(account).put("dailyRewardsAdded", skinIds.length()).put("dailyRewardSkinIds", skinIds);
    }

    private JSONObject item(Account account, String itemId) {
        for (JSONObject item : account.items) if (item.optString("id").equals(itemId)) return item;
        throw new Failure(400, "Предмет не найден в инвентаре.");
    }

    private static Case findCase(String caseId) {
        for (Case box : CASES) if (box.id.equals(caseId)) return box;
        throw new Failure(400, "Кейс не найден.");
    }

    private static void charge(Account account, long cents) {
        if (account.balanceCents < cents) throw new Failure(400, "Недостаточно средств на балансе.");
        account.balanceCents -= cents;
    }

    private String draw(Case box) {
        return box.skinIds.get(random.nextInt(box.skinIds.size()));
    }

    private JSONObject openCase(Account account, JSONObject body) throws Exception {
        Case box = findCase(body.optString("caseId"));
        int count = body.optInt("count", 0);
        if (count < 1) throw new Failure(400, "Нужно открыть хотя бы один кейс.");
        charge(account, box.priceCents * count);
        JSONArray items = new JSONArray();
        for (int index = 0; index < count; index++) items.put(addItem(account, draw(box), "case"));
        return snapshot(account).put("items", items);
    }

    /** At least two distinct items of one rarity below Arcane give one skin of the next rarity. */
    private JSONObject craft(Account account, JSONObject body) throws Exception {
        JSONArray itemIds = body.getJSONArray("itemIds");
        Set<JSONObject> used = new LinkedHashSet<>();
        for (int index = 0; index < itemIds.length(); index++) used.add(item(account, itemIds.getString(index)));
        if (used.size() < 2) throw new Failure(400, "Для крафта нужны хотя бы два предмета.");
        Set<Integer> rarities = new HashSet<>();
        for (JSONObject item : used) rarities.add(DrobodropCatalog.find(item.getString("skinId")).rarity);
        int rarity = rarities.iterator().next();
        if (rarities.size() > 1 || rarity >= DrobodropCatalog.ARCANE) {
            throw new Failure(400, "Для крафта нужны предметы одной редкости ниже Arcane.");
        }
        account.items.removeAll(used);
        addItem(account, DrobodropCatalog.randomOfRarity(rarity + 1, 1, random).get(0).id, "craft");
        return snapshot(account);
    }

    /** The local withdrawal rules: a positive amount, a balance of at least 10 000, not over it. */
    private JSONObject withdraw(Account account, JSONObject body) throws Exception {
        long amount = body.optLong("amountCents", 0);
        if (amount <= 0) throw new Failure(400, "Сумма вывода должна быть больше нуля.");
        if (account.balanceCents < 10_000L) throw new Failure(400, "Вывод доступен от 100 на балансе.");
        if (amount > account.balanceCents) throw new Failure(400, "Сумма вывода больше баланса.");
        account.balanceCents -= amount;
        JSONObject withdrawal = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("amount_cents", amount)
                .put("created_at", System.currentTimeMillis() / 1_000L);
        account.withdrawals.add(0, withdrawal);
        return new JSONObject().put("withdrawal", withdrawal).put("account", snapshot(account));
    }

    /** Keeps the type and bytes of the multipart field "photo" with the account's withdrawal. */
    private void uploadPhoto(Account account, String withdrawalId, String contentType, String raw) {
        boolean owned = false;
        for (JSONObject withdrawal : account.withdrawals) owned |= withdrawal.optString("id").equals(withdrawalId);
        if (!owned) throw new Failure(404, "Заявка не найдена.");
        int part = raw.indexOf("name=\"photo\"");
        if (contentType == null || !contentType.contains("boundary=") || part < 0) {
            throw new Failure(400, "Прикрепи скриншот в поле photo.");
        }
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = raw.indexOf("\r\n\r\n", part) + 4;
        String headers = raw.substring(part, start);
        int type = headers.indexOf("Content-Type:");
        photoTypes.put(withdrawalId, type < 0 ? "" : headers.substring(type + 13, headers.indexOf("\r\n", type)).trim());
        photos.put(withdrawalId, raw.substring(start, raw.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
    }

    private Battle battle(String battleId) {
        Battle battle = battles.get(battleId);
        if (battle == null) throw new Failure(404, "Батл не найден.");
        return battle;
    }

    private JSONObject battleAnswer(Battle battle, Account account) throws Exception {
        return new JSONObject().put("battle", battleJson(battle)).put("account", snapshot(account));
    }

    private static JSONObject battleJson(Battle battle) throws Exception {
        JSONObject json = new JSONObject()
                .put("id", battle.id)
                .put("caseId", battle.box.id)
                .put("priceCents", battle.box.priceCents)
                .put("status", battle.status)
                .put("creator", side(battle.creator, battle.creatorDrop));
        if (battle.opponent != null) json.put("opponent", side(battle.opponent, battle.opponentDrop));
        if (battle.winner != null) json.put("winnerUserId", battle.winner.userId);
        return json;
    }

    private static JSONObject side(Account account, String drop) throws Exception {
        return new JSONObject().put("userId", account.userId).put("nickname", account.nickname).putOpt("drop", drop);
    }

    /** Each side opens once; then the dearer drop takes both skins, and equal prices keep their own. */
    private JSONObject openBattle(Battle battle, Account account) throws Exception {
        if (!battle.status.equals("active")) throw new Failure(400, "Батл ещё не начат или уже завершён.");
        if (account != battle.creator && account != battle.opponent) throw new Failure(403, "Ты не участник этого батла.");
        if ((account == battle.creator ? battle.creatorDrop : battle.opponentDrop) != null) {
            throw new Failure(400, "Ты уже открыл свой кейс.");
        }
        if (account == battle.creator) battle.creatorDrop = draw(battle.box);
        else battle.opponentDrop = draw(battle.box);
        if (battle.creatorDrop != null && battle.opponentDrop != null) {
            int creatorPrice = DrobodropCatalog.find(battle.creatorDrop).priceCents;
            int opponentPrice = DrobodropCatalog.find(battle.opponentDrop).priceCents;
            if (creatorPrice != opponentPrice) battle.winner = creatorPrice > opponentPrice ? battle.creator : battle.opponent;
            addItem(battle.winner == null ? battle.creator : battle.winner, battle.creatorDrop, "battle");
            addItem(battle.winner == null ? battle.opponent : battle.winner, battle.opponentDrop, "battle");
            battle.status = "finished";
        }
        return battleAnswer(battle, account);
    }

    private String adventStatus(LocalDate today) {
        return today.isBefore(adventFirstDay) ? "upcoming" : today.isAfter(adventLastDay) ? "ended" : "active";
    }

    /** The calendar as this account sees it today. */
    private JSONObject advent(Account account) throws Exception {
        LocalDate today = LocalDate.now(ZONE);
        String status = adventStatus(today);
        JSONArray claimed = new JSONArray();
        for (LocalDate day : account.adventDaysClaimed) claimed.put(ChronoUnit.DAYS.between(adventFirstDay, day) + 1);
        return new JSONObject()
                .put("status", status)
                .put("firstDay", adventFirstDay.toString())
                .put("lastDay", adventLastDay.toString())
                .put("day", status.equals("active") ? ChronoUnit.DAYS.between(adventFirstDay, today) + 1 : 0)
                .put("claimedDays", claimed)
                .put("claimedToday", account.adventDaysClaimed.contains(today));
    }

    private String randomRare() {
        return DrobodropCatalog.randomOfRarity(DrobodropCatalog.RARE, 1, random).get(0).id;
    }
}
