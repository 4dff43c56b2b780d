/*
 * Starts the order-ticket app. It checks the network, then shows either a first-run setup dialog
 * or an update prompt, then loads reference data from the server in a background task before
 * opening the chosen main view. The setup and error dialogs store the server IP and port in the
 * default SharedPreferences, which the HTTP requests read back. Several paths restart the whole
 * process through an AlarmManager PendingIntent followed by System.exit. The loading task sends
 * one numbered order per data set with EnviarOrdenV2 and polls a Controlador flag for each; any
 * flag left unset for about 30 seconds fails the whole load. Static tasks fetch tickets over HTTP,
 * parse them into Ticket and Linea objects saved locally, and broadcast them to the views; they
 * share static state that onCreate must set first.
 */
package es.telnedex.glopdroidcheff;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilderParametros;
import es.telnedex.glopdroidcheff.asincronas.CargarListViewCuadricula;
import es.telnedex.glopdroidcheff.asincronas.CargarListViewLineas;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Detalle_linea;
import es.telnedex.glopdroidcheff.clases.EnviarOrdenV2;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.MQTTActivity;
import es.telnedex.glopdroidcheff.clases.ServidorUDP;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are static because stringToTicket and the nested static AsyncTasks use them without
 * an activity instance. The inner non-static cargardatos task reaches this activity's dialogs and
 * progress bar directly.
 */
public class SplashActivity2 extends Activity {
    /**
     * Request command strings. Their two-digit codes match the orden numbers that the loaders in
     * cargardatos send: 12, 11, 04, 08 and 23 for articles, kitchen groups, employees, salons and
     * tables, and 17 and 18 for the two print-zone sets.
     */
    public static final String PEDIR_ARTICULOS = "[GET_XML=12]";
    public static final String PEDIR_GC = "[GET_XML=11]";
    public static final String PEDIR_EMPLEADOS = "[GET_XML=04]";
    public static final String PEDIR_SALONES = "[GET_XML=08]";
    public static final String PEDIR_MESAS = "[GET_XML=23]";
    /**
     * The %s is a String.format slot, so a value is appended right after the [ORD=15] prefix.
     */
    public static final String PEDIR_TICKETS = "[ORD=15]%s";
    public static final String PEDIR_ZONAS_IMPRESION = "[ORD=17]";
    public static final String PEDIR_ZONAS_IMPRESION_ARTICULOS = "[ORD=18]";
    private static final String TAG = "SPLASH_ACTIVITY2";
    /**
     * Count of 100 ms polls each loader allows: 300 × 100 ms is roughly 30 s before the loader
     * throws and the whole load reports failure.
     */
    private static final int TIEMPO_ESPERA_ORDEN = 300;
    /**
     * Default SharedPreferences, stored statically so the static parsers and tasks can read
     * direccion_ip, puerto_servicio and the display options. It is null until onCreate runs, so
     * any static use before then would fail.
     */
    public static SharedPreferences sp;
    /**
     * Created in onCreate only when an IP other than the default is stored. It is created again
     * after a new registration in dialogPrincipal. The continue button polls its connectionResult
     * field.
     */
    public static MQTTActivity rabbitMQ;
    /**
     * Shared buffers of parsed tickets and lines. Each task's onPreExecute replaces them with
     * empty lists, the parsers append to them, and ObtenTickets sends them in its broadcast, so
     * each broadcast carries only the latest batch.
     */
    private static List<Ticket> ticketsRecibidos;
    private static List<Linea> lineasTicket;
    /**
     * Application context kept for the static code, which has no activity of its own; it is set in
     * onCreate.
     */
    private static Context contextOfApplication;
    /**
     * Paging state for ObtenTickets. paginaActual is sent as ?pagina=N, then overwritten from the
     * server's paginacion block together with paginasTotales.
     */
    public static int paginasTotales;
    public static int paginaActual = 1;
    private Context context;
    private String CLIENTIP;
    /**
     * Passed as the request code of the INTERNET permission request; it is never assigned here, so
     * it keeps the int default of 0.
     */
    private int MY_PERMISSIONS_REQUEST_READ_CONTACTS;
    private ProgressBar progressBar;

    /**
     * Returns null if called before any onCreate has run.
     */
    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Log cleanup is best effort, so a failure here cannot stop start-up.
        try {
            Utils.limpiarLogs(this);
        } catch (Exception ignored) {
        }
        // The buffers are reset on every launch, so tickets from a previous run in the same
        // process are not broadcast again.
        ticketsRecibidos = new ArrayList<>();
        lineasTicket = new ArrayList<>();
        context = getBaseContext();
        Utils.ctx = context;
        // sp and contextOfApplication are set before anything that may reach the static parsers or
        // tasks, which read both.
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        contextOfApplication = getApplicationContext();
        CLIENTIP = sp.getString("direccion_ip", "0.0.0.0");
        // The queue connection object is built only when an address was saved earlier. On a first
        // run the address is supplied in dialogPrincipal, which builds it there instead.
        if (!CLIENTIP.equals("0.0.0.0")) {
            rabbitMQ = new MQTTActivity(context);
        }
        // Total RAM and the board name are logged. Together they decide the Utils flag set below,
        // which is set only when RAM is under the fixed limit and the hardware string contains
        // "rk30board", ignoring case.
        String hardwareInfo = Build.HARDWARE;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long totalRAM = mi.totalMem;
        Utils.escribeLineaTxt(totalRAM + " " + hardwareInfo);
        if (totalRAM < 2120913152L) {
            if (hardwareInfo.toLowerCase().contains("rk30board"))
                Utils.esPedroPorto = true;
        }
        Utils.escribeLineaTxt("CARACTERISTICAS " + totalRAM + " " + hardwareInfo);
        Log.d(TAG, "ClientIP: " + CLIENTIP);
        // requestWindowFeature must come before setContentView; Android rejects window features
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        new Sonidos(getApplicationContext());
        setContentView(R.layout.splash_layout);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The bar allows seven steps: one is added right after the permission check, and each
        // loader in cargardatos except cargarZonasReparto adds another.
        progressBar.setMax(7);
        cargarPermisos();
        progressBar.incrementProgressBy(1);
        // From here, control passes into dialog callbacks; the data load starts only from a button
        // press.
        dialogoInicial();
    }

    private void dialogoInicial() {
        Log.d(TAG, "dialogoInicial");
        // No active network, or a network that is not connected, counts as offline. In that case
        // the only way out is the Aceptar button, which ends the process.
        final ConnectivityManager cm =
                getSystemService(ConnectivityManager.class);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean conectado = activeNetwork != null && activeNetwork.isConnected();
        if (conectado) {
            System.out.println("Estoy conectado");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error de red");
            builder.setMessage("Usted no se encuentra conectado a ninguna red.");
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            });
            builder.create().show();
        }
        // Registrado is written as true by every setup dialog here. A registered device gets the
        // continue/update prompt; an unregistered one goes straight to the setup dialog.
        if (conectado) {
            if (sp.getBoolean("Registrado", false)) {
                int GLOP_Color = context.getResources().getColor(R.color.colorPrimaryGLOP);
                CustomDialogBuilder customDialogBuilder = new CustomDialogBuilder(SplashActivity2.this)
                        .setTitle(getString(R.string.app_name))
                        .setTitleColor(GLOP_Color)
                        .setDividerColor(GLOP_Color)
                        .setMessage(R.string.mensaje_actualizar_bd);
                customDialogBuilder.setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A non-cancellable spinner is shown while the loop below waits for the
                        // queue connection to settle.
                        ProgressDialog progressDialog = new ProgressDialog(SplashActivity2.this);
                        progressDialog.setTitle("Conectando con RabbitMQ");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // This polls every 500 ms inside the click handler until MQTTActivity's
                        // connectionResult leaves "WAITING". Only "FAIL" is treated as an error
                        // below; any other final value goes on to the data load.
                        while (SplashActivity2.rabbitMQ.connectionResult.equals("WAITING")) {
                            System.out.println(SplashActivity2.rabbitMQ.connectionResult);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        progressDialog.dismiss();

                        // On connection failure, the user can either exit or enter a new address
                        // and port, which triggers a full restart.
                        if (SplashActivity2.rabbitMQ.connectionResult.equals("FAIL")) {
                            int GLOP_Color = getResources().getColor(R.color.colorPrimaryGLOP);

                            final CustomDialogBuilder customDialogBuilder2 = new CustomDialogBuilder(SplashActivity2.this)
                                    .setTitle("Error de conexión")
                                    .setTitleColor(GLOP_Color)
                                    .setDividerColor(GLOP_Color)
                                    .setMessage("No se ha podido conectar al sistema de colas RabbitMQ.");

                            customDialogBuilder2.setNegativeButton(R.string.finalizar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogo1, int id) {
                                    System.exit(0);
                                }
                            });
                            customDialogBuilder2.setNeutralButton(R.string.editar_parametros, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final CustomDialogBuilderParametros customDialogBuilderParam = new CustomDialogBuilderParametros(SplashActivity2.this)
                                            .setTitle("CONEXIÓN CON GLOP")
                                            .setTitleColor(GLOP_Color)
                                            .setDividerColor(GLOP_Color);

                                    customDialogBuilderParam.setPositiveButton("GUARDAR CAMBIOS Y REINICIAR", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A fresh preferences handle is used here. Its values
                                            // go to the same default file as the static sp.
                                            Context context = SplashActivity2.this;
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                                            SharedPreferences.Editor editor = sp.edit();

                                            // recogerDatos has to run before the getters so that
                                            // they return the values typed into the dialog.
                                            customDialogBuilderParam.recogerDatos();

                                            String IP = customDialogBuilderParam.getDireccionIP();
                                            String PUERTO = customDialogBuilderParam.getPuerto();

                                            // The port, IP and Registrado=true are written before
                                            // the restart. That way, the relaunched process takes
                                            // the registered path with the new address.
                                            // versionDemo is also cleared in a second edit.
                                            editor.putString("puerto_servicio", PUERTO);
                                            editor.putString("direccion_ip", IP);
                                            editor.putBoolean("Registrado", true);
                                            editor.apply();
                                            editor.commit();

                                            SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(SplashActivity2.this);
                                            editor = sp2.edit();
                                            editor.putBoolean("versionDemo", false);
                                            editor.apply();

                                            Intent intent = new Intent(SplashActivity2.this, SplashActivity2.class);
                                            // Request code 123456 with FLAG_CANCEL_CURRENT
                                            // replaces any pending restart of this kind. The RTC
                                            // alarm 100 ms ahead relaunches this activity after
                                            // System.exit has ended the current process.
                                            PendingIntent restartIntent = PendingIntent.getActivity(SplashActivity2.this, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent); //100ms delay to restart.

                                            System.exit(0);
                                        }
                                    });

                                    // setCancelable is called after show here; the dialog
                                    // builder's own handling decides whether that still takes
                                    // effect.
                                    customDialogBuilderParam.show();
                                    customDialogBuilderParam.setCancelable(false);
                                }
                            });

                            try {
                                customDialogBuilder2.setCancelable(false);
                                customDialogBuilder2.show();
                            } catch (Exception ignored) {
                            }
                        } else {
                            // Only ticket data is wiped: tickets, ticket lines and
                            // TB_COM_ART_EXTRA. Catalog tables such as articles and salons stay,
                            // and they are reloaded by cargardatos on top of what is kept.
                            final SQLiteDatabase db = BaseDatos.getInstance(context).getWritableDatabase();
                            db.execSQL("DELETE FROM TB_TICKETS");
                            db.execSQL("DELETE FROM TB_TICKETS_LIN");
                            db.execSQL("DELETE FROM TB_COM_ART_EXTRA");
                            // The UDP service is started before the load because the loaders wait
                            // for replies that are handled while it listens.
                            iniciarServidor();
                            // true: the 1.5 s pause lets the UDP service just started listen
                            // before the first reply comes (without it that reply was lost and
                            // the load waited out its 30 s).
                            new cargardatos(SplashActivity2.this).execute(true);
                        }
                    }
                });
                // The update button is offered only when the activity was not launched with the
                // ACTUALIZAR action. A relaunch triggered by this button therefore shows only the
                // continue option, and cannot loop.
                if (getIntent().getAction() == null || !getIntent().getAction().equals("ACTUALIZAR")) {
                    customDialogBuilder.setNegativeButton(R.string.title_actualizar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogo1, int id) {
                            // Deletes tickets and all catalog tables so that everything is
                            // reloaded from the server. A failure is only logged, and the restart
                            // below still happens.
                            try {
                                final SQLiteDatabase db = BaseDatos.getInstance(context).getWritableDatabase();
                                db.execSQL("DELETE FROM TB_TICKETS");
                                db.execSQL("DELETE FROM TB_EMPLEADOS");
                                db.execSQL("DELETE FROM TB_SALONES");
                                db.execSQL("DELETE FROM TB_GRUPOS_COCINA");
                                db.execSQL("DELETE FROM TB_ARTICULOS");
                                db.execSQL("DELETE FROM TB_ZONAS_IMPRESION");
                                db.execSQL("DELETE FROM TB_COM_ART_EXTRA");
                            } catch (Exception e) {
                                Log.e(TAG, "onClick: Error borrando tablas:" + e.getLocalizedMessage());
                            }
                            // The ACTUALIZAR action marks the relaunch, as checked above. Request
                            // code 123457 differs from the 123456 used by the settings restart, so
                            // the two PendingIntents stay distinct.
                            Intent intent = new Intent(SplashActivity2.this, SplashActivity2.class);
                            intent.setAction("ACTUALIZAR");
                            PendingIntent restartIntent = PendingIntent.getActivity(SplashActivity2.this, 123457, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
                            System.exit(0);
                        }
                    });
                }

                // The prompt cannot be dismissed by Back, so the user must pick continue or
                // update. An exception from show is swallowed, which leaves the splash screen up
                // with no prompt.
                customDialogBuilder.setCancelable(false);
                try {
                    customDialogBuilder.show();
                } catch (Exception ignored) {
                }
            } else {
                // An unregistered device must enter the server address before any data can be
                // loaded.
                dialogPrincipal();
            }
        }
    }

    /**
     * The stored IP travels to ServidorUDP as the Intent action, since the service receives the
     * address that way. The method always returns true.
     */
    private boolean iniciarServidor() {
        Log.d(TAG, "iniciarServidor");
        Intent i = new Intent(context, ServidorUDP.class);
        i.setAction(sp.getString("direccion_ip", ""));
        context.startService(i);
        return true;
    }

    private void dialogPrincipal() {
        Log.d(TAG, "dialogPrincipal");
        // The colour is looked up again in every dialog so that the title and divider match the
        // primary theme colour.
        int GLOP_Color = context.getResources().getColor(R.color.colorPrimaryGLOP);
        // Dialog creation needs a Looper on the current thread. One is prepared only when missing,
        // because Looper.prepare throws if called twice on one thread.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        CustomDialogBuilder newBuilder = new CustomDialogBuilder(SplashActivity2.this)
                .setTitle(getString(R.string.registro_comandas_glop))
                .setTitleColor(GLOP_Color)
                .setDividerColor(GLOP_Color)
                .setMessage(R.string.mensaje_bienvenida);

        // Register opens the address/port dialog. Its Back button calls this method again, so the
        // user loops between the two dialogs until Connect is pressed.
        newBuilder.setPositiveButton(R.string.registrar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int GLOP_Color = context.getResources().getColor(R.color.colorPrimaryGLOP);

                final CustomDialogBuilderParametros customDialogBuilder = new CustomDialogBuilderParametros(SplashActivity2.this)
                        .setTitle(getString(R.string.conexion))
                        .setTitleColor(GLOP_Color)
                        .setDividerColor(GLOP_Color);

                customDialogBuilder.setCancelable(false);

                customDialogBuilder.setPositiveButton(R.string.conectar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The static sp is edited here, so CLIENTIP and the stored direccion_ip
                        // change together.
                        SharedPreferences.Editor editor = sp.edit();

                        customDialogBuilder.recogerDatos();

                        CLIENTIP = customDialogBuilder.getDireccionIP();
                        String PUERTO = customDialogBuilder.getPuerto();

                        editor.putString("puerto_servicio", PUERTO);
                        Log.d(TAG, "onClick: Nueva ip: " + CLIENTIP);
                        editor.putString("direccion_ip", CLIENTIP);
                        editor.putBoolean("Registrado", true);
                        editor.apply();
                        editor.commit();

                        Log.d(TAG, "onClick: Reiniciando servidor");
                        // A new queue connection object is built because onCreate skipped it when
                        // no address had been stored.
                        rabbitMQ = new MQTTActivity(context);
                        Intent i = new Intent(context, ServidorUDP.class);
                        i.setAction(CLIENTIP);
                        // The service is stopped and then started so that it comes back with the
                        // new address in its action; a plain start on a running service would keep
                        // the old one.
                        context.stopService(i);
                        context.startService(i);
                        // true adds the 1.5 s pause before the first order, giving the restarted
                        // UDP service time to listen.
                        new cargardatos(SplashActivity2.this).execute(true);
                    }
                });

                customDialogBuilder.setNegativeButton(R.string.volver, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogPrincipal();
                    }
                });

                customDialogBuilder.setCancelable(false);
                customDialogBuilder.show();
            }
        });

        newBuilder.setCancelable(false);
        newBuilder.show();
    }

    public static Ticket stringToTicket(String json) {
        // "TIMEOUT CONECT GESTORES" is the sentinel that the HTTP tasks return on IOException. It
        // raises the connection error in HorizontalActivity and yields null instead of a ticket.
        if (json.equals("TIMEOUT CONECT GESTORES")) {
            HorizontalActivity.errorConexion();
            return null;
        } else {
            int valormesa;
            int valorsalon;
            Ticket ticket;
            // The helper and Random are created per call; random is not used in this method.
            DataBaseHelper db = new DataBaseHelper(SplashActivity2.getContextOfApplication());
            Random random = new Random();
            try {
                ticket = new Ticket();

                // Every field is read with getString, so a missing key throws JSONException. The
                // catch below then returns null and no ticket is stored.
                JSONObject o = new JSONObject(json);

                // Numeric fields arrive as strings and are parsed with Integer.parseInt. A
                // non-numeric value such as "abc" also ends in the catch and a null result.
                ticket.setId(Integer.parseInt(o.getString("ID_TICKET")));
                String s = o.getString("COMENSALES");
                ticket.setComensales(Integer.parseInt(s));

                ticket.setRowid(Integer.parseInt(o.getString("ID")));

                // NOTAS fills the name, the alias and, further down, the notes.
                ticket.setNombre(o.getString("NOTAS"));
                ticket.setAlias(o.getString("NOTAS"));
                //Asignamos el numero ECOM, si lo hubiese
                ticket.setNum_ecom(o.getString("NUM_ECOM"));
                String valorMesaString = o.getString("ID_MESA");
                // The literal two-quote string is treated like an empty one, so both give table 0.
                // For example, "12" sets table 12 and "" sets table 0.
                if (!valorMesaString.equals("") && !valorMesaString.equals("\"\"") && valorMesaString.length() != 0) {
                    Log.i(TAG, "parse:[START_TAG][TB_TICKETS] asigno mesa a valormesa");
                    valormesa = Integer.parseInt(valorMesaString);
                    ticket.setMesa(getContextOfApplication(), valormesa);
                } else {
                    Log.i(TAG, "parse:[START_TAG][TB_TICKETS] asigno mesa a 0");

                    valormesa = 0;
                    ticket.setMesa(getContextOfApplication(), valormesa);
                }
                //Comprobamos si al ticket le hemos asignado un salón
                String valorSalon = o.getString("ID_SALON");
                //Si es barra se asignará -1
                if (valorSalon.equals("") || valorSalon.equals("\"\"")) {
                    // An empty ID_SALON means bar service: the salon id is -1 and the salon name
                    // is "Barra". The table chosen above is left as it is.
                    ticket.setIdSalon(getContextOfApplication(), -1);
                    ticket.setSalon("Barra");
                } else {
                    //Comprobamos que la mesa no sea  vacia
                    if (valorMesaString.equals("")) valorMesaString = "0";
                    //Asociamos mesa
                    valormesa = Integer.parseInt(valorMesaString);
                    // When a salon is present, the table is set again, with "" becoming 0. This
                    // gives the same table as above, now set alongside the salon id.
                    ticket.setMesa(getContextOfApplication(), valormesa);
                    //Asociamos salon
                    valorsalon = Integer.parseInt(valorSalon);
                    ticket.setIdSalon(getContextOfApplication(), valorsalon);
                }
                //Comprobamos si el ticket viene con la hora de llegada
                String base = o.getString("HORA_LLEGADA");
                // HORA_LLEGADA is a millisecond value. If it is missing, empty or the text "null",
                // elapsedRealtime() is used instead, which starts the ticket's timer now.
                if (base == null || base.equals("") || base.equals("\"\"") || base.equals("null")) {
                    ticket.setBase(SystemClock.elapsedRealtime());
                } else {
                    ticket.setBase(Long.parseLong(base));
                }
                //Si no tiene id_empleado se le asigna el camarero 0
                if (o.getString("ID_EMPLEADO").equals("")) {
                    // An empty ID_EMPLEADO gives waiter 0 with no name. Otherwise the name is
                    // looked up locally with getCamareroConID, so employees must be loaded first
                    // to get a name.
                    ticket.setIdCamarero(getContextOfApplication(), 0);
                    Log.i(TAG, "No existe el camarero en ticket " + ticket.getRowid());
                } else {
                    String camarero = db.getCamareroConID(Integer.parseInt(o.getString("ID_EMPLEADO")));
                    ticket.setIdCamarero(getContextOfApplication(), Integer.parseInt(o.getString("ID_EMPLEADO")));
                    ticket.setCamarero(camarero);
                }
                //Comprobamos si el pedido tiene número de documento, para saber si fue cobrado o no
                String numDoc = o.getString("NUM_DOCUMENTO");
                // Paid status: "" or "-1" means not paid, and any other number such as "1520"
                // means paid. A non-numeric value makes the parse throw.
                if (numDoc.equals("")) {
                    ticket.setCobrado(false);
                } else {
                    ticket.setCobrado(Integer.parseInt(numDoc) != -1);
                }
                //Si no tuviese cod_direccion se le asignará 0
                if (o.getString("COD_DIRECCION").equals(""))
                    ticket.setCodDireccion(0);
                else
                    ticket.setCodDireccion(Integer.parseInt(o.getString("COD_DIRECCION")));

                // Preparation date, installation and notes are copied as given. WEB is parsed only
                // when it is not empty.
                ticket.setFechaPreparacion(o.getString("FECHA_PREPARACION"));
                ticket.setInstalacion(o.getString("INSTALACION"));
                ticket.setNotas(o.getString("NOTAS"));
                String nwebt = o.getString("WEB");
                if (!nwebt.equals("")) ticket.setNumWeb(Integer.parseInt(o.getString("WEB")));
                //Si no se recoge en el local, será delivery si tiene dirección
                if (o.getString("RECOGER").equals("0")) {
                    // RECOGER "0" means not picked up at the shop. The ticket counts as delivery
                    // only when it has an address code other than 0.
                    ticket.setRecoger(false);
                    if (ticket.getCodDireccion() == 0) {
                        ticket.setDelivery(false);
                    } else {
                        ticket.setDelivery(true);
                    }
                    //Si se recoge en el local se recoge
                } else if (o.getString("RECOGER").equals("1")) {
                    // RECOGER "1" marks both pickup and delivery, and the salon comes from
                    // db.getIdSalonRecoger.
                    ticket.setRecoger(true);
                    ticket.setDelivery(true);
                    ticket.setIdSalon(db.getIdSalonRecoger());
                } else if (ticket.getCodDireccion() > 0) {
                    // For any other RECOGER value, a positive address code alone decides delivery.
                    // For example, an empty RECOGER with COD_DIRECCION 7 is treated as delivery,
                    // not pickup.
                    ticket.setDelivery(true);
                    ticket.setRecoger(false);
                } else {
                    ticket.setRecoger(false);
                    ticket.setDelivery(false);
                }
                //Si la instalacion es ECOM y el ticket es delivery, el ticket será web
                if (ticket.getInstalacion().equalsIgnoreCase("ECOM")) {
                    // Only delivery tickets from the ECOM installation are flagged as web. The log
                    // line runs for every ECOM ticket, whether or not it is delivery.
                    if(ticket.isDelivery()) {
                        ticket.setWeb(true);
                    }
                    Log.d(TAG, "parse: El ticket es web");
                }
                //Si tiene zona de reparto se guarda
                if (o.getString("ZONA_REPARTO").equals("") && ticket.isDelivery()) {
                    // A delivery ticket with no ZONA_REPARTO keeps its salon only if it is a
                    // pickup that already has a salon id above 0.
                    if (ticket.isRecoger() && ticket.getIdSalon() > 0) {
                        //No hacemos nada
                    } else {
                        //Asignamos el id_salon del salón que esté asociado a una zona
                        Cursor c = BaseDatos.getInstance(getContextOfApplication()).getReadableDatabase().rawQuery("SELECT TB_SALONES.ID FROM TB_SALONES WHERE TB_SALONES.ZONA is not null", null);
                        int idsalon = 0;
                        if (c.moveToFirst()) {
                            idsalon = Integer.parseInt(c.getString(0));
                        }
                        c.close();
                        ticket.setIdSalon(idsalon);
                    }
                } else if (!o.getString("ZONA_REPARTO").equals("")) {
                    // A non-empty delivery zone is turned into its salon id through
                    // DataBaseHelper.getIdSalonPorIdZona. This happens whether or not the ticket
                    // is a delivery.
                    ticket.setIdSalon(getContextOfApplication(), DataBaseHelper.getIdSalonPorIdZona(o.getString("ZONA_REPARTO")));
                }
                // Delivery tickets have no real table, so a placeholder table is made in the
                // chosen salon. This lets the salon-based views place the ticket.
                if (ticket.isDelivery()) {
                    //Se crea una mesa ficticia en el salón y se asigna al ticket
                    Log.i(TAG, "parse: El ticket es delivery, creando mesa ficticia para guardarlo en el salón");
                    // Whatever existeTicketBoolean returns, crearMesaFicticia is called for the
                    // ticket's salon and its result becomes the ticket's table.
                    if (DataBaseHelper.existeTicketBoolean(ticket.getId())) {
                        int idMesaFicticia = db.crearMesaFicticia(ticket.getIdSalon());
                        ticket.setMesa(getContextOfApplication(), idMesaFicticia);
                    } else {
                        int idMesaFicticia = db.crearMesaFicticia(ticket.getIdSalon());
                        ticket.setMesa(getContextOfApplication(), idMesaFicticia);
                    }
                }
                // The ticket goes into the shared buffer before it is saved, so it stays in the
                // buffer even if addToDb fails below.
                ticketsRecibidos.add(ticket);
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse failure discards the whole ticket. Nothing has been written to the
                // database at this point.
                return null;
            }
            // Save errors are swallowed, so the caller still gets the parsed ticket when
            // persisting it failed.
            try {
                ticket.addToDb(getContextOfApplication());
            } catch (Exception e) {
            }
            return ticket;
        }
    }

    private void cargarPermisos() {
        Log.d(TAG, "cargarPermisos");
        if (ContextCompat.checkSelfPermission(SplashActivity2.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.i("Mensaje", "No se tiene permiso para leer.");
            ActivityCompat.requestPermissions(SplashActivity2.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 225);
        } else {
            Log.i("Mensaje", "Se tiene permiso para leer y escribir!");
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(SplashActivity2.this,
                    Manifest.permission.INTERNET)) {
                Log.i(TAG, "onCreate: Request permission INTERNET");
            } else {
                ActivityCompat.requestPermissions(SplashActivity2.this,
                        new String[]{Manifest.permission.INTERNET},
                        MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        }
    }

    /**
     * Fetches a single ticket by id with an HTTP GET. The response body is returned as is;
     * onPostExecute checks it only for the timeout sentinel.
     */
    public static class ObtenTicketId extends AsyncTask<Void, Void, String> {

        private String id_ticket;

        public ObtenTicketId(String id_ticket) {
            this.id_ticket = id_ticket;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The shared ticket and line buffers are emptied, so parsing that follows starts
            // clean.
            ticketsRecibidos = new ArrayList<>();
            lineasTicket = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // s is never null here because doInBackground returns either the body or the sentinel.
            // Timeouts show the connection error.
            if (s.equals("TIMEOUT CONECT GESTORES")) {
                HorizontalActivity.errorConexion();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Defaults: the IP falls back to the text "ninguna" and the port to "3002". Both
                // are trimmed, so stray spaces from the settings dialog do not break the URL.
                String ip = PreferenceManager.getDefaultSharedPreferences(SplashActivity2.getContextOfApplication()).getString("direccion_ip", "ninguna").trim();
                String puerto = PreferenceManager.getDefaultSharedPreferences(SplashActivity2.getContextOfApplication()).getString("puerto_servicio", "3002").trim();
                OkHttpClient client = new OkHttpClient();
                // Connect and read each wait up to 120 s, far longer than the 30 s loaders in
                // cargardatos.
                client.setConnectTimeout(120, TimeUnit.SECONDS);
                client.setReadTimeout(120, TimeUnit.SECONDS);
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url("http://" + ip + ":" + puerto + "/api/id_ticket/" + id_ticket)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .build();


                com.squareup.okhttp.Response response = client.newCall(request).execute();

                // string() reads the whole body into memory. An HTTP error status is not checked,
                // so its body is returned like a success.
                String estadosDevueltos = response.body().string();
                return estadosDevueltos;
            } catch (IOException e) {
                e.printStackTrace();
                // Only IOException becomes the sentinel; other runtime failures propagate out of
                // the task.
                return "TIMEOUT CONECT GESTORES";
            }
        }
    }


    /**
     * Sends a state change as JSON to /api/estado and returns the response text. On IOException it
     * returns null. The onPreExecute and onPostExecute overrides only call super.
     */
    public static class CambiarEstado extends AsyncTask<Void, Void, String> {

        String jsonBody = "";

        public CambiarEstado(String json) {
            this.jsonBody = json;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(Void... params) {
            String responseString = null;
            try {
                // Unlike the other requests, this one uses a fixed port of 3002 in the URL and
                // does not read puerto_servicio.
                String ip = PreferenceManager.getDefaultSharedPreferences(SplashActivity2.getContextOfApplication()).getString("direccion_ip", "ninguna").trim();
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(120, TimeUnit.SECONDS);
                client.setReadTimeout(120, TimeUnit.SECONDS);

                RequestBody body = null;

                // A body is built only when jsonBody is not null.
                if (jsonBody != null) {
                    body = RequestBody.create(MediaType.parse("application/json"), jsonBody);
                }

                // post() replaces the earlier get() on the builder, so the request goes out as a
                // POST carrying the JSON body.
                Request request = new Request.Builder()
                        .url("http://" + ip + ":3002/api/estado")
                        .get()
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build();
                com.squareup.okhttp.Response response = client.newCall(request).execute();
                responseString = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }
    }

    /**
     * Downloads one page of tickets, parses tickets and lines into the shared buffers and the
     * database, and broadcasts them. It then starts itself again for the next page until the last
     * page is reached.
     */
    public static class ObtenTickets extends AsyncTask<Void, Void, String> {

        /**
         * Builds one Linea from a line object and stores its comments and, for child lines, their
         * extras as Detalle_linea rows. esHijo controls whether the object's own nested extras are
         * read here; for top-level lines the caller reads them instead.
         */
        public Linea leerLinea(JSONObject o, Ticket ticket, boolean esHijo) throws JSONException {
            Random r = new Random();
            DataBaseHelper db = new DataBaseHelper(SplashActivity2.getContextOfApplication());
            // The line is created with ID_LIN_TICKET as its id.
            Linea linea = new Linea(Integer.parseInt(o.getString("ID_LIN_TICKET")));
            linea.setId_ticket(Integer.parseInt(o.getString("ID_TICKET")));

            //Si el id es -2 se usa el id de la propia línea
            if (Integer.parseInt(o.getString("ID_LIN_TICKET")) == -2) {
                // For an id of -2, id_lin_ticket is copied from the line's own id. In the other
                // case it is set from the parsed field. The kitchen description is the name in
                // both cases.
                Log.i(TAG, "LeerLinea: id_lin_ticket == 2");
                linea.setName(o.getString("DESCRIPCION_COCINA"));
                linea.setId_lin_ticket(linea.getId());
            } else {
                Log.i(TAG, "LeerLinea: id_lin_ticket=" + o.getString("ID_LIN_TICKET"));
                linea.setName(o.getString("DESCRIPCION_COCINA"));
                linea.setId_lin_ticket(Integer.parseInt(o.getString("ID_LIN_TICKET")));
            }

            // The print zone is looked up from the local article-to-zone table, so it depends on
            // cargarZonasArticulos having run.
            linea.setIdArticulo(Integer.parseInt(o.getString("ID_ARTICULO")));
            //Asignamos la zona de impresión correspondiente al artículo
            linea.setZonasImpresion(BaseDatos.getInstance(SplashActivity2.getContextOfApplication()).getIdZonaArticulo(linea.getIdArticulo()));

            // These checks on unids have no effect; the quantity is actually decided further down.
            String unids = o.getString("UNIDADES");
            if (unids == null) {
                //No hacemos nada
            } else if (unids.equals("0")) {
                //No hacemos nada
            }
            Log.i(TAG, "LeerLinea: Unidades: " + unids);

            //Recogemos el estado de la línea, si tuviese, y lo asignamos
            String estado = o.getString("ESTADO");
            // ESTADO, BASE and the TIEMPO_* fields are all read up front. A missing key throws
            // JSONException out of the method.
            Log.i(TAG, "LeerLinea: Estado: " + estado);

            //Recogemos la base de tiempo, si tuviese
            String base = o.getString("BASE");

            //Recogemos la hora de llegada, de preparación, y servicio
            String horaLlegada = o.getString("HORA_LLEGADA");
            String horaPreparacion = o.getString("TIEMPO_PREPARACION");
            String horapreparaciondif = o.getString("TIEMPO_PREPARACION_DIFERENCIA");
            String horaServicio = o.getString("TIEMPO_SERVIR");
            String horaServiciodif = o.getString("TIEMPO_SERVIR_DIFERENCIA");
            String horaServido = o.getString("TIEMPO_SERVIDO");
            String horaServidodif = o.getString("TIEMPO_SERVIDO_DIFERENCIA");
            String horaReclamado = o.getString("TIEMPO_RECLAMADO");
            Log.i(TAG, "LeerLinea: Tiempos leidos");

            // The default state comes from a preference stored as a letter followed by a digit.
            // The first character is dropped, so "a0" gives 0 and "a2" gives 2.
            int estadoInicial = Integer.parseInt(sp.getString("estado_directo", "a0").substring(1));
            Log.i(TAG, "LeerLinea: PreferenceEstado: " + String.valueOf(estadoInicial));

            // The server state wins unless it is empty, "null" or "-5". In those cases the
            // preference default is used.
            int estadoAux = estadoInicial;
            if (estado != null && !estado.equals("") && !estado.equals("null") && !estado.equals("-5"))
                estadoAux = Integer.parseInt(estado);

            linea.setEstado(estadoAux);

            // BASE is an elapsed-time value. Missing values fall back to the current
            // elapsedRealtime(), which restarts the line's timer now.
            long baseAux = SystemClock.elapsedRealtime();
            if (base != null && !base.equals("") && !base.equals("null")) {
                baseAux = Long.parseLong(base);
            }

            linea.setBase(baseAux);
            Log.i(TAG, "LeerLinea: Base establecida: " + String.valueOf(linea.getBase()));

            // HORA_LLEGADA is taken as epoch milliseconds and becomes the line's arrival Date when
            // present.
            if (horaLlegada != null && !horaLlegada.equals("") && !horaLlegada.equals("null")) {
                linea.setHoraLlegadaDate(new Date(Long.parseLong(horaLlegada)));
            }
            Log.i(TAG, "LeerLinea: Hora llegada: " + horaLlegada);
            // When no preparation time was recorded, the switch has no break statements, so state
            // 2 also runs the state 1 step. The line right after the switch then sets the
            // preparation arrival to the line's arrival date and resets its preparation time to 0.
            if (horaPreparacion == null || horaPreparacion.equalsIgnoreCase("") || horaPreparacion.equalsIgnoreCase("null")) {
                //En este caso aún no ha entrado a ese estado por lo que ponemos actual y lo reseteamos en el historico
                switch (linea.getEstado()) {
                    case 2:
                        Log.d(TAG, "LeerLinea: tiempo para servir");
                        linea.setTiempoHoraLlegadaServir(new Date(SystemClock.elapsedRealtime()));
                    case 1:
                        Log.d(TAG, "LeerLinea: tiempo preparacion");
                        linea.setTiempoHoraLlegadaPreparacion(new Date(SystemClock.elapsedRealtime()));
                }
                linea.setTiempoHoraLlegadaPreparacion(linea.getHoraLlegadaDate());
                linea.setTiempoPreparacion(0);
            } else {
                //En este caso al hacer un get del estado no reseteamos la hora
                switch (estadoInicial) {
                    // With a recorded preparation time, the branch taken depends on the preference
                    // default estadoInicial, not on the line's state. Case 2 copies the
                    // preparation timestamp and difference into both the preparation and the
                    // serving timers; any other value sets nothing here.
                    case 0:
                        linea.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(horaPreparacion)));
                        linea.setTiempoPreparacion(Long.parseLong(horapreparaciondif));
                        break;
                    case 2:
                        linea.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(horaPreparacion)));
                        linea.setTiempoPreparacion(Long.parseLong(horapreparaciondif));
                        linea.setTiempoHoraLlegadaServir(new Date(Long.parseLong(horaPreparacion)));
                        linea.setTiempoServir(Long.parseLong(horapreparaciondif));
                        break;
                }
            }
            Log.i(TAG, "LeerLinea: Horas para preparacion y servir establecidos.");
            // Each of the serve, served and reclaimed times is applied only when present. Serve
            // and served also read their *_DIFERENCIA value, which must then be numeric.
            if (horaServicio != null && !horaServicio.equalsIgnoreCase("") && !horaServicio.equalsIgnoreCase("null")) {
                linea.setTiempoHoraLlegadaServir(new Date(Long.parseLong(horaServicio)));
                linea.setTiempoServir(Long.parseLong(horaServiciodif));
            }
            if (horaServido != null && !horaServido.equalsIgnoreCase("") && !horaServido.equals("null")) {
                linea.setTiempoHoraLlegadaServido(new Date(Long.parseLong(horaServido)));
                linea.setTiempoServido(Long.parseLong(horaServidodif));
            }
            if (horaReclamado != null && !horaReclamado.equals("") && !horaReclamado.equals("null")) {
                linea.setHoraReclamado(horaReclamado);
            }
            // Quantity: "", the two-quote string or "0" gives 1. A decimal comma is accepted, so
            // "1,5" gives 1.5. A value that parses to zero, such as "0,0", is also raised to 1.
            if (unids.equals("") || unids.equals("\"\"") || unids.equals("0")) {
                linea.setCantidad(1.0);
            } else {
                linea.setCantidad(Double.parseDouble(unids.replace(',', '.')));
                if (linea.getCantidad() == 0) {
                    linea.setCantidad(1.0);
                }
            }

            // The quantity is logged without a trailing ".0", so 2.0 is logged as "2" and 1.5 as
            // "1.5".
            Log.i(TAG, "LeerLinea: Cantidad establecida: " + (String.valueOf(linea.getCantidad()).endsWith(".0") ? String.valueOf(linea.getCantidad()).replace(".0", "") : String.valueOf(linea.getCantidad())));

            // The employee is set only if the id is known locally. An unknown id leaves the line's
            // default employee in place.
            if (!o.getString("ID_EMPLEADO").equals("")) {
                if (db.getCamareroConID(Integer.parseInt(o.getString("ID_EMPLEADO"))) != null) {
                    linea.setIdEmpleado(getContextOfApplication(), Integer.parseInt(o.getString("ID_EMPLEADO")));
                }
            }
            Log.i(TAG, "LeerLinea: Empleado establecido: " + String.valueOf(linea.getIdEmpleado()));

            // An empty kitchen group, or the two-quote string, leaves the group unset.
            if (!o.getString("ID_GRUPO_COCINA").equals("") && !o.getString("ID_GRUPO_COCINA").equals("\"\""))
                linea.setIdGrupoCocina(getContextOfApplication(), Integer.parseInt(o.getString("ID_GRUPO_COCINA")));

            // Up to five comments become detail rows prefixed with "- ", each stored immediately.
            // A failure here is printed, and the details collected so far are kept.
            ArrayList<Detalle_linea> items = new ArrayList<>();
            try {
                String comentario1 = o.getString("COMENT_UNO");
                String comentario2 = o.getString("COMENT_DOS");
                String comentario3 = o.getString("COMENT_TRES");
                String comentario4 = o.getString("COMENT_CUATRO");
                String comentario5 = o.getString("COMENT_CINCO");
                if (!comentario1.equals("")) {
                    Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(o.getString("ID_LIN_TICKET")), null, "- " + comentario1, null);
                    items.add(detalle_linea);
                    detalle_linea.addToDb(getContextOfApplication());
                }
                if (!comentario2.equals("")) {
                    Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(o.getString("ID_LIN_TICKET")), null, "- " + comentario2, null);
                    items.add(detalle_linea);
                    detalle_linea.addToDb(getContextOfApplication());
                }
                if (!comentario3.equals("")) {
                    Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(o.getString("ID_LIN_TICKET")), null, "- " + comentario3, null);
                    items.add(detalle_linea);
                    detalle_linea.addToDb(getContextOfApplication());
                }
                if (!comentario4.equals("")) {
                    Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(o.getString("ID_LIN_TICKET")), null, "- " + comentario4, null);
                    items.add(detalle_linea);
                    detalle_linea.addToDb(getContextOfApplication());
                }
                if (!comentario5.equals("")) {
                    Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(o.getString("ID_LIN_TICKET")), null, "- " + comentario5, null);
                    items.add(detalle_linea);
                    detalle_linea.addToDb(getContextOfApplication());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This is an opaque colour with random channels. It is handed to db.getColorMenu, and
            // whatever that returns becomes the menu line's colour.
            int menu = Color.argb(255, r.nextInt(256), r.nextInt(255), r.nextInt(255));

            // Only ES_MENU "1" marks a menu header line.
            if (o.getString("ES_MENU").equals("1")) {
                int c = db.getColorMenu(linea.getId_lin_ticket(), menu);
                linea.setMenu(true);
                linea.setColorMenu(c);
            }

            //Los extras de las líneas hijas se añaden como detalle
            if (o.has("LINEAS")) {
                // Extras are read here only for child lines (esHijo true), as "* description"
                // details carrying their units. For top-level lines, onPostExecute reads the
                // extras, so nothing is added twice.
                JSONArray hijos = o.getJSONArray("LINEAS");
                for (int i = 0; i < hijos.length(); i++) {
                    JSONObject hijo = hijos.getJSONObject(i);
                    if (hijo.getString("ES_EXTRA").equals("1") && esHijo) {
                        Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(o.getString("ID_LIN_TICKET")), hijo.getString("UNIDADES"), "* " + hijo.getString("DESCRIPCION_COCINA"), null);
                        items.add(detalle_linea);
                        detalle_linea.addToDb(getContextOfApplication());
                    }
                }
            }
            // This sets the whole detail list; the caller may append more to it later.
            linea.setItems(items);

            return linea;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs before each page request, so each page's broadcast contains only that page's
            // tickets and lines.
            ticketsRecibidos = new ArrayList<>();
            lineasTicket = new ArrayList<>();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The sentinel from doInBackground means the request failed, and nothing is parsed.
            if (s.equals("TIMEOUT CONECT GESTORES")) {
                HorizontalActivity.errorConexion();
            } else {
                DataBaseHelper db = new DataBaseHelper(SplashActivity2.getContextOfApplication());
                int valormesa, valorsalon;
                Ticket ticket;
                Linea linea;
                Random random = new Random();
                try {
                    // The expected shape is an object with paginacion.pagina,
                    // paginacion.paginasTotales and a data array of tickets, each optionally with
                    // nested LINEAS. A parse error anywhere aborts the rest of the page through
                    // the outer catch.
                    JSONObject object = new JSONObject(s);
                    JSONObject paginacion = object.getJSONObject("paginacion");
                    // The page counters are taken from the server before the tickets are
                    // processed. The continuation check at the end relies on them.
                    paginaActual = Integer.parseInt(paginacion.getString("pagina"));
                    paginasTotales = Integer.parseInt(paginacion.getString("paginasTotales"));
                    JSONArray tickets = object.getJSONArray("data");
                    // Each ticket is parsed field by field with the same rules as stringToTicket:
                    // Barra for an empty salon, paid unless NUM_DOCUMENTO is empty or -1, delivery
                    // and placeholder-table handling, and so on.
                    for (int i = 0; i < tickets.length(); i++) {
                        ticket = new Ticket();
                        JSONObject o = tickets.getJSONObject(i);

                        ticket.setId(Integer.parseInt(o.getString("ID_TICKET")));
                        String s1 = o.getString("COMENSALES");
                        ticket.setComensales(Integer.parseInt(s1));

                        ticket.setRowid(Integer.parseInt(o.getString("ID")));

                        ticket.setNombre(o.getString("NOTAS"));
                        ticket.setAlias(o.getString("NOTAS"));
                        //Asignamos el numero ECOM, si lo hubiese
                        ticket.setNum_ecom(o.getString("NUM_ECOM"));
                        String valorMesaString = o.getString("ID_MESA");
                        if (!valorMesaString.equals("") && !valorMesaString.equals("\"\"") && valorMesaString.length() != 0) {
                            Log.i(TAG, "parse:[START_TAG][TB_TICKETS] asigno mesa a valormesa");
                            valormesa = Integer.parseInt(valorMesaString);
                            ticket.setMesa(getContextOfApplication(), valormesa);
                        } else {
                            Log.i(TAG, "parse:[START_TAG][TB_TICKETS] asigno mesa a 0");

                            valormesa = 0;
                            ticket.setMesa(getContextOfApplication(), valormesa);
                        }
                        //Comprobamos si al ticket le hemos asignado un salón
                        String valorSalon = o.getString("ID_SALON");
                        //Si es barra se asignará -1
                        if (valorSalon.equals("") || valorSalon.equals("\"\"")) {
                            ticket.setIdSalon(getContextOfApplication(), -1);
                            ticket.setSalon("Barra");
                        } else {
                            //Comprobamos que la mesa no sea  vacia
                            if (valorMesaString.equals("")) valorMesaString = "0";
                            //Asociamos mesa
                            valormesa = Integer.parseInt(valorMesaString);
                            ticket.setMesa(getContextOfApplication(), valormesa);
                            //Asociamos salon
                            valorsalon = Integer.parseInt(valorSalon);
                            ticket.setIdSalon(getContextOfApplication(), valorsalon);
                        }
                        //Comprobamos si el ticket viene con la hora de llegada
                        String base = o.getString("HORA_LLEGADA");
                        if (base == null || base.equals("") || base.equals("\"\"") || base.equals("null")) {
                            ticket.setBase(SystemClock.elapsedRealtime());
                        } else {
                            ticket.setBase(Long.parseLong(base));
                        }
                        //Si no tiene id_empleado se le asigna el camarero 0
                        if (o.getString("ID_EMPLEADO").equals("")) {
                            ticket.setIdCamarero(getContextOfApplication(), 0);
                            Log.i(TAG, "No existe el camarero en ticket " + ticket.getRowid());
                        } else {
                            String camarero = db.getCamareroConID(Integer.parseInt(o.getString("ID_EMPLEADO")));
                            ticket.setIdCamarero(getContextOfApplication(), Integer.parseInt(o.getString("ID_EMPLEADO")));
                            ticket.setCamarero(camarero);
                        }
                        //Comprobamos si el pedido tiene número de documento, para saber si fue cobrado o no
                        String numDoc = o.getString("NUM_DOCUMENTO");
                        if (numDoc.equals("")) {
                            ticket.setCobrado(false);
                        } else {
                            ticket.setCobrado(Integer.parseInt(numDoc) != -1);
                        }
                        //Si no tuviese cod_direccion se le asignará 0
                        if (o.getString("COD_DIRECCION").equals(""))
                            ticket.setCodDireccion(0);
                        else
                            ticket.setCodDireccion(Integer.parseInt(o.getString("COD_DIRECCION")));

                        ticket.setFechaPreparacion(o.getString("FECHA_PREPARACION"));
                        ticket.setInstalacion(o.getString("INSTALACION"));
                        ticket.setNotas(o.getString("NOTAS"));
                        String nwebt = o.getString("WEB");
                        if (!nwebt.equals("")) ticket.setNumWeb(Integer.parseInt(o.getString("WEB")));
                        //Si no se recoge en el local, será delivery si tiene dirección
                        if (o.getString("RECOGER").equals("0")) {
                            ticket.setRecoger(false);
                            if (ticket.getCodDireccion() == 0) {
                                ticket.setDelivery(false);
                            } else {
                                ticket.setDelivery(true);
                            }
                            //Si se recoge en el local se recoge
                        } else if (o.getString("RECOGER").equals("1")) {
                            ticket.setRecoger(true);
                            ticket.setDelivery(true);
                            ticket.setIdSalon(db.getIdSalonRecoger());
                        } else if (ticket.getCodDireccion() > 0) {
                            ticket.setDelivery(true);
                            ticket.setRecoger(false);
                        } else {
                            ticket.setRecoger(false);
                            ticket.setDelivery(false);
                        }
                        //Si la instalacion es ECOM y el ticket es delivery, el ticket será web
                        if (ticket.getInstalacion().equalsIgnoreCase("ECOM")) {
                            if(ticket.isDelivery()) {
                                ticket.setWeb(true);
                            }
                            Log.d(TAG, "parse: El ticket es web");
                        }
                        //Si tiene zona de reparto se guarda
                        if (o.getString("ZONA_REPARTO").equals("") && ticket.isDelivery()) {
                            if (ticket.isRecoger() && ticket.getIdSalon() > 0) {
                                //No hacemos nada
                            } else {
                                //Asignamos el id_salon del salón que esté asociado a una zona
                                Cursor c = BaseDatos.getInstance(getContextOfApplication()).getReadableDatabase().rawQuery("SELECT TB_SALONES.ID FROM TB_SALONES WHERE TB_SALONES.ZONA is not null", null);
                                int idsalon = 0;
                                if (c.moveToFirst()) {
                                    idsalon = Integer.parseInt(c.getString(0));
                                }
                                c.close();
                                ticket.setIdSalon(idsalon);
                            }
                        } else if (!o.getString("ZONA_REPARTO").equals("")) {
                            ticket.setIdSalon(getContextOfApplication(), DataBaseHelper.getIdSalonPorIdZona(o.getString("ZONA_REPARTO")));
                        }
                        if (ticket.isDelivery()) {
                            //Se crea una mesa ficticia en el salón y se asigna al ticket
                            Log.i(TAG, "parse: El ticket es delivery, creando mesa ficticia para guardarlo en el salón");
                            if (DataBaseHelper.existeTicketBoolean(ticket.getId())) {
                                int idMesaFicticia = db.crearMesaFicticia(ticket.getIdSalon());
                                ticket.setMesa(getContextOfApplication(), idMesaFicticia);
                            } else {
                                int idMesaFicticia = db.crearMesaFicticia(ticket.getIdSalon());
                                ticket.setMesa(getContextOfApplication(), idMesaFicticia);
                            }
                        }

                        // As in stringToTicket, the ticket is buffered first and save errors are
                        // ignored.
                        ticketsRecibidos.add(ticket);
                        try {
                            ticket.addToDb(getContextOfApplication());
                        } catch (Exception e) {
                        }
                        // Top-level lines are parsed with esHijo false, so their extras are
                        // gathered by this loop rather than inside leerLinea.
                        if (o.has("LINEAS")) {
                            JSONArray lineas = o.getJSONArray("LINEAS");
                            for (int i2 = 0; i2 < lineas.length(); i2++) {
                                JSONObject o2 = lineas.getJSONObject(i2);
                                linea = leerLinea(o2, ticket, false);
                                ArrayList<Detalle_linea> items = new ArrayList<>();
                                // Nested entries are split: ES_EXTRA "1" becomes a "* " detail on
                                // the parent, and anything else becomes its own child Linea.
                                if (o2.has("LINEAS")) {
                                    JSONArray hijos = o2.getJSONArray("LINEAS");
                                    // All children of one parent share this single random colour.
                                    // This keeps a menu and its dishes visually grouped.
                                    int rnd = Color.argb(255, random.nextInt(256), random.nextInt(255), random.nextInt(255));
                                    for (int i3 = 0; i3 < hijos.length(); i3++) {
                                        JSONObject jsonObject = hijos.getJSONObject(i3);
                                        if (jsonObject.getString("ES_EXTRA").equals("1")) {
                                            Detalle_linea detalle_linea = new Detalle_linea(Integer.parseInt(o2.getString("ID_LIN_TICKET")), jsonObject.getString("UNIDADES"), "* " + jsonObject.getString("DESCRIPCION_COCINA"), null);
                                            items.add(detalle_linea);
                                            detalle_linea.addToDb(getContextOfApplication());
                                        } else {
                                            // Child lines are parsed with esHijo true, so their
                                            // own nested extras become their details. They are
                                            // buffered and saved whatever their state or the
                                            // ticket's paid status.
                                            Linea l = leerLinea(jsonObject, ticket, true);
                                            // When the parent is a menu, the parent and each child
                                            // get the shared colour, which replaces the one that
                                            // leerLinea chose for the parent.
                                            if (linea.isMenu()) {
                                                linea.setMenu(true);
                                                l.setColorMenu(rnd);
                                                linea.setColorMenu(rnd);
                                            }
                                            lineasTicket.add(l);
                                            l.addToDb2(getContextOfApplication());
                                        }
                                    }
                                }
                                // The extras collected for the parent are appended to any comment
                                // details that leerLinea already attached.
                                try {
                                    if (linea.getItems() == null) {
                                        linea.setItems(new ArrayList<Detalle_linea>());
                                    }
                                    linea.getItemsSinNull().addAll(items);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A parent line is kept unless the ticket is paid and the line is
                                // already served. For example, a paid ticket with a line in state
                                // ESTADO_SERVIDO is skipped, while an unpaid one is always kept.
                                if (!ticket.isCobrado() || linea.getEstado() != Linea.ESTADO_SERVIDO) {
                                    // Menu header lines are kept only when mostrar_cabecera_menu
                                    // is on. Otherwise only non-menu parent lines are kept, and
                                    // the menu's children still appear through the loop above.
                                    if (sp.getBoolean("mostrar_cabecera_menu", false)) {
                                        lineasTicket.add(linea);
                                        linea.addToDb2(getContextOfApplication());
                                    } else if (!linea.isMenu()) {
                                        lineasTicket.add(linea);
                                        linea.addToDb2(getContextOfApplication());
                                    }
                                    Log.d(TAG, "parse: Lista añadida al listado de lineas " + linea.toString());
                                }
                            }
                        }
                    }


                    // The whole page goes out as one "ENVIAR" local broadcast with ACCION "ADD",
                    // carrying the lines and tickets as serializable lists.
                    Intent ii = new Intent("ENVIAR");
                    ii.putExtra("ACCION", "ADD");
                    if (lineasTicket != null && ticketsRecibidos != null) {
                        ii.putExtra("LINEAS", (Serializable) lineasTicket);
                        ii.putExtra("TICKETS", (Serializable) ticketsRecibidos);
                    }
                    Log.e(TAG, "add: ls.size() es = " + lineasTicket.size());
                    Log.e(TAG, "add: ts.size() es = " + ticketsRecibidos.size());
                    Utils.escribeLineaTxt("SPLASH add: ls.size() es = " + lineasTicket.size());
                    Utils.escribeLineaTxt("SPLASH add: ts.size() es = " + ticketsRecibidos.size());
                    Utils.escribeLineaTxt("ENVIANDO BROADCAST");
                    // The updating flag is cleared before the broadcast goes out, and cleared
                    // again after the last page.
                    HorizontalActivity.actualizando=false;
                    LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).sendBroadcast(ii);

                    // This marks the ticket load as done. TicketsOk is what cargarTickets in the
                    // loader clears.
                    if (!Controlador.TicketsOk) {
                        Log.i(TAG, "onHandleIntent: Tickets OK");
                        Controlador.TicketsOk = true;
                    }
                    Log.i(TAG, "cargarDatosRegistrados: Tickets OK");
                    // Paging continues by starting a new task: on page 1 of 3 this fetches page 2,
                    // then page 3, and stops. Each new task clears the buffers in its
                    // onPreExecute.
                    if (paginaActual < paginasTotales) {
                        paginaActual++;
                        Log.i("PAGINACION", "Obteniendo página " + paginaActual + " de un total de " + paginasTotales);
                        new ObtenTickets().execute();
                    }else{
                        HorizontalActivity.actualizando=false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Both values are read through the application context; see ObtenTicketId for the
                // defaults.
                String ip = PreferenceManager.getDefaultSharedPreferences(SplashActivity2.getContextOfApplication()).getString("direccion_ip", "ninguna").trim();
                String puerto = PreferenceManager.getDefaultSharedPreferences(SplashActivity2.getContextOfApplication()).getString("puerto_servicio", "3002").trim();
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(120, TimeUnit.SECONDS);
                client.setReadTimeout(120, TimeUnit.SECONDS);
                // The query string always starts with the page number, so each filter below is
                // appended as "&key[]=value". For example, page 1 with kitchen group 3 gives
                // "?pagina=1&g_cocina[]=3".
                String filtros = "?pagina=" + SplashActivity2.paginaActual;

                // The flag is set to true just before it is read, so the filter block below always
                // runs.
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("filtros_get_inicial", true);
                editor.apply();
                if (sp.getBoolean("filtros_get_inicial", true)) {
                    Set<String> filtroGC = sp.getStringSet("filtroGC", null);
                    Set<String> filtroSalones = sp.getStringSet("filtroSalon", null);
                    Set<String> filtrosZonaImpresion = sp.getStringSet("filtrosZonaImpresion", null);
                    Set<String> filtrosOtrasZonaImpresion = sp.getStringSet("filtrosOtrasZonaImpresion", null);

                    List<String> gruposcocina = new ArrayList<>();
                    List<String> salones = new ArrayList<>();
                    List<String> zonas_imp = new ArrayList<>();
                    List<String> otras_impresiones = new ArrayList<String>();
                    List<String> zona_reparto = new ArrayList<>();
                    List<String> ids_zona_reparto = new ArrayList<>();
                    List<Integer> salon_zona = new ArrayList<>();
                    List<Integer> ids_salon = new ArrayList<>();

                    // Collects every salon linked to a delivery zone as parallel lists: salon_zona
                    // holds the zone and ids_salon the salon id, by index.
                    Cursor c = BaseDatos.getInstance(getContextOfApplication()).getReadableDatabase().rawQuery("SELECT TB_SALONES.ZONA,TB_SALONES.ID FROM TB_SALONES WHERE TB_SALONES.ZONA is not null", null);
                    while (c.moveToNext()) {
                        salon_zona.add(c.getInt(0));
                        ids_salon.add(c.getInt(1));
                    }
                    // Selected filters are stored as string sets. A missing set leaves its list
                    // empty, which adds no parameter.
                    if (filtroGC != null) gruposcocina = new ArrayList<>(filtroGC);
                    if (filtroSalones != null) salones = new ArrayList<>(filtroSalones);
                    if (filtrosZonaImpresion != null) zonas_imp = new ArrayList<>(filtrosZonaImpresion);
                    if (filtrosOtrasZonaImpresion != null) otras_impresiones = new ArrayList<>(filtrosOtrasZonaImpresion);

                    //Los salones asociados a una zona se filtran por zona de reparto
                    try {
                        // Selected salons that are tied to a zone are moved out of salones into
                        // zona_reparto, so they are filtered by zone instead. After each move the
                        // scan restarts, because remove() shifts later entries down. Index errors
                        // and non-numeric ids are swallowed.
                        for (int i = 0; i < salones.size(); i++) {
                            for (int j = 0; j < ids_salon.size(); j++) {
                                if (Integer.parseInt(salones.get(i)) == ids_salon.get(j)) {
                                    zona_reparto.add(salones.get(i));
                                    salones.remove(i);
                                    j = -1;
                                    i = 0;
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Each moved salon is turned into its zone id through the matching ids_salon
                    // position. For example, salon 5 stored with zone 2 adds "2".
                    for (int i = 0; i < zona_reparto.size(); i++) {
                        for (int y = 0; y < ids_salon.size(); y++) {
                            if (Integer.parseInt(zona_reparto.get(i)) == ids_salon.get(y)) {
                                ids_zona_reparto.add("" + salon_zona.get(y));
                            }
                        }
                    }

                    // The order of parameters is delivery zones, kitchen groups, plain salons,
                    // then print zones.
                    for (int i = 0; i < ids_zona_reparto.size(); i++) {
                        if (filtros.equals("?"))
                            filtros += "z_reparto[]=" + ids_zona_reparto.get(i);
                        else
                            filtros += "&z_reparto[]=" + ids_zona_reparto.get(i);
                    }

                    for (int i = 0; i < gruposcocina.size(); i++) {
                        if (filtros.equals("?"))
                            filtros += "g_cocina[]=" + gruposcocina.get(i);
                        else
                            filtros += "&g_cocina[]=" + gruposcocina.get(i);
                    }

                    for (int i = 0; i < salones.size(); i++) {
                        if (filtros.equals("?"))
                            filtros += "salones[]=" + salones.get(i);
                        else
                            filtros += "&salones[]=" + salones.get(i);
                    }

                    for (int i = 0; i < zonas_imp.size(); i++) {
                        if (filtros.equals("?"))
                            filtros += "zona_imp[]=" + zonas_imp.get(i);
                        else
                            filtros += "&zona_imp[]=" + zonas_imp.get(i);
                    }

                    // Print zones from other devices are added as extra zona_imp values only when
                    // mostrar_pedidos_otras_zonas is on.
                    if(sp.getBoolean("mostrar_pedidos_otras_zonas",false)){
                        for (int i = 0; i < otras_impresiones.size(); i++) {
                            if (filtros.equals("?"))
                                filtros += "zona_imp[]=" + otras_impresiones.get(i);
                            else
                                filtros += "&zona_imp[]=" + otras_impresiones.get(i);
                        }
                    }
                }
                // A GET to /api/tickets on the stored IP and port, with the page and filters built
                // above.
                com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                        .url("http://" + ip + ":" + puerto + "/api/tickets" + filtros)
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .build();


                com.squareup.okhttp.Response response = client.newCall(request).execute();

                // The body is handed unparsed to onPostExecute on the UI thread.
                String estadosDevueltos = response.body().string();
                return estadosDevueltos;
            } catch (IOException e) {
                e.printStackTrace();
                // Failing to connect or read becomes the sentinel that onPostExecute checks.
                return "TIMEOUT CONECT GESTORES";
            }
        }
    }


    /**
     * The start-up load. A spinner stays up while each data set is requested in turn on a
     * background thread. The task then either opens the configured view or shows the error dialog.
     * The argument says whether to pause 1.5 s first.
     */
    class cargardatos extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * The process dialog.
         */
        ProgressDialog dialog;
        /**
         * The loaders and dialogs cast this to SplashActivity2, so callers must pass the activity
         * itself; every call here does.
         */
        private Context mContext;

        public cargardatos(Context context) {
            mContext = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate dialog is shown on the UI thread before the background work starts.
            // onProgressUpdate changes its text.
            dialog = ProgressDialog.show(mContext,
                    "",
                    "Conectando con el servidor", true);

        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissed before branching, so either outcome starts without the spinner.
            dialog.dismiss();
            if (result) {
                cargarVistas();
            } else {
                mostrarDialogoError();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The values are the publishProgress steps from doInBackground. Step 7, "Abriendo
            // vistas", is posted after the last loader succeeds.
            switch (values[0]) {
                case 0:
                    dialog.setMessage("Cargando empleados");
                    break;
                case 1:
                    dialog.setMessage("Cargando grupos de cocina");
                    break;
                case 2:
                    dialog.setMessage("Cargando salones");
                    break;
                case 3:
                    dialog.setMessage("Cargando mesas");
                    break;
                case 4:
                    dialog.setMessage("Cargando zonas de impresión");
                    break;
                case 5:
                    dialog.setMessage("Cargando artículos");
                    break;
                case 6:
                    dialog.setMessage("Cargando tickets");
                    break;
                case 7:
                    dialog.setMessage("Abriendo vistas");
                    break;
            }

        }

        @Override
        protected Boolean doInBackground(Boolean... arg0) {
            try {
                // A single Boolean argument is expected; calling execute with none would make
                // arg0[0] throw outside the try.
                if (arg0[0])
                    Thread.sleep(1500);
                // Employees and salons are loaded before tickets because ticket parsing looks them
                // up in the local database. Any loader's timeout exception skips the remaining
                // loaders.
                publishProgress(0);
                cargarEmpleados();
                publishProgress(1);
                cargarGruposCocina();
                publishProgress(2);
                cargarSalones();
                cargarZonasReparto();
                publishProgress(3);
                cargarMesas();
                publishProgress(4);
                cargarZonasImpresion();
                publishProgress(5);
                cargarArticulos();
                cargarZonasArticulos();
                publishProgress(6);
                cargarTickets();
                publishProgress(7);
            } catch (Exception e) {
                // Any failure, including a loader timeout or an interrupted sleep, reports false,
                // which leads to the error dialog.
                return false;
            }

            return true;
        }

        private void cargarVistas() {
            // Tickets are read from the local database where SERVIDO is "false" and ESTADO is not
            // 3, ordered by state, order and base.
            Controlador.cargarTickets(mContext, "SERVIDO=?", new String[]{"false"}, "ESTADO<>?", new String[]{"3"}, null, null, null, "ESTADO,ORDEN,BASE");
            // The view choice is stored as a letter plus a digit, default "a3". Dropping the
            // letter gives 0 for the line list, 1 for the grid, 2 for TablaActivity and 3 for
            // HorizontalActivity.
            int modovista = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("Opcion_Seleccion_Vista", "a3").substring(1));
            // Modes 0 and 1 start a list-loading task; modes 2 and 3 open an activity; any other
            // value opens nothing.
            switch (modovista) {
                case 1:
                    final CargarListViewCuadricula tarea = new CargarListViewCuadricula(mContext);
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    tarea.execute();
                    break;
                case 2:
                    Intent intent = new Intent(mContext, TablaActivity.class);
                    intent.setClass(mContext, TablaActivity.class);
                    SplashActivity2.this.startActivity(intent);
                    break;
                case 3:
                    Intent intent2 = new Intent(mContext, HorizontalActivity.class);
                    intent2.setClass(mContext, HorizontalActivity.class);
                    SplashActivity2.this.startActivity(intent2);
                    break;
                case 0:
                    final CargarListViewLineas tarea2 = new CargarListViewLineas(mContext);
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    tarea2.execute();
                    break;
                default:
                    break;
            }
            // The splash activity is finished in every mode, including an unknown one.
            SplashActivity2.this.finish();
        }

        /**
         * Only clears TicketsOk and does not wait. The flag is set back to true by
         * ObtenTickets.onPostExecute after its ticket broadcast.
         */
        private void cargarTickets() throws Exception {
            Log.d(TAG, "cargarTickets");
            Controlador.TicketsOk = false;
        }

        /**
         * Each loader follows the same pattern: clear its Controlador flag, send the JSON
         * {"orden": N} with EnviarOrdenV2, then poll the flag. Clearing first stops a true value
         * left from an earlier load from ending the wait early.
         */
        private void cargarZonasArticulos() throws Exception {
            Log.d(TAG, "cargarZonasArticulos");
            Controlador.ZonasImpArts = false;
            int contTimeout = 0;

            JSONObject object = new JSONObject();
            try {
                // accumulate on a fresh object just sets the single key, so the exception cannot
                // come from the key being present already.
                object.accumulate("orden", 18);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new EnviarOrdenV2(object.toString(), mContext).Enviar();
            // The loader checks every 100 ms and gives up on the 300th check, which is about 30 s.
            // The thrown exception ends doInBackground with false.
            while (!Controlador.ZonasImpArts) {
                Thread.sleep(100);
                if (++contTimeout == TIEMPO_ESPERA_ORDEN) {
                    throw new Exception("No se ha podido conectar con glop.");
                }
            }
            // On success the splash progress bar moves one step.
            Log.i(TAG, "cargarDatosRegistrados: Zonas de impresion-articulos OK");
            ((SplashActivity2) mContext).progressBar.incrementProgressBy(1);
        }

        private void cargarZonasImpresion() throws Exception {
            Log.d(TAG, "cargarZonasImpresion");
            // Same pattern with order 17; it waits for Controlador.ZonasImp.
            Controlador.ZonasImp = false;
            int contTimeout = 0;
            JSONObject object = new JSONObject();
            try {
                object.accumulate("orden", 17);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new EnviarOrdenV2(object.toString(), mContext).Enviar();
            while (!Controlador.ZonasImp) {
                Thread.sleep(100);
                if (++contTimeout == TIEMPO_ESPERA_ORDEN) {
                    throw new Exception("No se ha podido conectar con glop.");
                }
            }
            Log.i(TAG, "cargarDatosRegistrados: Zonas de impresion OK");
            ((SplashActivity2) mContext).progressBar.incrementProgressBy(1);
        }

        private void cargarArticulos() throws Exception {
            Log.d(TAG, "cargarArticulos");
            // Same pattern with order 12; it waits for Controlador.ArticulosOk. Article zones are
            // requested only after this returns.
            Controlador.ArticulosOk = false;
            int contTimeout = 0;
            JSONObject object = new JSONObject();
            try {
                object.accumulate("orden", 12);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new EnviarOrdenV2(object.toString(), mContext).Enviar();
            while (!Controlador.ArticulosOk) {
                Thread.sleep(100);
                if (++contTimeout == TIEMPO_ESPERA_ORDEN) {
                    throw new Exception("No se ha podido conectar con glop.");
                }
            }
            Log.i(TAG, "cargarDatosRegistrados: Articulos OK");
            ((SplashActivity2) mContext).progressBar.incrementProgressBy(1);
        }

        private void cargarMesas() throws Exception {
            Log.d(TAG, "cargarMesas");
            // Same pattern with order 23; it waits for Controlador.MesasOk.
            Controlador.MesasOk = false;
            int contTimeout = 0;
            JSONObject object = new JSONObject();
            try {
                object.accumulate("orden", 23);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new EnviarOrdenV2(object.toString(), mContext).Enviar();
            while (!Controlador.MesasOk) {
                Thread.sleep(100);
                if (++contTimeout == TIEMPO_ESPERA_ORDEN) {
                    throw new Exception("No se ha podido conectar con glop.");
                }
            }
            Log.i(TAG, "cargarDatosRegistrados: Mesas OK");
            ((SplashActivity2) mContext).progressBar.incrementProgressBy(1);
        }

        private void cargarSalones() throws Exception {
            Log.d(TAG, "cargarSalones");
            // Same pattern with order 8; it waits for Controlador.SalonesOk.
            Controlador.SalonesOk = false;
            int contTimeout = 0;
            JSONObject object = new JSONObject();
            try {
                object.accumulate("orden", 8);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new EnviarOrdenV2(object.toString(), mContext).Enviar();
            while (!Controlador.SalonesOk) {
                Thread.sleep(100);
                if (++contTimeout == TIEMPO_ESPERA_ORDEN) {
                    throw new Exception("No se ha podido conectar con glop.");
                }
            }
            Log.i(TAG, "cargarDatosRegistrados: Salones OK");
            ((SplashActivity2) mContext).progressBar.incrementProgressBy(1);
        }

        private void cargarZonasReparto() throws Exception {
            Log.d(TAG, "cargarZonasReparto");
            // Same pattern with order 24; it waits for Controlador.ZonasOk. Unlike the other
            // loaders, it does not move the progress bar.
            Controlador.ZonasOk = false;
            int contTimeout = 0;
            JSONObject object = new JSONObject();
            try {
                object.accumulate("orden", 24);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new EnviarOrdenV2(object.toString(), mContext).Enviar();
            while (!Controlador.ZonasOk) {
                Thread.sleep(100);
                if (++contTimeout == TIEMPO_ESPERA_ORDEN) {
                    throw new Exception("No se ha podido conectar con glop.");
                }
            }
            Log.i(TAG, "cargarDatosRegistrados: Zonas OK");
        }

        private void cargarGruposCocina() throws Exception {
            Log.d(TAG, "cargarGruposCocina");
            // Same pattern with order 11; it waits for Controlador.GCOk.
            Controlador.GCOk = false;
            int contTimeout = 0;
            JSONObject object = new JSONObject();
            try {
                object.accumulate("orden", 11);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new EnviarOrdenV2(object.toString(), mContext).Enviar();
            while (!Controlador.GCOk) {
                Thread.sleep(100);
                if (++contTimeout == TIEMPO_ESPERA_ORDEN) {
                    throw new Exception("No se ha podido conectar con glop.");
                }
            }
            Log.i(TAG, "cargarDatosRegistrados: GC OK");
            ((SplashActivity2) mContext).progressBar.incrementProgressBy(1);
        }

        private void cargarEmpleados() throws Exception {
            Log.d(TAG, "cargarEmpleados");
            // Same pattern with order 4; it waits for Controlador.EmpleadosOk. This is the first
            // order sent after the optional pause.
            Controlador.EmpleadosOk = false;
            int contTimeout = 0;
            JSONObject object = new JSONObject();
            try {
                object.accumulate("orden", 4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new EnviarOrdenV2(object.toString(), mContext).Enviar();
            while (!Controlador.EmpleadosOk) {
                Thread.sleep(100);
                if (++contTimeout == TIEMPO_ESPERA_ORDEN) {
                    throw new Exception("No se ha podido conectar con glop.");
                }
            }
            Log.i(TAG, "cargarDatosRegistrados: Empleados OK");
            ((SplashActivity2) mContext).progressBar.incrementProgressBy(1);
        }

        /**
         * Shown after a failed load. It offers three ways on: quit, enter new connection settings,
         * or retry with the current settings.
         */
        private void mostrarDialogoError() {
            int GLOP_Color = mContext.getResources().getColor(R.color.colorPrimaryGLOP);

            final CustomDialogBuilder customDialogBuilder2 = new CustomDialogBuilder(mContext)
                    .setTitle(mContext.getString(R.string.alerta))
                    .setTitleColor(GLOP_Color)
                    .setDividerColor(GLOP_Color)
                    .setMessage(R.string.fallo_conexion);

            // Finish closes only this activity; the process and the UDP service are left running.
            customDialogBuilder2.setNegativeButton(R.string.finalizar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogo1, int id) {
                    ((SplashActivity2) mContext).finish();
                }
            });

            // Editing saves the new address and port and reloads in place with the 1.5 s pause.
            // Unlike the restart path, the UDP service is not restarted here.
            customDialogBuilder2.setNeutralButton(R.string.editar_parametros, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final CustomDialogBuilderParametros customDialogBuilderParam = new CustomDialogBuilderParametros(mContext)
                            .setTitle("CONEXIÓN CON GLOP")
                            .setTitleColor(GLOP_Color)
                            .setDividerColor(GLOP_Color);

                    // As in the other settings dialogs, recogerDatos runs before the getters, and
                    // Registrado and versionDemo are written.
                    customDialogBuilderParam.setPositiveButton("CONECTAR", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog2, int which) {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                            SharedPreferences.Editor editor = sp.edit();

                            customDialogBuilderParam.recogerDatos();

                            String IP = customDialogBuilderParam.getDireccionIP();
                            String PUERTO = customDialogBuilderParam.getPuerto();

                            editor.putString("puerto_servicio", PUERTO);
                            editor.putString("direccion_ip", IP);
                            editor.putBoolean("Registrado", true);
                            editor.apply();
                            editor.commit();

                            SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(mContext);
                            editor = sp2.edit();
                            editor.putBoolean("versionDemo", false);
                            editor.apply();

                            // Each retry uses a new task instance, since an AsyncTask can be
                            // executed only once.
                            new cargardatos(mContext).execute(true);
                        }
                    });

                    customDialogBuilderParam.setNegativeButton("VOLVER A INICIO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogPrincipal();
                        }
                    });

                    customDialogBuilderParam.show();
                    customDialogBuilderParam.setCancelable(false);
                }
            });

            // Retry reloads without the pause, because the UDP service is assumed to be listening
            // already.
            customDialogBuilder2.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogo1, int id) {
                    new cargardatos(mContext).execute(false);
                }
            });

            customDialogBuilder2.setCancelable(false);
            customDialogBuilder2.show();
        }

        /**
         * The welcome and register flow, reachable from the error dialog's settings. It uses
         * mContext instead of the outer activity reference.
         */
        private void dialogPrincipal() {
            Log.d(TAG, "dialogPrincipal");
            int GLOP_Color = mContext.getResources().getColor(R.color.colorPrimaryGLOP);
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            CustomDialogBuilder newBuilder = new CustomDialogBuilder(mContext)
                    .setTitle(mContext.getString(R.string.registro_comandas_glop))
                    .setTitleColor(GLOP_Color)
                    .setDividerColor(GLOP_Color)
                    .setMessage(R.string.mensaje_bienvenida);

            newBuilder.setPositiveButton(R.string.registrar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final int GLOP_Color = mContext.getResources().getColor(R.color.colorPrimaryGLOP);

                    final CustomDialogBuilderParametros customDialogBuilder = new CustomDialogBuilderParametros(mContext)
                            .setTitle(mContext.getString(R.string.conexion))
                            .setTitleColor(GLOP_Color)
                            .setDividerColor(GLOP_Color);

                    customDialogBuilder.setCancelable(false);

                    customDialogBuilder.setPositiveButton(R.string.conectar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves through a fresh preferences editor; the value is not copied
                            // into the outer CLIENTIP field.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();

                            customDialogBuilder.recogerDatos();

                            String ip = customDialogBuilder.getDireccionIP();
                            String PUERTO = customDialogBuilder.getPuerto();

                            editor.putString("puerto_servicio", PUERTO);
                            Log.d(TAG, "onClick: Nueva ip: " + ip);
                            editor.putString("direccion_ip", ip);
                            editor.putBoolean("Registrado", true);
                            editor.apply();
                            editor.commit();

                            Log.d(TAG, "onClick: Reiniciando servidor");
                            // The UDP service is restarted with the new address as its action and
                            // then the data is reloaded. Unlike the outer dialogPrincipal, no new
                            // queue connection object is built.
                            Intent i = new Intent(mContext, ServidorUDP.class);
                            i.setAction(ip);
                            mContext.stopService(i);
                            mContext.startService(i);
                            new cargardatos(mContext).execute(true);
                        }
                    });

                    customDialogBuilder.setNegativeButton(R.string.volver, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogPrincipal();
                        }
                    });

                    customDialogBuilder.setCancelable(false);
                    customDialogBuilder.show();
                }
            });

            newBuilder.setCancelable(false);
            newBuilder.show();

        }
    }
}
