package com.example.localapp;

/** Runnables de MainActivity y LoginActivity. */
public final class ActivityRunnable implements Runnable {
    public final int action;
    public final Object target;

    public ActivityRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        // target is cast to match the code, so a mismatched pair throws ClassCastException when
        // run.
        switch (action) {
            case 0: MainActivity$1.onNetworkLostStatus((MainActivity$1) target); break;
            default: LoginActivity.iniciarSolicitudDemo((LoginActivity) target); break;
        }
    }
}
