/*
 * Shows a kitchen's order lines in one RecyclerView and keeps that list in step with broadcasts
 * from the rest of the app. The static list lineas backs ListAdapterLineasTabla. SQL reloads
 * through DataBaseHelper replace the whole list for the main, served and cancelled views and for
 * state filters, while ReceptorServer's add, anular, borrar, estado and traspaso handlers patch
 * single entries and then notify the adapter. onCreate must run hideBars, loadPrefs and setUI in
 * that order, because setUI reads sp and creates dbHelper, lineas, the adapter and the buttons
 * that onResume and the receivers use. The preference vistaActual holds the view in use (0 main, 1
 * served, 2 cancelled), and the state filter lives in filtroActual plus filtrosActivos.
 */
package es.telnedex.glopdroidcheff;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.adapters.ListAdapterLineasTabla;
import es.telnedex.glopdroidcheff.asincronas.EnviarOrden;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Detalle_linea;
import es.telnedex.glopdroidcheff.clases.FiltrosActivos;
import es.telnedex.glopdroidcheff.clases.Grupo_cocina;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While alive it holds three receivers: receptorRed on the activity itself, receptorServer on the
 * local broadcast manager and receptorAlarma on the application context from SplashActivity2;
 * onDestroy unregisters all three.
 */
public class TablaActivity  extends AppCompatActivity {

    private static final String TAG = "TABLA_ACTIVITY" ;
    /**
     * Built in setUI over lineas; every change to lineas has to be followed by one of its notify
     * calls, or the RecyclerView keeps drawing the old rows.
     */
    private ListAdapterLineasTabla adapterTabla;
    private DataBaseHelper dbHelper;
    /**
     * Background colour as an ARGB int, read from Color_Picker_Fondo with a default parsed from a
     * colour string resource.
     */
    private int fondo;
    private SharedPreferences sp;
    private RecyclerView elv_tabla;
    private Context context;
    private ReceptorServer receptorServer;
    private ReceptorAlarma receptorAlarma;
    private NetworkChangeReciver receptorRed;
    private OrientationEventListener orientationEventListener;
    /**
     * Set true in onCreate, which at the same time clears the same flag on LineasActivity,
     * GruposCocinaActivity and HorizontalActivity.
     */
    public static boolean activa;
    private Button btnFiltro,btnRecibido,btnPreparacion,btnServir,btnReclamado;
    /**
     * State code of the short-press filter: 0, 1, 2 or -1 from the four buttons, and 5 when no
     * state filter is set (onResume and the btnFiltro handler put it back to 5).
     */
    private int filtroActual;
    /**
     * Static and replaced with a new list in setUI; the adapter and both receivers read and change
     * this one list, so it has to be changed only on the main thread that the receivers and click
     * handlers run on.
     */
    public static ArrayList<Linea> lineas;
    /**
     * ORDER BY fragment from the Prioridad preference, default "ORDEN,BASE"; filtrarPorEstado
     * pastes it straight into the query.
     */
    private String orden;
    /**
     * Id sets from the preferences filtroGC, filtroSalon and filtrosZonaImpresion, reread in
     * onResume; each is null when the preference was never saved, and every query builder checks
     * for null and empty before adding an IN clause.
     */
    private Set<String> filtros,filtrosSalon,filtrosZonaImpresion;
    private ImageButton btnImprimir;
    /**
     * States locked by a long press; they are added to filtroActual in queries and checks, and are
     * cleared in onResume, onDestroy and by btnFiltro.
     */
    private FiltrosActivos filtrosActivos;
    private Utils util = new Utils();
    /**
     * Static so the receiver code can dismiss it; shown in onCreate while the first load runs.
     */
    static ProgressDialog progressDialog;
    /**
     * Set false once the temperature alert has been shown, which stops compruebaTemperatura from
     * posting itself again.
     */
    private boolean muestraMensaje = true;

    public ListAdapterLineasTabla getAdapterTabla() {
        return adapterTabla;
    }

    public void setAdapterTabla(ListAdapterLineasTabla adapterTabla) {
        this.adapterTabla = adapterTabla;
    }

    /**
     * Returns the shared static list itself, not a copy, so callers such as the alarm receiver
     * change the rows that are on screen.
     */
    public ArrayList<Linea> getLineas() {
        return lineas;
    }

    /**
     * Order matters: receivers are registered and alarms restarted first, then window flags,
     * preferences and the layout, and only then does the load start behind the progress dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activa=true;
        LineasActivity.activa=false;
        GruposCocinaActivity.activa=false;
        HorizontalActivity.activa=false;
        context=getApplicationContext();
        // receptorRed goes on the activity context, unlike the other two receivers, and onDestroy
        // unregisters it with the activity's unregisterReceiver.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        receptorRed = new NetworkChangeReciver();
        registerReceiver(receptorRed, intentFilter);
        cargarReceptores();
        Controlador.reiniciarAlarmas(context);

        // Has to come before setUI, because requestWindowFeature only takes effect before
        // setContentView is called.
        hideBars();
        // sp has to exist before setUI, which reads several preferences while it builds the
        // screen.
        loadPrefs();
        setUI();
        // Not cancelable, so it stays until the ADD handling dismisses it: on an empty batch, when
        // add finishes its layout pass, or when add fails.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Obteniendo todos los tickets");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        Utils.escribeLineaTxt("MOSTRANDO EL MENSAJE");
        try {
            // actualizar only resets the page counters and starts SplashActivity2.ObtenTickets;
            // nothing is put into lineas here, and any exception is only printed.
            actualizar(context);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The temperature check is on unless alerta_temperatura has been switched off, since its
        // default is true.
        if (sp.getBoolean("alerta_temperatura",true)){
            compruebaTemperatura();
        }

        if(activa) {
            //quitamos el switch cuando no hay filtros especificados en Settings
            if(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtroGC",new HashSet<>()).isEmpty()) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("colores_filtro_grupo_cocina").apply();
            }

            //si el boton esta activo refrescamos los colores
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colores_filtro_grupo_cocina",false))
                cargaColoresGrupoCocina();
        }
    }

    /**
     * The first check runs 5 * 60 * 1000 = 300000 ms after onCreate and then every 5 minutes on
     * the main looper, so the dialogs are built on the UI thread. The first reading at or above 60
     * shows the alert and sets muestraMensaje false, which ends the repeats, so the alert shows at
     * most once for each screen instance.
     */
    private void compruebaTemperatura() {
        final Handler handler = new Handler(Looper.getMainLooper()); // Crear un nuevo Handler

        Runnable delayedRunnable = new Runnable() {
            @Override
            public void run() {
                // Código a ejecutar después del delay
                if (Utils.getProcessorTemperature()>=60) {
                    muestraMensaje=false;
                    // Crear un builder para el diálogo
                    AlertDialog.Builder builder = new AlertDialog.Builder(TablaActivity.this);

                    // Configurar el título y el mensaje
                    builder.setTitle("¡Alerta de Temperatura!");
                    builder.setMessage("Tu dispositivo ha alcanzado los 60°C. Esta temperatura elevada puede provocar una disminución en el rendimiento y, en algunos casos, cierres automáticos para proteger el hardware interno. Te recomendamos que refrigeres o apagues el dispositivo para permitir que se enfríe. También, considera utilizarlo en un ambiente más fresco y bien ventilado para prevenir el sobrecalentamiento en el futuro.");

                    // Configurar el botón de cerrar
                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The follow-up confirmation is built on Utils.ctx, not on this
                            // activity, after the first dialog is dismissed.
                            AlertDialog.Builder builderConfirmacion = new AlertDialog.Builder(Utils.ctx);
                            builderConfirmacion.setTitle("¡Alerta de Temperatura!");
                            builderConfirmacion.setMessage("¿Entiede los riesgos?");
                            builderConfirmacion.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builderConfirmacion.create().show();
                        }
                    });

                    // Crear y mostrar el diálogo
                    builder.create().show();


                }
                // Posting this same Runnable again keeps the cycle going; once muestraMensaje is
                // false nothing more is posted.
                if (muestraMensaje)
                    handler.postDelayed(this, 5*60*1000); // Repetir el Runnable después de 5 minutos
            }
        };

        // Programar el Runnable para ejecutarse después de 5 minutos
        handler.postDelayed(delayedRunnable, 5 * 60 * 1000);
    }

    /**
     * Gives each kitchen group a random opaque colour once and stores it in the default
     * preferences under the group's description as key; a group that already has a saved key keeps
     * its colour, so colours stay the same between runs.
     */
    private void cargaColoresGrupoCocina(){
        //si el boton esta activo refrescamos los colores
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colores_filtro_grupo_cocina",true)) {
            ArrayList<Grupo_cocina> gruposCocina = dbHelper.getGruposCocina();
            for (Grupo_cocina grupo_cocina : gruposCocina) {
                if (!PreferenceManager.getDefaultSharedPreferences(context).contains(grupo_cocina.getDescripcion())) {
                    Random random = new Random();
                    boolean valido = true;
                    int color = 1;
                    do {
                        //generamos un color rgb
                        color = Color.argb(255, random.nextInt(256), random.nextInt(255), random.nextInt(255));
                        // The candidate is compared with the saved colour of each group (0 when
                        // none is saved), the R.color values, white and black. valido is
                        // overwritten on each pass, so the value after the last group decides
                        // whether another colour is drawn.
                        for(int i = 0; i < gruposCocina.size(); i++) {
                            if(color != PreferenceManager.getDefaultSharedPreferences(context).getInt(gruposCocina.get(i).getDescripcion(), 0)
                                    && color != R.color.COLOR_RECIBIDO
                                    && color != R.color.COLOR_EN_PREPARACION
                                    && color != R.color.COLOR_PARA_SERVIR
                                    && color != R.color.COLOR_SERVIDO
                                    && color != R.color.COLOR_RECLAMADO
                                    && color != Color.WHITE
                                    && color != Color.BLACK) {
                                valido = true;
                            } else {
                                valido = false;
                            }
                        }
                    } while (!valido);
                    //agregamos color para este grupo
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(grupo_cocina.getDescripcion(), color).apply();
                }
            }
        }
    }

    /**
     * Builds the server and alarm receivers and registers them on the application context from
     * SplashActivity2: "ENVIAR" on its LocalBroadcastManager, "TRIGGER_ALARMA" globally.
     */
    private void cargarReceptores(){
        // The concrete handlers run on the main thread inside onReceive and work directly on
        // lineas, dbHelper and adapterTabla, which setUI created.
        receptorServer = new ReceptorServer() {
            @Override
            protected void add(ArrayList<Linea> lineasNuevas, ArrayList<Ticket> ticketsNuevos) {
                try {

                    //Establece el grupo de cocina por defecto a las lineas que llegan sin grupo de cocina
                    for(int i = 0; i < lineasNuevas.size(); i++) {
                        if(lineasNuevas.get(i).getIdGrupoCocina() == 0 && lineasNuevas.get(i).getGrupoCocina() == null)
                            lineasNuevas.get(i).setIdGrupoCocina(context, -1);
                    }

                    Log.i(TAG, "add: Entro.");
                    // When delivery preparation dates are on, a ticket is held back while now is
                    // earlier than its preparation time minus 120 * 1000 ms. With preparation at
                    // 13:30 the limit is 13:28: at 13:27 the ticket and its lines are removed from
                    // this batch, at 13:29 they stay.
                    if(sp.getBoolean("activar_fecha_preparacion_delivery",false)) {
                        Date fecha_preparacion = null;
                        ArrayList<Integer> demorados = new ArrayList<>();
                        for (int i = 0; i < ticketsNuevos.size(); i++) {
                            try {
                                fecha_preparacion=ticketsNuevos.get(i).getFechaPreparacionDate();
                                Date hora_actual = Calendar.getInstance().getTime();
                                // setTime changes the Date returned by getFechaPreparacionDate in
                                // place.
                                fecha_preparacion.setTime(fecha_preparacion.getTime() - 120*1000);
                                if (hora_actual.before(fecha_preparacion)){
                                    demorados.add(ticketsNuevos.get(i).getId());
                                    // After a removal i is set to -1, so the loop's i++ starts the
                                    // scan again at index 0 of the shortened list.
                                    ticketsNuevos.remove(i);
                                    i=-1;
                                }
                                else Log.d(TAG, "onBindViewHolder: hora es actual es despues");
                            } catch (Exception e) {
                            }
                        }
                        // Removes every line of a delayed ticket; after each removal both indexes
                        // are reset, so the scan starts again over the demorados ids.
                        for (int i = 0; i < lineasNuevas.size(); i++) {
                            for (int d = 0; d < demorados.size(); d++) {
                                if(lineasNuevas.size()>0)
                                {
                                    if (lineasNuevas.get(i).getId_ticket()==demorados.get(d))
                                    {
                                        lineasNuevas.remove(i);
                                        i=0;
                                        d=-1;
                                    }
                                }
                            }
                        }
                    }
                    // Nothing left to show. A batch made of exactly one ticket still gets that
                    // ticket saved to the database, and the dialog is dismissed before returning.
                    if (lineasNuevas.size() <= 0) {
                        Log.e(TAG, "Receptor Server, add: Error, lineas es 0");
                        if(ticketsNuevos.size()==1)
                        {
                            ticketsNuevos.get(0).addToDb(context);
                        }
                        progressDialog.dismiss();
                        return;
                    }
                    // The salon filter is checked only against the first line's ticket, and a
                    // failure drops the whole batch.
                    if(!Utils.comprobarFiltroSalon(lineasNuevas.get(0).getId_ticket(),context)){
                        progressDialog.dismiss();
                        return;
                    }
                    Boolean nuevas=false;
                    for(int a=0;a<lineasNuevas.size();a++){
                        // A line is taken only if its article is in one of the allowed print zones
                        // and passes the kitchen-group check; other lines are skipped without
                        // notice.
                        if(dbHelper.articuloEnZonaImpresion(lineasNuevas.get(a).getIdArticulo()) && dbHelper.articuloEnGrupoCocina(lineasNuevas.get(a))) {
                            boolean setear = true;
                            for (int i = 0; i < lineas.size(); i++) {
                                // A shown line with the same id is never added twice. If its
                                // ticket id differs, the line has moved to another table: a dialog
                                // says so and the shown entry takes the new ticket id.
                                if (lineas.get(i).getId() == lineasNuevas.get(a).getId()) {
                                    if (lineasNuevas.get(a).getId_ticket() != lineas.get(i).getId_ticket()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(TablaActivity.this);
                                        Ticket ticketOrigen = dbHelper.getTicketConId(lineas.get(i).getId_ticket());
                                        Ticket ticketDestino = dbHelper.getTicketConId(lineasNuevas.get(a).getId_ticket());

                                        //Si no hay mesa se coge el nombre almacenado o, si no lo hay, la mesa del ticket
                                        String mesaOrigen = (ticketOrigen.getMesa() > 0) ? String.format(context.getResources().getString(R.string.mesa4), ticketOrigen.getNombreMesa()) : String.valueOf(ticketOrigen.getNombre().equals("") ? dbHelper.getMesaTicket(ticketOrigen.getRowid()) : ticketOrigen.getNombre());
                                        String mesaDestino = (ticketDestino.getMesa() > 0) ? String.format(context.getResources().getString(R.string.mesa4), ticketDestino.getNombreMesa()) : String.valueOf(ticketDestino.getNombre().equals("") ? dbHelper.getMesaTicket(ticketDestino.getRowid()) : ticketDestino.getNombre());

                                        builder.setMessage("Se ha traspasado la linea " + lineasNuevas.get(a).getName() + " de la mesa " + mesaOrigen + " a la mesa " + mesaDestino)
                                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        builder.create().show();
                                        lineas.get(i).setId_ticket(lineasNuevas.get(a).getId_ticket());
                                        adapterTabla.notifyItemChanged(i);
                                    }
                                    setear = false;
                                }
                            }
                            if (setear){
                                // Lines named "envio" (case ignored) are added only when
                                // mostrar_articulo_envio is on.
                                if (!lineasNuevas.get(a).getName().equalsIgnoreCase("envio") || sp.getBoolean("mostrar_articulo_envio",false)){
                                    lineas.add(lineasNuevas.get(a));
                                    nuevas = true;
                                }
                            }
                        }
                    }

                    //si se han añadido lineas nuevas, se notifica al adpater y se muestra al usuario
                    if (nuevas) {
                        System.out.println("TIENE QUE NOTIFICAR");
                        // With more than one incoming line the whole list is refreshed; nothing
                        // here checks the state filter for them.
                        if(lineasNuevas.size()>1) {
                            Sonidos.play(Sonidos.ORDEN_RECIBIDA);
                            adapterTabla.notifyDataSetChanged();
                            System.out.println("TIENE QUE NOTIFICAR 2");
                        } else if(lineasNuevas.size()==1) {
                            System.out.println("TIENE QUE NOTIFICAR 3");
                            Sonidos.play(Sonidos.ORDEN_RECIBIDA);
                            //comprobamos el filtro/que el ticket pertenezca al filtrado para terminar de añadir
                            if(filtroActual != 5 && lineasNuevas.get(0).getEstado() != filtroActual && !filtrosActivos.contains(lineasNuevas.get(0).getEstado())){
                                //si el filtro no coincide con el ticket anterior
                                lineas.remove(lineas.size()-1);
                                System.out.println("TIENE QUE NOTIFICAR 5");
                            } else {
                                adapterTabla.notifyItemInserted(lineas.size() - 1);
                                System.out.println("TIENE QUE NOTIFICAR 4");
                            }
                        }

                        // The toast names the table of the first incoming line's ticket, even when
                        // several tickets came in one batch.
                        Toast.makeText(context, String.format("¡Articulos de mesa %s!",dbHelper.getMesaTicket(lineasNuevas.get(0).getId_ticket())), Toast.LENGTH_SHORT).show();
                    }
                    // Dismissing on the next layout pass keeps the spinner up until the
                    // RecyclerView has drawn the new rows.
                    elv_tabla.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            progressDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    // Any failure while adding dismisses the dialog and shows the exception text,
                    // so the screen never stays behind a dialog that cannot be cancelled.
                    progressDialog.dismiss();
                    e.printStackTrace();
                    Toast.makeText(context, String.format("Error añadiendo ticket: %s (%s)", e.getLocalizedMessage(), e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void anular(ArrayList<String> ids, ArrayList<String> unidades) {
                    Log.d(TAG, " Anuladas: "+ids.toString()+" "+unidades.toString());
                    // Working copies are needed because lines linked through id_lin_ticket are
                    // appended to them below, while ids and unidades stay as received for the
                    // loops.
                    ArrayList<String> idsAnular = new ArrayList<>();
                    ArrayList<String> unidadesAnular = new ArrayList<>();
                    idsAnular.addAll(ids);
                    unidadesAnular.addAll(unidades);

                    // In cancelled-only mode the lines are marked in the database first, so the
                    // reload of ANULADA rows already includes them.
                    if (sp.getBoolean("mostrar_solo_anuladas", false)) {
                        dbHelper.anularLineas(idsAnular,unidadesAnular);

                        dbHelper.cargarLineas("ANULADA=? ", new String[]{"true"}, null, null, null);
                        ArrayList<Linea>desanulas=new ArrayList<>();
                        desanulas.addAll(dbHelper.getLineas());
                        // The nested pass removes later copies of an id and entries with a
                        // quantity above zero from desanulas, and what remains is appended to
                        // lineas.
                        for (int p = 0; p < dbHelper.getLineas().size(); p++) {
                            boolean sete=false;
                            for(int ta=0;ta<desanulas.size();ta++) {
                                if (dbHelper.getLineas().get(p).getId() == desanulas.get(ta).getId()) {
                                    if(sete)
                                    {
                                        desanulas.remove(ta);
                                        ta=0;
                                    }
                                    sete=true;
                                }
                                if(desanulas.get(ta).getCantidad()>0)
                                {
                                    desanulas.remove(ta);
                                    ta=0;
                                }

                            }
                        }
                        lineas.addAll(desanulas);
                    }
                    // For each cancelled id, every shown entry is checked: a direct id match is
                    // handled first, and otherwise an entry whose id_lin_ticket equals the id is
                    // treated as linked to it.
                    for (int i = 0; i < ids.size(); i++) {
                        for (int j = 0; j < lineas.size(); j++) {
                            if (lineas.get(j).getId() == Integer.parseInt(ids.get(i))) {
                                // The entry's alarm is stopped whether it ends up cancelled or
                                // not.
                                Alarmas.stopAlarm(context, lineas.get(j));
                                // An entry whose id differs from its id_lin_ticket is always
                                // marked cancelled. One whose id equals it is marked only when
                                // every unit is cancelled: quantity 3 with units "3" is cancelled,
                                // with units "1" it is not.
                                if (lineas.get(j).getId()!=lineas.get(j).getId_lin_ticket()){
                                    lineas.get(j).setAnulada(true);
                                }
                                else{
                                    if (lineas.get(j).getCantidad().doubleValue() == Double.valueOf(unidades.get(i))){
                                        lineas.get(j).setAnulada(true);
                                    }
                                    else
                                        lineas.get(j).setAnulada(false);
                                }
                                adapterTabla.notifyItemChanged(j);
                            } else if(lineas.get(j).getId_lin_ticket() == Integer.parseInt(ids.get(i))){
                                Alarmas.stopAlarm(context, lineas.get(j));
                                // For linked entries the rule is the other way round: an entry
                                // whose id equals its id_lin_ticket stays active, and any other
                                // linked entry is cancelled.
                                if (lineas.get(j).getId()==lineas.get(j).getId_lin_ticket()) {
                                    lineas.get(j).setAnulada(false);
                                } else{
                                    lineas.get(j).setAnulada(true);
                                }
                                // Linked entries are added with the parent's units, so the
                                // database call below also covers them.
                                idsAnular.add(lineas.get(j).getId()+"");
                                unidadesAnular.add(unidades.get(i));
                                adapterTabla.notifyItemChanged(j);
                            }
                        }
                    }
                    // One database call for the ids received plus all linked ids found above.
                    dbHelper.anularLineas(idsAnular, unidadesAnular);
                // A line the database does not report as cancelled was cancelled only in part. For
                // lines still pending (states 0, -1, 1, 2), a separate cancelled copy with the
                // cancelled units is saved and appended. The original stays in the list with the
                // units left.
                for (int i = 0; i < ids.size(); i++) {

                    if (!dbHelper.isLineaAnulada(ids.get(i))) {

                        for (int j = 0; j < lineas.size(); j++) {
                            if (lineas.get(j).getId() == Integer.parseInt(ids.get(i))) {

                                if (lineas.get(j).getEstado() == Linea.ESTADO_RECIBIDO || lineas.get(j).getEstado() == Linea.ESTADO_RECLAMADO || lineas.get(j).getEstado() == Linea.ESTADO_PREPARACION || lineas.get(j).getEstado() == Linea.ESTADO_PARA_SERVIR) {

                                    // Example: quantity 3 with units "1" leaves 3 - 1 = 2 on the
                                    // shown entry, which is saved, and the new copy below gets the
                                    // 1 cancelled unit.
                                    lineas.get(j).setCantidad(lineas.get(j).getCantidad() - Double.parseDouble(unidades.get(i)));
                                    lineas.get(j).updateDb(context);
                                    //creamos una linea anulada
                                    Linea lineaNueva = Controlador.getDatosDe(context, lineas.get(j));
                                    //agregamos a lineas una linea duplicada anulada
                                    lineaNueva.setId((int) (1000000 + (new Random().nextLong() % 8000001)));
                                    lineaNueva.setAnulada(true);
                                    lineaNueva.setCantidad(Double.parseDouble(unidades.get(i)));
                                    lineaNueva.addToDb2(context);
                                    lineas.add(lineaNueva);
                                    adapterTabla.notifyItemInserted(lineas.size()-1);

                                }
                            }

                        }

                    }
                }


                // In cancelled-only mode the list is rebuilt from the database, which replaces the
                // in-memory changes made above.
                if (sp.getBoolean("mostrar_solo_anuladas", false)) {
                    anuladas();
                }
            }

            @Override
            protected void borrar(final long idticket) {
                Toast.makeText(context, "Se ha cobrado el ticket " + idticket, Toast.LENGTH_SHORT).show();

                // Goes through dbHelper's ticket cache; only the first ticket with this rowid is
                // marked and saved.
                for (int i = 0; i <= dbHelper.getTickets().size()-1; i++) {
                    if (dbHelper.getTickets().get(i).getRowid() == idticket){
                        dbHelper.getTickets().get(i).setCobrado(true);
                        dbHelper.getTickets().get(i).udpateCobro(context);
                        break;
                    }
                }

                // With borrar_linea_cobrada_a_servida on, the served step runs 5000 ms later on
                // the handler of the thread that called borrar; the check further down already
                // counts the ticket as served through the same preference.
                if (sp.getBoolean("borrar_linea_cobrada_a_servida", false)) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Stays an empty new Ticket when the rowid is no longer in the cache,
                            // for example after the deletion below.
                            Ticket tik = new Ticket();
                            for (int i = 0; i < dbHelper.getTickets().size(); i++) {
                                if (dbHelper.getTickets().get(i).getRowid() == idticket)
                                    tik = dbHelper.getTickets().get(i);
                            }

                            ArrayList<Linea>quedanlineas=new ArrayList<>();
                            String cadena="";
                            // Entries of the ticket are set to served and saved; all other entries
                            // are kept in order and replace the list afterwards.
                            for (int i = 0; i < lineas.size(); i++) {
                                if (lineas.get(i).getId_ticket()==idticket) {
                                    lineas.get(i).setEstado(Linea.ESTADO_SERVIDO);
                                    lineas.get(i).updateDb(context);//actualizar en bd
                                    // The id_lin_ticket values are joined into cadena, with a
                                    // comma after each id unless its entry is the last one in
                                    // lineas.
                                    if(i==lineas.size()-1)
                                        cadena+=""+lineas.get(i).getId_lin_ticket();
                                    else cadena+=""+lineas.get(i).getId_lin_ticket()+",";
                                }
                                else quedanlineas.add(lineas.get(i));
                            }
                            lineas.clear();
                            lineas.addAll(quedanlineas);
                            // Runs the usual state handling with the ticket's own lines, so the
                            // served state goes through estado's filter and deletion rules.
                            ArrayList<Linea> servidas = tik.getLineas();
                            estado(servidas);
                            adapterTabla.notifyDataSetChanged();
                            JSONObject j = new JSONObject();
                            try {
                                // impresion is 1 only when direct printing is on, impresion_estado
                                // is "3" and printing is enabled; otherwise it is 0.
                                j.accumulate("id_linea", cadena)
                                        .accumulate("impresion", (sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado", "2").equals(String.valueOf(3)) && sp.getBoolean("activar_impresion", false)) ? 1 : 0)
                                        .accumulate("estado", "3")
                                        .accumulate("accion", "cambio_estado");
                                // The message goes out through SplashActivity2's static publisher,
                                // so the other devices learn that these lines are now served.
                                SplashActivity2.rabbitMQ.publishMessage(j.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 5000);

                }

                // The ticket is deleted only when it is charged and either served in the database
                // or the charged-to-served option is on; the toasts show which case occurred.
                if (dbHelper.comprobarTicketServido(idticket) || sp.getBoolean("borrar_linea_cobrada_a_servida", false)) {
                    if (dbHelper.ticketCobrado(idticket)) {
                        dbHelper.eliminarTicket(idticket);
                        Toast.makeText(context, "Eliminado " , Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(context, "NO eliminado " , Toast.LENGTH_SHORT).show();
                }else
                    Toast.makeText(context, "NO eliminado " , Toast.LENGTH_SHORT).show();

                adapterTabla.notifyDataSetChanged();
            }

            @Override
            protected void estado(ArrayList<Linea> lin) {
                if (sp.getInt("vistaActual", 0) == 0) {
                    for (int i = 0; i < lin.size(); i++) {
                        if(dbHelper.articuloEnZonaImpresion(lin.get(i).getIdArticulo()) && dbHelper.articuloEnGrupoCocina(lin.get(i))) {
                            int index = getIndice(lin.get(i).getId());
                            if (index != -1){
                                Log.i(TAG, "estado: La linea existe, indice: " + index);
                                // No state filter at all: the entry is updated in full, and with
                                // borrar_linea_servida on (the default) a served entry leaves the
                                // list.
                                if(filtroActual == 5 && filtrosActivos.isVacio()) {
                                    Log.i(TAG, "estado: Sin filtros");
                                    modificarLinea(index, lin.get(i)); //Modifica la linea entera
                                    if(lin.get(i).getEstado() == Linea.ESTADO_SERVIDO && sp.getBoolean("borrar_linea_servida", true)){ //Si esta servida la borra de la lista
                                        Log.i(TAG, "estado: La linea está servida");
                                        lineas.remove(index);
                                    }
                                    // The result is only logged here; nothing depends on it.
                                    if (dbHelper.comprobarTicketServido(lin.get(i).getId_ticket())) {
                                        Log.i(TAG, "estado: El ticket esta servido, fin");
                                    }
                                } else {
                                    Log.i(TAG, "estado: Filtrando por estado: " + filtroActual);
                                    // This removal condition and the update condition below are
                                    // exact complements, so a shown entry is either removed or
                                    // updated, never both, and the removed index is never reused.
                                    if(filtroActual != lin.get(i).getEstado() && ! filtrosActivos.contains(lin.get(i).getEstado()) && lin.get(i).getEstado()!=Linea.ESTADO_RECLAMADO){ //Si está en la vista pero ya no cumple el filtro
                                        Log.i(TAG, "estado: El filtro no coincide con estado linea, eliminando");
                                        lineas.remove(index);
                                    }
                                    if(filtrosActivos.contains(lin.get(i).getEstado()) || filtroActual == lin.get(i).getEstado() || lin.get(i).getEstado()==Linea.ESTADO_RECLAMADO) {
                                        modificarLinea(index, lin.get(i));
                                    }
                                }
                            }else { //linea no existe. La agrega si está activo el filtro correspondiente
                                // The group and salon filters are checked only for lines not yet
                                // shown; a shown entry being updated skips them.
                                boolean validoGC = Utils.comprobarFiltroGc(lin.get(i), filtros);
                                boolean validoSalon = Utils.comprobarFiltroSalon(lin.get(i).getId_ticket(), context);

                                Log.i(TAG, "estado: La linea no existe");
                                if(filtroActual == 5 && filtrosActivos.isVacio()) {
                                    Log.i(TAG, "estado: Sin filtro, linea no existe, se recupera una linea servida");
                                    // A claimed line is always added at the end when no filter is
                                    // set, and continue skips the refresh and the ticket deletion
                                    // check for it.
                                    if(lin.get(i).getEstado() == Linea.ESTADO_RECLAMADO){
                                        Log.i(TAG, "estado: Es reclamada, a la cima.");
                                        lineas.add(lin.get(i));
                                        continue;
                                    }
                                    // Without a filter, a missing line comes back only when it is
                                    // leaving the served state and passes both filters; lines that
                                    // are missing for other reasons stay hidden.
                                    if ((lin.get(i).getEstadoAnterior() == Linea.ESTADO_SERVIDO) && lin.get(i).getEstado() !=Linea.ESTADO_SERVIDO && validoGC && validoSalon){
                                        Log.i(TAG, "estado: Es una linea servida recuperada,agregando");
                                        lineas.add(lin.get(i));
                                    }
                                    dbHelper.comprobarTicketServido(lin.get(i).getId_ticket());
                                } else { // si el filtro coincide, agrega la linea a la vista actual
                                    Log.i(TAG, "estado: Con filtro");
                                    // With a filter, a missing line is added when its state is the
                                    // current or a locked filter, or when it is claimed and its
                                    // previous state is the current filter.
                                    if((filtroActual == lin.get(i).getEstado()) || (filtrosActivos.contains(lin.get(i).getEstado())
                                            || ((lin.get(i).getEstado()==Linea.ESTADO_RECLAMADO && lin.get(i).getEstadoAnterior()==filtroActual)))) {
                                        Log.i(TAG, "estado: El filtro actual coincide con la linea");

                                        if(validoGC && validoSalon) {
                                            Log.i(TAG, "estado: salon y grupo cocina coinciden con linea");
                                            lineas.add(lin.get(i));
                                        }else{
                                            Log.i(TAG, "estado: salon y grupo cocina NO coinciden con linea");
                                        }
                                    } else {
                                        Log.i(TAG, "estado: El filtro no coincide con la linea");
                                    }
                                }
                            }

                            // A full refresh after each line, because the steps above may have
                            // removed or added entries at any position.
                            adapterTabla.notifyDataSetChanged();

                            // Deleting the ticket here leaves its entries in lineas untouched;
                            // only the database row goes.
                            if (dbHelper.comprobarTicketServido(lin.get(i).getId_ticket()) && dbHelper.ticketCobrado(lin.get(i).getId_ticket())) {

                                dbHelper.eliminarTicket(lin.get(i).getId_ticket());
                            }

                            Log.i(TAG, "estado: ---------------");
                        }else{
                            Log.i(TAG, "estado: La linea tiene un grupo de cocina o zona de impresion que no corresponde al filtro, saltando");
                        }
                    }



                }

            }

            @Override
            protected void traspaso(int ticketOrigen, int ticketDestino, int mesa, int salon, int mesaOrigen) {
                if(ticketDestino!=ticketOrigen)
                {
                    for (int i = 0; i < lineas.size(); i++) {
                        if(lineas.get(i).getId_ticket()==ticketOrigen)
                        {
                            if(ticketDestino!=0)
                            {
                                // Each moved entry is saved at once, so the database and the list
                                // agree on the new ticket id.
                                lineas.get(i).setId_ticket(ticketDestino);
                                lineas.get(i).updateDb(context);
                            }
                        }
                    }

                }


                CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(TablaActivity.this)
                        .setTitle(getString(R.string.alerta))
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));

                // mesaOrigen 0 picks the one-table message with only the destination; otherwise
                // both table numbers are looked up and formatted.
                if(mesaOrigen==0)
                    customDialogBuilder.setMessage(String.format(getString(R.string.str_traspaso_mesa_barra), dbHelper.getNumeroMesa(mesa)));
                else
                    customDialogBuilder.setMessage(String.format(getString(R.string.str_traspaso_mesa), dbHelper.getNumeroMesa(mesaOrigen), dbHelper.getNumeroMesa(mesa)));

                customDialogBuilder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                customDialogBuilder.show();
                adapterTabla.notifyDataSetChanged();
            }
        };

        IntentFilter intentFilterEnviar = new IntentFilter("ENVIAR");
        intentFilterEnviar.setPriority(999);
        // Registered on the local manager of the application context from SplashActivity2, so only
        // senders in this process that use that manager reach it; onDestroy unregisters it the
        // same way.
        LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).registerReceiver(receptorServer, intentFilterEnviar) ;

        receptorAlarma = new ReceptorAlarma() {
            @Override
            protected void alarma(Linea linea) {
                // A shown line gets its rang state and ticket colour copied from the broadcast and
                // the list is refreshed; a line that is not shown is handed to
                // dbHelper.hacerSonarLinea instead.
                int index = getIndice(linea.getId());
                if(index>-1) {
                    TablaActivity.this.getLineas().get(index).setHaSonado(linea.getHaSonado());
                    TablaActivity.this.getLineas().get(index).setColorTicket(linea.getColorTicket());
                    adapterTabla.notifyDataSetChanged();
                } else {
                    dbHelper.hacerSonarLinea(linea);
                }
            }
        };
        IntentFilter intentFilterAlarma = new IntentFilter("TRIGGER_ALARMA");
        intentFilterAlarma.setPriority(998);
        // Registered on the application context, not the activity, so it has to be unregistered on
        // the same context, as onDestroy does.
        SplashActivity2.getContextOfApplication().registerReceiver(receptorAlarma, intentFilterAlarma) ;
    }

    /**
     * Copies the incoming line's state, timings, colour, base and countdown fields onto the entry
     * at index i. A quantity increase or a kitchen-group change of the same line id raises a
     * dialog. Callers match entries either by id (estado) or by id_lin_ticket (the update path in
     * onReceive), and the id checks below make the dialogs and the group copy apply only in the
     * first case.
     */
    private void modificarLinea(int i, Linea lin){

        lineas.get(i).setEstadoAnterior(lin.getEstadoAnterior());
        lineas.get(i).setEstado(lin.getEstado());
        Ticket receivedTicket = dbHelper.getTicketIDTicket((int) lin.getId_ticket());
        try {
            // Only writes a log line; any exception while building it, such as a missing ticket,
            // is ignored.
            Utils.escribeLineaTxt("Cambio desde GlopDroid: Estado anterior -" + lin.getEstadoAnterior() + " Estado actual -" + lin.getEstado() + "Mesa: " + receivedTicket.getMesa() + " Ticket: " + lin.getId_ticket() + " Linea: " + lin.getId_lin_ticket() + " Producto: " + lin.getName());
        } catch (Exception e) {
        }
        lineas.get(i).setTiempoServido(lin.getTiempoServido());
        lineas.get(i).setTiempoServir(lin.getTiempoServir());
        lineas.get(i).setTiempoPreparacion(lin.getTiempoPreparacion());
        lineas.get(i).setTiempoHoraLlegadaPreparacion(lin.getTiempoHoraLlegadaPreparacion());
        lineas.get(i).setTiempoHoraLlegadaServido(lin.getTiempoHoraLlegadaServido());
        lineas.get(i).setTiempoHoraLlegadaServir(lin.getTiempoHoraLlegadaServir());

        lineas.get(i).setEstadoTiempo(lin.getEstadoTiempo());
        lineas.get(i).setColorTicket(lin.getColorTicket());
        lineas.get(i).setBase(lin.getBase());
        lineas.get(i).setCronoPreparacionAtras(lin.getCronoPreparacionAtras());
        lineas.get(i).setCronoServidoAtras(lin.getCronoServidoAtras());
        lineas.get(i).setCronoServirAtras(lin.getCronoServirAtras());
        //Aviso de contenido cambiado
        double unidadesAntiguas = lineas.get(i).getCantidad();
        double unidadesActuales = lin.getCantidad();
        String mesa = dbHelper.getMesaTicket(lineas.get(i).getId_ticket());

        // Aumento de cantidad
        if (unidadesActuales > unidadesAntiguas){
            if (lin.getId()==lineas.get(i).getId()) {
                CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(this)
                        .setTitle(getString(R.string.alerta))
                        .setTitleColor(getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(getResources().getColor(R.color.colorPrimaryGLOP));
                customDialogBuilder.setMessage("Se han cambiado las unidades del artículo " + lin.getName() + " pasando de " + unidadesAntiguas + " a " + unidadesActuales + " en la mesa " + mesa);
                customDialogBuilder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                customDialogBuilder.show();
            }
        }

        // The new quantity goes to every shown entry with the incoming id, not only to index i, so
        // all copies of the line agree.
        for (int j=0;j<lineas.size();j++)
        {
            if(lineas.get(j).getId()==lin.getId())
            {
                lineas.get(j).setCantidad(lin.getCantidad());
            }

        }

        // The kitchen-group dialog is shown only when aviso_grcocina is on; the group itself is
        // copied below either way.
        if(sp.getBoolean("aviso_grcocina",false)) {
            String grcocinaAntiguo = lineas.get(i).getGrupoCocina();
            String grcocinaActual = lin.getGrupoCocina();

            if(!grcocinaAntiguo.equalsIgnoreCase(grcocinaActual)) {
                if (lin.getId()==lineas.get(i).getId()) {
                    CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(this)
                            .setTitle(getString(R.string.alerta))
                            .setTitleColor(getResources().getColor(R.color.colorPrimaryGLOP))
                            .setDividerColor(getResources().getColor(R.color.colorPrimaryGLOP));
                    customDialogBuilder.setMessage("Se ha cambiado el grupo de cocina de " + lin.getName() + " pasando de " + grcocinaAntiguo + " a " + grcocinaActual + " en la mesa " + mesa);
                    customDialogBuilder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                customDialogBuilder.show();
                }
            }
        }

        // The group is copied only when the ids match, so an entry matched only by id_lin_ticket
        // keeps its own group.
        if (lin.getId()==lineas.get(i).getId()) {
            lineas.get(i).setGrupoCocina(lin.getGrupoCocina());
            lineas.get(i).setIdGrupoCocina(context, lin.getIdGrupoCocina());
        }

        adapterTabla.notifyItemChanged(i);
    }

    /**
     * Returns the position of the first entry with this id, or -1 when none is shown; both
     * receivers use -1 to decide between update and add.
     */
    private int getIndice(int id_linea) {
        for (Linea linea : lineas) {
            if (linea.getId() == id_linea)
                return lineas.indexOf(linea);
        }
        return -1;
    }

    /**
     * Must run before setUI, since setUI reads sp.
     */
    private void loadPrefs(){
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        fondo = sp.getInt("Color_Picker_Fondo", Color.parseColor(getBaseContext().getString(R.string.color_defecto_fondo)));
    }

    /**
     * Removes the title and makes the window full screen before setContentView, then Utils hides
     * the system bars.
     */
    private void hideBars(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        util.EsconderBarras(getWindow());
    }

    /**
     * Needs setContentView to have run, otherwise findViewById returns null for the four state
     * buttons.
     */
    private void cargarBotonesTabla(){
        btnPreparacion=findViewById(R.id.BOTON_EN_PREPARACION);
        btnRecibido=findViewById(R.id.BOTON_RECIBIDO);
        btnServir=findViewById(R.id.BOTON_PARA_SERVIR);
        btnReclamado=findViewById(R.id.BOTON_RECLAMADO_TABLA);

        colorearBotones();
    }

    /**
     * Each button gets a fresh drawable from the same shape resource, tinted by MULTIPLY with its
     * colour preference or with the default colour string, so one shape serves all four buttons.
     */
    private void colorearBotones(){
        Drawable shaperecibido=context.getResources().getDrawable(R.drawable.customshapebotones);
        Drawable shapepreparacion=context.getResources().getDrawable(R.drawable.customshapebotones);
        Drawable shapeparaservir=context.getResources().getDrawable(R.drawable.customshapebotones);
        Drawable shapereclamado=context.getResources().getDrawable(R.drawable.customshapebotones);
        shapepreparacion.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Preparacion", Color.parseColor(getString(R.string.color_defecto_preparacion))), PorterDuff.Mode.MULTIPLY));
        btnPreparacion.setBackground(shapepreparacion);
        shaperecibido.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Recibido", Color.parseColor(getString(R.string.color_defecto_recibido))), PorterDuff.Mode.MULTIPLY));
        btnRecibido.setBackground(shaperecibido);
        shapeparaservir.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Servir", Color.parseColor(getString(R.string.color_defecto_servir))), PorterDuff.Mode.MULTIPLY));
        btnServir.setBackground(shapeparaservir);
        shapereclamado.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Reclamado", Color.parseColor(getString(R.string.color_defecto_reclamado))), PorterDuff.Mode.MULTIPLY));
        btnReclamado.setBackground(shapereclamado);

        // All four buttons share tamanyo_letra_botones, in scale-independent pixels, default 20.
        btnRecibido.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_botones", 20));
        btnPreparacion.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_botones", 20));
        btnServir.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_botones", 20));
        btnReclamado.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_botones", 20));

    }

    /**
     * Each time the screen comes back, the state filters are reset, preferences changed in the
     * settings screen are reread, and the background and buttons are repainted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Back to no state filter: 5, no locked states and no padlock icons.
        filtroActual=5;
        filtrosActivos.clear();
        btnServir.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);


        // btnImprimir exists only when printing was enabled in setUI; with direct printing the
        // button is hidden.
        if(btnImprimir != null)
            btnImprimir.setVisibility((sp.getBoolean("impresion_directa", false) ? View.GONE : View.VISIBLE));

        orden = sp.getString("Prioridad", "ORDEN,BASE");
        // These sets are read again here, so a query built after returning from settings uses the
        // new filters.
        filtros = sp.getStringSet("filtroGC", null);
        filtrosSalon = sp.getStringSet("filtroSalon", null);
        filtrosZonaImpresion = sp.getStringSet("filtrosZonaImpresion", null);
        fondo = sp.getInt("Color_Picker_Fondo", Color.parseColor(getBaseContext().getString(R.string.color_defecto_fondo)));

        RelativeLayout r = findViewById(R.id.layout_tabla);
        if(r!=null) {
            r.setBackgroundColor(fondo);
        }
        colorearBotones();


        // In cancelled-only mode with the cancelled view (vistaActual 2), that view is reloaded so
        // it reflects changes made while away.
        if (sp.getBoolean("mostrar_solo_anuladas", false)){
            if(sp.getInt("vistaActual",0)==2)
                anuladas();}

    }

    /**
     * Rebuilds the main view from the database: state "3" is excluded through the bound ?, lines
     * archived as cancelled are left out, and one IN clause is added for each non-empty filter
     * set.
     */
    private void cargarLineas() {
        lineas.clear();
        // Example: filtros {"2","5"} adds " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (2,5)"; a null
        // or empty set adds nothing.
        String arrayQuery = " AND TB_TICKETS_LIN.ESTADO <> ? AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL)" +
                (filtros != null && filtros.size() > 0 ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")" : "") +
                (filtrosSalon != null && filtrosSalon.size() > 0 ? " AND TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ")" : "") +
                (filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0 ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosZonaImpresion) + ")" : "");
        dbHelper.cargarLineas(arrayQuery, new String[]{"3"}, "ORDER BY TB_GRUPOS_COCINA.ORDEN");
        lineas.addAll(dbHelper.getLineas());
        adapterTabla.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Outside the main view, and when not in cancelled-only mode, Back only stores vistaActual
        // 0, clears vistaFiltrada and hides btnFiltro; the list keeps its rows until the next
        // reload.
        if (sp.getInt("vistaActual", 0)!=0) {
            if(!sp.getBoolean("mostrar_solo_anuladas", false)) {
                sp.edit().putInt("vistaActual", 0).apply();
                sp.edit().putBoolean("vistaFiltrada", false).apply();
                btnFiltro.setVisibility(View.GONE);
                return;
            }else {
                // In cancelled-only mode Back from any other view asks whether to leave, just as
                // in the main view.
                CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(this)
                        .setTitle(getString(R.string.salir))
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setMessage(R.string.seguro_salir);

                // The negative button is the one that exits: it clears vistaFiltrada, plays the
                // transition when Switch_Seleccion_Vista is on (default true), finishes the screen
                // and ends the process.
                customDialogBuilder.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sp.edit().putBoolean("vistaFiltrada", false).apply();
                        if (sp.getBoolean("Switch_Seleccion_Vista", true)) {
                            overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                        }
                        try {
                            Utils.escribeLineaTxt("Se ha salido de la vista");
                        } catch (Exception e) {
                        }
                        finish();
                        // System.exit ends the whole process, so onDestroy may not get to
                        // unregister the receivers.
                        System.exit(0);
                    }
                });

                // Cancel only closes the dialog; the screen stays as it is.
                customDialogBuilder.setPositiveButton(R.string.dialogo_cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
                customDialogBuilder.show();
            }

        } else {
            // In the main view Back always asks before leaving, with the same buttons.
            CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(this)
                    .setTitle(getString(R.string.salir))
                    .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                    .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                    .setMessage(R.string.seguro_salir);

            customDialogBuilder.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    sp.edit().putBoolean("vistaFiltrada", false).apply();
                    if (sp.getBoolean("Switch_Seleccion_Vista", true)) {
                        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                    }
                    try {
                        Utils.escribeLineaTxt("Se ha salido de la vista");
                    } catch (Exception e) {
                    }
                    finish();
                    System.exit(0);
                }
            });

            customDialogBuilder.setPositiveButton(R.string.dialogo_cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            customDialogBuilder.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All alarms stop when this screen is destroyed, and the receivers registered in
        // cargarReceptores go, or they would keep handling broadcasts for a destroyed screen.
        Alarmas.stopAllAlarms(context);
        // Must match the manager and context used in cargarReceptores, or the unregister calls
        // fail.
        LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).unregisterReceiver(receptorServer);
        SplashActivity2.getContextOfApplication().unregisterReceiver(receptorAlarma);
        // receptorRed was registered on this activity in onCreate, so the activity's own
        // unregister is the matching call.
        unregisterReceiver(receptorRed);
        filtrosActivos.clear();
    }

    /**
     * Builds the screen: inflates the layout, sets up the print and settings buttons, creates
     * dbHelper, a new lineas and the adapter, wires the RecyclerView and the state buttons, and in
     * cancelled-only mode schedules the cancelled view.
     */
    private void setUI(){
        setContentView(R.layout.tabla_layout);
        btnFiltro = findViewById(R.id.BOTON_CERRAR_FILTRO);
        // filtrosActivos is created here, so onResume, which clears it, has to run after setUI.
        filtrosActivos = new FiltrosActivos(context);
        ImageButton btnConfig = findViewById(R.id.BOTON_CONFIG);
        // The print button is looked up only when printing is enabled; otherwise btnImprimir stays
        // null and every use checks for that.
        if(sp.getBoolean("activar_impresion", false))
            btnImprimir = findViewById(R.id.BOTON_IMPRIMIR);
        if(btnImprimir != null)
            btnImprimir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        JSONObject json = new JSONObject();
                        // Sends orden 16 with the print state from impresion_estado (default "2",
                        // parsed as an int) through EnviarOrden in the background; a bad JSON
                        // build is only printed.
                        json.accumulate("orden", 16)
                                .accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));
                        new EnviarOrden(json.toString(), context).execute();
                        Toast.makeText(context, "¡Imprimiendo notas!", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        if(btnConfig!=null) {
            btnConfig.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // While the paged ticket load is still running (paginaActual below
                    // paginasTotales), the menu is refused with a wait message.
                    if( SplashActivity2.paginaActual < SplashActivity2.paginasTotales ) {
                        Utils.showAlert("Se está realizando la carga de los tickets, se irán mostrando de forma escalonada, por favor espere.", Utils.ctx);
                    } else {
                        PopupMenu popup = new PopupMenu(TablaActivity.this, v);
                        popup.getMenuInflater().inflate(R.menu.menu_navview, popup.getMenu());
                        popup.show();



                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.OPCION_ACTUALIZAR:
                                        try {
                                            // Starts a full reload through actualizar; lines come
                                            // back through ReceptorServer, not here.
                                            TablaActivity.actualizar(context);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case R.id.OPCION_TODAS:
                                        try {
                                            Utils.escribeLineaTxt("Se ha accedido a todas las lineas");
                                        } catch (Exception e) {
                                        }
                                        // All non-served lines with the saved group, salon and
                                        // zone filters, ordered by TB_GRUPOS_COCINA.ORDEN,BASE
                                        // when orden is "ORDEN,BASE" and by BASE otherwise.
                                        dbHelper.cargarLineas(" AND TB_TICKETS_LIN.ESTADO <> ? AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL)" +
                                                (filtros != null && filtros.size() > 0 ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")" : "") +
                                                (filtrosSalon != null && filtrosSalon.size() > 0 ? " AND TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ")" : "") +
                                                (filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0 ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosZonaImpresion) + ")" : ""),
                                            new String[]{"3"}, "ORDER BY " +(orden.compareTo("ORDEN,BASE")==0?"TB_GRUPOS_COCINA.ORDEN,BASE":"BASE"));
                                        lineas.clear();
                                        lineas.addAll(dbHelper.getLineas());
                                        adapterTabla.notifyDataSetChanged();
                                        // Marks the main view, so estado and filtrarPorEstado work
                                        // again.
                                        sp.edit().putInt("vistaActual", 0).apply();
                                        sp.edit().putBoolean("vistaFiltrada", false).apply();
                                        btnFiltro.setVisibility(View.GONE);
                                        break;
                                    case R.id.OPCION_LINEAS_SERVIDAS:
                                        try {
                                            Utils.escribeLineaTxt("Se ha accedido a lineas servidas");
                                        } catch (Exception e) {
                                        }
                                        //Cargar todas las lineas con estado=3 (Servidas)
                                        dbHelper.cargarTicketsLineas("SERVIDO=?", new String[]{"true"}, "ESTADO=?", new String[]{"3"}, null, null, null, null);
                                        // Shows the lines in state 3 of tickets marked SERVIDO,
                                        // and marks view 1, in which estado ignores updates.
                                        lineas.clear();
                                        lineas.addAll(dbHelper.getLineas());
                                        adapterTabla.notifyDataSetChanged();
                                        sp.edit().putInt("vistaActual", 1).apply();
                                        sp.edit().putBoolean("vistaFiltrada", false).apply();
                                        btnFiltro.setVisibility(View.GONE);

                                        break;

                                    case R.id.OPCION_ANULADAS:
                                        // Switches to the cancelled view, stored as vistaActual 2.
                                        anuladas();
                                        break;
                                    case R.id.OPCION_SETTINGS:
                                        try {
                                            Utils.escribeLineaTxt("Se ha accedido a configuración");
                                        } catch (Exception e) {
                                        }
                                        // ConfiguracionesActivity runs on top of this screen;
                                        // onResume picks up its changes when it closes.
                                        Intent settings = new Intent(TablaActivity.this, ConfiguracionesActivity.class);
                                        startActivity(settings);
                                        break;
                                }
                                return true;
                            }
                        });
                    }

                }
            });
        }

        elv_tabla = findViewById(R.id.elv_tabla);
        Drawable divisor = context.getResources().getDrawable(R.drawable.divisor);
        divisor.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Fondo", Color.parseColor(getBaseContext().getString(R.string.color_defecto_fondo))), PorterDuff.Mode.MULTIPLY));
        // Created here rather than in onCreate, so nothing may use dbHelper before setUI has run.
        dbHelper = new DataBaseHelper(context);
        // A new static list is created on each setUI, and the adapter below is bound to this
        // instance.
        lineas = new ArrayList<>();
        // No item animator, so the many notifyDataSetChanged calls redraw rows without animations.
        elv_tabla.setItemAnimator(null);
        elv_tabla.setLayoutManager(new LinearLayoutManager(context));
        elv_tabla.setHasFixedSize(true);
        // Keeps up to 200 off-screen rows built, so long lists scroll without rebinding.
        elv_tabla.setItemViewCacheSize(200);
        elv_tabla.setDrawingCacheEnabled(true);
        elv_tabla.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        adapterTabla = new ListAdapterLineasTabla(this,lineas,dbHelper,this);

        if(elv_tabla != null) {
            elv_tabla.setAdapter(adapterTabla);
            // The adapter attaches its own swipe handling to the list; it is done only when the
            // view was found.
            adapterTabla.attachSwipeHelperToRecyclerView(elv_tabla);
        }

        elv_tabla.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (recyclerView != null && recyclerView.getLayoutManager() != null ) {
                    LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();

                    int pUltimo = lm.findLastCompletelyVisibleItemPosition();
                    // Scrolling to the last fully visible row while pages are still loading shows
                    // the same wait message as the menu.
                    if(pUltimo==lineas.size()-1) {
                        if( SplashActivity2.paginaActual < SplashActivity2.paginasTotales ) {
                            Utils.showAlert("Se está realizando la carga de los tickets, se irán mostrando de forma escalonada, por favor espere.", Utils.ctx);
                        }
                    }

               }

                }


        });

        adapterTabla.notifyDataSetChanged();
        cargarBotonesTabla();
        filtroEstadoBotones();
        // In cancelled-only mode the cancelled view is loaded 500 ms after setup instead of at
        // once.
        if (sp.getBoolean("mostrar_solo_anuladas", false)){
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
     * Replaces the list with every line marked ANULADA, without the group, salon or zone filters,
     * and stores view 2 with no filter active.
     */
    private void anuladas(){
        try {
            Utils.escribeLineaTxt("Se ha accedido a lineas anuladas");
        } catch (Exception e) {
        }
        dbHelper.cargarLineas("ANULADA=? ", new String[]{"true"}, null,null, null);
        lineas.clear();
        lineas.addAll(dbHelper.getLineas());
        adapterTabla.notifyDataSetChanged();
        sp.edit().putInt("vistaActual", 2).apply();
        sp.edit().putBoolean("vistaFiltrada", false).apply();
        btnFiltro.setVisibility(View.GONE);

    }

    /**
     * Static so the menu and onCreate can call it; it resets SplashActivity2's page counters and
     * starts ObtenTickets. With paginasTotales 0 and paginaActual 1 the paginaActual <
     * paginasTotales checks count the load as finished until those fields change again.
     */
    public static void actualizar(Context c) throws Exception {
        Utils.escribeLineaTxt("OBTEN TICKET CARGAR TABLA");
        SplashActivity2.paginasTotales = 0;
        SplashActivity2.paginaActual = 1;
        new SplashActivity2.ObtenTickets().execute();
    }

    /**
     * Wires the four state buttons and btnFiltro. Buttons map to states 0, 1, 2 and -1; a long
     * press also locks the state with a padlock icon, and btnFiltro removes every filter.
     */
    private void filtroEstadoBotones() {

        btnRecibido.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A locked state stays in filtrosActivos, so later queries and checks include it
                // together with whatever filtroActual holds.
                filtrosActivos.addFiltro(0);
                btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.padlock,0);
                filtrarPorEstado(0);
                return true;
            }
        });
        btnPreparacion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                filtrosActivos.addFiltro(1);
                btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.padlock,0);
                filtrarPorEstado(1);
                return true;
            }
        });
        btnServir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                filtrosActivos.addFiltro(2);
                btnServir.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.padlock,0);
                filtrarPorEstado(2);
                return true;
            }
        });
        btnReclamado.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                filtrosActivos.addFiltro(-1);
                btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.padlock,0);
                filtrarPorEstado(-1);
                return true;
            }
        });


        btnRecibido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A short press filters by this state plus any locked ones, without locking it.
                filtrarPorEstado(0);
            }
        });
        btnPreparacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(1);
            }
        });
        btnServir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(2);
            }
        });
        btnReclamado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(-1);
            }
        });


        // Clears every state filter and reloads the main view. Detail items attached to the
        // current entries are collected first and attached again to the reloaded entries whose id
        // equals the item's id_lin_ticket.
        btnFiltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Detalle_linea> detalles=new ArrayList<>();
                for (int a = 0; a < lineas.size(); a++) {
                    for (int c = 0; c < lineas.get(a).getItems().size(); c++) {
                        detalles.add(lineas.get(a).getItems().get(c));
                    }
                }
                sp.edit().putBoolean("vistaFiltrada", false).apply();
                filtrosActivos.clear();
                btnServir.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                filtroActual=5;
                dbHelper.cargarLineas(" AND TB_TICKETS_LIN.ESTADO <> ? AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL)" +
                        (filtros != null && filtros.size() > 0 ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")" : "") +
                        (filtrosSalon != null && filtrosSalon.size() > 0 ? " AND TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ")" : "") +
                        (filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0 ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosZonaImpresion) + ")" : ""),
                        new String[]{"3"}, "ORDER BY TB_GRUPOS_COCINA.ORDEN");
                Log.d(TAG, "onClick filtro estado botones: add");
                lineas.clear();
                lineas.addAll(dbHelper.getLineas());
                // Matching is by entry id against the item's id_lin_ticket; items whose line is no
                // longer in the list are dropped.
                for (int a = 0; a < lineas.size(); a++) {
                    for (int c = 0; c < detalles.size(); c++) {
                        if(lineas.get(a).getId()==detalles.get(c).getId_lin_ticket())
                            lineas.get(a).getItems().add(detalles.get(c));
                    }
                }

                adapterTabla.notifyDataSetChanged();
                sp.edit().putInt("vistaActual", 0).apply();
                // clearAnimation stops any animation on the button before it is hidden.
                btnFiltro.clearAnimation();
                btnFiltro.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Muestra un diálogo para informar al usuario que debe reiniciar la aplicación
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("La orientación de la pantalla ha cambiado. Debes reiniciar la aplicación.")
                .setPositiveButton("Reiniciar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Reinicia la aplicación
                        finish(); // Finaliza la actividad actual

                        // Crea un Intent para iniciar la actividad SplashActivity2
                        Intent restartIntent = new Intent(TablaActivity.this, SplashActivity2.class);
                        // Request code 123456 with FLAG_CANCEL_CURRENT replaces an earlier pending
                        // restart with the same code.
                        PendingIntent intent = PendingIntent.getActivity(TablaActivity.this, 123456, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        // Programa el reinicio de la aplicación
                        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        // Launches SplashActivity2 100 ms later by wall clock, after the process
                        // has been ended just below.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);

                        System.exit(0); // Cierra la aplicación
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only in the main view: reloads the lines in the given state plus any locked states, with the
     * group, zone and salon filters and ordered by orden, then attaches every row of
     * TB_COM_ART_EXTRA as a detail item to its line. In other views only the log line is written,
     * because the whole reload sits inside the vistaActual check.
     */
    private void filtrarPorEstado(int estado){
        // Items collected here are discarded by detalles.clear before use; the ones attached come
        // from the table query.
        ArrayList<Detalle_linea> detalles=new ArrayList<>();
        for (int a = 0; a < lineas.size(); a++) {
            for (int c = 0; c < lineas.get(a).getItems().size(); c++) {
                detalles.add(lineas.get(a).getItems().get(c));
            }
        }
        try {
            Utils.escribeLineaTxt("Se ha activado el filtro de estado " + estado);
        } catch (Exception e) {
        }
        if (sp.getInt("vistaActual", 0)==0) {
            // vistaFiltrada, the filter state and btnFiltro show that a state filter is active
            // until btnFiltro clears it.
            sp.edit().putBoolean("vistaFiltrada", true).apply();
            sp.edit().putInt("filtro", estado).apply();
            filtroActual=estado;

            btnFiltro.setVisibility(View.VISIBLE);
            // With state 2 and no locked states the clause is "ESTADO IN (2)"; locked states
            // follow after a comma in filtrosActivos' own text form. No parameters are bound,
            // since the values are in the SQL text.
            dbHelper.cargarLineas("AND TB_TICKETS_LIN.ESTADO IN (" + String.valueOf(estado) + (filtrosActivos.isVacio()?"":","+filtrosActivos.toString()) + ") AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL)" +
                            (filtros != null && filtros.size() > 0 ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")" : "") +
                            (filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0 ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosZonaImpresion) + ")" : "") +
                            (filtrosSalon != null && filtrosSalon.size() > 0 ? " AND TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ")" : ""),
                    null, "ORDER BY " + orden);
        lineas.clear();

            lineas.addAll(dbHelper.getLineas());

        detalles.clear();
        Cursor cur;
        SQLiteDatabase db = BaseDatos.getInstance(context).getReadableDatabase();

        // Reads every extra row, not only those of the loaded lines; rows without a matching line
        // are ignored by the loop below.
        cur = db.rawQuery("SELECT * from TB_COM_ART_EXTRA ", null);
        if (cur.moveToFirst()) {
            do {
                String descripcion=cur.getString(cur.getColumnIndex("DESCRIPCION"));
                int unidades = cur.getInt(cur.getColumnIndex("UNIDADES"));
                int id_lin=cur.getInt(cur.getColumnIndex("ID_LIN_TICKET"));
                int comentario=cur.getInt(cur.getColumnIndex("ES_COMENTARIO"));

                // Units are stored as text and the last field is always "0"; ES_COMENTARIO is read
                // but not passed on.
                detalles.add(new Detalle_linea(id_lin,""+unidades,descripcion,"0"));

            } while (cur.moveToNext());
        }

            // Items go to each entry whose id equals the row's ID_LIN_TICKET, so one line may
            // receive several items.
            for (int a = 0; a < lineas.size(); a++) {
                for (int c = 0; c < detalles.size(); c++) {
                    if(lineas.get(a).getId()==detalles.get(c).getId_lin_ticket())
                        lineas.get(a).getItems().add(detalles.get(c));
                }
            }



            adapterTabla.notifyDataSetChanged();
        }
    }

    /**
     * Maps each local "ENVIAR" broadcast's ACCION extra to one of the abstract handlers and does
     * the ADD prefiltering before add is called. All handlers run on the main thread.
     */
    public abstract class ReceptorServer extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            // Local codes for the switch below; unknown actions become -1 and nothing happens.
            final int ADD = 0, ANULAR = 1, RECLAMAR = 2, BORRAR = 3, ESTADO = 4, TRASPASO = 5;
            int accion = 0;
            final String s = intent.getStringExtra("ACCION");
            switch (s) {
                case "ADD":
                    accion = ADD;
                    break;
                case "ANULAR":
                    accion = ANULAR;
                    break;
                case "RECLAMAR":
                    accion = RECLAMAR;
                    break;
                case "BORRAR":
                    accion = BORRAR;
                    break;
                case "ESTADO":
                    accion = ESTADO;
                    break;
                case "TRASPASO":
                    accion = TRASPASO;
                    break;
                default:
                    accion = -1;
                    break;
            }
            switch (accion) {
                case ADD:
                    try{
                        // In cancelled-only mode with the cancelled view open, incoming lines are
                        // ignored, so that view shows cancelled lines only.
                        if (sp.getBoolean("mostrar_solo_anuladas", false) && sp.getInt("vistaActual",0)==2){
                            //No hace nada
                        }
                        else {
                            ArrayList<Linea> l = (ArrayList<Linea>) intent.getSerializableExtra("LINEAS");
                            ArrayList<Ticket> t = (ArrayList<Ticket>) intent.getSerializableExtra("TICKETS");
                            // Prevencion de doble add
                            ArrayList<Linea> lineasPrueba = new ArrayList<>();
                            // Missing extras become empty lists, so the checks below never see
                            // null.
                            if(l ==  null){
                                l = new ArrayList<>();
                            }
                            if(t == null){
                                t = new ArrayList<>();
                            }

                            //Borra las lineas que estan repetidas, pero no borra los menus.
                            for (int a = 0; a < l.size(); a++) {
                                // Counts how often this id occurs in the batch. Ids that occur
                                // once are kept; a repeated id is kept only on entries flagged as
                                // menu. Ids [5, 5, 7] with no menus keep only 7.
                                int cont = 0;
                                int valor = l.get(a).getId();

                                for (int c = 0; c < l.size(); c++) {
                                    if(valor == l.get(c).getId()){
                                        cont++;
                                    }
                                }
                                if(cont < 2){
                                    lineasPrueba.add(l.get(a));
                                }
                                else{
                                    if (l.get(a).isMenu()){
                                        lineasPrueba.add(l.get(a));
                                    }
                                }
                            }
                            l.clear();
                            l.addAll(lineasPrueba);

                            //Comprueba si alguna linea ya mostrada ha cambiado de estado, cantidad o grupo de cocina
                            ArrayList<Linea> lineasPrueba2 = new ArrayList<>();
                            // Becomes true when any incoming line matches a shown entry by
                            // id_lin_ticket and differs in state, quantity or kitchen group; both
                            // loops stop at the first such change.
                            boolean sem = false;

                            for (int c = 0; c < l.size() && !sem ; c++) {
                                for (int a = 0; a < lineas.size() && !sem; a++) {
                                    if (lineas.get(a).getId_lin_ticket() == l.get(c).getId_lin_ticket()) {
                                        if (lineas.get(a).getEstado() != l.get(c).getEstado() ||  !lineas.get(a).getCantidad().equals(l.get(c).getCantidad()) || lineas.get(a).getIdGrupoCocina() != l.get(c).getIdGrupoCocina()){
                                            sem = true;
                                        } else{
                                            sem = false;
                                        }
                                    }
                                }
                            }

                            lineasPrueba2 = new ArrayList<>();
                            // Served lines are never added or updated through ADD.
                            for (int c = 0; c < l.size(); c++) {
                                if (l.get(c).getEstado() != Linea.ESTADO_SERVIDO) {
                                    lineasPrueba2.add(l.get(c));
                                }
                            }
                            l.clear();
                            l.addAll(lineasPrueba2);
                            // With no tickets and a change found, the batch is an update. Each
                            // incoming line is applied to the shown entry matched by
                            // id_lin_ticket, and the last match wins. A line with no shown
                            // entry changes nothing.
                            if (t.isEmpty() && sem) {
                                for (int c = 0; c < l.size(); c++) {
                                    int aux = -1;
                                    for (int a = 0; a < lineas.size(); a++) {
                                        if (lineas.get(a).getId_lin_ticket() == l.get(c).getId_lin_ticket()) {
                                            aux = a;
                                        }
                                    }
                                    if (aux >= 0)
                                        modificarLinea(aux, l.get(c));
                                }
                            } else {
                                //Array para borrar los tickets nuevos si ya existen
                                ArrayList<Linea> lineas2 = new ArrayList<>();
                                // A line is kept as new unless a shown entry has the same id and
                                // the same ticket; when several entries share the id, the last one
                                // decides.
                                boolean existe = false;
                                for (int c = 0; c < l.size(); c++) {
                                    existe = false;
                                    for (int a = 0; a < lineas.size(); a++) {
                                        if (lineas.get(a).getId() == l.get(c).getId()) {
                                            if(lineas.get(a).getId_ticket() == l.get(c).getId_ticket()){
                                                existe = true;
                                            }
                                            else{
                                                    existe = false;
                                            }
                                        }

                                    }
                                    if (!existe)
                                        lineas2.add(l.get(c));
                                }
                                l.clear();
                                l.addAll(lineas2);

                                // An empty batch with no tickets only dismisses the progress
                                // dialog.
                                if (l.size() <= 0 && t.size() <= 0) {
                                    progressDialog.dismiss();
                                } else {
                                    add(l, t);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors in the ADD path are logged and shown, and the progress dialog is
                        // left as it is.
                        Log.e(TAG, "onReceive: Error en ADD: " + e.getLocalizedMessage(), e);
                        Toast.makeText(context, "No se han podido añadir los últimos artículos", Toast.LENGTH_LONG).show();
                    }
                    break;
                case ANULAR:
                    // The two lists are parallel: ID_LINEAS holds line ids as text and UNIDADES
                    // the cancelled units at the same positions.
                    anular(intent.getStringArrayListExtra("ID_LINEAS"), intent.getStringArrayListExtra("UNIDADES"));
                    break;
                case BORRAR:
                    // A missing ID_TICKET becomes -1.
                    borrar(intent.getLongExtra("ID_TICKET", -1));
                    break;
                case ESTADO:
                    ArrayList<Linea> lin = (ArrayList<Linea>) intent.getSerializableExtra("LINEAS");
                    estado(lin);
                    break;
                case RECLAMAR: {
                    // ID_LINEAS is a comma-separated string here: "12, 15" becomes ["12","15"]
                    // after trimming, and a null value gives no ids.
                    String idsReclamadas = intent.getStringExtra("ID_LINEAS");
                    String[] idsLineas = idsReclamadas == null ? new String[0] : idsReclamadas.split(",");
                    for (int k = 0; k < idsLineas.length; k++) {
                        idsLineas[k] = idsLineas[k].trim();
                    }
                    // The ids are bound as parameters, one ? each, and the reloaded lines then go
                    // through estado like any state change.
                    dbHelper.cargarLineas("AND TB_TICKETS_LIN.ID IN (" + marcadores(idsLineas.length) + ")", idsLineas, "");
                    estado(dbHelper.getLineas());
                    break;
                }
                case TRASPASO:
                    // Missing extras become 0, so a missing TICKET_DESTINO changes no lines and a
                    // missing MESAORIGEN picks the one-table message.
                    traspaso(
                            intent.getIntExtra("TICKET_ORIGEN", 0),
                                    intent.getIntExtra("TICKET_DESTINO", 0),
                            intent.getIntExtra("MESA", 0),
                            intent.getIntExtra("SALON", 0),
                                    intent.getIntExtra("MESAORIGEN", 0)
                            );
                    break;
            }
        }

        protected abstract void add(ArrayList<Linea> lineas, ArrayList<Ticket> ticket);

        protected abstract void anular(ArrayList<String> id, ArrayList<String> uni);

        protected abstract void borrar(long rowid);

        protected abstract void estado(ArrayList<Linea> lin);

        protected abstract void traspaso(int idOrigen, int idDestino, int idMesa, int salon, int idmesaorigen);
    }

    /**
     * Builds n comma-separated ? markers for an IN clause: 3 gives "?,?,?", and 0 gives an empty
     * string.
     */
    private static String marcadores(int n) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < n; k++) {
            if (k > 0) sb.append(",");
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Reads the Linea in the LINEA extra of a "TRIGGER_ALARMA" broadcast and hands it to alarma.
     */
    public abstract class ReceptorAlarma extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            alarma((Linea) intent.getSerializableExtra("LINEA"));
        }
        protected abstract void alarma(Linea linea);
    }

    /**
     * Reads the Linea in the LINEA extra and the ORDEN extra, -1 when missing, and passes both to
     * update.
     */
    public abstract class ReceptorOrdenes extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            update((Linea) intent.getSerializableExtra("LINEA"),intent.getIntExtra("ORDEN",-1));
        }
        protected abstract void update(Linea linea,int orden);
    }

}
