package com.example.localapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidHost;

public class MainActivityTest extends AppTestBase {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** The ticket screen, reached as a returning shop through the launcher. */
    private MainActivity main() throws Exception {
        behindLicence();
        return (MainActivity) AndroidHost.launch();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** Picks a dropdown entry as a tap on it does: the text, then the item listener. */
    static void pick(Activity a, int id, String item) {
        AutoCompleteTextView dropdown = a.findViewById(id);
        ListAdapter adapter = dropdown.getAdapter();
        ListView list = new ListView(a);
        list.setAdapter(adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(item)) {
                dropdown.setText(item, false);
                dropdown.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    private static void fill(Activity a, String nombre, String costo, String anticipo) {
        type(a, R.id.etNombre, nombre);
        type(a, R.id.etTelefono, "555 123 4567");
        pick(a, R.id.spMarca, "Samsung");
        pick(a, R.id.spModelo, "Galaxy A10s");
        pick(a, R.id.spTrabajo, "CAMBIO DE PANTALLA");
        type(a, R.id.etCosto, costo);
        type(a, R.id.etAnticipo, anticipo);
    }

    private static AlertDialog saveAndGetCopyPrompt(Activity a) {
        a.findViewById(R.id.btnGuardar).performClick();
        settle();
        AlertDialog copia = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Copia Cliente?", ((TextView) copia.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return copia;
    }

    private static void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    private List<Ticket> cloudTickets() {
        return new TicketDAO().obtenerTodos(app);
    }

    @Test
    public void newTicketIsSavedInTheCloudAndTheFormClearedKeepingTheCustomer() throws Exception {
        MainActivity main = main();
        fill(main, "juan perez", "500", "200");
        ((CheckBox) main.findViewById(R.id.cbMismoCliente)).setChecked(true);

        answer(saveAndGetCopyPrompt(main), DialogInterface.BUTTON_NEGATIVE);

        assertTrue(ShadowToast.showedToast("☁️ Guardado en Nube"));
        assertEquals("JUAN PEREZ", text(main, R.id.etNombre));
        assertEquals("555 123 4567", text(main, R.id.etTelefono));
        assertEquals("", text(main, R.id.spMarca));
        assertEquals("", text(main, R.id.etCosto));
        List<Ticket> tickets = cloudTickets();
        assertEquals(1, tickets.size());
        Ticket t = tickets.get(0);
        assertTrue(t.getId() > 0);
        assertFalse(t.isOffline());
        assertEquals("JUAN PEREZ", t.getNombre());
        assertEquals("Samsung Galaxy A10s CAMBIO DE PANTALLA", t.getMarca() + " " + t.getModelo() + " " + t.getTrabajo());
        assertEquals(300.0, t.getCosto() - t.getAnticipo(), 0.001);
        assertEquals("RECIBIDO", t.getEstado());
    }

    @Test
    public void ticketIsSavedOfflineWhenTheCloudCannotBeReached() throws Exception {
        MainActivity main = main();
        cloudDown();
        fill(main, "ana", "800", "");

        answer(saveAndGetCopyPrompt(main), DialogInterface.BUTTON_POSITIVE);

        assertTrue(ShadowToast.showedToast("💾 Guardado Offline"));
        assertEquals("", text(main, R.id.etNombre));
        SQLiteDatabase db = new AdminSQLite(app).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT cliente_nombre, costo_total, anticipo, pendiente_sync FROM reparaciones", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ANA", c.getString(0));
            assertEquals(800.0, c.getDouble(1), 0.001);
            assertEquals(0.0, c.getDouble(2), 0.001);
            assertEquals(1, c.getInt(3));
            assertFalse(c.moveToNext());
        }
    }

    @Test
    public void formRejectsMissingNameOrBrandAndBadNumbers() throws Exception {
        MainActivity main = main();
        fill(main, "", "500", "0");
        main.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Falta Nombre o Marca", ShadowToast.getTextOfLatestToast());

        type(main, R.id.etNombre, "luis");
        pick(main, R.id.spMarca, "OTRO");
        main.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Falta Nombre o Marca", ShadowToast.getTextOfLatestToast());

        pick(main, R.id.spMarca, "Xiaomi");
        type(main, R.id.etAnticipo, "1..5");
        main.findViewById(R.id.btnGuardar).performClick();
        settle();
        assertEquals("Números inválidos", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.btnGuardar).isEnabled());
        assertTrue(cloudTickets().isEmpty());
    }

    @Test
    public void dropdownsOfferOtherFieldsLearnTypedBrandsAndPickTheDeliveryDate() throws Exception {
        MainActivity main = main();
        pick(main, R.id.spMarca, "Motorola");
        assertEquals(View.GONE, main.findViewById(R.id.layoutMarcaManual).getVisibility());
        assertEquals("--- MOTO E ---", ((AutoCompleteTextView) main.findViewById(R.id.spModelo)).getAdapter().getItem(0));
        pick(main, R.id.spMarca, "OTRO");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMarcaManual).getVisibility());
        assertEquals("OTRO", text(main, R.id.spModelo));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutModeloManual).getVisibility());
        pick(main, R.id.spTrabajo, "OTRO");
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTrabajoManual).getVisibility());
        type(main, R.id.etNombre, "eva");
        type(main, R.id.etMarcaManual, "nokia");
        type(main, R.id.etModeloManual, "c20");
        type(main, R.id.etTrabajoManual, "software");

        main.findViewById(R.id.etFechaEntrega).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 9, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("20/10/2030", text(main, R.id.etFechaEntrega));
        answer(saveAndGetCopyPrompt(main), DialogInterface.BUTTON_NEGATIVE);

        Ticket t = cloudTickets().get(0);
        assertEquals("NOKIA C20 SOFTWARE", t.getMarca() + " " + t.getModelo() + " " + t.getTrabajo());
        assertEquals("2030-10-20", t.getFechaEntrega());
        assertEquals("NOKIA", prefs.getString("marcas_custom", ""));
        ListAdapter marcas = ((AutoCompleteTextView) AndroidHost.launch().findViewById(R.id.spMarca)).getAdapter();
        assertEquals("NOKIA", marcas.getItem(marcas.getCount() - 2));
        assertEquals("OTRO", marcas.getItem(marcas.getCount() - 1));
    }

    /** The camera launch among what the screen started for a result (permission prompts too). */
    private static ShadowActivity.IntentForResult cameraLaunch(MainActivity main) {
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) return r;
        }
        return null;
    }

    static void takePhoto(MainActivity main) throws Exception {
        main.findViewById(R.id.cardFoto).performClick();
        ShadowActivity.IntentForResult camera = cameraLaunch(main);
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(AndroidHost.PACKAGE + ".fileprovider", out.getAuthority());
        try (OutputStream os = main.getContentResolver().openOutputStream(out)) {
            ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", os);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle();
    }

    @Test
    public void photoIsTakenZoomedAndUploadedWithTheTicket() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = main();
        takePhoto(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnBorrarFoto).getVisibility());

        main.findViewById(R.id.cardFoto).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertNotNull(zoom.findViewById(R.id.photo_view));
        zoom.findViewById(R.id.btnClose).performClick();
        assertFalse(zoom.isShowing());

        fill(main, "rosa", "300", "300");
        answer(saveAndGetCopyPrompt(main), DialogInterface.BUTTON_NEGATIVE);
        String url = cloudTickets().get(0).getFotoUri();
        assertTrue(url, url.startsWith(System.getProperty("cloudinary.url") + "your-cloud-name/image/upload/"));
        BufferedImage uploaded = ImageIO.read(new URL(url));
        assertEquals(1280, uploaded.getWidth());
        assertEquals(960, uploaded.getHeight());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPlaceholder).getVisibility());
    }

    @Test
    public void photoIsBlockedOfflineAndDeletingItReopensTheCamera() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = main();
        takePhoto(main);
        main.findViewById(R.id.btnBorrarFoto).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutPlaceholder).getVisibility());
        main.findViewById(R.id.cardFoto).performClick();
        assertNotNull(cameraLaunch(main));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.cardFoto).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("⚠️ Modo Offline"));
        assertNull(cameraLaunch(main));
    }

    @Test
    public void subscriptionStatusShowsOfflineWhenTheLookupFailsOrTheNetworkIsLost() throws Exception {
        MainActivity main = main();
        assertEquals("", text(main, R.id.tvDiasRestantes));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(null);
        settle();
        assertEquals("Trabajando sin conexión (Offline)", text(main, R.id.tvDiasRestantes));

        cloudDown();
        MainActivity offline = (MainActivity) AndroidHost.launch();
        assertEquals("Trabajando sin conexión (Offline)", text(offline, R.id.tvDiasRestantes));
        assertFalse(offline.isFinishing());
    }

    @Test
    public void sevenDaysWithoutALicenceCheckLockSaving() throws Exception {
        behindLicence();
        prefs.edit().putLong("ultima_validacion_nube", System.currentTimeMillis() - 7 * DAY).commit();
        Button guardar = AndroidHost.launch().findViewById(R.id.btnGuardar);
        assertFalse(guardar.isEnabled());
        assertEquals(0.5f, guardar.getAlpha(), 0.001);

        prefs.edit().putLong("ultima_validacion_nube", System.currentTimeMillis() - 7 * DAY + 60 * 60 * 1000L).commit();
        assertTrue(AndroidHost.launch().findViewById(R.id.btnGuardar).isEnabled());
    }

    @Test
    public void alertsEngineIsScheduledAsUniquePeriodicWork() throws Exception {
        WorkManager.getInstance(app).cancelUniqueWork("MotorAlertasTickets").getResult().get();
        main();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MotorAlertasTickets").get();
        assertFalse(work.get(work.size() - 1).getState().isFinished());
    }

    @Test
    public void historyButtonOpensTheHistory() throws Exception {
        main().findViewById(R.id.btnVerHistorial).performClick();
        assertEquals(HistorialActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
