package com.taldetec.app;

import android.app.Application;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Runs each test against a fresh server stand-in; makes, links and restores accounts as a user would. */
public abstract class ServerTestCase {
    static final String PROMO_CODE = "WELCOME";
    static final ZoneId ZONE = ZoneId.of("Asia/Novosibirsk");

    final Application context = RuntimeEnvironment.getApplication();
    final DrobodropApiClient client = new DrobodropApiClient(context);
    DrobodropServerStub server;

    /** A started server with one promo code of 20 000 and an advent calendar open from yesterday to tomorrow. */
    static DrobodropServerStub newServer() throws IOException {
        LocalDate today = LocalDate.now(ZONE);
        DrobodropServerStub server = new DrobodropServerStub(
            Collections.singletonMap(PROMO_CODE, 20_000L), today.minusDays(1), today.plusDays(1));
        server.start();
        return server;
    }

    @Before
    public void startServer() throws IOException {
        server = newServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Registers this installation, confirms the bot's link and synchronizes; returns the account. */
    JSONObject registerAndLink() {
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

    void signOut() {
        DrobodropInventory.clearServerAccount(context);
        client.clearLocalInstallationIdentity();
    }

    /** Signs out and back in to a linked account with a restore code from the bot. */
    JSONObject switchTo(long userId) {
        signOut();
        Outcome<JSONObject> restored = new Outcome<>();
        client.restore(server.restoreCode(userId), restored);
        return restored.value();
    }
}
