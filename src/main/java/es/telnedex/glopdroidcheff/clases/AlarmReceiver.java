/*
 * Handles alarm broadcasts for late kitchen lines, chosen by the intent action. "SET_ALARMA" loads
 * one line, colours it by how long it has waited, plays a sound and rebroadcasts it.
 * "SET_ALARMA_FASTFOOD" marks a ticket's lines as served, fills in their timings, notifies the
 * activities locally and publishes the change through SplashActivity2.rabbitMQ. onReceive stores
 * the context, intent, preferences and helper in fields that both handlers read, so they must be
 * set before the dispatch.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;

import es.telnedex.glopdroidcheff.Controlador;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase se encargará de recibir todas las alarmas generadas, tanto las de FastFood, como
 * las de cualquier comanda.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "RECEPTOR_ALARMA_GLOBAL";
    private static final int MINUTO = 60000;
    private SharedPreferences sp;
    private DataBaseHelper dbHelper;
    private Context context;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Appending "" turns a null action into "null", so the switch never receives null, and an
        // unknown action does nothing.
        String action = intent.getAction() + "";
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        dbHelper = new DataBaseHelper(context);
        this.context = context;
        this.intent = intent;

        switch (action) {
            case "SET_ALARMA":
                Alarma();
                break;
            case "SET_ALARMA_FASTFOOD":
                AlarmaFastFood();
                break;
        }


    }

    // Marca como servidas las líneas del ticket cuando vence la alarma del modo FastFood
    private void AlarmaFastFood() {

        // A null or empty set means no kitchen-group filter.
        Set<String> filtroGC = sp.getStringSet("filtroGC", null);
        // Despite the variable name, this value is looked up as a ticket id. Alarmas puts it as an
        // int; it defaults to 0 when the extra is missing.
        long id_linea = intent.getIntExtra("ID", 0);
        Ticket t = dbHelper.getTicketConId(id_linea);
        if (t == null)
            return;
        // With filtroGC {2,5} the clause becomes "ID_TICKET = ? AND ID_GRUPO_COCINA IN (2,5)". The
        // ticket rowid is bound to the placeholder, while the group ids are joined into the SQL
        // text itself.
        dbHelper.cargarLineas("ID_TICKET = ?" + (filtroGC != null && filtroGC.size() > 0 ? " AND ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtroGC) + ")" : ""), new String[]{String.valueOf(t.getRowid())}, null, null, null);
        t.setLineas(dbHelper.getLineas());

        for (int i = 0; i < t.getLineas().size(); i++) {
            int estadoActual = t.getLineas().get(i).getEstado();
            // The current state is kept as the previous one before the line is forced to served.
            t.getLineas().get(i).setEstadoAnterior(estadoActual);
            t.getLineas().get(i).setEstado(Linea.ESTADO_SERVIDO);
            Date time = Calendar.getInstance().getTime();
            long unixTime = time.getTime();

            // State 1 gives diferencia 2, so the loop fills the serve and served slots. State -1
            // runs four passes and writes the preparation slot twice. A state of 3 or more skips
            // the timings, updateDb and stopAlarm, yet the in-memory state still changes and is
            // broadcast.
            int diferencia = 3 - estadoActual;
            if (diferencia > 0) {
                // The same elapsed time since the last state change goes into every slot being
                // filled.
                long tiempoLinea = unixTime - Utils.getHoraUltimoEstado(t.getLineas().get(i));
                // Se rellenan los tiempos de cada estado intermedio hasta llegar a servido
                for (int insertesService = estadoActual; insertesService < 3; insertesService++) {
                    switch (insertesService) {
                        case -1:
                        case 0:
                            t.getLineas().get(i).setTiempoHoraLlegadaPreparacion(time);
                            t.getLineas().get(i).setTiempoPreparacion(tiempoLinea);
                            break;
                        case 1:
                            t.getLineas().get(i).setTiempoHoraLlegadaServir(time);
                            t.getLineas().get(i).setTiempoServir(tiempoLinea);
                            break;
                        case 2:
                            t.getLineas().get(i).setTiempoHoraLlegadaServido(time);
                            t.getLineas().get(i).setTiempoServido(tiempoLinea);
                            break;
                    }
                }
                // The base is reset on the elapsedRealtime clock, which Alarma compares against.
                t.getLineas().get(i).setBase(SystemClock.elapsedRealtime());
                t.getLineas().get(i).updateDb(context);
                Alarmas.stopAlarm(context, t.getLineas().get(i));
            }

            try {
                // Pausing 100 ms per line keeps onReceive busy for about n × 100 ms on a ticket of
                // n lines.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        Log.d(TAG, "Notificando a las activities.");
        Intent broadcast = new Intent("ENVIAR");
        broadcast.putExtra("ACCION", "ESTADO");
        broadcast.putExtra("LINEAS", t.getLineas());
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

        // impresion is 1 only when direct printing is on, impresion_estado is "3" and printing is
        // enabled. Any other combination sends 0.
        boolean activarImpresion = !sp.getBoolean("impresion_directa", false)
                || !sp.getString("impresion_estado", "2").equals(String.valueOf(3))
                || !sp.getBoolean("activar_impresion", false);

        try {
            JSONObject estado = new JSONObject()
                    .accumulate("id_linea", t.getLineasCommaText())
                    .accumulate("impresion", activarImpresion?0:1)
                    .accumulate("estado", "3")
                    .accumulate("accion", "cambio_estado");
            SplashActivity2.rabbitMQ.publishMessage(estado.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // Avisa a las vistas de la línea atrasada con el color del umbral que ha pasado
    private void Alarma(){
        Linea lin = Controlador.getLinea(context, intent.getIntExtra("LINEA", 0));
        if (lin == null)
            return;
        // With the default of 10, the threshold is 600000 ms since the line's base. Below it the
        // line gets state 2 and the second colour, and at or above it state 3 and the third
        // colour.
        boolean segundo = SystemClock.elapsedRealtime() - lin.getBase() >= sp.getInt("segundo_tiempo_ticket", 10) * MINUTO;
        lin.setHaSonado(segundo ? 3 : 2);
        lin.setColorTicket(segundo ? sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero)))
                : sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
        Sonidos.play(Sonidos.ALARMA);
        // Only a first-threshold alarm hands the line back to Alarmas.addAlarm, and once the
        // second threshold is reached nothing more is added here.
        if (!segundo)
            Alarmas.addAlarm(context, lin);
        Log.d(TAG, "Alarma: linea " + lin.getId());
        Intent alarma = new Intent("TRIGGER_ALARMA");
        alarma.putExtra("LINEA", lin);
        context.sendBroadcast(alarma);
    }
}
