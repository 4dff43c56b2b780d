package es.telnedex.glopdroidcheff;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import es.telnedex.glopdroidcheff.adapters.HorizontalAdapterGrid;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;

/**
 * Screen that keeps the shared static ticket list and applies the ticket and line changes that
 * arrive by broadcast. actualizando and both progress dialogs are static, so the background task
 * below can read and dismiss them.
 */
public class HorizontalActivity extends AppCompatActivity {
    private HorizontalAdapterGrid adapter;
    public static List<Ticket> tickets;
    public static boolean actualizando = false;
    static ProgressDialog progressDialog;
    static ProgressDialog progressDialog_actu;
    private ReceptorServer receptorServer;
    private DataBaseHelper dbHelper;
    private SharedPreferences sp;

    private Context context;
    private Set<String> filtrosOtrasZonas = null;

    //Receptor de los intent broadcast
    public abstract class ReceptorServer extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                String accion = intent.getStringExtra("ACCION");
                Utils.escribeLineaTxt("RECIBIENDO BROADCAST");
                Utils.escribeLineaTxt("ACCION BROADCAST RECIBIDA " + accion);
                System.out.println("PRUEBA " + accion);

                switch (accion) {

                    case "ESTADO":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS ESTADO");
                        estado((ArrayList<Linea>) intent.getSerializableExtra("LINEAS"));
                        break;
                    case "ADD":
                        // ADD is the only action that runs on an AsyncTask. The other actions run
                        // straight away on the receiver's thread.
                        new AddTicketAsyncTask(intent,this).execute();
                        break;
                    case "RECLAMAR":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS RECLAMAR");
                        estado(HorizontalActivity.this.dbHelper.getLineas());
                        break;
                    case "BORRAR":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS BORRAR");
                        // -1 reaches borrar when the broadcast has no ID_TICKET extra.
                        borrar(intent.getLongExtra("ID_TICKET", -1));
                        break;
                    case "TRASPASO":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS TRASPASO");
                        // Any missing extra reaches traspaso as 0.
                        traspaso(intent.getIntExtra("TICKET_ORIGEN", 0), intent.getIntExtra("TICKET_DESTINO", 0), intent.getIntExtra("MESA", 0), intent.getIntExtra("SALON", 0),intent.getIntExtra("MESAORIGEN",0));
                        break;
                    case "DELIVERY":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS DELIVERY");
                        delivery(intent.getStringExtra("ID_TICKET"));
                        break;
                    case "ANULAR":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS ANULAR");
                        anular(intent.getStringArrayListExtra("ID_LINEAS"), intent.getStringArrayListExtra("UNIDADES"));
                        break;

                }
            } catch (Exception e) {
                Utils.escribeLineaTxt(" EXCEPCION AL RECIBIR BROADCAST " + e.getMessage());
            }

        }

        protected abstract void traspaso(int ticketOrigen, int ticketDestino, int mesa, int salon, int origenMesa);

        protected abstract void delivery(String id_ticket);

        protected abstract void anular(ArrayList<String> id_lineas, ArrayList<String> unidades);

        protected abstract void borrar(long id_ticket);

        protected abstract void add(ArrayList<Linea> mensajes, ArrayList<Ticket> tickets1);

        protected abstract void estado(ArrayList<Linea> mensajes);


    }
        /**
         * Sorts the lines and tickets of an ADD broadcast into state changes, changes to lines
         * already shown, and new lines or tickets. doInBackground changes the shared list, and
         * onPostExecute then refreshes the view.
         */
        public class AddTicketAsyncTask extends AsyncTask<Void, Void, Void> {
        private final Intent intent;
        private final HorizontalActivity.ReceptorServer receptorServer;

        public AddTicketAsyncTask(Intent intent, HorizontalActivity.ReceptorServer receptorServer) {
            this.intent = intent;
            this.receptorServer = receptorServer;
        }
        /**
         * These stay -1 unless the broadcast carried exactly one line. A value of -1 makes
         * onPostExecute refresh the whole adapter instead of one ticket.
         */
        private long idTicketToRefresh = -1, idNewLine = -1;
       private String addOrModifyLine = "";//En el ticket que se ha enviado, si se ha modificado alguna linea (poner el estado a Modify) o se ha añadido una nueva (poner el estado a Add)
        /**
         * Set to false when the received line is already shown unchanged. onPostExecute then does
         * nothing, and no add is sent.
         */
        private boolean notificarEstado=true;

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if(notificarEstado){
                // The single-ticket refresh runs only after a one-line ADD. Everything else falls
                // through to notifyDataSetChanged.
                if(idTicketToRefresh > -1 && idNewLine > -1){
                    Ticket ticketToChange = null;
                    int position = 0;

                    if (Build.VERSION.SDK_INT >= 24) {
                        try {
                            ticketToChange = tickets.stream()
                                    .filter(ticket -> idTicketToRefresh == ticket.getId())
                                    .findFirst()
                                    .orElse(null);
                        } catch (ConcurrentModificationException ex) {
                            // Falls back to an index loop. Unlike findFirst, this loop keeps the
                            // last ticket whose id matches.
                            Log.e("HORIZONTAL_ACTIVITY", "onPostExecute: Concurrent Modification Exception Tickets");
                            for (int i = 0; i < tickets.size(); i++) {
                                if (idTicketToRefresh == tickets.get(i).getId()) {
                                    ticketToChange = tickets.get(i);
                                }
                            }
                        }
                    }

                    if(ticketToChange != null) {
                        Linea linea = null;
                        if (Build.VERSION.SDK_INT >= 24) {
                            try {
                                linea = ticketToChange.getLineas().stream()
                                        .filter(lineaItem -> idNewLine == lineaItem.getId())
                                        .findFirst()
                                        .orElse(null);
                            } catch (ConcurrentModificationException ex) {
                                Log.e("HORIZONTAL_ACTIVITY", "onPostExecute: Concurrent Modification Exception Lineas");
                                ArrayList<Linea> lineas = ticketToChange.getLineas();
                                for (int i = 0; i < lineas.size(); i++) {
                                    if (idNewLine == lineas.get(i).getId()) {
                                        linea = lineas.get(i);
                                    }
                                }
                            }
                        }

                        // position stays 0 when no ticket matched, but the notify below is then
                        // skipped anyway.
                        position = tickets.indexOf(ticketToChange);
                        ticketToChange.getLineas().indexOf(linea);
                    }

                    // A result marked MODIFY skips this notify.
                    if(ticketToChange != null && !addOrModifyLine.equals("MODIFY")) {
                        int finalPosition = position;
                        HorizontalActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the id by position when the runnable runs, not when it was
                                // posted.
                                notificarTicket(tickets.get(finalPosition).getId());
                            }
                        });
                        ticketToChange.getLineas().size();
                    }
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Utils.escribeLineaTxt("DATOS RECIBIDOS ADD");
                addOrModifyLine = "ADD"; //Inicialmente se considera que las lineas son nuevas
                // In the cancelled-only view (vistaActual 2) the ADD is ignored. notificarEstado
                // stays true and no id is set, so onPostExecute refreshes the whole adapter.
                if (sp.getBoolean("mostrar_solo_anuladas", false) && sp.getInt("vistaActual", 0) == 2) {
                    // En la vista de solo anuladas no se procesa el ADD
                } else {
                    ArrayList<Linea> mensajes = (ArrayList<Linea>) intent.getSerializableExtra("LINEAS");

                    ArrayList<Ticket> tickets1 = (ArrayList<Ticket>) intent.getSerializableExtra("TICKETS");


                    // Each line is saved with updateDb before any comparison. The ids for the
                    // single-ticket refresh are taken only when exactly one line arrived.
                    for (int i = 0; i < mensajes.size(); i++) {
                        if (mensajes.size() == 1) {
                            idTicketToRefresh = mensajes.get(i).getId_ticket();
                            idNewLine = mensajes.get(i).getId();
                        }
                        mensajes.get(i).updateDb(context);
                    }
                    ArrayList<Linea> todasLineas = new ArrayList<Linea>();
                    todasLineas.addAll(mensajes);


                    if (filtrosOtrasZonas != null && filtrosOtrasZonas.size() > 0 && sp.getBoolean("mostrar_pedidos_otras_zonas", false)) {
                       todasLineas.size();

                    }

                    // When the broadcast carries neither lines nor tickets, there is nothing to
                    // wait for, so the loading dialogs are closed.
                    if ((tickets1.size() == 0) && todasLineas.size() == 0) {
                        Utils.escribeLineaTxt("SIN LINEAS SIN TICKETS OCULTO MENSAJE CARGANDO");
                        progressDialog.dismiss();
                        System.out.println("ACTU 8");
                        if (progressDialog_actu != null)
                            progressDialog_actu.dismiss();
                    }
                    // Si una linea recibida ya se muestra con otro estado, se trata como cambio de estado
                    boolean sePulso = false;
                    // Each received line that is already shown with a different estado calls
                    // estado with the whole LINEAS extra. That is one call per changed line, and
                    // the return further down then skips the add and modify paths.
                    for (int i = 0; i < mensajes.size(); i++) {
                        boolean seguirBuscando = true;
                        for (int T = 0; seguirBuscando && T < tickets.size(); T++) {
                            Ticket ticket = tickets.get(T);
                            if (mensajes.get(i).getId_ticket() == ticket.getId()) {
                                ArrayList<Linea> lineasT = ticket.getLineas();
                                for (int l = 0; seguirBuscando && l < lineasT.size(); l++) {
                                    Linea linea = lineasT.get(l);
                                    if ( mensajes.get(i).getId() == linea.getId() && mensajes.get(i).getEstado() != linea.getEstado()) {
                                        Utils.escribeLineaTxt( " CAMBIO ESTADO");
                                        receptorServer.estado((ArrayList<Linea>) intent.getSerializableExtra("LINEAS"));
                                        seguirBuscando = false;
                                        sePulso  = true;
                                        addOrModifyLine = "MODIFY";
                                    }
                                }
                            }


                        }
                    }
                    // Reloads the stored estadoAnterior of each line for its ticket. A line
                    // arriving with estado 2 whose previous estado was 3 is kept at 3, with 2
                    // stored as its previous estado.
                    if (sp.getBoolean("bloquear_servido_paraServir", true)) { //bloquear cambio de servido a paraServir
                        Utils.escribeLineaTxt( " BLOQUEO CAMBIO SERVIDO PARA SERVIR");
                        DataBaseHelper Bd = new DataBaseHelper(context);
                        for (int i = 0; i < mensajes.size(); i++) {
                            String selection2 = "ID_TICKET = ?";
                            String[] selectionArgs2 = {String.valueOf(mensajes.get(i).getId_ticket())};
                            Bd.cargarLineas(selection2, selectionArgs2, null, null, null);
                            ArrayList<Linea> msgAR = new ArrayList<>();
                            msgAR.addAll(Bd.getLineas());
                            for (int j = 0; j < msgAR.size(); j++) {
                                if (msgAR.get(j).getId() == mensajes.get(i).getId()) {
                                    mensajes.get(i).setEstadoAnterior(msgAR.get(j).getEstadoAnterior());
                                }
                            }
                            if (mensajes.get(i).getEstado() == 2 && mensajes.get(i).getEstadoAnterior() == 3) {
                                mensajes.get(i).setEstado(3);
                                mensajes.get(i).setEstadoAnterior(2);
                            }}}
                    // onPostExecute still runs after this return, and addOrModifyLine is MODIFY.
                    if(sePulso){  return null;}
                    // aqui comprobamos si es modificar linea o añadir linea
                    if(mensajes == null ){
                        mensajes = new ArrayList<>();
                    }
                    if(tickets1 == null ){
                        tickets1 = new ArrayList<>();
                    }
                    int posicion1 = -1;
                    int posicion2 = -1;
                    if (mensajes.size() != 0) {
                        // Only the ticket of the first line is checked, so every line in one ADD
                        // is taken to belong to that ticket.
                        posicion1 = getIndiceTicket(mensajes.get(0).getId_ticket()); //Posición del ticket al que corresponde esas lineas
                    }
                    boolean lineasDiferentes = false, lineaCoincidente = false;
                    // Keeps the quantity and id_lin_ticket of each line from before the update,
                    // because modificarLineaFiltors receives this snapshot.
                    ArrayList<Linea> lineasAnteriorRecarga = new ArrayList<>(); // cantidad e id_lin_ticket de las lineas que ya tiene el ticket
                    Utils.escribeLineaTxt( " INICIO DETECCION SI ES LINEA NUEVA O MODIFICACION");
                    if(posicion1 >= 0) {
                        for (int i = 0; i < tickets.get(posicion1).getLineas().size(); i++) {
                            Linea lineaAux = new Linea(0);
                            lineaAux.setCantidad(tickets.get(posicion1).getLineas().get(i).getCantidad());
                            lineaAux.setId_lin_ticket(tickets.get(posicion1).getLineas().get(i).getId_lin_ticket());
                            lineasAnteriorRecarga.add(lineaAux);
                        }

                    if (tickets != null && tickets.size() > 0) {
                        // lineasDiferentes becomes true only when a shown line and a received line
                        // share id_lin_ticket and id but differ in estado, cantidad or
                        // idGrupoCocina. Both loops stop at the first such pair. Any other pair
                        // resets the flag.
                        for (int j = 0; lineasDiferentes == false && j < tickets.get(posicion1).getLineas().size(); j++) {
                            for (int i2 = 0; lineasDiferentes == false && i2 < mensajes.size(); i2++) {

                                if (tickets.get(posicion1).getLineas().get(j).getId_lin_ticket() == mensajes.get(i2).getId_lin_ticket()) {
                                    if( tickets.get(posicion1).getLineas().get(j).getEstado() == mensajes.get(i2).getEstado()) {
                                        if(tickets.get(posicion1).getLineas().get(j).getCantidad().equals(mensajes.get(i2).getCantidad())) {
                                            if(tickets.get(posicion1).getLineas().get(j).getIdGrupoCocina()  == mensajes.get(i2).getIdGrupoCocina ()
                                                    || tickets.get(posicion1).getLineas().get(j).getId() !=  mensajes.get(i2).getId()) {
                                                lineasDiferentes = false;
                                            } else {
                                                addOrModifyLine = "MODIFY";
                                                lineasDiferentes = true;
                                            }
                                        } else if(tickets.get(posicion1).getLineas().get(j).getId()  != mensajes.get(i2).getId()) {
                                            lineasDiferentes = false;
                                        } else {
                                            addOrModifyLine = "MODIFY";
                                            lineasDiferentes = true;
                                        }
                                        // Records that a matching line was found with the same
                                        // estado. The continue skips the reset at the end of the
                                        // loop.
                                        lineaCoincidente = true;
                                        continue;
                                    }
                                    if(tickets.get(posicion1).getLineas().get(j).getId()  == mensajes.get(i2).getId()){
                                        addOrModifyLine = "MODIFY";
                                        lineasDiferentes = true;
                                        continue;
                                    }
                                }
                                lineasDiferentes = false;
                            }
                        }
                    }}
                    // La linea ya existe sin cambios: no se vuelve a pintar el ticket
                    if(lineasDiferentes==false && lineaCoincidente){ notificarEstado = false;}

                    Utils.escribeLineaTxt(" *FIN DETECCION SI ES LINEA NUEVA O MODIFICACION");


                    // Lines with estado 3 are dropped. posicion2 is looked up again because the
                    // first line may have been one of them.
                    ArrayList<Linea> lineasDesordenadasAuxSinServido = new ArrayList<>();
                    for (int i = 0; i < mensajes.size(); i++) {
                        if (mensajes.get(i).getEstado() != 3) { // se descartan las lineas servidas
                            lineasDesordenadasAuxSinServido.add(mensajes.get(i));
                        }

                    }
                    mensajes.clear(); // vaciar lineas para rellenar con solo activas
                    mensajes.addAll(lineasDesordenadasAuxSinServido);

                    if (mensajes.size()!= 0) {
                        posicion2 = getIndiceTicket(mensajes.get(0).getId_ticket()); //Posición del ticket al que corresponde esas lineas
                    }

                    Utils.escribeLineaTxt(" SE MODIFICA O AÑADE");
                    // Lines are changed in place only when the ticket is shown, it has at least as
                    // many lines as arrived, the broadcast carries no tickets, and a difference
                    // was found above.
                    if(( posicion2 >= 0 && tickets.get(posicion2).getLineas().size() >= mensajes.size()) && tickets1.isEmpty() && lineasDiferentes) {
                        //Comprueba las lineas
                        for (int i = 0; i < mensajes.size(); i++) {
                            int posicion = 0;
                            // posicion stays 0 when no snapshot line has the same id_lin_ticket.
                            // When several match, the last one wins.
                            for (int je = 0; je < lineasAnteriorRecarga.size(); je++) {
                                if (lineasAnteriorRecarga.get(je).getId_lin_ticket() == mensajes.get(i).getId_lin_ticket()){
                                    posicion = je;
                                }
                            }
                            Utils.escribeLineaTxt(" SE MODIFICA");
                            modificarLineaFiltors(posicion2, posicion, mensajes.get(i),lineasAnteriorRecarga);
                            addOrModifyLine = "MODIFY";
                        }
                    } else {
                        //Aqui se separan los ticket en tickets nuevos que se pueden añadir y los que ya existen
                        ArrayList<Ticket> ticketAuxliar = new ArrayList<>();
                        ArrayList<Ticket> ticketsTactilCopia = new ArrayList<>();
                        ticketsTactilCopia.addAll(tickets1);

                        int posicionTicketEncontrado = 0;
                        // Keeps only the tickets that are not in the list yet.
                        // posicionTicketEncontrado ends at the last ticket that was already there.
                        for(int i = 0; i < tickets1.size(); i++){ //Se revisan todos los tickets
                            boolean nuevo = true;
                            for(int j = 0; j < tickets.size(); j++){
                                if(tickets1.get(i).getId() == tickets.get(j).getId()){
                                    nuevo = false;
                                    posicionTicketEncontrado = j;
                                }
                            }
                            if(nuevo){
                                ticketAuxliar.add(tickets1.get(i));
                            }
                        }
                        tickets1.clear();
                        tickets1.addAll(ticketAuxliar);

                        if(mensajes.size() > 0 || tickets1.size() >0){ // Se añaden los tickets y lineas nuevos
                            Utils.escribeLineaTxt(" SE AÑADE");

                            // When the line is already shown unchanged, nothing is added and only
                            // the update dialog is closed.
                            if (notificarEstado)
                                receptorServer.add(mensajes, tickets1);
                            else {
                                if (progressDialog_actu != null) {
                                    progressDialog_actu.dismiss();
                                }
                            }

                        } else {
                            // This branch is reached only when every received ticket already
                            // exists. With a size of 1, posicionTicketEncontrado therefore points
                            // at that ticket. It is replaced by the received copy, keeping the
                            // current lines, only if its mesa is the same.
                            if (ticketsTactilCopia.size() == 1) {
                                //El ticket ya existe: se actualiza conservando sus lineas
                                if (ticketsTactilCopia.get(0).getMesa() == tickets.get(posicionTicketEncontrado).getMesa()) {
                                    ticketsTactilCopia.get(0).setLineas(tickets.get(posicionTicketEncontrado).getLineas());
                                    // The adapter is set on the copy before the copy goes into the
                                    // shared list.
                                    ticketsTactilCopia.get(0).setAdapter(context, dbHelper, HorizontalActivity.this);
                                    tickets.set(posicionTicketEncontrado, ticketsTactilCopia.get(0));
                                    addOrModifyLine = "MODIFY";
                                    Utils.escribeLineaTxt("CHANGED LINEA 2657");
                                }
                            } else {
                                Utils.escribeLineaTxt("SIN LINEAS SIN TICKETS OCULTO MENSAJE CARGANDO");
                                progressDialog.dismiss();
                                System.out.println("ACTU 9");
                                if (progressDialog_actu != null)
                                    progressDialog_actu.dismiss();
                            }
                        }
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
                Utils.escribeLineaTxt("TRY CATCH");
                progressDialog.dismiss();
                System.out.println("ACTU 10");
                if (progressDialog_actu != null)
                    progressDialog_actu.dismiss();
                Log.e("HORIZONTAL_ACTIVITY", "onReceive: Error en ADD: " + e.getLocalizedMessage(), e);

                //En caso de error, tambien se pone un timer para poder autorecuperarse despues de 5 segundos
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        HorizontalActivity.actualizando = false;
                    }
                }, 5000);
            }
            return null;
        }

    }

    // Evita que una excepción del RecyclerView al colocar los hijos cierre la app
    public class WrapContentLinearLayoutManager extends GridLayoutManager {
        public WrapContentLinearLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG", "meet a IOOBE in RecyclerView");
                }
            }

    }

}
