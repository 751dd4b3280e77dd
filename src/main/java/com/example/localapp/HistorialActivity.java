/*
 * Screen listing stored repair tickets with a text search and a state filter. cargarTickets reads
 * the tickets and the pending-sync flag from TicketDAO on a worker thread, then on the UI thread
 * stores them in listaCompleta and runs aplicarFiltroMaestro, which narrows them by
 * estadoFiltroActual and the search text and passes the result to mostrarLista. Typing, the state
 * dialog and the sync button all re-run this chain.
 */
package com.example.localapp;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class HistorialActivity extends AppCompatActivity {

    private RecyclerView recycler;
    private TextView txtSinDatos;
    private ImageView btnAtras;
    private EditText etBuscar;
    private TicketAdapter adapter;
    private ProgressBar progressBar;
    private ExtendedFloatingActionButton btnSyncAll;
    private FloatingActionButton btnFiltroEstado;
    /**
     * Holds the unfiltered list from the last load; it is replaced only inside runOnUiThread, so
     * filtering on the UI thread never sees it change mid-loop.
     */
    private List<Ticket> listaCompleta = new ArrayList<>();
    private String estadoFiltroActual = "RECIBIDO";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);

        recycler = findViewById(R.id.recyclerTickets);
        txtSinDatos = findViewById(R.id.txtSinDatos);
        btnAtras = findViewById(R.id.btnAtras);
        etBuscar = findViewById(R.id.etBuscar);
        progressBar = findViewById(R.id.progressBar);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        btnAtras.setOnClickListener(v -> finish());

        etBuscar.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke re-filters the loaded list in memory, with no database read.
                aplicarFiltroMaestro(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        btnSyncAll = findViewById(R.id.btnSyncAll);
        btnSyncAll.setOnClickListener(v -> {
            Toast.makeText(this, "Sincronizando con la nube...", Toast.LENGTH_SHORT).show();
            // The button stays disabled until the worker thread reports back, so a second tap
            // cannot start another sync while one runs.
            btnSyncAll.setEnabled(false);

            new Thread(() -> {
                TicketDAO dao = new TicketDAO();
                int resultado = dao.sincronizarAhora(HistorialActivity.this);
                runOnUiThread(() -> {
                    btnSyncAll.setEnabled(true);
                    // Only a positive count counts as success; zero or a negative value shows the
                    // failure toast and skips the reload.
                    if (resultado > 0) {
                        Toast.makeText(this, "✅ Éxito: " + resultado + " tickets subidos", Toast.LENGTH_LONG).show();
                        // The reload also asks tienePendientes again, which hides the sync button
                        // once nothing is left pending.
                        cargarTickets();
                    } else {
                        Toast.makeText(this, "❌ Falló la subida. Revisa tu internet o la base de datos.", Toast.LENGTH_LONG).show();
                    }
                });
            }).start();
        });

        btnFiltroEstado = findViewById(R.id.btnFiltroEstado);
        btnFiltroEstado.setOnClickListener(v -> mostrarDialogoFiltros());
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is both the first load and the refresh
        // on returning to the screen.
        cargarTickets();
    }

    private void cargarTickets() {
        progressBar.setVisibility(android.view.View.VISIBLE);
        txtSinDatos.setVisibility(android.view.View.GONE);

        // Database reads run off the main thread, and every view change waits for runOnUiThread,
        // because views may only be touched on the UI thread.
        new Thread(() -> {
            TicketDAO dao = new TicketDAO();
            ArrayList<Ticket> lista = dao.obtenerTodos(HistorialActivity.this);
            boolean hayPendientes = dao.tienePendientes(HistorialActivity.this);

            runOnUiThread(() -> {
                progressBar.setVisibility(android.view.View.GONE);

                if (hayPendientes) btnSyncAll.setVisibility(android.view.View.VISIBLE);
                else btnSyncAll.setVisibility(android.view.View.GONE);

                if (lista != null && !lista.isEmpty()) {
                    listaCompleta = lista;
                    // Reapplying the text still in the field keeps the user's search across
                    // reloads.
                    aplicarFiltroMaestro(etBuscar.getText().toString());
                } else {
                    listaCompleta = new ArrayList<>();
                    txtSinDatos.setVisibility(android.view.View.VISIBLE);
                    // The empty case is drawn here directly because aplicarFiltroMaestro returns
                    // early on an empty listaCompleta.
                    mostrarLista(new ArrayList<>());
                }
            });
        }).start();
    }

    private void aplicarFiltroMaestro(String textoBusqueda) {
        if (listaCompleta == null || listaCompleta.isEmpty()) return; // Si no hay datos, no hacemos nada

        List<Ticket> listaFiltrada = new ArrayList<>();
        // The query, name and brand are lower-cased, and the id matches as a substring, so "12"
        // finds ticket 112 and an empty query matches every ticket.
        String busqueda = textoBusqueda.toLowerCase();

        for (Ticket t : listaCompleta) {
            boolean coincideEstado = estadoFiltroActual.equals("TODOS") ||
                    (t.getEstado() != null && t.getEstado().equalsIgnoreCase(estadoFiltroActual));

            boolean coincideTexto = String.valueOf(t.getId()).contains(busqueda) ||
                    t.getNombre().toLowerCase().contains(busqueda) ||
                    t.getMarca().toLowerCase().contains(busqueda);

            if (coincideEstado && coincideTexto) {
                listaFiltrada.add(t);
            }
        }
        mostrarLista(listaFiltrada);
    }

    // --- DIÁLOGO DE FILTRO POR ESTADO ---
    private void mostrarDialogoFiltros() {
        final String[] estados = {"TODOS", "RECIBIDO", "EN REPARACION", "LISTO", "ENTREGADO", "NO REPARADO"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Filtrar por Estado");

        builder.setItems(estados, (dialog, which) -> {
            // Aplicar solo el filtro de estado
            estadoFiltroActual = estados[which];
            Toast.makeText(this, "Filtro: " + estadoFiltroActual, Toast.LENGTH_SHORT).show();
            // Limpia la barra de búsqueda
            etBuscar.setText("");

            // Refresca la lista con el nuevo filtro
            aplicarFiltroMaestro("");
        });

        builder.show();
    }

    private void mostrarLista(List<Ticket> lista) {
        if (lista.isEmpty()) {
            recycler.setVisibility(android.view.View.GONE);
            txtSinDatos.setVisibility(android.view.View.VISIBLE);
        } else {
            recycler.setVisibility(android.view.View.VISIBLE);
            txtSinDatos.setVisibility(android.view.View.GONE);
            // Each call builds a new adapter on a copy of the filtered list, replacing the one
            // before.
            adapter = new TicketAdapter(this, new ArrayList<>(lista));
            recycler.setAdapter(adapter);
        }
    }
}
