/*
 * Stores repair tickets in a cloud table reached through Retrofit or, when that fails, in a local
 * SQLite table named reparaciones, and sends later edits, deletions and deliveries to whichever
 * store holds each ticket. registrarTicket tries the cloud first and falls back to guardarEnLocal.
 * Every local row counts as pending, and sincronizarAhora uploads the rows one by one, deleting
 * each row only after its upload succeeds. obtenerTodos merges local rows, which are flagged
 * offline and carry their local id, with the workshop's cloud rows; that offline flag later
 * decides whether an update or delete goes to SQLite or to the remote API. Every remote call here
 * runs synchronously on the calling thread.
 */
package com.example.localapp;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class TicketDAO {

    // --- MÉTODOS PRIVADOS DE APOYO ---

    private String getIdTaller(Context context) {
        // Reads the workshop id from AppConfig and falls back to an empty string when the key is
        // absent. The same value tags new tickets and filters the cloud list.
        SharedPreferences preferences = context.getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
        return preferences.getString("id_taller_licencia", "");
    }

    // --- LÓGICA OFFLINE (SQLITE LOCAL) ---

    private long guardarEnLocal(Context context, Ticket ticket) {
        // Inserts one row into reparaciones and returns the row id from SQLiteDatabase.insert,
        // which is -1 when the insert fails; registrarTicket turns this into its -2 or -1 result.
        AdminSQLite admin = new AdminSQLite(context);
        SQLiteDatabase db = admin.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("cliente_nombre", ticket.getNombre());
        values.put("cliente_telefono", ticket.getTelefono());
        values.put("marca", ticket.getMarca());
        values.put("modelo", ticket.getModelo());

        // Los booleanos se guardan como 1/0 en SQLite
        values.put("tiene_patron", ticket.isTienePatron() ? 1 : 0);

        values.put("codigo_desbloqueo", ticket.getPatron());
        values.put("estado_recibido", ticket.getFalla());
        values.put("trabajo_a_realizar", ticket.getTrabajo());
        values.put("costo_total", ticket.getCosto());
        values.put("anticipo", ticket.getAnticipo());

        // The stored state is always RECIBIDO, whatever state the ticket carries, and
        // pendiente_sync is set to 1.
        values.put("estado", "RECIBIDO");
        values.put("foto_uri", ticket.getFotoUri());
        values.put("pendiente_sync", 1);
        values.put("fecha_entrega", ticket.getFechaEntrega());
        values.put("requiere_aviso", ticket.isRequiereAviso() ? 1 : 0);

        long idResult = db.insert("reparaciones", null, values);
        db.close();
        return idResult;
    }

    /**
     * Reads every row of reparaciones into offline Tickets, highest local id first. The Range lint
     * check is suppressed because getColumnIndex may return -1; the two optional columns below are
     * guarded by hand.
     */
    @SuppressLint("Range")
    private ArrayList<Ticket> obtenerLocales(Context context) {
        ArrayList<Ticket> listaLocal = new ArrayList<>();
        AdminSQLite admin = new AdminSQLite(context);
        SQLiteDatabase db = admin.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM reparaciones ORDER BY id_local DESC", null);

        while (cursor.moveToNext()) {
            // fecha_entrega and requiere_aviso are read leniently: if a column is absent,
            // getColumnIndex gives -1 and the ticket gets null and false. Every other column uses
            // getColumnIndexOrThrow, which throws IllegalArgumentException when the column is
            // missing.
            int indexEntrega = cursor.getColumnIndex("fecha_entrega");
            int indexAviso = cursor.getColumnIndex("requiere_aviso");

            String fechaEntrega = indexEntrega >= 0 ? cursor.getString(indexEntrega) : null;
            boolean requiereAviso = (indexAviso >= 0) && (cursor.getInt(indexAviso) == 1);

            Ticket ticket = new Ticket(
                    cursor.getString(cursor.getColumnIndexOrThrow("cliente_nombre")),
                    cursor.getString(cursor.getColumnIndexOrThrow("cliente_telefono")),
                    cursor.getString(cursor.getColumnIndexOrThrow("marca")),
                    cursor.getString(cursor.getColumnIndexOrThrow("modelo")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("tiene_patron")) == 1,
                    cursor.getString(cursor.getColumnIndexOrThrow("codigo_desbloqueo")),
                    cursor.getString(cursor.getColumnIndexOrThrow("estado_recibido")),
                    cursor.getString(cursor.getColumnIndexOrThrow("trabajo_a_realizar")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("costo_total")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("anticipo")),
                    cursor.getString(cursor.getColumnIndexOrThrow("estado")),
                    cursor.getString(cursor.getColumnIndexOrThrow("foto_uri")),
                    true, // isOffline
                    fechaEntrega,
                    requiereAviso
            );

            // The id is the local row id, not a cloud id, and the date is a placeholder text.
            // Together with the offline flag, this id drives the local branches of the update and
            // delete methods, and sincronizarAhora clears both values before upload.
            ticket.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id_local")));
            ticket.setFecha("Pendiente de Subir");
            listaLocal.add(ticket);
        }
        cursor.close();
        db.close();
        return listaLocal;
    }

    // --- MÉTODOS PÚBLICOS ---

    public boolean actualizarEstado(Context context, Ticket ticket, String nuevoEstado) {
        // Offline tickets are updated by local row id and succeed only if a row matched; cloud
        // tickets are patched by their id. Any exception, local or network, yields false instead
        // of propagating.
        if (ticket.isOffline()) {
            try {
                AdminSQLite admin = new AdminSQLite(context);
                SQLiteDatabase db = admin.getWritableDatabase();
                ContentValues valores = new ContentValues();
                valores.put("estado", nuevoEstado);
                int res = db.update("reparaciones", valores, "id_local=?", new String[]{String.valueOf(ticket.getId())});
                db.close();
                return (res > 0);
            } catch (Exception e) { return false; }
        } else {
            SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);
            JsonObject json = new JsonObject();
            json.addProperty("estado", nuevoEstado);

            try {
                // execute() blocks until the server answers; a reply outside the 2xx range returns
                // false.
                Response<Void> response = api.actualizarTicket("eq." + ticket.getId(), json).execute();
                return response.isSuccessful();
            } catch (Exception e) { return false; }
        }
    }

    /**
     * Sends every editable field to the cloud row with id idNube, whatever the ticket's offline
     * flag or own id. estado and the workshop id are not part of the payload.
     */
    public boolean actualizarTicket(Context context, Ticket ticket, int idNube) {
        SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);
        JsonObject json = new JsonObject();

        json.addProperty("cliente_nombre", ticket.getNombre());
        json.addProperty("cliente_telefono", ticket.getTelefono());
        json.addProperty("marca", ticket.getMarca());
        json.addProperty("modelo", ticket.getModelo());
        json.addProperty("tiene_patron", ticket.isTienePatron());
        json.addProperty("codigo_desbloqueo", ticket.getPatron());
        json.addProperty("estado_recibido", ticket.getFalla());
        json.addProperty("trabajo_a_realizar", ticket.getTrabajo());
        json.addProperty("costo_total", ticket.getCosto());
        json.addProperty("anticipo", ticket.getAnticipo());
        json.addProperty("foto_uri", ticket.getFotoUri());
        json.addProperty("fecha_entrega", ticket.getFechaEntrega());
        json.addProperty("requiere_aviso", ticket.isRequiereAviso());

        try {
            Response<Void> response = api.actualizarTicket("eq." + idNube, json).execute();
            return response.isSuccessful();
        } catch (Exception e) { return false; }
    }

    public boolean eliminarTicket(Context context, Ticket ticket) {
        // The local branch reports true only when a row was actually removed, so deleting a row
        // that is already gone returns false.
        if (ticket.isOffline()) {
            try {
                AdminSQLite admin = new AdminSQLite(context);
                SQLiteDatabase db = admin.getWritableDatabase();
                int res = db.delete("reparaciones", "id_local=?", new String[]{String.valueOf(ticket.getId())});
                db.close();
                return (res > 0);
            } catch(Exception e) { return false; }
        } else {
            SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);
            try {
                Response<Void> response = api.borrarTicket("eq." + ticket.getId()).execute();
                return response.isSuccessful();
            } catch (Exception e) { return false; }
        }
    }

    /**
     * The paid amount replaces anticipo instead of adding to it. With a cost of 500 and
     * montoTotalPagado of 500, cost minus anticipo becomes 0, which TicketPrint prints as
     * LIQUIDADO.
     */
    public boolean liquidarYEntregar(Context context, Ticket ticket, double montoTotalPagado) {
        if (ticket.isOffline()) {
            try {
                AdminSQLite admin = new AdminSQLite(context);
                SQLiteDatabase db = admin.getWritableDatabase();
                ContentValues valores = new ContentValues();
                valores.put("estado", "ENTREGADO");
                valores.put("anticipo", montoTotalPagado);
                int res = db.update("reparaciones", valores, "id_local=?", new String[]{String.valueOf(ticket.getId())});
                db.close();
                return (res > 0);
            } catch (Exception e) { return false; }
        } else {
            SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);
            JsonObject json = new JsonObject();
            json.addProperty("estado", "ENTREGADO");
            json.addProperty("anticipo", montoTotalPagado);
            try {
                Response<Void> response = api.actualizarTicket("eq." + ticket.getId(), json).execute();
                return response.isSuccessful();
            } catch (Exception e) { return false; }
        }
    }

    public ArrayList<Ticket> obtenerTodos(Context context) {
        ArrayList<Ticket> listaCompleta = new ArrayList<>();

        // Local rows are read first, and a local failure is only logged so the cloud list can
        // still be returned. Local tickets therefore come ahead of cloud ones, each group newest
        // first.
        try {
            ArrayList<Ticket> locales = obtenerLocales(context);
            if (locales != null) listaCompleta.addAll(locales);
        } catch (Exception e) { e.printStackTrace(); }

        SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);
        try {
            // Cloud tickets are requested for this workshop, sorted by id_ticket descending. On a
            // network error or an unsuccessful reply the result holds only the local tickets; the
            // method never returns null.
            Response<List<Ticket>> response = api.obtenerTicketsDelTaller("eq." + getIdTaller(context), "id_ticket.desc").execute();
            if (response.isSuccessful() && response.body() != null) {
                listaCompleta.addAll(response.body());
            }
        } catch (Exception e) {
            System.out.println("⚠️ Modo Offline: No se pudo conectar a la nube.");
        }

        return listaCompleta;
    }

    public int registrarTicket(Context context, Ticket ticket) {
        System.out.println("🚩 INICIO REGISTRAR TICKET (RETROFIT)");

        // The workshop id is stamped before either store is tried, and a null or empty state
        // defaults to RECIBIDO.
        ticket.setIdTaller(getIdTaller(context));

        if (ticket.getEstado() == null || ticket.getEstado().isEmpty()) {
            ticket.setEstado("RECIBIDO");
        }

        SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);

        try {
            // On success the result is the id of the first returned ticket, so a cloud id of 7
            // returns 7. Any failure, including an empty body, saves the ticket locally and
            // returns -2, or -1 if that insert failed.
            Response<List<Ticket>> response = api.crearTicket("return=representation", ticket).execute();

            if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                int idNube = response.body().get(0).getId();
                System.out.println("🚩 FIN REGISTRAR TICKET. ID NUBE: " + idNube);
                return idNube;
            } else {
                throw new Exception("Error en la respuesta de Supabase");
            }
        } catch (Exception e) {
            System.out.println("⚠️ Sin conexión a internet o error en nube. Guardando offline...");
            long idLocal = guardarEnLocal(context, ticket);
            return (idLocal > 0) ? -2 : -1;
        }
    }

    /**
     * Intenta subir a la nube toda la información guardada de manera Offline.
     */
    public int sincronizarAhora(Context context) {
        // Returns how many rows were uploaded. Failed rows stay in SQLite and are retried on the
        // next call, so three pending rows with one network error return 2 and leave one row
        // behind.
        int contadorSubidos = 0;
        ArrayList<Ticket> locales = obtenerLocales(context);

        if (locales.isEmpty()) return 0;

        SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);
        String idTaller = getIdTaller(context);

        for (Ticket t : locales) {
            t.setIdTaller(idTaller);

            // The local id is kept aside because the ticket's id is cleared before upload, but the
            // id is still needed to delete the matching row once the server accepts the ticket.
            int idLocalOriginal = t.getId();
            t.setId(null);
            t.setFecha(null);

            try {
                // Usamos el mismo Retrofit para subir
                Response<List<Ticket>> response = api.crearTicket("return=representation", t).execute();

                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    AdminSQLite admin = new AdminSQLite(context);
                    SQLiteDatabase db = admin.getWritableDatabase();
                    // The row is deleted only after a successful, non-empty reply, so an
                    // unconfirmed upload never loses local data.
                    db.delete("reparaciones", "id_local = ?", new String[]{String.valueOf(idLocalOriginal)});
                    db.close();
                    contadorSubidos++;
                } else {
                    if (response.errorBody() != null) {
                        System.out.println("❌ Error Supabase al sincronizar: " + response.errorBody().string());
                    }
                }
            } catch (Exception e) {
                System.out.println("Error subiendo ticket: " + e.getMessage());
            }
        }

        return contadorSubidos;
    }

    /**
     * Counts all rows of reparaciones, not only those with pendiente_sync set. Uploaded rows are
     * deleted, so any remaining row is still waiting to be uploaded.
     */
    public boolean tienePendientes(Context context) {
        AdminSQLite admin = new AdminSQLite(context);
        SQLiteDatabase db = admin.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM reparaciones", null);

        boolean existeData = false;
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            if (count > 0) existeData = true;
        }
        cursor.close();
        db.close();
        return existeData;
    }
}
