/*
 * Declares the Supabase calls that go through SupaBaseClient's Retrofit, whose interceptor adds
 * the apikey and bearer headers to each request. Sign-in and token refresh return the raw
 * JsonObject reply. Table reads come back as lists of rows, either as JsonObject or mapped onto
 * Ticket by its serialized names. Writes that need no reply return Void.
 */
package com.example.localapp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Supabase calls: sign-in under auth/v1, PostgREST tables and functions under rest/v1. Filters
 * take PostgREST's "eq.value" form.
 */
public interface SupabaseAPI {

    @POST("auth/v1/signup")
    Call<JsonObject> loginAnonimo(@Body JsonObject body);

    @POST("auth/v1/token?grant_type=refresh_token")
    Call<JsonObject> refrescarToken(@Body JsonObject body);

    @GET("rest/v1/licencias")
    Call<List<JsonObject>> verificarLicencia(@Query("id_taller") String idTaller, @Query("select") String select);

    @GET("rest/v1/dispositivos")
    Call<List<JsonObject>> verificarDispositivoExistente(@Query("device_id_hardware") String deviceId);

    @GET("rest/v1/dispositivos")
    Call<List<JsonObject>> contarDispositivos(@Query("id_taller") String idTaller, @Query("select") String select);

    @POST("rest/v1/dispositivos")
    Call<Void> registrarDispositivo(@Body JsonObject dispositivo);

    @POST("rest/v1/rpc/generar_demo_automatico")
    Call<JsonElement> generarDemoAutomatico();

    /**
     * The caller supplies the Prefer header; PostgREST sends the inserted rows back only when
     * Prefer asks for return=representation, and that is how the new id_ticket reaches the caller.
     */
    @POST("rest/v1/reparaciones")
    Call<List<Ticket>> crearTicket(@Header("Prefer") String prefer, @Body Ticket ticket);

    @GET("rest/v1/reparaciones")
    Call<List<Ticket>> obtenerTicketsDelTaller(@Query("id_taller") String idTaller, @Query("order") String order);

    /**
     * The body is a JsonObject, so only the columns it lists are changed on the matching row.
     */
    @PATCH("rest/v1/reparaciones")
    Call<Void> actualizarTicket(@Query("id_ticket") String idTicket, @Body JsonObject cambios);

    @DELETE("rest/v1/reparaciones")
    Call<Void> borrarTicket(@Query("id_ticket") String idTicket);
}
