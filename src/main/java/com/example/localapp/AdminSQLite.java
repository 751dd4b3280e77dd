/*
 * Keeps the local store of repair tickets in one table, reparaciones, which is built whole on a
 * new install and extended in place on an older one; SQLiteOpenHelper picks the path by comparing
 * VERSION_DB with the version stored in the database file.
 */
package com.example.localapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdminSQLite extends SQLiteOpenHelper {

    private static final String NOMBRE_DB = "LocalRepairDB";
    // 1. Subimos la versión para que encienda la actualización automática
    private static final int VERSION_DB = 2;

    public AdminSQLite(Context context) {
        super(context, NOMBRE_DB, null, VERSION_DB);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 2. Incluimos las nuevas columnas directamente por si es instalación limpia
        db.execSQL("CREATE TABLE reparaciones (" +
                "id_local INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "cliente_nombre TEXT, " +
                "cliente_telefono TEXT, " +
                "marca TEXT, " +
                "modelo TEXT, " +
                "tiene_patron INTEGER, " +
                "codigo_desbloqueo TEXT, " +
                "estado_recibido TEXT, " +
                "trabajo_a_realizar TEXT, " +
                "costo_total REAL, " +
                "anticipo REAL, " +
                "estado TEXT, " +
                "fecha_ingreso TEXT, " +
                "foto_uri TEXT, " +
                "pendiente_sync INTEGER," +
                "fecha_entrega TEXT, " +
                "requiere_aviso INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 3. Esto se ejecuta cuando actualizas la app (de v1 a v2)
        if(oldVersion < 2) {
                // Any file already at version 2 or above skips both ALTERs, where the columns
                // already exist and a second ADD COLUMN would fail.
                db.execSQL("ALTER TABLE reparaciones ADD COLUMN fecha_entrega TEXT");
                // DEFAULT 0 fills requiere_aviso for rows already stored, so upgraded tickets read
                // 0 here rather than NULL.
                db.execSQL("ALTER TABLE reparaciones ADD COLUMN requiere_aviso INTEGER DEFAULT 0");
        }
    }
}
