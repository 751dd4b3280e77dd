package com.example.localapp;

import android.content.DialogInterface;

/**
 * owner must be a MainActivity when kind is 0 and a TicketAdapter otherwise. A mismatch throws
 * ClassCastException on click.
 */
public final class TicketDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Ticket ticket;
    public final int index;

    public /* synthetic */ TicketDialogListener(Object owner, Ticket ticket, int index, int i) {
        this.kind = i;
        this.owner = owner;
        this.ticket = ticket;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                MainActivity.onPrintCopyConfirmed((MainActivity) this.owner, this.ticket, this.index, dialogInterface, i);
                return;
            default:
                TicketAdapter.onEliminarConfirmed((TicketAdapter) this.owner, this.ticket, this.index, dialogInterface, i);
                return;
        }
    }
}
