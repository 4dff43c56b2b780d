/*
 * Maps rows of TB_TICKETS and TB_TICKETS_LIN, read through the BaseDatos singleton, into Ticket
 * and Linea objects, and runs the lookups and updates around them: tables, salons, employees,
 * print zones, voiding, claiming and payment. Loader methods clear and refill the shared Tickets
 * and Lineas lists, which getTickets and getLineas hand out directly, so each load replaces what
 * an earlier caller was holding. cargarTicketsBasadosEnLineas and cargarLineasOtrasZonas build on
 * whatever Lineas holds, so a line load has to come first. Default shared preferences steer ticket
 * order and a line's default state, and the static context set by the constructor serves the
 * static helpers.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.OrganizadorLineas;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DataBaseHelper {
    private static final String TAG = "DATABASEHELPER";
    /**
     * Projection for the TB_TICKETS query in cargarTicketsLineas. Every name here is later looked
     * up with getColumnIndex, so dropping one from the array makes its getString call throw,
     * except for ALIAS and NUM_ECOM, whose errors are swallowed. getTicketConId and
     * getTicketIDTicket use their own copy that also selects ROWID.
     */
    private final String[] CAMPOS_TICKET = {"ID", "NUMERO", "NOMBRE",
            "ID_MESA", "ID_EMPLEADO", "SERVIDO",
            "ESTADO_SONADO", "HORA_LLEGADA", "COLOR",
            "COMENSALES", "COBRADO", "COD_DIRECCION",
            "FECHA_PREPARACION", "INSTALACION", "NOTAS",
            "DELIVERY", "RECOGER", "ALIAS", "NUM_ECOM", "WEB"};
    /**
     * Projection for TB_TICKETS_LIN used by cargarTicketsLineas and the five-argument
     * cargarLineas. The three-argument cargarLineas and cargarLineasServidasAnuladas select
     * TB_TICKETS_LIN.* instead, so a column added to the table reaches those two without any
     * change here.
     */
    private final String[] CAMPOS_LINEA = {"ID", "ALIAS", "ID_TICKET", "ID_ARTICULO", "ID_GRUPO_COCINA", "ID_EMPLEADO",
            "UNIDADES", "ESTADO_SONADO", "RECLAMADO", "ANULADA", "HORA_ANULADA", "HORA_LLEGADA",
            "TIEMPO_PREPARACION", "TIEMPO_SERVIR", "TIEMPO_SERVIDO", "LINEA_MENU", "COLOR_MENU",
            "BASE", "ESTADO", "ESTADO_ANTERIOR", "TIEMPO_LLEGADA", "TIEMPO_PREPARACION_DIFERENCIA",
            "TIEMPO_SERVIR_DIFERENCIA", "TIEMPO_SERVIDO_DIFERENCIA", "TIEMPO_RECLAMADO", "ORDEN", "COLOR_TICKET"};
    private Context context;
    /**
     * Shared result list refilled by cargarTicketsLineas, cargaTicketsServidos and cargarTickets.
     * Each of them clears it first, and getTickets returns this same instance rather than a copy.
     */
    private ArrayList<Ticket> Tickets = new ArrayList<>();
    /**
     * Shared line list refilled by cargarTicketsLineas, cargarLineasServidasAnuladas and both
     * cargarLineas overloads. cargarTicketsBasadosEnLineas reads ticket ids from it, and
     * cargarLineasOtrasZonas overwrites it as a side effect.
     */
    private ArrayList<Linea> Lineas = new ArrayList<>();
    /**
     * Cursors kept as fields but used only inside a single loader call. Each loader closes them in
     * its finally block, so their state between calls means nothing.
     */
    private Cursor cursorTickets, cursorLineas;
    /**
     * Static copy of the most recently passed context. getIdNuevaSalon, getIdSalonPorIdZona and
     * existeTicketBoolean open the database through it, as do crearMesaFicticia's insert and
     * getIdSalonRecoger. All of these therefore depend on some DataBaseHelper having been
     * constructed first.
     */
    private static Context contextStatic;

    /**
     * Stores the context twice: on the instance for most queries, and in the static field, where a
     * newer instance overwrites the value that every instance's static-context calls see.
     */
    public DataBaseHelper(Context context) {
        this.context = context;
        this.contextStatic = context;
    }

    /**
     * Replaces Tickets and Lineas using two independent queries built from the caller's clauses.
     * The varargs having list fills each query's HAVING in order: none gives neither, one gives
     * only the ticket query, and two give tickets then lines; three or more leave both null.
     * Tickets and lines are not matched to each other here, so the two filters have to agree for
     * the lists to describe the same tickets.
     */
    public void cargarTicketsLineas(String whereEmpresa, String[] selectionArgsEmpresa, String selectionLinea, String[] selectionArgsLinea, String groupByTickets, String groupByLineas, String orderByTickets, String orderByLineas, String... having) {
        Lineas.clear();
        Tickets.clear();

        String having1 = null, having2 = null;
        if (having.length == 1) {
            having1 = having[0];
        } else if (having.length == 2) {
            having1 = having[0];
            having2 = having[1];
        }

        // Both cursors are opened before the try, so the finally block closes them once parsing
        // begins. groupBy and orderBy are passed straight through, with no limit on either query.
        cursorTickets = BaseDatos.getInstance(context).getReadableDatabase().query("TB_TICKETS", CAMPOS_TICKET, whereEmpresa, selectionArgsEmpresa, groupByTickets, having1, orderByTickets);
        cursorLineas = BaseDatos.getInstance(context).getReadableDatabase().query("TB_TICKETS_LIN", CAMPOS_LINEA, selectionLinea, selectionArgsLinea, groupByLineas, having2, orderByLineas, null);

        try {
        if (cursorTickets.moveToFirst()) {
            do {
                Ticket t = new Ticket();
                // ID, NUMERO, HORA_LLEGADA, ESTADO_SONADO, COMENSALES and COD_DIRECCION go through
                // parseInt or parseLong unchecked. A NULL or non-numeric value throws and aborts
                // the whole load, after the finally block has closed both cursors.
                t.setId(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ID"))));
                t.setNumTicket(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("NUMERO"))));
                // ID_EMPLEADO and ID_MESA are optional. A NULL skips setIdCamarero or setMesa and
                // leaves the Ticket's default in place.
                if (cursorTickets.getString(cursorTickets.getColumnIndex("ID_EMPLEADO")) != null)
                    t.setIdCamarero(context, Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ID_EMPLEADO"))));
                t.setBase(Long.parseLong(cursorTickets.getString(cursorTickets.getColumnIndex("HORA_LLEGADA"))));
                t.setHaSonado(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ESTADO_SONADO"))));
                // A stored "1" or "true" reads as paid, as in getTicketConId and cargarTickets.
                String cobrado = cursorTickets.getString(cursorTickets.getColumnIndex("COBRADO"));
                t.setCobrado("1".equals(cobrado) || Boolean.parseBoolean(cobrado));

                if (cursorTickets.getString(cursorTickets.getColumnIndex("ID_MESA")) != null)
                    t.setMesa(context, (Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ID_MESA")))));
                t.setComensales(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("COMENSALES"))));
                t.setNombre(cursorTickets.getString(cursorTickets.getColumnIndex("NOMBRE")));

                // ALIAS and NUM_ECOM are read inside try blocks with empty catches, so any
                // exception there leaves the field unset and the ticket still loads.
                try {
                    t.setAlias(cursorTickets.getString(cursorTickets.getColumnIndex("ALIAS")));
                } catch (Exception e) {

                }
                try {
                    t.setNum_ecom(cursorTickets.getString(cursorTickets.getColumnIndex("NUM_ECOM")));
                } catch (Exception e) {

                }
                // Boolean.parseBoolean accepts only the text true, in any case, so a SERVIDO
                // stored as 1 reads as not served. setTicketServido writes 'true' or 'false',
                // which this matches.
                t.setServido(Boolean.parseBoolean(cursorTickets.getString(cursorTickets.getColumnIndex("SERVIDO"))));
                t.setCodDireccion(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("COD_DIRECCION"))));
                t.setFechaPreparacion(cursorTickets.getString(cursorTickets.getColumnIndex("FECHA_PREPARACION")));
                t.setInstalacion(cursorTickets.getString(cursorTickets.getColumnIndex("INSTALACION")));
                t.setNotas(cursorTickets.getString(cursorTickets.getColumnIndex("NOTAS")));
                // DELIVERY, RECOGER and WEB use the opposite convention: only the text 1 counts as
                // true, and a NULL value throws NullPointerException from equalsIgnoreCase.
                t.setDelivery(cursorTickets.getString(cursorTickets.getColumnIndex("DELIVERY")).equalsIgnoreCase("1"));
                t.setRecoger(cursorTickets.getString(cursorTickets.getColumnIndex("RECOGER")).equalsIgnoreCase("1"));
                t.setWeb(cursorTickets.getString(cursorTickets.getColumnIndex("WEB")).equalsIgnoreCase("1"));

                // With ordenacion_llegada_ticket false or unset, tickets keep the query order.
                // When it is true, each ticket is inserted at index 0, which reverses that order,
                // so rows A, B, C end up as C, B, A.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                if (!sp.getBoolean("ordenacion_llegada_ticket", false)) {
                    Tickets.add(t);
                } else {
                    Tickets.add(0, t);
                }
            } while (cursorTickets.moveToNext());
        }
        // Lines load only after every ticket row has parsed. A failure in the ticket loop
        // therefore leaves Lineas empty from the clear at the start.
        if (cursorLineas.moveToFirst()) {
            do {
                Linea l = new Linea(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID"))));
                l.setId_ticket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_TICKET"))));
                // LINEA_MENU is stored through setId_lin_ticket. Unlike the other line loaders,
                // this one does not also pass it to setMenu.
                l.setId_lin_ticket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("LINEA_MENU"))));
                l.setName(cursorLineas.getString(cursorLineas.getColumnIndex("ALIAS")));
                l.setEstadoAnterior(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO_ANTERIOR"))));
                l.setAnulada(Boolean.parseBoolean(cursorLineas.getString(cursorLineas.getColumnIndex("ANULADA"))));
                // This base taken from HORA_LLEGADA is provisional. setBase is called again
                // further down with BASE, or with the current elapsedRealtime when BASE is empty.
                l.setBase(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_LLEGADA"))));
                l.setCantidad(Double.parseDouble(cursorLineas.getString(cursorLineas.getColumnIndex("UNIDADES"))));
                l.setHaSonado(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO_SONADO"))));
                l.setColorTicket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("COLOR_TICKET"))));
                if (cursorLineas.getString(cursorLineas.getColumnIndex("ID_EMPLEADO")) != null)
                    l.setIdEmpleado(context, Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_EMPLEADO"))));
                l.setIdArticulo(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_ARTICULO"))));
                // Each line triggers its own zone lookup through BaseDatos, so load time grows
                // with the number of lines.
                l.setZonasImpresion(BaseDatos.getInstance(context).getIdZonaArticulo(l.getIdArticulo()));

                // HORA_ANULADA is parsed only for lines whose ANULADA text is true, so a line that
                // is not voided may hold NULL there.
                if (l.isAnulada()) {
                    l.setHoraAnulacion(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_ANULADA"))));
                }
                l.setHoraLlegada(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_LLEGADA")));

                // A NULL ID_GRUPO_COCINA makes parseInt throw, and this catch swallows it, leaving
                // the group unset. cargarLineasServidasAnuladas handles the same case by setting
                // -1 explicitly.
                try {
                    l.setIdGrupoCocina(context, Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_GRUPO_COCINA"))));
                } catch (Exception e) {

                }

                l.setHaSidoReclamado(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("RECLAMADO"))));

                // TIEMPO_PREPARACION is handled twice. This sets it directly, and the block below
                // may replace it with the preparation difference or reset it to 0.
                if (cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION")) != null) {
                    l.setTiempoPreparacion(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION"))));
                }

                // Raw strings are gathered first so that each optional column can be tested for
                // NULL, an empty string or the literal text null before it is parsed.
                String base = cursorLineas.getString(cursorLineas.getColumnIndex("BASE"));
                String estado = cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO"));
                String tiempoLlegada = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_LLEGADA"));
                String tiempoPreparacion = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION"));
                String tiempoPreparacionDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION_DIFERENCIA"));
                String tiempoServir = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIR"));
                String tiempoServirDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIR_DIFERENCIA"));
                String tiempoServido = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIDO"));
                String tiempoServidoDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIDO_DIFERENCIA"));
                String tiempoReclamado = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_RECLAMADO"));
                String colorMenu = cursorLineas.getString(cursorLineas.getColumnIndex("COLOR_MENU"));

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // estado_directo is stored as a string whose first character is dropped and the
                // rest parsed. A stored a2 yields 2 and the default a0 yields 0. A one-character
                // value throws NumberFormatException on the empty remainder.
                int estadoDirecto = Integer.parseInt(preferences.getString("estado_directo", "a0").substring(1));

                // An ESTADO that is NULL, empty or the text null falls back to estadoDirecto, so
                // lines without a stored state take the configured one.
                l.setEstado(estado != null && !(estado.equals("") || estado.equals("null")) ?
                        Integer.parseInt(estado) : estadoDirecto);
                // elapsedRealtime counts milliseconds since boot, so a line without BASE gets a
                // base equal to the moment it was loaded.
                l.setBase(base != null && !(base.equals("") || base.equals("null")) ?
                        Long.parseLong(base) : SystemClock.elapsedRealtime());
                // TIEMPO_LLEGADA holds epoch milliseconds. When it is absent, the arrival Date is
                // not set here.
                if (tiempoLlegada != null && !(tiempoLlegada.equals("") || tiempoLlegada.equals("null"))) {
                    l.setHoraLlegadaDate(new Date(Long.parseLong(tiempoLlegada)));
                }
                // There are three outcomes. A present TIEMPO_PREPARACION with a non-zero
                // estado_directo takes both the timestamp and TIEMPO_PREPARACION_DIFERENCIA. A
                // present value with estado_directo 0 keeps the raw value set a few lines above.
                // An absent value copies the arrival date and sets the time to 0.
                if (!(tiempoPreparacion == null || tiempoPreparacion.equalsIgnoreCase("") || tiempoPreparacion.equalsIgnoreCase("null"))) {
                    if (Integer.parseInt(preferences.getString("estado_directo", "a0").substring(1)) != 0) {
                        l.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(tiempoPreparacion)));
                        l.setTiempoPreparacion(Long.parseLong(tiempoPreparacionDiferencia));
                    }
                } else {
                    // The arrival Date copied here is the one set from TIEMPO_LLEGADA just above,
                    // so that assignment has to stay before this block.
                    l.setTiempoHoraLlegadaPreparacion(l.getHoraLlegadaDate());
                    l.setTiempoPreparacion(0L);
                }
                // The serve and served times follow the same pattern, but the matching _DIFERENCIA
                // column is parsed unchecked. A present timestamp with a NULL difference therefore
                // throws.
                if (!(tiempoServir == null || tiempoServir.equalsIgnoreCase("") || tiempoServir.equalsIgnoreCase("null"))) {
                    l.setTiempoHoraLlegadaServir(new Date(Long.parseLong(tiempoServir)));
                    l.setTiempoServir(Long.parseLong(tiempoServirDiferencia));
                }
                if (!(tiempoServido == null || tiempoServido.equalsIgnoreCase("") || tiempoServido.equals("null"))) {
                    l.setTiempoHoraLlegadaServido(new Date(Long.parseLong(tiempoServido)));
                    l.setTiempoServido(Long.parseLong(tiempoServidoDiferencia));
                }
                // TIEMPO_RECLAMADO is handed over as its raw string. reclamarLineas stores it as
                // epoch milliseconds.
                if (!(tiempoReclamado == null || tiempoReclamado.equals("") || tiempoReclamado.equals("null")))
                    l.setHoraReclamado(tiempoReclamado);
                // COLOR_MENU is applied only when present; otherwise the Linea keeps its own
                // default.
                if (!(colorMenu == null || colorMenu.equals("") || colorMenu.equals("null"))) {
                    l.setColorMenu(Integer.parseInt(colorMenu));
                }

                Lineas.add(l);
            } while (cursorLineas.moveToNext());

            // new Handler() binds to the calling thread's Looper. Whenever at least one line
            // loads, this method must run on a thread that has a Looper, or the constructor throws
            // RuntimeException.
            Handler handler = new Handler();

            cursorLineas.registerContentObserver(new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                }
            });
        }
        } finally {
            // The finally block closes both cursors on success or failure; exceptions from parsing
            // still propagate to the caller.
            cursorLineas.close();
            cursorTickets.close();
        }
    }

    /**
     * Loads into Lineas every distinct line joined to its ticket, with the caller's where fragment
     * and order clause appended as raw SQL. where must be empty or start with AND, since it
     * follows WHERE 1=1, and selectionArgs bind to its placeholders, e.g. where AND
     * TB_TICKETS_LIN.ANULADA = ? with args {true}. orden is pasted after it, so it must be empty
     * or a full ORDER BY clause.
     */
    public void cargarLineasServidasAnuladas(String where, String[] selectionArgs, String orden) {

        try {
            String sql = "SELECT * from tb_mesas ";
            cursorLineas = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "cargarLineas: Error: " + e.getMessage());
        }

        try {
            if (cursorLineas.moveToFirst()) {
                do {
                    cursorLineas.getString(cursorLineas.getColumnIndex("ID"));
                    cursorLineas.getString(cursorLineas.getColumnIndex("ID_SALON"));
                    cursorLineas.getString(cursorLineas.getColumnIndex("NUMERO"));
                    Log.d(TAG, "cargarLineas: ");
                } while (cursorLineas.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "cargarLineas: Error:" + e.getMessage());
        }
        // The first cursor is closed and the field set to null before the main query reuses
        // cursorLineas. Lineas is cleared only at this point, so until then it still holds the
        // previous load.
        if (cursorLineas != null) cursorLineas.close();
        cursorLineas = null;
        Lineas.clear();
        try {
            // DISTINCT TB_TICKETS_LIN.* collapses the duplicates that the zone join produces when
            // an article belongs to several print zones. The group join is LEFT here, so lines
            // with no matching group still appear, unlike in the three-argument cargarLineas.
            // TB_MESAS is joined so that the where fragment can filter on tables.
            String sql = "SELECT distinct TB_TICKETS_LIN.* FROM TB_TICKETS_LIN " +
                    "INNER JOIN TB_TICKETS ON TB_TICKETS.ID = TB_TICKETS_LIN.ID_TICKET " +
                    "LEFT JOIN TB_GRUPOS_COCINA ON TB_GRUPOS_COCINA.ID = TB_TICKETS_LIN.ID_GRUPO_COCINA " +
                    "LEFT JOIN TB_ZONAS_IMPRESION_ARTICULOS ON TB_TICKETS_LIN.ID_ARTICULO = TB_ZONAS_IMPRESION_ARTICULOS.ID_ARTICULO " +
                    "LEFT JOIN TB_MESAS ON TB_MESAS.ID = TB_TICKETS.ID_MESA WHERE 1=1 " + where + " " + orden;

            cursorLineas = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(sql, selectionArgs);

            Log.d(TAG, "cargarLineas: sql completa para cargar los tickets: " + "SELECT distinct TB_TICKETS_LIN.* FROM TB_TICKETS_LIN " +
                    "INNER JOIN TB_TICKETS ON TB_TICKETS.ROWID = TB_TICKETS_LIN.ID_TICKET " +
                    "INNER JOIN TB_GRUPOS_COCINA ON TB_GRUPOS_COCINA.ID = TB_TICKETS_LIN.ID_GRUPO_COCINA " +
                    "LEFT JOIN TB_ZONAS_IMPRESION_ARTICULOS ON TB_TICKETS_LIN.ID_ARTICULO = TB_ZONAS_IMPRESION_ARTICULOS.ID_ARTICULO " +
                    "LEFT JOIN TB_MESAS ON TB_MESAS.ID = TB_TICKETS.ID_MESA WHERE 1=1 " + where);

            if (cursorLineas.moveToFirst()) {
                do {
                    // Row parsing matches cargarTicketsLineas, except that LINEA_MENU also feeds
                    // setMenu and a NULL group is mapped to -1 below.
                    Linea l = new Linea(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID"))));
                    l.setId_ticket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_TICKET"))));
                    l.setId_lin_ticket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("LINEA_MENU"))));
                    l.setName(cursorLineas.getString(cursorLineas.getColumnIndex("ALIAS")));
                    l.setMenu(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("LINEA_MENU"))));
                    l.setAnulada(Boolean.parseBoolean(cursorLineas.getString(cursorLineas.getColumnIndex("ANULADA"))));
                    l.setBase(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_LLEGADA"))));
                    l.setCantidad(Double.parseDouble(cursorLineas.getString(cursorLineas.getColumnIndex("UNIDADES"))));
                    l.setHaSonado(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO_SONADO"))));
                    l.setColorTicket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("COLOR_TICKET"))));
                    l.setEstadoAnterior(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO_ANTERIOR"))));
                    if (cursorLineas.getString(cursorLineas.getColumnIndex("ID_EMPLEADO")) != null)
                        l.setIdEmpleado(context, Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_EMPLEADO"))));
                    l.setIdArticulo(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_ARTICULO"))));

                    l.setZonasImpresion(BaseDatos.getInstance(context).getIdZonaArticulo(l.getIdArticulo()));

                    if (l.isAnulada()) {
                        l.setHoraAnulacion(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_ANULADA"))));
                    }
                    l.setHoraLlegada(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_LLEGADA")));
                    // Because of the LEFT JOIN, a line can have a NULL ID_GRUPO_COCINA. It is
                    // stored as -1 instead of throwing or being skipped.
                    if (cursorLineas.getString(cursorLineas.getColumnIndex("ID_GRUPO_COCINA")) != null) {
                        l.setIdGrupoCocina(context, Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_GRUPO_COCINA"))));
                    } else {
                        l.setIdGrupoCocina(context, -1);
                    }

                    l.setHaSidoReclamado(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("RECLAMADO"))));
                    if (cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION")) != null) {
                        l.setTiempoPreparacion(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION"))));
                    }
                    String base = cursorLineas.getString(cursorLineas.getColumnIndex("BASE"));
                    String estado = cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO"));
                    String tiempoLlegada = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_LLEGADA"));
                    String tiempoPreparacion = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION"));
                    String tiempoPreparacionDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION_DIFERENCIA"));
                    String tiempoServir = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIR"));
                    String tiempoServirDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIR_DIFERENCIA"));
                    String tiempoServido = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIDO"));
                    String tiempoServidoDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIDO_DIFERENCIA"));
                    String tiempoReclamado = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_RECLAMADO"));
                    String colorMenu = cursorLineas.getString(cursorLineas.getColumnIndex("COLOR_MENU"));

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    int estadoDirecto = Integer.parseInt(preferences.getString("estado_directo", "a0").substring(1));

                    l.setEstado(estado != null && !(estado.equals("") || estado.equals("null")) ?
                            Integer.parseInt(estado) : estadoDirecto);
                    l.setBase(base != null && !(base.equals("") || base.equals("null")) ?
                            Long.parseLong(base) : SystemClock.elapsedRealtime());
                    if (tiempoLlegada != null && !(tiempoLlegada.equals("") || tiempoLlegada.equals("null"))) {
                        l.setHoraLlegadaDate(new Date(Long.parseLong(tiempoLlegada)));
                    }
                    if (!(tiempoPreparacion == null || tiempoPreparacion.equalsIgnoreCase("") || tiempoPreparacion.equalsIgnoreCase("null"))) {
                        if (Integer.parseInt(preferences.getString("estado_directo", "a0").substring(1)) != 0) {
                            l.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(tiempoPreparacion)));
                            l.setTiempoPreparacion(Long.parseLong(tiempoPreparacionDiferencia));
                        }
                    } else {
                        l.setTiempoHoraLlegadaPreparacion(l.getHoraLlegadaDate());
                        l.setTiempoPreparacion(0L);
                    }
                    if (!(tiempoServir == null || tiempoServir.equalsIgnoreCase("") || tiempoServir.equalsIgnoreCase("null"))) {
                        l.setTiempoHoraLlegadaServir(new Date(Long.parseLong(tiempoServir)));
                        l.setTiempoServir(Long.parseLong(tiempoServirDiferencia));
                    }
                    if (!(tiempoServido == null || tiempoServido.equalsIgnoreCase("") || tiempoServido.equals("null"))) {
                        l.setTiempoHoraLlegadaServido(new Date(Long.parseLong(tiempoServido)));
                        l.setTiempoServido(Long.parseLong(tiempoServidoDiferencia));
                    }
                    if (!(tiempoReclamado == null || tiempoReclamado.equals("") || tiempoReclamado.equals("null")))
                        l.setHoraReclamado(tiempoReclamado);
                    if (!(colorMenu == null || colorMenu.equals("") || colorMenu.equals("null"))) {
                        l.setColorMenu(Integer.parseInt(colorMenu));
                    }
                    Lineas.add(l);
                } while (cursorLineas.moveToNext());
            }
        } finally {
            // Only the main query's cursor is closed here; the first cursor was already closed
            // above.
            cursorLineas.close();
        }

    }

    /**
     * Same shape as cargarLineasServidasAnuladas, with the same rules for where, selectionArgs and
     * orden, but the group join is INNER. A line whose ID_GRUPO_COCINA matches no row in
     * TB_GRUPOS_COCINA, including a NULL one, is left out of Lineas.
     */
    public void cargarLineas(String where, String[] selectionArgs, String orden) {


        try {
            String sql = "SELECT * from tb_mesas ";
            cursorLineas = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "cargarLineas: Error: " + e.getMessage());
        }

        try {
            if (cursorLineas.moveToFirst()) {
                do {
                    cursorLineas.getString(cursorLineas.getColumnIndex("ID"));
                    cursorLineas.getString(cursorLineas.getColumnIndex("ID_SALON"));
                    cursorLineas.getString(cursorLineas.getColumnIndex("NUMERO"));
                    Log.d(TAG, "cargarLineas: ");
                } while (cursorLineas.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "cargarLineas: Error:" + e.getMessage());
        }
        if (cursorLineas != null) cursorLineas.close();
        cursorLineas = null;
        Lineas.clear();
        try {
            // DISTINCT again folds rows multiplied by the zone join. For a line in zones 1 and 2,
            // the join yields two identical TB_TICKETS_LIN rows, and these become one Linea.
            String sql = "SELECT distinct TB_TICKETS_LIN.* FROM TB_TICKETS_LIN " +
                    "INNER JOIN TB_TICKETS ON TB_TICKETS.ID = TB_TICKETS_LIN.ID_TICKET " +
                    "INNER JOIN TB_GRUPOS_COCINA ON TB_GRUPOS_COCINA.ID = TB_TICKETS_LIN.ID_GRUPO_COCINA " +
                    "LEFT JOIN TB_ZONAS_IMPRESION_ARTICULOS ON TB_TICKETS_LIN.ID_ARTICULO = TB_ZONAS_IMPRESION_ARTICULOS.ID_ARTICULO " +
                    "LEFT JOIN TB_MESAS ON TB_MESAS.ID = TB_TICKETS.ID_MESA WHERE 1=1 " + where + " " + orden;

            cursorLineas = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(sql, selectionArgs);

            Log.d(TAG, "cargarLineas: sql completa para cargar los tickets: " + "SELECT distinct TB_TICKETS_LIN.* FROM TB_TICKETS_LIN " +
                    "INNER JOIN TB_TICKETS ON TB_TICKETS.ROWID = TB_TICKETS_LIN.ID_TICKET " +
                    "INNER JOIN TB_GRUPOS_COCINA ON TB_GRUPOS_COCINA.ID = TB_TICKETS_LIN.ID_GRUPO_COCINA " +
                    "LEFT JOIN TB_ZONAS_IMPRESION_ARTICULOS ON TB_TICKETS_LIN.ID_ARTICULO = TB_ZONAS_IMPRESION_ARTICULOS.ID_ARTICULO " +
                    "LEFT JOIN TB_MESAS ON TB_MESAS.ID = TB_TICKETS.ID_MESA WHERE 1=1 " + where);


            if (cursorLineas.moveToFirst()) {
                do {
                    Linea l = new Linea(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID"))));
                    l.setId_ticket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_TICKET"))));
                    l.setId_lin_ticket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("LINEA_MENU"))));
                    l.setName(cursorLineas.getString(cursorLineas.getColumnIndex("ALIAS")));
                    l.setMenu(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("LINEA_MENU"))));
                    l.setAnulada(Boolean.parseBoolean(cursorLineas.getString(cursorLineas.getColumnIndex("ANULADA"))));
                    l.setBase(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_LLEGADA"))));
                    l.setCantidad(Double.parseDouble(cursorLineas.getString(cursorLineas.getColumnIndex("UNIDADES"))));
                    l.setHaSonado(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO_SONADO"))));
                    l.setColorTicket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("COLOR_TICKET"))));
                    l.setEstadoAnterior(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO_ANTERIOR"))));
                    if (cursorLineas.getString(cursorLineas.getColumnIndex("ID_EMPLEADO")) != null)
                        l.setIdEmpleado(context, Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_EMPLEADO"))));
                    l.setIdArticulo(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_ARTICULO"))));

                    l.setZonasImpresion(BaseDatos.getInstance(context).getIdZonaArticulo(l.getIdArticulo()));

                    if (l.isAnulada()) {
                        l.setHoraAnulacion(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_ANULADA"))));
                    }
                    l.setHoraLlegada(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_LLEGADA")));
                    if (cursorLineas.getString(cursorLineas.getColumnIndex("ID_GRUPO_COCINA")) != null) {
                        l.setIdGrupoCocina(context, Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_GRUPO_COCINA"))));
                    } else {
                        l.setIdGrupoCocina(context, -1);
                    }

                    l.setHaSidoReclamado(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("RECLAMADO"))));
                    if (cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION")) != null) {
                        l.setTiempoPreparacion(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION"))));
                    }
                    String base = cursorLineas.getString(cursorLineas.getColumnIndex("BASE"));
                    String estado = cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO"));
                    String tiempoLlegada = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_LLEGADA"));
                    String tiempoPreparacion = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION"));
                    String tiempoPreparacionDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION_DIFERENCIA"));
                    String tiempoServir = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIR"));
                    String tiempoServirDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIR_DIFERENCIA"));
                    String tiempoServido = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIDO"));
                    String tiempoServidoDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIDO_DIFERENCIA"));
                    String tiempoReclamado = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_RECLAMADO"));
                    String colorMenu = cursorLineas.getString(cursorLineas.getColumnIndex("COLOR_MENU"));

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    int estadoDirecto = Integer.parseInt(preferences.getString("estado_directo", "a0").substring(1));

                    // ESTADO, BASE and the timing columns follow the same fallbacks as in
                    // cargarTicketsLineas: estado_directo for a missing state, and elapsedRealtime
                    // for a missing base.
                    l.setEstado(estado != null && !(estado.equals("") || estado.equals("null")) ?
                            Integer.parseInt(estado) : estadoDirecto);
                    l.setBase(base != null && !(base.equals("") || base.equals("null")) ?
                            Long.parseLong(base) : SystemClock.elapsedRealtime());
                    if (tiempoLlegada != null && !(tiempoLlegada.equals("") || tiempoLlegada.equals("null"))) {
                        l.setHoraLlegadaDate(new Date(Long.parseLong(tiempoLlegada)));
                    }
                    if (!(tiempoPreparacion == null || tiempoPreparacion.equalsIgnoreCase("") || tiempoPreparacion.equalsIgnoreCase("null"))) {
                        if (Integer.parseInt(preferences.getString("estado_directo", "a0").substring(1)) != 0) {
                            l.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(tiempoPreparacion)));
                            l.setTiempoPreparacion(Long.parseLong(tiempoPreparacionDiferencia));
                        }
                    } else {
                        l.setTiempoHoraLlegadaPreparacion(l.getHoraLlegadaDate());
                        l.setTiempoPreparacion(0L);
                    }
                    if (!(tiempoServir == null || tiempoServir.equalsIgnoreCase("") || tiempoServir.equalsIgnoreCase("null"))) {
                        l.setTiempoHoraLlegadaServir(new Date(Long.parseLong(tiempoServir)));
                        l.setTiempoServir(Long.parseLong(tiempoServirDiferencia));
                    }
                    if (!(tiempoServido == null || tiempoServido.equalsIgnoreCase("") || tiempoServido.equals("null"))) {
                        l.setTiempoHoraLlegadaServido(new Date(Long.parseLong(tiempoServido)));
                        l.setTiempoServido(Long.parseLong(tiempoServidoDiferencia));
                    }
                    if (!(tiempoReclamado == null || tiempoReclamado.equals("") || tiempoReclamado.equals("null")))
                        l.setHoraReclamado(tiempoReclamado);
                    if (!(colorMenu == null || colorMenu.equals("") || colorMenu.equals("null"))) {
                        l.setColorMenu(Integer.parseInt(colorMenu));
                    }
                    Lineas.add(l);
                } while (cursorLineas.moveToNext());
            }
        } finally {
            cursorLineas.close();
        }
    }


    /**
     * Queries TB_TICKETS_LIN alone with CAMPOS_LINEA, so no join filters out or duplicates lines.
     * The parameters come in the order groupBy, orden, having, while SQLiteDatabase.query takes
     * having before orderBy; the call below reorders them. cargarLineasOtrasZonas calls this with
     * ID_TICKET = ? and null for the rest.
     */
    public void cargarLineas(String where, String[] selectionArgs, String groupBy, String orden, String having) {

        Lineas.clear();
        try {
            cursorLineas = BaseDatos.getInstance(context).getReadableDatabase().query("TB_TICKETS_LIN", this.CAMPOS_LINEA, where, selectionArgs, groupBy, having, orden, null);
            if (cursorLineas.moveToFirst()) {
                do {
                    Linea l = new Linea(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID"))));
                    l.setId_ticket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_TICKET"))));
                    l.setId_lin_ticket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("LINEA_MENU"))));
                    l.setName(cursorLineas.getString(cursorLineas.getColumnIndex("ALIAS")));
                    l.setMenu(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("LINEA_MENU"))));
                    l.setAnulada(Boolean.parseBoolean(cursorLineas.getString(cursorLineas.getColumnIndex("ANULADA"))));
                    l.setBase(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_LLEGADA"))));
                    l.setCantidad(Double.parseDouble(cursorLineas.getString(cursorLineas.getColumnIndex("UNIDADES"))));
                    l.setHaSonado(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO_SONADO"))));
                    l.setColorTicket(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("COLOR_TICKET"))));
                    l.setEstadoAnterior(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO_ANTERIOR"))));
                    if (cursorLineas.getString(cursorLineas.getColumnIndex("ID_EMPLEADO")) != null)
                        l.setIdEmpleado(context, Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_EMPLEADO"))));
                    l.setIdArticulo(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_ARTICULO"))));

                    l.setZonasImpresion(BaseDatos.getInstance(context).getIdZonaArticulo(l.getIdArticulo()));

                    if (l.isAnulada()) {
                        l.setHoraAnulacion(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_ANULADA"))));
                    }
                    l.setHoraLlegada(cursorLineas.getString(cursorLineas.getColumnIndex("HORA_LLEGADA")));
                    // A NULL ID_GRUPO_COCINA here skips setIdGrupoCocina entirely, so the line
                    // keeps whatever group the Linea constructor gave it: neither -1 nor an
                    // exception.
                    if (cursorLineas.getString(cursorLineas.getColumnIndex("ID_GRUPO_COCINA")) != null) {
                        l.setIdGrupoCocina(context, Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("ID_GRUPO_COCINA"))));
                    }


                    l.setHaSidoReclamado(Integer.parseInt(cursorLineas.getString(cursorLineas.getColumnIndex("RECLAMADO"))));
                    if (cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION")) != null) {
                        l.setTiempoPreparacion(Long.parseLong(cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION"))));
                    }

                    String base = cursorLineas.getString(cursorLineas.getColumnIndex("BASE"));
                    String estado = cursorLineas.getString(cursorLineas.getColumnIndex("ESTADO"));
                    String tiempoLlegada = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_LLEGADA"));
                    String tiempoPreparacion = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION"));
                    String tiempoPreparacionDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_PREPARACION_DIFERENCIA"));
                    String tiempoServir = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIR"));
                    String tiempoServirDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIR_DIFERENCIA"));
                    String tiempoServido = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIDO"));
                    String tiempoServidoDiferencia = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_SERVIDO_DIFERENCIA"));
                    String tiempoReclamado = cursorLineas.getString(cursorLineas.getColumnIndex("TIEMPO_RECLAMADO"));
                    String colorMenu = cursorLineas.getString(cursorLineas.getColumnIndex("COLOR_MENU"));

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    int estadoDirecto = Integer.parseInt(preferences.getString("estado_directo", "a0").substring(1));

                    l.setEstado(estado != null && !(estado.equals("") || estado.equals("null")) ?
                            Integer.parseInt(estado) : estadoDirecto);
                    l.setBase(base != null && !(base.equals("") || base.equals("null")) ?
                            Long.parseLong(base) : SystemClock.elapsedRealtime());
                    if (tiempoLlegada != null && !(tiempoLlegada.equals("") || tiempoLlegada.equals("null"))) {
                        l.setHoraLlegadaDate(new Date(Long.parseLong(tiempoLlegada)));
                    }
                    if (!(tiempoPreparacion == null || tiempoPreparacion.equalsIgnoreCase("") || tiempoPreparacion.equalsIgnoreCase("null"))) {
                        if (Integer.parseInt(preferences.getString("estado_directo", "a0").substring(1)) != 0) {
                            l.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(tiempoPreparacion)));
                            l.setTiempoPreparacion(Long.parseLong(tiempoPreparacionDiferencia));
                        }
                    } else {
                        l.setTiempoHoraLlegadaPreparacion(l.getHoraLlegadaDate());
                        l.setTiempoPreparacion(0L);
                    }
                    if (!(tiempoServir == null || tiempoServir.equalsIgnoreCase("") || tiempoServir.equalsIgnoreCase("null"))) {
                        l.setTiempoHoraLlegadaServir(new Date(Long.parseLong(tiempoServir)));
                        l.setTiempoServir(Long.parseLong(tiempoServirDiferencia));
                    }
                    if (!(tiempoServido == null || tiempoServido.equalsIgnoreCase("") || tiempoServido.equals("null"))) {
                        l.setTiempoHoraLlegadaServido(new Date(Long.parseLong(tiempoServido)));
                        l.setTiempoServido(Long.parseLong(tiempoServidoDiferencia));
                    }
                    if (!(tiempoReclamado == null || tiempoReclamado.equals("") || tiempoReclamado.equals("null")))
                        l.setHoraReclamado(tiempoReclamado);

                    if (!(colorMenu == null || colorMenu.equals("") || colorMenu.equals("null"))) {
                        l.setColorMenu(Integer.parseInt(colorMenu));
                    }

                    Lineas.add(l);
                } while (cursorLineas.moveToNext());
            }
        } finally {
            if (!cursorLineas.isClosed()) {
                cursorLineas.close();
            }
        }
    }


    /**
     * Returns a new Ticket for the first TB_TICKETS row with this ID, or null when none exists;
     * Tickets is not touched. Its local projection adds ROWID, which cargarTicketsLineas does not
     * load.
     */
    public Ticket getTicketConId(long id) {
        Ticket t;

        String[] CAMPOS_TICKET = {"ROWID", "ID", "NUMERO", "NOMBRE",
                "ID_MESA", "ID_EMPLEADO", "SERVIDO",
                "ESTADO_SONADO", "HORA_LLEGADA", "COLOR",
                "COMENSALES", "COBRADO", "COD_DIRECCION",
                "FECHA_PREPARACION", "INSTALACION", "NOTAS",
                "DELIVERY", "RECOGER", "ALIAS", "NUM_ECOM", "WEB"};
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().query("TB_TICKETS", CAMPOS_TICKET, "ID=?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                t = new Ticket();
                t.setRowid(cursor.getLong(cursor.getColumnIndex("ROWID")));
                t.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("ID"))));
                t.setNumTicket(Integer.parseInt(cursor.getString(cursor.getColumnIndex("NUMERO"))));
                if (cursor.getString(cursor.getColumnIndex("ID_EMPLEADO")) != null)
                    t.setIdCamarero(context, Integer.parseInt(cursor.getString(cursor.getColumnIndex("ID_EMPLEADO"))));

                t.setBase(Long.parseLong(cursor.getString(cursor.getColumnIndex("HORA_LLEGADA"))));
                t.setHaSonado(Integer.parseInt(cursor.getString(cursor.getColumnIndex("ESTADO_SONADO"))));
                // COBRADO counts as paid only for the exact text 1 or true, case-sensitive. A NULL
                // value throws NullPointerException on equals.
                String cobrado = cursor.getString(cursor.getColumnIndex("COBRADO"));
                if (cobrado.equals("1") || cobrado.equals("true")) {
                    t.setCobrado(true);
                } else {
                    t.setCobrado(false);
                }
                if (cursor.getString(cursor.getColumnIndex("ID_MESA")) != null)
                    t.setMesa(context, (Integer.parseInt(cursor.getString(cursor.getColumnIndex("ID_MESA")))));
                t.setComensales(Integer.parseInt(cursor.getString(cursor.getColumnIndex("COMENSALES"))));
                t.setNombre(cursor.getString(cursor.getColumnIndex("NOMBRE")));

                try {
                    t.setAlias(cursor.getString(cursor.getColumnIndex("ALIAS")));
                } catch (Exception e) {

                }
                try {
                    t.setNum_ecom(cursor.getString(cursor.getColumnIndex("NUM_ECOM")));
                } catch (Exception e) {

                }
                t.setServido(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("SERVIDO"))));
                t.setCodDireccion(Integer.parseInt(cursor.getString(cursor.getColumnIndex("COD_DIRECCION"))));
                t.setFechaPreparacion(cursor.getString(cursor.getColumnIndex("FECHA_PREPARACION")));
                t.setInstalacion(cursor.getString(cursor.getColumnIndex("INSTALACION")));
                t.setNotas(cursor.getString(cursor.getColumnIndex("NOTAS")));
                t.setDelivery(cursor.getString(cursor.getColumnIndex("DELIVERY")).equalsIgnoreCase("1"));
                t.setRecoger(cursor.getString(cursor.getColumnIndex("RECOGER")).equalsIgnoreCase("1"));
                t.setWeb(cursor.getString(cursor.getColumnIndex("WEB")).equalsIgnoreCase("1"));

                cursor.close();
                return t;
            }
            cursor.close();
        } finally {
            cursor.close();
        }


        return null;
    }


    /**
     * Same lookup as getTicketConId, taking an int id. Here COBRADO goes through
     * Boolean.parseBoolean, so a stored 1 reads as unpaid, while getTicketConId reads it as paid.
     */
    public Ticket getTicketIDTicket(int id) {
        Ticket t;

        String[] CAMPOS_TICKET = {"ROWID", "ID", "NUMERO", "NOMBRE",
                "ID_MESA", "ID_EMPLEADO", "SERVIDO",
                "ESTADO_SONADO", "HORA_LLEGADA", "COLOR",
                "COMENSALES", "COBRADO", "COD_DIRECCION",
                "FECHA_PREPARACION", "INSTALACION", "NOTAS",
                "DELIVERY", "RECOGER", "ALIAS", "NUM_ECOM", "WEB"};
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().query("TB_TICKETS", CAMPOS_TICKET, "ID=?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                t = new Ticket();
                t.setRowid(cursor.getLong(cursor.getColumnIndex("ROWID")));
                t.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("ID"))));
                t.setNumTicket(Integer.parseInt(cursor.getString(cursor.getColumnIndex("NUMERO"))));
                if (cursor.getString(cursor.getColumnIndex("ID_EMPLEADO")) != null)
                    t.setIdCamarero(context, Integer.parseInt(cursor.getString(cursor.getColumnIndex("ID_EMPLEADO"))));

                t.setBase(Long.parseLong(cursor.getString(cursor.getColumnIndex("HORA_LLEGADA"))));
                t.setHaSonado(Integer.parseInt(cursor.getString(cursor.getColumnIndex("ESTADO_SONADO"))));
                t.setCobrado(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("COBRADO"))));
                if (cursor.getString(cursor.getColumnIndex("ID_MESA")) != null)
                    t.setMesa(context, (Integer.parseInt(cursor.getString(cursor.getColumnIndex("ID_MESA")))));

                t.setComensales(Integer.parseInt(cursor.getString(cursor.getColumnIndex("COMENSALES"))));
                t.setNombre(cursor.getString(cursor.getColumnIndex("NOMBRE")));

                try {
                    t.setAlias(cursor.getString(cursor.getColumnIndex("ALIAS")));
                } catch (Exception e) {

                }
                try {
                    t.setNum_ecom(cursor.getString(cursor.getColumnIndex("NUM_ECOM")));
                } catch (Exception e) {

                }
                t.setServido(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("SERVIDO"))));
                t.setCodDireccion(Integer.parseInt(cursor.getString(cursor.getColumnIndex("COD_DIRECCION"))));
                t.setFechaPreparacion(cursor.getString(cursor.getColumnIndex("FECHA_PREPARACION")));
                t.setInstalacion(cursor.getString(cursor.getColumnIndex("INSTALACION")));
                t.setNotas(cursor.getString(cursor.getColumnIndex("NOTAS")));
                t.setDelivery(cursor.getString(cursor.getColumnIndex("DELIVERY")).equalsIgnoreCase("1"));
                t.setRecoger(cursor.getString(cursor.getColumnIndex("RECOGER")).equalsIgnoreCase("1"));
                t.setWeb(cursor.getString(cursor.getColumnIndex("WEB")).equalsIgnoreCase("1"));

                cursor.close();
                return t;
            }
            cursor.close();
        } finally {
            cursor.close();
        }


        return null;
    }

    public ArrayList<Ticket> getTickets() {
        return Tickets;
    }

    public ArrayList<Linea> getLineas() {
        return Lineas;
    }

    /**
     * Returns every TB_GRUPOS_COCINA row in the order SQLite yields them. ORDEN is stored on each
     * Grupo_cocina, but no ORDER BY is applied. Columns are read by position, matching the
     * projection order ID, DESCRIPCION, ORDEN, and a NULL ORDEN throws.
     */
    public ArrayList<Grupo_cocina> getGruposCocina() {
        ArrayList<Grupo_cocina> g = new ArrayList<>();

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().query("TB_GRUPOS_COCINA", new String[]{"ID", "DESCRIPCION", "ORDEN"}, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Grupo_cocina gc = new Grupo_cocina();
                    gc.setID(Integer.parseInt(cursor.getString(0)));
                    gc.setDescripcion(cursor.getString(1));
                    gc.setOrden(Integer.parseInt(cursor.getString(2)));
                    g.add(gc);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }


        return g;
    }

    /**
     * Writes the Java boolean's text, so SERVIDO becomes 'true' or 'false', the form
     * Boolean.parseBoolean reads back in the loaders.
     */
    public void setTicketServido(long id, boolean isServido) {
        BaseDatos.getInstance(context).getWritableDatabase().execSQL("UPDATE TB_TICKETS " +
                "SET SERVIDO = '" + isServido + "' WHERE ID = " + id);
    }


    /**
     * Counts all of the ticket's lines and those at ESTADO 3 in one query, then writes the outcome
     * to SERVIDO before returning it. Four lines with three at state 3 give false and SERVIDO
     * 'false'. A ticket with no lines gives 0 = 0, so it is marked served and true is returned.
     */
    public boolean comprobarTicketServido(long id) {
        int totalLineas = 0;
        int totalServidas = 0;
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT (SELECT COUNT(TB_TICKETS_LIN.ID) FROM TB_TICKETS_LIN" +
                " INNER JOIN TB_TICKETS ON TB_TICKETS.ID = TB_TICKETS_LIN.ID_TICKET" +
                " WHERE TB_TICKETS.ID = ?) as TOTAL_LINEAS,(SELECT COUNT(TB_TICKETS_LIN.ID) FROM TB_TICKETS_LIN INNER JOIN TB_TICKETS ON TB_TICKETS.ID = TB_TICKETS_LIN.ID_TICKET WHERE TB_TICKETS_LIN.ESTADO = 3 AND TB_TICKETS.ID = ?) as TOTAL_SERVIDAS", new String[]{String.valueOf(id), String.valueOf(id)});
        try {
            if (cursor.moveToFirst()) {
                // Both scalar subqueries always produce exactly one row, so the counts read here
                // are never skipped for an existing database.
                totalLineas = Integer.parseInt(cursor.getString(0));
                totalServidas = Integer.parseInt(cursor.getString(1));
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        if (totalLineas == totalServidas) {
            setTicketServido(id, true);
            return true;
        } else {
            setTicketServido(id, false);
            return false;
        }
    }


    /**
     * Returns true when no line with LINEA_MENU = id has an ESTADO other than 3, so a menu with no
     * lines counts as fully served. A line whose ESTADO is NULL does not satisfy ESTADO <> 3 in
     * SQL, so it does not hold the menu back.
     */
    public boolean comprobarTodoMenuServido(long id) {
        boolean servido = false;

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT * FROM TB_TICKETS_LIN WHERE LINEA_MENU = ? AND ESTADO <> 3", new String[]{String.valueOf(id)});
        try {
            servido = !cursor.moveToFirst();
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return servido;
    }

    /**
     * Builds a short label for the given salon and table ids: the table's NUMERO, a dash, then the
     * first letter of each word of the salon name. With NUMERO 12 in a salon named Terraza Sur,
     * the result is 12-TS. When no such table exists, the label starts with Barra and uses numMesa
     * instead.
     */
    public String getMesaTicket(long numMesa, long idsalon, long idMesa) {
        StringBuilder sb = new StringBuilder();
        sb.append("Barra");

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT TB_MESAS.NUMERO,TB_SALONES.NOMBRE\n" +
                "                 FROM TB_MESAS INNER JOIN TB_SALONES ON\n" +
                "                 TB_SALONES.ID =TB_MESAS.ID_SALON WHERE TB_SALONES.ID = ? and TB_MESAS.ID = ?" ,new String[]{String.valueOf(idsalon),String.valueOf(idMesa)});

        try {
            if (cursor.moveToFirst()) {
                String mesaCompletaSalon = cursor.getString(1);
                // Runs of two or three spaces collapse to one before splitting. A leading space or
                // some longer runs still leave an empty part, which adds no initial.
                mesaCompletaSalon = mesaCompletaSalon.replaceAll("   ", " ");
                mesaCompletaSalon = mesaCompletaSalon.replaceAll("  ", " ");
                String[] partsSalon = mesaCompletaSalon.split(" ");

                // Numero de mesa seguido de las iniciales del salon
                sb = new StringBuilder(cursor.getString(0) + "-");
                for (String p :
                        partsSalon) {
                    if (!p.isEmpty()) sb.append(p.substring(0, 1));
                }
            } else if (numMesa > 100) {
                // Fallback when the join found nothing. A numMesa above 100 keeps only its last
                // two digits, so 215 gives Barra-15 and 1203 gives Barra-03. Values of 100 and
                // below are appended whole, as in Barra-7.
                sb.append("-");
                sb.append(String.valueOf(numMesa).substring(String.valueOf(numMesa).length() - 2));
            } else {
                sb.append("-");
                sb.append(numMesa);

            }
        } finally {
            cursor.close();
        }

        return sb.toString();


    }

    /**
     * Same label built from a ticket id, finding the table and salon through TB_TICKETS.ID_MESA. A
     * ticket with no table, or whose table or salon row is missing, falls back to Barra and the
     * ticket id itself: ticket 1234 gives Barra-34 and ticket 56 gives Barra-56.
     */
    public String getMesaTicket(long id) {
        StringBuilder sb = new StringBuilder();
        sb.append("Barra");

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT TB_MESAS.NUMERO,TB_SALONES.NOMBRE FROM TB_MESAS " +
                "INNER JOIN TB_TICKETS ON TB_TICKETS.ID_MESA = TB_MESAS.ID " +
                "INNER JOIN TB_SALONES ON TB_SALONES.ID =TB_MESAS.ID_SALON " +
                "WHERE TB_TICKETS.ID = ?", new String[]{String.valueOf(id)});

        try {
            if (cursor.moveToFirst()) {
                String mesaCompletaSalon = cursor.getString(1);
                mesaCompletaSalon = mesaCompletaSalon.replaceAll("   ", " ");
                mesaCompletaSalon = mesaCompletaSalon.replaceAll("  ", " ");
                String[] partsSalon = mesaCompletaSalon.split(" ");

                // Numero de mesa seguido de las iniciales del salon
                sb = new StringBuilder(cursor.getString(0) + "-");
                for (String p :
                        partsSalon) {
                    if (!p.isEmpty()) sb.append(p.substring(0, 1));
                }
            } else if (id > 100) {
                sb.append("-");
                sb.append(String.valueOf(id).substring(String.valueOf(id).length() - 2));
            } else {
                sb.append("-");
                sb.append(id);

            }
        } finally {
            cursor.close();
        }

        return sb.toString();


    }


    /**
     * Returns the ticket's table id, or 0 when the ticket has no table or its table row is gone.
     * An int argument selects the other overload instead, which reads ID_MESA directly, skips
     * tickets with ELIMINADO set and returns -1, so the argument's static type changes the result.
     */
    public int getIdMesaTicket(long id) {

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT TB_MESAS.ID FROM TB_MESAS INNER JOIN TB_TICKETS ON TB_TICKETS.ID_MESA = TB_MESAS.ID  WHERE TB_TICKETS.ID = ?", new String[]{String.valueOf(id)});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Marks a line as archived. eliminarLineasAnuladas later deletes such lines, and
     * lineasAnuladasYServidas counts them as finished.
     */
    public void archivarLinea(int id) {
        BaseDatos.getInstance(context).getWritableDatabase().execSQL("UPDATE TB_TICKETS_LIN SET ANULADA_ARCHIVADA = 'true' WHERE ID = " + id);
    }

    public void borrarLinea(int id) {
        BaseDatos.getInstance(context).getWritableDatabase().delete("TB_TICKETS_LIN", "ID = ?", new String[]{String.valueOf(id)});
    }


    /**
     * Returns the salon name of the ticket's table, or Barra when the ticket has no table or the
     * join finds nothing.
     */
    public String getSalon(long id) {

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT TB_SALONES.NOMBRE FROM TB_SALONES INNER JOIN TB_MESAS ON TB_MESAS.ID_SALON = TB_SALONES.ID INNER JOIN TB_TICKETS ON TB_TICKETS.ID_MESA = TB_MESAS.ID WHERE TB_TICKETS.ID = ?", new String[]{String.valueOf(id)});
        String salon = "Barra";
        try {
            if (cursor.moveToFirst()) {
                salon = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return salon;
    }

    /**
     * The next table id is the highest existing ID plus one. MAX on an empty table yields a single
     * NULL row, which getInt on an SQLite cursor reads as 0, so the first id is 1.
     */
    public int getIdNuevaMesaFicticia() {
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT max(ID) FROM TB_MESAS", null);
        int idMesaFicticia = 0;
        try {
            if (cursor.moveToFirst()) {
                //Se asigna el ultimo id de mesa que hay y se le suma 1
                idMesaFicticia = cursor.getInt(0);
                idMesaFicticia++;
            }
        } finally {
            cursor.close();
        }
        return idMesaFicticia;
    }

    /**
     * The next table number within one salon is the highest NUMERO there plus one. A salon
     * numbered 1 to 9 gives 10, and an empty salon gives 1 through the same NULL-as-0 read.
     */
    public int getNumeroNuevaMesaFicticia(int idsalon) {
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT max(NUMERO) FROM TB_MESAS WHERE ID_SALON = " + idsalon, null);
        int numMesaFict = 1;
        try {
            if (cursor.moveToFirst()) {
                //Se asigna el ultimo numero de mesa que hay y se le suma 1
                numMesaFict = cursor.getInt(0);
                numMesaFict++;
            }
        } finally {
            cursor.close();
        }
        return numMesaFict;
    }

    //Crea una mesa ficticia con un ID y un numero de mesa nuevos en el salon indicado
    public int crearMesaFicticia(int idSalon) {
        // The id and number come from the two max-plus-one lookups, and the row is inserted with
        // FICTICIA 'true'. The NOT EXISTS guard skips the insert only when that exact id, salon
        // and number triple is already present. The new id is returned either way.
        int idMesaFictNuevo = getIdNuevaMesaFicticia();
        int NumMesaFictNuevo = getNumeroNuevaMesaFicticia(idSalon);

        BaseDatos.getInstance(contextStatic).getWritableDatabase().execSQL("INSERT INTO TB_MESAS" +
                "(ID,ID_SALON,NUMERO,FICTICIA)" +
                " SELECT " + idMesaFictNuevo + "," + idSalon + "," + NumMesaFictNuevo + ",'true'" +
                " WHERE NOT EXISTS(SELECT 1 FROM TB_MESAS " +
                "WHERE ID = " + idMesaFictNuevo +
                " AND ID_SALON = " + idSalon +
                " AND NUMERO = " + NumMesaFictNuevo + ");");
        return idMesaFictNuevo;
    }


    /**
     * Static max-plus-one over TB_SALONES; with no salons it returns 1. It goes through
     * contextStatic, so an instance must exist first.
     */
    public static int getIdNuevaSalon() {
        Cursor cursor = BaseDatos.getInstance(contextStatic).getReadableDatabase().rawQuery("SELECT max(ID) FROM TB_SALONES", null);
        int idSalon = 0;
        try {
            if (cursor.moveToFirst()) {
                //Se asigna el ultimo id del salon que hay y se le suma 1
                idSalon = cursor.getInt(0);
                idSalon++;
            }
        } finally {
            cursor.close();
        }
        return idSalon;
    }

    /**
     * Returns an empty string when the table id has no salon.
     */
    public String getNombreSalonPorIDMesa(int id) {

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT TB_SALONES.NOMBRE FROM TB_MESAS INNER JOIN TB_SALONES ON TB_MESAS.ID_SALON = TB_SALONES.ID where  TB_MESAS.ID = ?", new String[]{Integer.toString(id)});
        String nombreSalon = "";
        try {
            if (cursor.moveToFirst()) {
                nombreSalon = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return nombreSalon;
    }

    /**
     * Returns the first salon whose zona column equals id, or an empty string. With several
     * matches, the row SQLite returns first wins.
     */
    public String getNombreSalonPorIdZona(int id) {

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT NOMBRE FROM TB_SALONES where zona = ?", new String[]{Integer.toString(id)});
        String nombreSalon = "";
        try {
            if (cursor.moveToFirst()) {
                nombreSalon = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return nombreSalon;
    }

    /**
     * Zone 0 is looked up as zone 1, so the strings 0 and 1 give the same salon. Returns 0 when no
     * salon has that zona; a null id throws on equals.
     */
    public static int getIdSalonPorIdZona(String id) {
        if (id.equals("0")) id = "1";
        Cursor cursor = BaseDatos.getInstance(contextStatic).getReadableDatabase().rawQuery("SELECT ID FROM TB_SALONES where zona = ?", new String[]{id});
        int idSalon = 0;
        try {
            if (cursor.moveToFirst()) {
                idSalon = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return idSalon;
    }

    /**
     * Returns the first salon whose RECOGER text is true (IS compares like = for non-NULL values),
     * or 0 when no salon is flagged.
     */
    public int getIdSalonRecoger() {

        Cursor cursor = BaseDatos.getInstance(contextStatic).getReadableDatabase().rawQuery("SELECT ID FROM TB_SALONES where RECOGER IS 'true'", null);
        int idSalon = 0;
        try {
            if (cursor.moveToFirst()) {
                idSalon = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return idSalon;
    }

    /**
     * Name of the employee recorded on the line, or SIN EMPLEADO when ID_EMPLEADO is NULL or
     * matches no employee.
     */
    public String getCamareroLinea(int id) {

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT TB_EMPLEADOS.NOMBRE FROM TB_EMPLEADOS INNER JOIN TB_TICKETS_LIN ON TB_EMPLEADOS.ID = TB_TICKETS_LIN.ID_EMPLEADO WHERE TB_TICKETS_LIN.ID = ?", new String[]{String.valueOf(id)});
        String salon = "SIN EMPLEADO";
        try {
            if (cursor.moveToFirst()) {
                salon = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return salon;
    }

    /**
     * Same as getCamareroLinea, but reading the ticket's own ID_EMPLEADO.
     */
    public String getCamareroTicket(long id) {

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT TB_EMPLEADOS.NOMBRE FROM TB_EMPLEADOS INNER JOIN TB_TICKETS ON TB_EMPLEADOS.ID = TB_TICKETS.ID_EMPLEADO WHERE TB_TICKETS.ID = ?", new String[]{String.valueOf(id)});
        String salon = "SIN EMPLEADO";
        try {
            if (cursor.moveToFirst()) {
                salon = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return salon;
    }

    /**
     * Returns null without querying for id 0, and null when no employee has the id, unlike the
     * ticket and line variants, which return SIN EMPLEADO.
     */
    public String getCamareroConID(int id) {
        if (id == 2061) {
            Log.d(TAG, "getCamareroConID: aqui esta");
        }
        if (id == 0) return null;
        String nombre = null;
        String[] CAMPOS_EMPLEADOS = {"NOMBRE"};
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().query("TB_EMPLEADOS", CAMPOS_EMPLEADOS, "ID=?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                nombre = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }

        return nombre;
    }

    /**
     * Claims the lines in a comma-separated id list with a single UPDATE. Each id gets its own
     * placeholder after the timestamp, so 5, 8 becomes IN (?,?) with args {now, 5, 8}; the ids are
     * trimmed, so spaces are allowed. Claimed lines get RECLAMADO 1, the current epoch
     * milliseconds in TIEMPO_RECLAMADO, and ESTADO and ORDEN set to -1. The return is 1 whether or
     * not any id matched.
     */
    public int reclamarLineas(String idslineas) {
        Calendar calendar = Calendar.getInstance();

        String[] ids = idslineas.split(",");
        StringBuilder marcadores = new StringBuilder();
        Object[] args = new Object[ids.length + 1];
        // Index 0 binds TIEMPO_RECLAMADO, so the ids start at index 1 and args is one longer than
        // ids.
        args[0] = String.valueOf(calendar.getTimeInMillis());
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) marcadores.append(",");
            marcadores.append("?");
            args[i + 1] = ids[i].trim();
        }

        BaseDatos.getInstance(context).getWritableDatabase().execSQL("UPDATE TB_TICKETS_LIN SET RECLAMADO = 1, " +
                "TIEMPO_RECLAMADO = ?, ESTADO = -1, ORDEN = -1 " +
                "WHERE ID IN (" + marcadores + ")", args);

        return 1;
    }

    /**
     * Subtracts units from each line in lineas by the amount at the same index in uds, so uds
     * needs at least as many entries. A line is voided only once its UNIDADES reach 0 or below: 3
     * units minus 1 leaves 2 and the line stays active, while minus 3 leaves 0 and voids it.
     * Returns true if at least one id was found.
     */
    public boolean anularLineas(ArrayList<String> lineas, ArrayList<String> uds) {
        boolean anulado = false;
        long idTicket = 0;
        String[] camposLinea = {"ID", "ID_TICKET"};
        for (int i = 0; i < lineas.size(); i++) {
            // Only ID_TICKET is needed from this lookup, and the cursor is closed on both branches
            // before any write.
            Cursor cursorId_ticket = BaseDatos.getInstance(context).getReadableDatabase().query("TB_TICKETS_LIN", camposLinea, "ID=?", new String[]{String.valueOf(lineas.get(i))}, null, null, null);
            if (cursorId_ticket.moveToFirst()) {
                idTicket = cursorId_ticket.getLong(cursorId_ticket.getColumnIndex("ID_TICKET"));
                cursorId_ticket.close();
                BaseDatos.getInstance(context).getWritableDatabase().execSQL("UPDATE TB_TICKETS_LIN SET UNIDADES = (SELECT UNIDADES - ? FROM TB_TICKETS_LIN WHERE ID = ? ) WHERE ID = ?", new String[]{uds.get(i), lineas.get(i), lineas.get(i)});
                // The ANULADA <> 'true' guard keeps an already voided line's original HORA_ANULADA
                // when more units are subtracted later.
                BaseDatos.getInstance(context).getWritableDatabase().execSQL("UPDATE TB_TICKETS_LIN SET ANULADA = 'true',HORA_ANULADA = '" + Calendar.getInstance().getTimeInMillis() + "' WHERE ID = ? and ANULADA <> 'true' and UNIDADES <= 0", new String[]{lineas.get(i)});

                anulado = true;
            } else {
                cursorId_ticket.close();
            }

            // After each id, if every line of idTicket is voided, the ticket gets ELIMINADO = 1.
            // When an id is not found, idTicket keeps the previous id's ticket (0 on the first),
            // and the check runs against that.
            if (lineasAnuladas(idTicket)) {
                Log.i(TAG, "anularLineas: Todas las lineas del ticket " + idTicket + " estan anuladas, modificamos id");
                BaseDatos.getInstance(context).getWritableDatabase().execSQL("UPDATE TB_TICKETS SET ELIMINADO = 1 WHERE ID = " + idTicket);
            }

        }
        return anulado;
    }

    /**
     * Persists only ESTADO_SONADO and COLOR_TICKET from the Linea, matched by its id; other fields
     * changed in memory are not written.
     */
    public void hacerSonarLinea(Linea linea) {
        ContentValues cv = new ContentValues();
        cv.put("ESTADO_SONADO", linea.getHaSonado());
        cv.put("COLOR_TICKET", linea.getColorTicket());

        BaseDatos.getInstance(context).getWritableDatabase().update("TB_TICKETS_LIN", cv, "ID = ?", new String[]{String.valueOf(linea.getId())});
    }


    /**
     * Deletes the ticket row only; its lines stay in TB_TICKETS_LIN. Returns the number of rows
     * removed, which is 0 when none matched.
     */
    public int eliminarTicket(long id) {
        return BaseDatos.getInstance(context).getWritableDatabase().delete("TB_TICKETS", "ID = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Removes only this ticket's lines archived by archivarLinea; voided lines that were never
     * archived stay.
     */
    public int eliminarLineasAnuladas(long id) {
        return BaseDatos.getInstance(context).getWritableDatabase().delete("TB_TICKETS_LIN", "ID_TICKET = ? AND ANULADA_ARCHIVADA = 'true'", new String[]{String.valueOf(id)});

    }


    /**
     * Loads each ticket having at least one voided line once, via the GROUP BY. ID_EMPLEADO and
     * ID_MESA are read only when they are not NULL.
     */
    public void cargaTicketsServidos() {
        Tickets.clear();
        try {
            // The ROWID is aliased to rowid so that getColumnIndex can find it by name below.
            cursorTickets = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT TB_TICKETS.ROWID AS rowid, TB_TICKETS.* FROM TB_TICKETS INNER JOIN TB_TICKETS_LIN ON TB_TICKETS_LIN.ID_TICKET = TB_TICKETS.ID WHERE TB_TICKETS_LIN.ANULADA = 'true' group by TB_TICKETS.ID", null);
            if (cursorTickets.moveToFirst()) {
                do {
                    Ticket t = new Ticket();
                    t.setRowid(cursorTickets.getLong(cursorTickets.getColumnIndex("rowid")));
                    t.setId(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ID"))));
                    t.setNumTicket(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("NUMERO"))));
                    if (cursorTickets.getString(cursorTickets.getColumnIndex("ID_EMPLEADO")) != null)
                        t.setIdCamarero(context, Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ID_EMPLEADO"))));
                    t.setBase(Long.parseLong(cursorTickets.getString(cursorTickets.getColumnIndex("HORA_LLEGADA"))));
                    t.setHaSonado(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ESTADO_SONADO"))));
                    if (cursorTickets.getString(cursorTickets.getColumnIndex("ID_MESA")) != null)
                        t.setMesa(context, (Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ID_MESA")))));
                    // COBRADO here goes through Boolean.parseBoolean, so only true, in any case,
                    // reads as paid.
                    t.setCobrado(Boolean.parseBoolean(cursorTickets.getString(cursorTickets.getColumnIndex("COBRADO"))));
                    t.setNombre(cursorTickets.getString(cursorTickets.getColumnIndex("NOMBRE")));

                    try {
                        t.setAlias(cursorTickets.getString(cursorTickets.getColumnIndex("ALIAS")));
                    } catch (Exception e) {

                    }
                    try {
                        t.setNum_ecom(cursorTickets.getString(cursorTickets.getColumnIndex("NUM_ECOM")));
                    } catch (Exception e) {

                    }

                    t.setComensales(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("COMENSALES"))));
                    t.setServido(Boolean.parseBoolean(cursorTickets.getString(cursorTickets.getColumnIndex("SERVIDO"))));
                    t.setCodDireccion(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("COD_DIRECCION"))));
                    t.setFechaPreparacion(cursorTickets.getString(cursorTickets.getColumnIndex("FECHA_PREPARACION")));
                    t.setInstalacion(cursorTickets.getString(cursorTickets.getColumnIndex("INSTALACION")));
                    t.setNotas(cursorTickets.getString(cursorTickets.getColumnIndex("NOTAS")));
                    t.setDelivery(cursorTickets.getString(cursorTickets.getColumnIndex("DELIVERY")).equalsIgnoreCase("1"));
                    t.setRecoger(cursorTickets.getString(cursorTickets.getColumnIndex("RECOGER")).equalsIgnoreCase("1"));
                    t.setWeb(cursorTickets.getString(cursorTickets.getColumnIndex("WEB")).equalsIgnoreCase("1"));

                    // Same ordering preference as cargarTicketsLineas: when it is set, each ticket
                    // goes to the front.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    if (!sp.getBoolean("ordenacion_llegada_ticket", false)) {
                        Tickets.add(t);
                    } else {
                        Tickets.add(0, t);
                    }
                } while (cursorTickets.moveToNext());
            }
        } finally {
            cursorTickets.close();
        }
    }

    /**
     * Returns an open cursor that the caller has to close. It sums UNIDADES per ticket for the
     * article over lines with ESTADO below 2 that are not voided, with columns ID, CANTIDAD,
     * DESCRIPCION, MESA, FECHA and SALON. The LEFT JOINs keep tickets without a table, whose MESA
     * and SALON come back NULL.
     */
    public Cursor localizarArticulo(int id) {
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT TB_TICKETS_LIN.ID_TICKET as ID,SUM(TB_TICKETS_LIN.UNIDADES) as CANTIDAD,TB_ARTICULOS.DESCRIPCION,TB_MESAS.NUMERO as MESA,TB_TICKETS_LIN.HORA_LLEGADA as FECHA,TB_SALONES.NOMBRE as SALON FROM TB_TICKETS_LIN\n INNER JOIN TB_ARTICULOS on TB_ARTICULOS.ID = TB_TICKETS_LIN.ID_ARTICULO INNER JOIN TB_TICKETS on TB_TICKETS.ID = TB_TICKETS_LIN.ID_TICKET  left JOIN TB_MESAS on TB_TICKETS.ID_MESA = TB_MESAS.ID  left JOIN TB_SALONES on TB_SALONES.ID = TB_MESAS.ID_SALON  WHERE TB_TICKETS_LIN.ID_ARTICULO = ? AND TB_TICKETS_LIN.ESTADO < ? AND TB_TICKETS_LIN.ANULADA <> ? GROUP BY TB_TICKETS_LIN.ID_TICKET", new String[]{String.valueOf(id), String.valueOf(2), "true"});
        return cursor;
    }

    /**
     * Runs caller-supplied SQL and parses each row by column name, as cargarTicketsLineas does,
     * and also reads ROWID and NUM_WEB. A name absent from the result makes getColumnIndex return
     * -1, and the read then throws, except inside the ALIAS and NUM_ECOM try blocks.
     */
    public void cargarTickets(String consulta, String[] args) {
        Tickets.clear();
        try {
            cursorTickets = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(consulta, args);
            if (cursorTickets.moveToFirst()) {
                do {
                    Ticket t = new Ticket();
                    t.setRowid(cursorTickets.getLong(cursorTickets.getColumnIndex("ROWID")));
                    t.setId(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ID"))));
                    t.setNumTicket(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("NUMERO"))));
                    if (cursorTickets.getString(cursorTickets.getColumnIndex("ID_EMPLEADO")) != null)
                        t.setIdCamarero(context, Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ID_EMPLEADO"))));
                    t.setBase(Long.parseLong(cursorTickets.getString(cursorTickets.getColumnIndex("HORA_LLEGADA"))));
                    t.setHaSonado(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ESTADO_SONADO"))));

                    String cobrado = cursorTickets.getString(cursorTickets.getColumnIndex("COBRADO"));
                    // As in getTicketConId, only the exact text 1 or true marks the ticket paid.
                    if (cobrado.equals("1") || cobrado.equals("true")) {
                        t.setCobrado(true);
                    } else {
                        t.setCobrado(false);
                    }
                    if (cursorTickets.getString(cursorTickets.getColumnIndex("ID_MESA")) != null)
                        t.setMesa(context, (Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("ID_MESA")))));

                    t.setComensales(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("COMENSALES"))));
                    t.setNombre(cursorTickets.getString(cursorTickets.getColumnIndex("NOMBRE")));
                    try {
                        t.setAlias(cursorTickets.getString(cursorTickets.getColumnIndex("ALIAS")));
                    } catch (Exception e) {

                    }
                    try {
                        t.setNum_ecom(cursorTickets.getString(cursorTickets.getColumnIndex("NUM_ECOM")));
                    } catch (Exception e) {

                    }
                    t.setServido(Boolean.parseBoolean(cursorTickets.getString(cursorTickets.getColumnIndex("SERVIDO"))));
                    t.setCodDireccion(Integer.parseInt(cursorTickets.getString(cursorTickets.getColumnIndex("COD_DIRECCION"))));
                    t.setFechaPreparacion(cursorTickets.getString(cursorTickets.getColumnIndex("FECHA_PREPARACION")));
                    t.setInstalacion(cursorTickets.getString(cursorTickets.getColumnIndex("INSTALACION")));
                    t.setNotas(cursorTickets.getString(cursorTickets.getColumnIndex("NOTAS")));
                    t.setDelivery(cursorTickets.getString(cursorTickets.getColumnIndex("DELIVERY")).equalsIgnoreCase("1"));
                    t.setRecoger(cursorTickets.getString(cursorTickets.getColumnIndex("RECOGER")).equalsIgnoreCase("1"));
                    t.setWeb(cursorTickets.getString(cursorTickets.getColumnIndex("WEB")).equalsIgnoreCase("1"));

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    // NUM_WEB is read with getInt, which gives 0 for NULL instead of throwing.
                    t.setNumWeb(cursorTickets.getInt(cursorTickets.getColumnIndex("NUM_WEB")));
                    if (!sp.getBoolean("ordenacion_llegada_ticket", false)) {
                        Tickets.add(t);
                    } else {
                        Tickets.add(0, t);
                    }
                } while (cursorTickets.moveToNext());
            }
        } finally {
            cursorTickets.close();
        }
    }


    /**
     * Sums the pending units of an article, meaning lines with ESTADO below 2 and ANULADA 'false',
     * optionally limited to the salons in the filtroSalon set. Returns 0.0 when nothing matches,
     * when SUM is NULL, or when the query throws.
     */
    public Double getTotalArticulos(int idArticulo) {
        Cursor cursor;
        // The salon filter is read from SplashActivity2.sp, not from the default preferences that
        // the other filters here use.
        Set<String> filtroSalon = SplashActivity2.sp.getStringSet("filtroSalon", null);
        if (filtroSalon != null && filtroSalon.size() != 0) {
            String filtroText = TextUtils.join(",", filtroSalon);
            String[] listaSeparadaComas = filtroText.split(",");
            StringBuilder condicion = new StringBuilder();
            for (int i = 0; i < listaSeparadaComas.length; i++) {
                if (i > 0) condicion.append(" OR ");
                // Each salon id becomes an OR term pasted into the SQL, so {2, 5} gives S.ID = 2
                // OR S.ID = 5.
                condicion.append("S.ID" + " = " + listaSeparadaComas[i]);
            }
            // An entry of -1 in the filter also admits tickets without a table. The clause X = -1
            // is true only when X is -1, so placing 2500 there makes that branch false and leaves
            // such tickets out.
            boolean mostrarSinMesa = filtroText.contains("-1");
            String whereMesasSinAsignar = "-1";
            if (!mostrarSinMesa) {
                whereMesasSinAsignar = "2500";
            }

            String sql = "SELECT SUM(TL.UNIDADES)" +
                    "FROM TB_TICKETS_LIN TL " +
                    "JOIN TB_TICKETS T ON TL.ID_TICKET = T.ID " +
                    "LEFT JOIN TB_MESAS M ON T.ID_MESA = M.ID " +
                    "LEFT JOIN TB_SALONES S ON M.ID_SALON = S.ID " +
                    "WHERE ((" + condicion.toString() + ") OR (T.ID_MESA IS NULL AND " + whereMesasSinAsignar + " = -1)) " +
                    "AND TL.ESTADO < 2 " +
                    "AND TL.ANULADA = 'false' " +
                    "AND TL.ID_ARTICULO = ? " +
                    "GROUP BY TL.ID_ARTICULO";
            cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(idArticulo)});
        } else {
            cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT SUM(UNIDADES) FROM TB_TICKETS_LIN WHERE ID_ARTICULO = ? AND ESTADO < 2 AND ANULADA = 'false'", new String[]{String.valueOf(idArticulo)});
        }


        Double total = 0.0;
        try {
            // A NULL SUM, which SQLite returns when no line matches, is skipped, and total stays
            // 0.0.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                total = Double.parseDouble(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "getTotalArticulos: ", e);
        } finally {
            cursor.close();
        }
        return total;
    }

    /**
     * Sets COBRADO to the text true, which every reader in this class treats as paid.
     */
    public void cobrarTicket(long idTicket) {
        String sql = "UPDATE TB_TICKETS SET COBRADO = 'true' WHERE ID = " + idTicket;
        BaseDatos.getInstance(context).getWritableDatabase().execSQL(sql);
    }

    /**
     * Returns true for COBRADO exactly 1 or true. A missing ticket or a NULL value gives false.
     */
    public boolean ticketCobrado(long idTicket) {
        boolean cobrado = false;
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT COBRADO FROM TB_TICKETS WHERE ID = ? ", new String[]{String.valueOf(idTicket)});
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                String isCobrado = cursor.getString(0);
                if (isCobrado.equals("1") || isCobrado.equals("true")) {
                    cobrado = true;
                }
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return cobrado;
    }

    /**
     * Reloads Tickets with the distinct tickets referenced by the current Lineas, so a line load
     * has to come first. With no lines the list becomes ID IN (), which SQLite accepts and which
     * matches nothing. ordenarPorModificacion adds ORDER BY ULTIMA_MODIFICACION DESC, and the
     * ordenacion_llegada_ticket preference inside cargarTickets can then reverse that order.
     */
    public void cargarTicketsBasadosEnLineas(boolean ordenarPorModificacion) {
        Set<String> idtickets = new HashSet<String>();
        for (Linea l : Lineas
        ) {
            idtickets.add(String.valueOf(l.getId_ticket()));
        }

        // TextUtils.join turns {3, 7} into 3,7 for the IN list. The HashSet's order is arbitrary,
        // but the SQL decides the row order.
        String idsem = TextUtils.join(",", idtickets);
        String sql = "SELECT TB_TICKETS.* FROM TB_TICKETS WHERE ID IN (" + idsem + ") " + (ordenarPorModificacion ? "ORDER BY ULTIMA_MODIFICACION DESC" : "");
        cargarTickets(sql, null);

    }

    /**
     * Counts a ticket's lines at state estado or, when otros is a non-empty comma list, at any of
     * those states as well. estado 2 with otros 3,4 builds (ESTADO = ? OR ESTADO IN (3,4)). An
     * empty otros builds (ESTADO = ?), and a null otros throws on equals. otros is pasted into the
     * SQL as it stands.
     */
    public int getNumeroLineasConEstado(long idTicket, int estado, String otros) {
        int numLineas = 0;
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT COUNT (ID) FROM TB_TICKETS_LIN WHERE ID_TICKET = ? AND " +
                        "(ESTADO = ?" + (otros.equals("") ? ")" : " OR ESTADO IN (" + otros + "))"), new String[]{
                        String.valueOf(idTicket), String.valueOf(estado)
                });
        try {
            if (cursor.moveToFirst()) {
                numLineas = Integer.parseInt(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return numLineas;
    }

    /**
     * Returns the first non-zero COLOR_MENU among the menu's lines, or colorPorDefecto when there
     * is none. GROUP BY gives one row per distinct colour, and without ORDER BY the row taken is
     * whichever SQLite returns first.
     */
    public int getColorMenu(int lineaMenu, int colorPorDefecto) {
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT COLOR_MENU FROM TB_TICKETS_LIN WHERE LINEA_MENU = ? AND COLOR_MENU <> 0 group by COLOR_MENU", new String[]{String.valueOf(lineaMenu)});
        int color = colorPorDefecto;
        try {
            if (cursor.moveToFirst()) {
                color = Integer.parseInt(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return color;
    }

    /**
     * Before the lookup, deletes every ticket that has no lines. Returns the ticket's ID when it
     * exists with ELIMINADO 0, otherwise -1. If any line holds a NULL ID_TICKET, NOT IN yields
     * NULL for every ticket and the delete removes nothing.
     */
    public long ExisteTicket(int idTicket) {
        BaseDatos.getInstance(context).getReadableDatabase().execSQL("DELETE FROM TB_TICKETS WHERE ID NOT IN (SELECT DISTINCT(ID_TICKET) FROM TB_TICKETS_LIN)");

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT ID FROM TB_TICKETS WHERE ID = ? AND ELIMINADO = 0", new String[]{String.valueOf(idTicket)});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else return -1;
        } finally {
            cursor.close();

        }
    }

    /**
     * Static twin of ExisteTicket: it runs the same delete first, returns a boolean, and opens the
     * database through contextStatic.
     */
    public static boolean existeTicketBoolean(int idTicket) {
        BaseDatos.getInstance(contextStatic).getReadableDatabase().execSQL("DELETE FROM TB_TICKETS WHERE ID NOT IN (SELECT DISTINCT(ID_TICKET) FROM TB_TICKETS_LIN)");

        Cursor cursor = BaseDatos.getInstance(contextStatic).getReadableDatabase().rawQuery("SELECT ID FROM TB_TICKETS WHERE ID = ? AND ELIMINADO = 0", new String[]{String.valueOf(idTicket)});
        try {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            else{
                cursor.close();
                return false;
            }
        } finally {
            cursor.close();

        }
    }

    /**
     * True when a line with this id exists, whatever its state.
     */
    public boolean  ExisteLinea(int idLinea) {
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT id FROM TB_TICKETS_LIN WHERE ID = ?", new String[]{String.valueOf(idLinea)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();

        }
    }

    /**
     * Every salon's ID and NOMBRE in SQLite order; a NULL ID throws on parseInt.
     */
    public ArrayList<Salon> getSalones() {
        ArrayList<Salon> salones = new ArrayList<>();

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().query("TB_SALONES", new String[]{"ID", "NOMBRE"}, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Salon s = new Salon();
                    s.setID(Integer.parseInt(cursor.getString(0)));
                    s.setDescripcion(cursor.getString(1));
                    salones.add(s);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }


        return salones;
    }

    /**
     * Returns the ID_SALON of the ticket's table as a string, or -1 when the ticket has no table;
     * -1 is the same text getTotalArticulos treats as the no-table filter entry.
     */
    public String getIdSalonTicket(long idTicket) {
        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT ID_SALON FROM TB_MESAS inner join TB_TICKETS on TB_TICKETS.ID_MESA = TB_MESAS.ID where TB_TICKETS.ID = ?", new String[]{String.valueOf(idTicket)});

        String idSalon = "-1";
        try {
            if (cursor.moveToFirst()) {
                idSalon = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return idSalon;
    }

    /**
     * Returns -1 when no table has that id; a NULL NUMERO reads as 0.
     */
    public int getNumeroMesa(int idMesa) {

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT NUMERO FROM TB_MESAS where ID = ?", new String[]{String.valueOf(idMesa)});
        int numeroMesa = -1;
        try {
            if (cursor.moveToFirst()) {
                numeroMesa = cursor.getInt(0);
            }
        } finally {
            cursor.close();

        }
        return numeroMesa;
    }

    /**
     * Reads ID_MESA from the ticket itself, skipping tickets whose ELIMINADO is not 0, and returns
     * -1 when none matches. A ticket without a table reads its NULL ID_MESA as 0.
     */
    public int getIdMesaTicket(int idTicket) {

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT ID_MESA FROM TB_TICKETS where ID = ? AND ELIMINADO = 0", new String[]{String.valueOf(idTicket)});
        int idMesa = -1;
        try {
            if (cursor.moveToFirst()) {
                idMesa = cursor.getInt(0);
            }
        } finally {
            cursor.close();

        }
        return idMesa;
    }

    /**
     * Links an article to a print zone unless that pair already exists, so repeating the call adds
     * at most one row.
     */
    public void asignarArticuloZonaImp(int idArticulo, int idZona) {
        BaseDatos.getInstance(context).getWritableDatabase().execSQL("INSERT INTO TB_ZONAS_IMPRESION_ARTICULOS" +
                "(ID_ARTICULO,ID_ZONA)" +
                " SELECT " + idArticulo + "," + idZona +
                " WHERE NOT EXISTS(SELECT 1 FROM TB_ZONAS_IMPRESION_ARTICULOS " +
                "WHERE id_zona = " + idZona +
                " and id_articulo = " + idArticulo + ");");
    }

    /**
     * Every print zone's ID and DESCRIPCION, in SQLite order.
     */
    public ArrayList<Zona_impresion> getZonasImpresion() {
        ArrayList<Zona_impresion> zonasImpresion = new ArrayList<>();

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().query("TB_ZONAS_IMPRESION", new String[]{"ID", "DESCRIPCION"}, null, null, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Zona_impresion zi = new Zona_impresion();
                    zi.setId(Integer.parseInt(cursor.getString(0)));
                    zi.setDescripcion(cursor.getString(1));
                    zonasImpresion.add(zi);
                } while (cursor.moveToNext());
            }
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return zonasImpresion;
    }

    /**
     * Decides whether an article belongs to the zones this device shows. With no enabled zones it
     * returns true, unless mostrar_pedidos_otras_zonas is on and other zones are configured, in
     * which case it falls through to the queries. The article matches if it is linked to any
     * enabled zone or to any zone in filtrosOtrasZonaImpresion, whatever that flag says. For
     * enabled {1, 3} and an article in zone 3, the result is true.
     */
    public boolean articuloEnZonaImpresion(int idArticulo) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean articuloEnZonaImpresion = false;
        Boolean mostrarOtrasZonasImpresionActivado = preferences.getBoolean("mostrar_pedidos_otras_zonas", false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> zonasHablitadas = sp.getStringSet("filtrosZonaImpresion", null);
        Set<String> otrasZonasImp = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtrosOtrasZonaImpresion", null);
        if (zonasHablitadas == null || zonasHablitadas.size() == 0) {
            if (!mostrarOtrasZonasImpresionActivado) {
                Log.i(TAG, "articuloEnZonaImpresion: true porque las zonashabilitadas es null o 0");
                return true;
            } else {
                if ((otrasZonasImp == null || otrasZonasImp.size() == 0)) {
                    Log.i(TAG, "articuloEnZonaImpresion: true porque las zonashabilitadas es null o 0");
                    return true;
                }
            }
        }


        Cursor cursor = null;
        if (zonasHablitadas != null) {
            // Zone ids are joined into the IN list as raw text. An empty enabled set reaching this
            // point gives IN (), which matches nothing and leaves the decision to the other-zones
            // query.
            cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(String.format(
                    Locale.getDefault(), " SELECT ID_ZONA FROM TB_ZONAS_IMPRESION_ARTICULOS" +
                            " WHERE ID_ARTICULO = %d and ID_ZONA in (%s)", idArticulo, TextUtils.join(",", zonasHablitadas)), null);
        }
        Cursor cursorOtras = null;
        if (otrasZonasImp != null && otrasZonasImp.size() > 0) {
            cursorOtras = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(String.format(
                    Locale.getDefault(), " SELECT ID_ZONA FROM TB_ZONAS_IMPRESION_ARTICULOS" +
                            " WHERE ID_ARTICULO = %d and ID_ZONA in (%s)", idArticulo, TextUtils.join(",", otrasZonasImp)), null);
        }
        try {
            if ((cursor != null && cursor.moveToFirst()) || (cursorOtras != null && cursorOtras.moveToFirst())) {
                Log.i(TAG, "articuloEnZonaImpresion: True porque la query ha devuelto algo");
                articuloEnZonaImpresion = true;
            }
        } finally {
            if (cursor != null) cursor.close();
            if (cursorOtras != null) cursorOtras.close();

        }
        return articuloEnZonaImpresion;
    }

    /**
     * True when filtroGC is unset or empty, or when it contains the line's group id as text. A
     * line with group -1 passes a non-empty filter only if -1 is in it.
     */
    public boolean articuloEnGrupoCocina(Linea linea) {
        Set<String> gruposCocina = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtroGC", null);
        String idGrupoCocina = String.valueOf(linea.getIdGrupoCocina());
        if (gruposCocina == null || gruposCocina.size() == 0) {
            Log.i(TAG, "articuloEnGrupoCocina: true porque grupos cocina es null o 0");
            return true;
        } else {
            if (gruposCocina.contains(idGrupoCocina)) {
                Log.i(TAG, "articuloEnGrupoCocina: true porque el grupo cocina de la linea coincide con el filtro");
                return true;
            }
        }
        return false;
    }


    /**
     * All zone ids linked to the article; the list is empty when there are none.
     */
    public ArrayList<Integer> getZonasImpresionArticulo(int idArticulo) {
        ArrayList<Integer> zonasImpresion = new ArrayList<>();

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery(String.format(
                Locale.getDefault(), " SELECT ID_ZONA FROM TB_ZONAS_IMPRESION_ARTICULOS" +
                        " WHERE ID_ARTICULO = %d", idArticulo), null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    zonasImpresion.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return zonasImpresion;
    }

    /**
     * True when every line of the ticket is archived (ANULADA_ARCHIVADA 'true') or at ESTADO 3; a
     * line that is both is counted once because of the OR. A ticket with no lines gives 0 = 0 and
     * returns true.
     */
    public boolean lineasAnuladasYServidas(long idTicket) {
        boolean quitar = true;
        int totalLineas = 0;
        int totalAnuladas = 0;
        Cursor c = BaseDatos.getInstance(context).getReadableDatabase().
                rawQuery("SELECT COUNT (ID) FROM TB_TICKETS_LIN WHERE ID_TICKET = ? AND (ANULADA_ARCHIVADA = 'true' OR ESTADO = 3)"
                        , new String[]{String.valueOf(idTicket)});
        try {
            if (c.moveToFirst()) {
                totalAnuladas = Integer.parseInt(c.getString(0));
                Log.i(TAG, "lineasAnuladasYServidas: totalAnuladas:" + totalAnuladas);

            }
            // The first cursor is closed before the variable is reused; the finally block closes
            // only the second one.
            c.close();
            c = BaseDatos.getInstance(context).getReadableDatabase().
                    rawQuery("SELECT COUNT (ID) FROM TB_TICKETS_LIN WHERE ID_TICKET = ? ", new String[]{String.valueOf(idTicket)});

            if (c.moveToFirst()) {
                totalLineas = Integer.parseInt(c.getString(0));
                Log.i(TAG, "lineasAnuladasYServidas: TotalLineas:" + totalLineas);
            }
        } finally {
            c.close();
        }
        if (totalAnuladas != totalLineas) {
            quitar = false;
        }
        return quitar;
    }

    /**
     * Same comparison, using ANULADA instead of the archived flag, so voided but unarchived lines
     * count here. With 2 of 3 lines voided it returns false; with no lines it returns true.
     */
    public boolean lineasAnuladas(long idTicket) {
        boolean quitar = true;
        int totalLineas = 0;
        int totalAnuladas = 0;
        Cursor c = BaseDatos.getInstance(context).getReadableDatabase().
                rawQuery("SELECT COUNT(ID) FROM TB_TICKETS_LIN WHERE ID_TICKET = ? AND ANULADA = 'true' "
                        , new String[]{String.valueOf(idTicket)});
        try {
            if (c.moveToFirst()) {
                totalAnuladas = c.getInt(0);
                Log.i(TAG, "lineasAnuladas: totalAnuladas:" + totalAnuladas);
            }
            c.close();
            c = BaseDatos.getInstance(context).getReadableDatabase().
                    rawQuery("SELECT COUNT (ID) FROM TB_TICKETS_LIN WHERE ID_TICKET = ? ", new String[]{String.valueOf(idTicket)});

            if (c.moveToFirst()) {
                totalLineas = c.getInt(0);
                Log.i(TAG, "lineasAnuladas: TotalLineas:" + totalLineas);
            }
        } finally {
            c.close();
        }
        if (totalAnuladas != totalLineas) {
            quitar = false;
        }
        return quitar;
    }

    /**
     * A ticket that no longer exists counts as deleted. Otherwise only ELIMINADO 1 does, and any
     * other value, including a NULL read as 0, does not.
     */
    public boolean ticketEliminado(long idTicket) {
        boolean eliminado = false;

        Cursor cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT ELIMINADO FROM TB_TICKETS WHERE id = ?", new String[]{String.valueOf(idTicket)});
        try {
            if (!cursor.moveToFirst()) {
                return true;
            }
            eliminado = cursor.getInt(0) == 1;
        }finally {
            cursor.close();
        }
        return eliminado;
    }

    /**
     * With idTicketDestino 0, the ticket simply moves to table idMesa, provided its ELIMINADO is
     * 0. Otherwise every line of the original ticket is moved onto the destination ticket.
     */
    public void traspasarMesa(int idTicketOriginal, int idTicketDestino, int idMesa) {
        if(idTicketDestino == 0){
            BaseDatos.getInstance(context).getWritableDatabase().execSQL("UPDATE TB_TICKETS SET ID_MESA = " + idMesa + " WHERE ID = " + idTicketOriginal + " AND ELIMINADO = 0");
        }else{
            // getRowidTicket returns the ticket's ID column, or -1 when the ticket is missing or
            // deleted, so the UPDATE below rewrites ID_TICKET with ticket ids.
            long rowidTicketDestino = getRowidTicket(idTicketDestino);
            long rowidTicketOriginal = getRowidTicket(idTicketOriginal);
            if(rowidTicketDestino != -1 && rowidTicketOriginal != -1) {
                BaseDatos.getInstance(context).getWritableDatabase().execSQL("UPDATE TB_TICKETS_LIN SET ID_TICKET = " + rowidTicketDestino
                        + " WHERE ID_TICKET = " + rowidTicketOriginal);
                // The original ticket is deleted only when both lookups succeeded and its lines
                // were moved.
                Log.i(TAG, "traspasarMesa: Ticket eliminado: "+eliminarTicket(idTicketOriginal));
            }
        }
    }

    /**
     * Selects the ID column and returns it when the ticket exists with ELIMINADO 0; otherwise it
     * returns -1.
     */
    public long getRowidTicket(int idTicket) {
        Cursor cursor = null;
        try {
            cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT ID FROM TB_TICKETS WHERE ID = ? AND " +
                    "ELIMINADO =0", new String[]{String.valueOf(idTicket)});
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            } else {
                return -1;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * A missing line counts as voided. Otherwise only the exact text true does, and a NULL ANULADA
     * throws on equals.
     */
    public boolean isLineaAnulada(String idLinea){
        Cursor cursor = null;
        boolean anulada;
        try {
            cursor = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT ANULADA FROM TB_TICKETS_LIN WHERE ID = ?",new String[]{idLinea});
            if(cursor.moveToFirst()){
                anulada = cursor.getString(0).equals("true");
            } else {
                anulada = true;
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return anulada;
    }

    /**
     * Replaces this.Lineas with every line of the ticket, then appends to lineasZona each
     * non-voided line whose id is not already there. With omitirServidas set, a line at state 3 is
     * also left out, including when lineasZona starts empty.
     */
    public void cargarLineasOtrasZonas(long rowidTicket, ArrayList<Linea> lineasZona, Boolean omitirServidas) {
        //Carga las lineas del ticket y añade a lineasZona las no anuladas que aun no esten en la lista.
        cargarLineas("ID_TICKET = ?", new String[]{String.valueOf(rowidTicket)}, null, null, null);
        // esta holds the result of scanning lineasZona for the current line: true when the id is
        // already present, or, with omitirServidas, when the line is served. Until something is
        // added, lineasZona stays empty and the scan never runs, so esta is still false from its
        // declaration.
        boolean esta = false;
        for (int i = 0; i < this.Lineas.size(); i++) {

            //Si la linea esta anulada no se añade a las lineas de otras zonas.
            if (!this.Lineas.get(i).isAnulada()) {
                // Compares ids one by one and stops at the first match. Without a match, esta ends
                // as the served test from the last comparison.
                for (int j = 0; j < lineasZona.size(); j++) {
                    if (this.Lineas.get(i).getId() != lineasZona.get(j).getId()) {
                        // omitirServidas is unboxed here, so a null value throws
                        // NullPointerException as soon as lineasZona holds an entry with a
                        // different id. The final check below uses Boolean.TRUE.equals, which
                        // treats null as false.
                        if (omitirServidas && this.Lineas.get(i).getEstado() == Linea.ESTADO_SERVIDO) {
                            esta = true;
                        } else {
                            esta = false;
                        }
                    } else {
                        esta = true;
                    }
                    if(esta) break;
                }

                if(!esta && !(Boolean.TRUE.equals(omitirServidas) && this.Lineas.get(i).getEstado() == Linea.ESTADO_SERVIDO)){
                    lineasZona.add(this.Lineas.get(i));
                }
            }
        }

        //Se ordena lineasZona.
        try {
            // If the OrganizadorLineas sort throws, the error is logged and a Toast is shown,
            // which needs a Looper on the calling thread. lineasZona is then left unsorted or only
            // partly sorted.
            Collections.sort(lineasZona, new OrganizadorLineas(context));
        } catch (Exception e) {
            Log.e(TAG, "add: Error organizando lineas:" + e.getLocalizedMessage(), e);
            Toast.makeText(context, "No se han podido organizar las líneas de la última nota", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Normalises a preparation date and writes it to FECHA_PREPARACION of ticket id. A date
     * containing a dot goes through reemplazaPuntosBarrasFecha; otherwise one containing a dash
     * goes through reemplazaGuionesBarrasFecha. reemplazaBarrasGuionesFecha then runs, preceded by
     * reordenaFecha when tieneFormatoFechaCorrecto fails. Returns the number of rows updated, or
     * -1 when the update throws or id is rejected.
     */
    public int actualizaFechaPreparacion(String id, String fechaPreparacion) {

        if(fechaPreparacion != null) {
            if (fechaPreparacion.contains(".")) {
                fechaPreparacion = Utils.reemplazaPuntosBarrasFecha(fechaPreparacion);
            } else if (fechaPreparacion.contains("-")) {
                fechaPreparacion = Utils.reemplazaGuionesBarrasFecha(fechaPreparacion);
            }
            if (Utils.tieneFormatoFechaCorrecto(fechaPreparacion)) {
                fechaPreparacion = Utils.reemplazaBarrasGuionesFecha(fechaPreparacion);
            } else {
                fechaPreparacion = Utils.reordenaFecha(fechaPreparacion);
                fechaPreparacion = Utils.reemplazaBarrasGuionesFecha(fechaPreparacion);
            }
        }
        // completaFecha runs even when the input was null, since it sits outside the null check.
        fechaPreparacion = Utils.completaFecha(fechaPreparacion);

        if (id != "") {
            try {
                int i;
                ContentValues values = new ContentValues();
                values.put("FECHA_PREPARACION", fechaPreparacion);

                String args[] = {String.valueOf(id)};


                Log.d(TAG, "Valores: " + values.toString());

                // update binds id as a string to ID=?; a missing ticket updates 0 rows and returns
                // 0, not -1.
                i = BaseDatos.getInstance(context).getWritableDatabase().update("TB_TICKETS", values, "ID=?", args);

                return i;

            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return -1;
            }
        }
        return -1;
    }

    /**
     * Writes nota to NOTAS of ticket id with the same return convention: the number of rows
     * updated, 0 when there is no such ticket, and -1 when the update throws or id is rejected.
     */
    public int actualizaNotasTicket(String id, String nota) {
        if (id != "") {
            try {
                int i;
                ContentValues values = new ContentValues();
                values.put("NOTAS", nota);

                String args[] = {String.valueOf(id)};


                Log.d(TAG, "Valores: " + values.toString());

                i = BaseDatos.getInstance(context).getWritableDatabase().update("TB_TICKETS", values, "ID=?", args);

                return i;

            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return -1;
            }
        }
        return -1;
    }
}
