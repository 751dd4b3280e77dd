package com.example.localapp;

/** Runnables de TicketAdapter. */
public final class TicketRunnable implements Runnable {
    public final int action;
    public final TicketAdapter adapter;
    public final boolean flag;
    public final Ticket ticket;
    public final String label;

    public TicketRunnable(TicketAdapter adapter, boolean flag, Ticket ticket, String label, int action) {
        this.action = action;
        this.adapter = adapter;
        this.flag = flag;
        this.ticket = ticket;
        this.label = label;
    }

    @Override
    public final void run() {
        // Code 0 persists the estado; every other code runs the post-update handler with the same
        // flag, ticket and label.
        switch (action) {
            case 0: TicketAdapter.persistEstado(adapter, flag, ticket, label); break;
            default: TicketAdapter.onEstadoActualizado(adapter, flag, ticket, label); break;
        }
    }

}
