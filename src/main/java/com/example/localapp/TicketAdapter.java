/*
 * Shows each Ticket of a shared list as a RecyclerView row with folio, customer, device, work,
 * short date, a balance line, an offline marker and a colored state. A tap opens a popup menu that
 * routes to a details dialog, a WhatsApp message intent, a reprint, an edit screen or a confirmed
 * delete. A long press picks a new state. Deletes and state changes run TicketDAO on a new thread
 * and post their outcome back with runOnUiThread, so the context must be an Activity. Successful
 * results remove the row or update the Ticket, then notify the adapter so rows rebind.
 */
package com.example.localapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.ViewHolder> {

    /**
     * Held by reference from the constructor, so the caller's list and this adapter see the same
     * entries; a successful delete removes from it here.
     */
    private ArrayList<Ticket> listaTickets;
    /**
     * Used to inflate rows, build menus and dialogs, start activities and show toasts; the delete
     * and state callbacks also cast it to Activity to reach the UI thread.
     */
    private Context context;

    public TicketAdapter(Context context, ArrayList<Ticket> listaTickets) {
        this.context = context;
        this.listaTickets = listaTickets;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching gives the row the parent's layout params
        // while leaving attachment to RecyclerView.
        View view = LayoutInflater.from(context).inflate(R.layout.item_ticket, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position indexes listaTickets directly, which is why every list change below is followed
        // by a notify call.
        Ticket ticket = listaTickets.get(position);

        // 1. Asignar Datos Básicos
        holder.txtFolio.setText("#" + ticket.getId());
        holder.txtNombre.setText(ticket.getNombre());
        holder.txtModelo.setText(ticket.getMarca() + " " + ticket.getModelo());
        holder.txtTrabajo.setText(ticket.getTrabajo());

        // FECHA
        if (ticket.getFecha() != null && ticket.getFecha().length() >= 10) {
            // The length check of at least 10 keeps substring(2, 10) from throwing. It drops the
            // first two characters and keeps the next eight, so a value starting "yyyy-MM-dd"
            // shows as "yy-MM-dd". Offline rows show their placeholder whole.
            holder.txtFecha.setText(ticket.isOffline() ? ticket.getFecha() : ticket.getFecha().substring(2, 10)); // Dejamos la fecha corta
            // Rows are recycled, so both branches set visibility; otherwise a row without a date
            // could keep the date view of an earlier ticket.
            holder.txtFecha.setVisibility(View.VISIBLE);
        } else {
            holder.txtFecha.setVisibility(View.GONE);
        }

        // 2. LÓGICA DE COLOR PARA EL TEXTO DE RESTA
        double costo = ticket.getCosto();
        // Worked: costo 500 and anticipo 350 give resta 150.0, shown as "Resta: $150.0" in red; an
        // anticipo above costo makes resta negative and falls to LIQUIDADO.
        double resta = costo - ticket.getAnticipo();

        TextView txtRestaElement = holder.txtResta; // Obtenemos el texto

        // Costo exactly zero wins over any payment, so a zero-cost ticket with an anticipo still
        // reads as a pending quote.
        if (costo == 0) {
            // CASO POR DEFECTO: COTIZACIÓN PENDIENTE (Todo NARANJA)
            txtRestaElement.setText("COTIZACIÓN PENDIENTE");
            txtRestaElement.setTextColor(Color.parseColor("#FF9800")); // Naranja
            txtRestaElement.setVisibility(View.VISIBLE);
        } else if (resta > 0) {
            // CASO DEUDA: DEBEN DINERO (Todo ROJO)
            txtRestaElement.setText("Resta: $" + resta);

            // ¡AQUÍ CAMBIAMOS EL COLOR POR COMPLETO!
            txtRestaElement.setTextColor(Color.parseColor("#D32F2F")); // Rojo Fuerte

            txtRestaElement.setVisibility(View.VISIBLE);
        } else {
            // CASO PAGADO (Todo VERDE)
            txtRestaElement.setText("LIQUIDADO");

            // ¡AQUÍ CAMBIAMOS EL COLOR POR COMPLETO!
            txtRestaElement.setTextColor(Color.parseColor("#388E3C")); // Verde Oscuro

            txtRestaElement.setVisibility(View.VISIBLE);
        }

        // INDICADOR OFFLINE
        if (ticket.isOffline()) {
            // Set both ways for the same recycling reason as the date view.
            holder.imgOffline.setVisibility(View.VISIBLE);
        } else {
            holder.imgOffline.setVisibility(View.GONE);
        }

        // ESTADOS Y COLORES
        configurarColorEstado(holder, ticket.getEstado());

        // CLICK SIMPLE: MENÚ INTELIGENTE
        holder.itemView.setOnClickListener(v -> {
            // A fresh menu is built on every tap, and its item titles are the only link to the
            // actions chosen below.
            PopupMenu menu = new PopupMenu(context, holder.txtFolio);
            menu.getMenu().add("👁️ Ver Detalles");
            menu.getMenu().add("📱 Avisar por WhatsApp");
            menu.getMenu().add("🖨️ Reimprimir Ticket");
            menu.getMenu().add("✏️ Editar / Pagar");
            menu.getMenu().add("🗑️ Eliminar");

            menu.setOnMenuItemClickListener(item -> {
                // Items have no ids, so the action is chosen by substring match on the title; the
                // emoji prefixes rule out equals, and any rewording of a title must keep its
                // keyword.
                String titulo = item.getTitle().toString();

                if (titulo.contains("Ver Detalles")) {
                    mostrarDetalles(ticket);
                }
                else if (titulo.contains("WhatsApp")) {
                    enviarMensajeWhatsApp(ticket);
                }
                else if (titulo.contains("Reimprimir")) {
                    try {
                        // Any exception from printing becomes a toast instead of escaping the menu
                        // callback.
                        TicketPrint.imprimir(context, ticket, ticket.getId());
                    } catch (Exception e) {
                        Toast.makeText(context, "Error impresora: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                else if (titulo.contains("Editar")) {
                    irAEditar(ticket);
                }
                else if (titulo.contains("Eliminar")) {
                    // position is the one captured at this bind; the delete itself finds the row
                    // again by the ticket object.
                    confirmarEliminar(ticket, position);
                }
                return true;
            });
            menu.show();
        });

        // CLICK LARGO: CAMBIAR ESTADO
        holder.itemView.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so the tap menu does not also open.
            mostrarDialogoCambioEstado(ticket, position);
            return true;
        });
    }

    @Override
    public int getItemCount() { return listaTickets.size(); }

    // --- FUNCIONES AUXILIARES ---

    private void configurarColorEstado(ViewHolder holder, String estado) {
        // A null state is treated as PENDIENTE, and the value is uppercased so "listo" matches the
        // LISTO case; the shown text is that uppercased value.
        if (estado == null) estado = "PENDIENTE";
        estado = estado.toUpperCase();

        holder.txtEstado.setText(estado);
        int colorCode;

        switch (estado) {
            case "LISTO": colorCode = Color.parseColor("#4CAF50"); break;
            case "ENTREGADO": colorCode = Color.parseColor("#9E9E9E"); break;
            case "NO REPARADO": colorCode = Color.parseColor("#F44336"); break;
            case "EN REPARACION": colorCode = Color.parseColor("#2196F3"); break;
            // PENDIENTE has no case of its own and, like any unknown state, gets this amber color.
            default: colorCode = Color.parseColor("#FFC107"); break;
        }

        // The same color tints both the side bar and the state text.
        holder.viewEstadoColor.setBackgroundColor(colorCode);
        holder.txtEstado.setTextColor(colorCode);
    }

    // WHATSAPP
    private void enviarMensajeWhatsApp(Ticket ticket) {
        String telefono = ticket.getTelefono();

        // Blank or whitespace-only numbers stop here with a toast, before any intent is built.
        if (telefono == null || telefono.trim().isEmpty()) {
            Toast.makeText(context, "Este ticket no tiene número de teléfono registrado", Toast.LENGTH_SHORT).show();
            return;
        }

        // 1. Limpiar número (quitar guiones, espacios, etc.) y anteponer la lada de México
        telefono = "52" + telefono.replaceAll("[^0-9]", "");

        // 2. Crear el Mensaje Predeterminado
        String marca = ticket.getMarca();
        String modelo = ticket.getModelo();
        String nombreCliente = ticket.getNombre();

        // The wording announces the device as ready regardless of the ticket's current state; a
        // null brand, model or name prints as "null".
        String mensaje = "Hola " + nombreCliente + ", te informamos que tu equipo (" + marca + " " + modelo + ") ya se encuentra LISTO para ser entregado. Puedes pasar a recogerlo en nuestro horario de atención. ¡Te esperamos!";

        // 3. Codificar el mensaje para que funcione en la URL (Espacios a %20, etc.)
        try {
            // URLEncoder does form encoding, so spaces become "+" and accented letters become
            // UTF-8 percent escapes; both decode back to the original text in a query string.
            String uri = "https://api.whatsapp.com/send?phone=" + telefono + "&text=" + URLEncoder.encode(mensaje, "UTF-8");

            // 4. Abrir WhatsApp
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(uri));
            // A plain ACTION_VIEW on an https link lets the system pick WhatsApp or a browser; if
            // neither can handle it, startActivity throws ActivityNotFoundException, caught below.
            context.startActivity(i);

        } catch (UnsupportedEncodingException e) {
            Toast.makeText(context, "Error al codificar el mensaje", Toast.LENGTH_SHORT).show();
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, "No tienes WhatsApp instalado o un navegador disponible", Toast.LENGTH_SHORT).show();
        }
    }

    private void irAEditar(Ticket ticket) {
        Intent i = new Intent(context, MainActivity.class);
        // MODO_EDICION marks this MainActivity launch as an edit of the ticket; each field travels
        // under its own string key, so renaming a key changes what the started activity finds.
        i.putExtra("MODO_EDICION", true);
        i.putExtra("id", ticket.getId());
        i.putExtra("nombre", ticket.getNombre());
        i.putExtra("telefono", ticket.getTelefono());
        i.putExtra("marca", ticket.getMarca());
        i.putExtra("modelo", ticket.getModelo());
        i.putExtra("falla", ticket.getFalla());
        i.putExtra("patron", ticket.getPatron());
        i.putExtra("trabajo", ticket.getTrabajo());
        i.putExtra("costo", ticket.getCosto());
        i.putExtra("anticipo", ticket.getAnticipo());
        i.putExtra("fotoUri", ticket.getFotoUri());
        i.putExtra("fechaEntrega", ticket.getFechaEntrega());
        i.putExtra("requiereAviso", ticket.isRequiereAviso());
        context.startActivity(i);
    }

    private void confirmarEliminar(Ticket ticket, int position) {
        new AlertDialog.Builder(context)
                .setTitle("Eliminar Ticket")
                .setMessage("¿Estás seguro? Esto no se puede deshacer.")
                .setPositiveButton("ELIMINAR", (d, w) -> {
                    new Thread(() -> {
                        TicketDAO dao = new TicketDAO();
                        // The DAO call runs on this new thread rather than the main thread, so
                        // every view and list change after it goes back through runOnUiThread.
                        boolean exito = dao.eliminarTicket(context, ticket);

                        ((android.app.Activity) context).runOnUiThread(() -> {
                            if (exito) {
                                // Remove from the list before notifying so the adapter count
                                // matches. The range change rebinds the later rows, whose click
                                // handlers hold the position from their last bind, so the index
                                // is looked up again: another deletion may have moved the row.
                                int actual = listaTickets.indexOf(ticket);
                                // A negative index means the ticket is no longer in the list, so
                                // nothing is removed or notified.
                                if (actual >= 0) {
                                    listaTickets.remove(actual);
                                    notifyItemRemoved(actual);
                                    // The count passed is the new list size, which covers every
                                    // row from the removed index onward, so their bound positions
                                    // refresh.
                                    notifyItemRangeChanged(actual, listaTickets.size());
                                }
                                Toast.makeText(context, "🗑️ Eliminado correctamente", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "❌ Error al eliminar. Verifica conexión.", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }).start();
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    private void mostrarDetalles(Ticket ticket) {
        android.widget.ScrollView scroll = new android.widget.ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding and the image height of 500 are in pixels, so their on-screen size varies with
        // display density.
        layout.setPadding(50, 40, 50, 40);
        // ScrollView holds a single child, so all content goes into the vertical layout it wraps.
        scroll.addView(layout);

        TextView txtInfo = new TextView(context);
        // Worked: costo 800 and anticipo 300 give "RESTA: $500.0"; a zero costo shows only the
        // pending-quote line, with no anticipo.
        String textoCosto = (ticket.getCosto() == 0) ? "Costo: (Cotización Pendiente)" : "Costo: $" + ticket.getCosto() + "\nAnticipo: $" + ticket.getAnticipo() + "\nRESTA: $" + (ticket.getCosto() - ticket.getAnticipo());

        txtInfo.setText("Cliente: " + ticket.getNombre() + "\nTel: " + ticket.getTelefono() +
                "\n\nEquipo: " + ticket.getMarca() + " " + ticket.getModelo() +
                "\nFalla: " + ticket.getFalla() +
                "\nTrabajo: " + ticket.getTrabajo() +
                "\nPatrón: " + (ticket.getPatron().isEmpty() ? "SIN PATRÓN" : ticket.getPatron()) +
                "\n\n" + textoCosto);

        txtInfo.setTextSize(16);
        txtInfo.setTextColor(Color.DKGRAY);
        layout.addView(txtInfo);

        // The photo section is added only when fotoUri is non-null and non-empty.
        if(ticket.getFotoUri() != null && !ticket.getFotoUri().isEmpty()) {
            TextView lblFoto = new TextView(context);
            lblFoto.setText("\nEVIDENCIA FOTOGRÁFICA:");
            lblFoto.setTypeface(null, android.graphics.Typeface.BOLD);
            layout.addView(lblFoto);

            ImageView img = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 500);
            img.setLayoutParams(params);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Glide loads the image asynchronously into the ImageView, so the dialog can open
            // before the photo appears.
            Glide.with(context).load(ticket.getFotoUri()).into(img);
            // Tapping the thumbnail opens the same URI in the full-screen zoom viewer.
            img.setOnClickListener(v -> mostrarFotoZoom(ticket.getFotoUri()));
            layout.addView(img);
        }

        new AlertDialog.Builder(context)
                .setTitle("Detalles #" + ticket.getId())
                .setView(scroll)
                .setPositiveButton("CERRAR", null)
                .show();
    }

    private void mostrarDialogoCambioEstado(Ticket ticket, int position) {
        // The dialog's which index maps straight into this array, so its order is the order shown.
        String[] opciones = {"PENDIENTE", "EN REPARACION", "LISTO", "ENTREGADO", "NO REPARADO"};

        new AlertDialog.Builder(context)
                .setTitle("Cambiar Estado")
                .setItems(opciones, (dialog, which) -> {
                    String nuevoEstado = opciones[which];

                    if (nuevoEstado.equals("ENTREGADO")) {
                        double resta = ticket.getCosto() - ticket.getAnticipo();
                        // Worked: costo 600 and anticipo 200 give resta 400.0, so delivery first
                        // asks whether to collect it; a zero costo or no debt skips the prompt.
                        if (ticket.getCosto() > 0 && resta > 0) {
                            new AlertDialog.Builder(context)
                                    .setTitle("Cobrar Restante")
                                    .setMessage("El cliente debe $" + resta + ".\n¿Liquidar cuenta ahora?")
                                    .setPositiveButton("SI, COBRAR Y ENTREGAR", (d, w) -> actualizarEstadoBD(ticket, nuevoEstado, true, resta))
                                    .setNegativeButton("SOLO ENTREGAR", (d, w) -> actualizarEstadoBD(ticket, nuevoEstado, false, 0))
                                    .show();
                            // Returning here leaves the state change to the chosen button; without
                            // it the state would also be updated immediately.
                            return;
                        }
                    }
                    // Every choice other than a delivery with debt goes straight to the plain
                    // state update.
                    actualizarEstadoBD(ticket, nuevoEstado, false, 0);
                })
                .show();
    }

    private void actualizarEstadoBD(Ticket ticket, String nuevoEstado, boolean pagarTodo, double montoPago) {
        new Thread(() -> {
            TicketDAO dao = new TicketDAO();
            boolean exito;

            if (pagarTodo) {
                // The full costo is passed as the amount; on success anticipo is raised to costo,
                // so resta becomes zero and the row then shows LIQUIDADO.
                exito = dao.liquidarYEntregar(context, ticket, ticket.getCosto());
                if (exito) {
                    ticket.setAnticipo(ticket.getCosto());
                }
            } else {
                // This path writes only the new state.
                exito = dao.actualizarEstado(context, ticket, nuevoEstado);
            }

            ((android.app.Activity) context).runOnUiThread(() -> {
                if (exito) {
                    // The in-memory ticket takes the new state only after the DAO reports success,
                    // and notifyDataSetChanged rebinds every row so color and balance refresh.
                    ticket.setEstado(nuevoEstado);
                    notifyDataSetChanged();
                    Toast.makeText(context, "✅ Estado actualizado", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "❌ Error al actualizar", Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void mostrarFotoZoom(String urlFoto) {
        // A full-screen, title-less theme makes the viewer cover the whole screen.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_visor_zoom);

        // PhotoView is an ImageView with pinch and double-tap zoom, so Glide loads into it like
        // any image view.
        PhotoView photoView = dialog.findViewById(R.id.photo_view);

        Glide.with(context)
                .load(urlFoto)
                .into(photoView);

        dialog.findViewById(R.id.btnClose).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding reuses them instead of
     * calling findViewById on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Package-private so onBindViewHolder and configurarColorEstado can set them directly.
         */
        TextView txtFolio, txtNombre, txtModelo, txtTrabajo, txtResta, txtEstado, txtFecha;
        View viewEstadoColor;
        ImageView imgOffline;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtFolio = itemView.findViewById(R.id.txtFolio);
            txtNombre = itemView.findViewById(R.id.txtNombreTicket);
            txtModelo = itemView.findViewById(R.id.txtModeloTicket);
            txtFecha = itemView.findViewById(R.id.txtFecha);
            txtResta = itemView.findViewById(R.id.txtResta);
            txtEstado = itemView.findViewById(R.id.txtEstado);
            txtTrabajo = itemView.findViewById(R.id.txtTrabajoTicket);
            viewEstadoColor = itemView.findViewById(R.id.viewEstadoColor);
            imgOffline = itemView.findViewById(R.id.imgOffline);
        }
    }
}
