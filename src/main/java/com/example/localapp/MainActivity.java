/*
 * Runs one form screen for logging repair tickets. The user picks brand, model and job from linked
 * dropdowns, then fills in customer data, prices, a delivery date and an optional camera photo;
 * guardarDatos saves the ticket through TicketDAO on a background thread. When the Intent carries
 * MODO_EDICION, the same form is filled from Intent extras, and saving updates the ticket whose id
 * came in the extras, then closes the screen. Before saving, a photo is shrunk into a cache file
 * and uploaded through CloudinaryApi, and the returned secure_url is stored on the ticket. Saving
 * also depends on a license check: verificarSuscripcionSilenciosa stamps each successful check in
 * the AppConfig preferences, and validarBombaDeTiempoOffline disables the save button once that
 * stamp is seven or more days old.
 */
package com.example.localapp;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The form's state lives in instance fields shared by the UI thread and the save thread: photo Uri
 * and URL, selected delivery date, edit id and brand lists. They are reset together by
 * cleaningAndReset after a successful save.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Zero means a new ticket is being created; any positive value is the id of the ticket being
     * edited. guardarDatos uses it to choose between actualizarTicket and registrarTicket, and
     * limpiarCampos sets it back to zero.
     */
    private int idTicketAEditar = 0;



    // Vistas
    TextInputEditText etNombre, etTelefono, etFechaEntrega, etMarcaManual, etModeloManual, etPatron, etObservaciones;
    TextInputEditText etTrabajoManual, etCosto, etAnticipo;
    AutoCompleteTextView spMarca, spModelo, spTrabajo;
    CheckBox cbMismoCliente;
    CheckBox cbAvisarCliente;



    TextInputLayout layoutMarcaManual, layoutModeloManual, layoutTrabajoManual;
    Button btnGuardar, btnVerHistorial, btnLiquidar;

    // Evidencia Foto
    private Uri fotoUri;
    /**
     * Together with fotoUri, this points at the file the camera writes into. fotoUri is the
     * FileProvider content Uri handed to the camera and later read back by crearArchivoDesdeUri.
     * This field is the same file as a File object.
     */
    private File archivoFotoActual; // Para guardar la referencia del archivo real
    ImageView imgFotoEvidencia;
    LinearLayout layoutPlaceholder;
    ImageButton btnBorrarFoto;
    CardView cardFoto;
    /**
     * Registered in onCreate for the TakePicture contract; abrirCamaraSegura launches it with
     * fotoUri as the output target.
     */
    private ActivityResultLauncher<Uri> lanzadorCamara;

    /**
     * Built over listaMarcas itself, so guardarDatos can insert a learned brand into the list and
     * call notifyDataSetChanged to refresh the dropdown without rebuilding the adapter.
     */
    ArrayAdapter<String> adapterMarcas;
    /**
     * Only the name, observations and manual-brand boxes get the AllCaps filter. guardarDatos
     * still calls toUpperCase on name, manual brand, manual model and manual job, so text from
     * fields without the filter is also upper-cased where it matters.
     */
    private void aplicarMayusculas() {
        // Filtro para convertir automáticamente a MAYÚSCULAS mientras escribes
        InputFilter[] allCaps = new InputFilter[]{new InputFilter.AllCaps()};

        // Aplicamos a los campos de texto principales
        etNombre.setFilters(allCaps);
        etObservaciones.setFilters(allCaps);
        etMarcaManual.setFilters(allCaps);
    }
    // Modelos conocidos por marca
    Map<String, String[]> datosModelos = new HashMap<>();

    /**
     * The last entry, OTRO, is the one spTrabajo's click listener watches to reveal the manual job
     * box; guardarDatos then replaces OTRO with that box's text.
     */
    String[] trabajosComunes = {
            "CAMBIO DE PANTALLA", "CAMBIO DE BATERÍA", "CENTRO DE CARGA",
            "LIMPIEZA", "MOJADO", "CUENTA", "LIBERACION", "MICROFONO", "BOCINA", "CAMBIO DE TAPA", "OTRO"
    };

    // Variables para guardar las rutas reales
    String rutaFotoActual = null;
    /**
     * Holds the delivery date as year-month-day, such as Y-03-05, or null when no date is chosen.
     * It is passed straight into the Ticket constructor and cleared by limpiarCampos.
     */
    String fechaEntregaSeleccionada = null;
    /**
     * A mutable ArrayList whose last element is kept as OTRO: both cargarDatosFalsos and
     * guardarDatos insert new brands at size() - 1, so OTRO always stays at the bottom of the
     * dropdown.
     */
    List<String> listaMarcas;
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * An empty string means no uploaded photo; otherwise it holds the URL returned by the upload
     * or received in edit mode. The save thread uploads only when this is empty and fotoUri is
     * set, so a photo already in the cloud is not sent twice.
     */
    private String urlFotoNube = "";
    /**
     * Kept as a field so onDestroy can unregister the same callback that iniciarRadarDeInternet
     * registered.
     */
    private ConnectivityManager.NetworkCallback monitorDeRed;



    /**
     * Opens a date dialog that starts on today. The minimum date is one second before now, so
     * today remains the earliest selectable day and earlier days are disabled. Picking a date
     * writes two forms: a day/month/year string for the visible box and the year-month-day string
     * kept in fechaEntregaSeleccionada.
     */
    private void mostrarSelectorFecha() {
        // Obtenemos la fecha de hoy para que sea la predeterminada
        Calendar calendario = Calendar.getInstance();
        int year = calendario.get(Calendar.YEAR);
        int month = calendario.get(Calendar.MONTH);
        int day = calendario.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                (view, year1, monthOfYear, dayOfMonth) -> {
                    // Formateamos la fecha para que se vea bonita en el cuadro (ejemplo: 20/10/2026)
                    String fechaBonita = String.format(Locale.getDefault(), "%02d/%02d/%d", dayOfMonth, monthOfYear + 1, year1);
                    // DatePicker months are zero-based, which is why both format strings add one:
                    // choosing day 5 of month index 2 shows 05/03/Y and stores Y-03-05.
                    etFechaEntrega.setText(fechaBonita);

                    // Guardamos la fecha en formato ISO (2026-10-20)
                    fechaEntregaSeleccionada = String.format(Locale.getDefault(), "%d-%02d-%02d", year1, monthOfYear + 1, dayOfMonth);
                }, year, month, day);

        // Restricción: No se puede elegir una fecha del pasado (debe ser mínimo hoy)
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);

        datePickerDialog.show();
    }
    /**
     * Setup order matters here. Views must be bound before listeners touch them, cargarDatosFalsos
     * must fill listaMarcas before configurarDropdowns wraps it in an adapter, and
     * registerForActivityResult must run during creation, before the activity is started, as the
     * AndroidX result API requires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Enlaces de UI
        imgFotoEvidencia = findViewById(R.id.imgFotoEvidencia);
        layoutPlaceholder = findViewById(R.id.layoutPlaceholder);
        btnBorrarFoto = findViewById(R.id.btnBorrarFoto);
        cardFoto = findViewById(R.id.cardFoto);

        // Vistas
        inicializarVistas();
        verificarPermisosNotificaciones();
        iniciarMotorNotificaciones();
        // Carga listas
        cargarDatosFalsos();
        // configurarDropdowns needs listaMarcas, which only exists after cargarDatosFalsos has run
        // on the line above.
        configurarDropdowns();
        iniciarRadarDeInternet();

        // LÓGICA DE EDICIÓN (Rellena todo)
        Intent intent = getIntent();
        boolean esEdicion = intent.getBooleanExtra("MODO_EDICION", false);
        // The save listener is attached before the edit branch so that btnLiquidar's handler and
        // the normal button both call the same guardarDatos.
        btnGuardar.setOnClickListener(v -> guardarDatos());
        // Edit mode copies each field from Intent extras. Missing extras fall back to null
        // strings, 0 for the id, 0.0 for the amounts and false for the notify flag.
        if (esEdicion) {
            idTicketAEditar = intent.getIntExtra("id", 0);
            etNombre.setText(intent.getStringExtra("nombre"));
            etTelefono.setText(intent.getStringExtra("telefono"));
            // Passing false to setText stops the AutoCompleteTextView from filtering and popping
            // its dropdown while the saved values are filled in.
            spMarca.setText(intent.getStringExtra("marca"), false);
            spModelo.setText(intent.getStringExtra("modelo"), false);
            spTrabajo.setText(intent.getStringExtra("trabajo"), false);
            etPatron.setText(intent.getStringExtra("patron"));
            etObservaciones.setText(intent.getStringExtra("falla"));
            // LÓGICA PARA CARGAR LA FECHA DE ENTREGA
            String fechaGuardada = intent.getStringExtra("fechaEntrega");
            // The saved date is kept as-is in both the text box and fechaEntregaSeleccionada, so
            // resaving without reopening the picker keeps the stored value unchanged.
            if (fechaGuardada != null && !fechaGuardada.isEmpty()) {
                fechaEntregaSeleccionada = fechaGuardada;
                etFechaEntrega.setText(fechaGuardada);
            }
            cbAvisarCliente.setChecked(intent.getBooleanExtra("requiereAviso", false));
            // Carga de la Foto con Glide
            String fotoGuardada = getIntent().getStringExtra("fotoUri");
            // A non-empty saved link is loaded from the network by Glide and stored in
            // urlFotoNube. Because urlFotoNube is then non-empty, guardarDatos skips the upload
            // and reuses the link.
            if (fotoGuardada != null && !fotoGuardada.isEmpty()) {
                urlFotoNube = fotoGuardada; // Asignamos el link a nuestra variable

                Glide.with(this)
                        .load(urlFotoNube) // <-- CLAVE: Pasamos el link, no el Bitmap
                        .into(imgFotoEvidencia);

                layoutPlaceholder.setVisibility(View.GONE);
                btnBorrarFoto.setVisibility(View.VISIBLE);
            } else {
                urlFotoNube = ""; // Si no tiene foto, limpiamos la variable
                layoutPlaceholder.setVisibility(View.VISIBLE);
                btnBorrarFoto.setVisibility(View.GONE);
            }

            double costoTotal = intent.getDoubleExtra("costo", 0.0);
            double anticipoGuardado = intent.getDoubleExtra("anticipo", 0.0);
            // The outstanding balance decides whether the collect button appears. For example,
            // costo 500.0 with anticipo 200.0 gives saldo 300.0, and the button reads COBRAR
            // RESTANTE ($300.0), since a double is concatenated as-is.
            double saldo = costoTotal - anticipoGuardado;

            etCosto.setText(String.valueOf(costoTotal));
            etAnticipo.setText(String.valueOf(anticipoGuardado));

            btnGuardar.setText("ACTUALIZAR TICKET");

            if (saldo > 0) {
                btnLiquidar.setVisibility(View.VISIBLE);
                btnLiquidar.setText("💸 COBRAR RESTANTE ($" + saldo + ")");
                // Collecting the balance sets the advance equal to the total, so the balance
                // becomes zero, then saves through the normal path. The toast shows right away,
                // before the background save has finished.
                btnLiquidar.setOnClickListener(v -> {
                    etAnticipo.setText(String.valueOf(costoTotal));
                    guardarDatos();
                    Toast.makeText(this, "💰 ¡Cobrado! Ticket Actualizado", Toast.LENGTH_SHORT).show();
                });
            } else {
                btnLiquidar.setVisibility(View.GONE);
            }
        }

        btnVerHistorial.setOnClickListener(v -> {
            startActivity(new Intent(this, HistorialActivity.class));
        });

        // CAMARA
        lanzadorCamara = registerForActivityResult(new ActivityResultContracts.TakePicture(), isSuccess -> {
            // TakePicture reports only whether the camera wrote into fotoUri. On success Glide
            // reads that Uri with disk and memory caches disabled, so the preview is read fresh
            // from the new file rather than from a cached image.
            if (isSuccess && fotoUri != null) {
                try {
                    // Construimos la instrucción para que Glide cargue exactamente lo que la cámara guardó
                    Glide.with(MainActivity.this)
                            .load(fotoUri) // <-- CLAVE: Le pasamos el Uri capturado directamente
                            .apply(new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE) // <-- Evita que se repita la foto vieja
                                    .skipMemoryCache(true))
                            .into(imgFotoEvidencia);

                    // Cambiar visibilidades
                    layoutPlaceholder.setVisibility(View.GONE);
                    btnBorrarFoto.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Error al cargar la imagen", Toast.LENGTH_SHORT).show();
                }
            } else {
                // On cancel or failure fotoUri is cleared, so tapping the card opens the camera
                // again instead of the zoom viewer and the save thread skips the upload.
                fotoUri = null;
                Toast.makeText(this, "Cámara cancelada", Toast.LENGTH_SHORT).show();
            }
        });
        // Any tap on the photo card first checks for an active network; when offline, both taking
        // a photo and opening the zoom viewer are blocked, because a photo can only be kept by
        // uploading it during save.
        cardFoto.setOnClickListener(v -> {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            if (!isConnected) {
                Toast.makeText(MainActivity.this, "⚠️ Modo Offline: Las fotos requieren internet. Sube el ticket sin foto.", Toast.LENGTH_LONG).show();
                return; // Bloqueamos la apertura de la cámara y salimos del listener
            }
            // An existing photo, whether a local capture or a saved URL, opens the full-screen
            // viewer; only an empty card starts the camera.
            if (fotoUri != null || (urlFotoNube != null && !urlFotoNube.isEmpty())) {
                mostrarFotoConZoom();
            } else {
                abrirCamaraSegura();
            }
        });

        // Clears the local Uri, the cloud link and the preview. After this a save stores a null
        // photo URL, and a tap on the card opens the camera again.
        btnBorrarFoto.setOnClickListener(v -> {
            fotoUri = null;
            urlFotoNube = "";
            imgFotoEvidencia.setImageDrawable(null);
            layoutPlaceholder.setVisibility(View.VISIBLE);
            btnBorrarFoto.setVisibility(View.GONE);
        });
    }

    /**
     * Runs on every return to the screen: the offline deadline is rechecked at once from stored
     * time, and a background license check may then refresh that stored time.
     */
    @Override
    public void onResume() {
        super.onResume();
        validarBombaDeTiempoOffline();
        verificarSuscripcionSilenciosa();
    }

    /**
     * Unregisters the default-network callback so the system stops calling into this activity
     * after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dejamos de escuchar los cambios de red
        if (monitorDeRed != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(monitorDeRed);
            }
        }
    }

    /**
     * Links three dropdowns. Choosing a brand rebuilds the model list through actualizarModelos,
     * and choosing OTRO in any of brand, model or job shows the matching manual text box.
     */
    private void configurarDropdowns() {
        // MARCAS
        adapterMarcas = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, listaMarcas);
        spMarca.setAdapter(adapterMarcas);

        // MODELOS (Lógica en cascada simple)
        spMarca.setOnItemClickListener((parent, view, position, id) -> {
            String marcaElegida = parent.getItemAtPosition(position).toString();
            actualizarModelos(marcaElegida);
            // Mostrar u ocultar el cuadro de texto de la marca
            if (marcaElegida.equals("OTRO")) {
                layoutMarcaManual.setVisibility(View.VISIBLE);
            } else {
                layoutMarcaManual.setVisibility(View.GONE);
            }
            if (!datosModelos.containsKey(marcaElegida)) {
                // Si no existe en mis datos locales, solo queda OTRO para que el usuario escriba el modelo
                actualizarModelos(marcaElegida);
            }
        });
        // Only the model's own OTRO choice controls the manual model box here; actualizarModelos
        // may already have shown it when the brand has no known models.
        spModelo.setOnItemClickListener((parent, view, position, id) -> {
            String modeloElegido = parent.getItemAtPosition(position).toString();
            if (modeloElegido.equals("OTRO")) {
                layoutModeloManual.setVisibility(View.VISIBLE);
            } else {
                layoutModeloManual.setVisibility(View.GONE);
            }
        });
        // TRABAJOS
        ArrayAdapter<String> adapterTrabajos = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, trabajosComunes);
        spTrabajo.setAdapter(adapterTrabajos);
        spTrabajo.setOnItemClickListener((parent, view, position, id) -> {
            String trabajoElegido = parent.getItemAtPosition(position).toString();
            if (trabajoElegido.equals("OTRO")) {
                layoutTrabajoManual.setVisibility(View.VISIBLE);
            } else {
                layoutTrabajoManual.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Brands missing from datosModelos, or mapped to an empty array, get a list holding only OTRO.
     * For example, Alcatel is in listaMarcas but has no models, so picking it preselects OTRO and
     * opens the manual model box at once.
     */
    private void actualizarModelos(String marca) {
        String[] modelos = datosModelos.get(marca);
        if (modelos == null || modelos.length == 0) {
            modelos = new String[]{"OTRO"}; // Si no hay, solo dejar OTRO
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, modelos);
        spModelo.setAdapter(adapter);
        // A single OTRO entry means there is nothing to choose, so it is selected for the user;
        // otherwise any model left from the previous brand is cleared.
        if (modelos.length == 1 && modelos[0].equals("OTRO")) {
            spModelo.setText("OTRO", false);
            layoutModeloManual.setVisibility(View.VISIBLE);
        } else {
            spModelo.setText("", false);
            layoutModeloManual.setVisibility(View.GONE);
        }
    }

    /**
     * Reads and normalizes the form on the UI thread, rejects missing name or brand and invalid
     * numbers, then hands off to a background thread. That thread uploads the photo if needed,
     * inserts or updates the ticket, and posts the outcome back. The save button stays disabled
     * until one of the result branches re-enables it.
     */
    private void guardarDatos() {
        String nombre = etNombre.getText().toString().toUpperCase();
        String telefono = etTelefono.getText().toString();
        String marca = spMarca.getText().toString();
        String trabajo = spTrabajo.getText().toString();
        // When OTRO is chosen, the brand comes from the manual box, upper-cased. This learning
        // step runs before the name and brand check below, so a typed brand is remembered even if
        // the save is then rejected.
        boolean marcaEscrita = marca.equals("OTRO");
        if (marcaEscrita) marca = etMarcaManual.getText().toString().toUpperCase();
// --- APRENDIZAJE DE MARCAS ---
        // Si es una marca escrita a mano que no está en la lista, la guardamos permanentemente
        if (marcaEscrita && !marca.isEmpty() && !listaMarcas.contains(marca)) {
            // La insertamos justo antes de la opción "OTRO"
            listaMarcas.add(listaMarcas.size() - 1, marca);

            // Actualizamos el dropdown visualmente para que ya no tengas que reiniciar la app
            datosModelos.put(marca, new String[]{"OTRO"});
            // A learned brand gets a model list of only OTRO, so selecting it later goes straight
            // to manual model entry.
            adapterMarcas.notifyDataSetChanged();

            // Guardamos la nueva marca en la memoria de Android para siempre
            SharedPreferences prefs = getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
            // Learned brands are stored as one comma-separated string, and the first one is
            // written without a leading comma: after A then B the value is "A,B".
            // cargarDatosFalsos splits it back on later launches.
            String marcasCustom = prefs.getString("marcas_custom", "");
            if (marcasCustom.isEmpty()) {
                marcasCustom = marca;
            } else {
                marcasCustom += "," + marca;
            }
            prefs.edit().putString("marcas_custom", marcasCustom).apply();
        }
        String modelo = spModelo.getText().toString();
        if (modelo.equals("OTRO")) modelo = etModeloManual.getText().toString().toUpperCase();
        // An empty model, from a blank dropdown or a blank manual box, is stored as DESCONOCIDO
        // rather than an empty string.
        if (modelo.isEmpty()) modelo = "DESCONOCIDO"; // Por si acaso
        if (trabajo.equals("OTRO")) trabajo = etTrabajoManual.getText().toString().toUpperCase();

        // Nothing has been sent yet at this point, and the button is still enabled, so returning
        // here leaves the form ready for another try.
        if (nombre.isEmpty() || marca.isEmpty()) {
            Toast.makeText(this, "Falta Nombre o Marca", Toast.LENGTH_SHORT).show();
            return;
        }

        String patron = etPatron.getText().toString();
        String obs = etObservaciones.getText().toString();
        boolean tieneP = !patron.isEmpty();

        // Empty amount boxes count as 0.0; text that Double.parseDouble rejects stops the save
        // with a toast. A total of 350.5 with an empty advance is saved as 350.5 and 0.0.
        double precio = 0.0;
        double anticipo = 0.0;
        try {
            if (!etCosto.getText().toString().isEmpty())
                precio = Double.parseDouble(etCosto.getText().toString());
            if (!etAnticipo.getText().toString().isEmpty())
                anticipo = Double.parseDouble(etAnticipo.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Números inválidos", Toast.LENGTH_SHORT).show();
            return;
        }
        // Capturamos la fecha actual
        String fechaActual = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(new java.util.Date());
        // 1. PREPARAMOS LA INTERFAZ (Mensajes para el usuario)
        btnGuardar.setEnabled(false); // Bloqueamos el botón para evitar clics dobles

        // Copias finales para usarlas dentro del hilo
        final String marcaTicket = marca;
        // The lambda can only capture effectively final locals. marca, modelo, trabajo, precio and
        // anticipo are reassigned above, so final copies are made; the other locals are assigned
        // once and captured directly.
        final String modeloTicket = modelo;
        final String trabajoTicket = trabajo;
        final double precioTicket = precio;
        final double anticipoTicket = anticipo;

        // 2. ENCENDEMOS EL MOTOR DE FONDO
        new Thread(() -> {
            try {
                // The upload runs only for a fresh local capture. An edit that kept its saved URL,
                // or a form with no photo, goes straight to the database step.
                if (fotoUri != null && urlFotoNube.isEmpty()) {
                    // Notificamos a la UI que estamos subiendo la imagen
                    runOnUiThread(() -> btnGuardar.setText("Subiendo Evidencia... ☁️"));

                    // The photo is sent as a downscaled JPEG cache file, not as the camera
                    // original; a null result means the image could not be read or written, and
                    // the thrown exception sends control to the catch block below.
                    File archivoFinal = crearArchivoDesdeUri(fotoUri);
                    if (archivoFinal == null) throw new Exception("No se pudo procesar la foto local.");

                    MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
                    // Sent as a multipart form with the image in a part named file and an
                    // upload_preset part whose value is Tickets.
                    RequestBody requestFile = RequestBody.create(MEDIA_TYPE_JPEG, archivoFinal);
                    MultipartBody.Part body = MultipartBody.Part.createFormData("file", archivoFinal.getName(), requestFile);

                    RequestBody nombreCarpeta = RequestBody.create(MediaType.parse("text/plain"), "Tickets");
                    MultipartBody.Part presetPart = MultipartBody.Part.createFormData("upload_preset", null, nombreCarpeta);

                    // Usamos execute() que es síncrono, perfecto para segundo plano
                    Response<JsonObject> response = CloudinaryClient.getClient()
                            .create(CloudinaryApi.class)
                            .subirImagen("your-cloud-name", body, presetPart)
                            .execute();

                    // execute() blocks this background thread until the upload answers. Only a
                    // successful body yields secure_url; any other response throws, so the ticket
                    // is not saved without its photo.
                    if (response.isSuccessful() && response.body() != null) {
                        urlFotoNube = response.body().get("secure_url").getAsString();
                    } else {
                        throw new Exception("El servidor de imágenes rechazó el archivo.");
                    }
                }

                // Notificamos a la UI que ahora estamos guardando en la base de datos
                runOnUiThread(() -> btnGuardar.setText("Registrando en BD... 💾"));

                // Construcción del objeto
                Ticket nuevoTicket = new Ticket(
                        nombre, telefono, marcaTicket, modeloTicket, tieneP, patron, obs, trabajoTicket,
                        precioTicket, anticipoTicket, "RECIBIDO", urlFotoNube.isEmpty() ? null : urlFotoNube, false,
                        fechaEntregaSeleccionada, cbAvisarCliente.isChecked()
                );
                // The creation timestamp was captured on the UI thread when Guardar was pressed,
                // not when the background work finished.
                nuevoTicket.setFecha(fechaActual);

                TicketDAO dao = new TicketDAO();
                int idResultado;
                boolean exito;
                // Read again inside the thread from idTicketAEditar; the UI-thread lambdas below
                // then reuse this captured value.
                boolean esEdicion = (idTicketAEditar > 0);

                if (esEdicion) {
                    exito = dao.actualizarTicket(this, nuevoTicket, idTicketAEditar);
                    idResultado = idTicketAEditar;
                } else {
                    idResultado = dao.registrarTicket(this, nuevoTicket);
                    // registrarTicket's result is treated as success when it is a positive id or
                    // -2; -2 is reported to the user as an offline save, and any other value
                    // counts as a failure.
                    exito = (idResultado > 0 || idResultado == -2);
                }

                // LLEVAMOS EL RESULTADO DE VUELTA A LA PANTALLA PRINCIPAL
                runOnUiThread(() -> {
                    // All view work after the background steps is posted back with runOnUiThread,
                    // since views may only be touched from the main thread.
                    btnGuardar.setEnabled(true); // Volvemos a habilitar el botón

                    if (exito) {
                        if (esEdicion) {
                            Toast.makeText(this, "✅ ACTUALIZADO", Toast.LENGTH_SHORT).show();
                        } else {
                            if (idResultado == -2) Toast.makeText(this, "💾 Guardado Offline", Toast.LENGTH_LONG).show();
                            else Toast.makeText(this, "☁️ Guardado en Nube", Toast.LENGTH_SHORT).show();
                        }

                        // New tickets are printed once, and then a non-cancelable dialog offers a
                        // second copy. Either answer ends in cleaningAndReset. When Bluetooth
                        // permissions are missing, verificarPermisosBluetooth requests them and
                        // printing is skipped this time.
                        if (!esEdicion) {
                            try { if (verificarPermisosBluetooth()) TicketPrint.imprimir(this, nuevoTicket, idResultado); } catch (Exception e) { Toast.makeText(this, "Error impresión", Toast.LENGTH_SHORT).show(); }
                            new AlertDialog.Builder(this).setTitle("¿Copia Cliente?").setMessage("Imprimir copia adicional.").setCancelable(false)
                                    .setPositiveButton("SI", (d, w) -> { if (verificarPermisosBluetooth()) TicketPrint.imprimir(MainActivity.this, nuevoTicket, idResultado); cleaningAndReset(); })
                                    .setNegativeButton("NO", (d, w) -> cleaningAndReset()).show();
                        } else {
                            // After an edit, cleaningAndReset finishes the activity, returning to
                            // the screen that opened it.
                            cleaningAndReset();
                        }
                    } else {
                        // On a database failure the button text goes back to its idle label, and
                        // all form fields are kept so the user can retry.
                        btnGuardar.setText(esEdicion ? "ACTUALIZAR TICKET" : "GUARDAR TICKET");
                        Toast.makeText(this, "❌ Error al guardar BD.", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                // Manejo de errores inesperados
                runOnUiThread(() -> {
                    // Upload failures and any other exception from the thread end here; the
                    // message is shown to the user and the form is left intact.
                    btnGuardar.setEnabled(true);
                    btnGuardar.setText(idTicketAEditar > 0 ? "ACTUALIZAR TICKET" : "GUARDAR TICKET");
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    } // <--- ESTA ES LA LLAVE QUE CIERRA EL MÉTODO guardarDatos()

    // Bloquea el guardado si pasaron 7 días o más sin validar la licencia en la nube
    private boolean validarBombaDeTiempoOffline() {
        // Returns true and enables saving while fewer than seven whole days have passed since the
        // last successful license check; at seven or more it disables the button and dims it to
        // half opacity.
        SharedPreferences prefs = getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
        // A missing stamp defaults to the current time, so a device that has never checked gets a
        // difference of 0 days and may save.
        long ultimaValidacion = prefs.getLong("ultima_validacion_nube", System.currentTimeMillis());

        // Calculamos cuántos días han pasado desde el último éxito con la nube
        long tiempoActual = System.currentTimeMillis();
        // Integer division counts whole days only. A stamp 6.9 days old gives 6, which is still
        // allowed, while 7.0 days gives 7 and disables the button.
        long diferenciaDias = (tiempoActual - ultimaValidacion) / (24 * 60 * 60 * 1000);

        if (diferenciaDias >= 7) {
            btnGuardar.setEnabled(false);
            btnGuardar.setAlpha(0.5f);
            return false; // Día 7: Muerte civil para que conecte a internet
        } else {
            btnGuardar.setEnabled(true);
            btnGuardar.setAlpha(1.0f);
            return true; // Seguimos trabajando en modo avión
        }
    }
    /**
     * Binds every view field to its layout id. The calls that follow must run after these lookups,
     * because they use the bound fields.
     */
    private void inicializarVistas() {
        etNombre = findViewById(R.id.etNombre);
        etTelefono = findViewById(R.id.etTelefono);
        etMarcaManual = findViewById(R.id.etMarcaManual);
        etModeloManual = findViewById(R.id.etModeloManual);
        etPatron = findViewById(R.id.etPatron);
        etObservaciones = findViewById(R.id.etObservaciones);
        etTrabajoManual = findViewById(R.id.etTrabajoManual);
        etCosto = findViewById(R.id.etCosto);
        etAnticipo = findViewById(R.id.etAnticipo);
        cbMismoCliente = findViewById(R.id.cbMismoCliente);

        layoutMarcaManual = findViewById(R.id.layoutMarcaManual);
        layoutModeloManual = findViewById(R.id.layoutModeloManual);
        layoutTrabajoManual = findViewById(R.id.layoutTrabajoManual);

        spMarca = findViewById(R.id.spMarca);
        spModelo = findViewById(R.id.spModelo);
        spTrabajo = findViewById(R.id.spTrabajo);

        btnGuardar = findViewById(R.id.btnGuardar);
        btnVerHistorial = findViewById(R.id.btnVerHistorial);
        btnLiquidar = findViewById(R.id.btnLiquidar);
        // Placed after the three filtered fields are bound; calling it earlier would call
        // setFilters on null fields.
        aplicarMayusculas();

        etFechaEntrega = findViewById(R.id.etFechaEntrega);
        cbAvisarCliente = findViewById(R.id.cbAvisarCliente);

        // Configurar el clic en la caja para que abra el calendario
        etFechaEntrega.setOnClickListener(v -> {
            mostrarSelectorFecha();
        });
    }
    /**
     * Resets the form for the next ticket and turns off edit mode. Photo state is not touched
     * here; cleaningAndReset clears it.
     */
    private void limpiarCampos() {
        // Apagamos la bandera de edición por si acaso
        idTicketAEditar = 0;
        btnGuardar.setText("GUARDAR TICKET");
        // With "same customer" checked, name and phone stay, and focus moves to the brand so the
        // next device for that customer can be entered quickly.
        if (cbMismoCliente.isChecked()) {
            // LÓGICA: Si la casilla está marcada, NO borramos cliente ni teléfono
            etNombre.clearFocus();
            etTelefono.clearFocus();

            // 1. Ponemos el foco en Marca para agilizar
            // Si usas AutoCompleteTextView, requestFocus suele funcionar bien.
            // Si el teclado no aparece solo, el usuario verá el cursor parpadear ahí.
            spMarca.requestFocus();

            // 2. Avisamos con un Toast
            Toast.makeText(this, "Datos conservados", Toast.LENGTH_SHORT).show();

        } else {
            // LÓGICA RESETEO TOTAL
            etNombre.setText("");
            etTelefono.setText("");
            etNombre.requestFocus(); // El cursor va al nombre
        }

        // =========================================================
        // LO SIGUIENTE SIEMPRE SE BORRA (Sin importar el checkbox)
        // =========================================================

        // Spinners
        spMarca.setText("", false);
        spModelo.setText("", false);
        spTrabajo.setText("", false);

        // Cajas Manuales ("Otro")
        etMarcaManual.setText("");
        etModeloManual.setText("");
        etTrabajoManual.setText("");

        // Fallas y Patrón
        etObservaciones.setText("");
        etPatron.setText("");

        // El Dinero
        etCosto.setText("");
        etAnticipo.setText(""); // Ticket nuevo empieza en 0 pagado

        // Ocultar cajas "Otro"
        layoutMarcaManual.setVisibility(View.GONE);
        layoutModeloManual.setVisibility(View.GONE);
        layoutTrabajoManual.setVisibility(View.GONE);

        // Ocultar botón de cobrar
        btnLiquidar.setVisibility(View.GONE);
        // LIMPIAR CAMPOS DE FECHA Y AVISO
        etFechaEntrega.setText("");
        // Clearing the stored date as well as the box means the next ticket is saved with no
        // delivery date unless one is picked again.
        fechaEntregaSeleccionada = null;
        cbAvisarCliente.setChecked(false);
    }
    /**
     * Prefers the local capture over the cloud link. Glide accepts either a Uri or a String, so
     * one Object feeds both cases. If neither exists it simply returns.
     */
    private void mostrarFotoConZoom() {
        Object imagenACargar = (fotoUri != null) ? fotoUri :
                (urlFotoNube != null && !urlFotoNube.isEmpty()) ? urlFotoNube : null;

        if (imagenACargar == null) return;

        // A full-screen dialog holding a PhotoView, which supplies pinch zoom; its close button
        // only dismisses the dialog.
        Dialog dialogoZoom = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialogoZoom.setContentView(R.layout.dialog_visor_zoom);

        com.github.chrisbanes.photoview.PhotoView photoView = dialogoZoom.findViewById(R.id.photo_view);

        Glide.with(this)
                .load(imagenACargar)
                .into(photoView);

        ImageButton btnCerrar = dialogoZoom.findViewById(R.id.btnClose);
        btnCerrar.setOnClickListener(v -> dialogoZoom.dismiss());

        dialogoZoom.show();
    }

    /**
     * Runs off the main thread and returns early when no license id is stored. An active license
     * refreshes the offline stamp and the days-left indicator. An inactive one clears the id and
     * sends the user to LoginActivity. Any exception switches the indicator to the offline label.
     */
    private void verificarSuscripcionSilenciosa() {
        SharedPreferences prefs = getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
        String idTaller = prefs.getString("id_taller_licencia", "");

        if (idTaller.isEmpty()) return;

        new Thread(() -> {
            SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);
            try {
                // Requests only the activo and fecha_corte columns, filtering on the id with an
                // eq. prefix.
                Response<List<JsonObject>> response = api.verificarLicencia("eq." + idTaller, "activo,fecha_corte").execute();

                // An unsuccessful response or an empty result list changes nothing: no stamp, no
                // logout and no offline label.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    JsonObject datos = response.body().get(0);
                    boolean isActive = datos.get("activo").getAsBoolean();

                    if (isActive) {
                        // The new stamp restarts the seven-day offline allowance, and
                        // validarBombaDeTiempoOffline is posted to the UI thread so the button
                        // re-enables at once.
                        prefs.edit().putLong("ultima_validacion_nube", System.currentTimeMillis()).apply();
                        runOnUiThread(() -> validarBombaDeTiempoOffline());

                        if (datos.has("fecha_corte") && !datos.get("fecha_corte").isJsonNull()) {
                            // The cutoff date is read as midnight at the start of that day, local
                            // time, and the gap is cut to whole days. A cutoff 3.5 days ahead
                            // gives 3; a cutoff a few hours past gives 0, which still counts as a
                            // warning rather than expired.
                            String fechaCorte = datos.get("fecha_corte").getAsString();
                            // Días completos que faltan hasta la fecha de corte
                            long diasRestantes = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(fechaCorte).getTime()
                                    - System.currentTimeMillis()) / (24 * 60 * 60 * 1000L);

                            runOnUiThread(() -> {
                                TextView txtEstado = findViewById(R.id.tvDiasRestantes); // En MainActivity
                                ProgressBar pbTiempo = findViewById(R.id.barraSuscripcion); // En MainActivity

                                if (txtEstado != null && pbTiempo != null) {
                                    // The bar shows the remaining days clamped to 0..30, so 45
                                    // days fills it at 30 and negative values show 0.
                                    pbTiempo.setProgress((int) Math.max(0L, Math.min(30L, diasRestantes)));
                                    // More than 5 days is shown as active, 0 to 5 as a warning,
                                    // and below 0 as expired, each branch using its own color for
                                    // both the text and the bar.
                                    if (diasRestantes > 5) {
                                        txtEstado.setText("Suscripción activa: " + diasRestantes + " días restantes");
                                        txtEstado.setTextColor(Color.parseColor("#388E3C"));
                                        pbTiempo.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#388E3C")));
                                    } else if (diasRestantes >= 0) {
                                        txtEstado.setText("¡Aviso! Faltan " + diasRestantes + " días");
                                        txtEstado.setTextColor(Color.parseColor("#F57C00"));
                                        pbTiempo.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#F57C00")));
                                    } else {
                                        txtEstado.setText("Suscripción vencida");
                                        txtEstado.setTextColor(Color.parseColor("#D32F2F"));
                                        pbTiempo.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#D32F2F")));
                                    }
                                }
                            });
                        }
                    } else {
                        // An inactive license removes the stored id and opens the login screen.
                        // Because the id is gone, later checks return early until a new login
                        // stores one again.
                        runOnUiThread(() -> {
                            prefs.edit().remove("id_taller_licencia").apply();
                            startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            finish();
                        });
                    }
                }
            } catch (Exception e) {
                // Covers network errors, a missing or wrongly typed activo field, and a date that
                // cannot be parsed; each shows the same offline label as a lost network.
                runOnUiThread(() -> {
                    TextView txtEstado = findViewById(R.id.tvDiasRestantes);
                    ProgressBar pbTiempo = findViewById(R.id.barraSuscripcion);

                    if (txtEstado != null && pbTiempo != null) {
                        txtEstado.setText("Trabajando sin conexión (Offline)");
                        txtEstado.setTextColor(Color.parseColor("#757575"));
                        pbTiempo.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#757575")));
                    }
                });
            }
        }).start();
    }
    /**
     * Asks for the camera permission first and returns without opening the camera, so the user has
     * to tap again after granting it. With permission, it creates a uniquely named file in the
     * app's pictures folder and launches the camera with a FileProvider Uri for that file.
     */
    private void abrirCamaraSegura() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 102);
            Toast.makeText(this, "Por favor, otorga el permiso de cámara y vuelve a intentar.", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // getExternalFilesDir can return null when shared storage is not available; the null
            // check only skips mkdirs.
            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (storageDir != null && !storageDir.exists()) {
                storageDir.mkdirs();
            }

            // GENERA EL NOMBRE ÚNICO. Ejemplo: "HD_20260218_151500.jpg"
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The name is stamped to the second, so two captures in the same second would reuse
            // one file name.
            String archivoNombre = "HD_" + timeStamp + ".jpg";

            // Crea el objeto File físico con ese nombre
            archivoFotoActual = new File(storageDir, archivoNombre);

            // Usa la autoridad para obtener el Uri al archivo que se está guardando
            fotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", archivoFotoActual);

            // FileProvider.getUriForFile needs a provider declared with the authority package name
            // + .fileprovider; a missing declaration makes it throw, and that lands in the catch
            // below.
            lanzadorCamara.launch(fotoUri);

        } catch (Exception e) {
            archivoFotoActual = null;
            Toast.makeText(this, "Error al preparar la ruta: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Decodes the captured image fully, scales it to fit within 1280 by 1280 keeping its aspect
     * ratio, and writes it as JPEG at quality 80. Every call overwrites the same foto_upload.jpg
     * in the cache folder, and any failure returns null.
     */
    private File crearArchivoDesdeUri(Uri uri) {
        try {
            // 1. Cargar la imagen pesada en memoria
            InputStream inputStream = getContentResolver().openInputStream(uri);
            // decodeStream returns null for data it cannot read as an image, which the null check
            // below turns into a null result.
            android.graphics.Bitmap imagenOriginal = android.graphics.BitmapFactory.decodeStream(inputStream);
            if (inputStream != null) inputStream.close();

            if (imagenOriginal == null) return null;

            // 2. Hacerla más ligera (máximo 1280 px por lado)
            int anchoMax = 1280;
            int altoMax = 1280;
            // The smaller of the two scale factors keeps both sides within bounds. A 4000x3000
            // photo gives min(0.32, 0.4267) = 0.32, producing 1280x960.
            float ratio = Math.min((float) anchoMax / imagenOriginal.getWidth(), (float) altoMax / imagenOriginal.getHeight());
            int nuevoAncho = Math.round(imagenOriginal.getWidth() * ratio);
            int nuevoAlto = Math.round(imagenOriginal.getHeight() * ratio);

            android.graphics.Bitmap imagenComprimida = android.graphics.Bitmap.createScaledBitmap(imagenOriginal, nuevoAncho, nuevoAlto, true);

            // 3. Guardar esta versión comprimida en un archivo temporal en el celular
            File archivoSalida = new File(this.getCacheDir(), "foto_upload.jpg");
            // Writing over the single cache file means an upload must finish reading it before
            // another call to crearArchivoDesdeUri runs.
            FileOutputStream outputStream = new FileOutputStream(archivoSalida);

            // Calidad JPEG al 80%
            imagenComprimida.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.flush();
            outputStream.close();

            return archivoSalida; // Devolvemos el archivo ligero para subirlo a la nube
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Builds the same multipart request as the save thread, but sends it with enqueue, so Retrofit
     * runs the call in the background and delivers the callbacks on the main thread. Only a
     * successful body sets urlFotoNube.
     */
    private void subirFotoACloudinary(File archivoFoto) {
        Toast.makeText(this, "Subiendo foto en HD... ☁️", Toast.LENGTH_SHORT).show();

        // 1. Preparar el archivo
        MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
        RequestBody requestFile = RequestBody.create(MEDIA_TYPE_JPEG, archivoFoto);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", archivoFoto.getName(), requestFile);

        // 2. El preset llamado "Tickets" en Cloudinary
        RequestBody nombreCarpeta = RequestBody.create(MediaType.parse("text/plain"), "Tickets");
        MultipartBody.Part presetPart = MultipartBody.Part.createFormData("upload_preset", null, nombreCarpeta);

        // 3. Disparar
        CloudinaryApi api = CloudinaryClient.getClient().create(CloudinaryApi.class);

        String MI_CLOUD_NAME = "your-cloud-name";

        // On success the returned secure_url goes into urlFotoNube. An error response and a
        // network failure each only show a toast and leave urlFotoNube unchanged.
        api.subirImagen(MI_CLOUD_NAME, body, presetPart).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // ¡ÉXITO! Sacamos el link seguro
                    urlFotoNube = response.body().get("secure_url").getAsString();
                    Toast.makeText(MainActivity.this, "¡Foto HD en la nube! ✅", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "Error Nube", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(MainActivity.this, "Error Conexión", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Fills datosModelos with fixed model lists per brand. Each list put here ends with OTRO, and
     * the "--- ... ---" entries are ordinary list items that serve as group headers. It then
     * builds listaMarcas and merges in brands learned in earlier sessions.
     */
    private void cargarDatosFalsos() {
        // MODELOS POR MARCA (Simulado)
        // SAMSUNG
        datosModelos.put("Samsung", new String[]{
                "--- SERIE A (Entrada) ---",
                "Galaxy A01",
                "Galaxy A01 Core",
                "Galaxy A02",
                "Galaxy A02s",
                "Galaxy A03",
                "Galaxy A03 Core",
                "Galaxy A03s",
                "Galaxy A04",
                "Galaxy A04e",
                "Galaxy A04s",
                "Galaxy A05",
                "Galaxy A06",

                "--- SERIE A (10 - 20) ---",
                "Galaxy A10s",
                "Galaxy A11",
                "Galaxy A12",
                "Galaxy A13",
                "Galaxy A14 4G",
                "Galaxy A14 5G",
                "Galaxy A15 4G",
                "Galaxy A15 5G",
                "Galaxy A16 ",
                "Galaxy A20",
                "Galaxy A20s",
                "Galaxy A21s",
                "Galaxy A22 4G",
                "Galaxy A22 5G",
                "Galaxy A23",
                "Galaxy A24",
                "Galaxy A25",
                "Galaxy A26",

                "--- SERIE A (Media Alta) ---",
                "Galaxy A30s",
                "Galaxy A31",
                "Galaxy A32 4G",
                "Galaxy A32 5G",
                "Galaxy A33",
                "Galaxy A34",
                "Galaxy A35",
                "Galaxy A36",
                "Galaxy A50",
                "Galaxy A51",
                "Galaxy A52",
                "Galaxy A52s",
                "Galaxy A53",
                "Galaxy A54",
                "Galaxy A55",
                "Galaxy A56",

                "--- SERIE S / FE ---",
                "Galaxy S20 FE",
                "Galaxy S21",
                "Galaxy S21 FE",
                "Galaxy S21 Ultra",
                "Galaxy S22 Ultra",
                "Galaxy S23 Ultra",

                "--- CLÁSICOS ---",
                "Grand Prime Plus",
                "J2 Prime",
                "J4 Core",
                "J6 Plus",
                "J7 Neo",
                "J7 Prime",
                "J8",
                "OTRO"                 // Para los modelos que no están en la lista
        });

        // XIAOMI
        datosModelos.put("Xiaomi", new String[]{
                // --- REDMI (Los Clásicos Numéricos) ---
                "--- REDMI (Números) ---",
                "Redmi 9A",
                "Redmi 9C",
                "Redmi 9T",
                "Redmi 10A",
                "Redmi 10C",
                "Redmi 12C",
                "Redmi 12",
                "Redmi 13C",

                // --- REDMI NOTE ---
                "--- REDMI NOTE ---",
                "Redmi Note 8",
                "Redmi Note 8 Pro",
                "Redmi Note 9",
                "Redmi Note 9s",
                "Redmi Note 9 Pro",
                "Redmi Note 10",
                "Redmi Note 10s",
                "Redmi Note 10 Pro",
                "Redmi Note 11",
                "Redmi Note 11s",
                "Redmi Note 11 Pro",
                "Redmi Note 12",
                "Redmi Note 12 Pro",

                // --- POCO ---
                "--- POCO ---",
                "Poco M3",
                "Poco M3 Pro",
                "Poco M4 Pro",
                "Poco M5s",
                "Poco X3 NFC",
                "Poco X3 Pro",
                "Poco X4 Pro",
                "Poco X5",

                // Comodín
                "OTRO"
        });

        // MOTOROLA
        datosModelos.put("Motorola", new String[]{
                // --- GAMA ENTRADA: MOTO E ---
                "--- MOTO E ---",
                "Moto E6 Play",
                "Moto E6 Plus",
                "Moto E6s",
                "Moto E7",
                "Moto E7i Power",
                "Moto E14",
                "Moto E20",
                "Moto E22 / E22i",
                "Moto E32",
                "Moto E40",

                // --- GAMA MEDIA: MOTO G (Viejos) ---
                "--- MOTO G (Viejos) ---",
                "Moto G8 Play",
                "Moto G8 Power",
                "Moto G8 Power Lite",
                "Moto G9 Play",
                "Moto G9 Power",
                "Moto G9 Plus",

                // --- GAMA MEDIA: MOTO G (Nuevos) ---
                "--- MOTO G (Nuevos) ---",
                "Moto G04",
                "Moto G20",
                "Moto G22",
                "Moto G24",
                "Moto G30",
                "Moto G31",
                "Moto G41",
                "Moto G42",
                "Moto G50 5G",
                "Moto G51",
                "Moto G52",
                "Moto G60",
                "Moto G60s",
                "Moto G71",
                "Moto G72",

                "OTRO"
        });

        // APPLE
        datosModelos.put("Apple (iPhone)", new String[]{
                // --- LOS CLÁSICOS DE PANTALLA (Con botón Home) ---
                "--- CON BOTÓN ---",
                "iPhone 6",
                "iPhone 6s",
                "iPhone 6 Plus",
                "iPhone 6s Plus",
                "iPhone 7",
                "iPhone 7 Plus",
                "iPhone 8",
                "iPhone 8 Plus",
                "iPhone SE 2020",

                // --- LA ETAPA DE FACE ID (Corte X) ---
                "--- FACE ID ---",
                "iPhone X",
                "iPhone XS",
                "iPhone XS Max",
                "iPhone XR",
                "iPhone 11",
                "iPhone 11 Pro",
                "iPhone 11 Pro Max",
                "iPhone 12",
                "iPhone 12 Pro",
                "iPhone 12 Pro Max",
                "iPhone 13",
                "iPhone 13 Pro",
                "iPhone 13 Pro Max",
                "iPhone 14",
                "iPhone 14 Pro Max",

                "OTRO"
        });

        // GAMA MEDIA/BAJA (Relleno rápido)
        datosModelos.put("Huawei", new String[]{"Y5 2019", "Y6 2019", "Y7 2019", "Y9 2019", "Y9 Prime 2019", "Y9s", "Y9a", "Nova 8i", "Nova 9", "Nova 10", "Nova 11","P30 Lite", "P40 Lite", "OTRO"});

        datosModelos.put("Oppo", new String[]{
                "A15", "A16", "A17", "A38",
                "A53", "A54", "A57 (2022)", "A77", "A78",
                "Reno 5 Lite", "Reno 6 Lite", "Reno 7", "Reno 10",
                "OTRO"
        });
        // HONOR
        datosModelos.put("Honor", new String[]{
                "Honor X6",
                "Honor X6a",
                "Honor X7",
                "Honor X7a",
                "Honor X8",
                "Honor X8a",
                "Honor X9",
                "Honor 50",
                "Honor 70",
                "Magic 5 Lite",
                "OTRO"
        });

        // ZTE
        datosModelos.put("ZTE", new String[]{
                "Blade V30 Vita",
                "Blade V40",
                "Blade A5 2020",
                "Blade A7 2020",
                "OTRO"
        });
// TECNO
        datosModelos.put("Tecno", new String[]{
                "Spark 8C",
                "Spark 10C",
                "Spark Go",
                "Pova Neo",
                "OTRO"
        });

// INFINIX
        datosModelos.put("Infinix", new String[]{
                "Hot 10",
                "Hot 11",
                "Hot 12",
                "Note 12",
                "Smart 6",
                "Smart 7",
                "OTRO"
        });

        // LISTA MAESTRA DE MARCAS
        listaMarcas = new ArrayList<>(Arrays.asList(
                "Samsung", "Xiaomi", "Motorola", "Apple (iPhone)",
                "Huawei", "Oppo", "Honor", "ZTE", "Alcatel", "Infinix", "Tecno", "OTRO"
        ));

        // --- INYECCIÓN DE MARCAS APRENDIDAS ---
        SharedPreferences prefs = getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
        // Learned brands come back from the comma-separated preference. The contains check skips
        // any already listed, so a name saved twice in the string is still added only once.
        String marcasCustom = prefs.getString("marcas_custom", "");
        if (!marcasCustom.isEmpty()) {
            for (String marca : marcasCustom.split(",")) {
                if (!listaMarcas.contains(marca)) {
                    // Inserting at size() - 1 keeps OTRO last. These restored brands have no entry
                    // in datosModelos, so actualizarModelos falls back to the OTRO-only list for
                    // them.
                    listaMarcas.add(listaMarcas.size() - 1, marca); // Las inserta antes de "OTRO"
                }
            }
        }
    }

    /**
     * On Android 12 and later, printing needs both Bluetooth connect and scan; if either is
     * missing, both are requested and false is returned, so the caller skips printing this time.
     * Earlier versions return true without checking.
     */
    private boolean verificarPermisosBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN}, 100);
                return false;
            }
        }
        return true;
    }
    /**
     * Notification permission is only a runtime permission from Android 13, so older versions skip
     * the request entirely.
     */
    private void verificarPermisosNotificaciones() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {

                // Si no tiene permiso, se lo pedimos de inmediato
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }
    /**
     * The KEEP policy on the unique name means repeated launches leave an already scheduled job in
     * place instead of replacing it and restarting its two-hour period.
     */
    private void iniciarMotorNotificaciones() {
        // Revisión periódica cada 2 horas (120 minutos)
        PeriodicWorkRequest peticionDeTrabajo =
                new PeriodicWorkRequest.Builder(AlertaWorker.class, 2, java.util.concurrent.TimeUnit.HOURS)
                        .build();

        // Le decimos a Android que mantenga el reloj del espía vivo
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "MotorAlertasTickets",
                ExistingPeriodicWorkPolicy.KEEP,
                peticionDeTrabajo
        );
    }
    /**
     * Watches the system default network. The callbacks run outside the main thread, so any view
     * change inside them is posted with runOnUiThread.
     */
    private void iniciarRadarDeInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            monitorDeRed = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Each time a default network becomes available, the license is checked again,
                    // so the offline stamp refreshes as soon as connectivity returns.
                    super.onAvailable(network);
                    // Se encendió el wifi o dio el chip: Corremos el chequeo en segundo plano
                    verificarSuscripcionSilenciosa();
                }

                @Override
                public void onLost(Network network) {
                    // When the network is lost, the license indicator switches to the same offline
                    // label and color used when a license check throws.
                    super.onLost(network);
                    // Se apagó el internet: Cambiamos visualmente el estado para que el usuario lo note
                    runOnUiThread(() -> {
                        TextView txtEstado = findViewById(R.id.tvDiasRestantes);
                        ProgressBar pbTiempo = findViewById(R.id.barraSuscripcion);

                        if (txtEstado != null && pbTiempo != null) {
                            txtEstado.setText("Trabajando sin conexión (Offline)");
                            txtEstado.setTextColor(android.graphics.Color.parseColor("#757575")); // Gris neutro

                            // Pintamos la barra de gris para indicar que está en pausa
                            pbTiempo.setProgressTintList(android.content.res.ColorStateList.valueOf(
                                    android.graphics.Color.parseColor("#757575")
                            ));
                        }
                    });
                }
            };
            // Le pedimos a Android que nos avise de TODOS los movimientos de red
            connectivityManager.registerDefaultNetworkCallback(monitorDeRed);
        }
    }

    /**
     * Called after each successful save. It resets the form and photo state and closes the screen
     * when an edit was being saved.
     */
    private void cleaningAndReset() {
        boolean eraEdicion = idTicketAEditar > 0;
        // eraEdicion must be read before limpiarCampos runs, because limpiarCampos sets
        // idTicketAEditar to zero and the edit case would otherwise be lost.
        limpiarCampos();

        if (eraEdicion) {
            finish();
        }

        // Reseteamos todos los rastros de la foto anterior
        urlFotoNube = "";
        // The photo fields are cleared even after finish(), since finishing only schedules the
        // close; for new tickets this readies the card and save path for the next capture.
        archivoFotoActual = null;
        fotoUri = null;

        // Limpiamos la UI de la cámara
        imgFotoEvidencia.setImageDrawable(null);
        layoutPlaceholder.setVisibility(View.VISIBLE);
        btnBorrarFoto.setVisibility(View.GONE);
    }

}
