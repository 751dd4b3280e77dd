package com.example.localapp;

/** Click actions de TicketAdapter (foto/snackbar). */
public final class TicketActionClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final Object receiver;
    public final Object argument;

    public TicketActionClickListener(int action, Object receiver, Object argument) {
        this.action = action;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void onClick(android.view.View v) {
        // receiver and argument are cast per code: 0 expects a TicketAdapter and Ticket, any other
        // code a Snackbar and a click listener.
        switch (action) {
            case 0: TicketAdapter.onFotoClick((TicketAdapter) receiver, (Ticket) argument, v); break;
            default: com.google.android.material.snackbar.Snackbar.a(
                    (com.google.android.material.snackbar.Snackbar) receiver,
                    (android.view.View.OnClickListener) argument, v); break;
        }
    }
}
