/*
 * Gives every Robolectric test here the booted app, its AppConfig prefs and the cloud server it
 * talks to. Each test gets its own shop id, so rows stored in the cloud by other tests never show
 * up in its queries. behindLicence writes the prefs that activation leaves. cloudDown and cloudUp
 * stop and restart the server, and restore restarts it if a test leaves it down. The ticket
 * helpers register through TicketDAO just as the app does, so they take the same cloud-or-local
 * path.
 */
package com.example.localapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidHost;
import standin.SupabaseStandIn;

/** Boots the host as Android does and keeps each test's shop apart in the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected SharedPreferences prefs;
    protected SupabaseStandIn cloud;
    protected String shop;
    /**
     * Set only by cloudDown and cleared by cloudUp, so restore restarts the server just when this
     * test left it stopped.
     */
    private boolean cloudDown;

    @Before
    public void boot() {
        app = AndroidHost.boot();
        cloud = AndroidHost.supabase();
        prefs = app.getSharedPreferences("AppConfig", 0);
        // System.nanoTime gives a fresh id_taller per test, so queries filtered by shop return
        // only this test's rows.
        shop = "T-" + System.nanoTime();
    }

    @After
    public void restore() throws Exception {
        // Drops any default handler installed during the test so that it cannot catch the next
        // test's exceptions.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (cloudDown) cloud.start();
    }

    /** The cloud can't be reached: connections are refused. */
    protected void cloudDown() {
        cloud.stop();
        cloudDown = true;
    }

    /** The state activation leaves: the licence id and a session token in prefs. */
    protected void behindLicence() {
        // A new session's access token is stored as the app's token. commit writes synchronously,
        // so the app reads both values as soon as the test continues.
        JsonObject session = cloud.newSession();
        prefs.edit().putString("id_taller_licencia", shop)
                .putString("supabase_token", session.get("access_token").getAsString()).commit();
    }

    protected void cloudUp() throws Exception {
        // The flag is cleared only after start returns, so if start throws, restore still tries to
        // bring the server back.
        cloud.start();
        cloudDown = false;
    }

    /** Registers a ticket through the app's DAO: its cloud id, or -2 when saved offline. */
    protected int ticket(String nombre, String telefono, double costo, double anticipo, String estado,
                         String fechaEntrega, boolean aviso) {
        // Device, unlock code, fault and work are fixed; the photo is null and isOffline is false,
        // so only the DAO's result decides where the row ends up.
        Ticket t = new Ticket(nombre, telefono, "Samsung", "Galaxy A10s", true, "1234", "NO CARGA",
                "CENTRO DE CARGA", costo, anticipo, estado, null, false, fechaEntrega, aviso);
        return new TicketDAO().registrarTicket(app, t);
    }

    protected int ticket(String nombre, double costo, double anticipo, String estado) {
        // A fixed phone number, no due date and no alert, for tests that only care about name,
        // money and state.
        return ticket(nombre, "55-1234-5678", costo, anticipo, estado, null, false);
    }

    protected static void settle() {
        AndroidHost.settle();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and it is settled before it
        // is returned, just as the other helpers settle after each action.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
