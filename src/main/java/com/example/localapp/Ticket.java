/*
 * Gson builds Ticket objects from cloud rows by reflection and writes them as the body of a new
 * row. The constructor leaves id, idTaller and fecha null. The default Gson converter skips null
 * fields, so those columns are left out of an insert until setId, setIdTaller or setFecha fill
 * them. Only anticipo, estado, fecha, id and idTaller can change after construction.
 */
package com.example.localapp;

import com.google.gson.annotations.SerializedName;

/**
 * A repair ticket. The serialized names are the columns of the cloud table "reparaciones";
 * isOffline only marks rows read from the local SQLite table and is never sent.
 */
public class Ticket {

    /**
     * Boxed so that a ticket not yet saved has no id and Gson omits the column.
     */
    @SerializedName("id_ticket")
    private Integer id;
    @SerializedName("id_taller")
    private String idTaller;
    @SerializedName("cliente_nombre")
    private String nombre;
    @SerializedName("cliente_telefono")
    private String telefono;
    @SerializedName("marca")
    private String marca;
    @SerializedName("modelo")
    private String modelo;
    @SerializedName("tiene_patron")
    private boolean tienePatron;
    @SerializedName("codigo_desbloqueo")
    private String patron;
    @SerializedName("estado_recibido")
    private String falla;
    @SerializedName("trabajo_a_realizar")
    private String trabajo;
    /**
     * Primitive doubles are always written, 0 included; the tests read a costo of 0 as a quote
     * still pending.
     */
    @SerializedName("costo_total")
    private double costo;
    @SerializedName("anticipo")
    private double anticipo;
    @SerializedName("estado")
    private String estado;
    @SerializedName("foto_uri")
    private String fotoUri;
    @SerializedName("fecha_ingreso")
    private String fecha;
    @SerializedName("fecha_entrega")
    private String fechaEntrega;
    @SerializedName("requiere_aviso")
    private boolean requiereAviso;
    /**
     * Transient fields are neither written nor read by Gson, so every ticket parsed from a cloud
     * reply has isOffline false.
     */
    private transient boolean isOffline;

    public Ticket(String nombre, String telefono, String marca, String modelo, boolean tienePatron,
                  String patron, String falla, String trabajo, double costo, double anticipo,
                  String estado, String fotoUri, boolean isOffline, String fechaEntrega,
                  boolean requiereAviso) {
        this.nombre = nombre;
        this.telefono = telefono;
        this.marca = marca;
        this.modelo = modelo;
        this.tienePatron = tienePatron;
        this.patron = patron;
        this.falla = falla;
        this.trabajo = trabajo;
        this.costo = costo;
        this.anticipo = anticipo;
        this.estado = estado;
        this.fotoUri = fotoUri;
        this.isOffline = isOffline;
        this.fechaEntrega = fechaEntrega;
        this.requiereAviso = requiereAviso;
    }

    /**
     * Unboxes id, so it throws NullPointerException on a ticket whose id was never set; callers
     * need a ticket read back from a table or given an id through setId.
     */
    public int getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public void setIdTaller(String idTaller) { this.idTaller = idTaller; }
    public String getNombre() { return nombre; }
    public String getTelefono() { return telefono; }
    public String getMarca() { return marca; }
    public String getModelo() { return modelo; }
    public boolean isTienePatron() { return tienePatron; }
    public String getPatron() { return patron; }
    public String getFalla() { return falla; }
    public String getTrabajo() { return trabajo; }
    public double getCosto() { return costo; }
    public double getAnticipo() { return anticipo; }
    public void setAnticipo(double anticipo) { this.anticipo = anticipo; }
    public String getEstado() { return estado; }
    public void setEstado(String estado) { this.estado = estado; }
    public String getFotoUri() { return fotoUri; }
    public boolean isOffline() { return isOffline; }
    public String getFecha() { return fecha; }
    public void setFecha(String fecha) { this.fecha = fecha; }
    public String getFechaEntrega() { return fechaEntrega; }
    public boolean isRequiereAviso() { return requiereAviso; }
}
