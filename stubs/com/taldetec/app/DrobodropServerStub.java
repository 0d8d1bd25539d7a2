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
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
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

        Account(long userId, String installationId) {
            this.userId = userId;
            this.installationId = installationId;
        }
    }

    private static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> linkCodes = new HashMap<>();
    private final Map<String, Account> restoreCodes = new HashMap<>();
    /** Draws every random skin and outcome; a test may replace it to force one. */
    Random random = new Random();
    private HttpServer server;
    private String basePath;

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
            answer = route(exchange.getRequestMethod() + " " + path, body, exchange);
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

    private JSONObject route(String route, JSONObject body, HttpExchange exchange) throws Exception {
        switch (route) {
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

    private String randomRare() {
        return DrobodropCatalog.randomOfRarity(DrobodropCatalog.RARE, 1, random).get(0).id;
    }
}
