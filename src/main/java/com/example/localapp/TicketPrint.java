/*
 * Prints a repair receipt on a paired Bluetooth printer by writing ESC/POS byte commands and text
 * over an RFCOMM socket. imprimir runs its checks on the caller's thread: runtime permissions on
 * Android 12 and later, an adapter that exists and is on, and a bonded device to use. Each failed
 * check is reported with a Toast, and then the business header is read from AppConfig preferences.
 * Connecting and writing happen on a new background thread, which reports back through
 * mostrarToast and closes the stream and socket in its finally block. Every piece of text goes
 * through printText, which flattens a set of accented letters before encoding.
 */
package com.example.localapp;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class TicketPrint {

    // UUID Estándar para SPP
    private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // --- COMANDOS ESC/POS ---
    private static final byte[] CMD_INIT = { 0x1B, 0x40 };             // Resetear
    /**
     * Alignment and bold stay in effect for all later text once sent, so the body writes the
     * opposite command after each emphasized or centered block.
     */
    private static final byte[] CMD_ALIGN_LEFT = { 0x1B, 0x61, 0x00 };
    private static final byte[] CMD_ALIGN_CENTER = { 0x1B, 0x61, 0x01 };
    private static final byte[] CMD_BOLD_ON = { 0x1B, 0x45, 0x01 };
    private static final byte[] CMD_BOLD_OFF = { 0x1B, 0x45, 0x00 };
    private static final byte[] CMD_FEED_4 = { 0x1B, 0x64, 0x04 };      // Avanzar papel 4 líneas
    private static final byte[] CMD_CUT = { 0x1D, 0x56, 0x01 };         // Corte de papel

    /**
     * Shows the Toast directly, so it must be called on the UI thread; the worker thread uses
     * mostrarToast instead.
     */
    public static void showToast(Activity activity, String mensaje) {
        showToastNow(activity, mensaje);
    }

    public static void imprimir(Context context, Ticket ticket, int folioReal) {
        // 1. Verificar permisos Bluetooth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted.
            // If either is missing, an Activity context requests both with code 101 and the method
            // returns, so the user has to print again after granting. Older versions skip this
            // check.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {

                if (context instanceof Activity) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN
                    }, 101);
                    Toast.makeText(context, "⚠️ Otorga permisos y vuelve a intentar", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Faltan permisos de Bluetooth", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

        // 2. Obtener impresora
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(context, "El dispositivo no tiene Bluetooth", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!adapter.isEnabled()) {
            Toast.makeText(context, "Por favor enciende el Bluetooth", Toast.LENGTH_SHORT).show();
            return;
        }

        BluetoothDevice impresora = null;

        // getBondedDevices can throw SecurityException when the permission is missing, which is
        // caught below.
        try {
            Set<BluetoothDevice> dispositivos = adapter.getBondedDevices();
            if (dispositivos.size() > 0) {
                // Busqueda prioritaria
                for (BluetoothDevice dev : dispositivos) {
                    // The first bonded device whose name contains Zebra or Printer wins. Otherwise
                    // the first device the set's iterator yields is used, and a Set does not
                    // define that order.
                    if (dev.getName() != null && (dev.getName().contains("Zebra") || dev.getName().contains("Printer"))) {
                        impresora = dev;
                        break;
                    }
                }
                // Si no encuentra nombre, toma la primera vinculada
                if (impresora == null) {
                    impresora = dispositivos.iterator().next();
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(context, "Falta permiso de Bluetooth", Toast.LENGTH_SHORT).show();
            return;
        }

        if (impresora == null) {
            Toast.makeText(context, "No hay impresoras emparejadas.", Toast.LENGTH_LONG).show();
            return;
        }

        // A final copy so the worker lambda can capture it.
        final BluetoothDevice printerDevice = impresora;

        // 3. Obtener datos del negocio
        SharedPreferences prefs = context.getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
        // These defaults apply when the business data was never saved in AppConfig.
        String nombreNegocio = prefs.getString("nombre_negocio", "SERVICIO TÈCNICO");
        String direccionNegocio = prefs.getString("direccion_negocio", "Centro de Reparación");
        String telefonoNegocio = prefs.getString("telefono_negocio", "Sin teléfono registrado");

        new Thread(() -> {
            BluetoothSocket socket = null;
            OutputStream oStream = null;

            try {
                // The permission is checked again inside the worker before connecting, and the
                // result is reported through mostrarToast because this code runs off the UI
                // thread.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    mostrarToast(context, "Falta permiso de conexión");
                    return;
                }

                try {
                    // A connection failure gets its own message naming the device and returns
                    // early; the finally block still closes the socket if it was created.
                    socket = printerDevice.createRfcommSocketToServiceRecord(BT_UUID);
                    socket.connect();
                } catch (Exception e) {
                    mostrarToast(context, "Error conectando con: " + printerDevice.getName());
                    return;
                }
                oStream = socket.getOutputStream();

                // Inicializar
                oStream.write(CMD_INIT);

                // --- ENCABEZADO ---
                oStream.write(CMD_ALIGN_CENTER);
                oStream.write(CMD_BOLD_ON);
                printText(oStream, nombreNegocio.toUpperCase() + "\n");
                oStream.write(CMD_BOLD_OFF);
                printText(oStream, direccionNegocio + "\n");
                printText(oStream, "Tel: " + telefonoNegocio + "\n");
                printText(oStream, "--------------------------------\n");

                // --- DATOS TICKET ---
                oStream.write(CMD_ALIGN_LEFT);

                oStream.write(CMD_BOLD_ON);
                printText(oStream, "FOLIO: #" + folioReal + "\n");
                oStream.write(CMD_BOLD_OFF);

                // The printed date is the moment of printing, not a date stored on the ticket.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                String fecha = sdf.format(new Date());
                printText(oStream, "Fecha: " + fecha + "\n");

                printText(oStream, "Cliente: " + ticket.getNombre() + "\n");
                printText(oStream, "Tel: " + ticket.getTelefono() + "\n");
                printText(oStream, "--------------------------------\n");

                // Equipo
                oStream.write(CMD_BOLD_ON);
                printText(oStream, "EQUIPO: " + ticket.getMarca() + " " + ticket.getModelo() + "\n");
                oStream.write(CMD_BOLD_OFF);
                printText(oStream, "Falla: " + ticket.getFalla() + "\n");
                printText(oStream, "Servicio: " + ticket.getTrabajo() + "\n");

                if(ticket.isTienePatron()) {
                    printText(oStream, "Patron/Pass: " + ticket.getPatron() + "\n");
                } else {
                    printText(oStream, "Patron: SIN BLOQUEO\n");
                }

                printText(oStream, "--------------------------------\n");

                // --- ZONA DE PAGOS ---
                double costoTotal = ticket.getCosto();
                double anticipo = ticket.getAnticipo();
                // Doubles print with Java's default formatting: a cost of 800 and an anticipo of
                // 300 print TOTAL: $800.0, Anticipo: $300.0 and RESTA: $500.0. An anticipo equal
                // to or above the total makes resta zero or negative, which prints LIQUIDADO.
                double resta = costoTotal - anticipo;

                oStream.write(CMD_ALIGN_CENTER);
                oStream.write(CMD_BOLD_ON);

                // Only an exact zero takes this branch, and in that case no totals or anticipo are
                // printed.
                if (costoTotal == 0) {
                    // Si el costo es 0, asumimos que está pendiente de cotización
                    printText(oStream, "*** COTIZACION PENDIENTE ***\n");
                } else {
                    printText(oStream, "TOTAL: $" + costoTotal + "\n");
                    printText(oStream, "Anticipo: $" + anticipo + "\n");

                    if (resta <= 0) {
                        printText(oStream, "ESTADO: LIQUIDADO\n");
                    } else {
                        printText(oStream, "RESTA: $" + resta + "\n");
                    }
                }

                oStream.write(CMD_BOLD_OFF);
                printText(oStream, "--------------------------------\n");

                // --- POLITICAS ---
                printText(oStream, "Nota: Pasados 30 dias no nos\n");
                printText(oStream, "hacemos responsables del equipo.\n");
                printText(oStream, "En equipos mojados no hay garantia\n");
                printText(oStream, "Garantia de 8 dias desde recibido\n");
                printText(oStream, "La garantia no se aplicara si el\n");
                printText(oStream, "dispositivo se le entrego bien y");
                printText(oStream, "ahora viene estrellado/mojado\n");
                printText(oStream, "Gracias por su preferencia!\n");

                oStream.write(CMD_FEED_4);

                oStream.flush(); // Vaciar el buffer

                // Esperar 1 segundo antes de cerrar el socket
                Thread.sleep(1000);

                mostrarToast(context, "🖨️ Impresión enviada a " + printerDevice.getName());

            } catch (Exception e) {
                // Write, flush and sleep failures all end up here: the stack trace is printed and,
                // for an Activity context, the message is shown.
                e.printStackTrace();
                mostrarToast(context, "Error al imprimir: " + e.getMessage());
            } finally {
                try {
                    // The stream is closed before the socket, and close errors are swallowed so
                    // they cannot replace the earlier outcome.
                    if (oStream != null) oStream.close();
                    if (socket != null) socket.close();
                } catch (Exception ignored) {}
            }
        }).start();
    }

    // --- UTILIDADES ---
    private static void showToastNow(Context context, String mensajeDeError) {
        Toast.makeText(context, mensajeDeError, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the Toast to the UI thread because the printing worker cannot show one itself; for a
     * non-Activity context the message is dropped.
     */
    private static void mostrarToast(Context context, String msg) {
        if(context instanceof android.app.Activity) {
            ((android.app.Activity)context).runOnUiThread(() ->
                    showToastNow(context, msg)
            );
        }
    }

    private static void printText(OutputStream os, String text) throws IOException {
        // Only the listed characters are replaced: lowercase á, é, í, ó, ú and ñ, plus È and Ñ.
        // Any other non-ASCII character, such as Á or ü, passes through unchanged.
        text = text.replace("á", "a").replace("é", "e").replace("È", "E")
                .replace("í", "i").replace("ó", "o").replace("ú", "u")
                .replace("ñ", "n").replace("Ñ", "N");
        // getBytes() uses the platform default charset, UTF-8 on Android, so characters that were
        // not replaced are sent as multi-byte sequences.
        os.write(text.getBytes());
    }
}
