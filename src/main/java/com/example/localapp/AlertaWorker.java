/*
 * Background WorkManager job that scans the tickets from TicketDAO.obtenerTodos and posts
 * high-priority notifications that open HistorialActivity. A LISTO ticket flagged for a client
 * notice gets a ready alert at any hour. A ticket that is neither LISTO nor ENTREGADO and whose
 * delivery date is two days away or already past gets a due-date alert, but only inside the hour
 * windows. Every path returns Result.success(), so an empty list or an unparseable date never
 * makes WorkManager retry.
 */
package com.example.localapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlertaWorker extends Worker {

    private static final String CHANNEL_ID = "TicketsChannel";

    public AlertaWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Calendar calendar = Calendar.getInstance();
        int hora = calendar.get(Calendar.HOUR_OF_DAY);

        // Ventanas horarias: 8-10, 12-14 y 16-18
        boolean esHorarioVentana = (hora >= 8 && hora <= 10) || (hora >= 12 && hora <= 14) || (hora >= 16 && hora <= 18);

        ArrayList<Ticket> lista = new TicketDAO().obtenerTodos(getApplicationContext());
        if (lista == null || lista.isEmpty()) return Result.success();

        for (Ticket t : lista) {
            // A null state is read as PENDIENTE, which is neither LISTO nor ENTREGADO, and
            // upper-casing lets "listo" match too.
            String est = (t.getEstado() != null) ? t.getEstado().toUpperCase() : "PENDIENTE";
            boolean listo = est.equals("LISTO");
            boolean entregado = est.equals("ENTREGADO");

            // PRIORIDAD 1: LLAMAR AL CLIENTE
            if (t.isRequiereAviso() && listo && !entregado) {
                enviarNotificacion(t.getId(), "¡Equipo Listo para Entrega!",
                        "Recuerda avisar a " + t.getNombre() + " (" + t.getMarca() + " " + t.getModelo() + ")");
                continue;
            }

            // PRIORIDAD 2: REPORTE ADMINISTRATIVO
            if (t.getFechaEntrega() != null && !listo && !entregado) {
                boolean vence2Dias = faltanDosDiasOMenos(t.getFechaEntrega());

                // AQUÍ SOLO AVISA SI SE CUMPLE LA HORA (USA LA VARIABLE 'esHorarioVentana')
                if (vence2Dias && esHorarioVentana) {
                    // Adding 10000 to the ticket id gives this alert a notification id and request
                    // code apart from the same ticket's ready alert, so neither replaces the
                    // other.
                    enviarNotificacion(t.getId() + 10000, "⚠️ Entrega Próxima o Vencida",
                            "Ticket #" + t.getId() + " de " + t.getNombre() + " sigue " + est);
                }
            }
        }
        return Result.success();
    }

    private boolean faltanDosDiasOMenos(String fechaPrometida) {
        // A null or unparseable date ends in the catch and returns false, so that ticket raises no
        // due-date alert.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date f1 = sdf.parse(fechaPrometida);
            Date f2 = new Date();
            long diff = f1.getTime() - f2.getTime();
            // The parsed date is local midnight and integer division truncates toward zero: 2.9
            // days ahead gives 2 and counts, 3.1 days gives 3 and does not, and any past date
            // gives 0 or less and counts.
            long dias = diff / (1000 * 60 * 60 * 24);
            return dias <= 2;
        } catch (Exception e) { return false; }
    }

    private void enviarNotificacion(int id, String titulo, String texto) {
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created before every post so it exists for the first one; notify with an
        // id already shown replaces that notification, so later runs update one alert per ticket
        // and kind instead of stacking.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Alertas de Reparaciones", NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(ch);
        Intent it = new Intent(getApplicationContext(), HistorialActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), id, it, PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(titulo).setContentText(texto)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pi).setAutoCancel(true).build();
        nm.notify(id, n);
    }
}
