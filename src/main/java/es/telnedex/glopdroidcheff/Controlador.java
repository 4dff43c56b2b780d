/*
 * Keeps in static memory the tickets and ticket lines of the kitchen screen and fills them from
 * two local database tables, TB_TICKETS and TB_TICKETS_LIN. Each column is read as text and turned
 * into a Ticket or Linea field, with fallbacks for empty time and state columns. Incoming XML
 * strings go to a parser handler per data kind, and URL-encoded ticket XML is decoded and stripped
 * of some empty tags before parsing. cargarTickets and getLinea share the same line-mapping rules,
 * getDatosDe derives a cancelled copy of a line, and Ordenar sorts a line list on a background
 * thread.
 */
package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerArticulosTPV;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerEmpleados;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerGruposCocina;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerMesas;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerSalones;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerTicketsEnteros;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerZonasReparto;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Controlador {
    /**
     * Replaced by a new empty list at the start of every cargarTickets call, then filled in the
     * order given by its orderBy argument.
     */
    public static ArrayList<Ticket> Tickets;
    /**
     * Holds lines from their own query, not nested under tickets; a line belongs to a ticket only
     * through its id_ticket value.
     */
    public static ArrayList<Linea> Lineas;
    /**
     * The flags set to false and the two left uninitialised all start false, as static booleans
     * default to false; no method here changes them.
     */
    public static boolean TicketsOk = false, EmpleadosOk = false, MesasOk = false, SalonesOk = false, ArticulosOk = false, ZonasOk = false, GCOk = false, ZonasImp, ZonasImpArts;
    /**
     * Recreated as a fixed pool of five threads on every cargarTickets call.
     */
    static ExecutorService pool;
    private static final String LOGTAG = "CONTROLADOR";
    /**
     * In-memory counter behind getTicketNuevo; being static, it starts again at 0 whenever the
     * process starts.
     */
    private static int numTickets = 0;
    static boolean filtroAplicado = false, datosBorrados = false, disposicionCambiada=false;


    /**
     * Sends an intent with the extra TIPO set to 1 to the Alarmas service through startService.
     */
    public static void reiniciarAlarmas(Context c){
        Intent intent =new Intent(c,Alarmas.class);
        intent.putExtra("TIPO",1);
        c.startService(intent);
    }
    /**
     * The where, group-by and order-by arguments go straight into SQLiteDatabase.query, with
     * having always null, and null arguments mean no filter. Tickets and lines are queried
     * separately, so the caller must keep the two filters consistent for lines to match loaded
     * tickets.
     */
    static void cargarTickets(final Context context,
                              String whereClause,
                              String[] whereArgs,
                              String whereClauseLineas,
                              String[] whereArgsLineas,
                              String groupBy,
                              String groupByLineas,
                              String orderBy,
                              String orderByLineas){
        // The lists are replaced before the queries run, so if a query or a parse throws, the
        // lists stay empty or partly filled.
        Tickets = new ArrayList<>();
        Lineas = new ArrayList<>();
        pool = Executors.newFixedThreadPool(5);
        // Read once per call and used for the estado_directo default applied to each line.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // ROWID is requested so that setRowid can read SQLite's internal row id next to the
        // table's own ID.
        String[] columnasTickets = new String[]{
                "ROWID",
                "ID",
                "NUMERO",
                "NOMBRE",
                "ID_MESA",
                "ID_EMPLEADO",
                "SERVIDO",
                "ESTADO_SONADO",
                "HORA_LLEGADA",
                "COLOR",
                "COMENSALES",
                "COBRADO",
                "COD_DIRECCION",
                "FECHA_PREPARACION",
                "INSTALACION",
                "NOTAS",
                "DELIVERY",
                "RECOGER",
                "ALIAS",
                "WEB"
        };

        // Every name read with getColumnIndex below must be listed here; a missing one gives index
        // -1 and the cursor read fails.
        String[] columnasLineas = new String[]{
                "ID",
                "ALIAS",
                "ID_TICKET",
                "ID_ARTICULO",
                "ID_GRUPO_COCINA",
                "ID_EMPLEADO",
                "UNIDADES",
                "ESTADO_SONADO",
                "RECLAMADO",
                "ANULADA",
                "HORA_ANULADA",
                "HORA_LLEGADA",
                "COLOR_TICKET",
                "TIEMPO_PREPARACION",
                "TIEMPO_SERVIR",
                "TIEMPO_SERVIDO",
                "LINEA_MENU",
                "COLOR_MENU",
                "BASE",
                "ESTADO",
                "TIEMPO_LLEGADA",
                "TIEMPO_PREPARACION_DIFERENCIA",
                "TIEMPO_SERVIR_DIFERENCIA",
                "TIEMPO_SERVIDO_DIFERENCIA",
                "TIEMPO_RECLAMADO",
                "ORDEN"
        };
        //Tablas
        String TICKETS = "TB_TICKETS";
        String LINEAS_TICKET = "TB_TICKETS_LIN";

        //Recogemos los datos de la BD
        Cursor ticks = BaseDatos.getInstance(context).getReadableDatabase().query(TICKETS,columnasTickets,whereClause,whereArgs,groupBy,null,orderBy);
        Cursor lineas = BaseDatos.getInstance(context).getReadableDatabase().query(LINEAS_TICKET,columnasLineas,whereClauseLineas,whereArgsLineas,groupByLineas,null,orderByLineas);
        // The finally block closes both cursors even when a parse throws; the exception still
        // reaches the caller.
        try {

        // moveToFirst returns false on an empty result, leaving Tickets empty.
        if (ticks.moveToFirst()) {
            do {
                Ticket ticket = new Ticket();
                ticket.setRowid(ticks.getLong(ticks.getColumnIndex("ROWID")));
                ticket.setId(ticks.getInt(ticks.getColumnIndex("ID")));
                ticket.setNumTicket(ticks.getInt(ticks.getColumnIndex("NUMERO")));
                // ID_EMPLEADO and ID_MESA are the only nullable numeric ticket columns;
                // HORA_LLEGADA, ESTADO_SONADO and COD_DIRECCION must hold numeric text, because
                // parsing null or text throws NumberFormatException and aborts the load.
                if (ticks.getString(ticks.getColumnIndex("ID_EMPLEADO")) != null)
                    ticket.setIdCamarero(context, Integer.parseInt(ticks.getString(ticks.getColumnIndex("ID_EMPLEADO"))));
                ticket.setBase(Long.parseLong(ticks.getString(ticks.getColumnIndex("HORA_LLEGADA"))));
                ticket.setHaSonado(Integer.parseInt(ticks.getString(ticks.getColumnIndex("ESTADO_SONADO"))));
                if (ticks.getString(ticks.getColumnIndex("ID_MESA")) != null)
                    ticket.setMesa(context, Integer.parseInt(ticks.getString(ticks.getColumnIndex("ID_MESA"))));
                ticket.setNombre(ticks.getString(ticks.getColumnIndex("NOMBRE")));
                // Boolean.parseBoolean is true only for the text "true" in any case, so a stored
                // "1" here gives false.
                ticket.setServido(Boolean.parseBoolean(ticks.getString(ticks.getColumnIndex("SERVIDO"))));
                ticket.setCodDireccion(Integer.parseInt(ticks.getString(ticks.getColumnIndex("COD_DIRECCION"))));
                ticket.setFechaPreparacion(ticks.getString(ticks.getColumnIndex("FECHA_PREPARACION")));
                ticket.setInstalacion(ticks.getString(ticks.getColumnIndex("INSTALACION")));
                ticket.setNotas(ticks.getString(ticks.getColumnIndex("NOTAS")));
                // Unlike SERVIDO, these three flags are true only for the exact text "1"; a NULL
                // value makes equalsIgnoreCase throw NullPointerException.
                ticket.setDelivery(ticks.getString(ticks.getColumnIndex("DELIVERY")).equalsIgnoreCase("1"));
                ticket.setRecoger(ticks.getString(ticks.getColumnIndex("RECOGER")).equalsIgnoreCase("1"));
                ticket.setWeb(ticks.getString(ticks.getColumnIndex("WEB")).equalsIgnoreCase("1"));
                Tickets.add(ticket);
            } while (ticks.moveToNext());
        }

        if (lineas.moveToFirst()) {
            do {
                // The line is keyed by ID, while ID_TICKET ties it to its ticket.
                Linea linea = new Linea(Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID"))));
                linea.setId_ticket(Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID_TICKET"))));
                linea.setId_lin_ticket(Integer.parseInt(lineas.getString(lineas.getColumnIndex("LINEA_MENU"))));
                linea.setName(lineas.getString(lineas.getColumnIndex("ALIAS")));
                linea.setMenu(Integer.parseInt(lineas.getString(lineas.getColumnIndex("LINEA_MENU"))));
                // Same rule as SERVIDO: only "true" marks the line cancelled.
                linea.setAnulada(Boolean.parseBoolean(lineas.getString(lineas.getColumnIndex("ANULADA"))));
                // This base is provisional; the BASE column step further down always calls setBase
                // again and wins.
                linea.setBase(Long.parseLong(lineas.getString(lineas.getColumnIndex("HORA_LLEGADA"))));
                linea.setCantidad(Double.parseDouble(lineas.getString(lineas.getColumnIndex("UNIDADES"))));
                linea.setHaSonado(Integer.parseInt(lineas.getString(lineas.getColumnIndex("ESTADO_SONADO"))));
                if (lineas.getString(lineas.getColumnIndex("ID_EMPLEADO")) != null)
                    linea.setIdEmpleado(context, Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID_EMPLEADO"))));
                linea.setIdArticulo(Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID_ARTICULO"))));
                // Needs the article id set on the previous line; it costs one database lookup per
                // line.
                linea.setZonasImpresion(BaseDatos.getInstance(context).getIdZonaArticulo(linea.getIdArticulo()));
                // HORA_ANULADA is parsed only for cancelled lines, so it may be NULL on the
                // others.
                if (linea.isAnulada()) {
                    linea.setHoraAnulacion(Long.parseLong(lineas.getString(lineas.getColumnIndex("HORA_ANULADA"))));
                }
                linea.setHoraLlegada(lineas.getString(lineas.getColumnIndex("HORA_LLEGADA")));
                if (lineas.getString(lineas.getColumnIndex("ID_GRUPO_COCINA")) != null)
                    linea.setIdGrupoCocina(context, Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID_GRUPO_COCINA"))));
                linea.setHaSidoReclamado(Integer.parseInt(lineas.getString(lineas.getColumnIndex("RECLAMADO"))));
                // Provisional preparation time; the block on TIEMPO_PREPARACION below may replace
                // it, depending on the estado_directo setting.
                if (lineas.getString(lineas.getColumnIndex("TIEMPO_PREPARACION")) != null)
                    linea.setTiempoPreparacion(Long.parseLong(lineas.getString(lineas.getColumnIndex("TIEMPO_PREPARACION"))));
                //Tiempos
                String base_MH = lineas.getString(lineas.getColumnIndex("BASE"));
                String estado = lineas.getString(lineas.getColumnIndex("ESTADO"));
                String hora_llegada = lineas.getString(lineas.getColumnIndex("TIEMPO_LLEGADA"));
                String hora_preparacion = lineas.getString(lineas.getColumnIndex("TIEMPO_PREPARACION"));
                String hora_preparacion_d = lineas.getString(lineas.getColumnIndex("TIEMPO_PREPARACION_DIFERENCIA"));
                String hora_servir = lineas.getString(lineas.getColumnIndex("TIEMPO_SERVIR"));
                String hora_servir_diferencia = lineas.getString(lineas.getColumnIndex("TIEMPO_SERVIR_DIFERENCIA"));
                String hora_servido = lineas.getString(lineas.getColumnIndex("TIEMPO_SERVIDO"));
                String hora_servido_diferencia = lineas.getString(lineas.getColumnIndex("TIEMPO_SERVIDO_DIFERENCIA"));
                String hora_reclamado =lineas.getString(lineas.getColumnIndex("TIEMPO_RECLAMADO"));
                String color_menu = lineas.getString(lineas.getColumnIndex("COLOR_MENU"));
                // The preference holds a one-character prefix plus a number, and substring(1)
                // drops the prefix: the default "a0" gives 0 and "a2" gives 2. Any non-numeric
                // remainder throws.
                int estadoAplicadoDefecto = Integer.parseInt(settings.getString("estado_directo", "a0").substring(1));
                // An ESTADO that is NULL, empty or the literal text "null" falls back to the
                // preference: NULL with "a2" gives state 2, while a stored "3" gives 3.
                linea.setEstado(estado != null && !estado.equals("") && !estado.equals("null")?Integer.parseInt(estado):estadoAplicadoDefecto);
                // Without a usable BASE, the base becomes SystemClock.elapsedRealtime(),
                // milliseconds since device boot, and replaces the HORA_LLEGADA value set earlier.
                linea.setBase(base_MH != null  && !base_MH.equals("") && !base_MH.equals("null")? Long.parseLong(base_MH) : SystemClock.elapsedRealtime());
                // TIEMPO_LLEGADA is treated as epoch milliseconds; when absent, the arrival date
                // is left untouched.
                if (hora_llegada != null && !hora_llegada.equals("") && !hora_llegada.equals("null"))
                    linea.setHoraLlegadaDate(new Date(Long.parseLong(hora_llegada)));
                // A stored preparation time is applied only when the estado_directo number is
                // non-zero. Example: TIEMPO_PREPARACION "120000" with "a1" sets the start date
                // from 120000 ms and the time from the difference column, while with "a0" both
                // steps are skipped and the 120000 set above stays.
                if (hora_preparacion != null && !hora_preparacion.equalsIgnoreCase("") && !hora_preparacion.equalsIgnoreCase("null"))
                {
                    if (Integer.parseInt(settings.getString("estado_directo", "a0").substring(1)) != 0) {
                        linea.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(hora_preparacion)));
                        // When TIEMPO_PREPARACION has a value, TIEMPO_PREPARACION_DIFERENCIA must
                        // too, or parseLong throws.
                        linea.setTiempoPreparacion(Long.parseLong(hora_preparacion_d));
                    }
                } else
                {
                    // With no preparation time, preparation is taken to start at the arrival date,
                    // which may be null if TIEMPO_LLEGADA was absent, and lasts 0.
                    linea.setTiempoHoraLlegadaPreparacion(linea.getHoraLlegadaDate());
                    linea.setTiempoPreparacion(0);
                }
                // The serving time is applied whatever the preference, and its difference column
                // must then be numeric.
                if (hora_servir != null && !hora_servir.equalsIgnoreCase("") && !hora_servir.equalsIgnoreCase("null"))
                {
                    linea.setTiempoHoraLlegadaServir(new Date(Long.parseLong(hora_servir)));
                    linea.setTiempoServir(Long.parseLong(hora_servir_diferencia));
                }
                // Same pattern for the served time and its difference column.
                if (hora_servido != null && !hora_servido.equalsIgnoreCase("") && !hora_servido.equals("null"))
                {
                    linea.setTiempoHoraLlegadaServido(new Date(Long.parseLong(hora_servido)));
                    linea.setTiempoServido(Long.parseLong(hora_servido_diferencia));
                }
                // Kept as the raw text from the column, not parsed.
                if (hora_reclamado != null && !hora_reclamado.equals("") && !hora_reclamado.equals("null")) {
                    linea.setHoraReclamado(hora_reclamado);
                }
                if (color_menu != null && !color_menu.equals("") && !color_menu.equals("null")) {
                    linea.setColorMenu(Integer.parseInt(color_menu));
                }
                // Added only once fully mapped; a parse error stops the loop with earlier lines
                // already in Lineas.
                Lineas.add(linea);
            } while (lineas.moveToNext());
        }
        } finally {
            lineas.close();
            ticks.close();
        }
        // Reached only when both cursors were read without an exception.
        Log.i("CONTROLADOR", "Tickets cargados.");
    }

    /**
     * String.getBytes uses the platform default charset, UTF-8 on Android, so the XML should
     * declare or imply that encoding. Returns true on every path that does not throw.
     */
    public static boolean cargarSalones(Context c, String xml){
        XMLPullParserHandlerSalones salonesTPV = new XMLPullParserHandlerSalones(c);
        byte[] bytes = xml.getBytes();
        salonesTPV.parse(new ByteArrayInputStream(bytes));
        Log.i(LOGTAG,"Salones cargados");
        return true;
    }

    /**
     * Same flow as cargarSalones, using the delivery-zone handler.
     */
    public static boolean cargarZonasReparto(Context c, String xml){
        XMLPullParserHandlerZonasReparto zonasRepartoTPV = new XMLPullParserHandlerZonasReparto(c);
        byte[] bytes = xml.getBytes();
        zonasRepartoTPV.parse(new ByteArrayInputStream(bytes));
        Log.i(LOGTAG,"Zonas reparto cargadas");
        return true;
    }

    /**
     * Same flow, using the kitchen-group handler.
     */
    public static boolean cargarGruposCocina(Context c, String xml){
        XMLPullParserHandlerGruposCocina xmlPullParserHandlerGruposCocina = new XMLPullParserHandlerGruposCocina(c);
        byte[] bytes = xml.getBytes();
        xmlPullParserHandlerGruposCocina.parse(new ByteArrayInputStream(bytes));
        Log.i(LOGTAG,"Grupos de cocina cargados");
        return true;
    }

    /**
     * Same flow, using the employee handler.
     */
    public static boolean cargarEmpleados(Context c, String xml){
        XMLPullParserHandlerEmpleados xmlPullParserHandlerEmpleados = new XMLPullParserHandlerEmpleados(c);
        byte[] bytes = xml.getBytes();
        xmlPullParserHandlerEmpleados.parse(new ByteArrayInputStream(bytes));
        Log.i(LOGTAG,"Empleados cargados");
        return true;
    }

    /**
     * Decodes URL-encoded ticket XML, removes six fixed empty tags and parses the result, with a
     * flag that depends on es_mesa and the decoded text. Returns the handler's array as is.
     */
    public static Object[] LeerTicket(String cadena, boolean es_mesa){
        XMLPullParserHandlerTicketsEnteros lector = new XMLPullParserHandlerTicketsEnteros();
        try {
            // URLDecoder turns "%3C" into "<" and "+" into a space. If the exception is thrown,
            // its trace is printed and the undecoded string is used.
            cadena = URLDecoder.decode(cadena,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // replaceAll takes a regular expression, but these patterns have no special characters and
        // match literally. Only the exact self-closing forms are removed, so "<AI />" with a space
        // stays.
        String filtrada = cadena.replaceAll("<AI/>","");
        filtrada = filtrada.replaceAll("<TM/>","");
        filtrada = filtrada.replaceAll("<TD/>","");
        filtrada = filtrada.replaceAll("<TC/>","");
        filtrada = filtrada.replaceAll("<TX/>","");
        filtrada = filtrada.replaceAll("<TIS/>","").trim();
        byte[] bytes = filtrada.getBytes();
        // Logs the whole filtered XML at info level.
        Log.i("LECTOR_ENTEROS","parse: XML filtrado: " + filtrada);
        // The check is made on the decoded text before the empty tags are removed
        if ((cadena.contains("TIS") || cadena.contains("TI")) && es_mesa) {
            // Reached only when es_mesa is true and the decoded text contains "TI" anywhere, which
            // covers every text containing "TIS". The stripped bytes, not the decoded text, are
            // what get parsed.
            return lector.parse(new ByteArrayInputStream(bytes), true);
        } else{
            // Every call with es_mesa false ends here, whatever the text holds.
            return lector.parse(new ByteArrayInputStream(bytes), false);
        }
    }


    public static  void setFiltroAplicado(boolean estado)
    {
        filtroAplicado=estado;
    }
    public static void setDisposicionCambiada(boolean estado)
    {
        disposicionCambiada=estado;
    }

    /**
     * Pre-increments, so the first call returns 1 and the next 2; the count lives only in memory.
     */
    public static int getTicketNuevo() {
        numTickets++;
        return numTickets;
    }

    /**
     * Maps a single row of TB_TICKETS_LIN by ID with the same rules as cargarTickets, plus
     * COLOR_TICKET, and returns null when no row matches. Unlike the bulk load, ID_EMPLEADO and
     * ID_GRUPO_COCINA are parsed without a null check, so a NULL there throws.
     */
    public static Linea getLinea(Context context, int id_linea) {
        String[] columnasLineas = new String[]{
                "ID",
                "ALIAS",
                "ID_TICKET",
                "ID_ARTICULO",
                "ID_GRUPO_COCINA",
                "ID_EMPLEADO",
                "UNIDADES",
                "ESTADO_SONADO",
                "RECLAMADO",
                "ANULADA",
                "HORA_ANULADA",
                "HORA_LLEGADA",
                "TIEMPO_PREPARACION",
                "TIEMPO_SERVIR",
                "TIEMPO_SERVIDO",
                "LINEA_MENU",
                "COLOR_MENU",
                "BASE",
                "ESTADO",
                "TIEMPO_LLEGADA",
                "TIEMPO_PREPARACION_DIFERENCIA",
                "TIEMPO_SERVIR_DIFERENCIA",
                "TIEMPO_SERVIDO_DIFERENCIA",
                "TIEMPO_RECLAMADO",
                "ORDEN",
                "COLOR_TICKET"
        };
        // The id is passed as a bound argument to "ID=?", never joined into the SQL text.
        Cursor lineas =  BaseDatos.getInstance(context).getReadableDatabase().query("TB_TICKETS_LIN",columnasLineas,"ID=?",new String[]{String.valueOf(id_linea)},null,null,null);

        // Only the first matching row is used.
        if (lineas.moveToFirst()) {
                Linea linea = new Linea(Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID"))));
                linea.setId_ticket(Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID_TICKET"))));
                linea.setId_lin_ticket(Integer.parseInt(lineas.getString(lineas.getColumnIndex("LINEA_MENU"))));
                linea.setName(lineas.getString(lineas.getColumnIndex("ALIAS")));
                linea.setMenu(Integer.parseInt(lineas.getString(lineas.getColumnIndex("LINEA_MENU"))));
                linea.setAnulada(Boolean.parseBoolean(lineas.getString(lineas.getColumnIndex("ANULADA"))));
                linea.setBase(Long.parseLong(lineas.getString(lineas.getColumnIndex("HORA_LLEGADA"))));
                linea.setCantidad(Double.parseDouble(lineas.getString(lineas.getColumnIndex("UNIDADES"))));
                linea.setHaSonado(Integer.parseInt(lineas.getString(lineas.getColumnIndex("ESTADO_SONADO"))));
                linea.setIdEmpleado(context,Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID_EMPLEADO"))));
                // COLOR_TICKET is requested and set only here, not in cargarTickets.
                linea.setColorTicket(Integer.parseInt(lineas.getString(lineas.getColumnIndex("COLOR_TICKET"))));
                linea.setIdArticulo(Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID_ARTICULO"))));
                linea.setZonasImpresion(BaseDatos.getInstance(context).getIdZonaArticulo(linea.getIdArticulo()));
                if (linea.isAnulada()) {
                    linea.setHoraAnulacion(Long.parseLong(lineas.getString(lineas.getColumnIndex("HORA_ANULADA"))));
                }
                linea.setHoraLlegada(lineas.getString(lineas.getColumnIndex("HORA_LLEGADA")));
                linea.setIdGrupoCocina(context,Integer.parseInt(lineas.getString(lineas.getColumnIndex("ID_GRUPO_COCINA"))));
                linea.setHaSidoReclamado(Integer.parseInt(lineas.getString(lineas.getColumnIndex("RECLAMADO"))));
                if (lineas.getString(lineas.getColumnIndex("TIEMPO_PREPARACION")) != null)
                    linea.setTiempoPreparacion(Long.parseLong(lineas.getString(lineas.getColumnIndex("TIEMPO_PREPARACION"))));
                //Tiempos
                String base_MH = lineas.getString(lineas.getColumnIndex("BASE"));
                String estado = lineas.getString(lineas.getColumnIndex("ESTADO"));
                String hora_llegada = lineas.getString(lineas.getColumnIndex("TIEMPO_LLEGADA"));
                String hora_preparacion = lineas.getString(lineas.getColumnIndex("TIEMPO_PREPARACION"));
                String hora_preparacion_d = lineas.getString(lineas.getColumnIndex("TIEMPO_PREPARACION_DIFERENCIA"));
                String hora_servir = lineas.getString(lineas.getColumnIndex("TIEMPO_SERVIR"));
                String hora_servir_diferencia = lineas.getString(lineas.getColumnIndex("TIEMPO_SERVIR_DIFERENCIA"));
                String hora_servido = lineas.getString(lineas.getColumnIndex("TIEMPO_SERVIDO"));
                String hora_servido_diferencia = lineas.getString(lineas.getColumnIndex("TIEMPO_SERVIDO_DIFERENCIA"));
                String hora_reclamado =lineas.getString(lineas.getColumnIndex("TIEMPO_RECLAMADO"));
                String color_menu = lineas.getString(lineas.getColumnIndex("COLOR_MENU"));
                // Read on every call; the same "a0" default and substring(1) rule decide the
                // fallback state.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                int estadoAplicadoDefecto = Integer.parseInt(settings.getString("estado_directo", "a0").substring(1));
                linea.setEstado(estado != null && !estado.equals("") && !estado.equals("null")?Integer.parseInt(estado):estadoAplicadoDefecto);
                linea.setBase(base_MH != null  && !base_MH.equals("") && !base_MH.equals("null")? Long.parseLong(base_MH) : SystemClock.elapsedRealtime());
                if (hora_llegada != null && !hora_llegada.equals("") && !hora_llegada.equals("null"))
                    linea.setHoraLlegadaDate(new Date(Long.parseLong(hora_llegada)));
                if (hora_preparacion != null && !hora_preparacion.equalsIgnoreCase("") && !hora_preparacion.equalsIgnoreCase("null"))
                {
                    // As in cargarTickets, a stored preparation time applies only when the
                    // estado_directo number is non-zero.
                    if (Integer.parseInt(settings.getString("estado_directo", "a0").substring(1)) != 0) {
                        linea.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(hora_preparacion)));
                        linea.setTiempoPreparacion(Long.parseLong(hora_preparacion_d));
                    }
                } else
                {
                    linea.setTiempoHoraLlegadaPreparacion(linea.getHoraLlegadaDate());
                    linea.setTiempoPreparacion(0);
                }
                if (hora_servir != null && !hora_servir.equalsIgnoreCase("") && !hora_servir.equalsIgnoreCase("null"))
                {
                    linea.setTiempoHoraLlegadaServir(new Date(Long.parseLong(hora_servir)));
                    linea.setTiempoServir(Long.parseLong(hora_servir_diferencia));
                }
                if (hora_servido != null && !hora_servido.equalsIgnoreCase("") && !hora_servido.equals("null"))
                {
                    linea.setTiempoHoraLlegadaServido(new Date(Long.parseLong(hora_servido)));
                    linea.setTiempoServido(Long.parseLong(hora_servido_diferencia));
                }
                if (hora_reclamado != null && !hora_reclamado.equals("") && !hora_reclamado.equals("null")) {
                    linea.setHoraReclamado(hora_reclamado);
                }
                if (color_menu != null && !color_menu.equals("") && !color_menu.equals("null")) {
                    linea.setColorMenu(Integer.parseInt(color_menu));
                }
                // Closed before returning on the found path; the empty path closes it further
                // down.
                lineas.close();
                return linea;
        }
        lineas.close();
        return null;
    }
    /**
     * Builds a new Linea from an existing one, marked cancelled with quantity 1.0 and carrying its
     * state, times, group, article and items. Served-time, reclaim, menu colour and ticket colour
     * fields are not carried over.
     */
    public static Linea getDatosDe(Context Context, Linea lin)
    {
        // The new line's id comes from the source's id_lin_ticket, not from the source's own id.
        Linea lin2 = new Linea(lin.getId_lin_ticket());
        lin2.setCantidad(1.0);
        lin2.setAnulada(true);
        lin2.setIdEmpleado(Context,lin.getIdEmpleado());
        lin2.setBase(lin.getBase());
        lin2.setEstado(lin.getEstado());
        lin2.setEstadoAnterior(lin.getEstadoAnterior());
        lin2.setEstadoLinea(lin.getEstadoLinea());
        lin2.setGrupoCocina(lin.getGrupoCocina());
        lin2.setHaSonado(lin.getHaSonado());
        lin2.setHora_Servida(lin.getHora_Servida());
        lin2.setIdGrupoCocina(Context,lin.getIdGrupoCocina());
        lin2.setIdArticulo(lin.getIdArticulo());
        // Print zones are looked up again from the article id, so setIdArticulo must come first.
        lin2.setZonasImpresion(BaseDatos.getInstance(Context).getIdZonaArticulo(lin2.getIdArticulo()));
        lin2.setHora_Servida(lin.getHora_Servida());
        lin2.setHoraLlegadaDate(lin.getHoraLlegadaDate());
        lin2.setId_ticket(lin.getId_ticket());
        lin2.setItems(lin.getItems());
        // A null item list is replaced by an empty one, so callers can iterate it.
        if (lin2.getItems() == null) {
            lin2.setItems(new ArrayList<>());
        }
        lin2.setTiempoServir(lin.getTiempoServir());
        lin2.setTiempoPreparacion(lin.getTiempoPreparacion());
        lin2.setTiempoHoraLlegadaServir(lin.getTiempoHoraLlegadaServir());
        lin2.setTiempoHoraLlegadaPreparacion(lin.getTiempoHoraLlegadaPreparacion());
        lin2.setSeleccionado(lin.isSeleccionado());
        lin2.setOrden(lin.getOrden());
        lin2.setName(lin.getName());
        return lin2;
    }
    /**
     * Same flow as cargarSalones, using the table handler.
     */
    public static boolean cargarMesas(Context c, String xml){
        XMLPullParserHandlerMesas salonesTPV = new XMLPullParserHandlerMesas(c);
        byte[] bytes = xml.getBytes();
        salonesTPV.parse(new ByteArrayInputStream(bytes));
        Log.i(LOGTAG,"Mesas cargadas");
        return  true;
    }

    /**
     * Takes the XML first and the Context second, the reverse of the other loaders. The raw XML is
     * logged before any change.
     */
    public static boolean cargarArticulos(String xml, Context context) {
        XMLPullParserHandlerArticulosTPV xmlPullParserHandlerArticulosTPV = new XMLPullParserHandlerArticulosTPV(context);
        Log.i(LOGTAG,"Cargando articulos: "+xml);
        // Every apostrophe becomes a space before parsing, so a name such as "D'Or" arrives as "D
        // Or".
        xml = xml.replaceAll("'"," ").trim();
        byte[] bytes = xml.getBytes();
        xmlPullParserHandlerArticulosTPV.parse(new ByteArrayInputStream(bytes));
        Log.i(LOGTAG,"Articulos cargados");
        return true;
    }
    /**
     * Sorts a line list in place with OrganizadorLineas. Constructing one already starts the sort,
     * because the constructor calls call(); submitting it to an executor as well would start a
     * second sort.
     */
    public static class Ordenar implements Callable<Integer>{
        Context context;
        private ArrayList<Linea> lineas;
        public Ordenar(Context context, ArrayList<Linea> lineas){
            this.context=context;
            this.lineas = lineas;
            // Starts the background sort at construction time.
            this.call();
        }

        @Override
        public Integer call(){
            // Each call starts a new thread that sorts the list passed in; the caller's thread
            // goes on at once and can see the list mid-sort.
            Thread hilo = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // ArrayList's sort throws ConcurrentModificationException if the list
                        // changes during the sort; that case and an out-of-range index are logged,
                        // not rethrown.
                        Collections.sort(lineas,new OrganizadorLineas(context));
                    }catch (ArrayIndexOutOfBoundsException e){
                        Log.e(LOGTAG,"Indice fuera de rango: "+e.getLocalizedMessage());
                    }catch (ConcurrentModificationException e)
                    {
                        Log.e(LOGTAG,context.getString(R.string.mod_concur));
                    }
                }
            });
            hilo.start();
            // Returns 1 at once, before the sort has finished and whether or not it succeeds.
            return 1;
        }

    }
}
