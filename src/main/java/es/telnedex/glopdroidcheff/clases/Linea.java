/*
 * Models one kitchen ticket line. It holds the line's state (received, in preparation, ready to
 * serve, served or claimed), the time each stage began, a screen animation code and a minute
 * counter. It writes itself to the TB_TICKETS_LIN table through the BaseDatos singleton. addToDb
 * and addToDb2 insert the line; addToDb2 falls back to a partial update when the row already
 * exists. updateDb rewrites every timing column, while updateDbActualizar leaves those columns
 * alone. setIdGrupoCocina reads TB_GRUPOS_COCINA to fill in the group name and sort order that
 * getOrden returns later. A served timestamp set while the line is already served can schedule
 * tiempoNull, which clears the timing fields a minute later and saves the row again.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import es.telnedex.glopdroidcheff.MainActivity;
import es.telnedex.glopdroidcheff.SplashActivity2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Serializable lets whole instances be passed around; the Handler-based timers live only in
 * anonymous Runnables, not in fields.
 */
public class Linea implements Serializable {

    /**
     * State codes kept in Estado and EstadoAnterior and written as the ESTADO column.
     * ESTADO_RECLAMADO is -1, so it sits outside the 0..3 forward progression of the other four.
     */
    public static final int ESTADO_RECIBIDO = 0;
    public static final int ESTADO_PREPARACION = 1;
    public static final int ESTADO_PARA_SERVIR = 2;
    public static final int ESTADO_SERVIDO = 3;
    public static final int ESTADO_RECLAMADO = -1;

    /**
     * Animation codes: animarIzquierda and animarDerecha set them, and finalizarAnimacion puts the
     * value back to ANIMAR_NADA.
     */
    public static final int ANIMAR_NADA = 0;
    public static final int ANIMAR_IZQUIERDA = 1;
    public static final int ANIMAR_DERECHA = 2;

    private static final String TAG = "LINEA";
    /**
     * Row key in TB_TICKETS_LIN: every insert, existence check and update matches on ID equal to
     * this value.
     */
    private int id;
    private long id_ticket;
    private int id_lin_ticket;
    private int idGrupoCocina;
    private int idEmpleado;
    private int idArticulo;
    /**
     * Boxed and null until set; the persistence methods pass it through String.valueOf, so a null
     * is stored as the text "null" in UNIDADES.
     */
    private Double Cantidad;
    private String Name;
    /**
     * Integer flag written to ESTADO_SONADO; the constructor sets it to 0.
     */
    private int haSonado;
    private int haSidoReclamado;
    private boolean Anulada;
    /**
     * Milliseconds since boot (SystemClock.elapsedRealtime) at construction; it is not wall-clock
     * time. It is stored in BASE.
     */
    private long base;
    private int colorTicket;
    private int colorMenu;
    /**
     * Stage start instants: arrival, preparation, ready to serve and served. Each is written as
     * epoch milliseconds, or as NULL when the Date is null.
     */
    private Date horaLlegadaDate;
    private Date tiempoHoraLlegadaPreparacion;
    private Date tiempoHoraLlegadaServir;
    private Date tiempoHoraLlegadaServido;
    /**
     * Stored in the *_DIFERENCIA columns. updateDb also reads a non-zero value as epoch
     * milliseconds to rebuild the matching Date when that Date is null.
     */
    private long tiempoPreparacion;
    private long tiempoServir;
    private long tiempoServido;
    private boolean esMenu;
    /**
     * Stays null until setAnulada(true) stores the current epoch milliseconds.
     */
    private Long horaAnulacion;
    private String horaReclamado;
    private int estadoTiempo;

    private int Menu;
    private boolean seleccionado;
    private ArrayList<Detalle_linea> Items = new ArrayList<>();
    private String GrupoCocina;
    private int Estado = ESTADO_RECIBIDO;
    private int EstadoAnterior = ESTADO_RECIBIDO;
    private String horaLlegada;
    private String Hora_Servida;
    private String orden;
    private int anim;
    /**
     * Text shown as the elapsed minutes, in the form "N min.", returned by getTiempoCronometro; "0
     * min." until first computed.
     */
    private String datosTemporizador = "0 min.";
    /**
     * Only tiempoCronometro sets this to true. After that, tiempoCronometroFiltros stops
     * recomputing and relies on the repeating Runnable.
     */
    boolean iniciadoContador = false;//evitar multiples ejecuciones en el mismo metodo
    private long cronoPreparacionAtras;
    private long cronoServirAtras;
    private long cronoServidoAtras;

    /**
     * Only setHoraLlegadaDate and setHoraLlegadaMilis set it; the constructor leaves it at 0.
     * formatTimeMillis measures elapsed minutes from this value.
     */
    private long horaLlegadaMilis;
    private ArrayList<Integer> idsZona;
    private int vecesCargado;
    /**
     * Static, so all instances share it. addToDb2 stores its result here: the new row id, 0 or -1.
     * The exception paths leave the previous value in place.
     */
    public static long actualizar;
    private int estadoLinea;

    /**
     * A new line starts as received, selected, not cancelled and not claimed. Its arrival instant
     * is the moment of construction.
     */
    public Linea(int id) {
        this.id = id;
        base = SystemClock.elapsedRealtime();
        haSonado = 0;
        Anulada = false;
        anim = ANIMAR_NADA;
        Items = new ArrayList<>();
        setSeleccionado(true);
        Calendar foo = Calendar.getInstance();
        // Formatted in the default time zone with a trailing space after the seconds.
        // setHoraLlegadaDate instead formats in UTC without the space, so horaLlegada can differ
        // depending on which path set it.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss ", Locale.FRANCE);
        String now = df.format(foo.getTime());
        horaLlegadaDate = foo.getTime();
        horaLlegada = now;
        haSidoReclamado = 0;
    }

    /**
     * Subtracts the local raw zone offset, plus one hour when daylight time is in effect at the
     * current moment (not at arrival). Example: raw offset 3,600,000 in summer gives 7,200,000, so
     * horaLlegadaMilis 10,000,000 returns 2,800,000.
     */
    public long formatTimeMillis() {
        long offsetMillis = TimeZone.getDefault().getRawOffset();
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        if (tz.inDaylightTime(cal.getTime())) {
            offsetMillis += TimeUnit.HOURS.toMillis(1); // consider DST (1 hour)
        }

        return getHoraLlegadaMilis() - offsetMillis;
    }

    /**
     * Returns the last computed text only; tiempoCronometroFiltros or tiempoCronometro must run
     * for it to change.
     */
    public String getTiempoCronometro() {
        return datosTemporizador;
    }

    /**
     * Recomputes the minute text once, without scheduling, and only while no repeating counter has
     * been started for this line.
     */
    public void tiempoCronometroFiltros() {

        if (!iniciadoContador) {
            long hora = formatTimeMillis();
            long curTime = System.currentTimeMillis();
            // Long division already truncates toward zero; Math.floor turns the result into a
            // double like "12.0", and the split keeps "12". Example: 750,000 ms elapsed gives 12,
            // then "12.0", then "12 min.".
            String datosTemp = Math.floor((curTime - hora) / 60000) + "";
            String[] ordenacion = datosTemp.split("\\.");
            datosTemporizador = Integer.parseInt(ordenacion[0]) + " min.";
        }
    }

    /**
     * Starts the per-line minute counter at most once. It computes the text now, then posts a
     * Runnable on the calling thread's Looper that recomputes and reposts itself every 60,000 ms.
     * The calling thread must therefore have a Looper.
     */
    public void tiempoCronometro() {
        if (!iniciadoContador) {
            iniciadoContador = true;

            long hora = formatTimeMillis();
            long curTime = System.currentTimeMillis();
            String datosTemp = Math.floor((curTime - hora) / 60000) + "";
            String[] ordenacion = datosTemp.split("\\.");
            datosTemporizador = Integer.parseInt(ordenacion[0]) + " min.";

            final Handler handler = new Handler();
            // post runs the first pass on the next loop iteration, so the text is recomputed once
            // more right away before the one-minute cadence begins.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long hora = formatTimeMillis();
                    iniciadoContador = true;
                    long curTime = System.currentTimeMillis();
                    String datosTemp = Math.floor((curTime - hora) / 60000) + "";
                    String[] ordenacion = datosTemp.split("\\.");
                    datosTemporizador = Integer.parseInt(ordenacion[0]) + " min.";
                    handler.postDelayed(this, 60000);
                }
            });
        }
    }

    public int getVecesCargado() {
        return vecesCargado;
    }

    public void setVecesCargado(int vecesCargado) {
        this.vecesCargado = vecesCargado;
    }

    public int getEstadoLinea() {
        return estadoLinea;
    }

    public void setEstadoLinea(int estadoLinea) {
        this.estadoLinea = estadoLinea;
    }

    public String getGrupoCocina() {
        return GrupoCocina;
    }

    public void setGrupoCocina(String grupoCocina) {
        GrupoCocina = grupoCocina;
    }

    public Double getCantidad() {
        return Cantidad;
    }

    public void setCantidad(Double cantidad) {
        Cantidad = cantidad;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

    public long getId_ticket() {
        return id_ticket;
    }

    public void setId_ticket(long id_ticket) {
        this.id_ticket = id_ticket;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    /**
     * Returns the very same list reference as getItems, so callers share and can change the line's
     * items.
     */
    public ArrayList<Detalle_linea> getItemsSinNull() {
        return Items;
    }

    public ArrayList<Detalle_linea> getItems() {
        return Items;
    }

    public void setItems(ArrayList<Detalle_linea> items) {
        Items = items;
    }

    public int getEstado() {
        return Estado;
    }

    public void setEstado(int estado) {
        Estado = estado;
    }

    @Override
    public String toString() {
        return "Id: " + id + " Cantidad: " + Cantidad + " Articulo: " + Name + " Grupo Cocina: " + GrupoCocina + " Seleccionado: " + seleccionado + " Estado: " + Estado;
    }

    /**
     * Text longer than 8 characters is taken as epoch seconds, multiplied by 1000 and formatted as
     * HH:mm:ss in the default zone. The field is then overwritten, so later calls return the
     * 8-character text without converting again. Longer non-numeric text makes Long.valueOf throw
     * NumberFormatException.
     */
    public String getHora_Servida() {
        if (Hora_Servida != null && Hora_Servida.length() > 8) {
            Date updatedate = new Date(Long.valueOf(Hora_Servida) * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Hora_Servida = sdf.format(updatedate);
        }
        return Hora_Servida;
    }

    public void setHora_Servida(String hora_Servida) {
        Hora_Servida = hora_Servida;
    }

    public long getBase() {
        return base;
    }

    public void setBase(long base) {
        this.base = base;
    }

    public int getHaSonado() {
        return haSonado;
    }

    public void setHaSonado(int haSonado) {
        this.haSonado = haSonado;
    }

    /**
     * An empty order maps to "0". orden must have been set first, by setIdGrupoCocina or setOrden,
     * because equals is called on it directly.
     */
    public String getOrden() {
        if (!orden.equals("")) {
            return orden;
        } else {
            return "0";
        }
    }

    public void setOrden(String ordem) {
        this.orden = ordem;
    }

    public int getId_lin_ticket() {
        return id_lin_ticket;
    }

    public void setId_lin_ticket(int id_lin_ticket) {
        this.id_lin_ticket = id_lin_ticket;
    }

    /**
     * Records the cancellation time only when true; passing false keeps any earlier horaAnulacion.
     */
    public void setAnulada(Boolean anulada) {
        Anulada = anulada;
        if (anulada) {
            Calendar foo = Calendar.getInstance();
            horaAnulacion = foo.getTimeInMillis();
            Log.d(TAG, "setAnulada: " + horaAnulacion.toString() + " VALOR: " + anulada);
        }
    }

    public Boolean isAnulada() {
        return Anulada;
    }

    public String getHoraLlegada() {
        return horaLlegada;
    }

    public void setHoraLlegada(String horaLlegada) {
        this.horaLlegada = horaLlegada;
    }

    public void animarIzquierda() {
        anim = ANIMAR_IZQUIERDA;
    }

    public void animarDerecha() {
        anim = ANIMAR_DERECHA;
    }

    public int getAnimacion() {
        return anim;
    }

    public void finalizarAnimacion() {
        anim = ANIMAR_NADA;
    }

    public int getEstadoAnterior() {
        return EstadoAnterior;
    }

    public void setEstadoAnterior(int estadoAnterior) {
        EstadoAnterior = estadoAnterior;
    }

    public long getTiempoPreparacion() {
        return tiempoPreparacion;
    }

    public void setTiempoPreparacion(long tiempoPreparacion) {
        this.tiempoPreparacion = tiempoPreparacion;
    }

    public long getTiempoServir() {
        return tiempoServir;
    }

    public void setTiempoServir(long tiempoServir) {
        this.tiempoServir = tiempoServir;
    }

    public Date getTiempoHoraLlegadaPreparacion() {
        if (tiempoHoraLlegadaPreparacion != null) {
            return tiempoHoraLlegadaPreparacion;
        } else {
            return null;
        }
    }

    public void setTiempoHoraLlegadaPreparacion(Date tiempoHoraLlegadaPreparacion) {
        this.tiempoHoraLlegadaPreparacion = tiempoHoraLlegadaPreparacion;
    }


    public Date getTiempoHoraLlegadaServir() {
        return tiempoHoraLlegadaServir;
    }

    public void setTiempoHoraLlegadaServir(Date tiempoHoraLlegadaServir) {
        this.tiempoHoraLlegadaServir = tiempoHoraLlegadaServir;
    }

    public Date getHoraLlegadaDate() {
        return horaLlegadaDate;
    }

    /**
     * Sets three fields from one Date: horaLlegada formatted in UTC, the Date itself, and
     * horaLlegadaMilis, which formatTimeMillis reads. The argument must be non-null, or format
     * throws.
     */
    public void setHoraLlegadaDate(Date horaLlegadaDate) {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.FRANCE);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        String now = df.format(horaLlegadaDate);
        this.horaLlegada = now;
        this.horaLlegadaDate = horaLlegadaDate;

        setHoraLlegadaMilis(horaLlegadaDate.getTime());
    }

    public long getHoraLlegadaMilis() {
        return horaLlegadaMilis;
    }

    public void setHoraLlegadaMilis(long horaLlegadaMilis) {
        this.horaLlegadaMilis = horaLlegadaMilis;
    }

    public Date getTiempoHoraLlegadaServido() {
        return tiempoHoraLlegadaServido;
    }

    /**
     * SplashActivity2.sp must already be initialised. Estado must already be ESTADO_SERVIDO when
     * this is called, or no clear is scheduled. Each qualifying call schedules another tiempoNull.
     */
    public void setTiempoHoraLlegadaServido(Date tiempoHoraLlegadaServido) {
        this.tiempoHoraLlegadaServido = tiempoHoraLlegadaServido;

        SharedPreferences sp = SplashActivity2.sp;
        // The preference defaults to true, so clearing happens unless borrar_linea_servida is
        // explicitly false.
        if (Estado == Linea.ESTADO_SERVIDO && sp.getBoolean("borrar_linea_servida", true)) {
            tiempoNull();
        }
    }


    /**
     * After 60,000 ms on the main Looper, the state is checked again. If the line left
     * ESTADO_SERVIDO during that minute, nothing is cleared.
     */
    public void tiempoNull() {

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears every stage Date, countdown and duration. With the durations at 0,
                // updateDb cannot rebuild the Dates, so all TIEMPO_* and TIEMPO_LLEGADA columns
                // are written as NULL.
                if (getEstado() == Linea.ESTADO_SERVIDO) {
                    tiempoHoraLlegadaServido = null;
                    setTiempoHoraLlegadaPreparacion(null);
                    setTiempoHoraLlegadaServir(null);
                    horaLlegadaDate = null;

                    cronoServidoAtras = 0;
                    cronoServirAtras = 0;
                    cronoPreparacionAtras = 0;

                    tiempoServido = 0;
                    tiempoServir = 0;
                    tiempoPreparacion = 0;

                    // Uses the static MainActivity.context; the updated row count is discarded.
                    updateDb(MainActivity.context);
                }
            }
        }, 60000);
    }


    public long getTiempoServido() {
        return tiempoServido;
    }

    public void setTiempoServido(long tiempoServido) {
        this.tiempoServido = tiempoServido;
    }


    public long getCronoPreparacionAtras() {
        return cronoPreparacionAtras;
    }

    public void setCronoPreparacionAtras(long cronoPreparacionAtras) {
        this.cronoPreparacionAtras = cronoPreparacionAtras;
    }

    public long getCronoServirAtras() {
        return cronoServirAtras;
    }

    public void setCronoServirAtras(long cronoServirAtras) {
        this.cronoServirAtras = cronoServirAtras;
    }

    public long getCronoServidoAtras() {
        return cronoServidoAtras;
    }

    public void setCronoServidoAtras(long cronoServidoAtras) {
        this.cronoServidoAtras = cronoServidoAtras;
    }

    public Long getHoraAnulacion() {
        return horaAnulacion;
    }

    public void setHoraAnulacion(Long horaAnulacion) {
        this.horaAnulacion = horaAnulacion;
    }

    public String getHoraReclamado() {
        return horaReclamado;
    }

    public void setHoraReclamado(String horaReclamado) {
        this.horaReclamado = horaReclamado;
    }

    public int haSidoReclamado() {
        return haSidoReclamado;
    }

    public void setHaSidoReclamado(int haSidoReclamado) {
        this.haSidoReclamado = haSidoReclamado;
    }

    public int getEstadoTiempo() {
        return estadoTiempo;
    }

    public void setEstadoTiempo(int estadoTiempo) {
        this.estadoTiempo = estadoTiempo;
    }

    public int getColorTicket() {
        return colorTicket;
    }

    public void setColorTicket(int colorTicket) {
        this.colorTicket = colorTicket;
    }

    public int getIdGrupoCocina() {
        return idGrupoCocina;
    }

    /**
     * Looks up the group by ID in TB_GRUPOS_COCINA. A hit fills GrupoCocina and orden from
     * DESCRIPCION and ORDEN. A miss sets the id to -1, the name to "SIN GRUPO" and orden to "0".
     * addToDb2 omits ID_GRUPO_COCINA for -1, while updateDb writes -1 because it only skips 0.
     */
    public void setIdGrupoCocina(Context c, int idGrupoCocina) {
        this.idGrupoCocina = idGrupoCocina;

        BaseDatos baseDatos = BaseDatos.getInstance(c);
        SQLiteDatabase db = baseDatos.getReadableDatabase();
        String columnas[] = {"DESCRIPCION", "ORDEN"};
        String argumentos[] = {String.valueOf(idGrupoCocina)};
        Cursor cursor = db.query("TB_GRUPOS_COCINA", columnas, "ID=?", argumentos, null, null, null);
        // The finally block closes the cursor even when reading a column throws.
        try {
            if (cursor.moveToFirst()) {
                String AuxName = cursor.getString(0);
                GrupoCocina = AuxName;
                orden = cursor.getString(1);
            } else {
                this.idGrupoCocina = -1;
                GrupoCocina = "SIN GRUPO";
                orden = "0";
            }
        } finally {
            cursor.close();
        }
    }

    public int getIdEmpleado() {
        return idEmpleado;
    }

    /**
     * Assigns the id only when existeCamarero confirms the employee. Otherwise the previous value
     * stays, 0 by default, which every persistence method treats as no employee.
     */
    public void setIdEmpleado(Context c, int idEmpleado) {
        BaseDatos baseDatos = BaseDatos.getInstance(c);

        if (baseDatos.existeCamarero(idEmpleado)) {
            this.idEmpleado = idEmpleado;
        }
    }

    public int getIdArticulo() {
        return idArticulo;
    }

    public void setIdArticulo(int idArticulo) {
        this.idArticulo = idArticulo;
    }

    public int getColorMenu() {
        return colorMenu;
    }

    public void setColorMenu(int colorMenu) {
        this.colorMenu = colorMenu;
    }

    /**
     * Inserta la línea en TB_TICKETS_LIN si no existe ya una con el mismo ID.
     */
    public void addToDb(Context context) {
        // INSERT ... SELECT ... WHERE NOT EXISTS makes a duplicate ID insert nothing, with no
        // error. Values are concatenated into the text: apostrophes in the name are doubled so
        // they stay inside the literal, booleans become 'true' or 'false', and null timestamps
        // become the bare word null, which is SQL NULL. getHoraReclamado is appended without
        // quotes, so it must be null or a valid SQL literal.
        try {
            BaseDatos baseDatos = BaseDatos.getInstance(context);
            SQLiteDatabase db = baseDatos.getWritableDatabase();

            /*LINEA_MENU = idLinea del ticket - padre*/

            String sql = "" +
                    "INSERT INTO TB_TICKETS_LIN(ID,ID_TICKET,LINEA_MENU,ID_ARTICULO,ID_GRUPO_COCINA,ID_EMPLEADO,UNIDADES,ALIAS,ESTADO_SONADO,RECLAMADO,ANULADA," +
                    "HORA_ANULADA,COLOR_TICKET,HORA_LLEGADA,TIEMPO_PREPARACION,TIEMPO_SERVIR,TIEMPO_SERVIDO,COLOR_MENU,ESTADO,BASE,TIEMPO_LLEGADA,TIEMPO_PREPARACION_DIFERENCIA,TIEMPO_SERVIR_DIFERENCIA,TIEMPO_SERVIDO_DIFERENCIA,TIEMPO_RECLAMADO) " +
                    "SELECT " + "" +
                    " " + this.id + "," +
                    " " + this.id_ticket + ", " +
                    " " + this.id_lin_ticket + ", " +
                    " " + this.idArticulo + ", " +
                    " " + this.idGrupoCocina + ", " +
                    " " + ((this.idEmpleado != 0) ? this.idEmpleado : "null") + ", " +
                    " " + this.Cantidad + ", " +
                    " '" + String.valueOf(this.getName()).replace("'", "''") + "' , " +
                    " " + this.haSonado + ", " +
                    " " + this.haSidoReclamado + ", " +
                    " '" + this.Anulada + "' , " +
                    " " + this.horaAnulacion + ", " +
                    " " + this.getColorTicket() + ", " +
                    " '" + this.getHoraLlegadaDate().getTime() + "' , " +
                    " " + String.valueOf((getTiempoHoraLlegadaPreparacion() != null) ? getTiempoHoraLlegadaPreparacion().getTime() : null) + ", " +
                    " " + String.valueOf((getTiempoHoraLlegadaServir() != null) ? getTiempoHoraLlegadaServir().getTime() : null) + ", " +
                    " " + String.valueOf((getTiempoHoraLlegadaServido() != null) ? getTiempoHoraLlegadaServido().getTime() : null) + ", " +
                    " '" + this.colorMenu + "' , " +
                    " " + this.Estado + ", " +
                    " '" + this.base + "' , " +
                    " " + (getHoraLlegadaDate() != null ? getHoraLlegadaDate().getTime() : null) + ", " +
                    " '" + this.getTiempoPreparacion() + "' , " +
                    " " + this.getTiempoServir() + ", " +
                    " " + this.getTiempoServido() + ", " +
                    " " + this.getHoraReclamado() +
                    " WHERE NOT EXISTS(SELECT 1 FROM TB_TICKETS_LIN WHERE ID = " + this.id + ");";

            // Any exception is caught and logged at debug level only; the method returns nothing,
            // so callers cannot tell whether the row was written.
            db.execSQL(sql);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Returns the row id from insert (or the -1 that insert gives on error) for a new line, -1
     * when the article is unknown or an exception is caught, and 0 when the line already existed
     * and was partially updated.
     */
    public long addToDb2(Context context) {
        ContentValues valores = new ContentValues();
        valores.put("ID", String.valueOf(this.id));
        valores.put("ID_TICKET", String.valueOf(this.id_ticket));
        valores.put("LINEA_MENU", String.valueOf(this.id_lin_ticket));
        valores.put("ID_ARTICULO", String.valueOf(this.idArticulo));

        // -1 marks a group that setIdGrupoCocina could not find, so the column is left to the
        // table's default.
        if (this.idGrupoCocina != -1) {
            valores.put("ID_GRUPO_COCINA", String.valueOf(this.idGrupoCocina));
        }
        // 0 means no employee, so the column is left out.
        if (this.idEmpleado != 0) {
            valores.put("ID_EMPLEADO", String.valueOf(this.idEmpleado));
        }

        valores.put("UNIDADES", String.valueOf(this.Cantidad));
        valores.put("ALIAS", this.getName());
        valores.put("ESTADO_SONADO", String.valueOf(this.haSonado));
        valores.put("RECLAMADO", String.valueOf(this.haSidoReclamado));
        valores.put("ANULADA", String.valueOf(this.Anulada));
        valores.put("HORA_ANULADA", String.valueOf(this.horaAnulacion));
        valores.put("COLOR_TICKET", String.valueOf(this.getColorTicket()));
        // horaLlegadaDate must be non-null. This line runs before the try, so a null here throws
        // to the caller instead of returning -1.
        valores.put("HORA_LLEGADA", String.valueOf(this.getHoraLlegadaDate().getTime()));
        valores.put("TIEMPO_PREPARACION", (getTiempoHoraLlegadaPreparacion() != null) ? String.valueOf(getTiempoHoraLlegadaPreparacion().getTime()) : null);
        valores.put("TIEMPO_SERVIR", (getTiempoHoraLlegadaServir() != null) ? String.valueOf(getTiempoHoraLlegadaServir().getTime()) : null);
        valores.put("TIEMPO_SERVIDO", (getTiempoHoraLlegadaServido() != null) ? String.valueOf(getTiempoHoraLlegadaServido().getTime()) : null);
        valores.put("COLOR_MENU", String.valueOf(this.colorMenu));

        valores.put("ESTADO", String.valueOf(Estado));
        valores.put("BASE", String.valueOf(this.base));
        valores.put("TIEMPO_LLEGADA", (getHoraLlegadaDate() != null) ? String.valueOf(getHoraLlegadaDate().getTime()) : null);
        valores.put("TIEMPO_PREPARACION_DIFERENCIA", String.valueOf(this.getTiempoPreparacion()));
        valores.put("TIEMPO_SERVIR_DIFERENCIA", String.valueOf(this.getTiempoServir()));
        valores.put("TIEMPO_SERVIDO_DIFERENCIA", String.valueOf(this.getTiempoServido()));
        valores.put("TIEMPO_RECLAMADO", this.getHoraReclamado());
        try {
            // Checks existence first so an existing row goes to the update branch rather than a
            // second insert. A new line is inserted only when its article exists.
            if (!BaseDatos.getInstance(context).existeLinea(id)) {

                if (BaseDatos.getInstance(context).existeArticulo(idArticulo)) {
                    actualizar = BaseDatos.getInstance(context).getWritableDatabase().insert("TB_TICKETS_LIN", null, valores);
                    System.out.println("SI QUE VA " + getName());
                    return actualizar; // INSERT realizado correctamente
                } else {
                    actualizar = -1;
                    System.out.println("NO QUE VA " + actualizar);
                    return -1; //ERROR pk no existe artivulo xa e ticket
                }

            } else {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // With bloquear_servido_paraServir on (the default), the stored EstadoAnterior for
                // this ID is copied from the ticket's saved lines. If the incoming state is ready
                // to serve and the stored previous state is served, the line stays served.
                // Example: Estado 2 with stored EstadoAnterior 3 becomes Estado 3 and
                // EstadoAnterior 2.
                if (sp.getBoolean("bloquear_servido_paraServir", true)) {
                    DataBaseHelper dbHelper = new DataBaseHelper(context);
                    dbHelper.cargarLineas("ID_TICKET = ?", new String[]{String.valueOf(getId_ticket())}, null, null, null);
                    ArrayList<Linea> lineas = new ArrayList<>();
                    lineas.addAll(dbHelper.getLineas());

                    // The loop does not stop at a match, so if the ticket held the same ID twice,
                    // the last match wins.
                    for (int lin = 0; lin < lineas.size(); lin++) {
                        if (lineas.get(lin).getId() == this.getId()) {
                            this.setEstadoAnterior(lineas.get(lin).getEstadoAnterior());
                        }
                    }
                    if (this.getEstado() == Linea.ESTADO_PARA_SERVIR && this.getEstadoAnterior() == Linea.ESTADO_SERVIDO) {
                        this.setEstado(Linea.ESTADO_SERVIDO);
                        this.setEstadoAnterior(Linea.ESTADO_PARA_SERVIR);
                    }
                }

                // Writes only identity, quantity, flag, colour and state columns, so the stored
                // timestamps and durations survive a resend of an existing line.
                updateDbActualizar(context);
                actualizar = 0;
                System.out.println("NO QUE VA " + actualizar);
                return 0; //INSERT no se realizó porque la línea ya existe
            }
        } catch (SQLiteConstraintException e) {
            Log.e(TAG, "addToDb2: No se inserta porque ya existe");
            System.out.println("NO QUE VA " + actualizar);
            return -1;
        } catch (Exception e) {
            System.out.println("NO QUE VA " + actualizar);
            Log.e(TAG, "addToDb2: Erro:" + e.getLocalizedMessage(), e);
            return -1;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Rewrites every column except ID, LINEA_MENU, ID_ARTICULO, ANULADA's time source aside, and
     * COLOR_MENU, matching on ID. Returns the number of rows changed (0 when no row has this ID)
     * or -1 after an exception.
     */
    public int updateDb(Context context) {
        try {
            Log.d(TAG, "llamando a updateDb: " + getName());
            ContentValues contentValues = new ContentValues();
            contentValues.put("ID_TICKET", String.valueOf(id_ticket));

            if (idGrupoCocina != 0) {
                contentValues.put("ID_GRUPO_COCINA", String.valueOf(idGrupoCocina));
            }

            if (idEmpleado != 0) {
                contentValues.put("ID_EMPLEADO", String.valueOf(idEmpleado));
            }
            contentValues.put("UNIDADES", String.valueOf(Cantidad));
            contentValues.put("ALIAS", getName());
            contentValues.put("ESTADO_SONADO", String.valueOf(haSonado));
            contentValues.put("RECLAMADO", String.valueOf(haSidoReclamado));
            contentValues.put("ANULADA", String.valueOf(Anulada));
            // A null horaAnulacion goes through String.valueOf(Object) and is stored as the text
            // "null", not SQL NULL.
            contentValues.put("HORA_ANULADA", String.valueOf(horaAnulacion));
            contentValues.put("COLOR_TICKET", String.valueOf(getColorTicket()));
            // If the preparation and serve Dates are null and their duration fields are non-zero,
            // they are rebuilt from those fields, and this changes the object itself. After
            // tiempoNull those durations are 0, so the columns stay NULL.
            if (getTiempoHoraLlegadaPreparacion() == null && getTiempoPreparacion() != 0) {
                setTiempoHoraLlegadaPreparacion(new Date(getTiempoPreparacion()));
            }
            if (getTiempoHoraLlegadaServir() == null && getTiempoServir() != 0) {
                setTiempoHoraLlegadaServir(new Date(getTiempoServir()));
            }
            contentValues.put("TIEMPO_PREPARACION", (getTiempoHoraLlegadaPreparacion() != null) ? String.valueOf(getTiempoHoraLlegadaPreparacion().getTime()) : null);
            contentValues.put("TIEMPO_SERVIR", (getTiempoHoraLlegadaServir() != null) ? String.valueOf(getTiempoHoraLlegadaServir().getTime()) : null);
            contentValues.put("TIEMPO_SERVIDO", (getTiempoHoraLlegadaServido() != null) ? String.valueOf(getTiempoHoraLlegadaServido().getTime()) : null);
            contentValues.put("ESTADO", String.valueOf(Estado));

            contentValues.put("BASE", String.valueOf(base));
            // Written as NULL once tiempoNull has cleared the arrival Date.
            contentValues.put("TIEMPO_LLEGADA", (getHoraLlegadaDate() != null) ? String.valueOf(getHoraLlegadaDate().getTime()) : null);
            contentValues.put("TIEMPO_PREPARACION_DIFERENCIA", String.valueOf(getTiempoPreparacion()));
            contentValues.put("TIEMPO_SERVIR_DIFERENCIA", String.valueOf(getTiempoServir()));
            contentValues.put("TIEMPO_SERVIDO_DIFERENCIA", String.valueOf(getTiempoServido()));
            contentValues.put("TIEMPO_RECLAMADO", getHoraReclamado());

            String[] args = new String[]{String.valueOf(id)};

            return BaseDatos.getInstance(context).getWritableDatabase().update("TB_TICKETS_LIN", contentValues, "ID=?", args);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return -1;
        }
    }


    /**
     * Leaves HORA_ANULADA and every timing column untouched; addToDb2 uses it for lines that
     * already exist. It logs the same message as updateDb, so the two calls look alike in the log.
     */
    public int updateDbActualizar(Context context) {
        try {
            Log.d(TAG, "llamando a updateDb: " + getName());
            ContentValues contentValues = new ContentValues();
            contentValues.put("ID_TICKET", String.valueOf(id_ticket));

            if (idGrupoCocina != 0) {
                contentValues.put("ID_GRUPO_COCINA", String.valueOf(idGrupoCocina));
            }

            if (idEmpleado != 0) {
                contentValues.put("ID_EMPLEADO", String.valueOf(idEmpleado));
            }
            contentValues.put("UNIDADES", String.valueOf(Cantidad));
            contentValues.put("ALIAS", getName());
            contentValues.put("ESTADO_SONADO", String.valueOf(haSonado));
            contentValues.put("RECLAMADO", String.valueOf(haSidoReclamado));
            contentValues.put("ANULADA", String.valueOf(Anulada));

            contentValues.put("COLOR_TICKET", String.valueOf(getColorTicket()));
            contentValues.put("ESTADO", String.valueOf(Estado));

            String[] args = new String[]{String.valueOf(id)};

            return BaseDatos.getInstance(context).getWritableDatabase().update("TB_TICKETS_LIN", contentValues, "ID=?", args);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return -1;
        }
    }

    public boolean isMenu() {
        return esMenu;
    }

    /**
     * Overloaded: this form sets the flag isMenu returns, while the Integer form sets a separate
     * numeric field and unboxes its argument.
     */
    public void setMenu(boolean esMenu) {
        this.esMenu = esMenu;
    }

    public void setMenu(Integer Menu) {
        this.Menu = Menu;
    }

    /**
     * Returns the stored list reference, which stays null until setZonasImpresion is called.
     */
    public ArrayList<Integer> getZonasImpresion() {
        return idsZona;
    }

    public void setZonasImpresion(ArrayList<Integer> idsZona) {
        this.idsZona = idsZona;
    }
}
