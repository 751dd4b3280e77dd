package com.example.localapp;

/**
 * Listener de clicks de MainActivity.
 */
public final class MainActivityClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        // One listener class serves five buttons; the action code given at construction picks the
        // handler.
        switch (action) {
            case 0: MainActivity.onFechaClick(activity, v); break;
            case 1: MainActivity.onSaveClick(activity, v); break;
            case 2: MainActivity.openHistorial(activity, v); break;
            case 3: MainActivity.onPhotoClick(activity, v); break;
            // Any code other than 0 to 3 lands here.
            default: MainActivity.onClearPhotoClick(activity, v); break;
        }
    }
}
