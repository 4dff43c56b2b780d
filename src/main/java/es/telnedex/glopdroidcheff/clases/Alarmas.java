/*
 * Schedules per-line kitchen reminder alarms and fast-food ticket alarms through AlarmManager,
 * running as an IntentService. The static helpers only package a request (a "TIPO" code plus an id
 * or line) and start the service. onHandleIntent then dispatches it on the worker thread, and only
 * while the "activar_alarmas" preference is on. Every alarm is a broadcast PendingIntent to
 * AlarmReceiver whose request code is the line or ticket id, so rebuilding the same intent later
 * finds and cancels the earlier alarm. The static intentArray collects scheduled intents so
 * DELETE_ALL can cancel them in one pass.
 */
package es.telnedex.glopdroidcheff.clases;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import es.telnedex.glopdroidcheff.Controlador;
import es.telnedex.glopdroidcheff.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Alarmas extends IntentService {

    /**
     * Values of the "TIPO" extra that onHandleIntent switches on.
     */
    public final static int ADD = 0;
    public final static int START = 1;
    public final static int DELETE = 2;
    public final static int DELETE_ALL = 3;
    public final static int ADD_FASTFOOD = 4;
    private static final String TAG = "LOG_ALARMAS";
    /**
     * Millisecond units; all delays are computed in milliseconds on the elapsed-realtime clock.
     */
    private static final int MINUTO = 60000;
    private static final int SEGUNDO = 1000;

    AlarmManager alarmMgr;
    // Static, so an instance created after the idle service was destroyed still cancels them.
    static ArrayList<PendingIntent> intentArray = new ArrayList<>();
    DataBaseHelper dbHelper;

    /**
     * Minutes for the first and second line reminders and for the fast-food alarm, read once per
     * service instance in onCreate.
     */
    private int Tiempo_uno;
    private int Tiempo_dos;
    private int TiempoFastFood;
    private Context context;

    public Alarmas() {
        super("Alarmas");
    }

    /**
     * Asks for a line alarm only when the line passes both the kitchen-group filter saved in
     * "filtroGC" and the salon filter for its ticket; otherwise no service start happens.
     */
    public static void addAlarm(Context context, Linea lin) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> setIDgrupoCocina = sharedPref.getStringSet("filtroGC", null);

        Boolean okTemas = Utils.comprobarFiltroGc(lin, setIDgrupoCocina);
        Boolean okPedidos = Utils.comprobarFiltroSalon(lin.getId_ticket(), context);
        if (okTemas && okPedidos) {
            Intent intent = new Intent(context, Alarmas.class);
            intent.putExtra("TIPO", Alarmas.ADD);
            // Only the int id travels; the service reloads the line through Controlador.getLinea
            // before scheduling.
            intent.putExtra("ID", lin.getId());
            context.startService(intent);
        }
    }

    public static void stopAllAlarms(Context context) {
        Intent intent = new Intent(context, Alarmas.class);
        intent.putExtra("TIPO", Alarmas.DELETE_ALL);
        context.startService(intent);
    }

    /**
     * The whole Linea goes in the intent and is read back with getSerializableExtra in
     * onHandleIntent.
     */
    public static void stopAlarm(Context context, Linea lin) {
        Intent intent = new Intent(context, Alarmas.class);
        intent.putExtra("TIPO", Alarmas.DELETE);
        intent.putExtra("LINEA", lin);
        context.startService(intent);
    }

    public static void addAlarmFastFood(Context context, Ticket ticket) {
        Intent intent = new Intent(context, Alarmas.class);
        intent.putExtra("TIPO", Alarmas.ADD_FASTFOOD);
        // The ticket rowid, which equals its ID once stored, is put as a long; the service's
        // addAlarmFastFood(int) makes it both the extra and the PendingIntent request code.
        intent.putExtra("ID", ticket.getRowid());
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Defaults are 4 and 10 minutes for the two line reminders and 10 for fast food. An
        // IntentService is destroyed once its queue drains, so changed settings are picked up on
        // the next start.
        this.context = getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Tiempo_uno = sharedPref.getInt("primer_tiempo_ticket", 4);
        Tiempo_dos = sharedPref.getInt("segundo_tiempo_ticket", 10);
        TiempoFastFood = sharedPref.getInt("tiempo_fast_food", 10);
        alarmMgr = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        dbHelper = new DataBaseHelper(context);
    }

    //------------------------------------------- Métodos para las alarmas----------------------------------------------------------------
    public void addAlarm(Linea lin) {
        Log.i(TAG, String.format("Añadiendo alarma para linea: %d (%s)", lin.getId(), lin.getName()));

        //pongo valores antes de comprobar para que no sea null
        long t1 = 0, t2 = 0;
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("SET_ALARMA");
        intent.putExtra("LINEA", lin.getId());
        // Flag 0 returns the matching existing PendingIntent if one is alive; cancelling it first
        // means re-adding a line replaces its alarm instead of stacking a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, lin.getId(), intent, 0);
        alarmMgr.cancel(alarmIntent);

        t1 = getSonarPrimero(lin);
        // lin.getBase() is compared against elapsedRealtime, so the result is the time left until
        // the second reminder. With defaults, a line whose base is 5 minutes old gives t1 = 240000
        // - 300000 = -60000 and t2 = 600000 - 300000 = 300000, so the alarm fires in 5 minutes; at
        // 12 minutes old both are negative and nothing is set.
        t2 = Tiempo_dos * MINUTO - (SystemClock.elapsedRealtime() - lin.getBase());


        Log.d(TAG, "addAlarm; t1: " + String.valueOf(t1) + " t2: " + String.valueOf(t2));
        try {
            if (t1 > 0) {
                // Exact, idle-allowed alarms on API 23+, exact alarms on 19+, and plain set below,
                // which the system may deliver late.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t1, alarmIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t1, alarmIntent);
                } else {
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t1, alarmIntent);
                }
                Log.d(TAG, "addAlarm: Alarma añadida tiempo:" + String.valueOf(t1));
            } else if (t2 > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t2, alarmIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t2, alarmIntent);
                } else {
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t2, alarmIntent);
                }
                Log.d(TAG, "addAlarm: Alarma añadida 2:" + String.valueOf(t2));
            } else {
                Log.d(TAG, "addAlarm: No se agrega, t1: " + String.valueOf(t1) + " t2: " + String.valueOf(t2));
            }
            // The intent is recorded whether or not an alarm was set.
            intentArray.add(alarmIntent);
        } catch (Exception e) {
            Log.e(TAG, "addAlarm: " + e.getLocalizedMessage());
        }
        Log.d(TAG, "addAlarm: Fin");

    }

    /**
     * The id is both the "ID" extra and the request code. The "SET_ALARMA_FASTFOOD" action keeps
     * these intents distinct from line alarms that share the same number.
     */
    public void addAlarmFastFood(int id) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("SET_ALARMA_FASTFOOD");
        intent.putExtra("ID", id);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, intent, 0);
        alarmMgr.cancel(alarmIntent);
        // Always a full TiempoFastFood minutes from now, not measured from any stored start time.
        long tiempoAlarma = TiempoFastFood * MINUTO ;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + tiempoAlarma, alarmIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + tiempoAlarma, alarmIntent);
            } else {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + tiempoAlarma, alarmIntent);
            }
            intentArray.add(alarmIntent);
        } catch (Exception e) {
            Log.e(TAG, "addAlarmFASTFOOD: " + e.getLocalizedMessage());
        }

        Log.d(TAG, "addAlarm: Fin");
    }

    /**
     * Rebuilds the alarm for every open line, used by START.
     */
    private void reiniciarAlarmas() {
        // Starts the tracked list afresh, so DELETE_ALL afterwards cancels the intents set here
        // plus any added later.
        intentArray = new ArrayList<>();
        Log.d(TAG, "reiniciarAlarmas");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> setIDgrupoCocina = sharedPref.getStringSet("filtroGC", null);
        Set<String> setIDSalon = sharedPref.getStringSet("filtroSalon", null);

        // Selects lines whose state is not 3 and that are not annulled or archived. The
        // kitchen-group and salon IN clauses are added only when those preference sets are
        // non-null and non-empty; an empty set means no filtering.
        dbHelper.cargarLineas(" AND TB_TICKETS_LIN.ESTADO <> ? AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL)"
                + ((setIDgrupoCocina != null && setIDgrupoCocina.size()>0) ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", setIDgrupoCocina) + ")" : "")
                + ((setIDSalon != null && setIDSalon.size()>0) ? " AND TB_MESAS.ID_SALON IN (" + TextUtils.join(",", setIDSalon) + ")" : ""),
                new String[]{"3"}, "");

        List<Linea> lineas = dbHelper.getLineas();
        long t1, t2;


        for (Linea lin : lineas) {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.setAction("SET_ALARMA");
            intent.putExtra("LINEA", lin.getId());
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, lin.getId(), intent, 0);
            // Same arithmetic as addAlarm, but without a prior cancel; setting with an equal
            // PendingIntent replaces its earlier alarm.
            t1 = Tiempo_uno * MINUTO - (SystemClock.elapsedRealtime() - lin.getBase());
            t2 = Tiempo_dos * MINUTO - (SystemClock.elapsedRealtime() - lin.getBase());

            Log.d(TAG, String.format("reiniciarAlarmas (id:%d); t1: %s t2: %s", lin.getId(), String.valueOf(t1), String.valueOf(t2)));

            if (t1 > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t1, alarmIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t1, alarmIntent);
                } else {
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t1, alarmIntent);
                }
            } else if (t2 > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t2, alarmIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t2, alarmIntent);
                } else {
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + t2, alarmIntent);
                }
            }
            intentArray.add(alarmIntent);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            if (intent != null) {

                // Switched off alarms make every request, including DELETE and DELETE_ALL, a
                // no-op.
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean activar_alarmas = mPrefs.getBoolean("activar_alarmas", false);

                if (activar_alarmas && intent.hasExtra("TIPO")) {

                    // The START default is never reached by a missing extra, since hasExtra guards
                    // it.
                    switch (intent.getIntExtra("TIPO", START)) {
                        case START:
                            Log.d(TAG, "onHandleIntent: START");
                            reiniciarAlarmas();

                            break;
                        case ADD:
                            Log.d(TAG, "onHandleIntent: ADD");
                            addAlarm(Controlador.getLinea(context, intent.getIntExtra("ID", 0)));

                            break;
                        case DELETE:
                            Log.d(TAG, "onHandleIntent: DELETE");
                            Linea lin = (Linea) intent.getSerializableExtra("LINEA");
                            removeAlarm(lin);

                            break;
                        case DELETE_ALL:
                            Log.d(TAG, "onHandleIntent: DELETE_ALL");
                            cancelarAlarmas();

                            break;
                        case ADD_FASTFOOD:
                            Log.d(TAG, "onHandleIntent: ADD FASTFOOD");
                            // addAlarmFastFood(Context, Ticket) puts the ticket id as a long.
                            addAlarmFastFood((int) intent.getLongExtra("ID", 0));
                            break;
                        default:
                            break;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "onHandleIntent: " + e.getLocalizedMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Rebuilds the same action, extra and request code as addAlarm so the cancel matches that
     * line's PendingIntent; intentArray keeps its entry.
     */
    private void removeAlarm(Linea lin) {

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("SET_ALARMA");
        intent.putExtra("LINEA", lin.getId());
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, lin.getId(), intent, 0);
        alarmMgr.cancel(alarmIntent);
    }

    private void cancelarAlarmas() {
        if (intentArray == null) return;

        // Counts successful cancels minus failed ones, for the log only.
        int i = 0;
        for (PendingIntent pendingIntent : intentArray) {
            try {
                alarmMgr.cancel(pendingIntent);
                i++;
            } catch (Exception e) {
                Log.e(TAG, "AlarmManager add was not canceled. " + e.toString());
                i--;
            }
        }
        Log.d(TAG, "cancelarAlarmas: Borrando alarmas, total:" + String.valueOf(i));
    }
    //------------------------------------------- Fin metodos para las alarmas----------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Delegates unchanged; the override only adds a log line.
        int modo = super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");
        return modo;
    }

    /**
     * Milliseconds until the first reminder, measured from the line's base; zero or negative once
     * it has passed.
     */
    public long getSonarPrimero(Linea lin) {
        return (Tiempo_uno * MINUTO) - (SystemClock.elapsedRealtime() - lin.getBase());
    }
}
