package com.example.localapp;

import android.view.View;

/**
 * One listener for several buttons. kind 0, 1 and 2 choose their handlers, and any other value
 * opens the link.
 */
public final class LoginClickListener implements View.OnClickListener {
    public final int kind;
    public final LoginActivity activity;

    public /* synthetic */ LoginClickListener(LoginActivity loginActivity, int i) {
        this.kind = i;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LoginActivity.continuarConLicencia(this.activity, view);
                return;
            case 1:
                LoginActivity.verContrato(this.activity, view);
                return;
            case 2:
                LoginActivity.activarConTerminos(this.activity, view);
                return;
            default:
                LoginActivity.openLinkTree(this.activity, view);
                return;
        }
    }
}
