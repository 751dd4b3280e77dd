package com.example.localapp;

/** Listener de clicks en elementos de MainActivity (Marca, Modelo, Trabajo). */
public final class MainActivityItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityItemClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int pos, long id) {
        // Code 0 handles Marca, 1 Modelo; every other value, not only 2, goes to Trabajo.
        switch (action) {
            case 0: MainActivity.onMarcaItemSelected(activity, parent, view, pos, id); break;
            case 1: MainActivity.onModeloItemSelected(activity, parent, view, pos, id); break;
            default: MainActivity.onTrabajoItemSelected(activity, parent, view, pos, id); break;
        }
    }
}
