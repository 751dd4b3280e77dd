package com.example.localapp;

// Runnable que reemplaza a las expresiones lambda de HistorialActivity
public final class HistorialTask implements Runnable {
    /**
     * kind 0 syncs all tickets. Any other value reloads tickets from the database.
     */
    public final int kind;
    public final HistorialActivity activity;

    public /* synthetic */ HistorialTask(HistorialActivity historialActivity, int i) {
        this.kind = i;
        this.activity = historialActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                HistorialActivity.syncAllTickets(this.activity);
                return;
            default:
                HistorialActivity.loadTicketsFromDb(this.activity);
                return;
        }
    }
}
