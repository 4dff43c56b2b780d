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
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilderParametros;
import es.telnedex.glopdroidcheff.adapters.HorizontalAdapterGrid;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.FiltrosActivos;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.MQTTActivity;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HorizontalActivity extends AppCompatActivity {

    // Receptor que entrega la linea cuya alarma ha saltado
    public abstract class ReceptorAlarma extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            alarma((Linea) intent.getSerializableExtra("LINEA"));
        }

        protected abstract void alarma(Linea linea);
    }

    public static boolean Refrescar;

    //region Variables
    private static HorizontalActivity activity;
    private static final String TAG = "HORIZONTAL_ACTIVITY";

    private List<Linea> Lineas;
    private HorizontalAdapterGrid adapter;
    RecyclerView recyclerView;
    private DataBaseHelper dbHelper;
    private SharedPreferences sp;
    public static List<Ticket> tickets;
    private Set<String> filtros;
    private Set<String> filtrosOtrasZonas;
    private Set<String> filtrosSalon;
    private FiltrosActivos filtrosActivos;
    private Context context;

    private ReceptorAlarma receptorAlarma;
    private ReceptorServer receptorServer;

    private int filtroActual;
    private Button btnFiltro;
    private ImageButton btnImprimir;
    private Button btnServir;
    private Button btnRecibido;
    private Button btnReclamado;
    private Button btnPreparacion;

    /**
     * A Handler created at construction is bound to the thread that builds the activity, which is
     * the main thread.
     */
    private Handler handler = new Handler();
    private Handler handler2 = new Handler();

    private long ultimoAcceso = 0;
    private long ultimoAccesoTicket = 0;

    public static boolean actualizando = false;
    static ProgressDialog progressDialog;
    static ProgressDialog progressDialog_actu;
    boolean filtrado = false;
    public static Context ctx;

    private Set<String> filtrosZonaImpresion;
    //endregion

    //region Temporizador para controlar las fechas
    private Timer timer = null;
    /**
     * Period of the delivery date check: 30000 ms is 30 s.
     */
    private int tiempoBarridoComprobacionFechas = 30000; //30sg

    private int ultimo = 0;

    List<Ticket> ticketsOld = null;
    //endregion

    private List<Ticket> ticketsSinFiltros = new ArrayList<>();
    ArrayList<Ticket> tiketsSinFiltrosAux = new ArrayList<>();
    public static List<Ticket> ticketsSinLineas = new ArrayList<>();
    ArrayList<Linea> lineasSinFiltros = new ArrayList<>();

    private boolean filtrosEstadosActivos = false;
    private boolean muestraMensaje = true;

    // Variable para detectar si se puede enviar un mensaje o mas
    public static int countMostrado = 0;

    public static void errorConexionEnvioEstado() {
        // Callers may be off the main thread, so the dialog is built on the UI thread. The static
        // activity is only set once onCreate has run.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countMostrado++;

                // countMostrado goes up before this check, so failures 1 to 3 offer a retry and
                // the fourth and later ones force the restart dialog.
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

                            // Restart pattern: an RTC alarm launches SplashActivity2 100 ms from
                            // now and System.exit(0) then ends the process. The alarm is held by
                            // AlarmManager, so it still fires after the process is gone.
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
     * Uses the static ctx, so onCreate must have run. The dialogs are shown directly, so this must
     * be called on the main thread. Any open progress dialogs are dismissed first so the alert is
     * not hidden behind them.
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

        int GLOP_Color = ctx.getResources().getColor(R.color.colorPrimaryGLOP);
        CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(ctx)
                .setTitle(ctx.getString(R.string.alerta))
                .setTitleColor(GLOP_Color)
                .setDividerColor(GLOP_Color)
                .setMessage(R.string.fallo_conexion2);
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
                customDialogBuilderParam.setPositiveButton("GUARDAR CAMBIOS Y REINICIAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                        SharedPreferences.Editor editor = prefs.edit();
                        customDialogBuilderParam.recogerDatos();
                        String ip = customDialogBuilderParam.getDireccionIP();
                        String port = customDialogBuilderParam.getPuerto();
                        editor.putString("puerto_servicio", port);
                        editor.putString("direccion_ip", ip);
                        editor.putBoolean("Registrado", true);
                        editor.apply();
                        // commit() writes synchronously, so the new address, port and Registrado
                        // flag are on disk before System.exit(0) ends the process.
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

    public static boolean activa = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop the pending alarms and unregister the receivers registered in cargarReceptores.
        // Otherwise they would keep firing into a destroyed activity.
        Alarmas.stopAllAlarms(context);


        unregisterReceiver(receptorServer);
        unregisterReceiver(receptorAlarma);

        filtrosActivos.clear();

        // Cancel the delivery check timer so its task no longer posts work to this activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one of the view activities is flagged as active at a time.
        activa = true;
        LineasActivity.activa = false;
        GruposCocinaActivity.activa = false;
        TablaActivity.activa = false;

        context = this;
        ctx = context;
        activity = this;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Opening this view always records view 0 and an unfiltered state.
        sp.edit().putInt("vistaActual", 0).apply();
        sp.edit().putBoolean("vistaFiltrada", false).apply();
        dbHelper = new DataBaseHelper(this.context);
        tickets = new ArrayList<>();
        Lineas = new ArrayList<>();
        cargarReceptores();

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(new NetworkChangeReciver(), intentFilter);

        // The same starting filter value is restored in onResume.
        filtroActual = 5;
        filtrosActivos = new FiltrosActivos(context);

        setUI();

        // Not cancelable, so the user cannot use the screen until the dialog is dismissed, for
        // example by errorConexion.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Obteniendo todos los tickets");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Utils.escribeLineaTxt("MOSTRANDO EL MENSAJE");

        if (sp.getBoolean("alerta_temperatura", true)) {
            compruebaTemperatura();
        }

        if (activa) {
            {
                // Without a saved kitchen group filter, the color option is removed so the next
                // check reads its default false and no group colors are loaded.
                if (PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtroGC", new HashSet<>()).isEmpty())
                    PreferenceManager.getDefaultSharedPreferences(context).edit().remove("colores_filtro_grupo_cocina").apply();
            }
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colores_filtro_grupo_cocina", false))
                cargaColoresGrupoCocina();
        }
    }

    /**
     * The first check is five minutes after onCreate and repeats every five minutes. Once 60 °C is
     * reached, muestraMensaje turns false, rescheduling stops and the alert is shown at most once
     * for this activity.
     */
    private void compruebaTemperatura() {
        // Crear un objeto Handler en el hilo principal
        Handler handler = new Handler(Looper.getMainLooper());

        // Definir un objeto Runnable para ejecutar la tarea repetida
        Runnable RunnableTemperatura = new Runnable() {
            @Override
            public void run() {
                float temperatura = Utils.getProcessorTemperature();

                if (temperatura >= 60.0f) {
                    muestraMensaje = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                    builder.setTitle("¡Alerta de Temperatura!");
                    builder.setMessage("Tu dispositivo ha alcanzado los 60°C. Esta temperatura elevada puede provocar una disminución en el rendimiento y, en algunos casos, cierres automáticos para proteger el hardware interno. Te recomendamos que refrigeres o apagues el dispositivo para permitir que se enfríe. También, considera utilizarlo en un ambiente más fresco y bien ventilado para prevenir el sobrecalentamiento en el futuro.");
                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A second dialog asks the user to confirm they understand the risk
                            // before the alert is fully dismissed.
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
     * The first refresh is unconditional after 60 s. Later ones are queued only while
     * switch_actualizar_minuto is on. Exceptions are caught so a failed refresh does not stop the
     * loop.
     */
    private void actualizarCadaMinuto() {
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable actualizar = new Runnable() {
            @Override
            public void run() {
                try {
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

    @Override
    protected void onResume() {
        super.onResume();

        colorearBotones();

        aplicarFondo();

        cargarRecyclerView();

        // getStringSet returns null when the key was never saved.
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

        // Every resume starts with no state filter: active filters are cleared, the marker icons
        // are removed from the four state buttons and filtroActual goes back to 5.
        filtrosActivos.clear();
        btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        filtroActual = 5;

        // The cancelled-only view is reapplied only when view 2 was the current one.
        if (sp.getBoolean("mostrar_solo_anuladas", false) && sp.getInt("vistaActual", 0) == 2) {
            anuladas();
        }

    }

    private void setUI() {
        hideBars();

        setContentView(R.layout.horizontal_layout);
        cargarRecyclerView();
        cargarMenu();
        cargarBotones();

        // anuladas is posted 500 ms later so it runs after onCreate has finished building the
        // screen, not during setUI.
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
     * ultimo holds the index of the last ticket already announced. The check runs at once and then
     * every tiempoBarridoComprobacionFechas ms, and only while the delivery date option is on.
     * Otherwise any running timer is stopped.
     */
    private void iniciaCompruebaTicketsDeliveryEnFecha() {
        if (sp.getBoolean("activar_fecha_preparacion_delivery", false)) {
            ultimo = tickets.size();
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
                    // TimerTask runs on the timer's own thread, while tickets and the adapter
                    // belong to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Snapshot of the list taken when there is none yet or it is empty.
                            if (ticketsOld == null || ticketsOld.size() == 0)
                                ticketsOld = new ArrayList<>(tickets);

                            // With no position yet, start at the last index. For example, 5
                            // tickets give ultimo 4.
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
                                Sonidos.play(1);
                                System.out.println("SONANDO 1");
                                ultimo++;
                            }

                            // If more than one ticket lies past ultimo, jump straight to the last
                            // one instead of announcing each. For example, 8 tickets and ultimo 5
                            // give a difference of 3, so ultimo becomes 7.
                            int sizeMayor1 = tickets.size() - ultimo;

                            if (sizeMayor1 > 1) {
                                Log.d(TAG, "run: la diferencia entre el tamaño de la lista y el ultimo son más de 1");
                                ultimo = tickets.size() - 1;
                            }

                            // Handles a list that shrank: ultimo 7 with 4 tickets becomes 3. An
                            // empty list leaves ultimo at -1.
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
     * Precondition: tickets is not empty, because it reads the last element. The base is the
     * monotonic elapsedRealtime clock, so the last ticket's elapsed time restarts from zero, is
     * stored and is then redrawn.
     */
    private void reseteaContadorUltimoTicket() {

        tickets.get(tickets.size() - 1).setBase(SystemClock.elapsedRealtime());
        tickets.get(tickets.size() - 1).updateDB(context);

        adapter.notifyDataSetChanged();
        Utils.escribeLineaTxt("NOTIFY LINEA 379");
    }

}
