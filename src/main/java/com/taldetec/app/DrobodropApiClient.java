/*
 * Talks to a JSON HTTP API for a game account and keeps the device's copy of that account in step
 * with the server's answers. Each public operation builds an optional JSON body and hands it to
 * request, which runs requestJson on the AsyncTask thread pool and reports back through a
 * Callback. Wrappers such as snapshotCallback and battleCallback pass the returned account to
 * DrobodropInventory before the caller sees it. The bearer token, installation id and registration
 * token live in shared preferences, and every authenticated call reads the token there, so
 * register or restore must have stored one first. readResponse turns any non-2xx status into an
 * IOException and forgets the token on 401.
 */
package com.taldetec.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DrobodropApiClient {
    /**
     * Result channel for request-based operations. For network calls it is invoked from
     * AsyncTask.onPostExecute on the main thread, while failures in building a request body are
     * reported synchronously on the calling thread.
     */
    interface Callback<T> {
        void onSuccess(T value);
        void onError(String message);
    }
    /**
     * Like Callback, but splits the upgrade result into the server's success flag and the account
     * object that has already been handed to DrobodropInventory.
     */
    interface UpgradeCallback {
        void onSuccess(boolean succeeded, JSONObject account);
        void onError(String message);
    }

    /**
     * Preference keys for the bearer token and the two locally generated identifiers; they share
     * the preferences file named by DrobodropInventory.PREFERENCES_NAME.
     */
    private static final String TOKEN_KEY = "drobodrop_server_token_v1";
    private static final String INSTALLATION_ID_KEY = "drobodrop_installation_id_v1";
    private static final String REGISTRATION_TOKEN_KEY = "drobodrop_registration_token_v1";
    /**
     * Milliseconds for HttpURLConnection: 15 seconds to connect and 30 seconds between reads.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private final Context context;
    private final String baseUrl;

    DrobodropApiClient(Context context) {
        this.context = context.getApplicationContext();
        // A system property overrides the build-time base URL. Trailing slashes are stripped
        // because every path here begins with "/", so a configured value ending in "//" still
        // yields a single slash when baseUrl and path are joined.
        String value = System.getProperty("taldetec.apiBaseUrl", BuildConfig.API_BASE_URL).trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        baseUrl = value;
    }

    boolean isConfigured() {
        // Plain http only to 127.0.0.1, where it never leaves this device.
        return baseUrl.startsWith("https://")
                || (baseUrl.startsWith("http://") && "127.0.0.1".equals(Uri.parse(baseUrl).getHost()));
    }
    /**
     * Just delegates to isConfigured; it adds no separate switch.
     */
    boolean isEnabled() {
        return isConfigured();
    }
    /**
     * An empty string is the stored default, so a missing key and an empty token both count as no
     * token.
     */
    boolean hasToken() { return !token().isEmpty(); }

    /**
     * commit writes synchronously. After clearing, the next register call generates a new
     * installation id and registration token, and authenticated calls fail until a new token is
     * saved.
     */
    void clearLocalInstallationIdentity() {
        preferences().edit()
                .remove(TOKEN_KEY)
                .remove(INSTALLATION_ID_KEY)
                .remove(REGISTRATION_TOKEN_KEY)
                .commit();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(DrobodropInventory.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
    private String token() { return preferences().getString(TOKEN_KEY, ""); }
    /**
     * commit returns false when the write fails; turning that into IOException makes the register
     * or restore callback report an error instead of the account seeming saved without a token.
     */
    private void saveToken(String value) throws IOException {
        if (!preferences().edit().putString(TOKEN_KEY, value).commit()) {
            throw new IOException("Could not save the account token on this device");
        }
    }

    /**
     * Reuses a stored value only if it is 36 characters of hex digits and dashes, the length of
     * UUID.toString(); anything else, including the empty default, is replaced by a fresh random
     * UUID. synchronized keeps two calls on the same client from storing different ids.
     */
    private synchronized String installationId() throws IOException {
        SharedPreferences preferences = preferences();
        String existing = preferences.getString(INSTALLATION_ID_KEY, "");
        if (existing.matches("[0-9a-fA-F-]{36}")) return existing;
        String created = UUID.randomUUID().toString();
        if (!preferences.edit().putString(INSTALLATION_ID_KEY, created).commit()) {
            throw new IOException("Could not save installation identity");
        }
        return created;
    }

    private synchronized String registrationToken() throws IOException {
        SharedPreferences preferences = preferences();
        String existing = preferences.getString(REGISTRATION_TOKEN_KEY, "");
        // 32 random bytes encoded URL-safe without padding give 43 characters, so a stored value
        // of at least 32 characters is treated as already generated and reused.
        if (existing.length() >= 32) return existing;
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String created = Base64.encodeToString(
                bytes,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        if (!preferences.edit().putString(REGISTRATION_TOKEN_KEY, created).commit()) {
            throw new IOException("Could not save account registration identity");
        }
        return created;
    }

    /**
     * Authenticated. A response without telegramLinked set to true is reported as an error and
     * never reaches DrobodropInventory, so local data is replaced only from linked accounts.
     */
    void synchronize(Callback<JSONObject> callback) {
        request("GET", "/v1/account", null, true, new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                try {
                    if (!response.optBoolean("telegramLinked", false)) {
                        callback.onError("Сначала подтвердите вход через Telegram.");
                        return;
                    }
                    DrobodropInventory.replaceWithServerSnapshot(context, response);
                    callback.onSuccess(response);
                } catch (Exception error) {
                    callback.onError("Сервер вернул некорректный инвентарь.");
                }
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Unauthenticated, since no token exists yet: it sends the registration token, installation
     * id, local balance and inventory so the server can seed the new account. The returned token
     * is saved before the unlinked snapshot is applied, so a failed save leaves local inventory
     * untouched.
     */
    void register(Callback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", registrationToken());
            body.put("installationId", installationId());
            body.put("initialBalanceCents", DrobodropInventory.balanceCents(context));
            body.put("initialInventory", DrobodropInventory.skinIdsForServerRegistration(context));
        } catch (Exception error) {
            callback.onError("Не удалось подготовить серверный аккаунт.");
            return;
        }
        request("POST", "/v1/accounts", body, false, new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                try {
                    saveToken(response.getString("token"));
                    JSONObject account = response.getJSONObject("account");
                    DrobodropInventory.replaceWithUnlinkedAccountSnapshot(context, account);
                    callback.onSuccess(account);
                } catch (Exception error) {
                    callback.onError("Не удалось сохранить новый аккаунт.");
                }
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Unlike register, the linked check runs before saveToken, so a token for an account not yet
     * linked to Telegram is never stored.
     */
    void restore(String code, Callback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
        } catch (Exception error) {
            callback.onError("Неверный код восстановления.");
            return;
        }
        request("POST", "/v1/accounts/restore", body, false, new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                try {
                    JSONObject account = response.getJSONObject("account");
                    if (!account.optBoolean("telegramLinked", false)) {
                        callback.onError("Этот аккаунт ещё не привязан к Telegram.");
                        return;
                    }
                    saveToken(response.getString("token"));
                    DrobodropInventory.replaceWithServerSnapshot(context, account);
                    callback.onSuccess(account);
                } catch (Exception error) {
                    callback.onError("Не удалось сохранить восстановленный аккаунт.");
                }
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Yields the server's deepLink string, or an empty string when the field is absent; the caller
     * must handle that empty case.
     */
    void createTelegramLink(Callback<String> callback) {
        request("POST", "/v1/account/link-code", new JSONObject(), true, new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                callback.onSuccess(response.optString("deepLink", ""));
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * claimDaily, sell, craft, setNickname and redeemPromo use snapshotCallback, treating the
     * whole response as the account snapshot.
     */
    void claimDaily(Callback<JSONObject> callback) {
        request("POST", "/v1/account/claim-daily", new JSONObject(), true, snapshotCallback(callback));
    }

    /**
     * getAdvent and claimAdvent hand the raw response to the caller without touching
     * DrobodropInventory.
     */
    void getAdvent(Callback<JSONObject> callback) {
        request("GET", "/v1/advent", null, true, callback);
    }

    void claimAdvent(Callback<JSONObject> callback) {
        request("POST", "/v1/advent/claim", new JSONObject(), true, callback);
    }

    /**
     * Uri.encode escapes the id so characters such as "/" or "?" stay inside one path segment; the
     * battle and upgrade paths do the same.
     */
    void sell(String inventoryItemId, Callback<JSONObject> callback) {
        request("POST", "/v1/inventory/" + Uri.encode(inventoryItemId) + "/sell", new JSONObject(), true, snapshotCallback(callback));
    }

    void craft(List<String> inventoryItemIds, Callback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        // JSONArray keeps list order; an empty list is sent as [] and left to the server to judge.
        try { body.put("itemIds", new JSONArray(inventoryItemIds)); }
        catch (Exception error) { callback.onError("Не удалось подготовить крафт."); return; }
        request("POST", "/v1/craft", body, true, snapshotCallback(callback));
    }

    /**
     * The id is sent both in the path and as itemId in the body. The account snapshot is applied
     * before success is read, so a response lacking a boolean success field reports an error after
     * DrobodropInventory has already received the account.
     */
    void upgrade(String stakeItemId, String targetSkinId, UpgradeCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("itemId", stakeItemId);
            body.put("targetSkinId", targetSkinId);
        } catch (Exception error) {
            callback.onError("Не удалось подготовить апгрейд.");
            return;
        }
        request("POST", "/v1/inventory/" + Uri.encode(stakeItemId) + "/upgrade", body, true,
                new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                try {
                    JSONObject account = response.getJSONObject("account");
                    DrobodropInventory.replaceWithServerSnapshot(context, account);
                    callback.onSuccess(response.getBoolean("success"), account);
                } catch (Exception error) {
                    callback.onError("Сервер вернул некорректный результат апгрейда.");
                }
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Convenience overload that opens a single case, with count 1.
     */
    void openCase(String caseId, Callback<JSONObject> callback) {
        openCase(caseId, 1, callback);
    }

    /**
     * The count is passed through unchecked; as in snapshotCallback, the whole response goes to
     * DrobodropInventory as the snapshot.
     */
    void openCase(String caseId, int count, Callback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        try { body.put("caseId", caseId); body.put("count", count); }
        catch (Exception error) { callback.onError("Не удалось подготовить открытие кейса."); return; }
        request("POST", "/v1/cases/open", body, true, new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                try {
                    DrobodropInventory.replaceWithServerSnapshot(context, response);
                    callback.onSuccess(response);
                } catch (Exception error) {
                    callback.onError("Сервер вернул некорректный результат открытия кейса.");
                }
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Battle responses nest the account under "account". Only that object goes to
     * DrobodropInventory, while the caller still receives the full response with its battle data.
     * A missing account field makes getJSONObject throw, which is reported as an error.
     */
    private Callback<JSONObject> battleCallback(Callback<JSONObject> callback) {
        return new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                try {
                    JSONObject account = response.getJSONObject("account");
                    DrobodropInventory.replaceWithServerSnapshot(context, account);
                    callback.onSuccess(response);
                } catch (Exception error) {
                    callback.onError("Сервер вернул некорректный инвентарь.");
                }
            }
            @Override public void onError(String message) { callback.onError(message); }
        };
    }

    void createBattle(String caseId, Callback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        try { body.put("caseId", caseId); }
        catch (Exception error) { callback.onError("Не удалось подготовить вызов на батл."); return; }
        request("POST", "/v1/battles", body, true, battleCallback(callback));
    }

    /**
     * listBattles and battleState are read-only and pass the response through without updating
     * local data.
     */
    void listBattles(Callback<JSONObject> callback) {
        request("GET", "/v1/battles", null, true, callback);
    }

    void setNickname(String nickname, Callback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        try { body.put("nickname", nickname); }
        catch (Exception error) { callback.onError("Не удалось подготовить смену ника."); return; }
        request("POST", "/v1/account/nickname", body, true, snapshotCallback(callback));
    }

    void cancelBattle(String battleId, Callback<JSONObject> callback) {
        request("POST", "/v1/battles/" + Uri.encode(battleId) + "/cancel", new JSONObject(), true, battleCallback(callback));
    }

    void acceptBattle(String battleId, Callback<JSONObject> callback) {
        request("POST", "/v1/battles/" + Uri.encode(battleId) + "/accept", new JSONObject(), true, battleCallback(callback));
    }

    void openBattle(String battleId, Callback<JSONObject> callback) {
        request("POST", "/v1/battles/" + Uri.encode(battleId) + "/open", new JSONObject(), true, battleCallback(callback));
    }

    void battleState(String battleId, Callback<JSONObject> callback) {
        request("GET", "/v1/battles/" + Uri.encode(battleId), null, true, callback);
    }

    void redeemPromo(String code, Callback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        try { body.put("code", code); } catch (Exception error) { callback.onError("Не удалось подготовить промокод."); return; }
        request("POST", "/v1/promo/redeem", body, true, snapshotCallback(callback));
    }

    /**
     * Unauthenticated, so cases can load before any account exists; a response without a "cases"
     * array is reported as an error.
     */
    void fetchCases(Callback<JSONArray> callback) {
        request("GET", "/v1/cases", null, false, new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                JSONArray cases = response.optJSONArray("cases");
                if (cases == null) { callback.onError("Сервер вернул некорректный список кейсов."); return; }
                callback.onSuccess(cases);
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Uses optJSONObject so a missing account is told apart from a failure to apply it: the latter
     * message tells the user the withdrawal itself was created.
     */
    void createWithdrawal(long amountCents, Callback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        try { body.put("amountCents", amountCents); }
        catch (Exception error) { callback.onError("Не удалось подготовить заявку."); return; }
        request("POST", "/v1/withdrawals", body, true, new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject account = response.optJSONObject("account");
                if (account == null) { callback.onError("Сервер вернул некорректную заявку."); return; }
                try {
                    DrobodropInventory.replaceWithServerSnapshot(context, account);
                    callback.onSuccess(response);
                } catch (Exception error) {
                    callback.onError("Заявка создана, но не удалось обновить данные аккаунта.");
                }
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Runs uploadPhoto on the thread pool. doInBackground returns null for success or a trimmed
     * error message, and onPostExecute on the main thread maps that to onSuccess or onError.
     */
    void uploadWithdrawalPhoto(String withdrawalId, Uri image, VoidCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override protected String doInBackground(Void... ignored) {
                try {
                    uploadPhoto(withdrawalId, image);
                    return null;
                } catch (Exception error) {
                    return safeMessage(error.getMessage());
                }
            }
            @Override protected void onPostExecute(String error) {
                if (error == null) callback.onSuccess();
                else callback.onError(error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callback with no result value, used only for the photo upload.
     */
    interface VoidCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * For endpoints whose top-level response is the account itself; any exception while applying
     * it becomes a generic invalid-inventory error.
     */
    private Callback<JSONObject> snapshotCallback(Callback<JSONObject> callback) {
        return new Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject response) {
                try {
                    DrobodropInventory.replaceWithServerSnapshot(context, response);
                    callback.onSuccess(response);
                } catch (Exception error) {
                    callback.onError("Сервер вернул некорректный инвентарь.");
                }
            }
            @Override public void onError(String message) { callback.onError(message); }
        };
    }

    /**
     * When the base URL fails isConfigured, onError fires immediately on the calling thread and no
     * task starts. Otherwise the exception from requestJson is captured in errorMessage on the
     * background thread and read in onPostExecute; AsyncTask makes that write visible to the main
     * thread.
     */
    private void request(String method, String path, JSONObject body, boolean authenticated,
                         Callback<JSONObject> callback) {
        if (!isConfigured()) { callback.onError("Настрой HTTPS-адрес API при сборке приложения."); return; }
        new AsyncTask<Void, Void, JSONObject>() {
            private String errorMessage;
            @Override protected JSONObject doInBackground(Void... ignored) {
                try {
                    return requestJson(method, path, body, authenticated);
                } catch (Exception error) {
                    errorMessage = safeMessage(error.getMessage());
                    return null;
                }
            }
            @Override protected void onPostExecute(JSONObject response) {
                // A null response means failure, because readResponse always returns a parsed
                // object on success; if errorMessage is also null, a generic unavailable message
                // is used.
                if (response != null) callback.onSuccess(response);
                else callback.onError(errorMessage == null ? "Сервер недоступен." : errorMessage);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The token check throws before any request is sent, so a missing token never reaches the
     * server.
     */
    private JSONObject requestJson(String method, String path, JSONObject body, boolean authenticated)
            throws Exception {
        HttpURLConnection connection = openConnection(path, method);
        try {
            connection.setRequestProperty("Accept", "application/json");
            if (authenticated) {
                String value = token();
                if (value.isEmpty()) throw new IOException("Сначала создай аккаунт или восстанови доступ через Telegram.");
                connection.setRequestProperty("Authorization", "Bearer " + value);
            }
            // A null body, as in the GET calls, sends no content. POSTs without data pass an empty
            // JSONObject, which is written as "{}" with a JSON content type.
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            return readResponse(connection);
        } finally {
            // disconnect in finally releases the connection whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    /**
     * Validation happens before any network use. The MIME type reported by the ContentResolver
     * must be one of three image types, and the file is read fully into memory with a cap of 8 *
     * 1024 * 1024 = 8,388,608 bytes, so an oversized image fails without opening a connection.
     */
    private void uploadPhoto(String withdrawalId, Uri image) throws Exception {
        String mime = context.getContentResolver().getType(image);
        if (!"image/jpeg".equals(mime) && !"image/png".equals(mime) && !"image/webp".equals(mime)) {
            throw new IOException("Выбери изображение JPEG, PNG или WebP.");
        }
        byte[] imageBytes;
        try (InputStream input = context.getContentResolver().openInputStream(image)) {
            if (input == null) throw new IOException("Не удалось открыть выбранный скриншот.");
            imageBytes = readBounded(input, 8 * 1024 * 1024);
        }
        // A random UUID with dashes removed adds 32 hex characters, so the boundary differs on
        // every upload.
        String boundary = "Taldetec" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = openConnection("/v1/withdrawals/" + Uri.encode(withdrawalId) + "/photo", "POST");
        try {
            String value = token();
            if (value.isEmpty()) throw new IOException("Сначала войди в серверный аккаунт.");
            connection.setRequestProperty("Authorization", "Bearer " + value);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                // One multipart part named "photo" with a fixed filename and the detected MIME
                // type; the closing boundary adds "--" to mark the end of the body.
                output.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; "
                        + "filename=\"receipt\"\r\nContent-Type: " + mime + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                output.write(imageBytes);
                output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The parsed body is discarded; the call matters only because readResponse throws on a
            // non-2xx status.
            readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only sets the method and timeouts; the connection is made later, when output or the response
     * is first requested.
     */
    private HttpURLConnection openConnection(String path, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        return connection;
    }

    /**
     * Statuses of 400 and above are read from the error stream, which can be null. An absent body
     * becomes empty and then parses as "{}". Responses are capped at 1,048,576 bytes.
     */
    private JSONObject readResponse(HttpURLConnection connection) throws Exception {
        int code = connection.getResponseCode();
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] bytes;
        if (stream == null) {
            bytes = new byte[0];
        } else {
            try (InputStream input = stream) { bytes = readBounded(input, 1024 * 1024); }
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        JSONObject json;
        try {
            json = new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (Exception error) {
            throw new IOException("Сервер вернул некорректный ответ.");
        }
        // Runs for any 401, including unauthenticated calls. After the token is removed, hasToken
        // turns false and later authenticated calls fail before sending.
        if (code == 401) {
            // The server rejected the token: forget it and mark the server account as inactive.
            preferences().edit()
                    .remove(TOKEN_KEY)
                    .putBoolean("drobodrop_server_account_active_v1", false)
                    .putBoolean("drobodrop_server_telegram_linked_v1", false)
                    .commit();
        }
        // Any status outside 200–299, 3xx included, becomes an IOException. Its message is the
        // server's "detail" field or, for a 503 without one, "Ошибка сервера (503).", cut to 220
        // characters.
        if (code < 200 || code >= 300) {
            throw new IOException(safeMessage(json.optString("detail", "Ошибка сервера (" + code + ").")));
        }
        return json;
    }

    /**
     * Fails as soon as the running total passes maximum. With maximum 1,048,576, a stream of
     * exactly that many bytes is returned, while one more byte throws before the final chunk is
     * copied.
     */
    private static byte[] readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > maximum) throw new IOException("Размер файла или ответа превышает допустимый предел.");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Null or blank messages become a generic connectivity hint; longer ones keep only their first
     * 220 characters, so a 300-character message is cut to 220.
     */
    private static String safeMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "Сервер недоступен. Проверь соединение и повтори попытку.";
        }
        return message.length() > 220 ? message.substring(0, 220) : message;
    }
}
