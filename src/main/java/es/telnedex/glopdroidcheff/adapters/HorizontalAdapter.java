/*
 * Shows each Ticket as a card with its table label, diner count, waiter, a running chronometer and
 * its own line list, and a tap offers a dialog for choosing a state for the whole ticket. Choosing
 * a state first checks for an active network, then runs the cambiarEstado task. That task walks
 * the ticket's lines off the UI thread, sets the new state, recomputes per-state times, colours
 * and alarm flags, saves each line and reports progress. When the task ends, the adapter removes
 * the ticket from the shared list if the active filters no longer show it, then redraws. The
 * context and preferences are only set in onCreateViewHolder, so binding and the task rely on a
 * holder having been created first.
 */
package es.telnedex.glopdroidcheff.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import es.telnedex.glopdroidcheff.CustomViews.MiListViewDisallow;
import es.telnedex.glopdroidcheff.Dialogos.DialogoEstados;
import es.telnedex.glopdroidcheff.HorizontalActivity;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.Utils;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {
    private static final String TAG = "HORIZONTAL_ADAPTER";
    /**
     * The caller's list itself is stored, not a copy, so removals made by cambiarEstado also
     * change the caller's list.
     */
    private List<Ticket> Tickets;
    /**
     * Stays null until the first onCreateViewHolder call; onBindViewHolder, the click handler and
     * the task all read it after that.
     */
    private SharedPreferences sp;
    private Context context;
    private HorizontalActivity activity;
    private DataBaseHelper dbHelper;

    public HorizontalAdapter(List<Ticket> Tickets, DataBaseHelper dbHelper, HorizontalActivity activity) {
        // Tickets.toString() runs before the assignment, so a null list throws here.
        Log.i(TAG, "HorizontalAdapter: Instanciado. Tickets:"+Tickets.toString());
        this.Tickets = Tickets;
        this.dbHelper = dbHelper;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ticket_cabecera_horizontal, parent, false);
        // Overwritten by each holder creation; every later dialog and task uses whichever context
        // was set last.
        context = parent.getContext();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        final Ticket ticket = Tickets.get(position);
        int mesa = ticket.getMesa();
        // Picks the card title in order. A table number above zero uses the mesa2 format with the
        // table name, so table 3 shows its formatted name. With no table, an empty name falls back
        // to a database lookup by rowid. Otherwise the ticket's own name is shown.
        holder.Alias.setText(String.valueOf(mesa > 0 ? String.format(context.getResources().getString(R.string.mesa2),ticket.getNombreMesa()) : ticket.getNombre().equals("") ? dbHelper.getMesaTicket(ticket.getRowid()) : ticket.getNombre()));
        // Four diners gives "PAX 4"; zero diners leaves the field empty instead of showing "PAX
        // 0".
        holder.Mesa.setText(String.valueOf(ticket.getComensales() != 0 ? String.format(Locale.getDefault(), "PAX %d",ticket.getComensales()) : ""));
        if (ticket.getCamarero() != null)
            holder.Camarero.setText(String.valueOf(ticket.getCamarero()));
        else
            holder.Camarero.setText(context.getResources().getString(R.string.ningun_camarero));
        // The base is on the SystemClock.elapsedRealtime timebase that Chronometer uses, so the
        // elapsed time shown comes from the ticket and is not reset by rebinding.
        holder.Cronometro.setBase(ticket.getBase());
        holder.Cronometro.start();
        // Each ticket owns the adapter for its lines, so a recycled holder simply swaps to the new
        // ticket's adapter.
        holder.lvLineas.setAdapter(ticket.getAdapter());
        holder.lockCobrado.setVisibility(ticket.isCobrado() ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored unless the saved "vistaActual" value is 0, which is also its
                // default.
                if(sp.getInt("vistaActual", 0) != 0)
                    return;
                int color = context.getResources().getColor(R.color.colorPrimaryGLOP);
                final DialogoEstados dgEstados = new DialogoEstados(context)
                        .setTitle("Ticket " + ticket.getId())
                        .setTitleColor(color)
                        .setDividerColor(color)
                        .setMessage(R.string.dialogo_estados);
                // The dialog is created before the listener is set, so every callback below can
                // cancel this same dialog.
                final AlertDialog alert = dgEstados.create();
                dgEstados.setOnEstadoSeleccionadoListener(new DialogoEstados.onEstadoSeleccionadoListener() {
                    @Override
                    public void onRecibido() {
                        boolean conectado = false;
                        // The same connectivity check is repeated in the receive, preparation,
                        // serve and served callbacks.
                        ConnectivityManager connec = dgEstados.getContext().getSystemService(ConnectivityManager.class);
                        NetworkInfo ni = connec.getActiveNetworkInfo();
                        // getActiveNetworkInfo can return null when there is no network; that case
                        // counts as disconnected.
                        if (ni != null && ni.isConnected()) {
                            System.out.println("Estoy conectado");
                            conectado = true;
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(dgEstados.getContext());
                            builder.setTitle("Error de red");
                            builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                            builder.setPositiveButton("Aceptar", null);
                            // This local alert is only the error dialog; the state dialog stays
                            // open so the user can retry after connecting.
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        if(conectado){
                            Log.d(TAG, "recibido");
                            // State code 0. The argument order ticket then dbHelper must match the
                            // casts at the start of doInBackground.
                            new cambiarEstado(context, 0).execute(ticket, dbHelper);
                            alert.cancel();
                        }
                    }

                    @Override
                    public void onPreparacion() {
                        boolean conectado = false;
                        ConnectivityManager connec = dgEstados.getContext().getSystemService(ConnectivityManager.class);
                        NetworkInfo ni = connec.getActiveNetworkInfo();
                        if (ni != null && ni.isConnected()) {
                            System.out.println("Estoy conectado");
                            conectado = true;
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(dgEstados.getContext());
                            builder.setTitle("Error de red");
                            builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                            builder.setPositiveButton("Aceptar", null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        if(conectado){
                            Log.d(TAG, "preparacion");
                            // State code 1, otherwise identical to the receive path.
                            new cambiarEstado(context, 1).execute(ticket, dbHelper);
                            alert.cancel();
                        }
                    }

                    @Override
                    public void onServir() {
                        boolean conectado = false;
                        ConnectivityManager connec = dgEstados.getContext().getSystemService(ConnectivityManager.class);
                        NetworkInfo ni = connec.getActiveNetworkInfo();
                        if (ni != null && ni.isConnected()) {
                            System.out.println("Estoy conectado");
                            conectado = true;
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(dgEstados.getContext());
                            builder.setTitle("Error de red");
                            builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                            builder.setPositiveButton("Aceptar", null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        if(conectado){
                            Log.d(TAG, "servir; filtro actual: "+activity.getFiltroActual());
                            // State code 2; onPostExecute compares this code against the
                            // activity's current filter.
                            new cambiarEstado(context, 2).execute(ticket, dbHelper);
                            alert.cancel();
                        }
                    }

                    @Override
                    public void onServido() {
                        boolean conectado = false;
                        ConnectivityManager connec = dgEstados.getContext().getSystemService(ConnectivityManager.class);
                        NetworkInfo ni = connec.getActiveNetworkInfo();
                        if (ni != null && ni.isConnected()) {
                            System.out.println("Estoy conectado");
                            conectado = true;
                        }
                        else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(dgEstados.getContext());
                            builder.setTitle("Error de red");
                            builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                            builder.setPositiveButton("Aceptar", null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        if(conectado){
                            Log.d(TAG, "servido");
                            // State code 3. In onPostExecute this is the only code that always
                            // removes the ticket from the list.
                            new cambiarEstado(context, 3).execute(ticket, dbHelper);
                            alert.cancel();
                        }
                    }

                    @Override
                    public void onCancelar() {
                        // Cancel changes nothing and needs no network check.
                        alert.cancel();
                    }
                });
                alert.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return Tickets.size();
    }

    /**
     * Caches the card's child views once per holder so binding does not repeat the lookups.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        Chronometer Cronometro;
        TextView Alias;
        TextView Mesa;
        TextView Camarero;
        MiListViewDisallow lvLineas;
        ImageView lockCobrado;

        MyViewHolder(View itemView) {
            super(itemView);
            this.Cronometro = itemView.findViewById(R.id.Temporizador);
            this.Mesa = itemView.findViewById(R.id.tvMesa);
            this.Alias = itemView.findViewById(R.id.group_name);
            this.Camarero = itemView.findViewById(R.id.tvCamarero);
            this.lvLineas = itemView.findViewById(R.id.ListViewDetalles);
            this.lockCobrado = itemView.findViewById(R.id.lock_cobrado);
        }
    }

    /**
     * Params must be exactly {Ticket, DataBaseHelper}. The estado field holds the target state,
     * one of 0 to 3 from the dialog callbacks.
     */
    class cambiarEstado extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Line count taken when work starts; used as the denominator of the progress message.
         */
        int registros;
        /**
         * 1-based index of the line being handled, published to the progress dialog.
         */
        int progreso;
        int estado;
        ProgressDialog progressDialog;
        Context context;
        Ticket ticket;
        DataBaseHelper dbHelper;


        public cambiarEstado(Context context, int estado) {
            this.context = context;
            this.estado = estado;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and shown on the UI thread before doInBackground starts; dismissed in
            // onPostExecute.
            progressDialog = ProgressDialog.show(context, "", "Cambiando estados", true);
            progreso = 0;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressDialog.dismiss();
            // For codes 0 to 2 the ticket stays listed when the current filter is 5, when it
            // equals the new state, or when "filtrosActivos" holds that state as a string. For
            // example, with filter 1, a change to 2 and a set of {"1"}, the ticket is removed.
            switch(estado){
                case 0:
                    if(activity.getFiltroActual() != 5 && activity.getFiltroActual() != 0 && !sp.getStringSet("filtrosActivos", new HashSet<String>(new ArrayList<String>())).contains(String.valueOf(0)))
                        Tickets.remove(ticket);
                    break;
                case 1:
                    if(activity.getFiltroActual() != 5 && activity.getFiltroActual() != 1 && !sp.getStringSet("filtrosActivos", new HashSet<String>(new ArrayList<String>())).contains(String.valueOf(1)))
                        Tickets.remove(ticket);
                    break;
                case 2:
                    if(activity.getFiltroActual() != 5 && activity.getFiltroActual() != 2 && !sp.getStringSet("filtrosActivos", new HashSet<String>(new ArrayList<String>())).contains(String.valueOf(2)))
                        Tickets.remove(ticket);
                    break;
                case 3:
                    // Going to the served state clears the ticket's timing and each line's timing
                    // before the ticket leaves the list.
                    ticket.tiempoNull();
                    for(int index = 0; index < ticket.getLineas().size(); index++){
                        ticket.getLineas().get(index).tiempoNull();
                    }
                    Tickets.remove(ticket);
                    // The database row is deleted only when the ticket is both fully served and
                    // charged; otherwise it stays stored and only leaves the screen.
                    if (dbHelper.comprobarTicketServido(Long.parseLong(String.valueOf(ticket.getRowid()))) && dbHelper.ticketCobrado(Long.parseLong(String.valueOf(ticket.getRowid()))))
                        dbHelper.eliminarTicket(Long.parseLong(String.valueOf(ticket.getRowid())));
                    break;
            }
            // Redraws the whole list, since a ticket may have been removed at any position.
            HorizontalAdapter.this.notifyDataSetChanged();

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is progreso, so the third of five lines shows "Cambiando estado 3/5".
            progressDialog.setMessage("Cambiando estado " + values[0] + "/" + registros);
        }


        @Override
        protected Boolean doInBackground(Object... params) {
            StringBuilder sb = new StringBuilder();
            boolean estadoServido = false;
            ticket = (Ticket) params[0];
            dbHelper = (DataBaseHelper) params[1];
            registros = ticket.getLineas().size();
            // With the "estado_servido" preference on and target state 2, a single line already
            // served sets estadoServido. That flag skips every state change below and the JSON
            // build.
            for(int i = 0 ; i< ticket.getLineas().size() ; i ++){
                if(sp.getBoolean("estado_servido",false)){
                    if(ticket.getLineas().get(i).getEstado()==Linea.ESTADO_SERVIDO&&estado==2){
                        estadoServido= true;
                    }
                }
            }
            for (int i = 0; i < ticket.getLineas().size(); i++) {
                progreso = i + 1;
                // zonaElegida is true when the line's print zones match the chosen zone filter, as
                // decided by Utils.contieneInt. A missing filter set gives false.
                boolean zonaElegida = sp.getStringSet("filtrosZonaImpresion", null) != null && Utils.contieneInt(sp.getStringSet("filtrosZonaImpresion", null),ticket.getLineas().get(i).getZonasImpresion());
                // A line counts as another zone only when showing other zones is enabled, that set
                // is non-empty and matches the line, and the line is not in a chosen zone. Such
                // lines keep their state and only advance progress.
                boolean esOtraZona = (sp.getBoolean("mostrar_pedidos_otras_zonas", false) && sp.getStringSet("filtrosOtrasZonaImpresion", null) != null && !sp.getStringSet("filtrosOtrasZonaImpresion", null).isEmpty() && Utils.contieneInt(sp.getStringSet("filtrosOtrasZonaImpresion", null),ticket.getLineas().get(i).getZonasImpresion()) && !zonaElegida);


                if (!esOtraZona){
                    // The old state is read before setEstado overwrites it, because the log, the
                    // difference and the loop bounds below all need it.
                    int ESTADO_ANTERIOR = ticket.getLineas().get(i).getEstado();
                    if (!estadoServido) {
                        ticket.getLineas().get(i).setEstadoAnterior(ESTADO_ANTERIOR);
                        ticket.getLineas().get(i).setEstado(estado);
                        // Any failure while writing the log is swallowed so it cannot stop the
                        // state change.
                        try{  Utils.escribeLineaTxt("Cambio de estado grupal desde la tablet: Estado anterior -"+ ticket.getLineas().get(i).getEstadoAnterior()+ " Estado actual -" + ticket.getLineas().get(i).getEstado() + "Mesa: " + ticket.getMesa() + " Ticket: " + ticket.getId() + " Linea: " + ticket.getLineas().get(i).getId_lin_ticket()+ " Producto: " +ticket.getLineas().get(i).getName());}catch(Exception ex){}
                        // The sign sets the branch. From 0 to 2 gives +2, a forward move; from 3
                        // to 1 gives -2, a backward move. Equal states give 0, so only progress is
                        // published.
                        int estados = estado - ESTADO_ANTERIOR;
                        Calendar c = Calendar.getInstance();
                        Date date = c.getTime();
                        long ahora = date.getTime();
                        //SI EL CAMBIO DE ESTADO ESTÁ COMPLETO /SUMA DE TIEMPO EN LOS DISTINTOS ESTADOS
                        if (estados > 0) {
                            long horaUltimoEstado;
                            try{
                                // If the last state's time cannot be read, the line is skipped.
                                // Its state is already set in memory, but it is not saved and no
                                // progress or delay is published for it.
                                horaUltimoEstado= ahora-Utils.getHoraUltimoEstado(ticket.getLineas().get(i));
                            } catch(Exception ex){
                                Log.e(TAG, "doInBackground: Error cambiando estado:"+ex.getLocalizedMessage(),ex );
                                continue;
                            }
                            // One pass for each state skipped over. Going from 0 to 3 runs y = 0,
                            // 1, 2, which stamps all three arrival times with the same date and
                            // the same elapsed value. A previous state of -1 is handled like 0.
                            for (int y = ESTADO_ANTERIOR; y < estado; y++) {

                                switch (y) {
                                    case -1:
                                    case 0:
                                        ticket.getLineas().get(i).setTiempoHoraLlegadaPreparacion(date);
                                        ticket.getLineas().get(i).setTiempoPreparacion(horaUltimoEstado);
                                        break;
                                    case 1:
                                        ticket.getLineas().get(i).setTiempoHoraLlegadaServir(date);
                                        ticket.getLineas().get(i).setTiempoServir(horaUltimoEstado);
                                        break;
                                    case 2:
                                        ticket.getLineas().get(i).setTiempoHoraLlegadaServido(date);
                                        ticket.getLineas().get(i).setTiempoServido(horaUltimoEstado);
                                        break;
                                }
                            }
                            // Restarts the line's chronometer at now, clears its alarm level and
                            // colour, then saves the line and re-registers its alarm.
                            ticket.getLineas().get(i).setBase(SystemClock.elapsedRealtime());
                            ticket.getLineas().get(i).setHaSonado(0);
                            ticket.getLineas().get(i).setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                            ticket.getLineas().get(i).updateDb(context);
                            Alarmas.addAlarm(context, ticket.getLineas().get(i));
                        }
                        // SI LA RESTA ES NEGATIVA, EL TICKET HA GIRADO ATRAS Y SE BORRA LA HORA DE LLEGADA DE LOS ESTADOS MUY CASCADA
                        else if (estados < 0) {
                            // Unlike the forward branch, no try surrounds this call.
                            long horaUltimoEstado = ahora - Utils.getHoraUltimoEstado(ticket.getLineas().get(i));
                            // Walks down from the old state to just above the new one. Going from
                            // 3 to 1 runs d = 3, 2, which clears the served and serve arrival
                            // times and stores the elapsed value as their back-crono.
                            for (int d = ESTADO_ANTERIOR; d > estado; d--) {
                                switch (d) {
                                    case 1:
                                        ticket.getLineas().get(i).setCronoPreparacionAtras(horaUltimoEstado);
                                        ticket.getLineas().get(i).setTiempoHoraLlegadaPreparacion(null);
                                        ticket.getLineas().get(i).setTiempoPreparacion(0);
                                        break;
                                    case 2:
                                        ticket.getLineas().get(i).setCronoServirAtras(horaUltimoEstado);
                                        ticket.getLineas().get(i).setTiempoHoraLlegadaServir(null);
                                        ticket.getLineas().get(i).setTiempoServir(0);
                                        break;
                                    case 3:
                                        ticket.getLineas().get(i).setCronoServidoAtras(horaUltimoEstado);
                                        ticket.getLineas().get(i).setTiempoHoraLlegadaServido(null);
                                        ticket.getLineas().get(i).setTiempoServido(0);
                                        break;


                                }
                            }
                            // getCrono reads the estadoAnterior set above to rebuild the
                            // chronometer base from the stored back-crono.
                            ticket.getLineas().get(i).setBase(getCrono(ticket.getLineas().get(i), dbHelper));
                            // Thresholds are in minutes and default to 4 and 10, times 60000 ms.
                            // An elapsed time of 7 minutes (420000 ms) is above 240000 and below
                            // 600000, so with alarms on the line gets the second colour and level
                            // 2. With alarms off, the colour and level are left as they were.
                            if (horaUltimoEstado > ((sp.getInt("primer_tiempo_ticket", 4)) * 60000)) {
                                if (sp.getBoolean("activar_alarmas", false)) {
                                    if (horaUltimoEstado > ((sp.getInt("segundo_tiempo_ticket", 10)) * 60000)) {
                                        ticket.getLineas().get(i).setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                        ticket.getLineas().get(i).setHaSonado(3);
                                    } else {
                                        ticket.getLineas().get(i).setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                        ticket.getLineas().get(i).setHaSonado(2);
                                    }
                                }

                            } else {
                                ticket.getLineas().get(i).setHaSonado(0);
                                ticket.getLineas().get(i).setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));

                            }
                            ticket.getLineas().get(i).updateDb(context);
                            Alarmas.addAlarm(context, ticket.getLineas().get(i));

                        }
                        // The 100 ms sleep after each changed line lets the progress dialog
                        // visibly step through the lines.
                        publishProgress(progreso);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    publishProgress(progreso);
                }
            }
            if (!estadoServido) {
                sb.append(ticket.getLineasCommaText());
                for (Linea l : ticket.getLineas()) {
                    if (l.getId_lin_ticket() != 0 && todoMenuServido(l.getId_lin_ticket())) {
                        // The list is wrapped in commas with spaces removed so only whole ids
                        // match. For "12, 15" this gives ",12,15,", which contains ",15," but not
                        // ",1,".
                        if(("," + ticket.getLineasCommaText().replace(" ", "") + ",").contains("," + l.getId_lin_ticket() + ","))
                            continue;
                        sb.append(",");
                        sb.append(l.getId_lin_ticket());
                    }
                }

                JSONObject json = new JSONObject();
                try {
                    // "impresion" is 1 only when direct printing and printing are both enabled and
                    // "impresion_estado" (default "2") equals the target state; otherwise it is 0.
                    json.accumulate("id_linea", sb)
                            .accumulate("impresion",sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado","2").equals(String.valueOf(estado)) && sp.getBoolean("activar_impresion", false) ? 1 : 0)
                            .accumulate("estado", ""+ estado)
                            .accumulate("accion", "cambio_estado");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Returns true on every path; onPostExecute does not depend on the value.
            return true;
        }

        // Decided by the last line of the ticket with the given id
        boolean todoMenuServido(int id_linea_padre){
            // Stays false when no line of the ticket carries the given id.
            boolean esServido = false;
            for(int z = 0 ; z < ticket.getLineas().size();z++){
                if(ticket.getLineas().get(z).getId_lin_ticket()==id_linea_padre){
                    esServido = ticket.getLineas().get(z).getEstado()==Linea.ESTADO_SERVIDO;
                }
            }
            return esServido;
        }


        /**
         * Returns a chronometer base that shows the time already spent in the state being returned
         * to. From previous state 2 with a back-crono of 90000, the base is now minus 90000, so
         * the chronometer reads 1:30. States -1, 0 and unlisted values give now, which reads zero.
         */
        private long getCrono(Linea linea, DataBaseHelper dbHelper) {
            long t = SystemClock.elapsedRealtime();
            switch (linea.getEstadoAnterior()){
                case -1:
                    break;
                case 0:
                    break;
                case 1:
                    t = SystemClock.elapsedRealtime() - linea.getCronoPreparacionAtras();
                    break;
                case 2:
                    t = SystemClock.elapsedRealtime() - linea.getCronoServirAtras();
                    break;
                case 3:
                    // Leaving the served state also clears the ticket's served flag in the
                    // database.
                    dbHelper.setTicketServido(linea.getId_ticket(), false);
                    t = SystemClock.elapsedRealtime() - linea.getCronoServidoAtras();
                    break;
            }
            return t;
        }


    }
}
