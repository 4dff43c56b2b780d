/*
 * Shows the kitchen in vertical mode: one fragment lists tickets and another lists the lines of
 * the selected ticket, and both in-memory lists are kept in step with the local database and with
 * broadcast events. Server broadcasts go through ReceptorServer.onReceive, which maps the ACCION
 * extra to the add, anular, borrar, estado or traspaso overrides built in cargarReceptores; alarm
 * broadcasts go to ReceptorAlarma. Shared state is the Lineas list, ticketSeleccionado,
 * filtroActual with the locked states in filtrosActivos, and the preferences "vistaActual" (0
 * pending, 1 served, 2 cancelled) and "vistaFiltrada". DataBaseHelper keeps the result of each
 * cargarTickets or cargarLineas call, so getTickets or getLineas must be read right after the
 * matching load. onCreate registers the receivers and loads the layout, and onResume reloads the
 * filters, the tickets and the buttons.
 */
package es.telnedex.glopdroidcheff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.support.v4.content.LocalBroadcastManager;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.asincronas.EnviarOrden;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.FiltrosActivos;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * La actividad que controla la cocina en el método vertical.
 */

public class LineasActivity extends AppCompatActivity {

    /**
     * Set to true in onCreate, which also sets the same flag to false on TablaActivity,
     * GruposCocinaActivity and HorizontalActivity, so at most one of these views is marked active
     * at a time.
     */
    public static boolean activa;

    /**
     * Default shared preferences, read throughout for view mode, filters, colours and sizes;
     * redimensionarBotones reassigns it to the same default preferences.
     */
    private SharedPreferences sp;

    /**
     * Used here only to hide the system bars in onCreate.
     */
    private Utils util = new Utils();
    /**
     * Stays null unless "activar_impresion" was true when onCreate ran, so every later use checks
     * for null first.
     */
    private ImageButton btnImprimir;

    /**
     * State code of the single status filter chosen with a button (0, 1, 2 or -1); 5 means no
     * status filter, and onCreate, onResume, anuladas and closing the filter all reset it to 5.
     */
    private int filtroActual;

    /**
     * Column list from the "Prioridad" preference (default "ORDEN,BASE"), appended after ORDER BY
     * when lines are loaded.
     */
    private String orden;

    /**
     * Background colour as an ARGB int, taken from "Color_Picker_Fondo" or parsed from the default
     * colour resource string.
     */
    private int fondo;

    /**
     * Only fragTickets is created in this class; fragLineas is assigned through setFragmentLinea,
     * and every receiver path that notifies the lines adapter needs it set first.
     */
    private FragmentLineas fragLineas;
    private FragmentTickets fragTickets;

    /**
     * Set to this activity in onCreate and used as the Context for toasts, dialogs, the database
     * and the receivers.
     */
    public Context context;

    /**
     * Lines of the selected ticket. It is changed in place, and the lines adapter is notified
     * after each change. It stays null until setLineas is called, which is why the menu and back
     * paths check it for null.
     */
    private ArrayList<Linea> Lineas;

    /**
     * Looked up again in cargarBotones on every onResume; btnFiltro is the close-filter button,
     * shown only while a status filter is on.
     */
    private Button btnPreparacion, btnRecibido, btnServir, btnReclamado, btnFiltro;

    /**
     * Rowid of the ticket whose lines are shown; -1 means none. It is reset on resume, on every
     * view switch and when a ticket is removed by eliminarTicket.
     */
    private long ticketSeleccionado;

    private DataBaseHelper dbHelper;

    /**
     * Kitchen group ids from the "filtroGC" preference, joined with commas into an SQL IN list;
     * null or empty means no group restriction.
     */
    private Set<String> filtros;

    /**
     * Salon ids from the "filtroSalon" preference, used as a TB_MESAS.ID_SALON IN list; null or
     * empty means every salon.
     */
    private Set<String> filtrosSalon;

    /**
     * Print zone ids from the "filtrosZonaImpresion" preference, used as a
     * TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN list; null or empty means every zone.
     */
    private Set<String> filtrosZonaImpresion;

    public Set<String> getFiltrosZonaImpresion() {
        return filtrosZonaImpresion;
    }

    /**
     * States locked by a long press on a status button. isVacio tells whether none is locked,
     * contains tests one state, and toString gives the text placed in SQL IN lists and passed to
     * getNumeroLineasConEstado. It is cleared on resume, on closing the filter and in onDestroy.
     */
    private FiltrosActivos filtrosActivos;

    private static final String TAG = "ACTIVITY_LINEAS";

    public DataBaseHelper getDbHelper() {
        return dbHelper;
    }

    public String getOrden() {
        return orden;
    }

    public Set<String> getFiltros() {
        return filtros;
    }

    public Set<String> getFiltrosSalon() {
        return filtrosSalon;
    }

    /**
     * Este metodo elimina el ticket de los Tickets usados por el AdapterTickets
     */
    public void eliminarTicket(long id) {
        // Linear search by rowid. Only the first match is handled, because the method returns
        // after it. If nothing matches, the list and the selection are left untouched.
        for (int i = 0; i < fragTickets.getTickets().size(); i++) {
            if (fragTickets.getTickets().get(i).getRowid() == (id)) {
                // The ticket and each of its lines get tiempoNull before the ticket leaves the
                // list.
                fragTickets.getTickets().get(i).tiempoNull();
                for (int indiceLinea = 0; indiceLinea < fragTickets.getTickets().get(i).getLineas().size(); indiceLinea++) {
                    fragTickets.getTickets().get(i).getLineas().get(indiceLinea).tiempoNull();
                }
                fragTickets.getTickets().remove(fragTickets.getTickets().get(i));
                // The selection is cleared even when the removed ticket was not the selected one.
                ticketSeleccionado = -1;
                fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Crea los receptores, cada uno con su respectiva tarea.
     */
    private void cargarReceptores() {
        // RECEPTOR SERVER
        receptorServer = new ReceptorServer() {
            /**
             * Este metodo agrega las lineas y los tickets asociados usados por los Adapters.
             * @param l2 lineas recibidas
             * @param t2 tickets recibidos
             */
            @Override
            protected void add(ArrayList<Linea> l2, ArrayList<Ticket> t2) {
                // The server receiver is built inline, so its overrides read and change this
                // activity's fields directly.
                Log.i(TAG, "add: Entro.");

                // An empty batch is only logged. The salon check uses just the first line's
                // ticket, so the whole batch is kept or dropped together.
                if (l2.size() > 0) {
                    // COMPROBAMOS FILTRO DE SALON
                    if (!Utils.comprobarFiltroSalon(l2.get(0).getId_ticket(), context))
                        return;

                    // Each line must pass the print zone and kitchen group checks in the database;
                    // a line that fails is skipped, and the others are still processed.
                    for (int x = 0; x < l2.size(); x++) {
                        // Comprobamos filtro grupos cocina y zonas de impresión
                        if (!dbHelper.articuloEnZonaImpresion(l2.get(x).getIdArticulo()) || !dbHelper.articuloEnGrupoCocina(l2.get(x))) {
                            Log.i(TAG, "estado: La linea tiene un grupo de cocina o zona de impresion que no corresponde al filtro, saltando");
                            continue;
                        }

                        // A line passes the status filter when there is none (5), when its state
                        // equals filtroActual, or when its state is one of the locked states.
                        // Lines of the selected ticket go into Lineas; for any other line, the
                        // incoming tickets are added to the ticket list.
                        if (filtroActual == 5 || filtroActual == (l2.get(x).getEstado()) || filtrosActivos.contains(l2.get(x).getEstado())) {
                            if (ticketSeleccionado == (l2.get(x).getId_ticket())) {
                                //Si el ticket seleccionado coincide con la linea
                                Lineas.add(l2.get(x));

                                // Finds this line's ticket among the received ones and lists it,
                                // at the end by default or at the top when
                                // "ordenacion_llegada_ticket" is true.
                                for (int q2 = 0; q2 < t2.size(); q2++) {
                                    if (t2.get(q2).getRowid() == (l2.get(x).getId_ticket())) {
                                        if (!sp.getBoolean("ordenacion_llegada_ticket", false)) {
                                            fragTickets.getTickets().add(t2.get(q2));
                                        } else {
                                            fragTickets.getTickets().add(0, t2.get(q2));
                                        }
                                        // Removing the ticket from t2 makes sure it is listed
                                        // once, even when several lines of that ticket arrive in
                                        // one batch.
                                        t2.remove(t2.get(q2));
                                        break;
                                    }
                                }
                            } else {
                                // Lines sent on their own (AMQP "linea") bring no ticket: the one
                                // stored from its header is shown, unless it is already listed.
                                if (t2.isEmpty() && fragTickets.getIndice(l2.get(x).getId_ticket()) == -1) {
                                    // The stored ticket is looked up by the line's ticket id; a
                                    // null result adds nothing.
                                    Ticket tic = dbHelper.getTicketConId(l2.get(x).getId_ticket());
                                    if (tic != null) t2.add(tic);
                                }
                                // Every received ticket other than the selected one is listed and
                                // taken out of t2. A later line in the batch then finds t2 empty
                                // and only uses the stored-ticket lookup above.
                                for (int q2 = 0; q2 < t2.size(); q2++) {

                                    if (t2.get(q2).getRowid() != (ticketSeleccionado)) {
                                        if (!sp.getBoolean("ordenacion_llegada_ticket", false)) {
                                            fragTickets.getTickets().add(t2.get(q2));
                                        } else {
                                            fragTickets.getTickets().add(0, t2.get(q2));
                                        }
                                        // remove(q2) followed by q2-- keeps the index on the
                                        // element that moved into slot q2. For example, with t2 =
                                        // [A, B], removing A at 0 moves B to 0, and q2 goes to -1
                                        // and then back to 0.
                                        t2.remove(q2);
                                        q2--;
                                    }
                                }
                            }
                        }
                    }

                    // Names the table of the first line's ticket. The lookup sits inside try, so a
                    // failure only logs and the adapters are still notified below.
                    try {
                        Toast.makeText(context, String.format("¡Articulos de mesa %s!", dbHelper.getMesaTicket(l2.get(0).getId_ticket())), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.d(TAG, "add: Error: " + e.getMessage());
                    }

                    // Both adapters are notified once, after the whole batch, not once per line.
                    fragLineas.getAdapter_Lineas().notifyDataSetChanged();
                    fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                } else {
                    Log.e(TAG, "Receptor Server, add: Error, lineas es 0");
                }
            }

            /**
             * Este metodo anula una o mas lineas.
             * @param l2  ids
             * @param uds unidades
             */
            @Override
            protected void anular(ArrayList<String> l2, ArrayList<String> uds) {
                // l2 holds line ids and uds holds units, matched by index, so uds must have at
                // least as many entries as l2. An empty unit string means the whole line is
                // cancelled.
                Log.d(TAG, " Anuladas: " + l2.toString() + " " + uds.toString());
                // The database call receives the incoming ids and units, plus one extra id and
                // unit pair for each shown line matched only by its ticket line id, so that line's
                // own id is cancelled too.
                ArrayList<String> idsMapeadasEliminar = new ArrayList<>();
                ArrayList<String> cantidadesMapeadasEliminar = new ArrayList<>();

                idsMapeadasEliminar.addAll(l2);
                cantidadesMapeadasEliminar.addAll(uds);

                for(int q2=0;q2<l2.size();q2++){
                    // Whole-line cancellation: a line matched by its own id is marked only while
                    // it is RECIBIDO or RECLAMADO. A line matched by ticket line id is marked
                    // regardless of state, and its own id is added for the database. Both stop the
                    // line's alarm.
                    if(uds.get(q2).equals("")) {
                        for (int x = 0; x < Lineas.size(); x++) {
                            if (Lineas.get(x).getId() == Integer.parseInt(l2.get(q2)) && (Lineas.get(x).getEstado() == Linea.ESTADO_RECIBIDO || Lineas.get(x).getEstado() == Linea.ESTADO_RECLAMADO)) {
                                Alarmas.stopAlarm(context, Lineas.get(x));
                                Lineas.get(x).setAnulada(true);
                            }else if(Lineas.get(x).getId_lin_ticket() == Integer.parseInt(l2.get(q2))){
                                Alarmas.stopAlarm(context, Lineas.get(x));
                                Lineas.get(x).setAnulada(true);
                                idsMapeadasEliminar.add(""+Lineas.get(x).getId());
                                cantidadesMapeadasEliminar.add(uds.get(q2));
                            }
                        }
                    }else{
                        // Unit cancellation: each matching line loses exactly one unit, whatever
                        // the unit string says, and a cancelled copy is appended to Lineas. total
                        // is fixed before the loop, so the copies appended here are not visited in
                        // the same pass.
                        for(int x=0, total=Lineas.size();x<total;x++){
                            if(Lineas.get(x).getId() == Integer.parseInt(l2.get(q2)) && (Lineas.get(x).getEstado() == Linea.ESTADO_RECIBIDO || Lineas.get(x).getEstado() == Linea.ESTADO_RECLAMADO) ){
                                Lineas.get(x).setCantidad(Lineas.get(x).getCantidad()-1);
                                // The database is updated only while units remain. For example, a
                                // line with quantity 3 goes to 2 and is saved; a line with
                                // quantity 1 goes to 0 and is dropped from the list below.
                                if(Lineas.get(x).getCantidad()>0) Lineas.get(x).updateDb(context);
                                // The copy comes from Controlador.getDatosDe; id -1 keeps it from
                                // matching any real line id, and the anulada flag marks it as
                                // cancelled.
                                Linea l3 = Controlador.getDatosDe(context,Lineas.get(x));
                                l3.setId(-1);
                                l3.setAnulada(true);
                                Lineas.add(l3);
                            }else if(Lineas.get(x).getId_lin_ticket() == Integer.parseInt(l2.get(q2))){
                                Lineas.get(x).setCantidad(Lineas.get(x).getCantidad()-1);
                                if(Lineas.get(x).getCantidad()>0) Lineas.get(x).updateDb(context);
                                Linea l3 = Controlador.getDatosDe(context,Lineas.get(x));
                                l3.setId(-1);
                                l3.setAnulada(true);
                                Lineas.add(l3);
                                idsMapeadasEliminar.add(""+Lineas.get(x).getId());
                                cantidadesMapeadasEliminar.add(uds.get(q2));
                            }
                        }
                    }
                }
                // Drops every line whose quantity reached zero; setting i to -1 restarts the scan
                // after each removal, so no element that shifted down is skipped.
                for(int i=0;i<Lineas.size();i++){
                    if(Lineas.get(i).getCantidad()==0){
                        Lineas.remove(i);
                        i=-1;
                    }
                }
                // Sends the incoming pairs together with the mapped pairs collected above.
                dbHelper.anularLineas(idsMapeadasEliminar,cantidadesMapeadasEliminar);
                fragLineas.getAdapter_Lineas().notifyDataSetChanged();

                // When only cancelled lines are to be shown, the cancelled view is rebuilt so it
                // includes the new cancellations.
                if(sp.getBoolean("mostrar_solo_anuladas",false)){
                    anuladas();
                }
            }

            /**
             * Este metodo elimina un ticket cobrado si ya esta servido.
             * @param l2  id
             */
            @Override
            protected void borrar(long l2) {
                // The toast is shown for every charge event, including one whose ticket is not
                // deleted.
                Toast.makeText(context, "Se ha cobrado el ticket " + l2, Toast.LENGTH_SHORT).show();
                // Si el ticket esta servido y cobrado lo elimina.
                if (dbHelper.comprobarTicketServido(l2) && dbHelper.ticketCobrado(l2)) {
                    // The ticket is deleted from the database only when it is both served and
                    // charged.
                    dbHelper.eliminarTicket(l2);
                }
                getFragmentTickets().getAdapter_Tickets().notifyDataSetChanged();
            }

            /**
             * Este metodo cambia el estado de una linea sus atributos.
             * @param l2  lineas
             */
            @Override
            protected void estado(ArrayList<Linea> l2) {
                // State changes are applied only in the pending view (vistaActual 0); the served
                // and cancelled views ignore them.
                if (sp.getInt("vistaActual",0)!=0) return;

                for (int i = 0; i < l2.size(); i++) {
                    // tick is the ticket's index in the ticket list, or -1. The three cases
                    // handled below are: listed and selected, listed but not selected, and not
                    // listed.
                    int tick = fragTickets.getIndice(l2.get(i).getId_ticket());
                    if (tick != -1) {
                        Log.i(TAG, "estado: El ticket existe, indice: " + tick);
                        // Si el seleccionado es el id actual
                        if( getTicketSeleccionado() == (l2.get(i).getId_ticket())) {
                            Log.i(TAG, "estado: El ticket está seleccionado");
                            // Index of the line in Lineas, matched by its own id, or -1 when the
                            // line is not shown.
                            int linea = fragLineas.getIndice(l2.get(i).getId());

                            //Encuentra la linea
                            if(linea!=-1) {
                                Log.i(TAG, "estado: La linea existe, indice: " + linea);
                                // With no filter, the shown line takes the new data. It is removed
                                // when served unless "borrar_linea_servida" is false. If the
                                // database reports the whole ticket served, the ticket is removed
                                // and return ends processing of the rest of the batch.
                                if (filtroActual == 5 && filtrosActivos.isVacio()) {
                                    Log.i(TAG, "estado: Sin filtros");
                                    modificarLinea(linea, l2.get(i));
                                    if (l2.get(i).getEstado() == Linea.ESTADO_SERVIDO && sp.getBoolean("borrar_linea_servida", true)) {
                                        Log.i(TAG, "estado: La linea está servida");
                                        Lineas.remove(linea);
                                    }
                                    fragLineas.getAdapter_Lineas().notifyDataSetChanged();
                                    if (dbHelper.comprobarTicketServido(l2.get(i).getId_ticket())) {
                                        Log.i(TAG, "estado: El ticket esta servido, fin");
                                        fragTickets.getTickets().remove(tick);
                                        fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                                        return;
                                    }
                                } else {
                                    Log.i(TAG, "estado: Filtrando por estado: " + filtroActual);
                                    // With a filter, the shown line is kept and updated when its
                                    // new state is wanted or is RECLAMADO. Otherwise it is
                                    // removed, and once Lineas is empty the ticket is removed too
                                    // and the batch ends.
                                    if (filtrosActivos.contains(l2.get(i).getEstado()) || filtroActual == (l2.get(i).getEstado()) || l2.get(i).getEstado() == Linea.ESTADO_RECLAMADO) {
                                        Log.i(TAG, "estado: Modificando linea");
                                        modificarLinea(linea, l2.get(i));
                                    } else {
                                        Log.i(TAG, "estado: El filtro no coincide con estado linea, eliminando");
                                        Lineas.remove(linea);
                                        fragLineas.getAdapter_Lineas().notifyDataSetChanged();
                                        if (Lineas.size() == 0) {
                                            Log.i(TAG, "estado: El ticket no tiene lineas que mostrar, eliminando");
                                            fragTickets.getTickets().remove(tick);
                                            fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                                            return;
                                        }
                                    }
                                }
                            }else{
                                Log.i(TAG, "estado: La linea no existe");
                                // The line is not shown and there is no filter: the served check
                                // on the database is called and the rest of the batch is skipped.
                                if (filtroActual == 5 && filtrosActivos.isVacio()) {
                                    Log.i(TAG, "estado: Sin filtro, estado erroneo, fin");
                                    //Si es cero y no tiene ninguna linea
                                    Log.e(TAG, "Actualizar estado linea: NO filtro,NO linea, SI ticket ¿Imposible?");
                                    dbHelper.comprobarTicketServido(l2.get(i).getId_ticket());
                                    return;

                                } else {
                                    // Si hay un filtro y si no hay ninguna linea
                                    Log.i(TAG, "estado: Con filtro");
                                    // A line not shown is added when its state matches the filter,
                                    // when it is RECLAMADO and its previous state matched the
                                    // filter, or when its state is locked; for example, with
                                    // filter 1, a line claimed while in state 1 is added.
                                    if(filtroActual == (l2.get(i).getEstado()) || (l2.get(i).getEstado() == Linea.ESTADO_RECLAMADO && l2.get(i).getEstadoAnterior() == filtroActual)|| filtrosActivos.contains(l2.get(i).getEstado())) {
                                        Log.i(TAG, "estado: El filtro coincide con la linea");

                                        // continue skips only this line; the rest of the batch
                                        // still runs.
                                        if(!dbHelper.articuloEnZonaImpresion(l2.get(i).getIdArticulo()) || !dbHelper.articuloEnGrupoCocina(l2.get(i))) {
                                            Log.i(TAG, "estado: La linea tiene un grupo de cocina o zona de impresion que no corresponde al filtro, saltando");
                                            continue;
                                        }
                                        // Añadir linea
                                        Lineas.add(l2.get(i));
                                        fragLineas.getAdapter_Lineas().notifyDataSetChanged();
                                    }else {
                                        Log.i(TAG, "estado: El filtro no coincide con la linea");
                                        // When the database holds no lines of this ticket in the
                                        // filtered or locked states, the ticket leaves the list.
                                        if (getDbHelper().getNumeroLineasConEstado(l2.get(i).getId_ticket(), filtroActual, filtrosActivos.toString()) == 0){
                                            //Si no existe ninguna con el estado de filtro
                                            fragTickets.getTickets().remove(tick);
                                            fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }else{
                            // The ticket is listed but not selected, so only the ticket list can
                            // change: it is removed when served, or when none of its lines is in
                            // the filtered states.
                            Log.i(TAG, "estado: El ticket no coincide con el seleccionado: sel-"+getTicketSeleccionado()+" lin-"+l2.get(i).getId_ticket());
                            if (dbHelper.comprobarTicketServido(l2.get(i).getId_ticket())) {
                                // Comprobar ticket servido
                                fragTickets.getTickets().remove(tick);
                                fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                            } else if (getDbHelper().getNumeroLineasConEstado(l2.get(i).getId_ticket(), filtroActual, filtrosActivos.toString()) == 0){
                                //Si no existe ninguna con el estado de filtro
                                try{
                                    // The removal is inside try so that any exception from it is
                                    // ignored.
                                    fragTickets.getTickets().remove(tick);
                                    fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                                }catch (Exception e){
                                }
                            }
                        }
                        // Notified for both listed branches, whichever path ran above.
                        fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                    }else{
                        // An unlisted ticket is shown only when it passes the salon filter; a
                        // failure ends the whole batch.
                        Log.i(TAG, "estado: El ticket no existe");
                        if (!Utils.comprobarFiltroSalon(l2.get(i).getId_ticket(), context)) {
                            return;
                        }
                        // With no filter, the stored ticket and its lines are loaded. The ticket
                        // is added at most once, on the first line that fits the view: not served
                        // in view 0, served in view 1, cancelled in view 2.
                        if(filtroActual == 5 && filtrosActivos.isVacio()){
                            Log.i(TAG, "estado: Sin filtro");
                            Ticket tic = dbHelper.getTicketConId(l2.get(i).getId_ticket());
                            if (tic == null) return;

                            // The query result is kept by dbHelper and read back just below
                            // through getLineas.
                            dbHelper.cargarLineas("ID_TICKET = ?",new String[]{String.valueOf(tic.getRowid())},null,null,null);
                            
                            for (Linea l : dbHelper.getLineas()) {
                                switch (sp.getInt("vistaActual",0)) {
                                    case 0:
                                        if (!(l.getEstado() == Linea.ESTADO_SERVIDO)) {
                                            fragTickets.getTickets().add(tic);
                                            fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                                            return;
                                        }
                                        break;
                                    case 1:
                                        if (l.getEstado() == Linea.ESTADO_SERVIDO) {
                                            fragTickets.getTickets().add(tic);
                                            fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                                            return;
                                        }
                                        break;
                                    case 2:
                                        if (l.isAnulada()) {
                                            fragTickets.getTickets().add(tic);
                                            fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                                            return;
                                        }
                                        break;
                                }
                            }
                        }else{
                            Log.i(TAG, "estado: Con filtro");
                            // Same match rule as for a line not shown in the selected ticket: the
                            // ticket is listed when the stored row exists.
                            if(filtroActual == (l2.get(i).getEstado()) || (l2.get(i).getEstado() == Linea.ESTADO_RECLAMADO && l2.get(i).getEstadoAnterior() == filtroActual)|| filtrosActivos.contains(l2.get(i).getEstado())){
                                Log.i(TAG, "estado: El filtro coincide con la linea");
                                Ticket tic = dbHelper.getTicketConId(l2.get(i).getId_ticket());
                                if (tic != null) fragTickets.getTickets().add(tic);
                                fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                            }else{
                                Log.i(TAG, "estado: El filtro no coincide con la linea");
                                // The served check on the database is called; the ticket list is
                                // left unchanged.
                                dbHelper.comprobarTicketServido(l2.get(i).getId_ticket());
                            }
                        }
                    }
                    Log.i(TAG, "estado: ---------------");
                }
            }

            /**
             * Este metodo avisa del traspaso de un ticket a otra mesa.
             * @param ti  ticket
             * @param tf  ticket
             * @param mf  mesa
             * @param sf  salon
             * @param mo  mesa origen
             */
            @Override
            protected void traspaso(int ti, int tf, int mf, int sf, int mo) {
// mo es mesa origen, o 0 si es barra
                CustomDialogBuilder ddm = new CustomDialogBuilder(context).setTitle(getString(R.string.alerta)).setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                // mo of 0 selects the bar message, which shows only the destination table number;
                // otherwise both the origin and destination table numbers are shown.
                if(mo==0){
                    ddm.setMessage(String.format( getString(R.string.str_traspaso_mesa_barra),dbHelper.getNumeroMesa(mf)));
                }else{
                    ddm.setMessage(String.format( getString(R.string.str_traspaso_mesa), dbHelper.getNumeroMesa(mo), dbHelper.getNumeroMesa(mf)));
                }
                // The dialog only informs: its single button dismisses it.
                ddm.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                });
                ddm.show();
                fragTickets.getAdapter_Tickets().notifyDataSetChanged();
            }
        };
        // The server receiver listens to action "ENVIAR" through LocalBroadcastManager, so it only
        // receives broadcasts sent within this app process, and it must be unregistered through
        // the same manager.
        IntentFilter servidor = new IntentFilter("ENVIAR");
        servidor.setPriority(999);
        LocalBroadcastManager.getInstance(context).registerReceiver(receptorServer, servidor);

        // RECEPTOR ALARMA
        receptorAlarma = new ReceptorAlarma() {
            /**
             * Modifica el estado de las lineas cuando suena.
             * @param l linea que ha sonado
             */
            @Override
            protected void alarma(Linea l) {
                // A shown line takes the alarm's sounded flag and ticket colour; a line not on
                // screen is recorded in the database through hacerSonarLinea instead.
                int indice = fragLineas.getIndice(l.getId());
                if (indice > -1) {
                    Lineas.get(indice).setHaSonado(l.getHaSonado());
                    Lineas.get(indice).setColorTicket(l.getColorTicket());
                    fragLineas.getAdapter_Lineas().notifyDataSetChanged();
                } else {
                    dbHelper.hacerSonarLinea(l);
                }
            }
        };
        // Unlike the server receiver, the alarm receiver is registered on the activity context for
        // action "TRIGGER_ALARMA", so onDestroy unregisters it with unregisterReceiver.
        IntentFilter alarm = new IntentFilter("TRIGGER_ALARMA");
        alarm.setPriority(998);
        registerReceiver(receptorAlarma, alarm);
        Log.d(TAG, "cargarReceptores: Receptores cargados");
    }

    /**
     * Copies the incoming line onto Lineas[linea]: states, timers, ticket colour, base and the
     * three countdown values; quantity and kitchen group follow, after the dialogs that compare
     * old and new values.
     */
    private void modificarLinea(int linea, Linea l2) {
        Lineas.get(linea).setEstadoAnterior(l2.getEstadoAnterior());
        Lineas.get(linea).setEstado(l2.getEstado());
        // The log line reads the table from this ticket; a null ticket throws inside the try and
        // only the log line is lost.
        Ticket t3 = dbHelper.getTicketIDTicket((int) l2.getId_ticket());
        try {
            Utils.escribeLineaTxt("Cambio desde GlopDroid: " + "Estado anterior -" + l2.getEstadoAnterior() + " Estado actual -" + l2.getEstado() + "Mesa: " + t3.getMesa() + " Ticket: " + l2.getId_ticket() + " Linea: " + l2.getId_lin_ticket() + " Producto: " + l2.getName());
        }catch(Exception e){
        }
        Lineas.get(linea).setTiempoServido(l2.getTiempoServido());
        Lineas.get(linea).setTiempoServir(l2.getTiempoServir());
        Lineas.get(linea).setTiempoPreparacion(l2.getTiempoPreparacion());
        Lineas.get(linea).setTiempoHoraLlegadaPreparacion(l2.getTiempoHoraLlegadaPreparacion());
        Lineas.get(linea).setTiempoHoraLlegadaServido(l2.getTiempoHoraLlegadaServido());
        Lineas.get(linea).setTiempoHoraLlegadaServir(l2.getTiempoHoraLlegadaServir());
        Lineas.get(linea).setEstadoTiempo(l2.getEstadoTiempo());
        Lineas.get(linea).setColorTicket(l2.getColorTicket());

        Lineas.get(linea).setBase(l2.getBase());
        Lineas.get(linea).setCronoPreparacionAtras(l2.getCronoPreparacionAtras());
        Lineas.get(linea).setCronoServidoAtras(l2.getCronoServidoAtras());
        Lineas.get(linea).setCronoServirAtras(l2.getCronoServirAtras());

        // The dialog appears only when the quantity rises and both objects share the same id. For
        // example, 2 to 3 shows a dialog, while 3 to 2 updates silently.
        double cantidadAntes = Lineas.get(linea).getCantidad();
        double cantidadDespues = l2.getCantidad();
        String mesa = dbHelper.getMesaTicket(Lineas.get(linea).getId_ticket());
        if(cantidadDespues>cantidadAntes && l2.getId() == Lineas.get(linea).getId()){
            //mostrar aviso con las nuevas unidades
            CustomDialogBuilder ddm = new CustomDialogBuilder(this).setTitle(getString(R.string.alerta)).setTitleColor(getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(getResources().getColor(R.color.colorPrimaryGLOP));
            ddm.setMessage(""+"Se han cambiado las unidades del artículo " + l2.getName() + " pasando de "+cantidadAntes+" a "+cantidadDespues+" en la mesa " + mesa);
            ddm.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ddm.show();

        }
        Lineas.get(linea).setCantidad(l2.getCantidad());
        // The kitchen group dialog needs "aviso_grcocina"; names are compared ignoring case, so
        // "Frios" to "FRIOS" raises no dialog.
        if (sp.getBoolean("aviso_grcocina", false)) {
            String grupoAntes = Lineas.get(linea).getGrupoCocina();
            String grupoDespues = l2.getGrupoCocina();

            if(!grupoAntes.equalsIgnoreCase(grupoDespues) && l2.getId() == Lineas.get(linea).getId()){
                //mostrar aviso con nuevo grupo cocina
                CustomDialogBuilder ddm = new CustomDialogBuilder(this).setTitle(getString(R.string.alerta)).setTitleColor(getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(getResources().getColor(R.color.colorPrimaryGLOP));
                ddm.setMessage(""+"Se ha cambiado el grupo de cocina de " + l2.getName() + " pasando de "+grupoAntes+" a "+grupoDespues+" en la mesa " + mesa);
                ddm.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   dialog.dismiss();
                               }
                });
                ddm.show();
            }
        }

        Lineas.get(linea).setGrupoCocina(l2.getGrupoCocina());
        // The group id setter also receives the context.
        Lineas.get(linea).setIdGrupoCocina(context,l2.getIdGrupoCocina());


        // Afterwards every line of a different ticket is removed, so Lineas holds only the updated
        // line's ticket; i = -1 restarts the scan after each removal.
        long ticket = Lineas.get(linea).getId_ticket();
        for(int i=0;i<Lineas.size();i++){
            if(!(Lineas.get(i).getId_ticket() == ticket)){
                Lineas.remove(i);
                i=-1;
            }
        }

        fragLineas.getAdapter_Lineas().notifyDataSetChanged();
    }

    public long getTicketSeleccionado() {
        return ticketSeleccionado;
    }

    /**
     * Setting -1 marks that no ticket is selected, the value every view switch uses.
     */
    public void setTicketSeleccionado(long ticketSeleccionado) {
        this.ticketSeleccionado = ticketSeleccionado;
    }

    public int getFiltroActual() {
        return filtroActual;
    }

    public ArrayList<Linea> getLineas(){
        return Lineas;
        }

    /**
     * Replaces the list reference that every receiver and view switch changes in place.
     */
    public void setLineas(ArrayList<Linea> lineas) {
        Lineas=lineas;
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Establecer a false las otras actividades.
        activa=true;
        TablaActivity.activa=false;
        GruposCocinaActivity.activa=false;
        HorizontalActivity.activa=false;
        context = this;

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Both window calls must run before setContentView, which cargarVistasServer makes below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        util.EsconderBarras(getWindow());

        // The default colour comes from a resource string parsed by Color.parseColor.
        fondo = sp.getInt("Color_Picker_Fondo", Color.parseColor(getBaseContext().getString(R.string.color_defecto_fondo)));

        // The database helper and the filters exist before the receivers are registered, so a
        // callback that arrives at once finds them set.
        dbHelper = new DataBaseHelper(context);

        filtrosActivos = new FiltrosActivos(context);

        // Connectivity changes go to a NetworkChangeReciver kept in receptorRed so onDestroy can
        // unregister it.
        IntentFilter filtro = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receptorRed = new NetworkChangeReciver();
        this.registerReceiver(receptorRed, filtro);

        // CARGAR RECEPTORES LISTENERS
        cargarReceptores();

        // CARGAR VISTAS
        cargarVistasServer();

        // The print button is looked up only when printing is enabled, after cargarVistasServer
        // has set the layout; otherwise it stays null and gets no listener.
        if (sp.getBoolean("activar_impresion", false)) {
            btnImprimir = (ImageButton) findViewById(R.id.BOTON_IMPRIMIR);
            Log.d(TAG, "onCreate: btnImprimir cargado");
        } else {
            Log.d(TAG, "onCreate: no hay btnImprimir");
        }

        // Listener del boton Imprimir.
        if (btnImprimir != null) {
            // Builds {"orden": 16, "estado": N}, with N parsed from "impresion_estado" (default
            // "2"). A non-numeric value throws NumberFormatException, which skips the inner
            // JSONException catch; the outer catch then handles it, so nothing is sent and no
            // toast shows.
            btnImprimir.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        JSONObject impresion = new JSONObject();
                        try {
                            impresion.accumulate("orden", 16)
                                    .accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // EnviarOrden runs as an async task; the toast appears at once, without
                        // waiting for the result.
                        new EnviarOrden(impresion.toString(), context).execute();
                        Toast.makeText(context, "¡Imprimiendo notas!", Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // Listener del boton Configuracion.
        ImageButton btnConfig = (ImageButton) findViewById(R.id.BOTON_CONFIG);
        if (btnConfig != null) {
            btnConfig.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Menu entries: refresh from the server, all pending tickets, served lines,
                    // cancelled lines and settings.
                    PopupMenu popup = new PopupMenu(LineasActivity.this, v);
                    popup.getMenuInflater().inflate(R.menu.menu_navview,
                            popup.getMenu());
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {

                                case R.id.OPCION_ACTUALIZAR:

                                    try {
                                        actualizar(context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;

                                case R.id.OPCION_TODAS:
                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a todas las lineas");
                                    }catch(Exception e){
                                    }
                                    // Loads unserved tickets with at least one non-cancelled line,
                                    // narrowed by the kitchen group, salon and print zone IN lists
                                    // when those sets are non-empty. GROUP BY keeps each ticket
                                    // once, even though the joins repeat it for every line.
                                    dbHelper.cargarTickets("SELECT TB_TICKETS.* FROM TB_TICKETS " +
                                            "INNER JOIN TB_TICKETS_LIN ON TB_TICKETS_LIN.ID_TICKET = TB_TICKETS.ROWID " +
                                            "left JOIN TB_MESAS ON TB_TICKETS.ID_MESA = TB_MESAS.ID " +
                                            "LEFT JOIN TB_ZONAS_IMPRESION_ARTICULOS ON TB_TICKETS_LIN.ID_ARTICULO = TB_ZONAS_IMPRESION_ARTICULOS.ID_ARTICULO " +
                                            "WHERE TB_TICKETS.SERVIDO = ? AND (TB_TICKETS_LIN.ANULADA = 'false' OR TB_TICKETS_LIN.ANULADA IS NULL)" +
                                            ((filtros != null && filtros.size() > 0) ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")" : "") +
                                            ((filtrosSalon != null && filtrosSalon.size() > 0) ? " AND TB_MESAS.ID_SALON in (" + TextUtils.join(",", filtrosSalon) + ")" : "") +
                                            ((getFiltrosZonaImpresion() != null && getFiltrosZonaImpresion().size() > 0) ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", getFiltrosZonaImpresion()) + ")" : "") +
                                            " group by TB_TICKETS.ID", new String[]{"false"});
                                    // The lists are refreshed only when Lineas exists; the
                                    // database load above has run either way.
                                    if (Lineas != null) {
                                        Lineas.clear();
                                        ticketSeleccionado = -1;

                                        fragLineas.getAdapter_Lineas().notifyDataSetChanged();

                                        fragTickets.getTickets().clear();
                                        fragTickets.getTickets().addAll(dbHelper.getTickets());
                                        fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                                        sp.edit().putInt("vistaActual",0).apply();
                                        sp.edit().putBoolean("vistaFiltrada", false).apply();
                                    }

                                    break;

                                case R.id.OPCION_LINEAS_SERVIDAS:
                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a lineas servidas");
                                    }catch(Exception e){
                                    }
                                    // The served view drops the status filter, hides the
                                    // close-filter button and lists tickets that have a
                                    // non-cancelled line with ESTADO 3.
                                    sp.edit().putBoolean("vistaFiltrada", false).apply();
                                    btnFiltro.setVisibility(View.GONE);
                                    filtroActual = 5;
                                    dbHelper.cargarTickets("SELECT TB_TICKETS.* FROM TB_TICKETS " +
                                            "INNER JOIN TB_TICKETS_LIN ON TB_TICKETS_LIN.ID_TICKET = TB_TICKETS.ROWID " +
                                            "WHERE TB_TICKETS_LIN.ESTADO = ? AND (TB_TICKETS_LIN.ANULADA = 'false' OR TB_TICKETS_LIN.ANULADA IS NULL) group by TB_TICKETS.ROWID ", new String[]{String.valueOf(3)});
                                    if (Lineas != null) {
                                        Lineas.clear();
                                        ticketSeleccionado = -1;

                                        fragLineas.getAdapter_Lineas().notifyDataSetChanged();

                                        fragTickets.getTickets().clear();
                                        fragTickets.getTickets().addAll(dbHelper.getTickets());
                                        fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                                        sp.edit().putInt("vistaActual",1).apply();
                                        sp.edit().putBoolean("vistaFiltrada", false).apply();
                                    }
                                    break;

                                case R.id.OPCION_ANULADAS:
                                    anuladas();
                                    break;

                                case R.id.OPCION_SETTINGS:
                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a configuración");
                                    }catch(Exception e){
                                    }
                                    // Settings open in their own activity; onResume then rereads
                                    // the changed preferences.
                                    Intent i = new Intent(LineasActivity.this, ConfiguracionesActivity.class);
                                    startActivity(i);
                                    break;
                            }
                            return true;
                        }
                    });

                }
            });
        }
        // The status filter starts empty once every listener is in place.
        filtroActual = 5;
        Log.d(TAG, "onCreate: fin");

        // In cancelled-only mode, the cancelled view is loaded through a handler 500 ms later
        // instead of directly inside onCreate.
        if(sp.getBoolean("mostrar_solo_anuladas",false)){
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    anuladas();
                }
            }, 500);
        }
    }

    /**
     * Switches to the cancelled view: the filter is dropped, and dbHelper loads lines with ANULADA
     * "true" and then tickets built from those lines. Lineas is emptied, the ticket list is
     * replaced and vistaActual becomes 2.
     */
    private void anuladas(){
        try {
            Utils.escribeLineaTxt("Se ha accedido a lineas anuladas");
        }catch(Exception e){
        }
        sp.edit().putBoolean("vistaFiltrada", false).apply();
        // btnFiltro is looked up here instead of relying on the reference cargarBotones sets.
        btnFiltro = (Button) findViewById(R.id.BOTON_CERRAR_FILTRO);
        btnFiltro.setVisibility(View.GONE);
        filtroActual = 5;
        dbHelper.cargarLineas("ANULADA=? ", new String[]{"true"},null,null,null);
        dbHelper.cargarTicketsBasadosEnLineas(true);
        ticketSeleccionado = -1;

        if (Lineas != null) {
            Lineas.clear();

            fragLineas.getAdapter_Lineas().notifyDataSetChanged();

            fragTickets.getTickets().clear();
            fragTickets.getTickets().addAll(dbHelper.getTickets());
            fragTickets.getAdapter_Tickets().notifyDataSetChanged();
            sp.edit().putInt("vistaActual",2).apply();
            sp.edit().putBoolean("vistaFiltrada", false).apply();
        }
    }

    /**
     * Este metodo vuelve a obtener los tickets.
     *
     * @param context Contexto de la Actividad.
     * @throws Exception Se lanza en caso de error al escribir el registro
     */
    public static void actualizar(Context context) throws Exception {
        // A failure to write the log line throws before the ticket download starts; ObtenTickets
        // from SplashActivity2 performs the download as an async task.
        Utils.escribeLineaTxt("OBTEN TICKET CARGAR LINEAS ACTIVITY");
        new SplashActivity2.ObtenTickets().execute();
    }


    /**
     * OnDestroy de la Actividad.
     * Detiene las alarmas, desregistra los receptores y limpia los filtros.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Alarms stop first; each receiver is then unregistered the same way it was registered,
        // the server one through LocalBroadcastManager and the others through the context.
        Alarmas.stopAllAlarms(context);
        // Desregistrar el receptor cuando se destruye el Activity
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receptorServer);
        unregisterReceiver(receptorAlarma);
        unregisterReceiver(receptorRed);
        filtrosActivos.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen starts with no selection and no status filter, and rereads
        // the filter sets saved by the settings screen.
        ticketSeleccionado = -1;
        // Sets from getStringSet are only read here, never changed, as SharedPreferences requires
        // for the sets it returns.
        filtrosSalon=sp.getStringSet("filtroSalon",null);
        filtrosZonaImpresion=sp.getStringSet("filtrosZonaImpresion",null);
        // With "impresion_directa" on, the manual print button is hidden.
        if (btnImprimir!=null) btnImprimir.setVisibility(sp.getBoolean("impresion_directa", false)?View.GONE:View.VISIBLE);
        orden = sp.getString("Prioridad", "ORDEN,BASE");
        filtros = sp.getStringSet("filtroGC",null);
        filtroActual = 5;
        filtrosActivos.clear();
        // Same pending-ticket query as the "all" menu entry, built from the filter sets just
        // reread.
        dbHelper.cargarTickets(
                "SELECT TB_TICKETS.* FROM TB_TICKETS " +
                        "INNER JOIN TB_TICKETS_LIN ON TB_TICKETS_LIN.ID_TICKET = TB_TICKETS.ROWID " +
                        "left JOIN TB_MESAS ON TB_TICKETS.ID_MESA = TB_MESAS.ID " +
                        "LEFT JOIN TB_ZONAS_IMPRESION_ARTICULOS ON TB_TICKETS_LIN.ID_ARTICULO = TB_ZONAS_IMPRESION_ARTICULOS.ID_ARTICULO " +
                        "WHERE TB_TICKETS.SERVIDO = ? AND (TB_TICKETS_LIN.ANULADA = 'false' OR TB_TICKETS_LIN.ANULADA IS NULL)" +
                        ((filtros != null && filtros.size() > 0) ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")" : "") +
                        ((filtrosSalon != null && filtrosSalon.size() > 0) ? " AND TB_MESAS.ID_SALON in (" + TextUtils.join(",", filtrosSalon) + ")" : "")+
                        ((getFiltrosZonaImpresion() != null && getFiltrosZonaImpresion().size() > 0) ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", getFiltrosZonaImpresion()) + ")" : "")+
                        " group by TB_TICKETS.ID",
                new String[]{"false"});

        fragTickets.getTickets().clear();
        fragTickets.getTickets().addAll(dbHelper.getTickets());
        fragTickets.getAdapter_Tickets().notifyDataSetChanged();
        // After a layout change the activity closes itself. finish does not return early, so the
        // rest of onResume still runs and the two Controlador flags are reset.
        if (Controlador.disposicionCambiada) {
            Toast.makeText(this, getString(R.string.dialogo_pref_mensaje_cierreAplicacion), Toast.LENGTH_SHORT).show();
            finish();
            Controlador.setDisposicionCambiada(false);
            Controlador.setFiltroAplicado(false);
        }
        // Buttons are looked up before they are coloured and sized. Padlock icons are cleared
        // because filtrosActivos was emptied above.
        cargarBotones();
        colorearBotones();
        redimensionarBotones();
        btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        fondo = sp.getInt("Color_Picker_Fondo", Color.parseColor(getBaseContext().getString(R.string.color_defecto_fondo)));

        RelativeLayout llAll = (RelativeLayout) findViewById(R.id.layout_linea);

        if (llAll != null)
            llAll.setBackgroundColor(fondo);
        // Reopening in cancelled-only mode while on the cancelled view rebuilds that view.
        if (sp.getBoolean("mostrar_solo_anuladas",false) && sp.getInt("vistaActual",0) == 2){
            anuladas();
        }
    }

    // Cargar el fragment de tickets
    private void cargarFragments() {
        // Only the tickets fragment is added, into R.id.fragment1. commit schedules the
        // transaction, so the fragment is attached later, not inside this call.
        fragTickets = new FragmentTickets();
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment1, fragTickets);

        transaction.commit();
    }

    /**
     * Toma la accion del boton back, la cual se ha sobrecargado para devolver los tickets iniciales
     * o salir de la actividad.
     */
    @Override
    public void onBackPressed() {
        // Si estamos en la vista inicial, salir, en caso contrario, volver
        if (sp.getInt("vistaActual",0)!=0) {
            //si no estas en vistas anuladas
            if(!(sp.getBoolean("mostrar_solo_anuladas",false))){
                // From the served or cancelled view, back returns to the pending ticket list with
                // the same query as onResume, unless cancelled-only mode is on; in that mode, back
                // asks to leave the view.
                dbHelper.cargarTickets("SELECT TB_TICKETS.* FROM TB_TICKETS " +
                        "INNER JOIN TB_TICKETS_LIN ON TB_TICKETS_LIN.ID_TICKET = TB_TICKETS.ROWID " +
                        "left JOIN TB_MESAS ON TB_TICKETS.ID_MESA = TB_MESAS.ID " +
                        "LEFT JOIN TB_ZONAS_IMPRESION_ARTICULOS ON TB_TICKETS_LIN.ID_ARTICULO = TB_ZONAS_IMPRESION_ARTICULOS.ID_ARTICULO " +
                        "WHERE TB_TICKETS.SERVIDO = ? AND (TB_TICKETS_LIN.ANULADA = 'false' OR TB_TICKETS_LIN.ANULADA IS NULL)" +
                        ((filtros != null && filtros.size() > 0) ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")" : "") +
                        ((filtrosSalon != null && filtrosSalon.size() > 0) ? " AND TB_MESAS.ID_SALON in (" + TextUtils.join(",", filtrosSalon) + ")" : "") +
                        ((getFiltrosZonaImpresion() != null && getFiltrosZonaImpresion().size() > 0) ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", getFiltrosZonaImpresion()) + ")" : "") +
                        " group by TB_TICKETS.ID",
                        new String[]{"false"});
                if(Lineas!=null) Lineas.clear();
                ticketSeleccionado = -1;

                fragLineas.getAdapter_Lineas().notifyDataSetChanged();

                fragTickets.getTickets().clear();
                fragTickets.getTickets().addAll(dbHelper.getTickets());
                fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                sp.edit().putInt("vistaActual",0).apply();
                sp.edit().putBoolean("vistaFiltrada", false).apply();
            }else{
                //si estas en vistas anuladas
                CustomDialogBuilder ddm = new CustomDialogBuilder(this).setTitle(getString(R.string.salir)).setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setMessage(R.string.seguro_salir);
                // The negative button carries the exit label and finishes the activity, with the
                // top_in/bottom_out transition when "Switch_Seleccion_Vista" is on (default true);
                // the positive button only cancels.
                ddm.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sp.edit().putBoolean("vistaFiltrada", false).apply();
                        if (sp.getBoolean("Switch_Seleccion_Vista", true))
                            overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                        try {
                            Utils.escribeLineaTxt("Se ha salido de la vista");
                        }catch(Exception e){
                        }
                        LineasActivity.this.finish();
                    }
                });
                ddm.setPositiveButton(R.string.dialogo_cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ddm.show();
            }
        } else {// SI ESTA EN VISTAS INICIALES
            // From the pending view, back always asks for confirmation before finishing.
            CustomDialogBuilder ddm = new CustomDialogBuilder(this).setTitle(getString(R.string.salir)).setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setMessage(R.string.seguro_salir);
            ddm.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putBoolean("vistaFiltrada", false).apply();
                    if (sp.getBoolean("Switch_Seleccion_Vista", true))
                        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                    try {
                    Utils.escribeLineaTxt("Se ha salido de la vista");
                    }catch(Exception e){
                    }
                    LineasActivity.this.finish();
                }
            });
            ddm.setPositiveButton(R.string.dialogo_cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            ddm.show();
        }
    }

    public FragmentTickets getFragmentTickets() {
        return fragTickets;
    }

    private void colorearBotones() {
        // Four separate loads give each button its own Drawable, so each one can hold a different
        // colour filter.
        Drawable drawable = context.getResources().getDrawable(R.drawable.customshapebotones);
        Drawable drawable2 = context.getResources().getDrawable(R.drawable.customshapebotones);
        Drawable drawable3 = context.getResources().getDrawable(R.drawable.customshapebotones);
        Drawable drawable4 = context.getResources().getDrawable(R.drawable.customshapebotones);


        // MULTIPLY tints the shape by multiplying its pixels with the colour chosen for that
        // state, or with the default colour resource.
        drawable2.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Preparacion", Color.parseColor(getString(R.string.color_defecto_preparacion))), PorterDuff.Mode.MULTIPLY));
        btnPreparacion.setBackground(drawable2);

        drawable.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Recibido", Color.parseColor(getString(R.string.color_defecto_recibido))), PorterDuff.Mode.MULTIPLY));
        btnRecibido.setBackground(drawable);

        drawable3.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Servir", Color.parseColor(getString(R.string.color_defecto_servir))), PorterDuff.Mode.MULTIPLY));
        btnServir.setBackground(drawable3);

        drawable4.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Reclamado", Color.parseColor(getString(R.string.color_defecto_reclamado))), PorterDuff.Mode.MULTIPLY));
        btnReclamado.setBackground(drawable4);

        // Text size is in sp, from "tamanyo_letra_botones" with a default of 20.
        btnRecibido.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnPreparacion.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnServir.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnReclamado.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
    }

    /**
     * Setea el fragment de las lineas en memoria para utilizarlo.
     *
     * @param f fragment
     */
    public void setFragmentLinea(Fragment f) {
        // The fragment must be a FragmentLineas; any other type makes the cast throw
        // ClassCastException.
        fragLineas = (FragmentLineas) f;

    }


    /**
     * Redimensiona los botones de la pantalla, para que el texto se acomode.
     */
    private void redimensionarBotones() {
        // Reloads the default preferences before applying the same text size as colorearBotones.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        btnRecibido.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnPreparacion.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnServir.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnReclamado.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
    }

    private void cargarBotones() {
        // State codes used by the buttons: 0 received, 1 in preparation, 2 ready to serve, -1
        // claimed.
        btnPreparacion = (Button) findViewById(R.id.BOTON_EN_PREPARACION);
        btnRecibido = (Button) findViewById(R.id.BOTON_RECIBIDO);
        btnServir = (Button) findViewById(R.id.BOTON_PARA_SERVIR);
        btnReclamado = (Button) findViewById(R.id.BOTON_RECLAMADO_TABLA);

        btnFiltro = (Button) findViewById(R.id.BOTON_CERRAR_FILTRO);

        // Colours the buttons as soon as they are found.
        colorearBotones();
        btnRecibido.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press locks the state into filtrosActivos, shows a padlock and applies
                // the filter; a short press below applies the filter without locking.
                filtrosActivos.addFiltro(0);
                btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
                filtrarPorEstado(0);
                return true;
            }
        });
        btnPreparacion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                filtrosActivos.addFiltro(1);
                btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
                filtrarPorEstado(1);
                return true;
            }
        });
        btnServir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                filtrosActivos.addFiltro(2);
                btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
                filtrarPorEstado(2);
                return true;
            }
        });
        btnReclamado.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                filtrosActivos.addFiltro(-1);
                btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
                filtrarPorEstado(-1);
                return true;
            }
        });
        btnRecibido.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filtrarPorEstado(0);
            }
        });
        btnPreparacion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filtrarPorEstado(1);
            }
        });
        btnServir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filtrarPorEstado(2);
            }
        });
        btnReclamado.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filtrarPorEstado(-1);
            }
        });
        // Closing the filter works only in the pending view: it clears both filter kinds and the
        // padlocks, reloads non-served lines with the saved restrictions, and rebuilds the ticket
        // list from those lines.
        btnFiltro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sp.edit().putBoolean("vistaFiltrada", false).apply();
                // Si está en alguna de las vistas, no hacer nada
                if (sp.getInt("vistaActual",0) == 0) {
                    sp.edit().putBoolean("vistaFiltrada",false).apply();
                    btnFiltro.setVisibility(View.GONE);
                    filtroActual = 5;
                    filtrosActivos.clear();
                    btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    String cond = "";
                    //No es completado
                    if (sp.getInt("vistaActual",0) != 1){
                        // Lines with ESTADO 3 and archived cancelled lines are left out; the
                        // group, salon and zone IN lists are added when their sets are non-empty.
                        cond = "AND TB_TICKETS_LIN.ESTADO <> 3 AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL)"+
                                ((filtros != null && filtros.size() > 0) ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")" : "") +
                                ((filtrosSalon != null && filtrosSalon.size() > 0) ? " AND TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ")" : "") +
                                ((getFiltrosZonaImpresion() != null && getFiltrosZonaImpresion().size() > 0) ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", getFiltrosZonaImpresion()) + ")" : "");

                    }
                    // This call passes three arguments, where other calls in this class pass five.
                    getDbHelper().cargarLineas(cond, null, String.format(" ORDER BY %s", getOrden()));

                    dbHelper.cargarTicketsBasadosEnLineas(false);
                    Lineas.clear();

                    fragLineas.getAdapter_Lineas().notifyDataSetChanged();

                    fragTickets.getTickets().clear();
                    fragTickets.getTickets().addAll(dbHelper.getTickets());
                    fragTickets.getAdapter_Tickets().notifyDataSetChanged();
                    Log.d(TAG, "Filtro desactivado");
                }
            }
        });

    }

    /*
        Función que filtra por estado al pulsar un botón
     */
    private void filtrarPorEstado(int n) {
        try {
            Utils.escribeLineaTxt("Se ha activado el filtro de estado "+n);
        }catch(Exception e){
        }
        // Si está en alguna de las vistas, no hacer nada
        if (sp.getInt("vistaActual",0) == 0) {
            sp.edit().putBoolean("vistaFiltrada", true).apply();
            // The chosen state is saved under "filtro", and "vistaFiltrada" marks that a filter is
            // on.
            sp.edit().putInt("filtro",n).apply();
            btnFiltro.setVisibility(View.VISIBLE);
            filtroActual = n;
            // The chosen state joins the locked ones in one IN list; for example, if
            // filtrosActivos.toString() gives "0", n = 1 produces ESTADO IN (1,0).
            String condi = "AND TB_TICKETS_LIN.ESTADO IN (" + String.valueOf(n) + (filtrosActivos.isVacio() ? "" : "," + filtrosActivos.toString()) + ") AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL)" +
                    ((filtros != null && filtros.size() > 0) ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")" : "") +
                    ((filtrosSalon != null && filtrosSalon.size() > 0) ? " AND TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ")" : "") +
                    ((getFiltrosZonaImpresion() != null && getFiltrosZonaImpresion().size() > 0) ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", getFiltrosZonaImpresion()) + ")" : "");

            // Lines are loaded first, and the ticket list is then built from those lines, so only
            // tickets with a matching line appear.
            dbHelper.cargarLineas(condi, null, "ORDER BY " + orden);
            dbHelper.cargarTicketsBasadosEnLineas(false);
            Lineas.clear();

            fragLineas.getAdapter_Lineas().notifyDataSetChanged();

            fragTickets.getTickets().clear();
            fragTickets.getTickets().addAll(dbHelper.getTickets());
            fragTickets.getAdapter_Tickets().notifyDataSetChanged();
            Log.d(TAG, "Filtro aplicado.");
        }
    }


    /**
     * Cargar los fragments que muestran las vistas del servidor.
     */
    private void cargarVistasServer() {
        // The layout is set before the background view is looked up and before the fragment is
        // added into its container.
        orden = sp.getString("Prioridad", "ORDEN,BASE");
        setContentView(R.layout.lista_layout_lineas);
        RelativeLayout llAll = (RelativeLayout) findViewById(R.id.layout_linea);

        if (llAll != null)
            llAll.setBackgroundColor(fondo);
        cargarFragments();
        Log.d(TAG, "cargarVistasServer: vistas cargadas");
    }

    /**
     * Este metodo devuelve un String con la lista de estados seleccionados en los filtros.
     *
     * @return String con la lista de estados
     */
    public String getFiltrosActivos() {
        // The same text used to build the SQL IN lists in this class.
        return filtrosActivos.toString();
    }


    /**
     * Receptor de los eventos enviados por el servidor.
     */
    public abstract class ReceptorServer extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // ACCION must be present, since a switch on a null String throws. An unknown action
            // leaves resultado at -1, and the second switch then does nothing.
            String accion = intent.getStringExtra("ACCION");
            int resultado = -1;
            switch (accion) {
                case "ADD":
                    resultado = 0;
                    break;
                case "ANULAR":
                    resultado = 1;
                    break;
                case "RECLAMAR":
                    resultado = 2;
                    break;
                case "BORRAR":
                    resultado = 3;
                    break;
                case "ESTADO":
                    resultado = 4;
                    break;

                case "TRASPASO":
                    resultado = 5;
                    break;

            }

            switch (resultado) {
                case 0:

                    try{
                        // New lines are ignored while the cancelled-only view is on screen.
                        if(sp.getBoolean("mostrar_solo_anuladas",false) && sp.getInt("vistaActual",0) == 2){
                            return;
                        }
                        ArrayList<Linea> l = (ArrayList<Linea>) intent.getSerializableExtra("LINEAS");
                        ArrayList<Ticket> t = (ArrayList<Ticket>) intent.getSerializableExtra("TICKETS");

                        ArrayList<Linea> unicas = new ArrayList<>();

                        if (l == null)
                            l = new ArrayList<>();
                        if (t == null)
                            t = new ArrayList<>();

                        // Keeps each line whose id appears only once in the batch; a line whose id
                        // repeats is kept only when isMenu is true. For example, non-menu ids [7,
                        // 7, 9] keep just 9.
                        for(int i=0;i<l.size();i++){
                            int id = l.get(i).getId();
                            int cantidad = 0;
                            for (int x=0; x<l.size(); x++){
                                if(id== l.get(x).getId()) cantidad++;
                            }
                            if(cantidad<2)
                                unicas.add(l.get(i));
                            else{
                                if(l.get(i).isMenu())
                                    unicas.add(l.get(i));
                            }
                        }

                        l.clear();
                        l.addAll(unicas);

                        // cambio becomes true as soon as an incoming line that matches a shown one
                        // by ticket line id differs in state, quantity or kitchen group id; the
                        // !cambio conditions then stop both loops.
                        boolean cambio = false;
                        ArrayList<Linea> temp = new ArrayList<>();

                        for(int x=0; x<Lineas.size() && !cambio;x++){
                            for(int i=0; i<l.size() && !cambio;i++ ){
                                if(Lineas.get(x).getId_lin_ticket()==l.get(i).getId_lin_ticket()){
                                    if(Lineas.get(x).getEstado() != l.get(i).getEstado() || !Lineas.get(x).getCantidad().equals(l.get(i).getCantidad()) || Lineas.get(x).getIdGrupoCocina()!= l.get(i).getIdGrupoCocina()){// si hay cambio
                                        cambio=true;
                                    }else{
                                        cambio=false;
                                    }
                                }
                            }
                        }

                        // Served lines are dropped from the batch before it is applied.
                        for(int x=0;x<l.size();x++){
                            if(!(l.get(x).getEstado()==Linea.ESTADO_SERVIDO)){
                                temp.add(l.get(x));
                            }
                        }
                        l.clear();
                        l.addAll(temp);

                        // With no tickets in the batch and a change found, each shown line with a
                        // matching ticket line id is updated in place; when several match, the
                        // last one is updated.
                        if(t.isEmpty() && cambio){
                            for(int i=0; i<l.size(); i++) {
                                int posicion=-1;
                                for (int x = 0; x < Lineas.size(); x++) {
                                    if (Lineas.get(x).getId_lin_ticket() == l.get(i).getId_lin_ticket()) {
                                        posicion=x;
                                    }
                                }
                                if (posicion != -1) modificarLinea(posicion,l.get(i));
                            }
                        }else {
                            // Otherwise, the flag nueva is set when an incoming id is already
                            // shown, and only lines without it are passed to add, together with
                            // the received tickets.
                            ArrayList<Linea> nuevas = new ArrayList<>();
                            for (int i = 0; i < l.size(); i++) {
                                boolean nueva = false;
                                for (int x = 0; x < Lineas.size(); x++) {
                                    if (Lineas.get(x).getId() == l.get(i).getId()) {
                                        nueva = true;
                                    }
                                }

                                if (!nueva) {
                                    nuevas.add(l.get(i));
                                }

                            }

                            l.clear();
                            l.addAll(nuevas);

                            if (l.size() > 0 || t.size() > 0)
                                add(l, t);
                        }
                    }catch (Exception e){
                    }
                    break;

                case 1:
                    anular((ArrayList<String>) intent.getStringArrayListExtra("ID_LINEAS"), (ArrayList<String>) intent.getStringArrayListExtra("UNIDADES"));
                    break;

                case 2:
                    // ID_LINEAS is a comma-separated string; only its numeric ids reach the SQL IN
                    // list, and the loaded lines then go through estado.
                    String l = intent.getStringExtra("ID_LINEAS");

                    // Se hace una consulta a la base de datos y se filtra por las lineas recibidas.
                    dbHelper.cargarLineas("AND TB_TICKETS_LIN.ID IN (" + listaIdsNumericos(l) + ")", null, "");
                    estado(dbHelper.getLineas());

                    break;

                case 3:
                    // When the extra is missing, borrar receives -1.
                    borrar(intent.getLongExtra("ID_TICKET", -1));
                    break;

                case 4:
                    estado((ArrayList<Linea>) intent.getSerializableExtra("LINEAS"));
                    break;
                case 5:
                    // Any missing extra is read as 0, and a MESAORIGEN of 0 selects the bar
                    // message.
                    traspaso(intent.getIntExtra("TICKET_ORIGEN",0),intent.getIntExtra("TICKET_DESTINO",0),intent.getIntExtra("MESA",0),intent.getIntExtra("SALON",0),intent.getIntExtra("MESAORIGEN",0));
                    break;
            }
        }

        protected abstract void traspaso(int ticketOrigen, int ticketDestino, int mesaf, int salonf, int mesaOrigen);

        protected abstract void add(ArrayList<Linea> l2, ArrayList<Ticket> t2);

        protected abstract void anular(ArrayList<String> l2, ArrayList<String> unidades);

        protected abstract void borrar(long l2);

        protected abstract void estado(ArrayList<Linea> l2);


    }

    /**
     * Passes the serialized Linea from the "LINEA" extra to alarma.
     */
    public abstract class ReceptorAlarma extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // El receptor recibe un Objeto Linea y se envia lo necesario a la actividad.
            alarma((Linea) intent.getSerializableExtra("LINEA"));
        }

        protected abstract void alarma(Linea l);
    }
    /**
     * Takes the serialized Ticket from the "TICKET" extra and passes its lines to estado.
     */
    public abstract class ReceptorAlarmaFastFood extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // El receptor recibe un Objeto Ticket y se envian sus lineas a la actividad.
            estado(((Ticket)intent.getSerializableExtra("TICKET")).getLineas());
        }

        protected abstract void estado(ArrayList<Linea> l);
    }

    /**
     * Kept as fields so onDestroy can unregister the same instances that were registered.
     */
    private ReceptorServer receptorServer;
    private ReceptorAlarma receptorAlarma;
    private NetworkChangeReciver receptorRed;

    /**
     * Devuelve la lista de ids separados por comas, conservando solo los valores numericos.
     */
    private static String listaIdsNumericos(String ids) {
        // Splits on commas, trims each part, parses it as a long and writes it back, so "12,
        // 7,abc" gives "12,7" and "007" becomes "7"; parts that do not parse are logged and
        // dropped, and null input gives an empty string.
        ArrayList<String> lista = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                try {
                    lista.add(String.valueOf(Long.parseLong(id.trim())));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Id de linea no numerico: " + id);
                }
            }
        }
        return TextUtils.join(",", lista);
    }

}
