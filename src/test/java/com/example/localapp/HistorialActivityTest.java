/*
 * Drives HistorialActivity, its TicketAdapter rows, row menus and dialogs, and the MainActivity
 * editor it opens. Each test registers tickets through the base helpers; some are registered with
 * the cloud stopped so they land in the local table. The test then opens the list and checks both
 * the screen and what TicketDAO.obtenerTodos reads back. The row helper runs a measure and layout
 * pass by hand, because rows exist only after one. menu and press settle after each tap, so work
 * queued on the main thread has run before the asserts.
 */
package com.example.localapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class HistorialActivityTest extends AppTestBase {

    private HistorialActivity historial() {
        return start(HistorialActivity.class, new Intent(app, HistorialActivity.class));
    }

    private static RecyclerView list(HistorialActivity h) {
        return h.findViewById(R.id.recyclerTickets);
    }

    /** The row on screen at a position, after the list is laid out. */
    static View row(RecyclerView rv, int position) {
        // An exact 1080 by 5000 pass creates row views for every position; 5000 is tall enough for
        // the few rows any test here adds.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        // Returns null for a position that has no laid-out row.
        return rv.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row, then the entry of its menu whose title holds the given words. */
    static void menu(View row, String entry) {
        // A tap opens the row's popup. Its entries are matched by substring and the listener is
        // called directly. If no entry matches, an AssertionError naming the entry is thrown.
        row.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.getItem(i);
            if (item.getTitle().toString().contains(entry)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                settle();
                return;
            }
        }
        throw new AssertionError(entry);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        settle();
    }

    private Ticket cloudRow(int id) {
        // Local rows are skipped so that only a cloud row can match the id.
        for (Ticket t : new TicketDAO().obtenerTodos(app)) if (!t.isOffline() && t.getId() == id) return t;
        return null;
    }

    @Test
    public void listShowsPendingTicketsFirstAndFiltersAndSearches() throws Exception {
        behindLicence();
        // With no tickets, the empty label shows and the sync button is hidden because nothing is
        // waiting to upload.
        HistorialActivity empty = historial();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.txtSinDatos).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.btnSyncAll).getVisibility());

        ticket("CARLOS", 500, 100, "RECIBIDO");
        ticket("DIANA", 300, 300, "LISTO");
        cloudDown();
        // With the cloud stopped, ELENA is kept locally and the DAO reports -2.
        assertEquals(-2, ticket("ELENA", 200, 0, "RECIBIDO"));
        cloudUp();

        HistorialActivity h = historial();
        RecyclerView rv = list(h);
        // The default filter leaves out DIANA's LISTO ticket, and the local row ELENA is listed
        // before the cloud row CARLOS.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("ELENA", text(row(rv, 0), R.id.txtNombreTicket));
        assertEquals("CARLOS", text(row(rv, 1), R.id.txtNombreTicket));
        assertEquals(View.VISIBLE, h.findViewById(R.id.btnSyncAll).getVisibility());

        h.findViewById(R.id.btnFiltroEstado).performClick();
        ShadowAlertDialog filtro = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("TODOS", filtro.getItems()[0].toString());
        filtro.clickOnItem(0);
        settle();
        assertEquals(3, list(h).getAdapter().getItemCount());

        ((EditText) h.findViewById(R.id.etBuscar)).setText("xiaomi");
        assertEquals(View.VISIBLE, h.findViewById(R.id.txtSinDatos).getVisibility());
        ((EditText) h.findViewById(R.id.etBuscar)).setText("dia");
        assertEquals(1, list(h).getAdapter().getItemCount());
        assertEquals("DIANA", text(row(list(h), 0), R.id.txtNombreTicket));
    }

    @Test
    public void syncUploadsPendingTicketsOnlyWhenTheCloudAcceptsThem() throws Exception {
        behindLicence();
        cloudDown();
        // Both tickets go to the local table while the cloud is down.
        ticket("FELIPE", 100, 0, "RECIBIDO");
        ticket("GLORIA", 150, 50, "RECIBIDO");
        HistorialActivity h = historial();
        View sync = h.findViewById(R.id.btnSyncAll);
        sync.performClick();
        settle();
        // A failed upload keeps the pending rows, so the sync can be retried.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("❌ Falló la subida"));
        assertTrue(new TicketDAO().tienePendientes(app));

        cloudUp();
        sync.performClick();
        settle();
        // Once both rows are accepted, the local rows are gone and the button hides. The cloud
        // then holds FELIPE and GLORIA, in that order.
        assertTrue(ShadowToast.showedToast("✅ Éxito: 2 tickets subidos"));
        assertFalse(new TicketDAO().tienePendientes(app));
        assertEquals(View.GONE, sync.getVisibility());
        ArrayList<Ticket> nube = new TicketDAO().obtenerTodos(app);
        assertEquals(2, nube.size());
        assertFalse(nube.get(0).isOffline() || nube.get(1).isOffline());
        assertEquals("FELIPE GLORIA", nube.get(0).getNombre() + " " + nube.get(1).getNombre());
    }

    @Test
    public void rowShowsTheTicket() throws Exception {
        behindLicence();
        int id = ticket("HUGO", 700, 300, "RECIBIDO");
        cloudDown();
        ticket("IVAN", 100, 0, "RECIBIDO");
        cloudUp();
        RecyclerView rv = list(historial());
        // A local row shows "Pendiente de Subir" instead of a date and shows the offline icon.
        assertEquals("Pendiente de Subir", text(row(rv, 0), R.id.txtFecha));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.imgOffline).getVisibility());
        View row = row(rv, 1);
        assertEquals("#" + id, text(row, R.id.txtFolio));
        assertEquals("Samsung Galaxy A10s", text(row, R.id.txtModeloTicket));
        assertEquals("CENTRO DE CARGA", text(row, R.id.txtTrabajoTicket));
        assertTrue(text(row, R.id.txtFecha).matches("\\d\\d-\\d\\d-\\d\\d"));
        // The balance is costo minus anticipo, 700 - 300 = 400, shown in red while money is owed;
        // RECIBIDO gets the amber strip.
        assertEquals("Resta: $400.0", text(row, R.id.txtResta));
        assertEquals(Color.parseColor("#D32F2F"), ((TextView) row.findViewById(R.id.txtResta)).getCurrentTextColor());
        assertEquals("RECIBIDO", text(row, R.id.txtEstado));
        assertEquals(Color.parseColor("#FFC107"), ((ColorDrawable) row.findViewById(R.id.viewEstadoColor).getBackground()).getColor());
        assertEquals(View.GONE, row.findViewById(R.id.imgOffline).getVisibility());
    }

    @Test
    public void rowMenuShowsDetailsMessagesAndDeletes() throws Exception {
        behindLicence();
        int id = ticket("IRMA", 900, 400, "RECIBIDO");
        // JOEL has no phone, so his WhatsApp entry only shows a toast.
        ticket("JOEL", "", 100, 0, "RECIBIDO", null, false);
        HistorialActivity h = historial();
        // Cloud rows list newest first, so IRMA, registered before JOEL, is at position 1.
        View irma = row(list(h), 1);

        menu(irma, "Ver Detalles");
        AlertDialog detalles = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Detalles #" + id, shadowOf(detalles).getTitle().toString());
        // The details text is the first child of the dialog's first child, and its balance is 900
        // - 400 = 500.
        assertTrue(((TextView) ((ViewGroup) ((ViewGroup) shadowOf(detalles).getView()).getChildAt(0)).getChildAt(0))
                .getText().toString().contains("RESTA: $500.0"));

        menu(irma, "WhatsApp");
        Intent whatsapp = nextStarted();
        assertEquals(Intent.ACTION_VIEW, whatsapp.getAction());
        // The phone 55-1234-5678 is reduced to digits and prefixed with 52, and the greeting is
        // URL-encoded with + for spaces.
        assertTrue(whatsapp.getDataString().startsWith("https://api.whatsapp.com/send?phone=525512345678&text=Hola+IRMA"));
        menu(row(list(h), 0), "WhatsApp");
        assertEquals("Este ticket no tiene número de teléfono registrado", ShadowToast.getTextOfLatestToast());

        menu(irma, "Eliminar");
        // Confirming the deletion removes IRMA's cloud row and leaves only JOEL in the list.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("🗑️ Eliminado correctamente", ShadowToast.getTextOfLatestToast());
        assertNull(cloudRow(id));
        assertEquals(1, list(h).getAdapter().getItemCount());
    }

    @Test
    public void detailsPhotoOpensTheZoomViewer() throws Exception {
        behindLicence();
        // A costo of 0 makes the details show a pending quote. A photo URL under cloudinary.url is
        // shown as child 2 of the details, and tapping it opens the dialog holding photo_view.
        Ticket conFoto = new Ticket("KARLA", "", "LG", "K10", false, "", "PANTALLA", "LIMPIEZA", 0, 0,
                "RECIBIDO", System.getProperty("cloudinary.url") + "nube/image/upload/x.jpg", false, null, false);
        new TicketDAO().registrarTicket(app, conFoto);
        menu(row(list(historial()), 0), "Ver Detalles");
        ViewGroup detalle = (ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertTrue(((TextView) detalle.getChildAt(0)).getText().toString().contains("Costo: (Cotización Pendiente)"));
        detalle.getChildAt(2).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.photo_view));
    }

    @Test
    public void editFromTheListKeepsTheStateStoresOrClearsThePhotoAndCollectsTheBalance() throws Exception {
        behindLicence();
        // The camera permission is granted first so that takePhoto runs without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int id = ticket("LAURA", "55 1111 2222", 500, 200, "LISTO", "2030-01-15", true);
        HistorialActivity h = historial();
        h.findViewById(R.id.btnFiltroEstado).performClick();
        // Filter item 3 brings LAURA's LISTO ticket, hidden by default, into the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        menu(row(list(h), 0), "Editar");
        MainActivity edit = start(MainActivity.class, nextStarted());
        MainActivityTest.takePhoto(edit);
        assertEquals("LAURA", ((TextView) edit.findViewById(R.id.etNombre)).getText().toString());
        assertEquals("2030-01-15", ((TextView) edit.findViewById(R.id.etFechaEntrega)).getText().toString());
        assertEquals("ACTUALIZAR TICKET", ((TextView) edit.findViewById(R.id.btnGuardar)).getText().toString());
        TextView liquidar = edit.findViewById(R.id.btnLiquidar);
        // The remaining balance is 500 - 200 = 300.
        assertEquals("💸 COBRAR RESTANTE ($300.0)", liquidar.getText().toString());

        // Collecting raises anticipo to the full 500 and saves the new photo under cloudinary.url,
        // while the name, the alert flag and the LISTO state are kept.
        liquidar.performClick();
        settle();
        assertTrue(ShadowToast.showedToast("✅ ACTUALIZADO"));
        assertTrue(edit.isFinishing());
        Ticket t = cloudRow(id);
        assertEquals(500.0, t.getAnticipo(), 0.001);
        assertEquals("LAURA", t.getNombre());
        assertTrue(t.isRequiereAviso());
        assertEquals("LISTO", t.getEstado());
        assertTrue(t.getFotoUri().startsWith(System.getProperty("cloudinary.url") + "your-cloud-name/image/upload/"));

        h = historial();
        h.findViewById(R.id.btnFiltroEstado).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        menu(row(list(h), 0), "Editar");
        edit = start(MainActivity.class, nextStarted());
        // Removing the photo before saving writes foto_uri as null, which clears the cloud column.
        edit.findViewById(R.id.btnBorrarFoto).performClick();
        edit.findViewById(R.id.btnGuardar).performClick();
        settle();
        assertNull(cloudRow(id).getFotoUri());
    }

    @Test
    public void deliveringWithABalanceAsksToCollectIt() throws Exception {
        behindLicence();
        int id = ticket("MARIO", 800, 300, "RECIBIDO");
        HistorialActivity h = historial();
        // A long press opens the state picker. Choosing ENTREGADO with 800 - 300 = 500 still owed
        // asks whether to collect; yes sets anticipo to 800 and the row reads LIQUIDADO.
        row(list(h), 0).performLongClick();
        ShadowAlertDialog estados = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("ENTREGADO", estados.getItems()[3].toString());
        estados.clickOnItem(3);
        AlertDialog cobrar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("El cliente debe $500.0.\n¿Liquidar cuenta ahora?", shadowOf(cobrar).getMessage().toString());
        press(cobrar, DialogInterface.BUTTON_POSITIVE);

        assertEquals("✅ Estado actualizado", ShadowToast.getTextOfLatestToast());
        assertEquals("ENTREGADO 800.0", cloudRow(id).getEstado() + " " + cloudRow(id).getAnticipo());
        assertEquals("LIQUIDADO", text(row(list(h), 0), R.id.txtResta));
    }

    @Test
    public void stateChangesWithoutCollectingOnLocalAndCloudRows() throws Exception {
        behindLicence();
        int sinCobro = ticket("NORA", 800, 300, "RECIBIDO");
        int sinCosto = ticket("OSCAR", 0, 0, "RECIBIDO");
        cloudDown();
        ticket("PABLO", 400, 0, "RECIBIDO");
        cloudUp();
        HistorialActivity h = historial();

        // The list shows PABLO's local row at 0, then OSCAR, then NORA at 2. Declining the collect
        // prompt still delivers NORA's ticket but keeps her anticipo at 300.
        row(list(h), 2).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ENTREGADO 300.0", cloudRow(sinCobro).getEstado() + " " + cloudRow(sinCobro).getAnticipo());

        // OSCAR's cost is 0, so choosing ENTREGADO changes the state with no collect prompt.
        row(list(h), 1).performLongClick();
        AlertDialog estados = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(estados).clickOnItem(3);
        settle();
        assertEquals("ENTREGADO", cloudRow(sinCosto).getEstado());

        row(list(h), 0).performLongClick();
        // State item 2 on a local row updates the local table to LISTO without uploading it, and
        // deleting that row leaves nothing pending.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        Ticket local = new TicketDAO().obtenerTodos(app).get(0);
        assertTrue(local.isOffline());
        assertEquals("LISTO", local.getEstado());
        menu(row(list(h), 0), "Eliminar");
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new TicketDAO().tienePendientes(app));
    }

    @Test
    public void balanceTextAndColoursFollowCostAndState() {
        // These rows are bound straight to a new adapter. A costo of 0 gives an orange
        // pending-quote balance, and a null state reads PENDIENTE. An anticipo of 350 against a
        // cost of 300 still reads LIQUIDADO in green, NO REPARADO is shown in red, and isOffline
        // true shows the icon.
        Ticket sinCotizar = new Ticket("A", "", "LG", "K8", false, "", "", "", 0, 100, null, null, false, null, false);
        Ticket pagado = new Ticket("B", "", "LG", "K8", false, "", "", "", 300, 350, "NO REPARADO", null, true, null, false);
        sinCotizar.setId(7);
        pagado.setId(8);
        HistorialActivity h = historial();
        RecyclerView rv = list(h);
        rv.setAdapter(new TicketAdapter(h, new ArrayList<>(Arrays.asList(sinCotizar, pagado))));
        View first = row(rv, 0);
        View second = row(rv, 1);
        assertEquals("COTIZACIÓN PENDIENTE", text(first, R.id.txtResta));
        assertEquals(Color.parseColor("#FF9800"), ((TextView) first.findViewById(R.id.txtResta)).getCurrentTextColor());
        assertEquals("PENDIENTE", text(first, R.id.txtEstado));
        assertEquals("LIQUIDADO", text(second, R.id.txtResta));
        assertEquals(Color.parseColor("#388E3C"), ((TextView) second.findViewById(R.id.txtResta)).getCurrentTextColor());
        assertEquals(Color.parseColor("#F44336"), ((TextView) second.findViewById(R.id.txtEstado)).getCurrentTextColor());
        assertEquals(View.VISIBLE, second.findViewById(R.id.imgOffline).getVisibility());
    }
}
