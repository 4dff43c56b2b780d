package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.adapters.HorizontalAdapterGrid;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class HorizontalActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    List<Ticket> ticketsOld = null;
    private Context context;
    private SharedPreferences sp;
    private HorizontalAdapterGrid adapter;
    /**
     * Shared by all instances. Both update methods read and remove entries here by index, so those
     * indices must still be current when they run.
     */
    public static List<Ticket> tickets;

    /**
     * Fetches a ticket header by id from the configured host and port. The current thread blocks
     * until the call finishes, up to 120 s to connect and 120 s to read. Any failure returns null.
     */
    private Ticket obtenCabecera(final Context context, final String id_ticket){
        final AtomicReference<Ticket> ticketAtomicReference = new AtomicReference<>();

        // The request runs on its own thread because Android rejects network calls on the main
        // thread. The join below still makes the caller wait.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no address stored, the host is taken as "ninguna" and the request
                    // fails, which makes the method return null.
                    String IPServicio = PreferenceManager.getDefaultSharedPreferences(context).getString("direccion_ip", "ninguna").trim();
                    String puerto = PreferenceManager.getDefaultSharedPreferences(context).getString("puerto_servicio", "3002").trim();
                    OkHttpClient client1 = new OkHttpClient();
                    client1.setConnectTimeout(120, TimeUnit.SECONDS);
                    client1.setReadTimeout(120, TimeUnit.SECONDS);
                    Request request = new Request.Builder()
                            .url("http://" + IPServicio + ":" + puerto + "/api/id_ticket/" + id_ticket)
                            .get()
                            .addHeader("Content-Type", "application/json")
                            .build();
                    Response response = client1.newCall(request).execute();
                    String res = response.body().string();
                    Ticket ticketAux = SplashActivity2.stringToTicket(res);
                    // The AtomicReference carries the result out of the worker thread. It stays
                    // null when the request or the parsing throws.
                    ticketAtomicReference.set(ticketAux);

                } catch (Exception s) {
                    s.printStackTrace();

                }
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Ticket objeto = ticketAtomicReference.get();
        return objeto;
    }


    private void actualizaAdapterTickets() {
        // Shallow copy: the list is new, but it holds the same Ticket objects as tickets, so
        // changes to a line show in both.
        ticketsOld = new ArrayList<>(tickets);
    }


    /**
     * Returns the position within ticket i of the line whose id equals j, or -1 if there is none.
     */
    private int getIndiceConTicket(int i, int j){
        for(int k = 0; k < tickets.get(i).getLineas().size(); k++){
            if(((Linea) tickets.get(i).getLineas().get(k)).getId() == j){
                return k;
            }
        }
        return -1;
    }

    /**
     * Applies an update to line j of ticket i. The index j is used both in lineas and in the
     * ticket's own line list, so both must be in the same order. The method may remove lines in
     * state 3, and the whole ticket if it ends up empty.
     */
    private void modificarLineaFiltors(final int i, int j, Linea linea, ArrayList<Linea> lineas) {
        Utils.escribeLineaTxt("INICIO METODO MODIFICAR LINEA");
        Log.i("HORIZONTAL_ACTIVITY", "estado: modificando linea con nuevos datos");

        Utils.escribeLineaTxt(" INICIO COMPROBACION CANTIDADES");
        double cantidadActual = lineas.get(j).getCantidad();
        double cantidadNueva = linea.getCantidad();
        if(sp.getBoolean("aviso_estados", false)){
            if(lineas.get(j).getEstado() != linea.getEstado()){
                Sonidos.play(3);
            }
        }

        if(cantidadNueva > cantidadActual) {
            // The quantity alert appears only when the incoming line carries the same
            // id_lin_ticket as the entry at j in lineas. This method does not check that in its
            // other steps.
            if(linea.getId_lin_ticket() == lineas.get(j).getId_lin_ticket()){
                CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(context).setTitle(getString(R.string.alerta))
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                mDialogBuilder.setMessage("Se han cambiado las unidades del artículo " + linea.getName() + " pasando de " + cantidadActual + " a " + cantidadNueva + " en la mesa " + tickets.get(i).getNombreMesa());
                mDialogBuilder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                runOnUiThread(mDialogBuilder::show);
            }
        }
        Utils.escribeLineaTxt(" *FIN COMPROBACION CANTIDADES");

        Utils.escribeLineaTxt(" INICIO COMPROBACION GC");
        if(sp.getBoolean("aviso_grcocina", false)) {
            String grupo_cocina_original = ((Linea) tickets.get(i).getLineas().get(j)).getGrupoCocina();
            String grupo_cocina_nuevo = linea.getGrupoCocina();
            // When kitchen group alerts are on, the stored group name must not be null. A null new
            // name counts as a change.
            if (!grupo_cocina_original.equalsIgnoreCase(grupo_cocina_nuevo)) {
                CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(context).setTitle(getString(R.string.alerta))
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                mDialogBuilder.setMessage("Se ha cambiado el grupo de cocina de " + linea.getName() + " pasando de " + grupo_cocina_original + " a " + grupo_cocina_nuevo + " en la mesa " + tickets.get(i).getNombreMesa());
                mDialogBuilder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                mDialogBuilder.show();
            }
        }
        int id_grupo_cocina_original = ((Linea) tickets.get(i).getLineas().get(j)).getIdGrupoCocina();
        int id_grupo_cocina_nuevo = linea.getIdGrupoCocina();
        Utils.escribeLineaTxt(" *FIN COMPROBACION GC");

        double cantidad_original = ((Linea) tickets.get(i).getLineas().get(j)).getCantidad();
        double cantidad_nueva = linea.getCantidad();

        Utils.escribeLineaTxt(" INICIO CAMBIO ESTADO");
        int estado_original = ((Linea) tickets.get(i).getLineas().get(j)).getEstado();
        int estado_nuevo = linea.getEstado();
        // Timing, colour, base and countdown fields are copied only for a pure state change: same
        // kitchen group id, same quantity, different state. Any other change keeps the local
        // timings and overwrites only group, quantity and states below.
        if (id_grupo_cocina_original == id_grupo_cocina_nuevo) {
            if (cantidad_original == cantidad_nueva) {
                if (estado_original != estado_nuevo) {
                    ((Linea) tickets.get(i).getLineas().get(j)).setTiempoServido(linea.getTiempoServido());
                    ((Linea) tickets.get(i).getLineas().get(j)).setTiempoServir(linea.getTiempoServir());
                    ((Linea) tickets.get(i).getLineas().get(j)).setTiempoPreparacion(linea.getTiempoPreparacion());
                    ((Linea) tickets.get(i).getLineas().get(j)).setTiempoHoraLlegadaPreparacion(linea.getTiempoHoraLlegadaPreparacion());
                    ((Linea) tickets.get(i).getLineas().get(j)).setTiempoHoraLlegadaServido(linea.getTiempoHoraLlegadaServido());
                    ((Linea) tickets.get(i).getLineas().get(j)).setTiempoHoraLlegadaServir(linea.getTiempoHoraLlegadaServir());
                    ((Linea) tickets.get(i).getLineas().get(j)).setEstadoTiempo(linea.getEstadoTiempo());
                    ((Linea) tickets.get(i).getLineas().get(j)).setColorTicket(linea.getColorTicket());
                    ((Linea) tickets.get(i).getLineas().get(j)).setBase(linea.getBase());
                    ((Linea) tickets.get(i).getLineas().get(j)).setCronoPreparacionAtras(linea.getCronoPreparacionAtras());
                    ((Linea) tickets.get(i).getLineas().get(j)).setCronoServidoAtras(linea.getCronoServidoAtras());
                    ((Linea) tickets.get(i).getLineas().get(j)).setCronoServirAtras(linea.getCronoServirAtras());
                }
            }
        }

        ((Linea) tickets.get(i).getLineas().get(j)).setGrupoCocina(linea.getGrupoCocina());
        ((Linea) tickets.get(i).getLineas().get(j)).setCantidad(linea.getCantidad());
        ((Linea) tickets.get(i).getLineas().get(j)).setEstadoAnterior(linea.getEstadoAnterior());
        ((Linea) tickets.get(i).getLineas().get(j)).setEstado(linea.getEstado());
        Utils.escribeLineaTxt(" *FIN CAMBIO ESTADO");

        // Any exception from building the log entry is ignored, so logging never stops the update.
        try{
            Utils.escribeLineaTxt("Cambio desde GlopDroid: Estado anterior -" + ((Linea) tickets.get(i).getLineas().get(j)).getEstadoAnterior() + " Estado actual -" + ((Linea) tickets.get(i).getLineas().get(j)).getEstado() + "Mesa: " + tickets.get(i).getMesa() + " Ticket: " + ((Linea) tickets.get(i).getLineas().get(j)).getId_ticket() + " Linea: " + ((Linea) tickets.get(i).getLineas().get(j)).getId_lin_ticket() + " Producto: " + ((Linea) tickets.get(i).getLineas().get(j)).getName());
        }catch (Exception s) {}

        Utils.escribeLineaTxt(" INICIO BLOQUEO SERVIDO A PARA SERVIR");
        if(sp.getBoolean("bloquear_servido_paraServir", true)){
            DataBaseHelper dbh = new DataBaseHelper(context);
            // The previous state sent with the update is replaced by the one stored in the local
            // database for the same line id. If no stored line matches, the incoming value is
            // kept.
            dbh.cargarLineas("ID_TICKET = ?", new String[]{String.valueOf(linea.getId_ticket())}, null, null, null);
            ArrayList<Linea> lineasAux = new ArrayList<>();
            lineasAux.addAll(dbh.getLineas());
            for(int indiceAux = 0; indiceAux < lineasAux.size(); indiceAux++){
                if(lineasAux.get(indiceAux).getId() == linea.getId()){
                    linea.setEstadoAnterior(lineasAux.get(indiceAux).getEstadoAnterior());
                }
            }
            // The incoming line cannot go back from state 3 to 2. When the stored previous state
            // is 3 and the new state is 2, the local line is put back to 3 with previous state 2,
            // so the sweep below removes it.
            if((linea.getEstado() == 2)  && (linea.getEstadoAnterior() == 3)){
                ((Linea) tickets.get(i).getLineas().get(j)).setEstadoAnterior(2);
                ((Linea) tickets.get(i).getLineas().get(j)).setEstado(3);

            }
            // Removing at k shifts the next line into k, so k is stepped back to check that slot
            // again. For example, states [3, 3, 1] lose both 3s and leave [1].
            for (int k = 0; k < tickets.get(i).getLineas().size(); k++) {
                if (((Linea) tickets.get(i).getLineas().get(k)).getEstado() == 3) {
                    tickets.get(i).getLineas().remove(k);
                    k--;
                }
            }
            if (tickets.get(i).getLineas().size() == 0) {
                tickets.remove(i);
            }
        } else {
            System.out.println("ITEM CHANGED BLOQ");
            Utils.escribeLineaTxt("CHANGED LINEA 1730");
        }
        notificarTicket(tickets.get(i).getId());
        Utils.escribeLineaTxt(" *FIN BLOQUEO SERVIDO A PARA SERVIR");

    }

    /**
     * Applies an update to line indiceLinea of ticket indiceTicket in the shared list and notifies
     * the adapter. Lines in state 3 may be removed, and the ticket too if it ends up with no
     * lines.
     */
    private void modificarLinea(final int indiceTicket, int indiceLinea, Linea linea) {
        Log.i("HORIZONTAL_ACTIVITY", "estado: modificando linea con nuevos datos");
        Utils.escribeLineaTxt("INICIO METODO MODIFICAR LINEA");
        Utils.escribeLineaTxt(" INICIO COMPROBACIÓN CANTIDADES");
        double cantidadActual = ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getCantidad();
        double cantidadNueva = linea.getCantidad();
        if(sp.getBoolean("aviso_estados", false)){
            if(((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getEstado() != linea.getEstado()){
                Sonidos.play(3);
            }
        }
        // The quantity alert appears only when units go up. A decrease is applied with no dialog.
        if(cantidadNueva > cantidadActual) {
            CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(context).setTitle(getString(R.string.alerta))
                    .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                    .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
            mDialogBuilder.setMessage("Se han cambiado las unidades del artículo " + linea.getName() + " pasando de " + cantidadActual + " a " + cantidadNueva + " en la mesa " + tickets.get(indiceTicket).getNombreMesa());
            mDialogBuilder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            mDialogBuilder.show();
        }
        Utils.escribeLineaTxt(" *FIN COMPROBACIÓN CANTIDADES");
        Utils.escribeLineaTxt(" INICIO COMPROBACIÓN GC");
        if(sp.getBoolean("aviso_grcocina", false)) {
            String grupo_cocina_original = ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getGrupoCocina();
            String grupo_cocina_nuevo = linea.getGrupoCocina();
            if (!grupo_cocina_original.equalsIgnoreCase(grupo_cocina_nuevo)) {
                CustomDialogBuilder mDialogBuilder = new CustomDialogBuilder(context).setTitle(getString(R.string.alerta))
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                mDialogBuilder.setMessage("Se ha cambiado el grupo de cocina de " + linea.getName() + " pasando de " + grupo_cocina_original + " a " + grupo_cocina_nuevo + " en la mesa " + tickets.get(indiceTicket).getNombreMesa());
                mDialogBuilder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                mDialogBuilder.show();
            }
        }
        int id_grupo_cocina_original = ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getIdGrupoCocina();
        int id_grupo_cocina_nuevo = linea.getIdGrupoCocina();
        Utils.escribeLineaTxt(" *FIN COMPROBACIÓN GC");


        Utils.escribeLineaTxt(" INICIO COMPROBACIÓN ESTADOS");
            double cantidad_original = ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getCantidad();
            double cantidad_nueva = linea.getCantidad();
            int estado_original = ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getEstado();
            int estado_nuevo = linea.getEstado();
            // Timing and countdown fields are copied only when just the state changed. Kitchen
            // group id and quantity must match exactly, and the quantities are compared as
            // doubles.
            if (id_grupo_cocina_original == id_grupo_cocina_nuevo) {
                if (cantidad_original == cantidad_nueva) {
                    if (estado_original != estado_nuevo) {
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setTiempoServido(linea.getTiempoServido());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setTiempoServir(linea.getTiempoServir());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setTiempoPreparacion(linea.getTiempoPreparacion());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setTiempoHoraLlegadaPreparacion(linea.getTiempoHoraLlegadaPreparacion());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setTiempoHoraLlegadaServido(linea.getTiempoHoraLlegadaServido());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setTiempoHoraLlegadaServir(linea.getTiempoHoraLlegadaServir());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setEstadoTiempo(linea.getEstadoTiempo());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setColorTicket(linea.getColorTicket());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setBase(linea.getBase());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setCronoPreparacionAtras(linea.getCronoPreparacionAtras());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setCronoServidoAtras(linea.getCronoServidoAtras());
                        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setCronoServirAtras(linea.getCronoServirAtras());
                    }
                }
            }

        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setGrupoCocina(linea.getGrupoCocina());
        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setCantidad(linea.getCantidad());
        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setEstadoAnterior(linea.getEstadoAnterior());
        ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setEstado(linea.getEstado());




        // Any exception from building the log entry is ignored, so the update always continues to
        // the blocking step.
        try{
            Utils.escribeLineaTxt("Cambio desde GlopDroid: Estado anterior -" + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getEstadoAnterior() + " Estado actual -" + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getEstado() + "Mesa: " + tickets.get(indiceTicket).getMesa() + " Ticket: " + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getId_ticket() + " Linea: " + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getId_lin_ticket() + " Producto: " + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getName());
        }catch (Exception s) {}
        Utils.escribeLineaTxt(" *FIN COMPROBACIÓN ESTADOS");

        Utils.escribeLineaTxt(" INICIO BLOQUEO SERVIDO A PARA SERVIR");
        boolean changedAparecer = false;
        boolean paraServirServido = sp.getBoolean("bloquear_servido_paraServir", true);
        if(paraServirServido) {
            DataBaseHelper dbh = new DataBaseHelper(context);
            dbh.cargarLineas("ID_TICKET = ?", new String[]{String.valueOf(linea.getId_ticket())}, null, null, null);
            ArrayList<Linea> lineasAux = new ArrayList<>();
            lineasAux.addAll(dbh.getLineas());
            for (int indiceAux = 0; indiceAux < lineasAux.size(); indiceAux++) {
                if (lineasAux.get(indiceAux).getId() == linea.getId()) {
                    linea.setEstadoAnterior(lineasAux.get(indiceAux).getEstadoAnterior());
                }
            }
            if ((linea.getEstado() == 2) && (linea.getEstadoAnterior() == 3)) {
                ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setEstadoAnterior(2);
                ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setEstado(3);

            }
            // Every line now in state 3 is dropped from the ticket, not only the one just updated.
            // The ticket is re-notified once for each line removed.
            for (int k = 0; k < tickets.get(indiceTicket).getLineas().size(); k++) {
                if (((Linea) tickets.get(indiceTicket).getLineas().get(k)).getEstado() == 3) {
                    tickets.get(indiceTicket).getLineas().remove(k);
                    k--;
                    notificarTicket(tickets.get(indiceTicket).getId());
                }
            }
            // A ticket left with no lines is taken out of the shared list and the adapter is told
            // of the removal. changedAparecer then skips the per-article count refresh below.
            if (tickets.get(indiceTicket).getLineas().size() == 0) {
                tickets.remove(indiceTicket);
                adapter.notifyItemRemoved(indiceTicket);

                changedAparecer =true;
            }
        } else {
            // The adapter is notified only when the RecyclerView is not computing a layout,
            // because notifying during layout throws IllegalStateException.
            if (!recyclerView.isComputingLayout()) {
                System.out.println("Estoy aqui 2 "  + indiceTicket);
                adapter.notifyItemChanged(indiceTicket);
            }
            Utils.escribeLineaTxt("CHANGED LINEA 1792");
        }
        boolean esPedroPorto = Utils.esPedroPorto;

        Utils.escribeLineaTxt(" *FIN BLOQUEO SERVIDO A PARA SERVIR");


        Utils.escribeLineaTxt(" INICIO NOTIFICACION COUNTS A OTRAS LINEAS");
        boolean mostrarTotalArticulos = sp.getBoolean("mostrar_total_articulos", false);
        // Article counts are refreshed once for each line of the ticket. This runs only when the
        // ticket was not removed above and the total-articles option is on.
        if((!changedAparecer) && mostrarTotalArticulos) {
            for(int k = 0; k < tickets.get(indiceTicket).getLineas().size(); k++) {
                notificar(((Linea) tickets.get(indiceTicket).getLineas().get(k)).getIdArticulo());
            }
        }
        notificarTicket(tickets.get(indiceTicket).getId());
        Utils.escribeLineaTxt(" *FIN NOTIFICACION COUNTS A OTRAS LINEAS");
    }
}
