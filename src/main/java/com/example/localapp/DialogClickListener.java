package com.example.localapp;

/** Listener de click sobre un Dialog de MainActivity o TicketAdapter. */
public final class DialogClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final android.app.Dialog dialog;

    public DialogClickListener(android.app.Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(android.view.View v) {
        // Only code 0 closes the zoom dialog; any other code dismisses through TicketAdapter.
        switch (action) {
            case 0: MainActivity.onZoomCloseClick(dialog, v); break;
            default: TicketAdapter.dismissDialog(dialog, v); break;
        }
    }
}
