package com.example.localapp;

/** Listeners de diálogos de TicketAdapter. */
public final class TicketDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int action;
    public final TicketAdapter adapter;
    public final Ticket ticket;
    public final java.io.Serializable payload;

    /**
     * Action 0: payload holds the single estado string.
     */
    public TicketDialogClickListener(TicketAdapter adapter, Ticket ticket, String estado) {
        this.action = 0;
        this.adapter = adapter;
        this.ticket = ticket;
        this.payload = estado;
    }

    /**
     * Action 1: payload holds the statuses array; the constructor fixes the action, so payload
     * type always matches it.
     */
    public TicketDialogClickListener(TicketAdapter adapter, String[] statuses, Ticket ticket) {
        this.action = 1;
        this.adapter = adapter;
        this.payload = statuses;
        this.ticket = ticket;
    }

    @Override
    public final void onClick(android.content.DialogInterface d, int w) {
        // The payload cast relies on the constructor that set the action.
        switch (action) {
            case 0: TicketAdapter.onEstadoSinCobro(adapter, ticket, (String) payload, d, w); break;
            default: TicketAdapter.onEstadoSelected(adapter, (String[]) payload, ticket, d, w); break;
        }
    }
}
