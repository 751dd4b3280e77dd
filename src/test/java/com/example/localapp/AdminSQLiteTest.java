/*
 * Checks the local SQLite helper and TicketDAO's fallback to it. The first test hand-builds a
 * version-1 reparaciones table with one row, opens it through AdminSQLite, and requires the
 * upgraded schema to match a freshly created one column for column. The second test walks
 * registrarTicket through its three results: a positive cloud id, -2 when the row is kept locally,
 * and -1 when the local table is gone as well.
 */
package com.example.localapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AdminSQLiteTest extends AppTestBase {

    private static List<String> columns(SQLiteDatabase db) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(reparaciones)", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void versionOneDatabaseIsUpgradedToTheSchemaANewOneGets() {
        File path = app.getDatabasePath("LocalRepairDB");
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        // This version-1 table has no fecha_entrega or requiere_aviso column.
        v1.execSQL("CREATE TABLE reparaciones (id_local INTEGER PRIMARY KEY AUTOINCREMENT, cliente_nombre TEXT, "
                + "cliente_telefono TEXT, marca TEXT, modelo TEXT, tiene_patron INTEGER, codigo_desbloqueo TEXT, "
                + "estado_recibido TEXT, trabajo_a_realizar TEXT, costo_total REAL, anticipo REAL, estado TEXT, "
                + "fecha_ingreso TEXT, foto_uri TEXT, pendiente_sync INTEGER)");
        v1.execSQL("INSERT INTO reparaciones (cliente_nombre, marca, costo_total, anticipo, estado) "
                + "VALUES ('VIEJO', 'LG', 100, 0, 'RECIBIDO')");
        // Stamping version 1 makes AdminSQLite run its upgrade rather than its create when the
        // file is opened.
        v1.setVersion(1);
        v1.close();

        SQLiteDatabase upgraded = new AdminSQLite(app).getWritableDatabase();
        assertEquals(2, upgraded.getVersion());
        List<String> upgradedColumns = columns(upgraded);
        upgraded.close();
        // The old row must survive the upgrade, with the added columns read back as null and
        // false.
        Ticket viejo = new TicketDAO().obtenerTodos(app).get(0);
        assertEquals("VIEJO", viejo.getNombre());
        assertNull(viejo.getFechaEntrega());
        assertFalse(viejo.isRequiereAviso());

        // Deleting the file forces a fresh create, whose columns must equal the upgraded list.
        app.deleteDatabase("LocalRepairDB");
        assertEquals(columns(new AdminSQLite(app).getWritableDatabase()), upgradedColumns);
    }

    @Test
    public void registeringFallsBackToTheLocalTableAndReportsWhenBothFail() throws Exception {
        behindLicence();
        TicketDAO dao = new TicketDAO();
        // The ticket is registered with an empty estado and is read back as RECIBIDO.
        assertTrue(ticket("YOLANDA", 100, 0, "") > 0);
        assertEquals("RECIBIDO", dao.obtenerTodos(app).get(0).getEstado());

        cloudDown();
        assertEquals(-2, ticket("ZOE", 100, 0, "RECIBIDO"));
        assertTrue(dao.tienePendientes(app));

        // Without the local table the offline fallback fails too, so registrarTicket reports -1.
        new AdminSQLite(app).getWritableDatabase().execSQL("DROP TABLE reparaciones");
        assertEquals(-1, ticket("ZOE", 100, 0, "RECIBIDO"));
    }
}
