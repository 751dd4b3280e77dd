/*
 * Gates entry to MainActivity behind a license stored in the "AppConfig" preferences file. When a
 * license id is already saved, onCreate skips the form and opens MainActivity, refreshing the
 * session token first if a refresh token exists. Otherwise it shows the activation form, and both
 * the activate and demo buttons first make sure SupaBaseClient holds a token. They then chain
 * asynchronous calls: look up the license, check its active flag, check this device's binding,
 * count devices against the plan limit, register the device, and finally persist the license and
 * business data. Each failing step ends in mostrarError, which restores the buttons and hides the
 * spinner.
 */
package com.example.localapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private TextInputEditText etLicencia;
    private Button btnActivar;
    private CheckBox cbTerminos;
    private TextView tvLeerTerminos;
    private ProgressBar progressBarLogin;
    private Button btnDemo;
    /**
     * Filled from ANDROID_ID only when the form is shown; it is the filter value in both device
     * queries and the hardware id written when a device is registered.
     */
    private String deviceIdHardware;
    private TextView tvComprarLicencia;

    // Variables para guardar datos mientras verificamos dispositivos
    private String tempNombreNegocio = "SERVICIO TÉCNICO";
    /**
     * These defaults stay in place when the license row lacks a field or holds null for it. The
     * fields are never reset, so values from one lookup carry over to a later lookup in the same
     * activity instance.
     */
    private String tempDireccionNegocio = "Centro de Reparación";
    private String tempTelefonoNegocio = "Sin teléfono registrado";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same preferences file holds the crash log, the license id, both auth tokens and the
        // business data written after a successful login.
        SharedPreferences txtPref = getSharedPreferences("AppConfig", MODE_PRIVATE);

        // --- RECUPERAR ÚLTIMO ERROR FATAL ---
        String ultimoError = txtPref.getString("CRASH_LOG", null);
        // A stack trace saved by the handler below during the previous run is shown once here and
        // then removed.
        if (ultimoError != null) {
            new AlertDialog.Builder(this)
                    .setTitle("Motivo del Crash (ProGuard)")
                    .setMessage(ultimoError)
                    .setPositiveButton("OK", null)
                    .show();
            txtPref.edit().remove("CRASH_LOG").apply(); // Borramos para no repetirlo siempre
        }

        // --- CAPTURAR ERROR FATAL ---
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // The handler is installed process-wide on every onCreate. It prints the whole stack
            // trace into a string and stores it with commit(), which writes synchronously, so the
            // value is on disk before System.exit(2) ends the process.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String stackTrace = sw.toString();

            // Guardamos el error en el disco de forma inmediata
            txtPref.edit().putString("CRASH_LOG", stackTrace).commit();

            // Forzamos el cierre de la app
            System.exit(2);
        });

        // Reading id_taller_licencia decides the path: a non-empty value skips the activation flow
        // entirely.
        SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);
        String licenciaGuardada = prefs.getString("id_taller_licencia", null);

        // A stored license means an earlier run reached completarLoginExitoso, so no click
        // listeners or checkbox logic are set up on this path.
        if (licenciaGuardada != null && !licenciaGuardada.isEmpty()) {
            // 🔒 Toma el Refresh Token guardado de esta licencia
            String refreshToken = prefs.getString("supabase_refresh", null);
            // With a refresh token, renovarLlaveYEntrar opens MainActivity itself when its network
            // call ends, so onCreate must return here and not start it a second time.
            if (refreshToken != null && !refreshToken.isEmpty()) {
                renovarLlaveYEntrar(refreshToken);
                return;
            }

            // Plan B: Intenta con el token guardado
            String savedToken = prefs.getString("supabase_token", null);
            // Without a refresh token, the stored access token, if any, is put on the client and
            // MainActivity opens at once with no network call.
            if (savedToken != null) {
                SupaBaseClient.setAuthToken(savedToken);
            }

            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // Only reached when no license is stored; from here on the activity acts as the activation
        // form.
        setContentView(R.layout.loginactivity);

        etLicencia = findViewById(R.id.etLicencia);
        btnActivar = findViewById(R.id.btnActivar);
        progressBarLogin = findViewById(R.id.progressBarLogin);

        // ID de hardware
        deviceIdHardware = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Activation validates the typed code only after obtenerLlaveSeguraYContinuar has a token
        // in place.
        btnActivar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                continuarConLicencia(v);
            }
        });
        cbTerminos = findViewById(R.id.cbTerminos);
        tvLeerTerminos = findViewById(R.id.tvLeerTerminos);

        // Estado inicial: Desactivado y visualmente "apagado"
        btnActivar.setEnabled(false);
        // The button starts disabled and only the terms checkbox enables it, although mostrarError
        // later re-enables it whatever the checkbox state.
        btnActivar.setAlpha(0.5f);

        // Escuchar el clic en la casilla
        cbTerminos.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnActivar.setEnabled(isChecked); // Habilitar si seleccionó la casilla
            btnActivar.setAlpha(isChecked ? 1.0f : 0.5f); // Opacidad normal si está habilitado
        });

        // Clic en el texto para abrir el contrato
        tvLeerTerminos.setOnClickListener(v -> verContrato(v));
        btnDemo = findViewById(R.id.btnDemo);
        tvComprarLicencia = findViewById(R.id.tvComprarLicencia);

        // The demo button has no checkbox listener; activarConTerminos checks the box at click
        // time instead.
        btnDemo.setOnClickListener(v -> activarConTerminos(v));

        tvComprarLicencia.setOnClickListener(v -> {
            // Enlace para comprar una licencia
            String url = "https://store.example/licencias";
            // Hands the store page to whatever app handles ACTION_VIEW for this address.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        });
    }


    private void continuarConLicencia(View v) {
        // Surrounding spaces are dropped, so "  ABC1 " is looked up as "ABC1"; an empty result
        // shows a field error and makes no network call.
        String codigoLicencia = etLicencia.getText().toString().trim();
        if (codigoLicencia.isEmpty()) {
            etLicencia.setError("El código no puede estar vacío");
            return;
        }

        // 🔒 Obtenemos la llave de seguridad ANTES de validar
        obtenerLlaveSeguraYContinuar(() -> {
            // Runs either immediately, when a token is already stored, or later inside the
            // anonymous-login callback.
            validarLicenciaEnNube(codigoLicencia);
        });
    }

    private void verContrato(View v) {
        mostrarContrato();
    }

    private void activarConTerminos(View v) {
        // Without the box checked, only a toast appears and no request is made.
        if (!cbTerminos.isChecked()) {
            Toast.makeText(this, "Acepta los Términos y Condiciones primero", Toast.LENGTH_SHORT).show();
            return;
        }
        // Con los términos aceptados, pide la llave y luego solicita el demo
        obtenerLlaveSeguraYContinuar(() -> solicitarDemo());
    }

    // 📜 VENTANA DEL CONTRATO LEGAL
    private void mostrarContrato() {
        // Display only; closing the dialog does not count as acceptance, which comes only from the
        // checkbox.
        new AlertDialog.Builder(this)
                .setTitle("Términos de Servicio")
                .setMessage("TÉRMINOS Y CONDICIONES DE USO\n\n" +
                        "1. Aceptación: Al usar este software (SaaS), aceptas el pago puntual de la licencia.\n\n" +
                        "2. Modo Offline: Los datos no sincronizados en 7 días bloquearán el sistema por seguridad.\n\n" +
                        "3. Responsabilidad: El proveedor NO es responsable por pérdida de datos por daño del equipo, " +
                        "ni por demandas de clientes finales por equipos extraviados en su local.\n\n" +
                        "4. Suspensión: El impago suspenderá el acceso a la base de datos.")
                .setPositiveButton("ENTENDIDO", null)
                .show();
    }

    // ==========================================================
    // ⚠️ FUNCIÓN CENTRALIZADA DE ERRORES
    // ==========================================================
    private void mostrarError(String mensaje) {
        // Shared exit for every failure in the chain: both buttons return to enabled and full
        // opacity, the spinner hides, and the message shows as a long toast.
        btnActivar.setEnabled(true);
        btnActivar.setAlpha(1.0f);

        // Protección extra: Solo reactivamos el botón DEMO si existe en esta pantalla
        if (btnDemo != null) {
            btnDemo.setEnabled(true);
            btnDemo.setAlpha(1.0f);
        }

        progressBarLogin.setVisibility(View.GONE);
        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
    }

    /**
     * Ensures SupaBaseClient has a token before accionSiguiente runs. A stored non-empty token
     * runs the action synchronously; otherwise an anonymous login with an empty JSON body fetches
     * one, and the action runs only inside the success callback.
     */
    private void obtenerLlaveSeguraYContinuar(Runnable accionSiguiente) {
        SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);
        String savedToken = prefs.getString("supabase_token", null);

        if (savedToken != null && !savedToken.isEmpty()) {
            SupaBaseClient.setAuthToken(savedToken);
            accionSiguiente.run(); // Si ya tiene llave, avanza
            return;
        }

        // Si no tiene llave, se la pedimos a Supabase al vuelo (Anónimo)
        btnActivar.setEnabled(false);
        // Both buttons stay disabled while the login request is in flight, so a second tap cannot
        // start another request.
        if (btnDemo != null) btnDemo.setEnabled(false);
        progressBarLogin.setVisibility(View.VISIBLE);

        SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);

        // 🔒 Cuerpo JSON vacío para el login anónimo
        com.google.gson.JsonObject jsonVacio = new com.google.gson.JsonObject();

        api.loginAnonimo(jsonVacio).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Both tokens are saved; the refresh token is what onCreate uses on the next
                    // launch to renew the session.
                    String token = response.body().get("access_token").getAsString();
                    String refreshToken = response.body().get("refresh_token").getAsString();

                    prefs.edit()
                            .putString("supabase_token", token)
                            .putString("supabase_refresh", refreshToken)
                            .apply();

                    SupaBaseClient.setAuthToken(token);
                    accionSiguiente.run(); // La bóveda está abierta, continuamos
                } else {
                    // On a non-success response the follow-up action is never run and the user
                    // must tap again.
                    mostrarError("Error de seguridad DB: Bóveda cerrada.");
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                mostrarError("Fallo de red al solicitar llave: " + t.getMessage());
            }
        });
    }
    // ==========================================================
    // ☁️ AQUÍ EMPIEZA LA MAGIA DE LA NUBE (SUPABASE)
    // ==========================================================
    private void solicitarDemo() {
        // Both buttons are disabled and the demo button dimmed; only mostrarError or leaving this
        // screen undoes it.
        btnActivar.setEnabled(false);
        btnDemo.setEnabled(false);
        btnDemo.setAlpha(0.5f);
        progressBarLogin.setVisibility(View.VISIBLE);

        SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);

        // Any row already registered for this hardware id, whether from an earlier demo or a paid
        // license, blocks a new demo.
        api.verificarDispositivoExistente("eq." + deviceIdHardware).enqueue(new Callback<List<JsonObject>>() {
            @Override
            public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
                // A non-empty list means the device is known. An empty list and an unsuccessful
                // response both fall through to demo creation.
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    mostrarError("Este equipo ya utilizó su prueba gratuita o pertenece a un plan activo.");
                } else {
                    ejecutarCreacionDeDemo(api);
                }
            }
            @Override
            public void onFailure(Call<List<JsonObject>> call, Throwable t) {
                mostrarError("Error al verificar dispositivo: " + t.getMessage());
            }
        });
    }

    private void ejecutarCreacionDeDemo(SupabaseAPI api) {
        Toast.makeText(LoginActivity.this, "Generando tu licencia de prueba...", Toast.LENGTH_SHORT).show();

        // The server returns the new license id as a JSON primitive, and that id goes through the
        // same validation path as a typed code, so device registration and saving happen there.
        api.generarDemoAutomatico().enqueue(new Callback<com.google.gson.JsonElement>() {
            @Override
            public void onResponse(Call<com.google.gson.JsonElement> call, Response<com.google.gson.JsonElement> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String idLicenciaDemoGenerada = response.body().getAsString();
                    validarLicenciaEnNube(idLicenciaDemoGenerada);
                } else {
                    try {
                        // The raw error body text is shown; if reading it throws, a generic
                        // message is shown instead.
                        String errorReal = response.errorBody().string();
                        mostrarError("Error: " + errorReal);
                    } catch (Exception e) {
                        mostrarError("No se pudo generar el demo.");
                    }
                }
            }
            @Override
            public void onFailure(Call<com.google.gson.JsonElement> call, Throwable t) {
                mostrarError("Error de red: " + t.getMessage());
            }
        });
    }

    /**
     * Fetches all columns of the license whose id equals the code, then passes the plan limit on
     * to the device check.
     */
    private void validarLicenciaEnNube(String codigoLicencia) {
        // Only the activate button is disabled here; the demo button keeps whatever state the
        // caller left.
        btnActivar.setEnabled(false);
        progressBarLogin.setVisibility(View.VISIBLE);

        SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);

        api.verificarLicencia("eq." + codigoLicencia, "*").enqueue(new Callback<List<JsonObject>>() {
            @Override
            public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
                try {
                    if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                        // Only the first returned row is considered.
                        JsonObject licenciaEncontrada = response.body().get(0);

                        // Sin campo "activo" la licencia se trata como desactivada
                        boolean activo = false;
                        // A missing "activo" field or an explicit null both leave activo false, so
                        // the license is rejected.
                        if (licenciaEncontrada.has("activo") && !licenciaEncontrada.get("activo").isJsonNull()) {
                            activo = licenciaEncontrada.get("activo").getAsBoolean();
                        }

                        if (!activo) {
                            mostrarError("Esta licencia ha sido desactivada por falta de pago.");
                            return;
                        }

                        // Pasamos datos a temporales
                        if (licenciaEncontrada.has("nombre_negocio") && !licenciaEncontrada.get("nombre_negocio").isJsonNull())
                            tempNombreNegocio = licenciaEncontrada.get("nombre_negocio").getAsString();
                        if (licenciaEncontrada.has("direccion_negocio") && !licenciaEncontrada.get("direccion_negocio").isJsonNull())
                            tempDireccionNegocio = licenciaEncontrada.get("direccion_negocio").getAsString();
                        if (licenciaEncontrada.has("telefono_contacto") && !licenciaEncontrada.get("telefono_contacto").isJsonNull())
                            tempTelefonoNegocio = licenciaEncontrada.get("telefono_contacto").getAsString();

                        // A missing or null max_dispositivos means one device, so a second phone
                        // on such a license hits the limit in contarDispositivos.
                        int maxDispositivos = 1;
                        if (licenciaEncontrada.has("max_dispositivos") && !licenciaEncontrada.get("max_dispositivos").isJsonNull())
                            maxDispositivos = licenciaEncontrada.get("max_dispositivos").getAsInt();

                        verificarDispositivo(api, codigoLicencia, maxDispositivos);

                    } else {
                        mostrarError("Código de licencia inválido o no encontrado.");
                    }
                } catch (Exception e) {
                    // Covers parse errors, such as a non-boolean "activo" or a non-numeric limit,
                    // which surface here as an error toast.
                    mostrarError("Error procesando licencia: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<List<JsonObject>> call, Throwable t) {
                mostrarError("Error de conexión: " + t.getMessage());
            }
        });
    }

    /**
     * Checks whether this hardware id is already bound to a license. A device bound to the same
     * license logs in without counting or registering, so reactivating does not use up a slot; a
     * device bound elsewhere is rejected.
     */
    private void verificarDispositivo(SupabaseAPI api, String codigoLicencia, int maxDispositivos) {
        api.verificarDispositivoExistente("eq." + deviceIdHardware).enqueue(new Callback<List<JsonObject>>() {
            @Override
            public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {

                    JsonObject equipoRegistrado = response.body().get(0);
                    // The id_taller of the first matching row is compared with the code being
                    // activated.
                    String tallerDueno = equipoRegistrado.get("id_taller").getAsString();

                    if (tallerDueno.equals(codigoLicencia)) {
                        completarLoginExitoso(codigoLicencia);
                    } else {
                        mostrarError("Este dispositivo ya está vinculado a otro taller. Contacte a soporte.");
                    }

                } else {
                    // An empty list or an unsuccessful response both lead to counting and
                    // registration.
                    contarDispositivos(api, codigoLicencia, maxDispositivos);
                }
            }
            @Override
            public void onFailure(Call<List<JsonObject>> call, Throwable t) {
                mostrarError("Error al verificar dispositivo: " + t.getMessage());
            }
        });
    }

    private void contarDispositivos(SupabaseAPI api, String codigoLicencia, int maxDispositivos) {
        // The number of rows returned for this license is taken as the number of devices in use.
        api.contarDispositivos("eq." + codigoLicencia, "*").enqueue(new Callback<List<JsonObject>>() {
            @Override
            public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
                // A null body counts as zero devices in use.
                int equiposEnUso = (response.body() != null) ? response.body().size() : 0;

                // Example: with maxDispositivos 2, two rows give 2 >= 2 and a rejection, while one
                // row leads to registration.
                if (equiposEnUso >= maxDispositivos) {
                    mostrarError("Límite alcanzado. El plan de esta licencia solo permite " + maxDispositivos + " dispositivo(s).");
                } else {
                    registrarNuevoDispositivo(api, codigoLicencia);
                }
            }
            @Override
            public void onFailure(Call<List<JsonObject>> call, Throwable t) {
                mostrarError("Error al contar dispositivos: " + t.getMessage());
            }
        });
    }

    private void registrarNuevoDispositivo(SupabaseAPI api, String codigoLicencia) {
        // The new row ties this license to the hardware id and the device model name.
        JsonObject nuevoDispositivo = new JsonObject();
        nuevoDispositivo.addProperty("id_taller", codigoLicencia);
        nuevoDispositivo.addProperty("device_id_hardware", deviceIdHardware);
        nuevoDispositivo.addProperty("nombre_referencia", android.os.Build.MODEL);

        api.registrarDispositivo(nuevoDispositivo).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Login completes only when the insert succeeds; any other status shows an error
                // and saves nothing.
                if (response.isSuccessful()) {
                    completarLoginExitoso(codigoLicencia);
                } else {
                    mostrarError("Error al registrar el equipo en la nube.");
                }
            }
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                mostrarError("Error de conexión al registrar: " + t.getMessage());
            }
        });
    }

    private void completarLoginExitoso(String codigoLicencia) {
        SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);
        // Defaults to "", so a first activation skips the wipe below.
        String licenciaVieja = prefs.getString("id_taller_licencia", "");

        // Example: if "A" is stored and "B" is being activated, every row of the reparaciones
        // table is deleted before "B" is saved; reactivating "A" keeps the data. A failed delete
        // is printed and ignored, and login continues.
        if (!licenciaVieja.isEmpty() && !licenciaVieja.equals(codigoLicencia)) {
            try {
                AdminSQLite localDb = new AdminSQLite(this);
                android.database.sqlite.SQLiteDatabase db = localDb.getWritableDatabase();
                db.delete("reparaciones", null, null);
                db.close();
            } catch (Exception e) { e.printStackTrace(); }
        }

        // GUARDADO EXITOSO
        prefs.edit()
                .putString("id_taller_licencia", codigoLicencia)
                .putString("nombre_negocio", tempNombreNegocio)
                .putString("direccion_negocio", tempDireccionNegocio)
                .putString("telefono_negocio", tempTelefonoNegocio)
                .apply();

        // Only reached after the license and business fields are saved, so the next onCreate takes
        // the stored-license path.
        Toast.makeText(this, "¡Equipo Activado Correctamente!", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Runs at startup when a license and a refresh token are stored. The login layout is inflated
     * only to show the spinner. Success, an error response and a network failure all open
     * MainActivity; they differ only in which token the client ends up holding.
     */
    private void renovarLlaveYEntrar(String refreshToken) {

        setContentView(R.layout.loginactivity);
        ProgressBar pb = findViewById(R.id.progressBarLogin);
        if (pb != null) pb.setVisibility(View.VISIBLE);  // ⚠️ null-safe: evita crash

        SharedPreferences prefs = getSharedPreferences("AppConfig", MODE_PRIVATE);

        SupabaseAPI api = SupaBaseClient.getClient().create(SupabaseAPI.class);
        JsonObject body = new JsonObject();
        body.addProperty("refresh_token", refreshToken);

        api.refrescarToken(body).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // On success both tokens are replaced, so the next launch renews with the new
                // refresh token.
                if (response.isSuccessful() && response.body() != null) {
                    // 🎺 Saca el nuevo token de la respuesta
                    String nuevoToken = response.body().get("access_token").getAsString();
                    String nuevoRefresh = response.body().get("refresh_token").getAsString();

                    // 💾 GUARDA EL NUEVO TOKEN EN EL TELÉFONO
                    prefs.edit()
                            .putString("supabase_token", nuevoToken)
                            .putString("supabase_refresh", nuevoRefresh)
                            .apply();

                    // 🔒 Inyecta el token nuevecito al cliente de Retrofit
                    SupaBaseClient.setAuthToken(nuevoToken);
                } else {
                    // Si Supabase devuelve error, usamos el último token que tengamos guardado
                    String ultimoToken = prefs.getString("supabase_token", null);
                    // The stored access token is reused; if none exists, the client keeps whatever
                    // token it already had.
                    if (ultimoToken != null) {
                        SupaBaseClient.setAuthToken(ultimoToken);
                    }
                }

                // 🚀 ENTRA A LA APP (Sea con token actualizado o el viejo de respaldo)
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // finish() removes this activity so Back from MainActivity does not return to the
                // spinner screen.
                finish();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // 🚨 PLAN DE RESPALDO: Si falta internet, entra con lo último que tenía guardado
                String ultimoToken = prefs.getString("supabase_token", null);
                // Same fallback as an error response: the last stored access token, if any, and
                // MainActivity opens regardless.
                if (ultimoToken != null) {
                    SupaBaseClient.setAuthToken(ultimoToken);
                }

                // 🚀 ENTRA A LA APP
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
