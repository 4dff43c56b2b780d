package es.telnedex.glopdroidcheff;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.adapters.HorizontalAdapterGrid;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.FiltrosActivos;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HorizontalActivity extends AppCompatActivity {

    /**
     * Each Ticket holds its own line adapter, and the outer adapter's positions follow this list's
     * indices.
     */
    public static List<Ticket> tickets;
    private List<Linea> Lineas;
    /**
     * Headers received without visible lines wait here until their lines arrive.
     */
    public static List<Ticket> ticketsSinLineas = new ArrayList<>();
    public static boolean actualizando = false;

    private Context context;
    private DataBaseHelper dbHelper;

    private FiltrosActivos filtrosActivos;
    private int filtroActual;
    private boolean filtrosEstadosActivos = false;

    RecyclerView recyclerView;
    private HorizontalAdapterGrid adapter;

    private Set<String> filtros;
    private Set<String> filtrosSalon, filtrosZonaImpresion, filtrosOtrasZonas;
    static ProgressDialog progressDialog;
    static ProgressDialog progressDialog_actu;

    private ReceptorServer receptorServer;
    private ReceptorAlarma receptorAlarma;

    private static HorizontalActivity activity;
    private SharedPreferences sp;

    private int ultimo = 0;

    /**
     * onReceive passes the "LINEA" extra as is, so alarma gets null when the extra is absent.
     */
    public abstract class ReceptorAlarma extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Linea linea = (Linea)intent.getSerializableExtra("LINEA");
            alarma(linea);
        }

        protected abstract void alarma(Linea linea);

    }


    //---------------------------- HANDLER -----------------------------------//

    private Handler handler = new Handler();

    //-------------------------- FIN HANDLER ---------------------------------//


    //---------------------------------- CLASE EXTERNA PARA ESCUCHAR BROADCAST ------------------//


    private void cargarReceptores() {


        receptorServer = new ReceptorServer() {
            @Override
            protected void delivery(String idTicket) {
                Log.d("HORIZONTAL_ACTIVITY", "delivery: Recibido receptorServer: Accion: Delivery con idTicket: " + idTicket);
                // Integer.parseInt throws NumberFormatException for a non-numeric idTicket. The
                // list is refreshed before the ticket is read.
                actualizaAdapterTickets();
                Ticket ticket = dbHelper.getTicketIDTicket(Integer.parseInt(idTicket));

                if (ticket != null) {
                    for (int i = 0; i < tickets.size(); i++) {
                        if (tickets.get(i).getId() == Integer.parseInt(idTicket)) {
                            tickets.get(i).getAdapter().notifyDataSetChanged();
                            break;
                        }
                    }
                    CustomDialogBuilder builder = new CustomDialogBuilder(context).setTitle(getString(R.string.alerta))
                            .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                    // Tickets whose installation is "ECOM", ignoring case, get "WEB" in the
                    // message.
                    if (ticket.getInstalacion().equalsIgnoreCase("ECOM")) {
                        builder.setMessage("Se han recibido cambios del ticket Ref. " + ticket.getReferencia() + " WEB de " + dbHelper.getNombreSalonPorIDMesa(ticket.getMesa()));
                    } else {
                        builder.setMessage("Se han recibido cambios del ticket Ref. " + ticket.getReferencia() + " de " + dbHelper.getNombreSalonPorIDMesa(ticket.getMesa()));
                    }
                    builder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    builder.show();
                } else {
                    Log.e("HORIZONTAL_ACTIVITY", "delivery: El ticket es null");
                }
            }

            @Override
            protected void add(ArrayList<Linea> ls, ArrayList<Ticket> ts) {
                Utils.escribeLineaTxt("INICIO METODO AÑADIR");
                Utils.escribeLineaTxt(" INICIO COMPROBACION AÑADIR SI LA LINEA YA EXISTE DEBERIA MODIFICAR");
                for (int i = 0; i < ls.size(); i++) {
                    // Lines with neither a kitchen group id nor a group object are given group -1.
                    // The "no ticket yet" branch further down lets -1 through the kitchen group
                    // check.
                    if (ls.get(i).getIdGrupoCocina() == 0 && ls.get(i).getGrupoCocina() == null) {
                        ls.get(i).setIdGrupoCocina(context, -1);
                    }
                }
                try {
                    for (int i = 0; i < ls.size(); i++) {
                        for (int v = 0; v < tickets.size(); v++) {
                            for (int j = 0; j < tickets.get(v).getLineas().size(); j++) {
                                // When ls is emptied by removals, the ls.size() > 0 guard stops
                                // the ls.get(i) calls that follow.
                                if (ls.size() > 0 && tickets.get(v).getLineas().get(j).getId() == ls.get(i).getId()) {
                                    if (ls.get(i).getId_ticket() == tickets.get(v).getId()) {
                                        // A line that is already in the same ticket is dropped
                                        // from the incoming list. The scan then restarts from the
                                        // first incoming line and the first ticket (j = -1 becomes
                                        // 0 on the next pass), because removing it shifts every
                                        // later index.
                                        ls.remove(i);
                                        v = 0;
                                        i = 0;
                                        j = -1;
                                    } else {
                                        try {
                                            System.out.println("ES TRASPASO DE LINEA");
                                            AlertDialog.Builder ab = new AlertDialog.Builder(HorizontalActivity.this);
                                            final Ticket t1 = dbHelper.getTicketConId(tickets.get(v).getLineas().get(j).getId_ticket());
                                            final Ticket t2 = dbHelper.getTicketConId(ls.get(i).getId_ticket());
                                            // The table label is the formatted table name when
                                            // mesa > 0. Otherwise it is the ticket name, or, when
                                            // that name is empty, the table looked up by the
                                            // ticket rowid.
                                            String alerta1 = t1.getMesa() > 0 ? String.format(context.getResources().getString(R.string.mesa4), t1.getNombreMesa()) : (t1.getNombre().equals("") ? String.valueOf(dbHelper.getMesaTicket(t1.getRowid())) : t1.getNombre());
                                            String alerta2 = t2.getMesa() > 0 ? String.format(context.getResources().getString(R.string.mesa4), t2.getNombreMesa()) : (t2.getNombre().equals("") ? String.valueOf(dbHelper.getMesaTicket(t2.getRowid())) : t2.getNombre());

                                            ab.setMessage("Se ha traspasado la linea " + ls.get(i).getName() + " de la mesa " + alerta1 + " a la mesa " + alerta2)
                                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                        }
                                                    });

                                            final int finalJ = j;
                                            final int finalV = v;
                                            final AlertDialog.Builder finalAb = ab;
                                            // The removal of the old copy is posted to the UI
                                            // thread and runs after this scan ends. It uses the v
                                            // and j captured here, so nothing may reorder tickets
                                            // or their lines before it runs. The scan itself still
                                            // sees the old copy in place.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    finalAb.create().show();
                                                    tickets.get(finalV).getLineas().remove(finalJ);
                                                    tickets.get(finalV).getAdapter().notifyDataSetChanged();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the duplicate scan is swallowed, and filtering goes on with
                    // ls as it stands at that point.
                    e.getStackTrace();
                }


                Utils.escribeLineaTxt(" *FIN COMPROBACION AÑADIR SI LA LINEA YA EXISTE DEBERIA MODIFICAR");
                //Filtros
                filtros = sp.getStringSet("filtroGC", null);
                filtrosSalon = sp.getStringSet("filtroSalon", null);
                filtrosZonaImpresion = sp.getStringSet("filtrosZonaImpresion",null);
                filtrosOtrasZonas = sp.getStringSet("filtrosOtrasZonaImpresion",null);
                Log.e("HORIZONTAL_ACTIVITY", "TAMAÑO ACTUAL ts= " + ts.size());
                Utils.escribeLineaTxt(" INICIO FILTRO GC");
                //Filtro GC
                for (int i = 0; i < ls.size(); i++) {
                    if (filtros != null && filtros.size() > 0) {
                        // The match is a text test: a line is kept when its group id, written as
                        // text, occurs anywhere in the comma-joined filter set. After a removal, i
                        // = -1 restarts the scan from index 0. A null or empty set keeps every
                        // line.
                        if (!TextUtils.join(",", filtros).contains(ls.get(i).getIdGrupoCocina() + "")) {
                            ls.remove(i);
                            i = -1;
                        }
                    }
                }
                Utils.escribeLineaTxt(" *FIN FILTRO GC");
                Utils.escribeLineaTxt(" INICIO FILTRO ZI");
                //Filtro Zona de impresion
                for (int i = 0; i < ls.size(); i++) {
                    // A line passes when any of its print zones occurs in the joined zone filter,
                    // or when it has no zones and the filter text holds "-1". The same test is
                    // repeated against the other-zones set.
                    if (filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0) {
                        boolean coincide = false;

                        String textoZonas = TextUtils.join(",",filtrosZonaImpresion);
                        String textoOtrasZonas = "";


                        // Other zones only count when "mostrar_pedidos_otras_zonas" is on and that
                        // set exists.
                        if( filtrosOtrasZonas != null && sp.getBoolean("mostrar_pedidos_otras_zonas", false)){
                            textoOtrasZonas = TextUtils.join(",", filtrosOtrasZonas);
                        }


                        for (int j = 0; j < ls.get(i).getZonasImpresion().size(); j++) {
                            if(textoZonas.contains(ls.get(i).getZonasImpresion().get(j) + "")){
                                coincide = true;
                            }
                        }

                        if(ls.get(i).getZonasImpresion().isEmpty() && textoZonas.contains("-1")){
                            coincide = true;
                        }

                        for (int k = 0; k < ls.get(i).getZonasImpresion().size(); k++) {
                            if(textoOtrasZonas.contains(ls.get(i).getZonasImpresion().get(k) + "")){
                                coincide = true;
                            }
                        }

                        if(ls.get(i).getZonasImpresion().isEmpty() && textoOtrasZonas.contains("-1")){
                            coincide = true;
                        }

                        if(!coincide){
                            System.out.println("SE HA ELIMINADO LINEA " + ls.get(i).getName() );
                            ls.remove(i);
                            i = -1;

                        }

                    }
                }

                Utils.escribeLineaTxt(" *FIN FILTRO ZI");
                Utils.escribeLineaTxt(" INICIO FILTRO SALONES");
                //Filtro salones
                boolean igualSalon = false;
                // The salon filter acts on tickets, not lines. Entries must be integer text:
                // Integer.parseInt throws NumberFormatException otherwise, and nothing in this
                // part of add catches it. igualSalon records that some ticket was dropped, and
                // that later blocks fetching a missing header.
                for (int i = 0; i < ts.size(); i++) {
                    if (filtrosSalon != null && filtrosSalon.size() > 0) {

                        // More than one entry is split on commas and the ticket is kept if any
                        // entry equals its salon. A single entry is compared directly.
                        if (TextUtils.join(",", filtrosSalon).contains(",")) {
                            String[] filtros = TextUtils.join(",", filtrosSalon).split(",");
                            boolean eliminar = true;
                            for (int j = 0; j < filtros.length; j++) {
                                if (Integer.parseInt(filtros[j]) == ts.get(i).getIdSalon()) {
                                    eliminar = false;
                                }
                            }
                            if (eliminar) {
                                ts.remove(i);
                                i = -1;
                                igualSalon = true;
                            }
                        } else {
                            if (Integer.parseInt(TextUtils.join(",", filtrosSalon)) != ts.get(i).getIdSalon()) {
                                ts.remove(i);
                                i = -1;
                                igualSalon = true;
                            }
                        }
                    }
                }
                Utils.escribeLineaTxt(" *FIN FILTRO SALONES");
                Utils.escribeLineaTxt(" INICIO COMPROBACION FECHA PREPARACION");
                boolean activar_fecha_preparacion = sp.getBoolean("activar_fecha_preparacion_delivery", false);

                if (activar_fecha_preparacion) {
                    ArrayList<Integer> idsTicketsOcultos = new ArrayList<>();
                    for (int i = 0; i < ts.size(); i++) {
                        Date fecha_preparacion = null;
                        try {
                            fecha_preparacion = ts.get(i).getFechaPreparacionDate();
                            Date hora_actual = Calendar.getInstance().getTime();

                            if (fecha_preparacion != null) {
                                // The preparation time is moved back by 120000 ms in place on the
                                // Date that the getter returned. A ticket due at 20:30 is hidden
                                // until 20:28, and all its lines are hidden with it.
                                fecha_preparacion.setTime(fecha_preparacion.getTime() - (2 * 1000 * 60));
                                if (hora_actual.before(fecha_preparacion)) {
                                    idsTicketsOcultos.add(ts.get(i).getId());
                                    ts.remove(i);
                                    i = -1;
                                } else {
                                    Log.d("HORIZONTAL_ACTIVITY", "onBindViewHolder: hora es actual es despues");
                                }

                            }
                        } catch (Exception e) {

                        }
                    }

                    // This drops every line that belongs to a hidden ticket. After a removal it
                    // restarts with i = 0 and j = -1.
                    for (int i = 0; i < ls.size(); i++) {
                        for (int j = 0; j < idsTicketsOcultos.size(); j++) {
                            if (ls.size() > 0 && ls.get(i).getId_ticket() == idsTicketsOcultos.get(j)) {
                                ls.remove(i);
                                i = 0;
                                j = -1;
                            }
                        }
                    }
                }

                Utils.escribeLineaTxt(" *FIN COMPROBACION FECHA PREPARACION");
                // A header with no lines left after filtering is added on its own unless it is
                // already paid. "ordenacion_llegada_ticket" off appends it, and on puts it first.
                if (ts.size() == 1 && ls.size() == 0) {
                    Utils.escribeLineaTxt("     SI SOLO RECIBIMOS CABECERA AÑADIMOS");
                    ts.get(0).setAdapter(context, dbHelper, HorizontalActivity.this);
                    if (ts.get(0).isCobrado() == false) {
                        if (sp.getBoolean("ordenacion_llegada_ticket", false) == false) {
                            tickets.add(ts.get(0));
                        } else {
                            tickets.add(0, ts.get(0));
                        }
                    }
                }

                Utils.escribeLineaTxt(" INICIO BUSQUEDA SI YA TENEMOS EL TICKET AÑADIDO");
                int posicion = -1;
                boolean existe = false;
                // The existing ticket is looked up only for a single incoming ticket. If the id
                // appears twice in tickets, the last match wins.
                if (ts.size() == 1) {
                    for (int i = 0; i < ts.size(); i++) {
                        for (int j = 0; j < tickets.size(); j++) {
                            if (ts.get(i).getId() == tickets.get(j).getId()) {
                                posicion = j;
                                existe = true;
                            }
                        }
                    }
                }

                Log.i("HORIZONTAL_ACTIVITY", "Receptor llamando ADD -> ls.size = " + ls.size() + " | ts.size = " + ts.size());

                try {
                    // If sorting fails, a toast is shown and the lines go on unsorted.
                    Collections.sort(ls, new OrganizadorLineas(context));
                } catch (Exception e) {
                    Log.e("HORIZONTAL_ACTIVITY", "add: Error organizando lineas:" + e.getLocalizedMessage(), e);
                    Toast.makeText(context, "No se han podido organizar las líneas de la última nota", Toast.LENGTH_LONG).show();
                }
                Utils.escribeLineaTxt(" *FIN BUSQUEDA SI YA TENEMOS EL TICKET AÑADIDO");
                // Only list view 0 merges incoming data. Other views just close the progress
                // dialogs.
                if (sp.getInt("vistaActual", 0) == 0 && ts != null) {
                    if (ts.size() == 0) {
                        Log.e("HORIZONTAL_ACTIVITY", "add: no se ha recibido ningun ticket de la orden");
                        if (ls.size() == 0) {
                            Log.e("HORIZONTAL_ACTIVITY", "add: No hay lineas tampoco, salimos del metodo,¿Qué ha pasado?");
                            // progressDialog is dismissed without a null check on every exit path,
                            // so it must already exist whenever add runs. progressDialog_actu may
                            // be null.
                            progressDialog.dismiss();
                            System.out.println("ACTU 3");
                            if(progressDialog_actu != null) {
                                progressDialog_actu.dismiss();
                            }
                            return;
                        } else {
                            // With no header in the message, the ticket is looked for by the first
                            // line's ticket id, first in tickets and then in ticketsSinLineas. A
                            // parked header found there is moved into tickets.
                            Utils.escribeLineaTxt("     INICIO BUSQUEDA TICKET ASOCIADO A LINEA");
                            Log.e("HORIZONTAL_ACTIVITY", "add: Intentando recuperar ticket");
                            boolean exists = false;
                            Ticket t = new Ticket();
                            for (Ticket ticket : tickets
                            ) {
                                if (ticket.getId() == ls.get(0).getId_ticket()) {
                                    t = ticket;
                                    exists = true;
                                }
                            }

                            if (!exists) {
                                for (Ticket ticket : ticketsSinLineas
                                ) {
                                    if (ticket.getId() == ls.get(0).getId_ticket()) {
                                        if (sp.getBoolean("ordenacion_llegada_ticket", false) == false) {
                                            tickets.add(ticket);
                                        } else {
                                            tickets.add(0, ticket);
                                        }
                                        t = ticket;
                                    }
                                }
                            }
                            // t is a blank Ticket when nothing matched. It only stays in ts if the
                            // lookup below finds its id in tickets.
                            ts.add(t);

                            if (ts.size() == 1) {
                                for (int i = 0; i < ts.size(); i++) {
                                    for (int j = 0; j < tickets.size(); j++) {
                                        if (ts.get(i).getId() == tickets.get(j).getId()) {
                                            posicion = j;
                                            existe = true;
                                        }
                                    }
                                }
                            }
                            String idticket = ls.get(0).getId_ticket() + "";

                            if (!existe) {
                                ts.remove(0);
                            }

                            Utils.escribeLineaTxt("     *FIN BUSQUEDA TICKET ASOCIADO A LINEA");
                            if (ts.size() > 0) {
                                Log.e("HORIZONTAL_ACTIVITY", "add: Recuperado");
                            } else {
                                Utils.escribeLineaTxt("     NO SE HA RECUPERADO LLAMADA A ENDPOINT PARA OBTENERLO");
                                Log.e("HORIZONTAL_ACTIVITY", "add: No recuperado, sin tiquet no puede funcionar, salimos");
                                try{
                                    // The header is fetched from obtenCabecera only when the first
                                    // line passes the state filter and no ticket was dropped by
                                    // salon. The fetched header then goes through the same salon
                                    // filter again.
                                    if ((!filtrosEstadosActivos || ls.get(0).getEstado() == filtroActual || filtrosActivos.contains(ls.get(0).getEstado())) && !igualSalon) {
                                            ts.add(obtenCabecera(context, idticket));
                                            Log.d("ACTUALIZACION", "ACTUALIZANDO 2");
                                            Utils.escribeLineaTxt("ACTUALIZANDO2");
                                            for (int i = 0; i < ts.size(); i++) {
                                                if (filtrosSalon != null && filtrosSalon.size() > 0) {
                                                    if (TextUtils.join(",", filtrosSalon).contains(",")) {
                                                        String[] filtros = TextUtils.join(",", filtrosSalon).split(",");
                                                        boolean eliminar = true;
                                                        for (int j = 0; j < filtros.length; j++) {
                                                            if (Integer.parseInt(filtros[j]) == ts.get(i).getIdSalon()) {
                                                                eliminar = false;
                                                            }
                                                        }
                                                        if (eliminar) {
                                                            ts.remove(i);
                                                            i = -1;
                                                        }
                                                    } else {
                                                        if (Integer.parseInt(TextUtils.join(",", filtrosSalon)) != ts.get(i).getIdSalon()) {
                                                            ts.remove(i);
                                                            i = -1;
                                                        }
                                                    }
                                                }
                                            }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                progressDialog.dismiss();
                                System.out.println("ACTU 4");
                                if(progressDialog_actu != null){
                                    progressDialog_actu.dismiss();
                                }
                                // Return with nothing to show if the fetched header was filtered
                                // out or could not be added.
                                if (ts.size() == 0) {
                                    return;
                                }
                                Utils.escribeLineaTxt("     TICKET RECUPERADO");
                            }
                        }
                    }
                    Utils.escribeLineaTxt(" INICIO AÑADIR LINEAS A LOS TICKETS");
                    // Lines for a ticket already shown must be in a print zone and a kitchen
                    // group, and must match the state filter (5 means any state). They must not
                    // already be present. "envio" lines are skipped unless
                    // "mostrar_articulo_envio" is on.
                    if (posicion > -1) {
                        Log.d("HORIZONTAL_ACTIVITY", "add: Existe");
                        for (Linea linea : ls) {
                            if (dbHelper.articuloEnZonaImpresion(linea.getIdArticulo())) {
                                if (dbHelper.articuloEnGrupoCocina(linea)) {
                                    if (filtroActual == 5 || linea.getEstado() == filtroActual || filtrosActivos.contains(linea.getEstado())) {
                                        if (getIndiceConTicket(posicion, linea.getId()) == -1) {

                                            Log.d("HORIZONTAL_ACTIVITY", "add: Agregando linea, posicion " + String.valueOf(posicion) + ": " + linea.getName());
                                            if (!linea.getName().equalsIgnoreCase("envio") || sp.getBoolean("mostrar_articulo_envio", false) == true) {
                                                tickets.get(posicion).getLineas().add(linea);
                                                Lineas.add(linea);
                                                final int finalPosicion = posicion;
                                                // notificarTicket is posted to the UI thread because
                                                // the ticket adapter is touched there.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        notificarTicket(tickets.get(finalPosicion).getId());
                                                    }
                                                });
                                            }
                                        } else {
                                            Log.d("HORIZONTAL_ACTIVITY", "add: La linea ya existe, pasamos");
                                        }
                                    }
                                }
                            }


                        }
                    } else {
                        //Si no existe el ticket
                        if (ls.size() == 0) {
                            Log.e("HORIZONTAL_ACTIVITY", "add: ls.size() es = 0");
                            Utils.escribeLineaTxt("NO HAY LINEAS Y OCULTO EL MENSAJE");
                            progressDialog.dismiss();
                            System.out.println("ACTU 5");
                            if(progressDialog_actu != null){
                                progressDialog_actu.dismiss();
                            }
                            return;
                        } else {
                            Log.d("HORIZONTAL_ACTIVITY", "add: No existe");

                            Boolean filtrar = ls.size() > 0 && Utils.comprobarFiltroZonasImp(ls,context);

                            Boolean filtrarOtrasZonas = ls.size() > 0 && Utils.comprobarFiltroOtrasZonasImp(ls,context);

                            if(!filtrar && filtrarOtrasZonas && filtrosOtrasZonas != null && filtrosOtrasZonas.size() > 0){
                                sp.getBoolean("mostrar_pedidos_otras_zonas", false);
                            }

                            for (Ticket ticket : ts) {
                                for (Linea linea : ls) {
                                    // For a ticket not yet shown, lines with no print zones, or
                                    // with kitchen group -1, also pass the zone and group checks.
                                    if ((dbHelper.articuloEnZonaImpresion(linea.getIdArticulo()) || linea.getZonasImpresion().isEmpty()) && (dbHelper.articuloEnGrupoCocina(linea) || linea.getIdGrupoCocina() == -1)) {
                                        Log.d("HORIZONTAL_ACTIVITY", "add: El filtro contiene ese grupo de cocina");
                                        if (filtroActual == 5 || linea.getEstado() == filtroActual || filtrosActivos.contains(linea.getEstado())) {
                                            if (ticket.getId() == linea.getId_ticket()) {
                                                if (!linea.getName().equalsIgnoreCase("envio") || sp.getBoolean("mostrar_articulo_envio", false) == true) {
                                                    ticket.getLineas().add(linea);
                                                    Lineas.add(linea);
                                                    if (posicion != -1) {
                                                        tickets.get(posicion).getLineas().add(linea);
                                                        tickets.get(posicion).getAdapter().notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Every incoming ticket gets its line adapter here. When the ticket
                            // was not already listed, it is added in arrival order or at the
                            // front.
                            for (Ticket ticket : ts) {
                                    ticket.setAdapter(context, dbHelper, HorizontalActivity.this);

                                    if(!existe) {
                                        // Only the first incoming ticket's paid flag is read, and
                                        // lines present override it.
                                        if (ts.get(0).isCobrado() == false || ls.size() > 0) {
                                            if (sp.getBoolean("ordenacion_llegada_ticket", false) == false) {
                                                tickets.add(ticket);
                                            } else {
                                                tickets.add(0, ticket);
                                            }
                                        }
                                    }
                            }
                        }
                    }

                    Utils.escribeLineaTxt(" *FIN AÑADIR LINEAS A LOS TICKETS EXISTENTES");

                    Log.d("HORIZONTAL_ACTIVITY", "add: ----------");


                    // When ls is empty, ls.get(0) throws, and the toast is skipped without notice.
                    try {
                        Ticket ticketLinea = new Ticket();
                        for (Ticket ticket : tickets
                                ) {
                            if (ticket.getId() == ls.get(0).getId_ticket()) {
                                ticketLinea = ticket;
                            }
                        }
                        Utils.escribeLineaTxt(" MOSTRAMOS MENSAJE COMO QUE HEMOS RECIBIDO ARTICULOS");
                        Toast.makeText(context, String.format("¡Articulos de mesa %s!", dbHelper.getMesaTicket(ls.get(0).getId_ticket(), ticketLinea.getIdSalon(), ticketLinea.getMesa())), Toast.LENGTH_SHORT).show();
                    }catch (Exception e){

                    }

                    if(actualizando){
                        actualizando = false;
                    }

                    // Lines in state 3 (served) are removed while "borrar_linea_servida" is on,
                    // which is the default. j = -1 restarts the scan of that ticket.
                    if (sp.getBoolean("borrar_linea_servida", true) == true) {
                        Utils.escribeLineaTxt(" INICIO BORRADO LINEAS SERVIDAS");
                        for (int i = 0; i < tickets.size(); i++) {
                            for (int j = 0; j < tickets.get(i).getLineas().size(); j++) {
                                if (tickets.get(i).getLineas().get(j).getEstado() == 3) {
                                    tickets.get(i).getLineas().remove(j);
                                    j = -1;
                                }
                            }
                        }
                        Utils.escribeLineaTxt(" *FIN BORRADO LINEAS SERVIDAS");
                    }

                    Utils.escribeLineaTxt(" INICIO BORRADO TICKETS SIN LINEAS");
                    // Borrar elementos sin lineas
                    for (int i = 0; i < tickets.size(); i++) {
                        if (tickets.get(i).getLineas().size() == 0) {
                            tickets.remove(i);
                            i = -1;
                        }
                    }
                    Utils.escribeLineaTxt(" *FIN BORRADO TICKETS SIN LINEAS");
                    Utils.escribeLineaTxt(" INICIO BORRADO TICKETS CON TODAS SERVIDAS");
                    // Borra los tickets con todos los elementos servidos
                    for(int i = 0 ; i < tickets.size() ; i++){
                        boolean todoservido = true;
                        for(int j = 0 ; j < tickets.get(i).getLineas().size() ; j++){
                            if(tickets.get(i).getLineas().get(j).getEstado() != 3){
                                todoservido = false;
                            }
                        }
                        if(todoservido){
                            tickets.remove(i);
                            i = 0;
                        }
                    }
                    Utils.escribeLineaTxt(" *FIN BORRADO TICKETS CON TODAS SERVIDAS");
                    Utils.escribeLineaTxt(" INICIO COMPROBACION TICKETS Y LINEAS DUPLICADOS");
                    // Tickets with the same id are merged: the later copy's lines are appended to
                    // the earlier one, and the copy is removed.
                    for (int i = 0; i < tickets.size(); i++) {
                        for (int j = 0; j < tickets.size(); j++) {
                            if (i != j) {
                                if (tickets.get(i).getId() == tickets.get(j).getId() ) {
                                    tickets.get(i).getLineas().addAll(tickets.get(j).getLineas());

                                    tickets.remove(j);
                                    j = 1;
                                    i =0;

                                }
                            }
                        }
                    }
                    // Within a ticket, when two lines share an id, the one at the lower index is
                    // removed.
                    for (int i = 0; i < tickets.size(); i++) {
                        for (int j = 0; j < tickets.get(i).getLineas().size(); j++) {
                            for(int k = 0 ; k < tickets.get(i).getLineas().size() ; k++){
                                if(j != k){
                                    if(tickets.get(i).getLineas().get(j).getId() == tickets.get(i).getLineas().get(k).getId()){
                                        tickets.get(i).getLineas().remove(j);
                                        j = 0;
                                        k = 1;
                                    }
                                }
                            }
                        }
                    }
                    Utils.escribeLineaTxt(" *FIN COMPROBACION TICKETS Y LINEAS DUPLICADOS");

                    // Several tickets in one message play a plain sound. A single ticket with
                    // lines plays a sound tied to its id.
                    if(ts.size() > 1) {
                        Sonidos.play(1);
                        System.out.println("SONANDO 2");

                        Utils.escribeLineaTxt("NOTIFY LINEA 1028");
                    }else if(ts.size() <= 1 && ts.size() != 0){
                        if(sp.getBoolean("ordenacion_llegada_ticket", false) == false) {
                            if (ts.get(0).getLineas().size() > 0) {
                                // Notifying a RecyclerView while it computes layout throws
                                // IllegalStateException, hence the guard.
                                if(!recyclerView.isComputingLayout()) {
                                    adapter.notifyItemInserted(adapter.getItemCount() + 1);
                                }
                                Sonidos.play(1, ts.get(0).getId());
                                System.out.println("SONANDO 3");
                                Utils.escribeLineaTxt("INSERTED LINEA 1034");
                            } else {
                                // A header whose lines were all filtered out is parked for later.
                                // It is removed from the end of tickets if it was appended there.
                                ticketsSinLineas.add(ts.get(0));
                                try {
                                    if (ts.get(0).getId() == tickets.get(tickets.size() - 1).getId()) {
                                        tickets.remove(tickets.size() - 1);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        }else {
                            if (ts.get(0).getLineas().size() > 0) {
                                adapter.notifyItemInserted(0);
                                Sonidos.play(1, ts.get(0).getId());
                                System.out.println("SONANDO 4");
                                Utils.escribeLineaTxt("INSERTED LINEA 1044");
                            } else {
                                // In front-insert order, index 0 is removed, but the id is
                                // compared with the last ticket.
                                ticketsSinLineas.add(ts.get(0));
                                if (ts.get(0).getId() == tickets.get(tickets.size() - 1).getId()) {
                                    tickets.remove(0);
                                }
                            }
                        }
                    }

                    Log.e("HORIZONTAL_ACTIVITY", "TAMAÑO ACTUAL= "+ tickets.size() );

                    boolean pedroPorto = Utils.esPedroPorto;

                    Utils.escribeLineaTxt(" INICIO NOTIFICAR ACTUALIZACION COUNTS DE ARTICULOS");
                        if (sp.getBoolean("mostrar_total_articulos", false) == true) {
                            for (int i = 0; i < ls.size(); i++) {
                                notificar(ls.get(i).getIdArticulo());
                            }
                        }
                    Utils.escribeLineaTxt(" *FIN NOTIFICAR ACTUALIZACION COUNTS DE ARTICULOS");
                    // Index of the last ticket, or -1 when tickets is empty.
                    ultimo = tickets.size() - 1;
                    Utils.escribeLineaTxt("HE CARGADO TODO LO QUE TENIA Y OCULTO EL MENSAJE");

                   // The progress dialog closes on the next layout pass, so it stays up until the
                   // list has drawn the new data. The listener stays registered, so later layouts
                   // call dismiss again.
                   recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            progressDialog.dismiss();
                        }
                    });

                    System.out.println("ACTU 6");
                    if(progressDialog_actu != null) {
                        progressDialog_actu.dismiss();
                    }
                }else{
                    progressDialog.dismiss();
                    System.out.println("ACTU 2");
                    if(progressDialog_actu != null) {
                        progressDialog_actu.dismiss();
                    }
                }

            }

            // Returns the index of the last ticket with this id, or -1.
            private int getIndiceTicket(long id_ticket){
                int posicion = -1;
                for(int i = 0 ; i < tickets.size() ; i++){
                    if(tickets.get(i).getId() == id_ticket){
                        posicion = i;
                    }
                }
                return posicion;
            }

            // ids and cantidades are parallel: the quantity at index j belongs to the id at index
            // j. Ids must be integer text.
            @Override
            protected void anular(final ArrayList<String> ids, final ArrayList<String> cantidades) {

                Log.d("HORIZONTAL_ACTIVITY", " Anuladas: " + ids.toString() + " " + cantidades.toString());
                ArrayList<String> idsAnuladas = new ArrayList<>();
                ArrayList<String> cantidadesAnuladas = new ArrayList<>();

                idsAnuladas.addAll(ids);
                cantidadesAnuladas.addAll(cantidades);

                // In "mostrar_solo_anuladas" mode, the lines are marked cancelled in the database
                // and every ticket is reloaded first. At the end, the list is rebuilt with
                // cancelled lines only.
                if(sp.getBoolean("mostrar_solo_anuladas", false) == true){
                    dbHelper.anularLineas(idsAnuladas, cantidadesAnuladas);
                    tickets.clear();
                    dbHelper.cargarTicketsLineas(null, null, null, null,null, null, null, null);
                    tickets.addAll(dbHelper.getTickets());
                }

                for (int i = 0; i < tickets.size(); i++) {
                    //recorre todos los tickets
                    for(int j = 0; j < ids.size(); j++){
                        // recorre todos los ids de las lineas que hay que anular
                        for(int k = 0; k < tickets.get(i).getLineas().size(); k++){
                            // recorre todas las lineas de cada tickets para comprobar que existe

                            if(tickets.get(i).getLineas().get(k).getId() == Integer.parseInt(ids.get(j))){


                                Alarmas.stopAlarm(context, tickets.get(i).getLineas().get(k));


                                // compara la id de la linea con su id_lin_ticket
                                if(tickets.get(i).getLineas().get(k).getId() != tickets.get(i).getLineas().get(k).getId_lin_ticket()) {
                                    tickets.get(i).getLineas().get(k).setAnulada(true);
                                }else{
                                    // se anula solo si la cantidad anulada es la cantidad total de la linea

                                    if (tickets.get(i).getLineas().get(k).getCantidad().doubleValue() == Double.valueOf(cantidades.get(j)).doubleValue()) {
                                        tickets.get(i).getLineas().get(k).setAnulada(true);

                                    } else {
                                        tickets.get(i).getLineas().get(k).setAnulada(false);
                                    }
                                }

                            }else{
                                // si no se anula por id pueda pasar a través del id_lin_ticket;
                                if(tickets.get(i).getLineas().get(k).getId_lin_ticket() == Integer.parseInt(ids.get(j))) {
                                    //Se para la alarma
                                    Alarmas.stopAlarm(context, tickets.get(i).getLineas().get(k));

                                    // Se marca como anulada y se guarda para anularla en la base de datos
                                    if (tickets.get(i).getLineas().get(k).getId() != tickets.get(i).getLineas().get(k).getId_lin_ticket()) {
                                        tickets.get(i).getLineas().get(k).setAnulada(true);
                                    } else {
                                        tickets.get(i).getLineas().get(k).setAnulada(false);
                                    }
                                    idsAnuladas.add(tickets.get(i).getLineas().get(k).getId() + "");
                                    cantidadesAnuladas.add(cantidades.get(j));
                                }
                            }
                        }
                    }



                    // This runs once per ticket, each time with the lists built up so far.
                    dbHelper.anularLineas(idsAnuladas, cantidadesAnuladas);

                    // A partial cancel the database did not mark applies only to pending lines
                    // (state 0 or -1). It is shown as an extra cancelled copy that carries the
                    // cancelled quantity.
                    for (int k = 0; k < ids.size(); k++) {
                        if(!dbHelper.isLineaAnulada(ids.get(k))) {
                            for (int l = 0; l < tickets.get(i).getLineas().size(); l++) {
                                if (tickets.get(i).getLineas().get(l).getId() == Integer.parseInt(ids.get(k)) && (tickets.get(i).getLineas().get(l).getEstado() == 0 || tickets.get(i).getLineas().get(l).getEstado() == -1)) {

                                    tickets.get(i).getLineas().get(l).setCantidad(tickets.get(i).getLineas().get(l).getCantidad() );
                                    tickets.get(i).getLineas().get(l).updateDb(context);

                                    Linea lineaAnuladaDupicada = Controlador.getDatosDe(context, tickets.get(i).getLineas().get(l));
                                    // The duplicate line gets a random id: nextLong() % 8000001
                                    // lies in -8000000..8000000, so after adding 1000000 the id is
                                    // in -7000000..9000000. That always fits in an int, so
                                    // Integer.parseInt cannot overflow, but two duplicates can
                                    // draw the same id.
                                    lineaAnuladaDupicada.setId(Integer.parseInt("" + ((new Random().nextLong() % 8000001) + 1000000)));
                                    lineaAnuladaDupicada.setAnulada(true);
                                    lineaAnuladaDupicada.setCantidad(Double.parseDouble(cantidades.get(k)));

                                    lineaAnuladaDupicada.addToDb2(context);

                                    tickets.get(i).getLineas().add(lineaAnuladaDupicada);
                                }
                            }
                        }

                    }



                    tickets.get(i).setEliminado(dbHelper.ticketEliminado(tickets.get(i).getId()));


                    // Outside cancelled-only mode, both the ticket's line list and its card are
                    // refreshed in place.
                    if(sp.getBoolean("mostrar_solo_anuladas", false) == false) {
                        tickets.get(i).getAdapter().notifyDataSetChanged();
                        adapter.notifyItemChanged(i);
                    }
                }

                if(sp.getBoolean("mostrar_solo_anuladas", false) == true){
                    dbHelper.cargarLineas("AND TB_TICKETS_LIN.ANULADA = 'true' and ANULADA_ARCHIVADA is null",null,"");
                    dbHelper.cargarTicketsBasadosEnLineas(true);
                    tickets.clear();
                    tickets.addAll(dbHelper.getTickets());

                    for(int i = 0 ; i < tickets.size() ; i++){
                        for(int x = 0 ; x < dbHelper.getLineas().size(); x++){
                            if(tickets.get(i).getId() == dbHelper.getLineas().get(x).getId_ticket()){
                                tickets.get(i).getLineas().add(dbHelper.getLineas().get(x));
                            }
                        }
                    }

                    for(int i = 0 ; i < tickets.size() ; i++){
                        tickets.get(i).setAdapter(context,dbHelper, HorizontalActivity.this);
                        tickets.get(i).getAdapter().notifyDataSetChanged();
                    }

                    adapter.notifyDataSetChanged();
                    Utils.escribeLineaTxt("NOTIFY LINEA 1187");

                    anuladas();
                }

            }

            // Marks the ticket as paid and saves it. posicion stays 0 when the ticket is not
            // listed, so item 0 is refreshed.
            @Override
            protected void borrar(final long id) {

                Log.i("HORIZONTAL_ACTIVITY", "borrar: " + id);

                int posicion = 0;
                boolean existe = false;

                for (int i = 0; i <= tickets.size() - 1; i++) {
                    if (tickets.get(i).getId() == id) {

                        tickets.get(i).setCobrado(true);
                        tickets.get(i).udpateCobro(context);
                        String mesa = dbHelper.getMesaTicket(tickets.get(i).getId());
                        Toast.makeText(context,"Se ha cobrado la mesa " + mesa,Toast.LENGTH_SHORT).show();
                        posicion = i;
                        existe = true;
                        break;
                    }
                }

                if (!existe) {
                    Toast.makeText(context,"Se ha cobrado el ticket " + id,Toast.LENGTH_SHORT).show();
                }

                // With "borrar_linea_cobrada_a_servida" on, every line of the paid ticket is set
                // to served 5 s later. The Handler posts to the calling thread's Looper.
                if(sp.getBoolean("borrar_linea_cobrada_a_servida",false) == true){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Ticket ticketNuevo = new Ticket();
                            String ids = "";

                            for (int i = 0; i < tickets.size(); i++) {
                                if (tickets.get(i).getId() == id) {
                                    ticketNuevo = tickets.get(i);
                                    for (int j = 0; j < tickets.get(i).getLineas().size(); j++) {
                                        tickets.get(i).getLineas().get(j).setEstado(3);
                                        tickets.get(i).getLineas().get(j).updateDb(context);
                                        // The ids are joined with commas and no trailing comma,
                                        // e.g. "12,13,14".
                                        if (j == tickets.get(i).getLineas().size() - 1) {
                                            ids += tickets.get(i).getLineas().get(j).getId_lin_ticket();
                                        } else {
                                            ids += tickets.get(i).getLineas().get(j).getId_lin_ticket() + ",";
                                        }
                                    }
                                }
                            }

                            ArrayList<Linea> lineas = ticketNuevo.getLineas();


                            JSONObject json = new JSONObject();
                            try {
                                // impresion is 1 only when direct printing is on, the print state
                                // is "3" and printing is enabled; otherwise it is 0.
                                json.accumulate("id_linea", ids)
                                        .accumulate("impresion", sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado","2").equals(String.valueOf(3)) && sp.getBoolean("activar_impresion",false) == true ? 1 : 0)
                                        .accumulate("estado", "3")
                                        .accumulate("accion", "cambio_estado");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The served lines go through the same path as a state change from
                            // another terminal.
                            estado(lineas);

                        }
                    },5000);

                }

                // The ticket is deleted from the database only once it is paid and either all
                // served or covered by the paid-to-served setting.
                if ((dbHelper.comprobarTicketServido(id) || sp.getBoolean("borrar_linea_cobrada_a_servida", false) == true) && dbHelper.ticketCobrado(id)) {
                    dbHelper.eliminarTicket(id);
                }

                adapter.notifyItemChanged(posicion);
                Utils.escribeLineaTxt("CHANGED LINEA 1263");


            }

            // Applies state changes to lines; only list view 0 reacts. State 5 in filtroActual
            // means no state filter, -1 marks a reclaimed line, and 3 marks a served one.
            @Override
            protected void estado(final ArrayList<Linea> ls) {
                Utils.escribeLineaTxt("INICIO METODO CAMBIO ESTADO RECIBIDO DESDE OTRO TERMINAL");
                if (sp.getInt("vistaActual", 0) != 0) {
                    return;
                }
                for (int i = 0; i < ls.size(); i++) {
                    Log.i("HORIZONTAL_ACTIVITY", "estado: linea -> " + ls.get(i).getId() + "-" + ls.get(i).getName() + "Tamaño del array: " + ls.size());
                    // The loop below overrides getIndiceTicket with the first match instead of the
                    // last.
                    int posicion = getIndiceTicket(ls.get(i).getId_ticket());
                    Utils.escribeLineaTxt(" INICIO BUSQUEDA TICKET ASOCIADO A LA LINEA");
                    for(int tic = 0 ; tic < tickets.size() ; tic++){
                        if(tickets.get(tic).getId() == ls.get(i).getId_ticket()){
                            posicion = tic;
                            break;
                        }
                    }
                    Utils.escribeLineaTxt(" *FIN BUSQUEDA TICKET ASOCIADO A LA LINEA");
                    if (posicion != -1) {
                        Utils.escribeLineaTxt(" INICIO CAMBIO DE ESTADO");
                        Log.i("HORIZONTAL_ACTIVITY", "estado: El ticket existe, indice: " + posicion);
                        //comprobamos si la linea existe
                        int l = getIndiceConTicket(posicion, ls.get(i).getId());
                        if (l != -1) {
                            Utils.escribeLineaTxt(" LINEA ENCONTRADA");
                            Log.i("HORIZONTAL_ACTIVITY", "estado: La linea existe, indice: " + l);
                            // With no filter, the line is updated and then its ticket and line are
                            // looked up again by id instead of reusing posicion and l.
                            if (filtroActual == 5 && filtrosActivos.isVacio()) {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: Sin filtros");
                                modificarLinea(posicion, l, ls.get(i));

                                int nuevaPos = -1;
                                for(int j = 0 ; j < tickets.size() ; j ++){
                                    if(tickets.get(j).getId() == ls.get(i).getId_ticket()){
                                        nuevaPos = j;
                                        break;
                                    }
                                }

                                int nuevaPosPorIdLinea = -1;

                                if (nuevaPos != -1) {
                                    nuevaPosPorIdLinea = getIndiceConTicket(nuevaPos, ls.get(i).getId());
                                }

                                // IF SE BORRAN LAS LINES SERVIDAS
                                if(ls.get(i).getEstado() == 3 && sp.getBoolean("borrar_linea_servida", true) == true){
                                    Log.i("HORIZONTAL_ACTIVITY", "estado: La linea está servida" );
                                    if(nuevaPos != -1 && nuevaPosPorIdLinea != -1){
                                        tickets.get(nuevaPos).getLineas().remove(nuevaPosPorIdLinea);
                                    }
                                }

                                if(nuevaPos != -1) {
                                    notificarTicket(tickets.get(nuevaPos).getId());
                                    if (tickets.get(nuevaPos).getLineas().size() == 0) {
                                        Log.i("HORIZONTAL_ACTIVITY", "estado: El ticket no tiene lineas que mostrar, eliminando");
                                        tickets.remove(nuevaPos);
                                        final int finalNuevaPos = nuevaPos;
                                        // The ticket leaves the list now, and the adapter is told
                                        // one second later.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyItemRemoved(finalNuevaPos);
                                            }
                                        }, 1000);
                                        Utils.escribeLineaTxt("REMOVED LINEA 1327");
                                    } else {
                                        // comprueba si todas las lineas estan servidas

                                        boolean todasServidas = true;
                                        // The loop stops at the first line that is neither served
                                        // nor in a secondary zone. The ticket timer is cleared
                                        // only when every line is one or the other.
                                        for(int k = 0 ; k < tickets.get(nuevaPos).getLineas().size() && todasServidas ; k++){
                                            if(tickets.get(nuevaPos).getLineas().get(k).getEstado() == 3 || Utils.LineaEsZonaSecundaria(tickets.get(nuevaPos).getLineas().get(k),context)) {
                                                todasServidas = true;
                                            }else{
                                                todasServidas = false;
                                            }
                                        }

                                        if(todasServidas){
                                            tickets.get(nuevaPos).tiempoNull();
                                        }

                                        for(int U = 0 ; U < tickets.get(nuevaPos).getLineas().size() ; U++){
                                            if(tickets.get(nuevaPos).getLineas().get(U).getEstado() == 3){
                                                tickets.get(nuevaPos).getLineas().get(U).tiempoNull();
                                            }
                                        }

                                        if(!recyclerView.isComputingLayout()) {
                                            System.out.println("Estoy aqui 1 " + nuevaPos);
                                            adapter.notifyItemChanged(nuevaPos);
                                        }

                                        Utils.escribeLineaTxt("CHANGED LINEA 1366");
                                    }
                                    // This continue skips the notify at the end of the branch and
                                    // the served-and-paid database check below. Both run only for
                                    // lines that reach the bottom of the loop body.
                                    continue;
                                }
                                // el ticket ya no esta en la lista
                                posicion = -1;
                            } else {
                                // En caso de que filtroactual sea diferente a todos
                                Log.i("HORIZONTAL_ACTIVITY", "estado: Filtrando por estado: " + filtroActual);
                                // A line whose new state no filter covers is removed, except
                                // reclaimed lines (-1), which are always kept.
                                if (filtroActual != ls.get(i).getEstado() && !filtrosActivos.contains(ls.get(i).getEstado()) && ls.get(i).getEstado() != -1) {
                                    // Borrara si no corresponde con el filtro
                                    Log.i("HORIZONTAL_ACTIVITY", "estado: El filtro no coincide con estado linea, eliminando");
                                    tickets.get(posicion).getLineas().remove(l);
                                    if (tickets.get(posicion).getLineas().size() == 0) {
                                        Log.i("HORIZONTAL_ACTIVITY", "estado: El ticket no tiene lineas que mostrar, eliminando");
                                        tickets.remove(posicion);
                                        // The continue here skips modificarLinea and the final
                                        // notify, since the ticket is gone.
                                        adapter.notifyItemRemoved(posicion);
                                        Utils.escribeLineaTxt("REMOVE LINEA 1304");
                                        continue;
                                    }
                                }

                                // Haremos el cambio de las lineas con el filtro que contenga el estado.
                                if (filtrosActivos.contains(ls.get(i).getEstado()) || filtroActual == ls.get(i).getEstado() || ls.get(i).getEstado() == -1) {
                                    modificarLinea(posicion, l, ls.get(i));
                                }
                            }
                        } else {
                            // Si la linea NO existe
                            Utils.escribeLineaTxt(" LINEA NO ENCONTRADA");
                            Log.i("HORIZONTAL_ACTIVITY", "estado: La linea no existe");

                            // Sin filtro
                            if (filtroActual == 5 && filtrosActivos.isVacio()) {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: Sin filtro, posible recuperacion de linea servida");
                                Log.e("HORIZONTAL_ACTIVITY", "Actualizar estado linea: NO filtro,NO linea, SI ticket ¿Imposible?");

                                if (dbHelper.articuloEnZonaImpresion(ls.get(i).getIdArticulo()) && dbHelper.articuloEnGrupoCocina(ls.get(i))) {
                                    // Agregar la linea recuperada
                                    if (ls.get(i).getEstadoAnterior() == 3 && ls.get(i).getEstado() != 3 || ls.get(i).getEstado() == -1) {
                                        Log.i("HORIZONTAL_ACTIVITY", "estado: Es una linea servida recuperada,agregando");
                                        tickets.get(posicion).getLineas().add(ls.get(i));
                                        Lineas.add(ls.get(i));
                                    }
                                    // Borra el ticket en caso de que no tenga lineas
                                    if (tickets.get(posicion).getLineas().size() == 0) {
                                        tickets.remove(posicion);
                                    }
                                    // Notifica el cambio
                                    notificarTicket(tickets.get(posicion).getId());
                                    dbHelper.comprobarTicketServido(ls.get(i).getId_ticket());
                                    continue;
                                }
                                Log.i("HORIZONTAL_ACTIVITY", "estado: La linea tiene un grupo de cocina o zona de impresion que no corresponde al filtro, saltando");
                                continue;
                            } else {
                                //Cuando tiene filtro
                                Log.i("HORIZONTAL_ACTIVITY", "estado: Con filtro");
                                // With a filter, a reclaimed line is still accepted when its
                                // previous state matches filtroActual.
                                if (filtroActual != ls.get(i).getEstado() && !filtrosActivos.contains(ls.get(i).getEstado()) && (ls.get(i).getEstado() != -1 || ls.get(i).getEstadoAnterior() != filtroActual)) {
                                    Log.i("HORIZONTAL_ACTIVITY", "estado: El filtro no coincide con la linea" );

                                } else {
                                    Log.i("HORIZONTAL_ACTIVITY", "estado: El filtro coincide con la linea");
                                    if (!dbHelper.articuloEnZonaImpresion(ls.get(i).getIdArticulo()) || !dbHelper.articuloEnGrupoCocina(ls.get(i))) {
                                        Log.i("HORIZONTAL_ACTIVITY", "estado: La linea tiene un grupo de cocina o zona de impresion que no corresponde al filtro, saltando");
                                        continue;
                                    }
                                    // Agregar la linea recuperada
                                    tickets.get(posicion).getLineas().add(ls.get(i));
                                    Lineas.add(ls.get(i));
                                }
                            }
                        }
                        if (posicion != -1) {
                            notificarTicket(tickets.get(posicion).getId());
                        }
                    } else {
                        Utils.escribeLineaTxt(" NO ENCUENTRA TICKET ASOCIADO LO RECUPERA Y LO AÑADE");
                        Log.i("HORIZONTAL_ACTIVITY", "estado: El ticket no existe");
                        // Sale si el salon o la zona de impresion no corresponden al filtro
                        if (!Utils.comprobarFiltroSalon(ls.get(i).getId_ticket(), context) && ls.get(i).getEstado() != -1 || !dbHelper.articuloEnZonaImpresion(ls.get(i).getIdArticulo())) {
                            return;
                        }

                        if (filtroActual == 5 && filtrosActivos.isVacio()) {
                            Log.i("HORIZONTAL_ACTIVITY", "estado: Sin filtro");
                            // The database copy is a fallback. A ticket already in the list with
                            // this id is preferred.
                            final Ticket t = dbHelper.getTicketConId(ls.get(i).getId_ticket());
                            Ticket next = t;
                            for(int vi = 0 ; vi < tickets.size() ; vi++){
                                if(tickets.get(vi).getId() == ls.get(i).getId_ticket()){
                                    next = tickets.get(vi);
                                    break;
                                }
                            }
                            if (next == null) {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: El ticket no esta en la base de datos, saliendo");
                                continue;
                            }
                            // A reclaimed line is added without the zone and group checks, and its
                            // ticket goes to the end of the list.
                            if (ls.get(i).getEstado() == -1) {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: Es reclamada, a la cima.");
                                //linea reclamada, se agrega sin comprobar filtros
                                next.getLineas().add(ls.get(i));
                                Lineas.add(ls.get(i));
                                next.setAdapter(context, dbHelper, HorizontalActivity.this);
                                if (next.getLineas().size() > 0) {
                                    tickets.add(next);
                                    adapter.notifyItemInserted(tickets.size());
                                    Utils.escribeLineaTxt("INSERTED LINEA 1465");
                                }
                                continue;
                            }
                            if (!dbHelper.articuloEnZonaImpresion(ls.get(i).getIdArticulo()) || !dbHelper.articuloEnGrupoCocina(ls.get(i))) {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: La linea tiene un grupo de cocina o zona de impresion que no corresponde al filtro, saltando");
                                continue;
                            }
                            if(sp.getInt("vistaActual", 0) == 1 && ls.get(i).getEstado() == 3){
                                next.getLineas().add(ls.get(i));
                                Lineas.add(ls.get(i));

                                dbHelper.cargarLineas("ID_TICKET = ?", new String[]{String.valueOf(next.getId())}, null, null, null);

                                for(Linea linea : dbHelper.getLineas()){
                                    if(Utils.LineaEsZonaSecundaria(linea,context) && linea.getEstado() != 3){
                                        next.getLineas().add(linea);
                                        Lineas.add(linea);
                                    }
                                }

                            }else if(sp.getInt("vistaActual", 0) == 0 && ls.get(i).getEstado() != 3 && !(sp.getBoolean("mostrar_pedidos_otras_zonas", false) == true && Utils.LineaEsZonaSecundaria(ls.get(i),context))){
                                // Agrega la linea y las lineas de zona secundaria no servidas del ticket
                                next.getLineas().add(ls.get(i));
                                Lineas.add(ls.get(i));

                                dbHelper.cargarLineas("ID_TICKET = ?", new String[]{String.valueOf(next.getId())}, null, null, null);

                                for(Linea linea : dbHelper.getLineas()){
                                    if(Utils.LineaEsZonaSecundaria(linea,context) && linea.getEstado() != 3){
                                        next.getLineas().add(linea);
                                        Lineas.add(linea);
                                    }
                                }
                            }


                            next.setAdapter(context, dbHelper, HorizontalActivity.this);
                            if (next.getLineas().size() > 0) {
                                tickets.add(next);
                                adapter.notifyItemInserted(tickets.size());
                                Utils.escribeLineaTxt("INSERTED LINEA 1509");
                            }
                        } else {
                            //Cuando tiene filtro
                            Log.i("HORIZONTAL_ACTIVITY", "estado: Con filtro");
                            if (filtroActual != ls.get(i).getEstado() && !filtrosActivos.contains(ls.get(i).getEstado()) && (ls.get(i).getEstado() != -1 || ls.get(i).getEstadoAnterior() != filtroActual)) {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: El filtro no coincide con la linea");
                                Log.e("HORIZONTAL_ACTIVITY", "estado: El filtro no coincide con la linea");

                                // A line that matches no filter still triggers the served check
                                // for its ticket.
                                dbHelper.comprobarTicketServido(ls.get(i).getId_ticket());

                            } else {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: El filtro coincide con la linea");
                                final Ticket recuperado = dbHelper.getTicketConId(ls.get(i).getId_ticket());
                                recuperado.getLineas().add(ls.get(i));
                                recuperado.setAdapter(context, dbHelper, HorizontalActivity.this);
                                tickets.add(recuperado);
                                Lineas.add(ls.get(i));
                                adapter.notifyItemInserted(tickets.size());
                                Utils.escribeLineaTxt("INSERTED LINEA 1435");
                            }
                        }
                        Utils.escribeLineaTxt(" TIKCET RECUPERADO AÑADIDO Y LINEA CAMBIADA DE ESTADO");
                    }
                    // After each handled line, a ticket that is both fully served and paid is
                    // deleted from the database.
                    if (dbHelper.comprobarTicketServido(ls.get(i).getId_ticket())) {
                        if (dbHelper.ticketCobrado(ls.get(i).getId_ticket())) {
                            dbHelper.eliminarTicket(ls.get(i).getId_ticket());
                        }
                    }
                    Log.i("HORIZONTAL_ACTIVITY", "estado: ---------------");

                }
                Utils.escribeLineaTxt("*FIN CAMBIO DE ESTADO");
            }

            // Moves a ticket to another table. barra == 0 uses the bar message, which names only
            // the new table. When both tickets are listed, the old ticket's lines are appended to
            // the new one and the old ticket is removed. When only the old ticket is listed, its
            // table is changed. Otherwise only the dialog is shown.
            @Override
            protected void traspaso(int idTicketAnterior, int idTicketNuevo, final int idMesa, int idSalon, int barra) {


                System.out.println("TRASPASO " + idTicketAnterior + " " + idTicketNuevo + " " + idMesa + " " + idSalon + " " + barra);
                Ticket ticketAnterior = new Ticket();
                int posicionTicketAnterior = 0;
                boolean encontrado = false;

                for (int i = 0; i < tickets.size(); i++) {
                    if (tickets.get(i).getId() == idTicketAnterior) {
                        ticketAnterior = tickets.get(i);
                        posicionTicketAnterior = i;
                        encontrado = true;
                        break;
                    } else {
                        encontrado = false;
                    }
                }

                Ticket ticketNuevo = new Ticket();

                int posicionTicketNuevo = 0;
                boolean encontrado2 = false;

                for (int i = 0; i < tickets.size(); i++) {
                    if (tickets.get(i).getId() == idTicketNuevo) {
                        ticketNuevo = tickets.get(i);
                        posicionTicketNuevo = i;
                        encontrado2 = true;

                        break;
                    } else {
                        encontrado2 = false;
                    }
                }


                final CustomDialogBuilder builder = new CustomDialogBuilder(context).setTitle(getString(R.string.alerta)).setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));

                if (barra == 0) {
                    builder.setMessage(String.format(getString(R.string.str_traspaso_mesa_barra), dbHelper.getNumeroMesa(idMesa)));
                } else {
                    builder.setMessage(String.format(getString(R.string.str_traspaso_mesa), dbHelper.getNumeroMesa(ticketAnterior.getMesa()), dbHelper.getNumeroMesa(idMesa)));
                }
                    builder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

                    builder.show();

                if (encontrado2 && encontrado) {
                    tickets.get(posicionTicketNuevo).getLineas().addAll(tickets.get(posicionTicketAnterior).getLineas());
                    tickets.get(posicionTicketNuevo).setAdapter(context, dbHelper, HorizontalActivity.this);
                    adapter.notifyItemChanged(posicionTicketNuevo);
                    Utils.escribeLineaTxt("CHANGED LINEA 1563");

                    // The old ticket is removed after the new one is refreshed, and the adapter is
                    // told of both.
                    tickets.remove(posicionTicketAnterior);
                    adapter.notifyItemRemoved(posicionTicketAnterior);
                    Utils.escribeLineaTxt("REMOVE LINEA 1566");
                } else if (encontrado) {
                    tickets.get(posicionTicketAnterior).setMesa(context, idMesa);
                    adapter.notifyItemChanged(posicionTicketAnterior);
                    Utils.escribeLineaTxt("CHANGED LINEA 1571");
                }

            }
        };

        // Server messages arrive as local broadcasts with action "ENVIAR", registered on the
        // application context.
        IntentFilter intentFilterServer = new IntentFilter("ENVIAR");
        intentFilterServer.setPriority(999);
        LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).registerReceiver(receptorServer, intentFilterServer);

        receptorAlarma = new ReceptorAlarma() {
            @Override
            protected void alarma(Linea linea) {
                // Alarms are handled only while "Switch_Seleccion_Temporizadores" is on. A line
                // found in Lineas gets the sound flag and colour copied, and its index is
                // refreshed. Otherwise the line goes to dbHelper.hacerSonarLinea.
                if(sp.getBoolean("Switch_Seleccion_Temporizadores",false)) {
                    int indice = getIndice(linea.getId());
                    if (indice > -1) {
                        Lineas.get(indice).setHaSonado(linea.getHaSonado());
                        Lineas.get(indice).setColorTicket(linea.getColorTicket());
                        adapter.notifyItemChanged(indice);
                        Utils.escribeLineaTxt("CHANGED LINEA 1597");
                    } else {
                        dbHelper.hacerSonarLinea(linea);
                    }
                }
            }
        };

        // Unlike the server receiver, the alarm receiver is registered through the activity with
        // registerReceiver for "TRIGGER_ALARMA".
        IntentFilter intentFilterAlarma = new IntentFilter("TRIGGER_ALARMA");
        intentFilterAlarma.setPriority(998);
        registerReceiver(receptorAlarma, intentFilterAlarma);

    }
}
