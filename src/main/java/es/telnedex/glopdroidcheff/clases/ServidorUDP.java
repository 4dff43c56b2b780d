/*
 * Runs a background service that listens on TCP port 10301, reads newline-separated text messages
 * from one client at a time, and routes each message by its content into database updates,
 * catalogue loads through Controlador, sound alerts and local broadcasts. Each broadcast uses the
 * action "ENVIAR", and its "ACCION" extra tells the receiving screen what to do. onCreate opens
 * the server socket once, then onHandleIntent loops, accepting a client and reading it line by
 * line until the stream ends. State-change messages go through cambiarEstadoLinea, which
 * recomputes per-state timers, colours and alarms, and uses getCrono to rebuild the chronometer
 * base when a line moves back. The per-connection lineas and tickets lists carry the last parsed
 * ticket into the ADD broadcast.
 */
package es.telnedex.glopdroidcheff.clases;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.Controlador;
import es.telnedex.glopdroidcheff.HorizontalActivity;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Being an IntentService, onHandleIntent runs on a single worker thread; because it loops until an
 * exception ends it, later start intents wait in the queue behind it.
 */
public class ServidorUDP extends IntentService {

    /**
     * Shared static list read by the print-zone sound filters; nothing in this class adds to or
     * clears it, so its contents depend on code elsewhere.
     */
    public static ArrayList<Linea> lineasAñadidas = new ArrayList<>();
    private static final String TAG = "LOG_UDP_SERVER";
    /**
     * Default shared preferences, read for sound switches, the state-skip rule, alarm thresholds,
     * alarm colours and the kitchen-group filter.
     */
    SharedPreferences sp;
    private DataBaseHelper dbHelper;
    /**
     * Listening socket created once in onCreate and closed in onDestroy; accept() blocks on it for
     * each new client.
     */
    ServerSocket server;
    /**
     * The connection being served; only one client is read at a time, so a second client waits
     * until the current stream ends.
     */
    Socket socketCliente;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Application context, used for the Controlador loaders, resources and alarms instead of the
     * service instance.
     */
    private Context context;

    public ServidorUDP() {
        // IntentService needs a name, which it gives to its worker thread.
        super("ServidorUDP");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        context = this.getApplicationContext();
        dbHelper = new DataBaseHelper(this.getApplicationContext());
        socketCliente = null;
        server = null;
        // The port is fixed at 10301; if binding fails, the stack trace is printed and server
        // stays null.
        try {
            Log.i(TAG, "Creando Server Socket");
            server = new ServerSocket(10301);
            Log.i(TAG, "Server Socket Creado");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String accion="";
        if (intent!= null) {
            accion = intent.getAction();
        }

        // A null intent leaves accion as the empty string and returns at once, as does an empty
        // action; only a null or non-empty action reaches the server loop.
        if(accion!=null) {
            if(accion.equals("")) {
                return;
            }
        }

        // Each pass serves one client until its stream ends; a SocketException, IOException or any
        // other exception escaping the inner loop ends this loop and with it onHandleIntent.
        while(true) {
            String line;
            BufferedReader in;
            String MensajeAndroid = "";

            try {
                socketCliente = null;
                Log.i(TAG, "Esperando Respuesta del Server Socket");
                socketCliente = server.accept();
                Log.i(TAG, "Serer Socket Aceptado");

                in = new BufferedReader(new InputStreamReader(socketCliente.getInputStream()));
                line = "";
                // These lists are reset per connection, not per line: an "<END>" line, or a line
                // whose dispatch threw, still reaches the ADD broadcast with the lists from the
                // last ticket read on this connection.
                List<Linea> lineas = null;
                List<Ticket> tickets = null;
                while (true) {

                    try {
                        line = in.readLine();
                        // A null line means the client closed its stream and ends this connection;
                        // an empty line is kept as "" and then skipped by the continue below.
                        if (line == null || line.equals("")) {
                            if (line == null) {
                                break;
                            }
                            line = "";
                        }
                        System.out.println("MENSAJEPrueba " + line);
                        // Every percent sign becomes a space before decoding, so the decoder sees
                        // no percent escapes and its main effect is turning '+' into spaces.
                        MensajeAndroid = URLDecoder.decode(line.replace('%', ' '), "UTF-8");
                        Log.i(TAG, "Mensaje udp: " + MensajeAndroid);
                        if (MensajeAndroid.contains("xml version=")) {
                            // Removes the plain XML declaration so that only the tagged body is
                            // matched by the branches below.
                            MensajeAndroid = MensajeAndroid.replace("<?xml version=\"1.0\"?>", "");
                        }
                    } catch (Exception e) {
                        // A read or decode failure ends this connection's inner loop; the reader
                        // and socket are then closed and the next client is accepted.
                        e.printStackTrace();
                        break;
                    }

                    try {
                        // Blank lines are skipped before any dispatch, so they never reach the
                        // delivery or ADD section.
                        if (MensajeAndroid.equals(""))
                        {
                            continue;
                        }
                        else {
                            // "<END>" passes over every branch below and goes straight to the
                            // delivery and ADD section.
                            if (!MensajeAndroid.equals("<END>")) {
                                System.out.println("TCP " + MensajeAndroid);

                                // Example: "TRASPASO_12_15_4_2" gives origin ticket 12,
                                // destination ticket 15, table 4 and room 2; a missing field
                                // throws and is caught below.
                                if (MensajeAndroid.startsWith("TRASPASO")) {
                                    //Formato del mensaje: TRASPASO_TICKETORIGEN_TICKETDESTINO_MESA_SALON

                                    int idTicketOrigen = Integer.parseInt(MensajeAndroid.split("_")[1]);
                                    int idTicketDestino = Integer.parseInt(MensajeAndroid.split("_")[2]);
                                    int mesa = Integer.parseInt(MensajeAndroid.split("_")[3]);
                                    int salon = Integer.parseInt(MensajeAndroid.split("_")[4]);
                                    // The origin table is read before traspasarMesa runs, so the
                                    // broadcast can carry both the old table and the new one.
                                    int mesaOrigen = dbHelper.getIdMesaTicket(idTicketOrigen);

                                    dbHelper.traspasarMesa(idTicketOrigen, idTicketDestino, mesa);
                                    Intent i = new Intent("ENVIAR");
                                    i.putExtra("ACCION", "TRASPASO");
                                    i.putExtra("TICKET_ORIGEN", idTicketOrigen);
                                    i.putExtra("TICKET_DESTINO", idTicketDestino);
                                    i.putExtra("MESA", mesa);
                                    i.putExtra("MESAORIGEN", mesaOrigen);
                                    i.putExtra("SALON", salon);
                                    LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).sendBroadcast(i);
                                    continue;
                                } else {
                                    // Needs "COBRO" and "operacion" and no "B2" anywhere, so an
                                    // article-catalogue payload that contains those words falls
                                    // through to the "<B2>" branch instead.
                                    if (MensajeAndroid.contains("COBRO") && MensajeAndroid.contains("operacion") && (!MensajeAndroid.contains("B2"))) {
                                        //Si es un COBRO el tablet pone el ticket como cobrado en su sqlite
                                        //y borra los artículos anulados de ese ticket
                                        JSONObject json = new JSONObject(MensajeAndroid);
                                        //ID IT
                                        String idTicket=json.getString("IT");
                                        // IT arrives as a string; it is parsed to find the local
                                        // row id, while the BORRAR broadcast below carries the
                                        // original ticket number, not the row id.
                                        int idTicketCobrar = Integer.parseInt(idTicket);
                                        long idTicketDB = dbHelper.getRowidTicket(idTicketCobrar);

                                        // The ticket is marked paid before its cancelled lines are
                                        // removed; both use the row id found above.
                                        dbHelper.cobrarTicket(idTicketDB);
                                        long lineasAnuladasEliminadas = dbHelper.eliminarLineasAnuladas(idTicketDB);
                                        Log.d(TAG, "LINEAS ANULADAS ELIMINADAS: " + lineasAnuladasEliminadas);

                                        //Avisamos a la pantalla principal de borrar el ticket
                                        Intent i = new Intent("ENVIAR");
                                        i.putExtra("ACCION", "BORRAR");
                                        i.putExtra("ID_TICKET",Long.parseLong(idTicket));
                                        LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).sendBroadcast(i);
                                        continue;

                                    } else if (MensajeAndroid.contains("estado")) {
                                        JSONArray array = new JSONObject(MensajeAndroid).getJSONArray("estados");
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject objeto = null;
                                            try {
                                                objeto = array.getJSONObject(i);
                                                String[] lineas_array = objeto.getString("lineas").split(",");
                                                ArrayList<Linea> listaLineas = new ArrayList<Linea>();
                                                for (int j = 0; j < lineas_array.length; j++) {
                                                    Linea linea = cambiarEstadoLinea(lineas_array[j], String.valueOf(objeto.getInt("estado")));
                                                    if (linea != null) {
                                                        listaLineas.add(linea);
                                                        Log.i(TAG, "[ESTADO] Correcto");
                                                    }
                                                }
                                                // Sounds are chosen once per entry, not per line:
                                                // "aviso_sonoro" plays RECLAMO when the entry's
                                                // state is -1, and "aviso_estados" plays ALARMA for
                                                // any other state unless
                                                // HorizontalActivity.actualizando is set.
                                                if (sp.getBoolean("aviso_sonoro", false)) {
                                                    //AVISO SONORO CUANDO LA LINEA PASA AL ESTADO -1
                                                    if (objeto.getInt("estado") == -1) {
                                                        Sonidos.play(Sonidos.RECLAMO);
                                                    }
                                                }

                                                if (sp.getBoolean("aviso_estados", false)) {
                                                    //AVISO SONORO PARA EL RESTO DE CAMBIOS DE ESTADO
                                                    if (objeto.getInt("estado") != -1 && !HorizontalActivity.actualizando) {
                                                        Sonidos.play(Sonidos.ALARMA);
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                // A malformed entry is logged and skipped; the
                                                // remaining entries are still applied.
                                                Log.i(TAG, "onHandleIntent: Oops petadita de la buena");

                                            }
                                        }
                                        continue;

                                    } else if (MensajeAndroid.contains("<B4>")) {
                                        Log.i(TAG, "onHandleIntent: Cargando Empleados");
                                        Controlador.EmpleadosOk = Controlador.cargarEmpleados(context, MensajeAndroid);
                                        Log.i(TAG, "onHandleIntent: Empleados cargados");
                                        continue;

                                    } else if (MensajeAndroid.contains("<B11>")) {
                                        //PROCESO DE CARGAR GRUPOS DE COCINA
                                        Log.i(TAG, "onHandleIntent: Cargando grupos de cocina");
                                        Controlador.GCOk = Controlador.cargarGruposCocina(context, MensajeAndroid);
                                        Log.i(TAG, "onHandleIntent: Grupos de cocina cargados");
                                        continue;

                                    } else if (MensajeAndroid.contains("<B8>")) {
                                        Log.i(TAG, "onHandleIntent: Cargando salones");
                                        Controlador.SalonesOk = Controlador.cargarSalones(context, MensajeAndroid);
                                        Log.i(TAG, "onHandleIntent: Salones cargados");
                                        continue;

                                    } else if (MensajeAndroid.contains("<B14>")) {
                                        //PROCESO DE CARGAR MESAS
                                        Log.i(TAG, "onHandleIntent: cargando mesas");
                                        Controlador.MesasOk = Controlador.cargarMesas(context, MensajeAndroid);
                                        Log.i(TAG, "onHandleIntent: Mesas cargadas");
                                        continue;

                                    } else if (MensajeAndroid.contains("<B2>")) {
                                        //PROCESO DE CARGAR ARTICULOS
                                        Log.i(TAG, "onHandleIntent: Cargando artículos");
                                        Controlador.ArticulosOk = Controlador.cargarArticulos(MensajeAndroid, context);
                                        Log.i(TAG, "onHandleIntent: Articulos cargados");
                                        continue;

                                    } else if (MensajeAndroid.contains("<B15>")) {
                                        Log.i(TAG, "onHandleIntent: Cargando zonas reparto MENSAJE:" + MensajeAndroid);
                                        Controlador.ZonasOk = Controlador.cargarZonasReparto(context, MensajeAndroid);
                                        Log.i(TAG, "onHandleIntent: Zonas reparto cargadas");
                                        continue;

                                    } else if (MensajeAndroid.contains("\"operacion\":\"ZI\"")) {

                                        Log.i(TAG, "onHandleIntent: Cargando zonas impresion");
                                        JSONArray zonasArray = new JSONObject(MensajeAndroid).getJSONArray("zonas");
                                        for (int i = 0; i < zonasArray.length(); i++) {
                                            JSONObject Zona = null;
                                            try {
                                                Zona = zonasArray.getJSONObject(i);
                                                Zona_impresion zona_impresion = new Zona_impresion(Zona.getInt("ID"), Zona.getString("D"));
                                                Log.i(TAG, "onHandleIntent: Agregando zona impresion:" + zona_impresion.getId());
                                                zona_impresion.addToDb(this.getApplicationContext());

                                            } catch (JSONException e) {
                                                continue;
                                            }
                                        }

                                        // Added on every ZI message, even one with an empty array,
                                        // so the -1 "SIN ZONA" entry is in the database after any
                                        // zone load.
                                        Zona_impresion zonaSinImpresion = new Zona_impresion(-1, "SIN ZONA");
                                        Log.i(TAG, "onHandleIntent: Agregando zona impresion:" + zonaSinImpresion.getId());
                                        zonaSinImpresion.addToDb(this.getApplicationContext());
                                        Controlador.ZonasImp = true;
                                        Log.i(TAG, "onHandleIntent: Zonas impresion cargadas");
                                        continue;

                                    } else if (MensajeAndroid.contains("\"operacion\":\"ZA\"")) {
                                        JSONObject Zona;

                                        JSONArray zonasArtArray = new JSONObject(MensajeAndroid).getJSONArray("zonas");
                                        if (zonasArtArray.length() == 0) {
                                            Controlador.ZonasImpArts = true;
                                            continue;
                                        }
                                        for (int i = 0; i < zonasArtArray.length(); i++) {
                                            Zona = null;
                                            try {
                                                Zona = zonasArtArray.getJSONObject(i);
                                                dbHelper.asignarArticuloZonaImp(Zona.getInt("IA"), Zona.getInt("IZ"));
                                                Log.i(TAG, "onHandleIntent: Agregando zona impresion:" + Zona.toString());

                                            } catch (Exception e) {
                                                // A failing entry is logged with its JSON and the
                                                // loop continues, so ZonasImpArts is set true even
                                                // when some assignments failed.
                                                Log.e(TAG, "onHandleIntent: Error agregando zona de impresion a articulo: " + Zona, e);
                                            }
                                        }

                                        Controlador.ZonasImpArts = true;
                                        Log.i(TAG, "onHandleIntent: Articulos y zonas cargados");
                                        continue;

                                    } else if (MensajeAndroid.contains("ANULACION")) {
                                        JSONArray jsonArray = null;
                                        ArrayList<String> lineasAnuladas = new ArrayList<String>();
                                        ArrayList<String> unidadesAnuladas = new ArrayList<String>();
                                        jsonArray = new JSONObject(MensajeAndroid).getJSONArray("lineas");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object;
                                            try {
                                                object = jsonArray.getJSONObject(i);
                                                lineasAnuladas.add(object.getString("ID"));
                                                unidadesAnuladas.add(object.getString("U"));
                                            } catch (
                                                    JSONException e) {
                                                continue;
                                            }
                                        }
                                        // Construir intent
                                        Intent i = new Intent("ENVIAR");
                                        i.putExtra("ACCION", "ANULAR");
                                        i.putStringArrayListExtra("ID_LINEAS", lineasAnuladas);
                                        i.putStringArrayListExtra("UNIDADES", unidadesAnuladas);
                                        LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).sendBroadcast(i);
                                        Sonidos.play(Sonidos.LINEA_ANULADA);
                                        continue;

                                    } else if (MensajeAndroid.contains("REIMPRESION")) {
                                        // The text between the first and second underscore is used
                                        // as the line-id argument both for reclamarLineas and for
                                        // the RECLAMAR broadcast.
                                        String[] partes = MensajeAndroid.split("_");
                                        Log.d(TAG, "Reclamadas: " + dbHelper.reclamarLineas(partes[1]));
                                        Intent i = new Intent("ENVIAR");
                                        i.putExtra("ACCION", "RECLAMAR");
                                        i.putExtra("ID_LINEAS", partes[1]);
                                        LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).sendBroadcast(i);
                                        Sonidos.play(Sonidos.RECLAMO);
                                        continue;

                                    } else {
                                        // Any message not caught above is read as a ticket;
                                        // LeerTicket returns an array whose element 0 is the lines
                                        // and element 1 the tickets.
                                        Log.i(TAG, "Leyendo ticket");
                                        Toast.makeText(getBaseContext(), R.string.ticket_received, Toast.LENGTH_SHORT).show();
                                        Object[] resultado;
                                        try {
                                            resultado = Controlador.LeerTicket(MensajeAndroid, sp.getBoolean("recibir_cobrados", false));
                                            Controlador.TicketsOk = true;
                                        } catch (Exception e) {
                                            Controlador.TicketsOk = false;
                                            Toast.makeText(getBaseContext(), "Error leyendo ticket: " + e.getMessage(), Toast.LENGTH_LONG).show();
                                            // The rethrow sends control to the outer catch, which
                                            // logs it; the line still goes on to the delivery and
                                            // ADD section.
                                            throw new Exception("Error leyendo ticket en Controlador.LeerTicket(sb): " + e.toString());
                                        }
                                        Log.i(TAG, " Ticket leido -> Tamaño del listado" + resultado.length);
                                        // An empty result leaves lineas and tickets as they were,
                                        // so they may still hold an earlier ticket from this
                                        // connection.
                                        if (resultado.length > 0) {
                                            lineas = (List<Linea>) resultado[0];
                                            tickets = (List<Ticket>) resultado[1];
                                        }

                                        //Comprobamos si debe sonar segun los filtros de grupos de cocina, salon y zonas de impresion
                                        Log.i(TAG, "onHandleIntent: Comprobando si debe sonar");
                                        // Sound needs the first line's ticket to pass the room
                                        // filter and the own print-zone check; with a non-empty
                                        // "filtroGC" set, for example {"3"} and lines in groups 1
                                        // and 3, ORDEN_RECIBIDA plays once, at the group 3 line.
                                        Set<String> filtros = sp.getStringSet("filtroGC", null);
                                        Boolean filtroSalonOk = lineas != null && lineas.size() > 0
                                                && Utils.comprobarFiltroSalon(lineas.get(0).getId_ticket(), context);
                                        Boolean filtroZonasImpOk = lineas != null && lineas.size() > 0
                                                && Utils.comprobarFiltroZonasImp(lineasAñadidas, context);
                                        Boolean filtroOtrasZonasImpOk = lineas != null && lineas.size() > 0
                                                && Utils.comprobarFiltroOtrasZonasImp(lineasAñadidas, context);
                                        Log.i(TAG, "onHandleIntent: filtros: " + (filtros != null ? filtros.toString() : "null")
                                                + " filtrosSalonok: " + filtroSalonOk.toString()
                                                + " filtrosZonasImpOk:" + filtroZonasImpOk.toString());
                                        if (filtros != null && filtros.size() > 0 && filtroSalonOk
                                                && (filtroZonasImpOk || filtroOtrasZonasImpOk)) {
                                            for (Linea lineaRecibida : lineas) {
                                                if (filtros.contains(String.valueOf(lineaRecibida.getIdGrupoCocina())) && filtroZonasImpOk) {
                                                    Log.i(TAG, "onHandleIntent: suena orden recibida 1");
                                                    Sonidos.play(Sonidos.ORDEN_RECIBIDA);
                                                    break;
                                                }
                                            }
                                        } else if (filtroSalonOk && (filtroZonasImpOk || filtroOtrasZonasImpOk) && filtroZonasImpOk) {
                                            Log.i(TAG, "onHandleIntent: suena orden recibida 2");
                                            if (!HorizontalActivity.actualizando && Linea.actualizar != 0L) {
                                                Sonidos.play(Sonidos.ORDEN_RECIBIDA);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure in dispatch is only logged, so this line still reaches the
                        // delivery and ADD section below.
                        Log.e(TAG, "onHandleIntent: Error:" + ex.getLocalizedMessage(), ex);
                    }

                    // Avisos de delivery y de tickets recibidos
                    try {
                        // Checked on every line that gets here, ticket data included, so a message
                        // containing "TD" anywhere sends DELIVERY instead of ADD.
                        if (MensajeAndroid.contains("TD")) {
                            int inicioNombre = 0;
                            int finNombre = 0;
                            int auxContador = 0;

                            for (int iterador = 0; iterador < MensajeAndroid.length(); iterador++) {

                                if (MensajeAndroid.charAt(iterador) == '\"') {
                                    inicioNombre = iterador + 1;
                                    break;
                                }

                            }

                            // Finds the second double quote; for text such as "17" TD,
                            // inicioNombre is 1 and finNombre is 3, so the id is 17.
                            for (int iterador1 = 0; iterador1 < MensajeAndroid.length(); iterador1++) {
                                if (MensajeAndroid.charAt(iterador1) == '\"') {
                                    if (auxContador == 0) {
                                        auxContador = 1;
                                    } else {
                                        finNombre = iterador1;
                                        break;
                                    }
                                }

                            }

                            Log.d(TAG, "onHandleIntent: enviando broadcast delivery");
                            // With no second quote, finNombre stays 0 and substring throws once
                            // inicioNombre is above 0, which ends the connection through the catch
                            // below.
                            String idDelivery = MensajeAndroid.substring(inicioNombre, finNombre);
                            Intent broadIntent = new Intent("ENVIAR");
                            broadIntent.putExtra("ACCION", "DELIVERY");
                            broadIntent.putExtra("ID_TICKET", idDelivery);
                            LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).sendBroadcast(broadIntent);
                            continue;
                        }

                        // Sends an ADD broadcast for every non-empty line that reaches here,
                        // including "<END>".
                        if (!MensajeAndroid.equals("")) {
                            Log.i(TAG, "Enviando broadcast");
                            Intent broadIntent = new Intent("ENVIAR");
                            broadIntent.putExtra("ACCION", "ADD");
                            Log.i(TAG, "lineas: " + (lineas != null ? "ok" : "¡NULL!") + "; Tickets: " + (tickets != null ? "ok" : "¡NULL!"));
                            //Pasamos a filtrar los ticket entrantes a la cola:
                            //Si es un listado de tickets sin cobrados, filtramos los cobrados por la comprobacion de isCobrado()
                            if (tickets != null && MensajeAndroid.contains("TIS")) {
                                List<Ticket> nuevaListaTickets = new ArrayList<Ticket>();
                                for (int i = 0; i < tickets.size(); i++) {
                                    if (!tickets.get(i).isCobrado()) {
                                        nuevaListaTickets.add(tickets.get(i));
                                    }
                                }
                                tickets.clear();
                                tickets.addAll(nuevaListaTickets);
                            }
                            //igual que el de arriba
                            else {
                                if (tickets != null && MensajeAndroid.contains("TI")) {
                                    List<Ticket> nuevaListaTickets = new ArrayList<Ticket>();
                                    for (int i = 0; i < tickets.size(); i++) {
                                        if (!tickets.get(i).isCobrado()) {
                                            nuevaListaTickets.add(tickets.get(i));
                                        }
                                    }
                                    tickets.clear();
                                    tickets.addAll(nuevaListaTickets);
                                }

                            }
                            // Both lists must be present to be attached; otherwise the broadcast
                            // carries only ACCION ADD.
                            if (lineas != null && tickets != null) {
                                broadIntent.putExtra("LINEAS", (Serializable) lineas);
                                broadIntent.putExtra("TICKETS", (Serializable) tickets);
                            }
                            LocalBroadcastManager.getInstance(SplashActivity2.getContextOfApplication()).sendBroadcast(broadIntent);

                            // Any ADD broadcast marks tickets as loaded, even after a failed read
                            // set the flag false.
                            if (!Controlador.TicketsOk) {
                                Log.i(TAG, "onHandleIntent: Tickets OK");
                                Controlador.TicketsOk = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while building either broadcast ends this connection, not the
                        // server loop.
                        break;
                    }
                }
                // Closing the reader and the client socket frees the connection before the outer
                // loop blocks in accept again.
                in.close();
                socketCliente.close();
            } catch (SocketException e) {
                Log.e(TAG, "SocketException: " + e.getMessage(), e);
                // Also reached when onDestroy closes the server socket while accept is blocked,
                // which ends onHandleIntent.
                break;
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage(), e);
                break;
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage(), e);
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Returns the line with its new state and recomputed timers, colour and alarm flag; when
     * "estado_servido" is set and the line goes from 3 to 2, it comes back with state and timers
     * unchanged.
     */
    private Linea cambiarEstadoLinea(String idLinea, String mensaje) {
        Log.i(TAG, "cambiarEstadoLinea: " + idLinea + " a " + mensaje);
        ArrayList<Linea> linea_aux = dbHelper.getLineas();
        Log.i(TAG, "cambiarEstadoLinea: Lineas del dbHelper: " + String.valueOf(linea_aux.size()));

        Linea linea = new Linea(Integer.parseInt(idLinea));
        int nuevoEstado = Integer.parseInt(mensaje);
        int estadoAntiguo = linea.getEstado();
        Date date;
        long dateMilis;
        long diferencia;
        int pasos;
        boolean saltarCambioLinea=false;
        //Miramos la propiedad para servir.
        if(sp.getBoolean("estado_servido",false)){
            //Si la linea esta en el estado 3 y se pide el estado 2, no cambiaremos el estado
            if((estadoAntiguo==3) && (nuevoEstado ==2)){
                // Example: a line in state 3 asked to move to 2 keeps state 3 and gets no new
                // alarm while "estado_servido" is on.
                saltarCambioLinea=true;
            }
        }

        if (!saltarCambioLinea) {
            //Guardamos los estados de linea, el anterior y el nuevo.
            linea.setEstadoAnterior(estadoAntiguo);
            linea.setEstado(nuevoEstado);

            //guardamos en el log el estado, mesa y ticket
            Ticket t = dbHelper.getTicketIDTicket((int) linea.getId_ticket());
            try {
                Utils.escribeLineaTxt("Cambio de estado individual desde otra tablet: Estado anterior -"+linea.getEstadoAnterior()+ " Estado actual -"+linea.getEstado() + "Mesa: "+ t.getMesa()+" Ticket: "+linea.getId_ticket()+" Linea: "+linea.getId_lin_ticket()+" Producto: "+linea.getName());
            }catch (Exception ex){

            }

            //Calculamos el numero de estados a subir o bajar
            pasos = nuevoEstado - estadoAntiguo;
            date = Calendar.getInstance().getTime();
            dateMilis = date.getTime();

            //Si subimos el estado o bajamos llamamos a un crono.
            if (pasos > 0) {
                //Si es un cambio más arriba
                Log.i(TAG, "cambiarEstadoLinea: pasos > 0");
                long tiempoUltimoEstado = Utils.getHoraUltimoEstado(linea);
                // Time since the line's last state change; every state crossed in one jump gets
                // this same value.
                diferencia = dateMilis - tiempoUltimoEstado;

                for (int j = estadoAntiguo; j < nuevoEstado; j++) {
                    Log.i(TAG, "cambiarEstadoLinea: j = " + String.valueOf(j));
                    // The state being left picks the timer: leaving -1 or 0 records preparation, 1
                    // records serving and 2 records served; any other j matches no case.
                    switch (j) {
                        case -1:
                        case 0:{
                            linea.setTiempoHoraLlegadaPreparacion(date);
                            linea.setTiempoPreparacion(diferencia);
                            break;
                        }
                        case 1:{
                            Log.i(TAG, "cambiarEstadoLinea: tiempo hora llegada servir: " + date.toString());
                            linea.setTiempoHoraLlegadaServir(date);
                            linea.setTiempoServir(diferencia);
                            break;
                        }
                        case 2:{
                            linea.setTiempoHoraLlegadaServido(date);
                            linea.setTiempoServido(diferencia);

                            break;
                        }
                    }
                }
                //Seteamos la nueva base
                linea.setBase(SystemClock.elapsedRealtime());
                //Reestablecemos las varables "de sonido de alarma".
                linea.setHaSonado(0);
                linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                Alarmas.addAlarm(context,linea);
            } else if (pasos < 0) {
                //Si es un cambio más abajo
                Log.i(TAG, "cambiarEstadoLinea: pasos < 0");
                long tiempoUltimoEstado = Utils.getHoraUltimoEstado(linea);
                diferencia = dateMilis - tiempoUltimoEstado;
                // Each state left backwards keeps diferencia as its backward chronometer value and
                // clears its arrival time and duration.
                for (int j = estadoAntiguo; j > nuevoEstado; j--) {
                    switch (j) {
                        case 2:
                            linea.setCronoServirAtras(diferencia);
                            linea.setTiempoHoraLlegadaServir(null);
                            linea.setTiempoServir(0);
                            break;
                        case 3:
                            linea.setCronoServidoAtras(diferencia);
                            linea.setTiempoHoraLlegadaServido(null);
                            linea.setTiempoServido(0);
                            break;
                        case 1:
                            linea.setCronoPreparacionAtras(diferencia);
                            linea.setTiempoHoraLlegadaPreparacion(null);
                            linea.setTiempoPreparacion(0);
                            break;
                    }
                }

                //Cogemos la base
                linea.setBase(getCrono(linea));
                // With the defaults, the thresholds are 4 × 60 × 1000 = 240000 ms and 10 × 60 ×
                // 1000 = 600000 ms; if alarms are off and the first threshold is passed, colour
                // and haSonado stay as they were.
                if (diferencia > (sp.getInt("primer_tiempo_ticket", 4))*60*1000) {
                    if (sp.getBoolean("activar_alarmas", false)) {
                        if (diferencia > (sp.getInt("segundo_tiempo_ticket", 10))*60*1000) {
                            //Aplicamos el color correspondiente segun el tiempo
                            linea.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                            linea.setHaSonado(3);
                        }else {
                            //Aplicamos el color correspondiente segun el tiempo
                            linea.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                            linea.setHaSonado(2);
                        }
                    }
                } else {
                    //Reestablecemos las varables "de sonido de alarma".
                    linea.setHaSonado(0);
                    linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                }
                // Called for every backward move, with the colour and alarm level set above.
                Alarmas.addAlarm(context,linea);
            }

        }
        return linea;
    }

    /**
     * Returns an elapsedRealtime-based base, so a chronometer started from it shows time since the
     * relevant moment; states other than 1, 2 and 3 get the current time.
     */
    private long getCrono(Linea l) {
        long nuevaBase = SystemClock.elapsedRealtime();
        switch (l.getEstadoAnterior()) {
            case 1:
                // Leaving preparation moves the base back by the preparation time stored by the
                // backward loop.
                nuevaBase = SystemClock.elapsedRealtime() - l.getCronoPreparacionAtras();
                break;
            case 2:
                try {
                    long hora_llegada = l.getHoraLlegadaDate().getTime();
                    // As a side effect, the line's preparation arrival time is rebuilt as its
                    // arrival time plus its preparation duration.
                    l.setTiempoHoraLlegadaPreparacion(new Date(hora_llegada + l.getTiempoPreparacion()));
                    long hora_inicio_servir = l.getTiempoHoraLlegadaPreparacion().getTime();
                    long tiempo_maximo = Calendar.getInstance().getTime().getTime();
                    long elapsedMillis = (hora_inicio_servir - hora_llegada);
                    System.out.println("TIEMPOS "+hora_llegada+" "+hora_inicio_servir+" "+elapsedMillis);
                    // Example: arrival at 12:00:00 with 5 minutes of preparation and a wall clock
                    // of 12:08:00 gives 180000 ms, so the base is elapsedRealtime minus 180000.
                    long sumaAntes = Calendar.getInstance().getTime().getTime()-l.getTiempoHoraLlegadaPreparacion().getTime();
                    nuevaBase = SystemClock.elapsedRealtime()-sumaAntes;
                    System.out.println("QUE TIEMPO HACE "+nuevaBase);
                    // A base outside 0 to 999999999 ms falls back to the current time.
                    if(nuevaBase > 999999999 || nuevaBase < 0){
                        nuevaBase = SystemClock.elapsedRealtime();
                    }
                    else{
                        nuevaBase = SystemClock.elapsedRealtime()-sumaAntes;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                //Quitamos el ticket de los tickets servidos al volver atras desde el estado 3.
                dbHelper.setTicketServido(l.getId_ticket(), false);
                // A backward served time above 999999999 ms falls back to the current time instead
                // of being subtracted.
                if (l.getCronoServidoAtras() > 999999999L) {
                    nuevaBase = SystemClock.elapsedRealtime();
                } else {
                    nuevaBase = SystemClock.elapsedRealtime() - l.getCronoServidoAtras();
                }
                break;
        }
        return nuevaBase;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The super call queues the intent for onHandleIntent; START_STICKY asks the system to
        // recreate the service after it is killed.
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the listening socket makes a blocked accept throw SocketException, which ends
        // the loop in onHandleIntent.
        if (server != null) {
            try {
                Log.i(TAG, "Socket Address: " + server.getLocalSocketAddress().toString());
                server.close();
                Log.i(TAG, "Server Socket Cerrado");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "onDestroy");
    }
}
