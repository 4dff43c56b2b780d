/*
 * Reads an XML stream of kitchen tickets. Header elements (T) become Ticket objects, line elements
 * (TL) and their menu entries (MI) become Linea objects, and comment or extra entries (CI, XI)
 * become Detalle_linea records; each is written to the local database as it is read and given
 * alarms. parse runs a single pull-parser loop and keeps the current ticket and line in fields,
 * which LeerLinea reads, so a T header must come before its lines and a TL before its MI entries.
 * Once the stream ends, lines with no database row are dropped and, when isNuevo is set, paid
 * tickets are removed; the lines and tickets come back as a two-slot array.
 */
package es.telnedex.glopdroidcheff.XMLParsers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Detalle_linea;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.ServidorUDP;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The result lists are fields that start empty once and are never cleared in parse, so a second
 * parse on the same instance returns the earlier tickets and lines along with the new ones.
 */
public class XMLPullParserHandlerTicketsEnteros {

    private static final String TAG = "LECTOR_ENTEROS";
    /**
     * Slot 0 gets the line list and slot 1 the ticket list; the backing array is a List[], so only
     * lists can be stored in it.
     */
    private Object[] objetos = new List[2];
    private List<Ticket> tickets = new ArrayList<>();
    /**
     * Header being read, replaced at every T start tag; it is null until the first T, and any TL
     * read before then throws a NullPointerException when LeerLinea asks for its rowid.
     */
    private Ticket ticket;
    private List<Linea> lineas = new ArrayList<>();
    /**
     * Last TL line read; MI entries take their parent name, employee and id from it, and the AI
     * end tag stores it.
     */
    private Linea linea;
    /**
     * The context comes from SplashActivity2's static getter when the object is built, and the
     * preferences and database helper below are created from it.
     */
    private Context contextOfApplication = SplashActivity2.getContextOfApplication();
    private SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(contextOfApplication);
    private DataBaseHelper dbHelper = new DataBaseHelper(contextOfApplication);

    /**
     * Short element and attribute names used in the XML; "C" serves both as the comment attribute
     * and, through cabecera and the literal in END_TAG, as the element that closes a ticket.
     */
    private static final String TB_TICKETS = "T";
    private static final String TB_TICKETS_LIN = "TL";
    private static final String DESCRIPCION = "D";
    private static final String COMENTARIO = "C";
    private static final String ID_ARTICULO_EXTRA = "I0";
    private static final String UNIDADES = "U";
    private static final String CANTIDAD = "CA";
    private static final String ID_LIN_TICKET_EXTRA = "IX";
    private static final String UNIDADES_ORIGINALES = "UO";
    private static final String ID_LIN_TICKET = "IL";
    private static final String DESCRIPCION_COCINA = "DC";
    private static final String ID_ARTICULO = "IA";
    private static final String ID_GRUPO_COCINA = "IG";
    private static final String ESTADO = "E";
    private static final String ARTICULO_INDIVIDUAL = "AI";
    private static final String MENU_INDIVIDUAL = "MI";
    private static final String ART_EXTRA_INDIVIDUAL = "XI";
    private static final String COMENTARIO_INDIVIDUAL = "CI";
    private static final String ALIAS = "AL";
    private static final String ID_MESA = "IM";
    private static final String ID_SALON = "SS";
    private static final String ID_CAMARERO_COBRO = "CC";
    private static final String NUM_DOC = "ND";
    private static final String COD_DIRECCION = "CD";
    private static final String FECHA_PREPARACION = "FR";
    private static final String INSTALACION = "II";
    private static final String NOTAS = "NT";
    private static final String RECOGER = "RE";
    private static final String ZONA = "SZ";
    private static final String cabecera = "C";
    private static final String detalle_individual = "DI";
    private static final String COMENSALES = "CO";
    private static final String ID_TICKET = "IT";
    private static final String ALIAS_PEDIDO = "ALI";
    private static final String TB_TICKETS_LIN_MENU = "TM";
    private static final String ID_EMPLEADO = "IE";
    private static final String TICKETDELIVERY = "TD";


    public List<Ticket> getTickets() {
        return tickets;
    }

    public List<Linea> getLineas() {
        return lineas;
    }

    /**
     * With isNuevo true, paid tickets are neither written to the database nor returned. Only
     * XmlPullParserException and IOException are caught for the whole loop; a missing required
     * attribute gives null from getAttributeValue and a NullPointerException, and an empty numeric
     * one gives a NumberFormatException, and both end the call.
     */
    public Object[] parse(InputStream is, boolean isNuevo) {
        // Emptied first so that, when parse returns, the shared list holds only lines this call
        // stored with a positive row id.
        ServidorUDP.lineasAñadidas.clear();
        Log.i(TAG, "parse: Parseando ticket.");
        // Comments and extras of the current article, kept until the AI end tag writes them and
        // empties the buffer.
        List<Detalle_linea> detalles = new ArrayList<>();

        // Number of menu sub-lines stored since the last TM end tag; a new menu color is drawn
        // only when it is above zero.
        int articulosMenu = 0;

        Random rnd = new Random();
        // Opaque random color for menu lines: red is drawn from 0 to 255, green and blue from 0 to
        // 254.
        int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(255), rnd.nextInt(255));

        try {
            XmlPullParser xpp;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Attributes are read with a null namespace, meaning attributes that carry no
            // namespace.
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
            // A null encoding lets the parser detect it from the stream itself.
            xpp.setInput(is, null);

            int eventType = xpp.getEventType();

            // Whether the current header was unknown to the database; it goes back to true at each
            // C end tag.
            boolean nuevo = true;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Only START_TAG and END_TAG use the name; for other events it may be null.
                String name = xpp.getName();
                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        if (name.equalsIgnoreCase(TB_TICKETS)
                                ) {
                            Log.i(TAG, "parse: [TB_TICKETS]");
                            ticket = new Ticket();

                            // An empty id is only logged; parseInt on the next line then throws
                            // and ends the parse.
                            if (xpp.getAttributeValue(null, ID_TICKET).equals(""))
                                Log.e(TAG, "parse: ID_TICKET es null");
                            ticket.setId(Integer.parseInt(xpp.getAttributeValue(null, ID_TICKET)));

                            if (xpp.getAttributeValue(null, COMENSALES).equals(""))
                                Log.e(TAG, "parse: COMENSALES es null");
                            ticket.setComensales(Integer.parseInt(xpp.getAttributeValue(null, COMENSALES)));

                            Log.i(TAG, String.format("parse: [TB_TICKETS] idTicket: %d", ticket.getRowid()));
                            // ExisteTicket returning -1 marks a ticket not yet stored. Only such
                            // tickets are written below and collected when the C end tag closes;
                            // they are stored with their id as ROWID, as the JSON tickets are, so
                            // lookups by ROWID (the fast-food alarm's lines) find them.
                            ticket.setRowid(dbHelper.ExisteTicket(ticket.getId()));
                            // A new ticket's rowid becomes its own id, so its lines, which take
                            // the ticket's rowid in LeerLinea, point at that id.
                            nuevo = ticket.getRowid() == -1;
                            if (nuevo) ticket.setRowid(ticket.getId());
                            Log.i(TAG, "parse:[START_TAG][TB_TICKETS] Leyendo cabecera. El ticket " + ticket.getRowid() + (nuevo ? " existe." : " no existe."));
                            // ECOM is read by its full attribute name instead of a short constant.
                            String salon = xpp.getAttributeValue(null, ID_SALON);
                            String alias = xpp.getAttributeValue(null, ALIAS);
                            String alias2 = xpp.getAttributeValue(null, ALIAS_PEDIDO);
                            String ecom = xpp.getAttributeValue(null, "ECOM");
                            ticket.setNombre(alias);

                            // Any error from setting the order alias or the e-commerce number is
                            // swallowed, so the rest of the header is still read.
                            try {
                                ticket.setAlias(alias2);
                            } catch (Exception e) {
                            }
                            try {
                                ticket.setNum_ecom(ecom);
                            } catch (Exception e) {
                            }
                            Log.i(TAG, "parse:[START_TAG][TB_TICKETS] Alias OK");
                            String valorMesa = xpp.getAttributeValue(null, ID_MESA);
                            Log.i(TAG, "parse:[START_TAG][TB_TICKETS] Valor mesa: " + valorMesa);
                            // IM empty or holding two quote characters gives table 0; otherwise
                            // the text must be an integer.
                            if (!valorMesa.equals("") && !valorMesa.equals("\"\"") && valorMesa.length() != 0) {
                                Log.i(TAG, "parse:[START_TAG][TB_TICKETS] asigno mesa a valormesa");
                                ticket.setMesa(contextOfApplication, Integer.parseInt(valorMesa));
                            } else {
                                Log.i(TAG, "parse:[START_TAG][TB_TICKETS] asigno mesa a 0");
                                ticket.setMesa(contextOfApplication, 0);
                            }

                            Log.i(TAG, "parse:[START_TAG][TB_TICKETS] mesa ok");
                            // SS empty or quoted-empty gives salon -1 named "Barra". Both salon
                            // ids set here are overwritten by the ZONA step below.
                            if (salon.equals("") || salon.equals("\"\"")) {

                                ticket.setIdSalon(contextOfApplication, -1);
                                ticket.setSalon("Barra");
                            } else {
                                if (!valorMesa.equals("") && !valorMesa.equals("\"\""))
                                    ticket.setMesa(contextOfApplication, Integer.parseInt(valorMesa));
                                ticket.setIdSalon(contextOfApplication, Integer.parseInt(salon));
                            }
                            // HORA_LLEGADA, when it is a real number, becomes the timer base;
                            // otherwise the base is the milliseconds since boot at parse time.
                            String timeInbase = xpp.getAttributeValue(null, "HORA_LLEGADA");
                            if (timeInbase != null && !timeInbase.equals("") && !timeInbase.equals("\"\"") && !timeInbase.equals("null"))
                                ticket.setBase(Long.parseLong(timeInbase));
                            else ticket.setBase(SystemClock.elapsedRealtime());

                            // Any failure here, such as a missing or non-numeric CC, leaves the
                            // waiter id at 0 and the waiter name unset.
                            try {
                                if (!xpp.getAttributeValue(null, ID_CAMARERO_COBRO).equals("")) {
                                    String camarero = dbHelper.getCamareroConID(Integer.parseInt(xpp.getAttributeValue(null, ID_CAMARERO_COBRO)));
                                    ticket.setIdCamarero(contextOfApplication, Integer.parseInt(xpp.getAttributeValue(null, ID_CAMARERO_COBRO)));
                                    ticket.setCamarero(camarero);
                                } else {
                                    ticket.setIdCamarero(contextOfApplication, 0);
                                    Log.i(TAG, "No existe el camarero en ticket " + ticket.getRowid());
                                }
                            } catch (Exception e) {
                                ticket.setIdCamarero(contextOfApplication, 0);
                                Log.e(TAG, "Catch: No existe el camarero en ticket " + ticket.getRowid());
                            }

                            if (xpp.getAttributeValue(null, NUM_DOC).equals(""))
                                Log.e(TAG, "parse: NUM_DOC es null");
                            // NUM_DOC of -1 means unpaid; any other number marks the ticket as
                            // paid, for example "1234" gives cobrado true.
                            ticket.setCobrado(Integer.parseInt(xpp.getAttributeValue(null, NUM_DOC)) != -1);
                            // Empty optional attributes here are only logged and the field keeps
                            // its default; the empty test throws if the attribute is absent.
                            if (xpp.getAttributeValue(null, COD_DIRECCION).equals("")) {
                                Log.e(TAG, "parse: COD_DIRECCION es null");
                            } else {
                                ticket.setCodDireccion(Integer.parseInt(xpp.getAttributeValue(null, COD_DIRECCION)));
                            }
                            if (xpp.getAttributeValue(null, FECHA_PREPARACION).equals(""))
                                Log.e(TAG, "parse: FECHA_PREPARACION es null");
                            else {
                                ticket.setFechaPreparacion(xpp.getAttributeValue(null, FECHA_PREPARACION));
                            }
                            if (xpp.getAttributeValue(null, INSTALACION).equals(""))
                                Log.e(TAG, "parse: INSTALACION es null");
                            else {
                                ticket.setInstalacion(xpp.getAttributeValue(null, INSTALACION));
                            }
                            if (xpp.getAttributeValue(null, NOTAS).equals(""))
                                Log.e(TAG, "parse: NOTAS es null o está en blanco");
                            else {
                                ticket.setNotas(xpp.getAttributeValue(null, NOTAS));
                            }

                            // RE "0": no pickup, delivery only when the address code is non-zero,
                            // so CD "15" gives delivery. RE "1": pickup and delivery, with the
                            // pickup salon. Any other value: delivery when the address code is
                            // positive, otherwise neither.
                            if (xpp.getAttributeValue(null, RECOGER).equals("0")) {
                                ticket.setRecoger(false);
                                if (ticket.getCodDireccion() == 0) {
                                    ticket.setDelivery(false);
                                } else {
                                    ticket.setDelivery(true);
                                }
                            } else if (xpp.getAttributeValue(null, RECOGER).equals("1")) {
                                ticket.setRecoger(true);
                                ticket.setDelivery(true);
                                ticket.setIdSalon(dbHelper.getIdSalonRecoger());
                            } else if (ticket.getCodDireccion() > 0) {
                                ticket.setDelivery(true);
                                ticket.setRecoger(false);
                            } else {
                                ticket.setRecoger(false);
                                ticket.setDelivery(false);
                            }
                            // Web tickets are ECOM installations, matched ignoring case, that are
                            // also delivery; a null installation throws and is logged.
                            try {
                                if (ticket.getInstalacion().equalsIgnoreCase("ECOM")) {
                                    if (ticket.isDelivery()) {
                                        ticket.setWeb(true);
                                    }
                                    Log.d(TAG, "parse: El ticket es web");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "parse: El ticket leido tiene instalación null");
                            }

                            // With ZONA empty, the salon is the first salons row whose ZONA column
                            // is set, or 0 if there is none; the query has no ORDER BY, so SQLite
                            // picks the row order. Otherwise the zone id is mapped to a salon.
                            if (xpp.getAttributeValue(null, ZONA).equals("")) {
                                int resultado = 0;
                                SQLiteDatabase db = BaseDatos.getInstance(contextOfApplication).getReadableDatabase();
                                Cursor c = db.rawQuery("SELECT TB_SALONES.ID FROM TB_SALONES WHERE TB_SALONES.ZONA is not null", null);
                                if (c.moveToFirst()) {
                                    resultado = Integer.parseInt(c.getString(0));
                                }
                                c.close();
                                ticket.setIdSalon(resultado);
                            } else {
                                ticket.setIdSalon(contextOfApplication, DataBaseHelper.getIdSalonPorIdZona(xpp.getAttributeValue(null, ZONA)));
                            }
                            // Must run after the ZONA step, because the placeholder table is
                            // created in the salon set there; tickets already in the database keep
                            // their table.
                            if (ticket.isDelivery()) {
                                Log.i(TAG, "parse: El ticket es delivery, creando mesa ficticia para guardarlo en el salón");
                                if (!DataBaseHelper.existeTicketBoolean(ticket.getId())) {
                                    int mesa = dbHelper.crearMesaFicticia(ticket.getIdSalon());
                                    ticket.setMesa(contextOfApplication, mesa);
                                }
                            }
                            Log.i(TAG, "parse:[START_TAG] Llamando a addToDb()");

                            // Only unknown tickets are written; when isNuevo is set, paid ones are
                            // skipped too.
                            if (nuevo) {
                                if (!isNuevo) ticket.addToDb(contextOfApplication);
                                else if (isNuevo && !ticket.isCobrado()) {
                                    ticket.addToDb(contextOfApplication);
                                }
                            }
                            // With the fastfood preference on, every header gets an alarm, whether
                            // the ticket is new or already stored.
                            if (sp.getBoolean("fastfood", false)) {
                                Alarmas.addAlarmFastFood(contextOfApplication, ticket);
                            }
                        } else if (name.equalsIgnoreCase(TICKETDELIVERY)) {
                            String id_ticket = "";
                            try {
                                if (!xpp.getAttributeValue(null, "ID_TICKET").equals("")) {
                                    id_ticket = xpp.getAttributeValue(null, "ID_TICKET");
                                } else
                                    Log.e(TAG, "parse: ID_TICKET es null");
                            } catch (Exception e) {
                                Log.e(TAG, "parse: Error:" + e.getMessage());
                            }
                            try {
                                if (xpp.getAttributeValue(null, "FECHA_REPARTO").equals(""))
                                    Log.e(TAG, "parse: FECHA_REPARTO es null");
                                else {
                                    String fecha = xpp.getAttributeValue(null, "FECHA_REPARTO");
                                    // The delivery date is written only when a context was
                                    // obtained; the log call runs either way.
                                    if (contextOfApplication != null)
                                        dbHelper.actualizaFechaPreparacion(id_ticket, fecha);
                                    Log.e(TAG, "parse: FECHA_REPARTO es " + xpp.getAttributeValue(null, "FECHA_REPARTO"));
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "parse: Error: " + e.getMessage());
                            }
                            try {
                                if (!xpp.getAttributeValue(null, "NOTAS").equals("")) {
                                    String nota = xpp.getAttributeValue(null, "NOTAS");
                                    dbHelper.actualizaNotasTicket(id_ticket, nota);
                                    Log.e(TAG, "parse: NOTAS es " + xpp.getAttributeValue(null, "NOTAS"));
                                } else
                                    Log.e(TAG, "parse: NOTAS es null");
                            } catch (Exception e) {
                                Log.e(TAG, "parse: Error:" + e.getMessage());
                            }
                        } else if (name.equalsIgnoreCase(TB_TICKETS_LIN)) {
                            Log.i(TAG, "parse:[START_TAG][TB_TICKETS_LIN], leemos linea.");
                            linea = LeerLinea(xpp, -1, -2);
                            Log.i(TAG, "parse:[START_TAG][TB_TICKETS_LIN],linea leida: " + linea.getName() + " id: " + linea.getId());
                            boolean disponible = true;
                            if (ticket.isCobrado()) {
                                if (linea.getEstado() == Linea.ESTADO_SERVIDO) {
                                    disponible = false;
                                }
                            }
                            if (disponible) {
                                lineas.add(linea);
                                Log.d(TAG, "parse: Lista añadida al listado de lineas " + linea.toString());
                            }
                        } else if (name.equalsIgnoreCase(detalle_individual)) {
                            Log.i(TAG, "parse: [detalle_individual]");
                        } else if (name.equalsIgnoreCase(COMENTARIO_INDIVIDUAL)) {
                            Log.i(TAG, "parse:[START_TAG][COMENTARIO_INDIVIDUAL], leemos comentario.");
                            // Comment text gets a "- " prefix and is tied to its line through IX;
                            // quantity comes from U.
                            Detalle_linea comentario = new Detalle_linea(Integer.parseInt(xpp.getAttributeValue(null, ID_LIN_TICKET_EXTRA)),
                                    xpp.getAttributeValue(null, UNIDADES),
                                    "- " + xpp.getAttributeValue(null, COMENTARIO), xpp.getAttributeValue(null, ID_ARTICULO_EXTRA));
                            Log.i(TAG, "parse:[START_TAG][COMENTARIO_INDIVIDUAL], comentario leido: " + comentario.getName() + " pertenece a linea " + comentario.getId_lin_ticket());
                            detalles.add(comentario);
                        } else if (name.equalsIgnoreCase(ART_EXTRA_INDIVIDUAL)) {
                            Log.i(TAG, "parse:[START_TAG][ART_EXTRA_INDIVIDUAL], leemos artículo extra.");
                            // Extras take their quantity from CA and get a "* " prefix unless they
                            // already start with "* " or "- ": "Sin sal" becomes "* Sin sal", and
                            // "- Poco hecho" is kept as it is.
                            if (xpp.getAttributeValue(null, DESCRIPCION).startsWith("* ") || xpp.getAttributeValue(null, DESCRIPCION).startsWith("- ")) {
                                Detalle_linea articuloExtra = new Detalle_linea(Integer.parseInt(xpp.getAttributeValue(null, ID_LIN_TICKET_EXTRA)),
                                        xpp.getAttributeValue(null, CANTIDAD),
                                        xpp.getAttributeValue(null, DESCRIPCION), xpp.getAttributeValue(null, ID_ARTICULO_EXTRA));
                                Log.i(TAG, "parse:[START_TAG][ART_EXTRA_INDIVIDUAL](1), artículo extra leido: " + articuloExtra.getName());
                                detalles.add(articuloExtra);
                            } else {
                                Detalle_linea articuloExtra = new Detalle_linea(Integer.parseInt(xpp.getAttributeValue(null, ID_LIN_TICKET_EXTRA)),
                                        xpp.getAttributeValue(null, CANTIDAD),
                                        "* " + xpp.getAttributeValue(null, DESCRIPCION), xpp.getAttributeValue(null, ID_ARTICULO_EXTRA));
                                Log.i(TAG, "parse:[START_TAG][ART_EXTRA_INDIVIDUAL](2), artículo extra leido: " + articuloExtra.getName());
                                detalles.add(articuloExtra);
                            }

                        }
                        // A separate if rather than another else-if; since a name matches one
                        // constant at most, only MI entries enter it.
                        if (name.equalsIgnoreCase(MENU_INDIVIDUAL)) {

                            try {
                                Log.i(TAG, "parse: [MENU_INDIVIDUAL]");
                                // Asks the database for the color tied to the parent line, handing
                                // over the current random color. The result is kept for the rest
                                // of this menu.
                                color = dbHelper.getColorMenu(linea.getId_lin_ticket(), color);
                                // The sub-line takes the parent's employee and line id, and its
                                // name becomes "parent: sub".
                                Linea lineaMenu = LeerLinea(xpp,
                                        linea.getIdEmpleado(), linea.getId_lin_ticket());

                                Log.i(TAG, "parse:[START_TAG][MENU_INDIVIDUAL] Leyendo linea de menu: " +
                                        lineaMenu.getName() + " id: " + lineaMenu.getId());
                                // Marking the parent as a menu keeps the AI end tag from storing
                                // it.
                                linea.setMenu(true);
                                lineaMenu.setColorMenu(color);
                                boolean disponible = true;
                                if (ticket.isCobrado()) {
                                    if (lineaMenu.getEstado() == Linea.ESTADO_SERVIDO) {
                                        disponible = false;
                                    }
                                }
                                if (disponible) {
                                    // When storing returns -1, the parent line, not this sub-line,
                                    // is removed from the list, and the sub-line is not added.
                                    long rowid = lineaMenu.addToDb2(contextOfApplication);
                                    if (rowid == -1) {
                                        lineas.remove(linea);
                                    } else {
                                        Alarmas.addAlarm(contextOfApplication, lineaMenu);
                                        articulosMenu++;
                                        Log.d(TAG, "parse: Linea añadida al listado de lineas: " + lineaMenu.toString());
                                        lineas.add(lineaMenu);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "parse: [MENU_INDIVIDUAL]", e);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Ends the current ticket; it is collected only when the header was
                        // unknown.
                        if (name.equalsIgnoreCase("C")) {
                            if (nuevo)
                                tickets.add(ticket);
                            nuevo = true;
                            break;
                        } else if (name.equalsIgnoreCase(ARTICULO_INDIVIDUAL)) {
                            try {

                                Log.i(TAG, "parse:[END_TAG][ARTICULO_INDIVIDUAL] " + (linea.isMenu() ? " la linea es menu " : "") + "detalles: " + String.valueOf(detalles.size()));
                                // Menu lines are stored when their MI entries are read
                                boolean disponible = !linea.isMenu();
                                if (!linea.isMenu()) {
                                    if (ticket.isCobrado()) {
                                        if (linea.getEstado() == Linea.ESTADO_SERVIDO) {
                                            disponible = false;
                                        }
                                    }
                                }
                                if (disponible) {
                                    long id = linea.addToDb2(contextOfApplication);
                                    if (id == -1) {
                                        lineas.remove(linea);
                                    } else if (id > 0) {
                                        Alarmas.addAlarm(contextOfApplication, linea);
                                        ServidorUDP.lineasAñadidas.add(linea);
                                    } else {
                                        Alarmas.addAlarm(contextOfApplication, linea);
                                    }
                                }
                                // The buffered details are written whether or not their line was
                                // stored, then cleared so they cannot attach to the next article.
                                for (Detalle_linea detalle : detalles) {
                                    detalle.addToDb(contextOfApplication);
                                }
                                detalles.clear();
                            } catch (Exception e) {
                                Log.e(TAG, "parse:[END_TAG][ARTICULO_INDIVIDUAL]", e);
                                // Cleared on failure as well, for the same reason.
                                detalles.clear();
                            }
                        } else if (name.equalsIgnoreCase(TB_TICKETS_LIN_MENU)) {
                            Log.d(TAG, "parse: Dentro de la etiqueta TM");
                            // Only a menu that stored sub-lines draws a new color, so the next
                            // menu looks different; an empty menu leaves the color as it is.
                            if (!(articulosMenu == 0)) {
                                try {
                                    Log.i(TAG, "parse:[END_TAG][TB_TICKETS_LIN_MENU]  articulosMenu != 0 borrando cabecera");
                                    color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(255), rnd.nextInt(255));
                                    articulosMenu = 0;
                                } catch (Exception e) {
                                    Log.e(TAG, "parse:[END_TAG][TB_TICKETS_LIN_MENU]" + e.getMessage(), e.getCause());
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        // Drops lines the database does not hold. j is stepped back after each removal so the
        // shifted element is checked: with [A,B,C] and B missing, j=1 removes B, drops to 0, then
        // moves to 1 and checks C.
        for (int j = 0; j < lineas.size(); j++) {
            if (!dbHelper.ExisteLinea(lineas.get(j).getId())) {
                Log.d(TAG, "parse: Eliminando linea: " + lineas.get(j).toString());
                lineas.remove(j);
                j--;
            }
        }
        // Removes one paid ticket per pass and rescans from the start, until a pass removes
        // nothing; for [paid, unpaid, paid], two passes remove and the third ends the loop.
        if (isNuevo) {
            while (true) {
                boolean haElimiado = false;
                for (int cont = 0; cont < tickets.size(); cont++)
                    if (tickets.get(cont).isCobrado() && isNuevo) {
                        tickets.remove(cont);
                        haElimiado = true;
                        break;
                    }
                if (!haElimiado) break;
            }
        }
        // The array and both lists are this instance's fields, so later calls on it change what
        // the caller already holds.
        objetos[0] = lineas;
        objetos[1] = tickets;
        Log.d(TAG, "parse: Antes de devolver los datos: Lineas = " + lineas.size() + "Tickets = " + tickets.size());
        return objetos;
    }

    /**
     * idEmpleadoFijo -1 reads the employee from IE; any other value is used as it is.
     * idLinTicketOrigen -2 marks a top-level line; any other value is the parent line id of a menu
     * sub-line, whose name is built from the linea field.
     */
    private Linea LeerLinea(XmlPullParser xpp, int idEmpleadoFijo, int idLinTicketOrigen) {
        if (xpp.getAttributeValue(null, ID_LIN_TICKET).equals("")) {
            Log.e(TAG, "LeerLinea: ID_LIN_TICKET es null");
        }
        // IL gives both the constructor argument and the id, and it must be an integer.
        Linea lineaAux = new Linea(Integer.parseInt(xpp.getAttributeValue(null, ID_LIN_TICKET)));
        Log.i(TAG, "LeerLinea: Linea creada.");
        lineaAux.setId(Integer.parseInt(xpp.getAttributeValue(null, ID_LIN_TICKET)));
        Log.i(TAG, "LeerLinea: id asignado: " + String.valueOf(lineaAux.getId()));
        if (idLinTicketOrigen == -2) {
            Log.i(TAG, "LeerLinea: id_lin_ticket == 2");
            lineaAux.setName(xpp.getAttributeValue(null, DESCRIPCION_COCINA));
            lineaAux.setId_lin_ticket(lineaAux.getId());
        } else {
            Log.i(TAG, "LeerLinea: id_lin_ticket=" + String.valueOf(idLinTicketOrigen));
            lineaAux.setName(linea.getName()+": "+xpp.getAttributeValue(null, DESCRIPCION_COCINA));
            lineaAux.setId_lin_ticket(idLinTicketOrigen);
        }
        Log.i(TAG, "LeerLinea: Nombre asignado: " + lineaAux.getName());

        if (xpp.getAttributeValue(null, ID_ARTICULO).equals(""))
            Log.e(TAG, "LeerLinea: ID_ARTICULO es null");
        lineaAux.setIdArticulo(Integer.parseInt(xpp.getAttributeValue(null, ID_ARTICULO)));
        // Print zones are looked up from the article id, so the article must be set first.
        lineaAux.setZonasImpresion(BaseDatos.getInstance(contextOfApplication).getIdZonaArticulo(lineaAux.getIdArticulo()));
        Log.i(TAG, "LeerLinea: Articulo asignado: " + xpp.getAttributeValue(null, ID_ARTICULO));
        // Links the line to the current header's rowid, which for a new ticket equals its id.
        lineaAux.setId_ticket(ticket.getRowid());
        Log.i(TAG, "LeerLinea: Ticket asignado: " + ticket.getRowid());
        // A missing or "0" U falls back to the original units in UO.
        String valor_unidades = xpp.getAttributeValue(null, UNIDADES);
        if (valor_unidades == null || valor_unidades.equals("0")) {
            valor_unidades = xpp.getAttributeValue(null, UNIDADES_ORIGINALES);
        }
        Log.i(TAG, "LeerLinea: Unidades: " + valor_unidades);
        String valor_estado = xpp.getAttributeValue(null, ESTADO);
        Log.i(TAG, "LeerLinea: Estado: " + valor_estado);
        String valor_base = xpp.getAttributeValue(null, "BASE");
        String tiempo_llegada = xpp.getAttributeValue(null, "TIEMPO_LLEGADA");
        String tiempo_preparacion = xpp.getAttributeValue(null, "TIEMPO_PREPARACION");
        String tiempo_preparacion_diferencia = xpp.getAttributeValue(null, "TIEMPO_PREPARACION_DIFERENCIA");
        String tiempo_servir = xpp.getAttributeValue(null, "TIEMPO_SERVIR");
        String tiempo_servir_diferencia = xpp.getAttributeValue(null, "TIEMPO_SERVIR_DIFERENCIA");
        String tiempo_servido = xpp.getAttributeValue(null, "TIEMPO_SERVIDO");
        String tiempo_servido_diferencia = xpp.getAttributeValue(null, "TIEMPO_SERVIDO_DIFERENCIA");
        String tiempo_reclamado = xpp.getAttributeValue(null, "TIEMPO_RECLAMADO");
        Log.i(TAG, "LeerLinea: Tiempos leidos");
        // The preference text loses its first character and the rest is parsed: the default "a0"
        // gives 0 and "a2" gives 2.
        int preferenceEstado = Integer.parseInt(sp.getString("estado_directo", "a0").substring(1));
        Log.i(TAG, "LeerLinea: PreferenceEstado: " + String.valueOf(preferenceEstado));
        // A missing, empty, "null" or "-5" state takes the preferred state instead.
        lineaAux.setEstado(valor_estado == null || valor_estado.equals("") || valor_estado.equals("null") || valor_estado.equals("-5") ? preferenceEstado : Integer.parseInt(valor_estado));
        lineaAux.setBase((valor_base == null) || (valor_base.equals("") || valor_base.equals("null")) ? SystemClock.elapsedRealtime() : Long.parseLong(valor_base));
        Log.i(TAG, "LeerLinea: Base establecida: " + String.valueOf(lineaAux.getBase()));
        if (tiempo_llegada != null && !tiempo_llegada.equals("") && !tiempo_llegada.equals("null"))
            lineaAux.setHoraLlegadaDate(new Date(Long.parseLong(tiempo_llegada)));
        Log.i(TAG, "LeerLinea: Hora llegada: " + tiempo_llegada);
        if (tiempo_preparacion == null || tiempo_preparacion.equalsIgnoreCase("") || tiempo_preparacion.equalsIgnoreCase("null")) {
            switch (lineaAux.getEstado()) {
                case 2:
                    Log.d(TAG, "LeerLinea: tiempo para servir");
                    lineaAux.setTiempoHoraLlegadaServir(new Date(SystemClock.elapsedRealtime()));
                case 1:
                    Log.d(TAG, "LeerLinea: tiempo preparacion");
                    lineaAux.setTiempoHoraLlegadaPreparacion(new Date(SystemClock.elapsedRealtime()));
                    break;
            }
            lineaAux.setTiempoHoraLlegadaPreparacion(lineaAux.getHoraLlegadaDate());
            lineaAux.setTiempoPreparacion(0);
        } else {
            // With a preparation time: preferred state 0 sets the preparation values, 2 also
            // copies them into the serving values, and any other state leaves them unset. The
            // difference attribute must be numeric.
            if (preferenceEstado == 0) {
                lineaAux.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(tiempo_preparacion)));
                lineaAux.setTiempoPreparacion(Long.parseLong(tiempo_preparacion_diferencia));
            } else if (preferenceEstado == 2) {
                lineaAux.setTiempoHoraLlegadaPreparacion(new Date(Long.parseLong(tiempo_preparacion)));
                lineaAux.setTiempoPreparacion(Long.parseLong(tiempo_preparacion_diferencia));
                lineaAux.setTiempoHoraLlegadaServir(new Date(Long.parseLong(tiempo_preparacion)));
                lineaAux.setTiempoServir(Long.parseLong(tiempo_preparacion_diferencia));
            }
        }
        Log.i(TAG, "LeerLinea: Horas para preparacion y servir establecidos.");
        // An explicit serving time takes the place of any serving values set above.
        if (tiempo_servir != null && !tiempo_servir.equalsIgnoreCase("") && !tiempo_servir.equalsIgnoreCase("null")) {
            lineaAux.setTiempoHoraLlegadaServir(new Date(Long.parseLong(tiempo_servir)));
            lineaAux.setTiempoServir(Long.parseLong(tiempo_servir_diferencia));
        }
        if (tiempo_servido != null && !tiempo_servido.equalsIgnoreCase("") && !tiempo_servido.equals("null")) {
            lineaAux.setTiempoHoraLlegadaServido(new Date(Long.parseLong(tiempo_servido)));
            lineaAux.setTiempoServido(Long.parseLong(tiempo_servido_diferencia));
        }
        if (tiempo_reclamado != null && !tiempo_reclamado.equals("") && !tiempo_reclamado.equals("null")) {
            lineaAux.setHoraReclamado(tiempo_reclamado);
        }
        // Empty, quoted-empty or "0" units give 1. Otherwise a comma becomes a dot, so "1,5" gives
        // 1.5, and a value that parses to zero, such as "0,0", also gives 1.
        if (valor_unidades.equals("") || valor_unidades.equals("\"\"") || valor_unidades.equals("0")) {
            lineaAux.setCantidad(1d);
        } else {
            lineaAux.setCantidad(Double.parseDouble(valor_unidades.replace(',', '.')));
            if (lineaAux.getCantidad() == 0) {
                lineaAux.setCantidad(1d);
            }
        }
        // Drops a trailing ".0" from the log text, so 2.0 is logged as "2".
        Log.i(TAG, "LeerLinea: Cantidad establecida: " + (String.valueOf(lineaAux.getCantidad()).endsWith(".0") ? String.valueOf(lineaAux.getCantidad()).replace(".0", "") : String.valueOf(lineaAux.getCantidad())));

        // An IE value is used only when the database knows that waiter; otherwise the line keeps
        // its default employee.
        if (idEmpleadoFijo == -1) {
            if (!xpp.getAttributeValue(null, ID_EMPLEADO).equals("")) {
                if (dbHelper.getCamareroConID(Integer.parseInt(xpp.getAttributeValue(null, ID_EMPLEADO))) != null)
                    lineaAux.setIdEmpleado(contextOfApplication, Integer.parseInt(xpp.getAttributeValue(null, ID_EMPLEADO)));
            }
        } else {
            lineaAux.setIdEmpleado(contextOfApplication, idEmpleadoFijo);
        }
        Log.i(TAG, "LeerLinea: Empleado establecido: " + String.valueOf(lineaAux.getIdEmpleado()));

        // IG is set unless it is empty or quoted-empty; an absent IG throws on the empty test.
        if (!(xpp.getAttributeValue(null, ID_GRUPO_COCINA).equals("")
                || xpp.getAttributeValue(null, ID_GRUPO_COCINA).equals("\"\"")))
            lineaAux.setIdGrupoCocina(contextOfApplication, Integer.parseInt(xpp.getAttributeValue(null, ID_GRUPO_COCINA)));
        Log.i(TAG, "LeerLinea: Fin lectura");
        return lineaAux;
    }
}
