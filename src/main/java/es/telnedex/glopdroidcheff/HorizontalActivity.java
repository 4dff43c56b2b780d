/*
 * Runs the kitchen display: a static list of tickets, each holding its lines, is shown through
 * HorizontalAdapterGrid and rebuilt either from SQL built from the saved filters or through a
 * reload started by actualizar. Server events arrive as local "ENVIAR" broadcasts whose ACCION
 * extra picks add, estado, anular, borrar, traspaso or delivery; ADD first passes through
 * AddTicketAsyncTask, which either edits shown lines or calls add. Redraws go through notificar
 * and notificarTicket, which accept one call per three seconds and act three seconds later.
 * Main-thread handlers repeat the reload and the temperature check, and static methods report
 * connection failures and can restart the app.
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
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilderParametros;
import es.telnedex.glopdroidcheff.adapters.HorizontalAdapterGrid;
import es.telnedex.glopdroidcheff.asincronas.EnviarOrden;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Detalle_linea;
import es.telnedex.glopdroidcheff.clases.FiltrosActivos;
import es.telnedex.glopdroidcheff.clases.Grupo_cocina;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.MQTTActivity;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the kitchen tickets as a horizontally scrolling grid, rebuilt from the database on each
 * filter change by state, kitchen group, salon and print zone.
 *
 * Screen that keeps the shared static ticket list and applies the ticket and line changes that
 * arrive by broadcast. actualizando and both progress dialogs are static, so the background task
 * below can read and dismiss them.
 */
public class HorizontalActivity extends AppCompatActivity {

    // Receptor que entrega la linea cuya alarma ha saltado
    /**
     * Abstract and non-static, so it must be subclassed and created from an activity instance;
     * each broadcast hands the serialized "LINEA" extra to alarma.
     * onReceive passes the "LINEA" extra as is, so alarma gets null when the extra is absent.
     */
    public abstract class ReceptorAlarma extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            alarma((Linea) intent.getSerializableExtra("LINEA"));
        }

        protected abstract void alarma(Linea linea);
    }

    /**
     * Set to true by every call of actualizar and actualizar2, even when a load is already running
     * and no new one starts; within this class it is only written, never read.
     */
    public static boolean Refrescar;

    //region Variables
    private static HorizontalActivity activity;
    private static final String TAG = "HORIZONTAL_ACTIVITY";

    /**
     * Flat list of the lines currently shown, alongside the lines held inside each Ticket.
     * cargarTickets and the served and cancelled views rebuild it, add and estado append to it,
     * and getIndice searches it when an alarm fires.
     */
    private List<Linea> Lineas;
    /**
     * Outer adapter, created again by cargarRecyclerView on every onResume over the same static
     * tickets list; the ticket-level notifyItem calls in this class go to the latest instance,
     * while each Ticket keeps its own line adapter set through setAdapter.
     */
    private HorizontalAdapterGrid adapter;
    RecyclerView recyclerView;
    /**
     * The code here always reads a query's results through getLineas or getTickets right after the
     * matching cargar call, and calls cargarTicketsBasadosEnLineas straight after loading or
     * replacing the helper's lines, so these calls must stay in that order.
     */
    private DataBaseHelper dbHelper;
    /**
     * Default shared preferences. "vistaActual" holds the current view: 0 active tickets, 1 served
     * lines, 2 cancelled lines; most options below are read from here at the moment they are used.
     */
    private SharedPreferences sp;
    /**
     * Each Ticket holds its own line adapter, and the outer adapter's positions follow this list's
     * indices.
     *
     * Shared by all instances. Both update methods read and remove entries here by index, so those
     * indices must still be current when they run.
     *
     * Shared with the adapter, which gets this same list object; cargarTickets only clears and
     * refills it, so the adapter keeps seeing its current contents.
     */
    public static List<Ticket> tickets;
    /**
     * Kitchen group ids as strings from "filtroGC"; null when the preference is absent, and a null
     * or empty set means no group filter. It is read again in onResume and at the start of each
     * add, and "-1" in it also admits lines with no group in cargarTickets.
     */
    private Set<String> filtros;
    /**
     * Print zone ids from "filtrosOtrasZonaImpresion"; they only count while
     * "mostrar_pedidos_otras_zonas" is true, and then lines in these zones also pass the zone
     * filters of add, cargarTickets and the served view.
     */
    private Set<String> filtrosOtrasZonas;
    /**
     * Salon ids from "filtroSalon". add parses each entry with Integer.parseInt, so a non-numeric
     * entry throws there, while the SQL filters join the entries into an IN list as they are.
     */
    private Set<String> filtrosSalon;
    /**
     * Extra line states locked by long-pressing a state button, used together with filtroActual;
     * isVacio means none is locked, and its toString text is appended to the SQL IN list.
     * onResume, onDestroy, the reset button and the All menu option clear it.
     */
    private FiltrosActivos filtrosActivos;
    private Context context;

    private ReceptorAlarma receptorAlarma;
    private NetworkChangeReciver receptorRed;
    private ReceptorServer receptorServer;

    /**
     * Current state filter: 5 means none, otherwise the state code of the last pressed button (0,
     * 1, 2 or -1). add, estado and the SQL builders test "filtroActual == 5" together with
     * filtrosActivos before filtering by state.
     */
    private int filtroActual;
    /**
     * Reset button for the state filters; filtrarPorEstado shows it, and the reset itself and the
     * All menu option hide it.
     */
    private Button btnFiltro;
    /**
     * Null unless "activar_impresion" was true when cargarBotones ran, so every use checks it
     * first.
     */
    private ImageButton btnImprimir;
    /**
     * State buttons: btnRecibido filters state 0, btnPreparacion 1, btnServir 2 and btnReclamado
     * -1; cargarBotones wires them and colorearBotones styles them.
     */
    private Button btnServir;
    private Button btnRecibido;
    private Button btnReclamado;
    private Button btnPreparacion;

    //---------------------------- HANDLER -----------------------------------//

    private Handler handler = new Handler();
    /**
     * Debounce handler for article total refreshes, used by reiniciarTemporizador(int); ticket
     * refreshes and the delayed removal notice in estado use handler instead.
     */
    private Handler handler2 = new Handler();

    //-------------------------- FIN HANDLER ---------------------------------//

    private long ultimoAcceso = 0;
    /**
     * Time in milliseconds of the last call accepted by notificarTicket; it starts at 0, so the
     * first call is always accepted.
     */
    private long ultimoAccesoTicket = 0;

    /**
     * Guard for actualizar and actualizar2: it stays true from the start of a load until add gets
     * past its early exits in view 0, or until five seconds after AddTicketAsyncTask catches an
     * error; while it is true both methods start no new load.
     */
    public static boolean actualizando = false;
    /**
     * Created and shown in onCreate before the first load; closed by the paths of add and
     * AddTicketAsyncTask that end a batch, by anuladas, by errorConexion, and on the layout pass
     * after add has rebuilt the grid.
     */
    static ProgressDialog progressDialog;
    /**
     * Created only in filtrarPorEstado, so it is null until a state button is first used; each
     * dismissal in this class checks it for null first.
     */
    static ProgressDialog progressDialog_actu;
    boolean filtrado = false;
    /**
     * Activity context kept statically so the static errorConexion and the scroll and menu alerts
     * can build dialogs; each onCreate overwrites it with the newest instance.
     */
    public static Context ctx;

    /**
     * Print zone ids from "filtrosZonaImpresion"; "-1" in the set also admits lines with no print
     * zone, both in add and in cargarTickets.
     */
    private Set<String> filtrosZonaImpresion;
    //endregion

    //region Temporizador para controlar las fechas
    private Timer timer = null;
    /**
     * Period in milliseconds of the delivery check timer; the first run starts with no delay.
     */
    private int tiempoBarridoComprobacionFechas = 30000; //30sg

    /**
     * Index of the last ticket the delivery check has seen; add sets it to tickets.size() - 1
     * after each batch, and the timer keeps it inside the list.
     */
    private int ultimo = 0;

    /**
     * Copy of the ticket list taken by actualizaAdapterTickets on each delivery broadcast and by
     * the timer when it is missing or empty; it is a new list holding the same Ticket objects.
     */
    List<Ticket> ticketsOld = null;
    //endregion

    private List<Ticket> ticketsSinFiltros = new ArrayList<>();
    /**
     * Tickets built by cargarTicketsSinFiltros, or filled with the shown tickets when the served
     * or cancelled view opens while it is empty; once filled it is only refilled after being
     * cleared.
     */
    ArrayList<Ticket> tiketsSinFiltrosAux = new ArrayList<>();
    /**
     * Headers that arrived through add without any visible line; when a later batch brings lines
     * but no header, add looks here and moves the matching header back into tickets.
     */
    public static List<Ticket> ticketsSinLineas = new ArrayList<>();
    /**
     * Lines loaded by cargarTicketsSinFiltros; the lines of tickets that are fully served are
     * taken out again.
     */
    ArrayList<Linea> lineasSinFiltros = new ArrayList<>();

    /**
     * True once a state button is pressed, false after the reset button or the All menu option;
     * add only asks the server for a missing header when this is false or the line's state passes
     * the state filter.
     */
    private boolean filtrosEstadosActivos = false;
    /**
     * Cleared when the temperature alert is shown, which stops the five-minute check from
     * scheduling itself again.
     */
    private boolean muestraMensaje = true;

    // Variable para detectar si se puede enviar un mensaje o mas
    public static int countMostrado = 0;

    /**
     * Runs its dialog on the UI thread of the last created HorizontalActivity, so it may be called
     * from any thread. The counter is raised before the test: calls one to three (countMostrado 1
     * to 3) show a retry dialog, and the fourth and later ones show only the restart dialog.
     */
    public static void errorConexionEnvioEstado() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countMostrado++;

                if(countMostrado < 4){
                    // Mostrar el diálogo de confirmación
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Fallo enviando cambio de estado");
                    builder.setCancelable(false);
                    builder.setMessage("No se ha podido enviar el cambio de estado.");
                    builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            MQTTActivity.intentos = 0;
                            MQTTActivity.publishToAMQP();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Reinicio del gestor de comandas");
                    builder.setCancelable(false);
                    builder.setMessage("No se ha podido enviar el cambio de estado. Se ha detectado que se ha intentado enviar el cambio de estado en diversas ocasiones. Se va a proceder a reiniciar el Gestor de Comandas, debido a esto, los ultimos cambios realizados no serán aplicados. Si el problema persiste pongase en contacto con su distribuidor.");
                    builder.setPositiveButton("Reiniciar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(activity, SplashActivity2.class);

                            // Restart sequence: AlarmManager, a system service, fires this
                            // PendingIntent for SplashActivity2 100 ms from now, after System.exit
                            // has ended this process, so the app comes back at its splash screen
                            // with fresh static state.
                            PendingIntent intent = PendingIntent.getActivity(activity, 123456, i, Intent.FLAG_ACTIVITY_NEW_TASK);
                            AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
                            System.exit(0);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            }
        });
    }

    /**
     * Closes both progress dialogs, then shows a dialog that cannot be cancelled: Finish ends the
     * process, and the parameters option opens CustomDialogBuilderParametros to enter the server
     * address and port. It uses the static ctx, so onCreate must have run first.
     */
    public static void errorConexion() {

        if (progressDialog != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
        System.out.println("ACTU 1");
        if (progressDialog_actu != null) {
            progressDialog_actu.dismiss();
        }

        // Colour for the title and divider of both dialogs built here.
        int GLOP_Color = ctx.getResources().getColor(R.color.colorPrimaryGLOP);
        CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(ctx)
                .setTitle(ctx.getString(R.string.alerta))
                .setTitleColor(GLOP_Color)
                .setDividerColor(GLOP_Color)
                .setMessage(R.string.fallo_conexion2);
        // Ends the process at once with System.exit(0); no activity is finished first.
        customDialogBuilder.setNegativeButton(R.string.finalizar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        customDialogBuilder.setNeutralButton(R.string.editar_parametros, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final CustomDialogBuilderParametros customDialogBuilderParam = new CustomDialogBuilderParametros(ctx)
                        .setTitle("CONEXIÓN CON GLOP")
                        .setTitleColor(GLOP_Color)
                        .setDividerColor(GLOP_Color);
                // Saving restarts the app the same way errorConexionEnvioEstado does, so
                // SplashActivity2 starts again with the values just stored in the preferences.
                customDialogBuilderParam.setPositiveButton("GUARDAR CAMBIOS Y REINICIAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        SharedPreferences.Editor editor = prefs.edit();
                        customDialogBuilderParam.recogerDatos();
                        String ip = customDialogBuilderParam.getDireccionIP();
                        String port = customDialogBuilderParam.getPuerto();
                        // Stored under the keys obtenCabecera reads to build the server address
                        // ("puerto_servicio" and "direccion_ip"), and the terminal is marked as
                        // registered.
                        editor.putString("puerto_servicio", port);
                        editor.putString("direccion_ip", ip);
                        editor.putBoolean("Registrado", true);
                        editor.apply();
                        // commit after apply writes the values synchronously, so they are on
                        // storage before System.exit below ends the process.
                        editor.commit();
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("versionDemo", false).apply();

                        Intent i = new Intent(ctx, SplashActivity2.class);

                        PendingIntent intent = PendingIntent.getActivity(ctx, 123456, i, Intent.FLAG_ACTIVITY_NEW_TASK);
                        AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
                        System.exit(0);


                    }
                });
                customDialogBuilderParam.show();
                customDialogBuilderParam.setCancelable(false);
            }
        });
        customDialogBuilder.setCancelable(false);
        customDialogBuilder.show();
    }

    /**
     * True while this screen is the current view; onCreate sets it and clears the same flag of
     * LineasActivity, GruposCocinaActivity and TablaActivity.
     */
    public static boolean activa = false;

    /**
     * Undoes onCreate: calls Alarmas.stopAllAlarms, unregisters the server receiver from the
     * LocalBroadcastManager it was registered with and the alarm and network receivers from this
     * activity, clears the locked state filters and stops the delivery timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Alarmas.stopAllAlarms(context);


        // Same LocalBroadcastManager instance, built from the application context, as the
        // registration in cargarReceptores.
        LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).unregisterReceiver(receptorServer);
        unregisterReceiver(receptorAlarma);
        unregisterReceiver(receptorRed);

        filtrosActivos.clear();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Order matters here: the static references and the tickets list must exist before setUI,
     * because cargarRecyclerView hands tickets to the new adapter; the receivers are registered
     * before the first load; progressDialog is created after setUI and before actualizar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activa = true;
        LineasActivity.activa = false;
        GruposCocinaActivity.activa = false;
        TablaActivity.activa = false;

        context = this;
        ctx = context;
        activity = this;
        // The screen always opens on view 0 (active tickets), unfiltered.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.edit().putInt("vistaActual", 0).apply();
        sp.edit().putBoolean("vistaFiltrada", false).apply();
        dbHelper = new DataBaseHelper(this.context);
        // Must come before setUI, since cargarRecyclerView passes this list to the adapter, and
        // before actualizar, which empties it.
        tickets = new ArrayList<>();
        Lineas = new ArrayList<>();
        // The server and alarm receivers exist before the first load is started below.
        cargarReceptores();

        // Network changes are watched for the whole life of the activity; onDestroy unregisters
        // this receiver.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receptorRed = new NetworkChangeReciver();
        registerReceiver(receptorRed, intentFilter);

        // Starts with no state filter.
        filtroActual = 5;
        filtrosActivos = new FiltrosActivos(context);

        setUI();

        // Spinner that cannot be cancelled, shown while the first load runs; see progressDialog
        // for where it is closed.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Obteniendo todos los tickets");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Utils.escribeLineaTxt("MOSTRANDO EL MENSAJE");
        try {
            // Errors of the first load are printed and do not stop onCreate; actualizar empties
            // tickets and starts SplashActivity2.ObtenTickets unless a load is already running.
            actualizar(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Schedules the first periodic reload one minute from now.
        actualizarCadaMinuto();
        // Starts or stops the delivery date timer according to
        // "activar_fecha_preparacion_delivery".
        iniciaCompruebaTicketsDeliveryEnFecha();

        // The temperature check is on unless "alerta_temperatura" was set to false.
        if (sp.getBoolean("alerta_temperatura", true)) {
            compruebaTemperatura();
        }

        if (activa) {
            {
                // With no kitchen group filter the colour option is removed, so the check below
                // reads its default false and cargaColoresGrupoCocina is skipped. Example:
                // "filtroGC" empty and "colores_filtro_grupo_cocina" true: the key is removed,
                // getBoolean returns false and no colours are assigned.
                if (PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtroGC", new HashSet<>()).isEmpty())
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("colores_filtro_grupo_cocina").apply();
            }
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colores_filtro_grupo_cocina", false))
                cargaColoresGrupoCocina();
        }
    }

    /**
     * Main-thread loop: the first reading comes five minutes after onCreate, and readings repeat
     * every five minutes until one reaches 60 °C. That reading shows the alert and clears
     * muestraMensaje, so the loop does not schedule itself again.
     */
    private void compruebaTemperatura() {
        // Crear un objeto Handler en el hilo principal
        Handler handler = new Handler(Looper.getMainLooper());

        // Definir un objeto Runnable para ejecutar la tarea repetida
        Runnable RunnableTemperatura = new Runnable() {
            @Override
            public void run() {
                // A reading of 59.9 keeps the loop going; 60.0 or more shows the alert.
                float temperatura = Utils.getProcessorTemperature();

                if (temperatura >= 60.0f) {
                    muestraMensaje = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("¡Alerta de Temperatura!");
                    builder.setMessage("Tu dispositivo ha alcanzado los 60°C. Esta temperatura elevada puede provocar una disminución en el rendimiento y, en algunos casos, cierres automáticos para proteger el hardware interno. Te recomendamos que refrigeres o apagues el dispositivo para permitir que se enfríe. También, considera utilizarlo en un ambiente más fresco y bien ventilado para prevenir el sobrecalentamiento en el futuro.");
                    // Pressing Aceptar opens a second dialog asking whether the risks are
                    // understood; its only button closes it.
                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle("¡Alerta de Temperatura!");
                            builder.setMessage("¿Entiede los riesgos?");
                            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    });
                    builder.create().show();
                }
                // Only false after an alert, so the chain ends there.
                if (muestraMensaje) {
                    // Volver a programar la tarea para que se ejecute nuevamente después de cinco minutos (300000 milisegundos)
                    handler.postDelayed(this, 300000);
                }
            }
        };

        // Programar la tarea para que se ejecute después de cinco minutos (300000 milisegundos)
        handler.postDelayed(RunnableTemperatura, 300000);

    }

    /**
     * The first refresh comes 60 seconds after onCreate whatever the setting; after that the
     * runnable posts itself again only while "switch_actualizar_minuto" is true. The setting is
     * read at every run, so switching it off ends the chain, and switching it on later does not
     * restart it for this activity.
     */
    private void actualizarCadaMinuto() {
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable actualizar = new Runnable() {
            @Override
            public void run() {
                try {
                    // Shares the actualizando guard, so a tick that falls during a running load
                    // starts nothing.
                    actualizar(context);
                    Log.d("ACTUALIZACION", "ACTUALIZANDO1");
                    Utils.escribeLineaTxt("ACTUALIZANDO1");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (sp.getBoolean("switch_actualizar_minuto", false))
                    handler.postDelayed(this, 60000);
            }
        };

        handler.postDelayed(actualizar, 60000);
    }

    /**
     * Runs after onCreate and on every return from another screen: the adapter is built again over
     * the same static list (on first start it is built twice, in setUI and here), the filter sets
     * are read again and the state filters reset without reloading the list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        colorearBotones();

        aplicarFondo();

        cargarRecyclerView();

        filtros = sp.getStringSet("filtroGC", null);
        filtrosSalon = sp.getStringSet("filtroSalon", null);
        filtrosZonaImpresion = sp.getStringSet("filtrosZonaImpresion", null);
        filtrosOtrasZonas = sp.getStringSet("filtrosOtrasZonaImpresion", null);

        // With direct printing on, the manual print button is hidden.
        if (btnImprimir != null) {
            if (sp.getBoolean("impresion_directa", false))
                btnImprimir.setVisibility(View.GONE);
            else
                btnImprimir.setVisibility(View.VISIBLE);
        }

        // Clears the locked filters, the padlock icons and filtroActual; the list itself keeps its
        // contents until the next load.
        filtrosActivos.clear();
        btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        filtroActual = 5;

        // In cancelled-only mode, coming back to the cancelled view (2) reloads it so lines
        // cancelled meanwhile appear.
        if (sp.getBoolean("mostrar_solo_anuladas", false) && sp.getInt("vistaActual", 0) == 2) {
            anuladas();
        }

    }

    /**
     * hideBars must come first, because requestWindowFeature only works before setContentView; the
     * view lookups in the three loaders then need the layout to be set.
     */
    private void setUI() {
        hideBars();

        setContentView(R.layout.horizontal_layout);
        cargarRecyclerView();
        cargarMenu();
        cargarBotones();

        // The 500 ms delay lets onCreate go on and create progressDialog before anuladas, which
        // dismisses it, runs on the main thread.
        if (sp.getBoolean("mostrar_solo_anuladas", false)) {
            Handler handler = new Handler();
            Runnable temporizador = new Runnable() {
                @Override
                public void run() {
                    // Lógica a ejecutar cuando se alcance el tiempo de espera
                    anuladas();
                }
            };
            handler.postDelayed(temporizador, 500);
        }

    }

    /**
     * Starts the delivery check only when "activar_fecha_preparacion_delivery" is on, and
     * otherwise stops any timer still running. The check runs at once and then every
     * tiempoBarridoComprobacionFechas ms on the Timer's own thread.
     */
    private void iniciaCompruebaTicketsDeliveryEnFecha() {
        if (sp.getBoolean("activar_fecha_preparacion_delivery", false)) {
            ultimo = tickets.size();
            // Cancels any earlier timer so only one check runs at a time.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            Log.d(TAG, "iniciaCompruebaTicketsDeliveryEnFecha: ultimo: " + ultimo);

            //Timer para comprobar tickets por mostrar en delivery
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer thread, while tickets and the adapter belong
                    // to the UI thread, so the body is handed over.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Takes a snapshot when none exists yet or the last one is empty.
                            if (ticketsOld == null || ticketsOld.size() == 0)
                                ticketsOld = new ArrayList<>(tickets);

                            // When the last index was never set but tickets exist, it points at
                            // the last ticket; four tickets give ultimo = 3.
                            if (tickets.size() > 0 && ultimo == 0)
                                ultimo = tickets.size() - 1;

                            int sizeAntes = tickets.size();

                            Log.d(TAG, "run: Ejecutando comprobobador de tickets por mostrar de delivery: antes dew cargar tickets: ultimo: " + ultimo + " tamaño lista: " + tickets.size() + " tamaño: " + sizeAntes);

                            if (ticketsOld.size() >= tickets.size()) {
                                ticketsOld.size();
                                tickets.size();
                            }

                            Log.d(TAG, "run: Ejecutando comprobobador de tickets por mostrar de delivery: despues de cargar tickets: ultimo: " + ultimo + " tamaño lista: " + tickets.size() + " tamaño: " + sizeAntes);

                            if (sizeAntes < tickets.size() && ultimo <= sizeAntes) {//se ha añadido un nuevo elemento al ArrayList
                                Log.d(TAG, "run: resetea contador ultimo ticket");
                                reseteaContadorUltimoTicket();
                                Sonidos.play(Sonidos.ORDEN_RECIBIDA);
                                System.out.println("SONANDO 1");
                                ultimo++;
                            }

                            // Keeps ultimo near the end of the list: with 10 tickets and ultimo 7
                            // the gap is 3, more than 1, so ultimo becomes 9.
                            int sizeMayor1 = tickets.size() - ultimo;

                            if (sizeMayor1 > 1) {
                                Log.d(TAG, "run: la diferencia entre el tamaño de la lista y el ultimo son más de 1");
                                ultimo = tickets.size() - 1;
                            }

                            // With 5 tickets and ultimo 6, ultimo is brought back to 4.
                            if (ultimo > tickets.size()) {
                                Log.d(TAG, "run: ultimo es mayor que tamaño lista ticket");
                                ultimo = tickets.size() - 1;
                            }
                        }
                    });
                }
            };
            // Establecer la tarea para que se ejecute de forma periódica
            // El método scheduleAtFixedRate() programa la tarea para que se ejecute periódicamente.
            // Los argumentos son: tarea, retraso inicial, intervalo de repetición.
            // En este caso, la tarea se ejecutará cada tiempoBarridoComprobacionFechas milisegundos.
            timer.scheduleAtFixedRate(timerTask, 0, tiempoBarridoComprobacionFechas);
        } else {
            // Pausar o detener el timer si no tiene que estar
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            Log.d(TAG, "iniciaCompruebaTicketsDeliveryEnFecha: No está el filtro activo no tiene que comprobar si hay tickets ultimo");
        }

    }


    /**
     * Restarts the timer of the last ticket in the list from now (SystemClock.elapsedRealtime),
     * stores it and redraws the grid; the list must not be empty, or get(-1) throws.
     */
    private void reseteaContadorUltimoTicket() {

        tickets.get(tickets.size() - 1).setBase(SystemClock.elapsedRealtime());
        tickets.get(tickets.size() - 1).updateDB(context);

        adapter.notifyDataSetChanged();
        Utils.escribeLineaTxt("NOTIFY LINEA 379");
    }

    /**
     * In any view other than 0, back returns to view 0 through the preferences only, without
     * reloading the list; in cancelled-only mode, and in view 0, it asks before leaving instead.
     * Leaving finishes the activity and ends the process with System.exit.
     */
    @Override
    public void onBackPressed(){
        int n = sp.getInt("vistaActual", 0);
        if(n != 0){
            if(!sp.getBoolean("mostrar_solo_anuladas", false)) {
                sp.edit().putInt("vistaActual", 0).apply();
                sp.edit().putBoolean("vistaFiltrada", false).apply();
            }else {
                CustomDialogBuilder d = new CustomDialogBuilder(this).setTitle(getString(R.string.salir))
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setMessage(R.string.seguro_salir);
                // The cancel label sits on the positive button, whose handler does nothing, so the
                // dialog just closes.
                d.setPositiveButton(R.string.dialogo_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                d.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sp.edit().putBoolean("vistaFiltrada", false).apply();
                        if(sp.getBoolean("Switch_Seleccion_Vista", true)) {
                            // Exit animation only when "Switch_Seleccion_Vista" is on (default
                            // true).
                            overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                        }
                        try {
                            Utils.escribeLineaTxt("Se ha salido de la vista");
                        }catch (Exception ee){}
                        finish();
                        System.exit(0);
                    }
                });
                d.show();
            }
        }
        else {
            CustomDialogBuilder d = new CustomDialogBuilder(this).setTitle(getString(R.string.salir))
                    .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                    .setMessage(R.string.seguro_salir);
            d.setPositiveButton(R.string.dialogo_cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // Same exit confirmation as in the cancelled-only branch above.
            d.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sp.edit().putBoolean("vistaFiltrada", false).apply();
                    if(sp.getBoolean("Switch_Seleccion_Vista", true)) {
                        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                    }
                    try {
                        Utils.escribeLineaTxt("Se ha salido de la vista");
                    }catch (Exception ee){}
                    finish();
                    System.exit(0);
                }
            });
            d.show();
        }
    }


    /**
     * Returns 5 when no state filter is set, otherwise the filtered state code.
     */
    public int getFiltroActual(){
        return filtroActual;
    }

    /**
     * Removes the first ticket with this id: stops the timers of the ticket and of each of its
     * lines with tiempoNull, then notifies the removal at its old index. Nothing happens when no
     * ticket matches.
     */
    public void eliminarTicket(long id) {
        for(int i = 0; i < tickets.size(); i++) {

            if(tickets.get(i).getId() == id) {
                tickets.get(i).tiempoNull();
                for(int j = 0; j < tickets.get(i).getLineas().size(); j++){
                    ((Linea) tickets.get(i).getLineas().get(j)).tiempoNull();
                }
                tickets.remove(tickets.get(i));
                adapter.notifyItemRemoved(i);
                Utils.escribeLineaTxt("REMOVED LINEA 379");
                break;
            }
        }

    }

    /**
     * Redraws each ticket holding at least one line of this article id, but only when
     * "mostrar_total_articulos" is on. A ticket is skipped while the RecyclerView computes a
     * layout, because notifying then makes RecyclerView throw.
     */
    private void notificarDespuesDeTiempo(int id) {
        boolean dev_mode = Utils.esPedroPorto;
        if(sp.getBoolean("mostrar_total_articulos",false)){
            for(int i = 0; i < tickets.size(); i++) {

                // Cada ticket que contenga el artículo se refresca una sola vez
                for(int j = 0; j < tickets.get(i).getLineas().size(); j++) {
                    if (((Linea) tickets.get(i).getLineas().get(j)).getIdArticulo() == id) {
                        if (!recyclerView.isComputingLayout()) {
                            System.out.println("Estoy aqui " + i);
                            adapter.notifyItemChanged(i);

                        }
                        Utils.escribeLineaTxt("CHANGED LINEA 502");

                        // Leaves the line loop after the first match, so a ticket holding the
                        // article twice is redrawn once.
                        break;
                    }
                }

            }
        }
    }

    /**
     * Int overload, used by notificar: drops every pending runnable of handler2 and schedules one
     * article refresh three seconds later. Java picks the overload by argument type, so the long
     * ids of notificarTicket reach the other one.
     */
    private void reiniciarTemporizador(final int id) {
        handler2.removeCallbacksAndMessages(null);


        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificarDespuesDeTiempo(id);

            }
        }, 3000);
    }

    /**
     * Throttle for article refreshes: a call is accepted only if more than 3000 ms passed since
     * the last accepted one, and calls inside the window are dropped, not queued. Example: calls
     * at 0, 1000 and 3500 ms; the first schedules a refresh at 3000, the second is ignored, the
     * third schedules another at 6500.
     */
    public void notificar(int id) {
        long tiempoActual = System.currentTimeMillis();

        // Verifica si han pasado más de 3 segundos desde la última notificación
        if (tiempoActual - ultimoAcceso > 3000) {
            ultimoAcceso = tiempoActual;
            reiniciarTemporizador(id);


        }
    }

    /**
     * Redraws the line adapter of every ticket with this id, catching and printing errors per
     * ticket so one failure does not stop the loop, then redraws the whole grid three seconds
     * later. With the throttle delay, that full redraw comes about six seconds after the accepted
     * notificarTicket call.
     */
    private void notificarTicketDespuesDeTiempo(long id) {
        boolean dev_mode = Utils.esPedroPorto;
        for(int i = 0; i < tickets.size(); i++) {
            try {
                if (tickets.get(i).getId() == id) {
                    tickets.get(i).getAdapter().notifyDataSetChanged();
                }
            }catch (Exception ee){
                ee.printStackTrace();
            }
        }
        // A new Handler on each call, so an earlier pending full redraw is not cancelled by a
        // later one.
        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("BUENAS TARDES");
                adapter.notifyDataSetChanged();
            }
        }, 3000);
    }

    /**
     * Long overload, used by notificarTicket: cancels every pending runnable of handler, then
     * schedules notificarTicketDespuesDeTiempo three seconds later.
     */
    private void reiniciarTemporizador(final long id) {
        handler.removeCallbacksAndMessages(null);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("SE ESTA EJECUTANDO");
                notificarTicketDespuesDeTiempo(id);
            }
        }, 3000);
    }

    /**
     * Same 3000 ms throttle as notificar with its own timestamp, so article and ticket refreshes
     * do not block each other.
     */
    public void notificarTicket(long id) {
        long tiempoActual = System.currentTimeMillis();

        // Verifica si han pasado más de 3 segundos desde la última notificación
        if (tiempoActual - ultimoAccesoTicket > 3000) {
            ultimoAccesoTicket = tiempoActual;
            reiniciarTemporizador(id);

        }
    }

    /**
     * Fullscreen without a title bar; Utils.EsconderBarras then works on the window.
     */
    private void hideBars(){
        Utils u = new Utils();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        u.EsconderBarras(getWindow());
    }

    //---------------------------------- CLASE EXTERNA PARA ESCUCHAR BROADCAST ------------------//


    private void cargarReceptores() {


        // Anonymous subclass that implements each ACCION on the activity's own fields; it is
        // registered after its creation below.
        receptorServer = new ReceptorServer() {
            @Override
            protected void delivery(String idTicket) {
                // Takes a snapshot of the list, reloads the ticket by its numeric id from the
                // database, redraws the first shown copy and shows an alert with its reference and
                // salon, marked WEB when the installation is "ECOM". A non-numeric id makes
                // parseInt throw, which onReceive catches.
                Log.d("HORIZONTAL_ACTIVITY", "delivery: Recibido receptorServer: Accion: Delivery con idTicket: " + idTicket);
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
                // In this class add is only called from AddTicketAsyncTask.doInBackground, so it
                // runs on a worker thread. Steps: normalise groups, drop or transfer lines already
                // shown, apply the group, zone, salon and delivery date filters, attach the lines
                // to new or existing tickets, clean the whole list, then notify and play sounds.
                Utils.escribeLineaTxt("INICIO METODO AÑADIR");
                Utils.escribeLineaTxt(" INICIO COMPROBACION AÑADIR SI LA LINEA YA EXISTE DEBERIA MODIFICAR");
                for (int i = 0; i < ls.size(); i++) {
                    // A line with group id 0 and no group name gets -1, the id that the checks for
                    // new tickets further down accept as "no group".
                    if (ls.get(i).getIdGrupoCocina() == 0 && ls.get(i).getGrupoCocina() == null) {
                        ls.get(i).setIdGrupoCocina(context, -1);
                    }
                }
                try {
                    for (int i = 0; i < ls.size(); i++) {
                        for (int v = 0; v < tickets.size(); v++) {
                            for (int j = 0; j < tickets.get(v).getLineas().size(); j++) {
                                // A line already shown with the same id and ticket is dropped from
                                // the batch and the indexes are reset to scan again; the ls.size()
                                // > 0 test ends the checks once every line was dropped. The same
                                // line id under another ticket counts as a transfer between
                                // tables.
                                if (ls.size() > 0 && tickets.get(v).getLineas().get(j).getId() == ls.get(i).getId()) {
                                    if (ls.get(i).getId_ticket() == tickets.get(v).getId()) {
                                        ls.remove(i);
                                        v = 0;
                                        i = 0;
                                        j = -1;
                                    } else {
                                        try {
                                            System.out.println("ES TRASPASO DE LINEA");
                                            AlertDialog.Builder ab = new AlertDialog.Builder(HorizontalActivity.this);
                                            // Transfer: the source ticket is read from the
                                            // database by the shown line's ticket id and the
                                            // destination by the incoming one; each side is named
                                            // by its table name when it has a table (getMesa > 0),
                                            // else by its name, else by the table stored for its
                                            // row.
                                            final Ticket t1 = dbHelper.getTicketConId(tickets.get(v).getLineas().get(j).getId_ticket());
                                            final Ticket t2 = dbHelper.getTicketConId(ls.get(i).getId_ticket());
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
                                            // The dialog and the removal of the line from the
                                            // source ticket run on the UI thread, using the
                                            // indexes captured during the scan.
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
                    if (filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0) {
                        boolean coincide = false;

                        String textoZonas = TextUtils.join(",",filtrosZonaImpresion);
                        String textoOtrasZonas = "";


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
                // Delivery tickets whose preparation time is more than two minutes away are held
                // back with their lines. Example: preparation at 12:30 and now 12:27: the
                // threshold 12:28 is still ahead, so the ticket is hidden; at 12:29 it passes. An
                // error reading the date leaves the header in place.
                boolean activar_fecha_preparacion = sp.getBoolean("activar_fecha_preparacion_delivery", false);

                if (activar_fecha_preparacion) {
                    ArrayList<Integer> idsTicketsOcultos = new ArrayList<>();
                    for (int i = 0; i < ts.size(); i++) {
                        Date fecha_preparacion = null;
                        try {
                            fecha_preparacion = ts.get(i).getFechaPreparacionDate();
                            Date hora_actual = Calendar.getInstance().getTime();

                            if (fecha_preparacion != null) {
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

                    // Removes every incoming line of a hidden ticket, resetting the indexes after
                    // each removal.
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
                // A header with no surviving line is still added unless it is paid: appended when
                // "ordenacion_llegada_ticket" is false, inserted at index 0 when it is true.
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
                // With exactly one header, posicion becomes the index of the last shown ticket
                // with its id, or stays -1.
                int posicion = -1;
                boolean existe = false;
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
                    // Sorts the batch with OrganizadorLineas before it is attached; a sort error
                    // only shows a toast and the lines keep their order.
                    Collections.sort(ls, new OrganizadorLineas(context));
                } catch (Exception e) {
                    Log.e("HORIZONTAL_ACTIVITY", "add: Error organizando lineas:" + e.getLocalizedMessage(), e);
                    Toast.makeText(context, "No se han podido organizar las líneas de la última nota", Toast.LENGTH_LONG).show();
                }
                Utils.escribeLineaTxt(" *FIN BUSQUEDA SI YA TENEMOS EL TICKET AÑADIDO");
                // Only the active view (0) changes the list; the served and cancelled views just
                // close the progress dialogs in the else branch.
                if (sp.getInt("vistaActual", 0) == 0 && ts != null) {
                    if (ts.size() == 0) {
                        Log.e("HORIZONTAL_ACTIVITY", "add: no se ha recibido ningun ticket de la orden");
                        if (ls.size() == 0) {
                            Log.e("HORIZONTAL_ACTIVITY", "add: No hay lineas tampoco, salimos del metodo,¿Qué ha pasado?");
                            // Nothing to add: closing the dialogs ends the progress display of the
                            // load.
                            progressDialog.dismiss();
                            System.out.println("ACTU 3");
                            if(progressDialog_actu != null) {
                                progressDialog_actu.dismiss();
                            }
                            return;
                        } else {
                            Utils.escribeLineaTxt("     INICIO BUSQUEDA TICKET ASOCIADO A LINEA");
                            Log.e("HORIZONTAL_ACTIVITY", "add: Intentando recuperar ticket");
                            boolean exists = false;
                            Ticket t = new Ticket();
                            // Only the first line's ticket id is looked up, so a batch without
                            // headers is handled as one ticket: first among the shown tickets,
                            // then in ticketsSinLineas, which moves a match into tickets.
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
                            // t may be the blank Ticket created above; it is dropped again below
                            // when no shown ticket has its id.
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
                            // Kept for the server fetch below, which takes the id as text.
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
                                // When the header is still missing it is fetched from the server
                                // with obtenCabecera, which blocks this worker thread until the
                                // HTTP call ends; this only happens when the state filters admit
                                // the first line and the salon filter removed no header. The
                                // fetched header then goes through the same salon filter.
                                try{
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
                                // No header was recovered, so the batch is abandoned.
                                if (ts.size() == 0) {
                                    return;
                                }
                                Utils.escribeLineaTxt("     TICKET RECUPERADO");
                            }
                        }
                    }
                    Utils.escribeLineaTxt(" INICIO AÑADIR LINEAS A LOS TICKETS");
                    // Known ticket: a line is added only if its article is in a selected print
                    // zone and kitchen group, its state passes the filters, the ticket does not
                    // hold it yet, and it is not the "envio" article unless
                    // "mostrar_articulo_envio" is on. Each addition posts notificarTicket to the
                    // UI thread, where the throttle keeps only the first.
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

                            // New tickets: each line joins the header with its ticket id after the
                            // same checks as above, except that lines with no zone or with group
                            // -1 also pass.
                            for (Ticket ticket : ts) {
                                for (Linea linea : ls) {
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

                            // Each header gets its line adapter and joins the list unless it was
                            // already there (existe), and only when the first header is unpaid or
                            // the batch brought lines.
                            for (Ticket ticket : ts) {
                                    ticket.setAdapter(context, dbHelper, HorizontalActivity.this);

                                    if(!existe) {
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


                    try {
                        Ticket ticketLinea = new Ticket();
                        for (Ticket ticket : tickets
                                ) {
                            if (ticket.getId() == ls.get(0).getId_ticket()) {
                                ticketLinea = ticket;
                            }
                        }
                        Utils.escribeLineaTxt(" MOSTRAMOS MENSAJE COMO QUE HEMOS RECIBIDO ARTICULOS");
                        // Short toast naming the table of the first line's ticket; any error, such
                        // as an empty batch, skips it silently.
                        Toast.makeText(context, String.format("¡Articulos de mesa %s!", dbHelper.getMesaTicket(ls.get(0).getId_ticket(), ticketLinea.getIdSalon(), ticketLinea.getMesa())), Toast.LENGTH_SHORT).show();
                    }catch (Exception e){

                    }

                    // Reaching this point in view 0 ends the load flag, which lets actualizar
                    // start a new load.
                    if(actualizando){
                        actualizando = false;
                    }

                    // The cleanup that follows covers the whole list, not just this batch: served
                    // lines go (unless "borrar_linea_servida" is false), then tickets with no
                    // lines, then tickets whose lines are all served.
                    if (sp.getBoolean("borrar_linea_servida", true) == true) {
                        Utils.escribeLineaTxt(" INICIO BORRADO LINEAS SERVIDAS");
                        for (int i = 0; i < tickets.size(); i++) {
                            for (int j = 0; j < tickets.get(i).getLineas().size(); j++) {
                                if (tickets.get(i).getLineas().get(j).getEstado() == Linea.ESTADO_SERVIDO) {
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
                            if(tickets.get(i).getLineas().get(j).getEstado() != Linea.ESTADO_SERVIDO){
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
                    // Tickets that appear twice are merged: the lines of the later copy are
                    // appended to the earlier one and the copy removed.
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
                    // Removes repeated line ids inside each ticket, so a line appears once per
                    // card.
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

                    // A batch with several headers plays the order sound once; a single header
                    // with lines notifies an insertion and plays the sound tagged with its ticket
                    // id; a single header without lines is kept in ticketsSinLineas for a later
                    // batch.
                    if(ts.size() > 1) {
                        Sonidos.play(Sonidos.ORDEN_RECIBIDA);
                        System.out.println("SONANDO 2");

                        Utils.escribeLineaTxt("NOTIFY LINEA 1028");
                    }else if(ts.size() <= 1 && ts.size() != 0){
                        if(sp.getBoolean("ordenacion_llegada_ticket", false) == false) {
                            if (ts.get(0).getLineas().size() > 0) {
                                if(!recyclerView.isComputingLayout()) {
                                    adapter.notifyItemInserted(adapter.getItemCount() + 1);
                                }
                                Sonidos.play(Sonidos.ORDEN_RECIBIDA, ts.get(0).getId());
                                System.out.println("SONANDO 3");
                                Utils.escribeLineaTxt("INSERTED LINEA 1034");
                            } else {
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
                                Sonidos.play(Sonidos.ORDEN_RECIBIDA, ts.get(0).getId());
                                System.out.println("SONANDO 4");
                                Utils.escribeLineaTxt("INSERTED LINEA 1044");
                            } else {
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
                        // With article totals shown, each incoming article triggers notificar,
                        // whose throttle keeps only the first inside three seconds.
                        if (sp.getBoolean("mostrar_total_articulos", false) == true) {
                            for (int i = 0; i < ls.size(); i++) {
                                notificar(ls.get(i).getIdArticulo());
                            }
                        }
                    Utils.escribeLineaTxt(" *FIN NOTIFICAR ACTUALIZACION COUNTS DE ARTICULOS");
                    // Marks the last ticket as seen for the delivery check.
                    ultimo = tickets.size() - 1;
                    Utils.escribeLineaTxt("HE CARGADO TODO LO QUE TENIA Y OCULTO EL MENSAJE");

                   // progressDialog closes on the grid's next layout pass, once the new tickets
                   // are drawn. The listener stays registered, so it runs again on later layouts,
                   // and dismissing a closed dialog has no effect.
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

            // Index of the last shown ticket with this id, or -1; estado replaces it with the
            // first match right after.
            private int getIndiceTicket(long id_ticket){
                int posicion = -1;
                for(int i = 0 ; i < tickets.size() ; i++){
                    if(tickets.get(i).getId() == id_ticket){
                        posicion = i;
                    }
                }
                return posicion;
            }

            @Override
            protected void anular(final ArrayList<String> ids, final ArrayList<String> cantidades) {

                Log.d("HORIZONTAL_ACTIVITY", " Anuladas: " + ids.toString() + " " + cantidades.toString());
                ArrayList<String> idsAnuladas = new ArrayList<>();
                ArrayList<String> cantidadesAnuladas = new ArrayList<>();

                // The annulment reaches the database once, whatever the number of tickets shown.
                dbHelper.anularLineas(ids, cantidades);

                // In "mostrar_solo_anuladas" mode, every ticket is reloaded first. At the end, the
                // list is rebuilt with cancelled lines only.
                if(sp.getBoolean("mostrar_solo_anuladas", false) == true){
                    tickets.clear();
                    dbHelper.cargarTicketsLineas(null, null, null, null,null, null, null, null);
                    tickets.addAll(dbHelper.getTickets());
                }

                // A line matched by its own id has its alarm stopped. It is marked cancelled
                // outright when its id differs from its id_lin_ticket; otherwise only when the
                // cancelled units equal its whole quantity. Example: a line of 3 units with a
                // cancel of 3 is marked, with a cancel of 1 it is not.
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
                                        // A line matched through id_lin_ticket is marked cancelled
                                        // only when its own id differs from that value.
                                        tickets.get(i).getLineas().get(k).setAnulada(true);
                                    } else {
                                        tickets.get(i).getLineas().get(k).setAnulada(false);
                                    }
                                    // Collected with the units of this cancel id, to be stored for
                                    // this ticket below.
                                    idsAnuladas.add(tickets.get(i).getLineas().get(k).getId() + "");
                                    cantidadesAnuladas.add(cantidades.get(j));
                                }
                            }
                        }
                    }



                    // Stores the lines this ticket annuls through their id_lin_ticket; the lists
                    // are then emptied, so no ticket stores them again.
                    dbHelper.anularLineas(idsAnuladas, cantidadesAnuladas);
                    idsAnuladas.clear();
                    cantidadesAnuladas.clear();

                    // A partial cancel the database did not mark applies only to pending lines
                    // (state 0 or -1). The line keeps the units left, and an extra cancelled copy
                    // carries the cancelled quantity.
                    for (int k = 0; k < ids.size(); k++) {
                        if(!dbHelper.isLineaAnulada(ids.get(k))) {
                            for (int l = 0; l < tickets.get(i).getLineas().size(); l++) {
                                if (tickets.get(i).getLineas().get(l).getId() == Integer.parseInt(ids.get(k)) && (tickets.get(i).getLineas().get(l).getEstado() == Linea.ESTADO_RECIBIDO || tickets.get(i).getLineas().get(l).getEstado() == Linea.ESTADO_RECLAMADO)) {

                                    // Example: a pending line of 5 units with 2 cancelled keeps 3
                                    // units, is stored, and gets a cancelled copy of 2 units.
                                    tickets.get(i).getLineas().get(l).setCantidad(tickets.get(i).getLineas().get(l).getCantidad() - Double.parseDouble(cantidades.get(k)));
                                    tickets.get(i).getLineas().get(l).updateDb(context);

                                    Linea lineaAnuladaDuplicada = Controlador.getDatosDe(context, tickets.get(i).getLineas().get(l));
                                    // The copy gets an id computed as (nextLong() % 8000001) +
                                    // 1000000, so a remainder of 42 gives 1000042; it is stored
                                    // with addToDb2 before it joins the ticket.
                                    lineaAnuladaDuplicada.setId(Integer.parseInt("" + ((new Random().nextLong() % 8000001) + 1000000)));
                                    lineaAnuladaDuplicada.setAnulada(true);
                                    lineaAnuladaDuplicada.setCantidad(Double.parseDouble(cantidades.get(k)));

                                    lineaAnuladaDuplicada.addToDb2(context);

                                    tickets.get(i).getLineas().add(lineaAnuladaDuplicada);
                                }
                            }
                        }

                    }



                    // Reloads the ticket's deleted flag from the database.
                    tickets.get(i).setEliminado(dbHelper.ticketEliminado(tickets.get(i).getId()));


                    // Normal mode redraws each ticket in place; cancelled-only mode rebuilds the
                    // whole list below instead.
                    if(sp.getBoolean("mostrar_solo_anuladas", false) == false) {
                        tickets.get(i).getAdapter().notifyDataSetChanged();
                        adapter.notifyItemChanged(i);
                    }
                }

                if(sp.getBoolean("mostrar_solo_anuladas", false) == true){
                    // Only cancelled lines that are not archived, grouped into their tickets; each
                    // ticket gets a new adapter. anuladas then reloads with its own query and
                    // switches to view 2.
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

            @Override
            protected void borrar(final long id) {

                Log.i("HORIZONTAL_ACTIVITY", "borrar: " + id);

                int posicion = 0;
                boolean existe = false;

                // Marks the first shown ticket with this id as paid, stores that and names its
                // table in a toast; an id that is not shown only gets a toast with the id.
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

                // With "borrar_linea_cobrada_a_servida" on, five seconds later every line of the
                // ticket is set served and stored, the change is published through
                // SplashActivity2.rabbitMQ and applied here through estado. Example: lines with
                // id_lin_ticket 11, 12 and 13 build "11,12,13".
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
                                        tickets.get(i).getLineas().get(j).setEstado(Linea.ESTADO_SERVIDO);
                                        tickets.get(i).getLineas().get(j).updateDb(context);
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
                                // "impresion" is 1 only when direct printing is on,
                                // "impresion_estado" is "3" and printing is enabled; otherwise 0.
                                json.accumulate("id_linea", ids)
                                        .accumulate("impresion", sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado","2").equals(String.valueOf(3)) && sp.getBoolean("activar_impresion",false) == true ? 1 : 0)
                                        .accumulate("estado", "3")
                                        .accumulate("accion", "cambio_estado");
                                SplashActivity2.rabbitMQ.publishMessage(json.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            estado(lineas);

                        }
                    },5000);

                }

                // The ticket is deleted from the database when it is paid and either fully served
                // or covered by "borrar_linea_cobrada_a_servida"; this runs now, before the
                // delayed runnable above.
                if ((dbHelper.comprobarTicketServido(id) || sp.getBoolean("borrar_linea_cobrada_a_servida", false) == true) && dbHelper.ticketCobrado(id)) {
                    dbHelper.eliminarTicket(id);
                }

                adapter.notifyItemChanged(posicion);
                Utils.escribeLineaTxt("CHANGED LINEA 1263");


            }

            @Override
            protected void estado(final ArrayList<Linea> ls) {
                // Applies state changes line by line. If a line's ticket is shown, the line is
                // updated, removed or added according to the filters; if not, the ticket is
                // rebuilt from the database and appended.
                Utils.escribeLineaTxt("INICIO METODO CAMBIO ESTADO RECIBIDO DESDE OTRO TERMINAL");
                // Only the active view (0) reacts; the served and cancelled views keep their
                // loaded lists.
                if (sp.getInt("vistaActual", 0) != 0) {
                    return;
                }
                for (int i = 0; i < ls.size(); i++) {
                    Log.i("HORIZONTAL_ACTIVITY", "estado: linea -> " + ls.get(i).getId() + "-" + ls.get(i).getName() + "Tamaño del array: " + ls.size());
                    // getIndiceTicket returns the last match; the loop below replaces it with the
                    // first match when one exists.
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
                            // No filter: the line takes the new data. modificarLinea may remove
                            // served lines and even the whole ticket, so the ticket and line
                            // indexes are looked up again before use.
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
                                if(ls.get(i).getEstado() == Linea.ESTADO_SERVIDO && sp.getBoolean("borrar_linea_servida", true) == true){
                                    Log.i("HORIZONTAL_ACTIVITY", "estado: La linea está servida" );
                                    // With "borrar_linea_servida" on (default), a served line
                                    // leaves the ticket.
                                    if(nuevaPos != -1 && nuevaPosPorIdLinea != -1){
                                        tickets.get(nuevaPos).getLineas().remove(nuevaPosPorIdLinea);
                                    }
                                }

                                if(nuevaPos != -1) {
                                    notificarTicket(tickets.get(nuevaPos).getId());
                                    // A ticket left empty is removed at once, but its removal
                                    // notice is posted one second later on handler.
                                    if (tickets.get(nuevaPos).getLineas().size() == 0) {
                                        Log.i("HORIZONTAL_ACTIVITY", "estado: El ticket no tiene lineas que mostrar, eliminando");
                                        tickets.remove(nuevaPos);
                                        final int finalNuevaPos = nuevaPos;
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
                                        // The ticket timer stops when every line is served or
                                        // belongs to a secondary zone
                                        // (Utils.LineaEsZonaSecundaria); the loop ends at the
                                        // first other line.
                                        for(int k = 0 ; k < tickets.get(nuevaPos).getLineas().size() && todasServidas ; k++){
                                            if(tickets.get(nuevaPos).getLineas().get(k).getEstado() == Linea.ESTADO_SERVIDO || Utils.LineaEsZonaSecundaria(tickets.get(nuevaPos).getLineas().get(k),context)) {
                                                todasServidas = true;
                                            }else{
                                                todasServidas = false;
                                            }
                                        }

                                        if(todasServidas){
                                            tickets.get(nuevaPos).tiempoNull();
                                        }

                                        // Served lines stop their own timers as well.
                                        for(int U = 0 ; U < tickets.get(nuevaPos).getLineas().size() ; U++){
                                            if(tickets.get(nuevaPos).getLineas().get(U).getEstado() == Linea.ESTADO_SERVIDO){
                                                tickets.get(nuevaPos).getLineas().get(U).tiempoNull();
                                            }
                                        }

                                        if(!recyclerView.isComputingLayout()) {
                                            System.out.println("Estoy aqui 1 " + nuevaPos);
                                            adapter.notifyItemChanged(nuevaPos);
                                        }

                                        Utils.escribeLineaTxt("CHANGED LINEA 1366");
                                    }
                                    // Skips the common notification and the database checks at the
                                    // end of the loop body for this line.
                                    continue;
                                }
                                // el ticket ya no esta en la lista
                                posicion = -1;
                            } else {
                                // En caso de que filtroactual sea diferente a todos
                                Log.i("HORIZONTAL_ACTIVITY", "estado: Filtrando por estado: " + filtroActual);
                                // Filtered view: a line whose new state is neither filtroActual,
                                // nor a locked state, nor claimed leaves the ticket, and a ticket
                                // left empty leaves the list.
                                if (filtroActual != ls.get(i).getEstado() && !filtrosActivos.contains(ls.get(i).getEstado()) && ls.get(i).getEstado() != Linea.ESTADO_RECLAMADO) {
                                    // Borrara si no corresponde con el filtro
                                    Log.i("HORIZONTAL_ACTIVITY", "estado: El filtro no coincide con estado linea, eliminando");
                                    tickets.get(posicion).getLineas().remove(l);
                                    if (tickets.get(posicion).getLineas().size() == 0) {
                                        Log.i("HORIZONTAL_ACTIVITY", "estado: El ticket no tiene lineas que mostrar, eliminando");
                                        tickets.remove(posicion);
                                        adapter.notifyItemRemoved(posicion);
                                        Utils.escribeLineaTxt("REMOVE LINEA 1304");
                                        continue;
                                    }
                                }

                                // Haremos el cambio de las lineas con el filtro que contenga el estado.
                                if (filtrosActivos.contains(ls.get(i).getEstado()) || filtroActual == ls.get(i).getEstado() || ls.get(i).getEstado() == Linea.ESTADO_RECLAMADO) {
                                    // Lines that still match the filters take the new data.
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

                                // Unfiltered and not shown: the line is added when its article
                                // passes the zone and group checks and it either comes back from
                                // served or is claimed; the test reads as (previous served and now
                                // not served) or claimed. The ticket is then notified and its
                                // served state checked in the database.
                                if (dbHelper.articuloEnZonaImpresion(ls.get(i).getIdArticulo()) && dbHelper.articuloEnGrupoCocina(ls.get(i))) {
                                    // Agregar la linea recuperada
                                    if (ls.get(i).getEstadoAnterior() == Linea.ESTADO_SERVIDO && ls.get(i).getEstado() != Linea.ESTADO_SERVIDO || ls.get(i).getEstado() == Linea.ESTADO_RECLAMADO) {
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
                                // Filtered and not shown: the line is added when its state is
                                // filtroActual or a locked state, or when it is claimed and its
                                // previous state is filtroActual, and its zone and group pass.
                                // With filtroActual 1, a claimed line whose previous state was 1
                                // is added; one whose previous state was 0 is not.
                                if (filtroActual != ls.get(i).getEstado() && !filtrosActivos.contains(ls.get(i).getEstado()) && (ls.get(i).getEstado() != Linea.ESTADO_RECLAMADO || ls.get(i).getEstadoAnterior() != filtroActual)) {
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
                        // posicion is -1 when the unfiltered branch above lost its ticket, which
                        // skips this notification.
                        if (posicion != -1) {
                            notificarTicket(tickets.get(posicion).getId());
                        }
                    } else {
                        Utils.escribeLineaTxt(" NO ENCUENTRA TICKET ASOCIADO LO RECUPERA Y LO AÑADE");
                        Log.i("HORIZONTAL_ACTIVITY", "estado: El ticket no existe");
                        // Sale si el salon o la zona de impresion no corresponden al filtro
                        if (!Utils.comprobarFiltroSalon(ls.get(i).getId_ticket(), context) && ls.get(i).getEstado() != Linea.ESTADO_RECLAMADO || !dbHelper.articuloEnZonaImpresion(ls.get(i).getIdArticulo())) {
                            return;
                        }

                        if (filtroActual == 5 && filtrosActivos.isVacio()) {
                            Log.i("HORIZONTAL_ACTIVITY", "estado: Sin filtro");
                            // The header is read from the database; a shown ticket with the same
                            // id, if found, is used instead.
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
                            // A claimed line is added without zone or group checks, and its ticket
                            // is appended.
                            if (ls.get(i).getEstado() == Linea.ESTADO_RECLAMADO) {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: Es reclamada, a la cima.");
                                //linea reclamada, se agrega sin comprobar filtros
                                next.getLineas().add(ls.get(i));
                                Lineas.add(ls.get(i));
                                next.setAdapter(context, dbHelper, HorizontalActivity.this);
                                if (next.getLineas().size() > 0) {
                                    tickets.add(next);
                                    adapter.notifyItemInserted(tickets.size() - 1);
                                    Utils.escribeLineaTxt("INSERTED LINEA 1465");
                                }
                                continue;
                            }
                            if (!dbHelper.articuloEnZonaImpresion(ls.get(i).getIdArticulo()) || !dbHelper.articuloEnGrupoCocina(ls.get(i))) {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: La linea tiene un grupo de cocina o zona de impresion que no corresponde al filtro, saltando");
                                continue;
                            }
                            if(sp.getInt("vistaActual", 0) == 1 && ls.get(i).getEstado() == Linea.ESTADO_SERVIDO){
                                next.getLineas().add(ls.get(i));
                                Lineas.add(ls.get(i));

                                dbHelper.cargarLineas("ID_TICKET = ?", new String[]{String.valueOf(next.getId())}, null, null, null);

                                for(Linea linea : dbHelper.getLineas()){
                                    if(Utils.LineaEsZonaSecundaria(linea,context) && linea.getEstado() != Linea.ESTADO_SERVIDO){
                                        next.getLineas().add(linea);
                                        Lineas.add(linea);
                                    }
                                }

                            }else if(sp.getInt("vistaActual", 0) == 0 && ls.get(i).getEstado() != Linea.ESTADO_SERVIDO && !(sp.getBoolean("mostrar_pedidos_otras_zonas", false) == true && Utils.LineaEsZonaSecundaria(ls.get(i),context))){
                                // Agrega la linea y las lineas de zona secundaria no servidas del ticket
                                next.getLineas().add(ls.get(i));
                                Lineas.add(ls.get(i));

                                // Also loads the ticket's other lines from the database and adds
                                // the unserved ones of secondary zones, so they show beside the
                                // changed line.
                                dbHelper.cargarLineas("ID_TICKET = ?", new String[]{String.valueOf(next.getId())}, null, null, null);

                                for(Linea linea : dbHelper.getLineas()){
                                    if(Utils.LineaEsZonaSecundaria(linea,context) && linea.getEstado() != Linea.ESTADO_SERVIDO){
                                        next.getLineas().add(linea);
                                        Lineas.add(linea);
                                    }
                                }
                            }


                            // The ticket joins the end of the list only when it has lines.
                            next.setAdapter(context, dbHelper, HorizontalActivity.this);
                            if (next.getLineas().size() > 0) {
                                tickets.add(next);
                                adapter.notifyItemInserted(tickets.size() - 1);
                                Utils.escribeLineaTxt("INSERTED LINEA 1509");
                            }
                        } else {
                            //Cuando tiene filtro
                            Log.i("HORIZONTAL_ACTIVITY", "estado: Con filtro");
                            // Filtered and no match: only the ticket's served state is checked in
                            // the database. Otherwise the header is read from the database, given
                            // this line and appended.
                            if (filtroActual != ls.get(i).getEstado() && !filtrosActivos.contains(ls.get(i).getEstado()) && (ls.get(i).getEstado() != Linea.ESTADO_RECLAMADO || ls.get(i).getEstadoAnterior() != filtroActual)) {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: El filtro no coincide con la linea");
                                Log.e("HORIZONTAL_ACTIVITY", "estado: El filtro no coincide con la linea");

                                dbHelper.comprobarTicketServido(ls.get(i).getId_ticket());

                            } else {
                                Log.i("HORIZONTAL_ACTIVITY", "estado: El filtro coincide con la linea");
                                final Ticket recuperado = dbHelper.getTicketConId(ls.get(i).getId_ticket());
                                recuperado.getLineas().add(ls.get(i));
                                recuperado.setAdapter(context, dbHelper, HorizontalActivity.this);
                                tickets.add(recuperado);
                                Lineas.add(ls.get(i));
                                adapter.notifyItemInserted(tickets.size() - 1);
                                Utils.escribeLineaTxt("INSERTED LINEA 1435");
                            }
                        }
                        Utils.escribeLineaTxt(" TIKCET RECUPERADO AÑADIDO Y LINEA CAMBIADA DE ESTADO");
                    }
                    // After each line, a ticket the database reports as served and paid is deleted
                    // there.
                    if (dbHelper.comprobarTicketServido(ls.get(i).getId_ticket())) {
                        if (dbHelper.ticketCobrado(ls.get(i).getId_ticket())) {
                            dbHelper.eliminarTicket(ls.get(i).getId_ticket());
                        }
                    }
                    Log.i("HORIZONTAL_ACTIVITY", "estado: ---------------");

                }
                Utils.escribeLineaTxt("*FIN CAMBIO DE ESTADO");
            }

            @Override
            protected void traspaso(int idTicketAnterior, int idTicketNuevo, final int idMesa, int idSalon, int barra) {


                System.out.println("TRASPASO " + idTicketAnterior + " " + idTicketNuevo + " " + idMesa + " " + idSalon + " " + barra);
                Ticket ticketAnterior = new Ticket();
                int posicionTicketAnterior = 0;
                boolean encontrado = false;

                // Index of the first shown ticket with the old id; ticketAnterior stays a blank
                // Ticket when none is shown.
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

                // Index of the first shown ticket with the new id.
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

                // barra, filled from the "MESAORIGEN" extra with default 0, picks the message: 0
                // names only the destination table, any other value names both tables.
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

                // Both tickets shown: the old lines join the new ticket, which gets a new line
                // adapter and is redrawn, then the old ticket is removed. Only the old one shown:
                // it simply moves to the new table.
                if (encontrado2 && encontrado) {
                    tickets.get(posicionTicketNuevo).getLineas().addAll(tickets.get(posicionTicketAnterior).getLineas());
                    tickets.get(posicionTicketNuevo).setAdapter(context, dbHelper, HorizontalActivity.this);
                    adapter.notifyItemChanged(posicionTicketNuevo);
                    Utils.escribeLineaTxt("CHANGED LINEA 1563");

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

        // Server events arrive as local broadcasts with action "ENVIAR" on the
        // LocalBroadcastManager of the application context.
        IntentFilter intentFilterServer = new IntentFilter("ENVIAR");
        intentFilterServer.setPriority(999);
        LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).registerReceiver(receptorServer, intentFilterServer);

        // Runs when an alarm fires, and only with "Switch_Seleccion_Temporizadores" on: a line
        // found in Lineas takes the sounded flag and ticket colour, and the outer adapter is
        // notified at that index; a line not found is marked in the database with hacerSonarLinea.
        receptorAlarma = new ReceptorAlarma() {
            @Override
            protected void alarma(Linea linea) {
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

        // Regular broadcast receiver for "TRIGGER_ALARMA" on this activity; onDestroy unregisters
        // it.
        IntentFilter intentFilterAlarma = new IntentFilter("TRIGGER_ALARMA");
        intentFilterAlarma.setPriority(998);
        registerReceiver(receptorAlarma, intentFilterAlarma);

    }

    private Ticket obtenCabecera(final Context context, final String id_ticket){
        final AtomicReference<Ticket> ticketAtomicReference = new AtomicReference<>();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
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
                    // The AtomicReference carries the result out of the worker thread; it stays
                    // null when the call failed.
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


    /**
     * The new list holds the same Ticket objects as tickets.
     */
    private void actualizaAdapterTickets() {
        ticketsOld = new ArrayList<>(tickets);
    }


    /**
     * i is a ticket index and j a line id; returns the index of the first line of that ticket with
     * that id, or -1. An invalid i throws.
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
     * Used by AddTicketAsyncTask in doInBackground. j indexes both the snapshot lineas, built from
     * the ticket's lines in the same order, and the ticket's own lines; i is the ticket index. It
     * warns of more units or a changed group, copies the timer data when only the state changed,
     * then the group, quantity and states, and with the lock on removes served lines.
     */
    private void modificarLineaFiltors(final int i, int j, Linea linea, ArrayList<Linea> lineas) {
        Utils.escribeLineaTxt("INICIO METODO MODIFICAR LINEA");
        Log.i("HORIZONTAL_ACTIVITY", "estado: modificando linea con nuevos datos");

        Utils.escribeLineaTxt(" INICIO COMPROBACION CANTIDADES");
        double cantidadActual = lineas.get(j).getCantidad();
        double cantidadNueva = linea.getCantidad();
        // With "aviso_estados" on, a state change plays the alarm sound.
        if(sp.getBoolean("aviso_estados", false)){
            if(lineas.get(j).getEstado() != linea.getEstado()){
                Sonidos.play(Sonidos.ALARMA);
            }
        }

        // Only a rise in units of the same id_lin_ticket is reported: 2 to 3 units warns, 3 to 2
        // does not. The dialog is shown through runOnUiThread, since this method runs on a worker
        // thread.
        if(cantidadNueva > cantidadActual) {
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
            // Group names are compared ignoring case, and a change is only reported with
            // "aviso_grcocina" on.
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
        // Timer and colour fields are copied only when the group and quantity are unchanged and
        // the state changed; a change of units or group keeps the line's current timers.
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

        try{
            Utils.escribeLineaTxt("Cambio desde GlopDroid: Estado anterior -" + ((Linea) tickets.get(i).getLineas().get(j)).getEstadoAnterior() + " Estado actual -" + ((Linea) tickets.get(i).getLineas().get(j)).getEstado() + "Mesa: " + tickets.get(i).getMesa() + " Ticket: " + ((Linea) tickets.get(i).getLineas().get(j)).getId_ticket() + " Linea: " + ((Linea) tickets.get(i).getLineas().get(j)).getId_lin_ticket() + " Producto: " + ((Linea) tickets.get(i).getLineas().get(j)).getName());
        }catch (Exception s) {}

        Utils.escribeLineaTxt(" INICIO BLOQUEO SERVIDO A PARA SERVIR");
        // On by default. The stored previous state is read back from the database; a line asked to
        // go from served back to "para servir" stays served with previous state "para servir".
        // Then each served line leaves the ticket, and an empty ticket leaves the list.
        if(sp.getBoolean("bloquear_servido_paraServir", true)){
            DataBaseHelper dbh = new DataBaseHelper(context);
            dbh.cargarLineas("ID_TICKET = ?", new String[]{String.valueOf(linea.getId_ticket())}, null, null, null);
            ArrayList<Linea> lineasAux = new ArrayList<>();
            lineasAux.addAll(dbh.getLineas());
            for(int indiceAux = 0; indiceAux < lineasAux.size(); indiceAux++){
                if(lineasAux.get(indiceAux).getId() == linea.getId()){
                    linea.setEstadoAnterior(lineasAux.get(indiceAux).getEstadoAnterior());
                }
            }
            if((linea.getEstado() == Linea.ESTADO_PARA_SERVIR)  && (linea.getEstadoAnterior() == Linea.ESTADO_SERVIDO)){
                ((Linea) tickets.get(i).getLineas().get(j)).setEstadoAnterior(Linea.ESTADO_PARA_SERVIR);
                ((Linea) tickets.get(i).getLineas().get(j)).setEstado(Linea.ESTADO_SERVIDO);

            }
            for (int k = 0; k < tickets.get(i).getLineas().size(); k++) {
                if (((Linea) tickets.get(i).getLineas().get(k)).getEstado() == Linea.ESTADO_SERVIDO) {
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
     * Applies an estado update to the shown line at indiceTicket and indiceLinea. Same steps as
     * modificarLineaFiltors, except that the unit warning does not compare id_lin_ticket and is
     * shown directly, and removals are notified to the adapter here.
     */
    private void modificarLinea(final int indiceTicket, int indiceLinea, Linea linea) {
        Log.i("HORIZONTAL_ACTIVITY", "estado: modificando linea con nuevos datos");
        Utils.escribeLineaTxt("INICIO METODO MODIFICAR LINEA");
        Utils.escribeLineaTxt(" INICIO COMPROBACIÓN CANTIDADES");
        double cantidadActual = ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getCantidad();
        double cantidadNueva = linea.getCantidad();
        if(sp.getBoolean("aviso_estados", false)){
            if(((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getEstado() != linea.getEstado()){
                Sonidos.play(Sonidos.ALARMA);
            }
        }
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




        try{
            Utils.escribeLineaTxt("Cambio desde GlopDroid: Estado anterior -" + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getEstadoAnterior() + " Estado actual -" + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getEstado() + "Mesa: " + tickets.get(indiceTicket).getMesa() + " Ticket: " + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getId_ticket() + " Linea: " + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getId_lin_ticket() + " Producto: " + ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).getName());
        }catch (Exception s) {}
        Utils.escribeLineaTxt(" *FIN COMPROBACIÓN ESTADOS");

        Utils.escribeLineaTxt(" INICIO BLOQUEO SERVIDO A PARA SERVIR");
        // Set when the ticket is removed, so the article total refresh below is skipped.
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
            if ((linea.getEstado() == Linea.ESTADO_PARA_SERVIR) && (linea.getEstadoAnterior() == Linea.ESTADO_SERVIDO)) {
                ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setEstadoAnterior(Linea.ESTADO_PARA_SERVIR);
                ((Linea) tickets.get(indiceTicket).getLineas().get(indiceLinea)).setEstado(Linea.ESTADO_SERVIDO);

            }
            // Each served line removed also calls notificarTicket, which the throttle reduces to
            // one refresh.
            for (int k = 0; k < tickets.get(indiceTicket).getLineas().size(); k++) {
                if (((Linea) tickets.get(indiceTicket).getLineas().get(k)).getEstado() == Linea.ESTADO_SERVIDO) {
                    tickets.get(indiceTicket).getLineas().remove(k);
                    k--;
                    notificarTicket(tickets.get(indiceTicket).getId());
                }
            }
            // The removal is notified at once, unlike the delayed notice in estado.
            if (tickets.get(indiceTicket).getLineas().size() == 0) {
                tickets.remove(indiceTicket);
                adapter.notifyItemRemoved(indiceTicket);

                changedAparecer =true;
            }
        } else {
            // Without the lock the ticket is redrawn in place, unless a layout is being computed.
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
        // With article totals shown and the ticket still there, each article of the ticket
        // triggers notificar; only the first gets through the three-second throttle.
        if((!changedAparecer) && mostrarTotalArticulos) {
            for(int k = 0; k < tickets.get(indiceTicket).getLineas().size(); k++) {
                notificar(((Linea) tickets.get(indiceTicket).getLineas().get(k)).getIdArticulo());
            }
        }
        notificarTicket(tickets.get(indiceTicket).getId());
        Utils.escribeLineaTxt(" *FIN NOTIFICACION COUNTS A OTRAS LINEAS");
    }

    /**
     * Index of the first line with this id in the flat Lineas list, or -1.
     */
    private int getIndice(int id) {
        for (int i = 0; i < Lineas.size(); i++) {
            if (Lineas.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    /**
     * The config button may be missing from the layout. While paged loading is still going
     * (paginaActual below paginasTotales), a click only shows a wait alert instead of the menu.
     */
    private void cargarMenu() {
        ImageButton botonConfig;
        botonConfig = (ImageButton) findViewById(R.id.BOTON_CONFIG);
        //Si no existe el bot\u00f3n, salimos.
        if(botonConfig == null) return;
        botonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (SplashActivity2.paginaActual < SplashActivity2.paginasTotales) {
                    Utils.showAlert("Se est\u00e1 realizando la carga de los tickets, se ir\u00e1n mostrando de forma escalonada, por favor espere.", ctx);
                } else {


                    PopupMenu popup = new PopupMenu(HorizontalActivity.this, v);
                    //Popup menu
                    popup.getMenuInflater()
                            .inflate(R.menu.menu_navview, popup.getMenu());
                    popup.show();
                    try {
                        Utils.escribeLineaTxt("Se ha accedido al men\u00fa");
                    }catch (Exception e){}
                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.OPCION_SETTINGS:
                                    //Lanzamos la actividad
                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a configuraci\u00f3n");
                                    }catch (Exception e){}
                                    // Returning from ConfiguracionesActivity runs onResume, which
                                    // reads the filters again and rebuilds the adapter.
                                    Intent intent = new Intent(HorizontalActivity.this, ConfiguracionesActivity.class);
                                    startActivity(intent);
                                    break;
                                case R.id.OPCION_ACTUALIZAR:

                                    try {
                                        // Reload from the server, subject to the actualizando
                                        // guard.
                                        actualizar(context);
                                        Log.d("ACTUALIZACION", "ACTUALIZANDO 3");
                                        Utils.escribeLineaTxt("ACTUALIZANDO3");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                // All: drops every state filter, rebuilds the list from the
                                // database with cargarTickets, then asks the server again with
                                // actualizar2, which keeps the current list while loading.
                                case R.id.OPCION_TODAS:
                                    sp.edit().putBoolean("vistaFiltrada", false).apply();

                                    filtrosEstadosActivos = false;
                                    btnFiltro.setVisibility(View.GONE);
                                    filtrosActivos.clear();

                                    btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    filtroActual = 5;

                                    cargarTickets();

                                    try {
                                        actualizar2(HorizontalActivity.this.context);
                                        Utils.escribeLineaTxt("ACTUALIZANDO25");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    sp.edit().putInt("vistaActual", 0).apply();
                                    sp.edit().putBoolean("vistaFiltrada", false).apply();
                                    adapter.notifyDataSetChanged();
                                    Utils.escribeLineaTxt("NOTIFY LINEA 1923");

                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a todas las lineas");
                                    }catch (Exception e){}
                                    break;
                                case R.id.OPCION_ANULADAS:

                                    // Cancelled view; the current tickets are saved in
                                    // tiketsSinFiltrosAux first when it is empty.
                                    filtrado = true;
                                    if (tiketsSinFiltrosAux.size() == 0) {
                                        tiketsSinFiltrosAux.addAll(tickets);
                                    }
                                    anuladas();
                                    break;
                                case R.id.OPCION_LINEAS_SERVIDAS:
                                    filtrado = true;
                                    if (tiketsSinFiltrosAux.size() == 0) {
                                        tiketsSinFiltrosAux.addAll(tickets);
                                    }

                                    // The served view is view 1.
                                    sp.edit().putInt("vistaActual", 1).apply();
                                    sp.edit().putBoolean("vistaFiltrada", false).apply();


                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a lineas servidas");
                                    }catch (Exception e){}

                                    // Served view query. Example with filtros {"4"} and no salon
                                    // or zone filter: " AND TB_TICKETS_LIN.ESTADO = 3 AND
                                    // (TB_TICKETS_LIN.ID_GRUPO_COCINA IN (-1,4) OR
                                    // TB_TICKETS_LIN.ID_GRUPO_COCINA IS NULL)". Other zones join
                                    // the zone clause with OR when a zone filter exists, else with
                                    // AND; the order comes from "Prioridad", default "ORDEN,BASE".
                                    dbHelper.cargarLineasServidasAnuladas(" AND TB_TICKETS_LIN.ESTADO = 3"
                                                    + ((filtros != null && filtros.size() > 0) ? " AND (TB_TICKETS_LIN.ID_GRUPO_COCINA IN (-1," + TextUtils.join(",", filtros) + ") OR TB_TICKETS_LIN.ID_GRUPO_COCINA IS NULL)" : "")
                                                    + ((filtrosSalon != null && filtrosSalon.size() > 0) ? (" AND (TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ")" + (filtrosSalon.contains("-1") ? " OR TB_MESAS.ID_SALON IS NULL)" : ")")) : "")
                                                    + ((filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0) ? (" AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosZonaImpresion) + ")") : "")
                                                    + ((filtrosOtrasZonas != null && filtrosOtrasZonas.size() > 0 && sp.getBoolean("mostrar_pedidos_otras_zonas", false)) ? ((filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0) ? " OR" : " AND") + " TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosOtrasZonas) + ")" : ""),
                                            null,
                                            " ORDER BY " + sp.getString("Prioridad", "ORDEN,BASE")
                                            );


                                    // Keeps only served lines in memory too, replaces the helper's
                                    // lines with them, builds their tickets and gives each ticket
                                    // its lines and a new adapter.
                                    ArrayList lineas = new ArrayList<Linea>();

                                    for (int i = 0; i < dbHelper.getLineas().size(); i++) {
                                        if (((Linea) dbHelper.getLineas().get(i)).getEstado() == Linea.ESTADO_SERVIDO) {
                                            lineas.add((Linea) dbHelper.getLineas().get(i));
                                        }
                                    }

                                    dbHelper.getLineas().clear();
                                    dbHelper.getLineas().addAll(lineas);
                                    dbHelper.cargarTicketsBasadosEnLineas(true);
                                    Lineas.clear();
                                    tickets.clear();
                                    Lineas.addAll(dbHelper.getLineas());
                                    tickets.addAll(dbHelper.getTickets());

                                    for (int i = 0; i < tickets.size(); i++) {
                                        for (int j = 0; j < Lineas.size(); j++) {
                                            if (tickets.get(i).getId() == Lineas.get(j).getId_ticket()) {
                                                tickets.get(i).addLinea(Lineas.get(j));
                                            }
                                        }
                                        tickets.get(i).setAdapter(context, dbHelper, HorizontalActivity.this);
                                    }
                                    adapter.notifyDataSetChanged();

                                    Utils.escribeLineaTxt("NOTIFY LINEA 1894");
                                    break;
                            }
                            return true;
                        }
                    });


                }
            }
        });
    }


    /**
     * Shows only cancelled lines: closes both dialogs, loads the lines with ANULADA = 'true',
     * builds their tickets, gives each its lines and a new adapter, and switches to view 2.
     */
    private void anuladas() {


        progressDialog.dismiss();

        System.out.println("ACTU 7");
        if (progressDialog_actu != null) {
            progressDialog_actu.dismiss();
        }

        try {
            Utils.escribeLineaTxt("Se ha accedido a lineas anuladas");
        }catch (Exception e){}

        dbHelper.cargarLineas("ANULADA=? ", new String[]{"true"}, null, null, null);
        dbHelper.cargarTicketsBasadosEnLineas(true);
        Lineas.clear();
        tickets.clear();
        Lineas.addAll(dbHelper.getLineas());
        tickets.addAll(dbHelper.getTickets());


        for (int i = 0; i < tickets.size(); i++) {
            for (int j = 0; j < Lineas.size(); j++) {
                if (tickets.get(i).getId() == Lineas.get(j).getId_ticket()) {
                    tickets.get(i).addLinea(Lineas.get(j));
                }
            }
            tickets.get(i).setAdapter(context, dbHelper, HorizontalActivity.this);
        }

        adapter.notifyDataSetChanged();
         Utils.escribeLineaTxt("NOTIFY LINEA 1989");
        sp.edit().putInt("vistaActual", 2).apply();
        sp.edit().putBoolean("vistaFiltrada", false).apply();
    }


    /**
     * Starts a full reload unless one is running: the list is emptied, the page counters are reset
     * (paginasTotales 0, paginaActual 1) and SplashActivity2.ObtenTickets is executed. tickets
     * must exist, so onCreate must have run first.
     */
    public static void actualizar(Context context) throws Exception {
        if (!actualizando) {
            actualizando = true;
            tickets.clear();
            SplashActivity2.paginasTotales = 0;
            SplashActivity2.paginaActual = 1;


            //Lanzamos la tarea que obtiene los tickets.

            new SplashActivity2.ObtenTickets().execute();

        }
        Refrescar = true;

    }

    /**
     * Same as actualizar, but the current list stays on screen while the reload runs.
     */
    public static void actualizar2(Context context) throws Exception {
        if (!actualizando) {
            actualizando = true;

            SplashActivity2.paginasTotales = 0;
            SplashActivity2.paginaActual = 1;


            //Lanzamos la tarea que obtiene los tickets, sin vaciar la lista actual.

            new SplashActivity2.ObtenTickets().execute();

        }
        Refrescar = true;

    }

    /**
     * Sends an EnviarOrden request with "orden" 16 and the state from "impresion_estado" (default
     * "2"), then shows a toast.
     */
    private void imprimirPorEstado() {
        try {
            JSONObject jsonObject = new JSONObject().accumulate("orden", 16).accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));
            // The order is sent in the background; the toast appears only if the JSON was built.
            new EnviarOrden(jsonObject.toString(), context).execute();
            Toast.makeText(context, "\u00a1Imprimiendo notas!", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Long press locks a state: it is added to filtrosActivos, the button shows a padlock and the
     * list is filtered. Short press filters by that state, and states locked earlier stay in the
     * query.
     */
    private void cargarBotones() {
        btnPreparacion = (Button) findViewById(R.id.BOTON_EN_PREPARACION);
        btnRecibido = (Button) findViewById(R.id.BOTON_RECIBIDO);
        btnServir = (Button) findViewById(R.id.BOTON_PARA_SERVIR);
        btnReclamado = (Button) findViewById(R.id.BOTON_RECLAMADO_TABLA);
        btnFiltro = (Button) findViewById(R.id.BOTON_CERRAR_FILTRO);
        // Without "activar_impresion" the print button is never looked up and gets no listener.
        if (sp.getBoolean("activar_impresion", false)) {
            btnImprimir = (ImageButton) findViewById(R.id.BOTON_IMPRIMIR);
        }

        if (btnImprimir != null) {
            btnImprimir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imprimirPorEstado();
                }
            });
        }

        colorearBotones();

        btnRecibido.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                filtrosActivos.addFiltro(0);
                btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);

                filtrarPorEstado(0);
                filtrosEstadosActivos = true;
                return true;
            }
        });
        btnPreparacion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                filtrosActivos.addFiltro(1);
                btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);

                filtrarPorEstado(1);
                filtrosEstadosActivos = true;
                return true;
            }
        });
        btnServir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                filtrosActivos.addFiltro(2);
                btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);

                filtrarPorEstado(2);
                filtrosEstadosActivos = true;
                return true;
            }
        });
        btnReclamado.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                filtrosActivos.addFiltro(-1);

                btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);

                filtrarPorEstado(-1);
                filtrosEstadosActivos = true;
                return true;
            }
        });

        btnRecibido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(0);

                filtrosEstadosActivos = true;
            }
        });
        btnPreparacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(1);
                filtrosEstadosActivos = true;
            }
        });
        btnServir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(2);
                filtrosEstadosActivos = true;
            }
        });
        btnReclamado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(-1);
                filtrosEstadosActivos = true;
            }
        });


        btnFiltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Reset: in view 0 it clears every state filter and padlock, hides itself and
                // rebuilds the list from the database; with "actualizar_filtro_estados" it also
                // shows progressDialog_actu and reloads from the server. In this class only
                // filtrarPorEstado, which creates progressDialog_actu, sets this button visible.
                sp.edit().putBoolean("vistaFiltrada", false).apply();
                if (sp.getInt("vistaActual", 0) == 0) {

                    filtrosEstadosActivos = false;
                    sp.edit().putBoolean("vistaFiltrada", false).apply();
                    btnFiltro.setVisibility(View.GONE);
                    filtrosActivos.clear();

                    btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    filtroActual = 5;

                    cargarTickets();
                    Log.d("HORIZONTAL_ACTIVITY", "Filtro aplicado.");
                    try {
                        if (sp.getBoolean("actualizar_filtro_estados", false)) {
                            progressDialog_actu.show();
                            actualizar(context);
                        }
                        Log.d("ACTUALIZACION", "ACTUALIZANDO 4");
                        Utils.escribeLineaTxt("ACTUALIZANDO4");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    // Evita que una excepción del RecyclerView al colocar los hijos cierre la app
    public class WrapContentLinearLayoutManager extends GridLayoutManager {
        public WrapContentLinearLayoutManager(Context context, int numColumnas) {
            super(context, numColumnas);
        }

        /**
         * Logs any exception from laying out the children instead of letting it propagate out of
         * the layout pass.
         */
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

    /**
     * Applies a state filter: builds a new progress dialog, starts a server reload when
     * "actualizar_filtro_estados" is on and paging is done, keeps one copy of the tickets, and in
     * view 0 stores the filter, shows the reset button and rebuilds the list from the database.
     * Locked states are kept, so a press after locking combines them.
     */
    private void filtrarPorEstado(int estado) {

        try {

            progressDialog_actu = new ProgressDialog(this);

            progressDialog_actu.setMessage("Obteniendo todos los tickets");
            progressDialog_actu.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog_actu.setCancelable(false);

            // Only after paged loading finished (paginaActual at least paginasTotales).
            if (sp.getBoolean("actualizar_filtro_estados", false) && SplashActivity2.paginaActual >= SplashActivity2.paginasTotales) {
                progressDialog_actu.show();
                actualizar(context);
            }

            Log.d("ACTUALIZACION", "ACTUALIZANDO 5");
            Utils.escribeLineaTxt("ACTUALIZANDO5");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Guardo todos los tickets (se usa para aplicar el filtro de producto)
        if (ticketsSinFiltros.size() == 0) {
            ticketsSinFiltros.addAll(tickets);
        }

        try {
            Utils.escribeLineaTxt("Se ha activado el filtro de estado " + estado);

        } catch (Exception e) {
        }

        if (sp.getInt("vistaActual", 0) == 0) {


            sp.edit().putBoolean("vistaFiltrada", true).apply();
            sp.edit().putInt("filtro", estado).apply();

            // Muestro el botón de "Filtro" (para resetear el filtro)
            btnFiltro.setVisibility(View.VISIBLE);
            filtroActual = estado;

            cargarTickets();

            Log.d("HORIZONTAL_ACTIVITY", "Filtro aplicado.");
        }
    }


    /**
     * Each button gets a fresh drawable from customshapebotones tinted with MULTIPLY by its colour
     * preference (default from the string resources), and a text size in sp from
     * "tamanyo_letra_botones" (default 20).
     */
    private void colorearBotones() {

        Drawable background;

        background = context.getResources().getDrawable(R.drawable.customshapebotones);

        background.setColorFilter(new PorterDuffColorFilter(
                sp.getInt("Color_Picker_Boton_Preparacion", Color.parseColor(getString(R.string.color_defecto_preparacion))),
                PorterDuff.Mode.MULTIPLY));
        btnPreparacion.setBackground(background);


        background = context.getResources().getDrawable(R.drawable.customshapebotones);
        background.setColorFilter(new PorterDuffColorFilter(
                sp.getInt("Color_Picker_Boton_Recibido", Color.parseColor(getString(R.string.color_defecto_recibido))),
                PorterDuff.Mode.MULTIPLY));
        btnRecibido.setBackground(background);

        background = context.getResources().getDrawable(R.drawable.customshapebotones);

        background.setColorFilter(new PorterDuffColorFilter(
                sp.getInt("Color_Picker_Boton_Servir", Color.parseColor(getString(R.string.color_defecto_servir))),
                PorterDuff.Mode.MULTIPLY));
        btnServir.setBackground(background);

        background = context.getResources().getDrawable(R.drawable.customshapebotones);

        background.setColorFilter(new PorterDuffColorFilter(
                sp.getInt("Color_Picker_Boton_Reclamado", Color.parseColor(getString(R.string.color_defecto_reclamado))),
                PorterDuff.Mode.MULTIPLY));
        btnReclamado.setBackground(background);


        btnRecibido.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnPreparacion.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnServir.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnReclamado.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
    }


    /**
     * Rebuilds the grid: a new HorizontalAdapterGrid wraps the static tickets list, and the span
     * count comes from "filtro_numero_columnas_horizontal" (default "1"), parsed as an int. The
     * second layout manager replaces the first, so WrapContentLinearLayoutManager is the one in
     * use.
     */
    private void cargarRecyclerView() {

        Log.i("HORIZONTAL_ACTIVITY", "cargarRecyclerView: Cargando tickets " + tickets);
        /* Grid */
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // No item animator, so changes redraw without animation.
        recyclerView.setItemAnimator(null);
        GridLayoutManager lLayout;


        lLayout = new GridLayoutManager(getApplicationContext(), Integer.parseInt(sp.getString("filtro_numero_columnas_horizontal", "1")));
        lLayout.setOrientation(GridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(lLayout);

        adapter = new HorizontalAdapterGrid(tickets, dbHelper, this);


        recyclerView.setHasFixedSize(true);
        // Keeps up to 200 off-screen ticket views ready.
        recyclerView.setItemViewCacheSize(200);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

        HorizontalActivity.WrapContentLinearLayoutManager layoutManager = new HorizontalActivity.WrapContentLinearLayoutManager(getApplicationContext(), Integer.parseInt(sp.getString("filtro_numero_columnas_horizontal", "1")));
        layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Items are tracked by position only, so notifyItem calls must use current list indexes.
        adapter.setHasStableIds(false);
        recyclerView.setAdapter(adapter);

        /* Grid */

        // Listener
        // Se detecta cuando a llegado al final del scroll horizontal (para mostrar una alerta)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // GridLayoutManager extends LinearLayoutManager, so the cast holds.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();


                if (null != layoutManager) {
                    int pos = layoutManager.findLastCompletelyVisibleItemPosition();

                    // Reaching the last ticket while pages are still loading shows a wait alert.
                    if (pos == tickets.size() - 1) {

                        if (SplashActivity2.paginaActual < SplashActivity2.paginasTotales)
                            Utils.showAlert("Se está realizando la carga de los tickets, se irán mostrando de forma escalonada, por favor espere.", HorizontalActivity.ctx);
                    }
                }
            }
        });

    }

    /**
     * Builds tiketsSinFiltrosAux and lineasSinFiltros from the database with the state condition
     * alone, the same one cargarTickets uses, without its archived, group, salon and zone
     * conditions.
     */
    public void cargarTicketsSinFiltros() {
        tiketsSinFiltrosAux.clear();
        lineasSinFiltros.clear();

        StringBuilder where = new StringBuilder();

        where.append(" AND TB_TICKETS_LIN.ESTADO");
        // No filter: states -1, 0, 1 and 2, plus 3 (served) when "borrar_linea_servida" is false.
        // Filtered: filtroActual, then the locked states' text. Example, filter 2 with nothing
        // locked: " AND TB_TICKETS_LIN.ESTADO IN (2)".
        if (filtroActual == 5 && filtrosActivos.isVacio()) {
            where.append(" IN (-1,0,1,2");
            if (!sp.getBoolean("borrar_linea_servida", true))
                where.append(",3");

        } else {
            where.append(" IN (" + filtroActual);


            if (!filtrosActivos.isVacio()) {
                where.append("," + filtrosActivos.toString());
            }
        }
        where.append(")");

        // Cargo las líneas
        dbHelper.cargarLineas(where.toString(), null, " ORDER BY " + sp.getString("Prioridad", "ORDEN,BASE"));
        lineasSinFiltros.addAll(dbHelper.getLineas());

        // Cargo los tickets
        dbHelper.cargarTicketsBasadosEnLineas(false);
        tiketsSinFiltrosAux.addAll(dbHelper.getTickets());


        // Asigno las líneas a cada ticket y los itmes
        // Si el ticket no tiene ninguna línea lo borro
        // Si no basta con cargar las líneas en el setAdapter
        for (int i = 0; i < tiketsSinFiltrosAux.size(); i++) {
            // Saber si están todas las líneas servidas para borrar el ticket

            boolean todas_servidas = true;


            for (int j = 0; j < lineasSinFiltros.size(); j++) {
                if (tiketsSinFiltrosAux.get(i).getId() == lineasSinFiltros.get(j).getId_ticket()) {

                    // Añado la línea al ticket
                    tiketsSinFiltrosAux.get(i).addLinea(lineasSinFiltros.get(j));

                    // todas_servidas stays true only while each line seen so far is served or in a
                    // secondary zone; a ticket with no matching lines keeps it true and is dropped
                    // too.
                    if (todas_servidas) {
                        if (lineasSinFiltros.get(j).getEstado() == Linea.ESTADO_SERVIDO ||
                                Utils.LineaEsZonaSecundaria(lineasSinFiltros.get(j), context)) {
                            todas_servidas = true;
                        } else {
                            todas_servidas = false;
                        }
                    }
                }
            }

            // Si todas están servidas se elimina el ticket y sus líneas
            if (todas_servidas) {
                Log.d("HORIZONTAL_ACTIVITY", "cargarTickets: Todas servidas ticket " + tiketsSinFiltrosAux.get(i).getId());
                lineasSinFiltros.removeAll(tiketsSinFiltrosAux.get(i).getLineas());
                tiketsSinFiltrosAux.remove(i);
                i--;
            }
            // Ordenar lineas del ticket
            else {
                // Lines are sorted with OrganizadorLineas before the ticket gets its adapter.
                Collections.sort(tiketsSinFiltrosAux.get(i).getLineas(), new OrganizadorLineas(context));
                // Añado el adaptador
                tiketsSinFiltrosAux.get(i).setAdapter(context, dbHelper, this);
            }
        }

    }

    /**
     * Rebuilds tickets and Lineas from the database with every active filter, drops tickets with
     * nothing left to prepare, sorts their lines, attaches the extras and redraws the grid.
     */
    public void cargarTickets() {
        tickets.clear();

        List<Detalle_linea> detallesLineas = new ArrayList<>();

        for (int i = 0; i < Lineas.size(); i++) {
            if (Lineas.get(i).getItems() != null)
                for (int j = 0; j < Lineas.get(i).getItems().size(); j++) {
                    detallesLineas.add(Lineas.get(i).getItems().get(j));
                }
        }

        Lineas.clear();

        StringBuilder where = new StringBuilder();
        where.append(" AND TB_TICKETS_LIN.ESTADO");
        // Same state condition as in cargarTicketsSinFiltros, followed by the condition that the
        // line is not archived.
        if (filtroActual == 5 && filtrosActivos.isVacio()) {
            where.append(" IN (-1,0,1,2");
            if (!sp.getBoolean("borrar_linea_servida", true))
                where.append(",3");
        } else {
            where.append(" IN (" + filtroActual);
            if (!filtrosActivos.isVacio()) {
                where.append("," + filtrosActivos.toString());
            }
        }

        where.append(") AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL)");

        // Group filter; "-1" in the set also admits lines whose group is NULL.
        if (filtros != null && filtros.size() > 0) {
            // Incluyo si tiene el grupo de cocina seleccionado o si no tiene grupo de cocina
            where.append(" AND (TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")");
            if (filtros.contains("-1"))
                where.append("OR TB_TICKETS_LIN.ID_GRUPO_COCINA IS NULL)");
            else where.append(")");
        }
        // Salon filter; "-1" in the set also admits lines whose table has no salon.
        if (filtrosSalon != null && filtrosSalon.size() > 0) {
            // Incluyo si tiene el salón seleccionado o si no tiene salón
            where.append(" AND (TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ") ");
            if (filtrosSalon.contains("-1"))
                where.append("OR TB_MESAS.ID_SALON IS NULL");
            where.append(")");
        }

        // Zone filter; with "mostrar_pedidos_otras_zonas" on, the other zones join the same IN
        // list, and "-1" admits lines with no zone.
        if (filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0) {

            where.append(" AND (TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosZonaImpresion));
            if (filtrosOtrasZonas != null && filtrosOtrasZonas.size() > 0 && sp.getBoolean("mostrar_pedidos_otras_zonas", false)) {
                where.append("," + TextUtils.join(",", filtrosOtrasZonas));
            }
            if (filtrosZonaImpresion.contains("-1")) {
                where.append(") OR TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IS NULL)");
            } else where.append("))");
        }

        // Para visualizar lineas anuladas no archivadas con el filtro cargarLineasServidasAnuladas
        // Buqueda de líneas
        Log.i("HORIZONTAL_ACTIVITY", "cargarTickets: Where..." + where.toString());
        // cargarLineasServidasAnuladas is used so cancelled lines that are not archived still
        // show.
        dbHelper.cargarLineasServidasAnuladas(where.toString(), null, " ORDER BY " + sp.getString("Prioridad", "ORDEN,BASE"));


        Lineas.addAll(dbHelper.getLineas());

        // Cargo los tickets
        // Asigno las líneas a cada ticket y asigno los items
        // Si el ticket no tiene ninguna línea lo borro
        // Si no basta con cargar las líneas en el setAdapter
        dbHelper.cargarTicketsBasadosEnLineas(false);

        tickets.addAll(dbHelper.getTickets());

        for (int i = 0; i < tickets.size(); i++) {
            // Saber si están todas las líneas servidas para borrar el ticket
            boolean todas_servidas = true;

            for (int j = 0; j < Lineas.size(); j++) {
                if (tickets.get(i).getId() == Lineas.get(j).getId_ticket()) {

                    // Añado la línea al ticket
                    tickets.get(i).addLinea(Lineas.get(j));

                    if (todas_servidas) {
                        if (Lineas.get(j).getEstado() == Linea.ESTADO_SERVIDO ||
                                Utils.LineaEsZonaSecundaria(Lineas.get(j), context)) {
                            todas_servidas = true;
                        } else {
                            todas_servidas = false;
                        }
                    }
                }
            }

            // Si todas están servidas se elimina el ticket y sus líneas
            // Se considero que están servidas las que pertenecen a zonas intermedias
            if (todas_servidas) {
                Log.d("HORIZONTAL_ACTIVITY", "cargarTickets: Todas servidas ticket " + tickets.get(i).getId());
                // A ticket whose lines are all served or in secondary zones leaves the list with
                // its lines; the index steps back so the next ticket is not skipped.
                Lineas.removeAll(tickets.get(i).getLineas());
                tickets.remove(i);
                i--;
            }
            // Si no ordeno las lineas y se añaden los items a su linea correspondiente
            else {
                Collections.sort(tickets.get(i).getLineas(), new OrganizadorLineas(context));

                // Añado el adaptador
                tickets.get(i).setAdapter(context, dbHelper, this);

            }
        }


        // Empezar a cargar los extras
        detallesLineas.clear();

        // Extras: each row of TB_COM_ART_EXTRA becomes a Detalle_linea with its units and
        // description and is attached to each line whose id equals its ID_LIN_TICKET; a line
        // without items gets a new list first.
        Cursor getItem = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT * from TB_COM_ART_EXTRA ", null);

        if (getItem.moveToFirst()) {
            do {
                // desc, unidades, id lineaticket
                String descripcion = getItem.getString(getItem.getColumnIndex("DESCRIPCION"));
                int und = getItem.getInt(getItem.getColumnIndex("UNIDADES"));
                int idlin_tick = getItem.getInt(getItem.getColumnIndex("ID_LIN_TICKET"));
                getItem.getInt(getItem.getColumnIndex("ES_COMENTARIO"));


                detallesLineas.add(new Detalle_linea(idlin_tick, "" + und, descripcion, "0"));


            } while (getItem.moveToNext());
        }

        for (int i = 0; i < detallesLineas.size(); i++) {
            for (int j = 0; j < Lineas.size(); j++) {
                if (detallesLineas.get(i).getId_lin_ticket() == Lineas.get(j).getId()) {
                    if (Lineas.get(j).getItems() == null) {
                        Lineas.get(j).setItems(new ArrayList<Detalle_linea>());
                    }
                    Lineas.get(j).getItemsSinNull().add(detallesLineas.get(i));
                }
            }
        }
        // Termina la carga de extras

        adapter.notifyDataSetChanged();

        Utils.escribeLineaTxt("NOTIFY LINEA 2454");


    }


    private void aplicarFondo() {
        // Background colour from "Color_Picker_Fondo", default color_defecto_fondo; nothing
        // happens when the layout has no view with this id.
        int fondo = sp.getInt("Color_Picker_Fondo", Color.parseColor(getBaseContext().getString(R.string.color_defecto_fondo)));
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);

        if (layout != null)
            layout.setBackgroundColor(fondo);

    }

    //Función que dado un id de ticket, obtiene el indice del ticket en el array list principal.
    private int getIndiceTicket(long id_ticket) {
        // Returns the index of the last match, or -1.
        int index = -1;

        for (int i = 0; i < tickets.size(); i++) {
            if (tickets.get(i).getId() == id_ticket) {
                index = i;
            }
        }

        return index;
    }

    //Función que dado un id de ticket, obtiene el indice del ticket en el array list de tiketsSinFiltrosAux.
    private int getIndiceTicketSinFiltros(long id_ticket) {
        // Returns the index of the last match, or -1.
        int index = -1;

        for (int i = 0; i < tiketsSinFiltrosAux.size(); i++) {
            if (tiketsSinFiltrosAux.get(i).getId() == id_ticket) {
                index = i;
            }
        }

        return index;
    }

    // Guarda en las preferencias un color aleatorio para cada grupo de cocina que aún no lo tenga,
    // evitando los colores ya asignados, el blanco y el negro
    private void cargaColoresGrupoCocina() {
        // Default true here, while onCreate only calls this method when the option is true.
        boolean coloreaDinamico = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colores_filtro_grupo_cocina", true);
        if (coloreaDinamico) {
            ArrayList<Grupo_cocina> grupos = dbHelper.getGruposCocina();
            for (Grupo_cocina grupo : grupos) {
                // The colour is stored under the group's description as key, so groups that
                // already have one keep it.
                if (!PreferenceManager.getDefaultSharedPreferences(context).contains(grupo.getDescripcion())) { // Sino está guardado ya su color
                    boolean exitoColor = true;
                    int colorGeneradoAleatorio;
                    Random random = new Random();
                    // Draws random opaque colours until the check accepts one, then stores it.
                    do {
                        colorGeneradoAleatorio = Color.argb(255, random.nextInt(256), random.nextInt(255), random.nextInt(255));
                        for (int i = 0; i < grupos.size(); i++) {
                            if (colorGeneradoAleatorio == PreferenceManager.getDefaultSharedPreferences(context).getInt(grupos.get(i).getDescripcion(), 0) ||
                                    (colorGeneradoAleatorio == R.color.COLOR_RECIBIDO ||
                                            colorGeneradoAleatorio == R.color.COLOR_EN_PREPARACION ||
                                            colorGeneradoAleatorio == R.color.COLOR_PARA_SERVIR ||
                                            colorGeneradoAleatorio == R.color.COLOR_SERVIDO ||
                                            colorGeneradoAleatorio == R.color.COLOR_RECLAMADO ||
                                            colorGeneradoAleatorio == Color.WHITE ||
                                            colorGeneradoAleatorio == Color.BLACK))
                                exitoColor = false;
                            else exitoColor = true;
                        }
                    } while (!exitoColor);

                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(grupo.getDescripcion(), colorGeneradoAleatorio).apply();
                }
            }
        }
    }

    private void reseteaContadorTicket(int indice) {
    }

    //Receptor de los intent broadcast
    public abstract class ReceptorServer extends BroadcastReceiver {
        /**
         * Dispatches by the "ACCION" extra. ADD runs in AddTicketAsyncTask off the main thread;
         * every other action runs inside onReceive. An unknown action does nothing, and any
         * exception, including a missing ACCION, is only logged.
         */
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
                        new AddTicketAsyncTask(intent,this).execute();
                        break;
                    case "RECLAMAR":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS RECLAMAR");
                        // The reclaimed lines (ID_LINEAS) are read from the DB first, as the other
                        // views do; estado got whatever lines dbHelper last held without it.
                        String[] idsReclamadas = intent.getStringExtra("ID_LINEAS").split(",");
                        // One placeholder per id: "5,9" gives "AND TB_TICKETS_LIN.ID IN (?,?)"
                        // with arguments 5 and 9.
                        dbHelper.cargarLineas("AND TB_TICKETS_LIN.ID IN (" + TextUtils.join(",", Collections.nCopies(idsReclamadas.length, "?")) + ")", idsReclamadas, "");
                        estado(HorizontalActivity.this.dbHelper.getLineas());
                        break;
                    case "BORRAR":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS BORRAR");
                        // -1 when the extra is missing.
                        borrar(intent.getLongExtra("ID_TICKET", -1));
                        break;
                    case "TRASPASO":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS TRASPASO");
                        // The "MESAORIGEN" extra is passed as the last argument, which the
                        // implementation names barra.
                        traspaso(intent.getIntExtra("TICKET_ORIGEN", 0), intent.getIntExtra("TICKET_DESTINO", 0), intent.getIntExtra("MESA", 0), intent.getIntExtra("SALON", 0),intent.getIntExtra("MESAORIGEN",0));
                        break;
                    case "DELIVERY":
                        Utils.escribeLineaTxt("DATOS RECIBIDOS DELIVERY");
                        // The ticket id arrives as a string, and delivery parses it.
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

        /**
         * id_lineas and unidades are parallel: the units at index k belong to the line id at index
         * k.
         */
        protected abstract void anular(ArrayList<String> id_lineas, ArrayList<String> unidades);

        protected abstract void borrar(long id_ticket);

        /**
         * Lines and headers of one ADD broadcast, after AddTicketAsyncTask has filtered them.
         */
        protected abstract void add(ArrayList<Linea> mensajes, ArrayList<Ticket> tickets1);

        /**
         * Called for ESTADO and RECLAMAR, by borrar after a payment, and by AddTicketAsyncTask
         * when a shown line arrives with another state.
         */
        protected abstract void estado(ArrayList<Linea> mensajes);


    }
        /**
         * Handles one ADD broadcast: doInBackground stores the lines, hands a state change of a
         * shown line to estado, applies the served lock, then either updates shown lines through
         * modificarLineaFiltors or passes new lines and headers to add; onPostExecute redraws on
         * the main thread.
         */
        public class AddTicketAsyncTask extends AsyncTask<Void, Void, Void> {
        private final Intent intent;
        /**
         * Receiver whose estado and add this task calls.
         */
        private final HorizontalActivity.ReceptorServer receptorServer;

        public AddTicketAsyncTask(Intent intent, HorizontalActivity.ReceptorServer receptorServer) {
            this.intent = intent;
            this.receptorServer = receptorServer;
        }
        /**
         * Set only when the broadcast carries exactly one line; otherwise both stay -1 and
         * onPostExecute redraws the whole grid.
         */
        private long idTicketToRefresh = -1, idNewLine = -1;
       private String addOrModifyLine = "";//En el ticket que se ha enviado, si se ha modificado alguna linea (poner el estado a Modify) o se ha añadido una nueva (poner el estado a Add)
        /**
         * Cleared when the batch only repeats shown lines without change; then add is not called
         * and nothing is redrawn.
         */
        private boolean notificarEstado=true;

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // A single line of a shown ticket gets a throttled ticket refresh unless it was a
            // modification; a batch of several lines redraws the whole grid.
            if(notificarEstado){
                if(idTicketToRefresh > -1 && idNewLine > -1){
                    Ticket ticketToChange = null;
                    int position = 0;

                    // The search uses streams, available from API level 24; below that
                    // ticketToChange stays null and nothing is redrawn. If the list changes during
                    // the search, a plain loop looks again.
                    if (Build.VERSION.SDK_INT >= 24) {
                        try {
                            ticketToChange = tickets.stream()
                                    .filter(ticket -> idTicketToRefresh == ticket.getId())
                                    .findFirst()
                                    .orElse(null);
                        } catch (ConcurrentModificationException ex) {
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

                        // The ticket's current index, used on the UI thread to read its id for
                        // notificarTicket.
                        position = tickets.indexOf(ticketToChange);
                        ticketToChange.getLineas().indexOf(linea);
                    }

                    if(ticketToChange != null && !addOrModifyLine.equals("MODIFY")) {
                        int finalPosition = position;
                        HorizontalActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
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
                // In cancelled-only mode the cancelled view (2) ignores ADD entirely.
                if (sp.getBoolean("mostrar_solo_anuladas", false) && sp.getInt("vistaActual", 0) == 2) {
                    // En la vista de solo anuladas no se procesa el ADD
                } else {
                    ArrayList<Linea> mensajes = (ArrayList<Linea>) intent.getSerializableExtra("LINEAS");

                    ArrayList<Ticket> tickets1 = (ArrayList<Ticket>) intent.getSerializableExtra("TICKETS");


                    // Every incoming line is stored with updateDb before anything else.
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

                    // Empty broadcast: close the dialogs.
                    if ((tickets1.size() == 0) && todasLineas.size() == 0) {
                        Utils.escribeLineaTxt("SIN LINEAS SIN TICKETS OCULTO MENSAJE CARGANDO");
                        progressDialog.dismiss();
                        System.out.println("ACTU 8");
                        if (progressDialog_actu != null)
                            progressDialog_actu.dismiss();
                    }
                    // Si una linea recibida ya se muestra con otro estado, se trata como cambio de estado
                    boolean sePulso = false;
                    // If any incoming line is shown with another state, the whole "LINEAS" extra
                    // goes to estado, the search for that line stops, and the task returns after
                    // the lock below.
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
                    // On by default: for each line the stored previous state is read back, and a
                    // change from served to "para servir" becomes served again with previous state
                    // "para servir".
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
                            if (mensajes.get(i).getEstado() == Linea.ESTADO_PARA_SERVIR && mensajes.get(i).getEstadoAnterior() == Linea.ESTADO_SERVIDO) {
                                mensajes.get(i).setEstado(Linea.ESTADO_SERVIDO);
                                mensajes.get(i).setEstadoAnterior(Linea.ESTADO_PARA_SERVIR);
                            }}}
                    // A state change was handed to estado, so nothing is added.
                    if(sePulso){  return null;}
                    // aqui comprobamos si es modificar linea o añadir linea
                    if(mensajes == null ){
                        mensajes = new ArrayList<>();
                    }
                    if(tickets1 == null ){
                        tickets1 = new ArrayList<>();
                    }
                    // posicion1 is the index of the shown ticket of the first incoming line, or
                    // -1.
                    int posicion1 = -1;
                    int posicion2 = -1;
                    if (mensajes.size() != 0) {
                        posicion1 = getIndiceTicket(mensajes.get(0).getId_ticket()); //Posición del ticket al que corresponde esas lineas
                    }
                    boolean lineasDiferentes = false, lineaCoincidente = false;
                    ArrayList<Linea> lineasAnteriorRecarga = new ArrayList<>(); // cantidad e id_lin_ticket de las lineas que ya tiene el ticket
                    Utils.escribeLineaTxt( " INICIO DETECCION SI ES LINEA NUEVA O MODIFICACION");
                    // Snapshot of the shown ticket's lines keeping only quantity and
                    // id_lin_ticket; modificarLineaFiltors reads it as the values before the
                    // change.
                    if(posicion1 >= 0) {
                        for (int i = 0; i < tickets.get(posicion1).getLineas().size(); i++) {
                            Linea lineaAux = new Linea(0);
                            lineaAux.setCantidad(tickets.get(posicion1).getLineas().get(i).getCantidad());
                            lineaAux.setId_lin_ticket(tickets.get(posicion1).getLineas().get(i).getId_lin_ticket());
                            lineasAnteriorRecarga.add(lineaAux);
                        }

                    // Compares shown and incoming lines that share an id_lin_ticket.
                    // lineasDiferentes ends true, with "MODIFY", when a pair with the same id
                    // differs in state, in quantity, or in group with equal state and quantity;
                    // the search stops there. Example: shown id 7 with 2 units, incoming id 7 with
                    // 3 units and the same state gives MODIFY. Any pair with equal state also sets
                    // lineaCoincidente.
                    if (tickets != null && tickets.size() > 0) {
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


                    // Served incoming lines are dropped only now, after the comparisons above have
                    // seen them.
                    ArrayList<Linea> lineasDesordenadasAuxSinServido = new ArrayList<>();
                    for (int i = 0; i < mensajes.size(); i++) {
                        if (mensajes.get(i).getEstado() != Linea.ESTADO_SERVIDO) { // se descartan las lineas servidas
                            lineasDesordenadasAuxSinServido.add(mensajes.get(i));
                        }

                    }
                    mensajes.clear(); // vaciar lineas para rellenar con solo activas
                    mensajes.addAll(lineasDesordenadasAuxSinServido);

                    if (mensajes.size()!= 0) {
                        posicion2 = getIndiceTicket(mensajes.get(0).getId_ticket()); //Posición del ticket al que corresponde esas lineas
                    }

                    Utils.escribeLineaTxt(" SE MODIFICA O AÑADE");
                    // Modification path: the ticket is shown with at least as many lines as the
                    // batch, no header came and some line differs. Each line is matched to the
                    // snapshot by id_lin_ticket; with no match, index 0 is used.
                    if(( posicion2 >= 0 && tickets.get(posicion2).getLineas().size() >= mensajes.size()) && tickets1.isEmpty() && lineasDiferentes) {
                        //Comprueba las lineas
                        for (int i = 0; i < mensajes.size(); i++) {
                            int posicion = 0;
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
                        // Keeps only headers not shown yet; posicionTicketEncontrado is the index
                        // of the last shown ticket matching any header.
                        ArrayList<Ticket> ticketsTactilCopia = new ArrayList<>();
                        ticketsTactilCopia.addAll(tickets1);

                        int posicionTicketEncontrado = 0;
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

                        // New lines or headers go to add, unless the batch only repeated unchanged
                        // lines.
                        if(mensajes.size() > 0 || tickets1.size() >0){ // Se añaden los tickets y lineas nuevos
                            Utils.escribeLineaTxt(" SE AÑADE");

                            if (notificarEstado)
                                receptorServer.add(mensajes, tickets1);
                            else {
                                if (progressDialog_actu != null) {
                                    progressDialog_actu.dismiss();
                                }
                            }

                        } else {
                            // A single known header on the same table replaces the shown Ticket
                            // object, keeping its lines and getting a fresh adapter.
                            if (ticketsTactilCopia.size() == 1) {
                                //El ticket ya existe: se actualiza conservando sus lineas
                                if (ticketsTactilCopia.get(0).getMesa() == tickets.get(posicionTicketEncontrado).getMesa()) {
                                    ticketsTactilCopia.get(0).setLineas(tickets.get(posicionTicketEncontrado).getLineas());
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
                // Any error closes the dialogs, logs it, and five seconds later clears
                // actualizando on the main thread, so actualizar can start a load again.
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

}
