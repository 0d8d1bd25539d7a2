/*
 * One object can stand in for any of the three client callback kinds. Each callback records its
 * result and sets done. value(), upgraded() and error() idle the main looper until done is set,
 * then assert which branch was taken. Tests also call idleUntil directly for conditions other than
 * a callback.
 */
package com.taldetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Records what a client callback answered; the main looper is idled until it has. */
final class Outcome<T> implements DrobodropApiClient.Callback<T>, DrobodropApiClient.UpgradeCallback,
        DrobodropApiClient.VoidCallback {
    private T value;
    private boolean upgraded;
    private String error;
    private boolean done;

    @Override public void onSuccess(T value) { this.value = value; done = true; }
    @Override public void onSuccess(boolean succeeded, JSONObject account) { upgraded = succeeded; done = true; }
    @Override public void onSuccess() { done = true; }
    @Override public void onError(String message) { error = message; done = true; }

    T value() {
        idleUntil(() -> done);
        if (error != null) throw new AssertionError("Unexpected error: " + error);
        return value;
    }

    boolean upgraded() {
        // value() waits and fails on an error. upgraded holds a result only when the two-argument
        // onSuccess was the one called.
        value();
        return upgraded;
    }

    String error() {
        idleUntil(() -> done);
        if (error == null) throw new AssertionError("Expected an error, got " + value);
        return error;
    }

    /**
     * Polls for up to 15 seconds. Each round idles the main looper so posted callbacks run, then
     * sleeps 5 ms so background work can progress. A timeout or an interrupt ends the wait as an
     * AssertionError.
     */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }
}
