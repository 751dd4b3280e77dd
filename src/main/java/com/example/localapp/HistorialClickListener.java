package com.example.localapp;

import android.view.View;

/**
 * kind 0 goes back and 1 syncs. Any other value opens the filter. kind must match the view it is
 * attached to.
 */
public final class HistorialClickListener implements View.OnClickListener {
    public final int kind;
    public final HistorialActivity activity;

    public /* synthetic */ HistorialClickListener(HistorialActivity historialActivity, int i) {
        this.kind = i;
        this.activity = historialActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                HistorialActivity.onBackClick(this.activity, view);
                return;
            case 1:
                HistorialActivity.onSyncClick(this.activity, view);
                return;
            default:
                HistorialActivity.onFilterClick(this.activity, view);
                return;
        }
    }
}
