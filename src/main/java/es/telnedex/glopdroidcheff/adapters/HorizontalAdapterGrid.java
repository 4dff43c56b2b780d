/*
 * Shows kitchen tickets as cards in a RecyclerView and lets the cook move every line of a ticket
 * to a new state. onBindViewHolder builds each card's label from delivery, web-order, table and
 * turn data, and shows its timer, diners, waiter and the ticket's own line list. A tap in grid
 * mode opens a state dialog, which starts the inner cambiarEstado task. That task changes and
 * times the lines in the background, persists them, publishes a JSON message and may send a print
 * order. On the UI thread it then removes or refreshes the card according to the active filter.
 * onCreateViewHolder must run before onBindViewHolder, because it creates the handler that the
 * bind's refresh loop and the served callbacks use.
 */
package es.telnedex.glopdroidcheff.adapters;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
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
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;
import es.telnedex.glopdroidcheff.asincronas.ActualizarCronometros;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.EnviarOrdenV2;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.MQTTActivity;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RecyclerView.Adapter encargado de mostrar la lista de tickets/ordenes/pedidos en la activity {@link HorizontalActivity}
 */
public class HorizontalAdapterGrid extends RecyclerView.Adapter {
    private static final String TAG = "HORIZONTAL_ADAPTER";

    /**
     * Set to true only when a posted refresh first runs. Every bind that happens before that posts
     * its own repeating refresh.
     */
    boolean notifylanzado = false;
    /**
     * Host screen. It supplies the current filter, article notifications, the finishing check and
     * runOnUiThread for the state task.
     */
    private HorizontalActivity activity;

    private Context context;

    /**
     * Tickets on screen. cambiarEstado removes entries from this same list object, so the list
     * given to the constructor or to setTickets is changed in place.
     */
    private List<Ticket> Tickets;

    /**
     * Passed to handler.removeCallbacks when a ticket ends up fully served.
     */
    private ActualizarCronometros actualizarCronometros;
    /**
     * Default preferences, read for font sizes, view mode, filters, alarm thresholds and printing
     * options.
     */
    private SharedPreferences sp;
    /**
     * Replaced by a new Handler in every onCreateViewHolder call, so it always refers to the most
     * recently created one.
     */
    private Handler handler;
    private DataBaseHelper dbHelper;

    /**
     * Swaps the list reference only. Nothing is notified here, so the caller must trigger a
     * refresh.
     */
    public void setTickets(List<Ticket> tickets) {
        Tickets = tickets;
    }

    public List<Ticket> getTickets() {
        return Tickets;
    }

    /**
     * The list is logged through toString(), so a null list fails right away. The activity also
     * serves as the context for preferences and resources.
     */
    public HorizontalAdapterGrid(List<Ticket> Tickets, DataBaseHelper dbHelper, HorizontalActivity activity) {
        Log.i(TAG, "HorizontalAdapter: Instanciado. Tickets:" + Tickets.toString());
        this.Tickets = Tickets;
        this.dbHelper = dbHelper;
        this.activity = activity;
        context = activity;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView
                notas,
                Camarero,
                Mesa,
                Alias
                ;

        Chronometer Cronometro;
        MiListViewDisallow lvLineas;
        Boolean activo;

        ImageView lockCobrado;

        /**
         * Finds the card's views and sizes their text from preferences once, when the holder is
         * created. Recycled holders keep these sizes.
         */
        public MyViewHolder(View view) {
            super(view);


            Cronometro = view.findViewById(R.id.Temporizador);


            // Whole minutes since the chronometer's base, using integer division by 60000. For
            // example, a base 150000 ms in the past gives 2.
            long minutos = (SystemClock.elapsedRealtime() - Cronometro.getBase()) / 60000;
            String formato = String.format(Locale.getDefault(),
                    "%d min.", minutos);
            Cronometro.setFormat(formato);


            Mesa = view.findViewById(R.id.tvMesa);
            Alias = view.findViewById(R.id.group_name);
            notas = view.findViewById(R.id.tvNotas);

            Camarero = view.findViewById(R.id.tvCamarero);


            // Large text uses preference tamanyo_letra_ticket (default 30 sp) for the timer and
            // the label. Small text uses tamanyo_letra_ticket_notas (default 15 sp) for diners,
            // notes and waiter.
            Cronometro.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_ticket", 30));
            Mesa.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_ticket_notas", 15));
            Alias.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_ticket", 30));
            notas.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_ticket_notas", 15));
            Camarero.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_ticket_notas", 15));

            lvLineas = view.findViewById(R.id.ListViewDetalles);
            lvLineas.setDrawingCacheEnabled(true);
            lvLineas.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
            lockCobrado = view.findViewById(R.id.lock_cobrado);

            // Only set here. No code shown reads it.
            activo = false;


        }
    }

    /**
     * Inflates one ticket card. A new Handler is created on each call and replaces the
     * adapter-wide field.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.ticket_cabecera_horizontal, parent, false);

        MyViewHolder viewHolder1 = new MyViewHolder(itemView);

        handler = new Handler();
        return viewHolder1;
    }

    /**
     * Uses the ticket's id as the RecyclerView item id.
     */
    @Override
    public long getItemId(int position) {
        return Tickets.get(position).getId();
    }


    /**
     * Fills a recycled card. Every view is set again on each bind, so no text or visibility may
     * carry over from the ticket the holder showed before.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder myViewHolder = (MyViewHolder) holder;
        final Ticket ticket = Tickets.get(position);


        // Delivery label is the salon name for the ticket's table plus its reference; ECOM
        // installations add "WEB". The ticket alias goes to the notes field.
        if (ticket.isDelivery()) {
            if (ticket.getInstalacion().equalsIgnoreCase("ECOM")) {
                myViewHolder.Alias.setText(dbHelper.getNombreSalonPorIDMesa(ticket.getMesa()) + ": Ref. " + ticket.getReferencia() + " " + "WEB");
                myViewHolder.notas.setVisibility(View.VISIBLE);
                myViewHolder.notas.setText(ticket.getAlias());

            } else {
                myViewHolder.Alias.setText(dbHelper.getNombreSalonPorIDMesa(ticket.getMesa()) + ": Ref. " + ticket.getReferencia());
                myViewHolder.notas.setVisibility(View.VISIBLE);
                myViewHolder.notas.setText(ticket.getAlias());
            }
        } else {

            // Non-delivery cards start with empty, hidden notes, so notes from a previously bound
            // ticket do not stay visible.
            myViewHolder.notas.setText("");


            myViewHolder.notas.setVisibility(View.GONE);

            // A null installation uses the same table/name logic as a non-ECOM installation.
            if (ticket.getInstalacion() !=  null) {
                if (ticket.getInstalacion().equalsIgnoreCase("ECOM")) {
                    // An ECOM ticket with a table name shows that name, possibly reformatted
                    // below.
                    if (ticket.getNombreMesa() != null && (!ticket.getNombreMesa().equals(""))) {
                        myViewHolder.Alias.setText(ticket.getNombreMesa());


                        // Bar names get a suffix from getNumWeb: 1 adds " RECOGER", 2 adds "
                        // DOMICILIO", and any other value adds nothing.
                        if (myViewHolder.Alias.getText().toString().contains("Barra")) {
                            if (ticket.getNumWeb() == 1) {
                                myViewHolder.Alias.setText(myViewHolder.Alias.getText() + " RECOGER");
                            } else if (ticket.getNumWeb() == 2) {
                                myViewHolder.Alias.setText(myViewHolder.Alias.getText() + " DOMICILIO");
                            }
                        } else {
                            // A real table (mesa not 0) replaces the raw name with the
                            // R.string.mesa2 format. With mesa 0 the raw name stays.
                            if (ticket.getMesa() != 0) {//Sale una mesa
                                String texto = String.format(context.getString(R.string.mesa2), ticket.getNombreMesa());
                                myViewHolder.Alias.setText(texto);
                            }
                        }
                    } else {
                        // Without a table name, a positive address code shows the salon/reference
                        // "WEB" label. Otherwise the label is built from the ticket id.
                        if (ticket.getCodDireccion() > 0) {
                            myViewHolder.Alias.setText(dbHelper.getNombreSalonPorIDMesa(ticket.getMesa()) + ": Ref. " + ticket.getReferencia() + " " + "WEB");
                        } else {
                            StringBuilder sb = new StringBuilder("Barra");
                            // Keeps at most the last two digits of the id. Id 1234 gives
                            // "Barra-34" and id 7 gives "Barra-7".
                            myViewHolder.Alias.setText(sb.append("-").append(String.valueOf(ticket.getId()).substring(Math.max(0, String.valueOf(ticket.getId()).length() - 2))));
                            if (ticket.getNumWeb() == 1) {
                                myViewHolder.Alias.setText(myViewHolder.Alias.getText() + " RECOGER");
                            } else if (ticket.getNumWeb() == 2) {
                                myViewHolder.Alias.setText(myViewHolder.Alias.getText() + " DOMICILIO");
                            }

                        }
                    }
                } else {
                    // Tables above 0 use the mesa2 format. Otherwise the ticket name is shown, or,
                    // when that name is empty, whatever dbHelper.getMesaTicket returns for the id.
                    String cadena;
                    cadena = (ticket.getMesa() > 0) ?
                            String.format(context.getResources().getString(R.string.mesa2), ticket.getNombreMesa()) :
                            String.valueOf((ticket.getNombre().equals("")) ?
                                    dbHelper.getMesaTicket(ticket.getId()) : ticket.getNombre());
                    myViewHolder.Alias.setText(cadena);
                }
            } else {
                String cadena;
                cadena = (ticket.getMesa() > 0) ?
                        String.format(context.getResources().getString(R.string.mesa2), ticket.getNombreMesa()) :
                        String.valueOf((ticket.getNombre().equals("")) ?
                                dbHelper.getMesaTicket(ticket.getId()) : ticket.getNombre());
                myViewHolder.Alias.setText(cadena);
            }

        }

        // Applies to every ticket, delivery included. Notes are hidden when the alias is empty or
        // the label contains "Barra". Otherwise they are shown only if the alias does not start
        // with '-', end with '-' or have '-' at its middle index. For "AB-CD", x is 2, charAt(2)
        // is '-', so the visibility set earlier is left unchanged.
        if (ticket.getAlias().equals("") ||
                myViewHolder.Alias.getText().toString().contains("Barra"))
            myViewHolder.notas.setVisibility(View.GONE);
        else {
            int x = ticket.getAlias().length() / 2;
            if (!ticket.getAlias().startsWith("-")) {
                if (!(ticket.getAlias().charAt(x) == '-') && !ticket.getAlias().endsWith("-")) {
                    myViewHolder.notas.setVisibility(View.VISIBLE);
                    myViewHolder.notas.setText(ticket.getAlias());
                }
            }
        }
        // Turn mode appends a turn code. A num_ecom longer than 2 gives " P" plus its last two
        // characters ("1057" gives " P57"). Otherwise the code is " ST: " plus the last two id
        // digits, a space and num_ecom (id 345 with "7" gives " ST: 45 7").
        if (sp.getBoolean("activar_su_turno", false)) {
            String id_ticket = "" + ticket.getId();
            if (ticket.getNum_ecom().length() > 2) {
                myViewHolder.Alias.setText(myViewHolder.Alias.getText() + " P" + ticket.getNum_ecom().substring(ticket.getNum_ecom().length() - 2));
            } else
                myViewHolder.Alias.setText(myViewHolder.Alias.getText() + " ST: " + id_ticket.substring(Math.max(0, id_ticket.length() - 2)) + " " + ticket.getNum_ecom());
        }
        // The middle field shows the waiter for deliveries. For other tickets it shows "PAX n"
        // when there are diners, and stays empty for 0 so a recycled card loses its old value.
        if (ticket.isDelivery()) {
            myViewHolder.Mesa.setText(ticket.getCamarero());
        } else {
            String cadena = "";
            cadena = (ticket.getComensales() != 0) ?
                    String.format(Locale.getDefault(),
                            "PAX %d", ticket.getComensales()) : "";
            myViewHolder.Mesa.setText(cadena);
        }

        // Deliveries show their preparation time here. Other tickets show the waiter, or the "no
        // waiter" string when it is null.
        if (ticket.isDelivery()) {
            myViewHolder.Camarero.setText(ticket.getFechaPreparacion());
        } else if (ticket.getCamarero() != null) {

            myViewHolder.Camarero.setText(ticket.getCamarero());

        } else {

            myViewHolder.Camarero.setText(context.getResources().getString(R.string.ningun_camarero));
        }
        // True only if every line is in ESTADO_SERVIDO. A ticket with no lines counts as served.
        boolean ticketServido;

        ticketServido = true;

        for (int i = 0; i < ticket.getLineas().size(); i++) {
            if (!(ticket.getLineas().get(i).getEstado() == Linea.ESTADO_SERVIDO)) {//hay lineas sin servir.
                ticketServido = false;
            }
        }
        // The first bind of a fully served ticket without a base stamps the base as now and
        // persists it. It also drops the refresh callbacks registered under actualizarCronometros.
        if (ticket.getBase() == 0 && ticketServido) {
            myViewHolder.Cronometro.setBase(SystemClock.elapsedRealtime());
            ticket.setBase(SystemClock.elapsedRealtime());
            ticket.updateDB(context);
            System.out.println("HE PARADO EL CONTADOR DEL TICKET Y NO DEBERIA");
            handler.removeCallbacks(actualizarCronometros);
        } else {
            // A missing base is set to now, so the elapsed time starts from this bind.
            if (ticket.getBase() == 0) {
                ticket.setBase(SystemClock.elapsedRealtime());
            }
            // Minutes since the base using integer division. A base 300000 ms back shows "5 min.".
            long minutos = (System.currentTimeMillis() - ticket.getBase()) / 60000;
            String formato = String.format(Locale.getDefault(),
                    "%d min.", minutos);
            myViewHolder.Cronometro.setText(formato);
            ticket.updateDB(context);
            ticket.tiempoCronometro();
        }


        //asignar el adapter a la lista que lleva dentro Cada ticket.
        myViewHolder.lvLineas.setAdapter(ticket.getAdapter());
        // The ticket keeps this holder's list view. Holders are recycled, so the same view can
        // later be handed to another ticket.
        ticket.setListView(myViewHolder.lvLineas);


        // The lock icon appears only for tickets already paid.
        myViewHolder.lockCobrado.setVisibility(ticket.isCobrado() ? View.VISIBLE : View.GONE);

        // A tap opens the state dialog titled with the ticket id. Any vistaActual value other than
        // 0 ignores the tap.
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sp.getInt("vistaActual", 0) != 0) return;//si no estoy en la vista grid, no permito el cambio de estado.
                int color = context.getResources().getColor(R.color.colorPrimaryGLOP);
                final DialogoEstados dgEstados = new DialogoEstados(context)
                        .setTitle("Ticket " + ticket.getId())
                        .setTitleColor(color)
                        .setDividerColor(color)
                        .setMessage(R.string.dialogo_estados);
                final AlertDialog alert = dgEstados.create();
                // Each state callback first checks for an active, connected network. Without one
                // it shows an error and leaves the state dialog open. With one it starts
                // cambiarEstado with that state's code and closes the dialog.
                dgEstados.setOnEstadoSeleccionadoListener(new DialogoEstados.onEstadoSeleccionadoListener() {
                    @Override
                    public void onRecibido() {
                        // Uses getSystemService(Class), which needs API level 23 or later. A null
                        // NetworkInfo counts as disconnected.
                        NetworkInfo info = dgEstados.getContext().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                        boolean conectado;
                        if (info != null && info.isConnected()) {
                            System.out.println("Estoy conectado");
                            conectado = true;
                        } else {
                            //No hay conexion a internet en este momento
                            conectado = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(dgEstados.getContext());
                            builder.setTitle("Error de red");
                            builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                            builder.setPositiveButton("Aceptar", null);
                            builder.create().show();
                        }
                        if (conectado) {
                            Log.d(TAG, "recibido");
                            // Code 0 moves the ticket's lines to received.
                            new cambiarEstado(context, 0).execute(ticket, dbHelper);
                            alert.cancel();
                        }
                    }

                    @Override
                    public void onPreparacion() {
                        NetworkInfo info = dgEstados.getContext().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                        boolean conectado;
                        if (info != null && info.isConnected()) {
                            System.out.println("Estoy conectado");
                            conectado = true;
                        } else {
                            conectado = false;
                            //No hay conexion a internet en este momento
                            AlertDialog.Builder builder = new AlertDialog.Builder(dgEstados.getContext());
                            builder.setTitle("Error de red");
                            builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                            builder.setPositiveButton("Aceptar", null);
                            builder.create().show();
                        }
                        if (conectado) {
                            Log.d(TAG, "preparacion");
                            // Code 1 moves the lines to preparation.
                            new cambiarEstado(context, 1).execute(ticket, dbHelper);
                            alert.cancel();
                        }
                    }

                    @Override
                    public void onServir() {
                        NetworkInfo info = dgEstados.getContext().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                        boolean conectado;
                        if (info != null && info.isConnected()) {
                            System.out.println("Estoy conectado");
                            conectado = true;
                        } else {
                            //No hay conexion a internet en este momento
                            conectado = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(dgEstados.getContext());
                            builder.setTitle("Error de red");
                            builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                            builder.setPositiveButton("Aceptar", null);
                            builder.create().show();
                        }
                        if (conectado) {
                            Log.d(TAG, "servir; filtro actual: " + activity.getFiltroActual());
                            // Code 2 moves the lines to the "to serve" state.
                            new cambiarEstado(context, 2).execute(ticket, dbHelper);
                            alert.cancel();
                        }
                    }

                    @Override
                    public void onServido() {
                        NetworkInfo info = dgEstados.getContext().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                        boolean conectado;
                        if (info != null && info.isConnected()) {
                            System.out.println("Estoy conectado");
                            conectado = true;
                        } else {
                            //No hay conexion a internet en este momento
                            conectado = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(dgEstados.getContext());
                            builder.setTitle("Error de red");
                            builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                            builder.setPositiveButton("Aceptar", null);
                            builder.create().show();
                        }
                        if (conectado) {
                            Log.d(TAG, "servido");
                            // Code 3 marks the lines served. This path also removes the refresh
                            // callbacks registered under actualizarCronometros.
                            new cambiarEstado(context, 3).execute(ticket, dbHelper);
                            handler.removeCallbacks(actualizarCronometros);
                            alert.cancel();
                        }
                    }

                    @Override
                    public void onCancelar() {
                        // Closes the dialog without any state change.
                        alert.cancel();
                    }
                });
                alert.show();
            }
        });


        // Replaces the minute text set above with the timer text the ticket keeps itself.
        myViewHolder.Cronometro.setText(ticket.getTiempoCronometro());

        if (!notifylanzado) {

            // Starts a refresh loop on the handler. Each run rebinds every card through
            // notifyDataSetChanged, which updates the minutes, and reposts itself 60000 ms later
            // until the activity is finishing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) return;
                    HorizontalAdapterGrid.this.notifyDataSetChanged();
                    notifylanzado = true;
                    handler.postDelayed(this, 1000 * 60);
                }

            });
        }
    }

    /**
     * Background state change for all lines of one ticket. execute takes the Ticket at index 0 and
     * the DataBaseHelper at index 1. As an inner class it also reads the adapter's preferences,
     * ticket list and activity.
     */
    class cambiarEstado extends AsyncTask<Object, Integer, Boolean> {
        Context context;
        ProgressDialog progressDialog;
        DataBaseHelper dbHelper;
        Ticket ticket;
        int progreso, registros;
        int estado;


        /**
         * @param context Context visual
         * @param estado  0=recibido 1=preparacion 2=servir 3=servido
         */
        public cambiarEstado(Context context, int estado) {
            this.context = context;
            this.estado = estado;
        }

        /**
         * Shows a blocking progress dialog. Any exception here is swallowed and leaves
         * progressDialog null; later uses are wrapped in try blocks that tolerate this.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog = ProgressDialog.show(context, "", "Cambiando estados", true);
                progreso = 0;
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            boolean conectado;
            // With aviso_deconexion on, the loop keeps spinning until MQTTActivity.haConectado
            // becomes true (connected) or MQTTActivity.intentos reaches 2 (not connected). Nothing
            // inside the loop changes either value.
            if (sp.getBoolean("aviso_deconexion", false)) {
                conectado = true;
                while (!MQTTActivity.haConectado && conectado) {
                    if (MQTTActivity.intentos >= 2) {
                        conectado = false;
                    }
                }
            } else {
                conectado = true;
            }

            // On connection failure the user gets a dialog that cannot be dismissed. Pressing
            // accept schedules SplashActivity2 100 ms later through AlarmManager and ends the
            // process, which restarts the app.
            if (!conectado) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setCancelable(false);
                        alertDialogBuilder
                                .setMessage("No se ha podido conectar con Glop. Pulse aceptar para reiniciar el sistema. Tenga en cuenta que puede que los ultimos cambios de estado realizados no se vean reflejados.")
                                .setTitle("ERROR DE CONEXION")
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(activity, SplashActivity2.class);
                                        // FLAG_CANCEL_CURRENT with fixed request code 123456
                                        // replaces any pending restart intent before the new one
                                        // is scheduled.
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        System.exit(0);
                                    }
                                }).show();
                    }
                });
            }

            // Finds the ticket's position by id before any removal, because removing shifts later
            // positions. The last match wins, and -1 means the ticket is not in the list.
            int posicionTicket = -1;
            boolean borrarTicket = false;
            for (int x = 0; x < Tickets.size(); x++) {
                if (ticket.getId() == Tickets.get(x).getId()) {
                    posicionTicket = x;
                }
            }
            //Comprobacion de si hay que cambiar de filtro o borrar un ticket
            switch (estado) {
                case 0:
                    if (activity.getFiltroActual() == 5 || activity.getFiltroActual() == 0 ||
                            sp.getStringSet("filtrosActivos",
                                    new HashSet<>(new ArrayList<>())).contains(String.valueOf(0))) {
                        //no elimino, me quedo en el mismo filtro
                    } else {
                        Tickets.remove(ticket);
                        borrarTicket = true;
                    }
                    break;
                case 1:
                    if (activity.getFiltroActual() == 5 || activity.getFiltroActual() == 1 ||
                            sp.getStringSet("filtrosActivos",
                                    new HashSet<>(new ArrayList<>())).contains(String.valueOf(1))) {
                        //no elimino, me quedo en el mismo filtro
                    } else {
                        Tickets.remove(ticket);
                        borrarTicket = true;
                    }
                    break;
                case 2:
                    if (activity.getFiltroActual() == 5 || activity.getFiltroActual() == 2 ||
                            sp.getStringSet("filtrosActivos", new HashSet<>(new ArrayList<>())).contains(String.valueOf(2))) {
                        //no elimino, me quedo en el mismo filtro
                    } else {
                        Tickets.remove(ticket);
                        borrarTicket = true;
                    }
                    break;
                // Served tickets always leave the list and have their ticket and line timers
                // cleared.
                case 3:
                    borrarTicket = true;
                    ticket.tiempoNull();
                    for (int i = 0; i < ticket.getLineas().size(); i++) {
                        ticket.getLineas().get(i).tiempoNull();
                    }
                    Tickets.remove(ticket);
                    // The local database row is deleted only when the database reports the ticket
                    // both served and paid. The id is converted to long through its string form.
                    if (dbHelper.comprobarTicketServido(Long.parseLong("" + ticket.getId()))) {//El ticket esta servido
                        if (dbHelper.ticketCobrado(Long.parseLong("" + ticket.getId()))) {
                            //Borramos el ticket
                            dbHelper.eliminarTicket(Long.parseLong("" + ticket.getId()));
                        }
                    }
                    break;
            }

            // Animates the one affected card: a removal if it left the list, a change if it
            // stayed. Nothing happens when it was not found.
            if(posicionTicket >= 0){
                if(borrarTicket) notifyItemRemoved(posicionTicket);
                else notifyItemChanged(posicionTicket);
            }

            boolean actualizarHorario = Utils.esPedroPorto;


            // With mostrar_total_articulos on, every ticket sharing an article with the changed
            // ticket is refreshed. activity.notificar is also told the first shared article id;
            // enc stops scanning that ticket after the first match.
            if (sp.getBoolean("mostrar_total_articulos", false)) {
                for (int i = 0; i < Tickets.size(); i++) {//recorremos los tickets
                    boolean enc = false;
                    for (int j = 0; j < Tickets.get(i).getLineas().size() && !enc; j++) {//recorremos las lineas de los tickets
                        for (int k = 0; k < ticket.getLineas().size(); k++) {//recorremos las lineas del ticket a cambiar estado.
                            if (Tickets.get(i).getLineas().get(j).getIdArticulo() == ticket.getLineas().get(k).getIdArticulo()) {
                                notifyItemChanged(i);
                                activity.notificar(ticket.getLineas().get(k).getIdArticulo());
                                enc = true;
                                break;
                            }
                        }
                    }
                }
            }
            // A full rebind follows the targeted notifications, so every card reflects the new
            // line states.
            notifyDataSetChanged();
            try {
                progressDialog.dismiss();
            } catch (Exception e) {

            }


        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {
                progressDialog.setMessage("Cambiando estado " + values[0] + "/" + registros);
            } catch (Exception e) {

            }
        }

        /**
         * Runs on a worker thread and changes the ticket's Linea objects in place, the same
         * objects the cards display. It collects the ids of changed lines, persists each line and
         * re-arms its alarm, then sends one state-change message.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Utils.escribeLineaTxt("INICIO CAMBIO ESTADO DESDE CABECERA");
            ticket = (Ticket) params[0];
            dbHelper = (DataBaseHelper) params[1];


            // cadenaIDs holds the comma-separated ids of the lines that were handled.
            // cadenaCantidades holds their quantities in the same order.
            StringBuilder cadenaIDs = new StringBuilder();
            StringBuilder cadenaCantidades = new StringBuilder();
            //cambio el estado de todas las lineas que cumplan con el filtro de la zona.
            Utils.escribeLineaTxt(" INICIO COMPROBACION FILTROS");
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            registros = ticket.getLineas().size();
            // With estado_servido on, asking for code 2 while any line is already served sets this
            // flag. The whole ticket then keeps its states and nothing is sent.
            boolean no_cambiar_estado = false;
            for (int x = 0; x < ticket.getLineas().size(); x++) {
                if (sp.getBoolean("estado_servido", false)) {
                    if (ticket.getLineas().get(x).getEstado() == Linea.ESTADO_SERVIDO) {
                        if (estado == 2) {
                            no_cambiar_estado = true;
                        }
                    }

                }
            }
            // progreso counts every line, skipped or not, so progress always reaches registros.
            for (int i = 0; i < ticket.getLineas().size(); i++) {
                progreso = i + 1;
                boolean linea_cumple_filtro = false;
                // A line matches the zone filter when filtrosZonaImpresion contains any of its
                // print zones. With that preference missing it never matches.
                if (sp.getStringSet("filtrosZonaImpresion", null) != null) {
                    linea_cumple_filtro = (Utils.contieneInt(sp.getStringSet("filtrosZonaImpresion", null), ticket.getLineas().get(i).getZonasImpresion()));
                }
                // The first and second branches both skip lines with only a progress update.
                // Together they skip any line whose zones are in a non-empty
                // filtrosOtrasZonaImpresion while mostrar_pedidos_otras_zonas is on, even one that
                // also matches the own-zone filter.
                boolean no_coincide_zona_impresion = (sp.getBoolean("mostrar_pedidos_otras_zonas", false)
                        && sp.getStringSet("filtrosOtrasZonaImpresion", null) != null &&
                        !sp.getStringSet("filtrosOtrasZonaImpresion", null).isEmpty() && Utils.contieneInt(sp.getStringSet("filtrosOtrasZonaImpresion", null), ticket.getLineas().get(i).getZonasImpresion())) && !linea_cumple_filtro;
                if (no_coincide_zona_impresion) {
                    publishProgress(progreso);
                } else if (sp.getBoolean("mostrar_pedidos_otras_zonas", false) && sp.getStringSet("filtrosOtrasZonaImpresion", null) != null &&
                        !sp.getStringSet("filtrosOtrasZonaImpresion", null).isEmpty() && Utils.contieneInt(sp.getStringSet("filtrosOtrasZonaImpresion", null), ticket.getLineas().get(i).getZonasImpresion())) {
                    publishProgress(progreso);
                } else {
                    // A separator is added to both strings except before the first id.
                    if (!cadenaIDs.toString().equals("")) {
                        cadenaIDs.append(',');
                        cadenaCantidades.append(',');
                    }
                    cadenaIDs.append(ticket.getLineas().get(i).getId());
                    // Whole quantities lose ".0", so 2.0 becomes "2", while 2.5 stays "2.5".
                    cadenaCantidades.append(String.valueOf(ticket.getLineas().get(i).getCantidad()).endsWith(".0") ? String.valueOf(ticket.getLineas().get(i).getCantidad()).replace(".0", "") : String.valueOf(ticket.getLineas().get(i).getCantidad()));

                    // The previous state is stored on the line before it is overwritten. getCrono
                    // relies on it when a state is reverted.
                    int estadoAnterior = ticket.getLineas().get(i).getEstado();
                    if(!no_cambiar_estado){
                        ticket.getLineas().get(i).setEstadoAnterior(estadoAnterior);
                        ticket.getLineas().get(i).setEstado(estado);
                        try {
                            Utils.escribeLineaTxt("Cambio de estado grupal desde la tablet: Estado anterior -" + ticket.getLineas().get(i).getEstadoAnterior() + " Estado actual -" + ticket.getLineas().get(i).getEstado() + "Mesa: " + ticket.getMesa() + " Ticket: " + ticket.getId() + " Linea: " + ticket.getLineas().get(i).getId_lin_ticket() + " Producto: " + ticket.getLineas().get(i).getName());
                        } catch (Exception e) {
                        }

                        // A positive difference means the state advanced, a negative one means it
                        // went back, and zero leaves the timing untouched.
                        int diferencia = estado - estadoAnterior;
                        Date c = Calendar.getInstance().getTime();

                        long horaActualEnMillis = c.getTime();


                        long timeEstadoAnterior;

                        long crono_atras;
                        // The elapsed time since the line's last state comes from
                        // Utils.getHoraUltimoEstado. If that throws, the line keeps its new state
                        // and stays in cadenaIDs, but its timing, persistence, alarm, progress and
                        // pause are skipped.
                        if (diferencia > 0) {//Hemos avanzado el estado
                            try{
                                timeEstadoAnterior = horaActualEnMillis - Utils.getHoraUltimoEstado(ticket.getLineas().get(i));
                            }catch(Exception e){
                                Log.e(TAG, "doInBackground: Error cambiando estado:"+e.getLocalizedMessage(), e );
                                continue;
                            }

                            // Every state passed on the way gets this arrival time and duration.
                            // Moving from 0 to 2 runs x=0 (preparation fields) and x=1 (serve
                            // fields). State -1 is treated like 0.
                            for (int x = estadoAnterior; x < estado; x++) {
                                switch (x) {
                                    case 2:
                                        ticket.getLineas().get(i).setTiempoHoraLlegadaServido(c);
                                        ticket.getLineas().get(i).setTiempoServido(timeEstadoAnterior);
                                        break;
                                    case 1:
                                        ticket.getLineas().get(i).setTiempoHoraLlegadaServir(c);
                                        ticket.getLineas().get(i).setTiempoServir(timeEstadoAnterior);
                                        break;
                                    case -1:
                                    case 0:
                                        ticket.getLineas().get(i).setTiempoHoraLlegadaPreparacion(c);
                                        ticket.getLineas().get(i).setTiempoPreparacion(timeEstadoAnterior);
                                        break;
                                }
                            }
                            // After advancing, the line's timer restarts from now. Its alarm level
                            // and color go back to the first level, and the line is saved and its
                            // alarm re-added.
                            ticket.getLineas().get(i).setBase(SystemClock.elapsedRealtime());
                            ticket.getLineas().get(i).setHaSonado(0);
                            ticket.getLineas().get(i).setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                            ticket.getLineas().get(i).updateDb(context);
                            Alarmas.addAlarm(context, ticket.getLineas().get(i));
                        } else {
                            if (diferencia < 0) {//hemos retrocedido el estado
                                timeEstadoAnterior = horaActualEnMillis - Utils.getHoraUltimoEstado(ticket.getLineas().get(i));

                                // Each state left behind keeps the elapsed time in its "atras"
                                // field and loses its arrival time and duration. Going back from 3
                                // to 1 runs x=3 (served fields) and x=2 (serve fields).
                                for (int x = estadoAnterior; x > estado; x--) {
                                    switch (x) {
                                        case 3:
                                            crono_atras = timeEstadoAnterior;
                                            ticket.getLineas().get(i).setCronoServidoAtras(crono_atras);
                                            ticket.getLineas().get(i).setTiempoHoraLlegadaServido(null);
                                            ticket.getLineas().get(i).setTiempoServido(0);

                                            break;
                                        case 2:
                                            crono_atras = timeEstadoAnterior;
                                            ticket.getLineas().get(i).setCronoServirAtras(crono_atras);
                                            ticket.getLineas().get(i).setTiempoHoraLlegadaServir(null);
                                            ticket.getLineas().get(i).setTiempoServir(0);
                                            break;
                                        case 1:
                                            crono_atras = timeEstadoAnterior;
                                            ticket.getLineas().get(i).setCronoPreparacionAtras(crono_atras);
                                            ticket.getLineas().get(i).setTiempoHoraLlegadaPreparacion(null);
                                            ticket.getLineas().get(i).setTiempoPreparacion(0);
                                            break;
                                    }
                                }
                                // The timer base is rebuilt from the saved "atras" time of the
                                // state being left, so the line's timer continues instead of
                                // restarting.
                                ticket.getLineas().get(i).setBase(getCrono(ticket.getLineas().get(i), dbHelper));
                                long total = timeEstadoAnterior;
                                // Alarm level comes from the elapsed time, with thresholds of 4
                                // and 10 minutes by default. With alarms on, 6 minutes gives the
                                // second color and haSonado 2, and 12 minutes gives the third
                                // color and 3. Under the first threshold the line resets to level
                                // 0. Above it with alarms off, color and level stay as they were.
                                if (total > (sp.getInt("primer_tiempo_ticket", 4) * 60000)) {//estamos en aviso
                                    if (sp.getBoolean("activar_alarmas", false)) {
                                        if (total > (sp.getInt("segundo_tiempo_ticket", 10) * 60000)) {//estamos en peligro
                                            ticket.getLineas().get(i).setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                            ticket.getLineas().get(i).setHaSonado(3);
                                        } else {//estamos en aviso
                                            ticket.getLineas().get(i).setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                            ticket.getLineas().get(i).setHaSonado(2); // estamos en aviso.
                                        }
                                    }
                                } else {
                                    ticket.getLineas().get(i).setHaSonado(0);
                                    ticket.getLineas().get(i).setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                                }
                                //Modificar alarma pudiendo ser esta de avisar o no.
                                ticket.getLineas().get(i).updateDb(context);
                                Alarmas.addAlarm(context, ticket.getLineas().get(i));


                            }
                        }
                        // Reports this line and pauses 100 ms before the next one, which paces the
                        // progress dialog.
                        publishProgress(progreso);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            Utils.escribeLineaTxt(" *FIN COMPROBACION FILTROS");
            Utils.escribeLineaTxt(" INICIO CREACION CADENA DE IDS DE LINEA");
            // Menu lines are added by their id_lin_ticket when the last line with that id is
            // served. Both strings are wrapped in commas before contains(), so "12" is not found
            // inside "112".
            if (!no_cambiar_estado) {
                for (Linea l : ticket.getLineas()) {
                    if (l.getId_lin_ticket() != 0 && todoMenuServido(l.getId_lin_ticket())) {
                        if (!("," + cadenaIDs.toString() + ",").contains("," + l.getId_lin_ticket() + ",")) {
                            cadenaIDs.append(",");
                            cadenaIDs.append(l.getId_lin_ticket());
                        }
                    }
                }
                Utils.escribeLineaTxt(" *FIN CREACION CADENA DE IDS DE LINEA");

                // Sent only if at least one line was handled. impresion is 1 only when
                // impresion_directa and activar_impresion are on and impresion_estado equals the
                // new state.
                if (!cadenaIDs.toString().equals("")) {//he cambiado de estado alguna linea
                    Utils.escribeLineaTxt(" INICIO CREACION JSON CAMBIO ESTADO");
                    //Construimos un objeto JSON
                    JSONObject json = new JSONObject();
                    try {

                        json
                                .accumulate("id_linea", cadenaIDs.toString())
                                .accumulate("impresion", sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado", "2").equals(String.valueOf(estado)) && sp.getBoolean("activar_impresion", false) ? 1 : 0)// cuando esta true se imprime la comanda.
                                .accumulate("estado", "" + estado)
                                .accumulate("accion", "cambio_estado");
                        Utils.escribeLineaTxt(" *FIN CREACION JSON CAMBIO ESTADO");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //publishMessage debe tragarse un String json.
                    Utils.escribeLineaTxt(" INICIO ENVIO JSON CAMBIO ESTADO");
                    // Publishes through the static SplashActivity2.rabbitMQ client. If building
                    // the JSON failed, the object built up to that point is still sent.
                    SplashActivity2.rabbitMQ.publishMessage(json.toString());
                    Utils.escribeLineaTxt(" *FIN ENVIO JSON CAMBIO ESTADO");
                    Utils.escribeLineaTxt(" INICIO IMPRESION SI ESTA ACTIVA Y ES EL ESTADO CONFIGURADO PARA IMPRIMIR");
                    //Comprobar si la impresion directa esta activa.::
                    if (sp.getBoolean("impresion_directa", false) && sp.getBoolean("activar_impresion", false)) {
                        if (sp.getString("impresion_estado", "2").equals(String.valueOf(estado))) {
                            //efectivamente el estado por el que paso este menu concuerda con el estado con el que configuramos para imprimir.
                            //Utilizar el enviar orden v2
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject obj = new JSONObject();
                                obj.accumulate("orden", 45)
                                        .accumulate("lineas", cadenaIDs)
                                        .accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));
                                new EnviarOrdenV2(obj.toString(), context).Enviar();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Utils.escribeLineaTxt(" *FIN IMPRESION SI ESTA ACTIVA Y ES EL ESTADO CONFIGURADO PARA IMPRIMIR");
                }
            }
            // Always returns true, whatever was changed or sent.
            return true;
        }

        // Devuelve el estado de servido de la ultima linea del ticket con ese id de linea
        boolean todoMenuServido(int id) {
            boolean servido = false;
            for (Linea l : ticket.getLineas()) {
                if (l.getId_lin_ticket() == id) {
                    servido = (l.getEstado() == Linea.ESTADO_SERVIDO);
                }
            }
            return servido;
        }

        /**
         * Rebuilds a timer base as now minus the time saved when the given previous state was
         * left. For example, previous state 2 with 90000 ms saved gives a timer showing 1.5
         * minutes. Leaving state 3 also marks the ticket as not served in the database. Any other
         * previous state gives now.
         */
        private long getCrono(Linea linea, DataBaseHelper dbHelper) {
            long base = SystemClock.elapsedRealtime();
            switch (linea.getEstadoAnterior()) {
                case 3: {

                    dbHelper.setTicketServido(linea.getId_ticket(), false);
                    base = SystemClock.elapsedRealtime() - linea.getCronoServidoAtras();
                }
                break;
                case 2: {
                    base = SystemClock.elapsedRealtime() - linea.getCronoServirAtras();
                }
                break;
                case 1: {
                    base = SystemClock.elapsedRealtime() - linea.getCronoPreparacionAtras();
                }
                break;
            }
            return base;
        }


    }

    /**
     * Counts the list as it is now, including removals made by cambiarEstado.
     */
    @Override
    public int getItemCount() {
        return Tickets.size();
    }

    /**
     * Every position is its own view type. RecyclerView therefore only reuses a holder for the
     * same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
