/*
 * Runs AlertaWorker once, in process, and reads the notifications it posts through Robolectric's
 * NotificationManager shadow. A LISTO ticket with requiere_aviso gets a notification under its own
 * id. A due-date alert uses id + 10000 and needs a delivery date at most two days ahead (past
 * dates count) and a local hour inside the worker's window. ENTREGADO tickets get neither.
 * localHour moves the JVM's default time zone so that the current hour there is the one a test
 * needs, and inDays builds dates in that same zone.
 */
package com.example.localapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

public class AlertaWorkerTest extends AppTestBase {

    /**
     * Captured when the test instance is created, so restoreZone can put back the process-wide
     * default that localHour changes.
     */
    private final TimeZone original = TimeZone.getDefault();
    private ZoneOffset zone;

    @After
    public void restoreZone() {
        TimeZone.setDefault(original);
    }

    /** Moves the clock's zone so that it is now the given hour of the day there. */
    private void localHour(int hour) {
        // This is the offset that turns the current UTC hour into the target hour. For example, at
        // 22:00 UTC with a target of 9, floorMod(-13, 24) = 11, so UTC+11 reads 09:00.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        // Offsets above 14 are swapped for the same wall-clock hour on the negative side. For
        // example, 20 becomes -4, which keeps the offset within -9..+14.
        zone = ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
    }

    private String inDays(int days) {
        // Dates are taken in the shifted zone so that "tomorrow" is the same day the worker sees
        // through the default zone.
        return LocalDate.now(zone).plusDays(days).toString();
    }

    private ShadowNotificationManager runWorker() {
        // The hand-built parameters use a direct executor so that doWork runs synchronously on the
        // test thread, with no WorkManager scheduling.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), androidx.work.Data.EMPTY,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new AlertaWorker(app, params).doWork());
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void notifiesReadyTicketsAndDueDatesInsideTheHourWindow() {
        behindLicence();
        localHour(9);
        // At 9:00, SARA is ready with aviso set and TOMAS is due tomorrow, so each should get its
        // own notification.
        int listo = ticket("SARA", "", 400, 100, "LISTO", null, true);
        int vence = ticket("TOMAS", "", 400, 100, "EN REPARACION", inDays(1), false);

        ShadowNotificationManager nm = runWorker();
        Notification aviso = nm.getNotification(listo);
        assertEquals("¡Equipo Listo para Entrega!", aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Recuerda avisar a SARA (Samsung Galaxy A10s)", aviso.extras.getString(Notification.EXTRA_TEXT));
        // The due-date notification for TOMAS sits at his id + 10000, apart from any ready notice
        // under his plain id.
        assertEquals("Ticket #" + vence + " de TOMAS sigue EN REPARACION",
                nm.getNotification(vence + 10000).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dueDateAlertsNeedTwoDaysOrLessAndTheHourWindow() {
        behindLicence();
        localHour(16);
        // At 16:00, a delivery three days late still alerts, one four days ahead does not, and an
        // ENTREGADO ticket gets no notification of either kind, even with aviso set and a due date
        // of today.
        int vencido = ticket("UBALDO", "", 100, 0, "RECIBIDO", inDays(-3), false);
        int lejos = ticket("VERA", "", 100, 0, "RECIBIDO", inDays(4), false);
        int entregado = ticket("WALTER", "", 100, 0, "ENTREGADO", inDays(0), true);
        ShadowNotificationManager nm = runWorker();
        assertEquals("⚠️ Entrega Próxima o Vencida", nm.getNotification(vencido + 10000).extras.getString(Notification.EXTRA_TITLE));
        assertNull(nm.getNotification(lejos + 10000));
        assertNull(nm.getNotification(entregado));
        assertNull(nm.getNotification(entregado + 10000));

        // At 20:00 even a ticket due tomorrow gets no alert, so 20 lies outside the hour window
        // while 9 and 16 lie inside it.
        localHour(20);
        int fueraDeHora = ticket("XIMENA", "", 100, 0, "RECIBIDO", inDays(1), false);
        assertNull(runWorker().getNotification(fueraDeHora + 10000));
    }
}
