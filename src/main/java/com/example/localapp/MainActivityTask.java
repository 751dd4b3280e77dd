package com.example.localapp;

// Runnable que reemplaza a las expresiones lambda de MainActivity
public final class MainActivityTask implements Runnable {
    /**
     * kind 0 to 2 choose their status actions, and any other value shows the registering status.
     * The thread it runs on is chosen by whoever posts it.
     */
    public final int kind;
    public final MainActivity activity;

    public /* synthetic */ MainActivityTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.callOfflineTimeBombCheck(this.activity);
                return;
            case 1:
                MainActivity.showOfflineStatus(this.activity);
                return;
            case 2:
                MainActivity.showUploadingStatus(this.activity);
                return;
            default:
                MainActivity.showRegisteringStatus(this.activity);
                return;
        }
    }
}
