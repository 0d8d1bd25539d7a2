package com.taldetec.app;

import android.content.Context;

import java.io.IOException;
import java.util.Collections;

import org.json.JSONObject;

/** Makes, links, leaves and restores server accounts through the client, as a user would. */
final class ServerAccounts {
    static final String PROMO_CODE = "WELCOME";

    private ServerAccounts() {}

    static DrobodropServerStub startServer() throws IOException {
        DrobodropServerStub server = new DrobodropServerStub(Collections.singletonMap(PROMO_CODE, 20_000L));
        server.start();
        return server;
    }

    /** Registers this installation, confirms the bot's link and synchronizes; returns the account. */
    static JSONObject registerAndLink(Context context, DrobodropServerStub server) {
        DrobodropApiClient client = new DrobodropApiClient(context);
        Outcome<JSONObject> registered = new Outcome<>();
        client.register(registered);
        registered.value();
        Outcome<String> link = new Outcome<>();
        client.createTelegramLink(link);
        server.confirmLink(link.value());
        Outcome<JSONObject> synced = new Outcome<>();
        client.synchronize(synced);
        return synced.value();
    }

    static void signOut(Context context) {
        DrobodropInventory.clearServerAccount(context);
        new DrobodropApiClient(context).clearLocalInstallationIdentity();
    }

    /** Signs out and back in to a linked account with a restore code from the bot. */
    static JSONObject switchTo(Context context, DrobodropServerStub server, long userId) {
        signOut(context);
        Outcome<JSONObject> restored = new Outcome<>();
        new DrobodropApiClient(context).restore(server.restoreCode(userId), restored);
        return restored.value();
    }
}
