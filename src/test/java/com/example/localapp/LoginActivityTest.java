package com.example.localapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity launch() throws Exception {
        return (LoginActivity) AndroidHost.launch();
    }

    @Test
    public void termsEnableActivationAndShowTheContract() throws Exception {
        LoginActivity login = launch();
        Button activar = login.findViewById(R.id.btnActivar);
        CheckBox terminos = login.findViewById(R.id.cbTerminos);
        assertFalse(activar.isEnabled());
        terminos.performClick();
        assertTrue(activar.isEnabled());
        terminos.performClick();
        assertFalse(activar.isEnabled());

        login.findViewById(R.id.tvLeerTerminos).performClick();
        assertEquals("Términos de Servicio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void licenceCodeIsRequiredThenRefusedByTheLicenceServer() throws Exception {
        LoginActivity login = launch();
        EditText codigo = login.findViewById(R.id.etLicencia);
        Button activar = login.findViewById(R.id.btnActivar);
        login.findViewById(R.id.cbTerminos).performClick();

        activar.performClick();
        assertEquals("El código no puede estar vacío", codigo.getError().toString());

        codigo.setText("LIC-2026");
        activar.performClick();
        settle();
        assertNotEquals(null, prefs.getString("supabase_token", null));
        assertEquals("Código de licencia inválido o no encontrado.", ShadowToast.getTextOfLatestToast());
        assertTrue(activar.isEnabled());
        assertNull(prefs.getString("id_taller_licencia", null));
        assertFalse(login.isFinishing());
    }

    @Test
    public void freeTrialNeedsTheTermsAndIsRefused() throws Exception {
        LoginActivity login = launch();
        Button demo = login.findViewById(R.id.btnDemo);
        demo.performClick();
        assertEquals("Acepta los Términos y Condiciones primero", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.cbTerminos).performClick();
        demo.performClick();
        settle();
        assertTrue(ShadowToast.showedToast("Generando tu licencia de prueba..."));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Las pruebas gratuitas no están disponibles"));
        assertTrue(demo.isEnabled());
        assertTrue(((Button) login.findViewById(R.id.btnActivar)).isEnabled());
        assertNull(prefs.getString("id_taller_licencia", null));
    }

    @Test
    public void buyLicenceOpensTheStoreLink() throws Exception {
        launch().findViewById(R.id.tvComprarLicencia).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/licencias", store.getDataString());
    }

    @Test
    public void returningShopRenewsItsTokensAndOpensTheTicketScreen() throws Exception {
        JsonObject session = cloud.newSession();
        prefs.edit().putString("id_taller_licencia", shop)
                .putString("supabase_token", session.get("access_token").getAsString())
                .putString("supabase_refresh", session.get("refresh_token").getAsString()).commit();

        assertTrue(AndroidHost.launch() instanceof MainActivity);
        assertNotEquals(session.get("refresh_token").getAsString(), prefs.getString("supabase_refresh", null));
        assertNotEquals(session.get("access_token").getAsString(), prefs.getString("supabase_token", null));
    }

    @Test
    public void refusedRefreshOrCloudDownKeepsTheSavedTokenAndStillEnters() throws Exception {
        prefs.edit().putString("id_taller_licencia", shop).putString("supabase_token", "saved")
                .putString("supabase_refresh", "unknown").commit();

        assertTrue(AndroidHost.launch() instanceof MainActivity);
        assertEquals("saved", prefs.getString("supabase_token", null));
        cloudDown();
        assertTrue(AndroidHost.launch() instanceof MainActivity);
        assertEquals("saved", prefs.getString("supabase_token", null));
        assertEquals("unknown", prefs.getString("supabase_refresh", null));
    }

    @Test
    public void crashIsStoredAndShownOnceAtTheNextStart() throws Exception {
        launch();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        SecurityManager original = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("fallo de prueba"));
        } catch (SecurityException exit) {
            assertEquals("exit 2", exit.getMessage());
        } finally {
            System.setSecurityManager(original);
        }
        assertTrue(prefs.getString("CRASH_LOG", "").contains("IllegalStateException: fallo de prueba"));

        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Motivo del Crash (ProGuard)", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("fallo de prueba"));
        assertNull(prefs.getString("CRASH_LOG", null));
    }
}
