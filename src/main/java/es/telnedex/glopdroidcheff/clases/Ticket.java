/*
 * Holds one ticket's header data and its list of Linea objects, fills table, room and employee
 * names from the local SQLite database through BaseDatos, and writes the ticket to TB_TICKETS.
 * addToDb inserts the row and keeps the returned row id in rowid; updateDB, updateDb and
 * udpateCobro then update the row whose ROWID matches, so they only reach a row after an insert or
 * setRowid. The elapsed-minutes label returned by getTiempoCronometro is kept current by a Handler
 * task that tiempoCronometro starts once. setAdapter can flag lines that have passed the
 * configured first alarm time, then wraps the same Lineas list in a ListAdapterLineasGrid.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import es.telnedex.glopdroidcheff.Controlador;
import es.telnedex.glopdroidcheff.CustomViews.MiListViewDisallow;
import es.telnedex.glopdroidcheff.HorizontalActivity;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;
import es.telnedex.glopdroidcheff.adapters.ListAdapterLineasGrid;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Ticket implements Serializable {

    private static final String TAG = "TICKET";
    private int numTicket;
    private int id;
    private String nombre;
    private int mesa;
    private String camarero;
    private String salon;
    private boolean servido;
    /**
     * Start of the ticket's timer, taken from SystemClock.elapsedRealtime in the constructor;
     * saved as HORA_LLEGADA and shifted by the time zone in formatTimeMillis.
     */
    private long base;
    /**
     * Set on the first tiempoCronometro call so later calls do not post a second repeating Handler
     * task.
     */
    boolean iniciadoContador = false;
    /**
     * Minute label such as "5 min."; starts as "0 min." and is rewritten by the timer task.
     */
    private String datosTemporizador;
    private  boolean seleccionado;
    private int ColorTicket;
    /**
     * Sound state saved as ESTADO_SONADO; a new ticket starts at 0.
     */
    private int haSonado;
    private int idCamarero;
    private int idSalon;
    /**
     * Row id from db.insert in addToDb, which is -1 when the insert fails; every update method
     * uses it as the ROWID key.
     */
    private long rowid;
    private boolean eliminado;
    private int comensales;
    private boolean Cobrado;
    private String nombreMesa;

    private int codDireccion;
    private String fechaPreparacion;
    private String instalacion;
    private String notas;
    private boolean delivery;
    private boolean recoger;
    private boolean web;
    private String alias;
    private String num_ecom;
    private int numWeb;
    private MiListViewDisallow lvLineas;

    public int getNumWeb() {
        return numWeb;
    }

    public void setNumWeb(int numWeb) {
        this.numWeb = numWeb;
    }


    public int getComensales() {
        return comensales;
    }

    public void setComensales(int comensales) {
        this.comensales = comensales;
    }

    /**
     * Created once in the constructor; setLineas refills this same list instead of replacing it,
     * so the list object handed to the adapter in setAdapter stays the one the ticket changes.
     */
    private ArrayList <Linea> Lineas;
    private ListAdapterLineasGrid adapter;

    /**
     * numTicket is drawn from Controlador.getTicketNuevo on each construction, and the timer base
     * is the current elapsed realtime.
     */
    public Ticket(){
        datosTemporizador = "0 min.";
        Lineas = new ArrayList<Linea>();
        numTicket = Controlador.getTicketNuevo();
        base = SystemClock.elapsedRealtime();
        haSonado = 0;
    }

    public int getColorTicket() {
        return ColorTicket;
    }

    public void setColorTicket(int colorTicket) {
        ColorTicket = colorTicket;
    }

    public long getRowid() {
        return rowid;
    }

    public void setRowid(long rowid) {
        this.rowid = rowid;
    }

    public boolean isEliminado() {
        return eliminado;
    }

    public void setEliminado(boolean eliminado) {
        this.eliminado = eliminado;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getMesa() {
        return mesa;
    }


    /**
     * Stores the table id, then runs two joins of TB_MESAS and TB_SALONES for it: the first fills
     * idSalon and salon, the second builds nombreMesa. With no matching table, salon becomes
     * "Barra" plus the ticket id and nombreMesa "Barra-" plus getReferencia, so id should be set
     * before this call. Any exception is logged and the open cursor closed; fields set before the
     * failure keep their new values and the rest keep the old ones.
     */
    public void setMesa(Context context,int mesa) {
        this.mesa = mesa;

        Cursor c = null;
        try {
            // inicializamos la base de datos
            BaseDatos BDCHEFF = BaseDatos.getInstance(context);
            SQLiteDatabase db = BDCHEFF.getReadableDatabase();

            //Obtenemos los datos del salon
            String consultaSelectALLTiempos = "SELECT TB_SALONES.ID,NOMBRE FROM TB_SALONES INNER join TB_MESAS ON TB_MESAS.ID_SALON = TB_SALONES.ID WHERE TB_MESAS.ID = ?";
            c = db.rawQuery(consultaSelectALLTiempos, new String[]{String.valueOf(mesa)});

            if (c.moveToFirst()) {

                //Obtenemos los datos del salon
                idSalon = Integer.parseInt(c.getString(0));
                salon = c.getString(1);

            }else{
                salon = "Barra" + id;
            }

            // The first cursor is closed here because c is reused for the second query.
            c.close();

            String consultaSelectALL = "SELECT TB_MESAS.NUMERO,TB_SALONES.NOMBRE FROM TB_MESAS INNER JOIN TB_SALONES ON TB_SALONES.ID =TB_MESAS.ID_SALON WHERE TB_MESAS.ID = ?";
            c = db.rawQuery(consultaSelectALL, new String[]{String.valueOf(mesa)});

            StringBuilder nombreMesa_StringBuilder = new StringBuilder("Barra");

            if (c.moveToFirst()) {
                String nombreSalon = c.getString(1);

                // Collapses runs of spaces before splitting. A leading space or some longer runs
                // still leave an empty word, which adds no initial.
                nombreSalon = nombreSalon.replaceAll("   ", " ");
                nombreSalon = nombreSalon.replaceAll("  ", " ");
                String[] palabras_SplitteadasDeNombreSalon = nombreSalon.split(" ");
                // Replaces the default "Barra" with the table number and a dash; each word of the
                // room name then adds its first character, so table 12 in "Terraza Norte" gives
                // "12-TN".
                nombreMesa_StringBuilder = new StringBuilder(c.getString(0) + "-");
                for (String p : palabras_SplitteadasDeNombreSalon){
                    if (!p.isEmpty()) nombreMesa_StringBuilder.append(p.substring(0,1));
                }

            }else{
                //Si no hay numero de mesa le añadimos el ID del ticket al nombre que viene por defecto (Barra)
                nombreMesa_StringBuilder.append("-").append(getReferencia());
            }
            c.close();
            //Nombre de la mesa
            nombreMesa = nombreMesa_StringBuilder.toString();
        } catch (Exception e) {
            Log.e(TAG, "setMesa: Error seteando la mesa: " + e.toString(), e);
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }


    }


    public String getCamarero() {
        return camarero;
    }

    public void setCamarero(String camarero) {
        this.camarero = camarero;
    }

    public String getSalon() {
        // A null room, as before any setter ran, shows as "- Barra", which differs from the
        // "Barra" texts the setters store.
        if(salon !=null){
            return salon;
        }else{
            return "- Barra";
        }

    }

    public void setSalon(String salon) {
        this.salon = salon;
    }

    @Override
    public String toString() {
        return "Ticket{" +
                "id=" + id +
                ", nombre='" + nombre + '\'' +
                ", mesa=" + mesa +
                ", camarero='" + camarero + '\'' +
                ", salon='" + salon + '\'' +
                ", servido=" + servido +
                ", base=" + base +
                ", numTicket=" + numTicket +
                ", ColorTicket=" + ColorTicket +
                ", haSonado=" + haSonado +
                ", codDireccion=" + codDireccion +
                ", fechaPreparacion=" + fechaPreparacion +
                ", instalacion=" + instalacion +
                ", notas=" + notas +
                ", de Delivery=" + (delivery?"Si":"No")+
                ", recoger=" + (recoger?"Si":"No")+
                '}';
    }

    public boolean isServido() {
        return servido;
    }

    public void setServido(boolean servido) {
        this.servido = servido;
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
     * Stores the room id and reads its NOMBRE from TB_SALONES; with no such row salon becomes
     * plain "Barra", without the ticket id that setMesa appends.
     */
    public void setIdSalon(Context context, int idSalon) {
        this.idSalon = idSalon;

        BaseDatos BDCHEFF = BaseDatos.getInstance(context);
        String tabla = "TB_SALONES";
        String[] columnas = {"NOMBRE"};
        String selecion = "ID=?";
        String[] argsSelecion = {String.valueOf(idSalon)};
        SQLiteDatabase db = BDCHEFF.getWritableDatabase();
        Cursor c = db.query(tabla, columnas, selecion, argsSelecion, null, null, null);
        if (c.moveToFirst()) {
            this.salon = c.getString(0);
        }else{
            this.salon = "Barra";
        }
        c.close();
    }

    /**
     * Only when BDCHEFF.existeCamarero accepts the id is idCamarero stored and the name read from
     * TB_EMPLEADOS; otherwise camarero becomes "SIN EMPLEADO" and idCamarero keeps its earlier
     * value. If the check passes but the query finds no row, camarero is left unchanged.
     */
    public void setIdCamarero(Context context,int idCamarero) {

        BaseDatos BDCHEFF = BaseDatos.getInstance(context);

        if(BDCHEFF.existeCamarero(idCamarero)){
            this.idCamarero = idCamarero;
            String tabla = "TB_EMPLEADOS";
            String[] columnas = {"NOMBRE"};
            String selecion = "ID=?";
            String[] argsSelecion = {String.valueOf(idCamarero)};
            SQLiteDatabase db = BDCHEFF.getReadableDatabase();
            Cursor c = db.query(tabla, columnas, selecion, argsSelecion, null, null, null);
            if (c.moveToFirst()) {
                this.camarero = c.getString(0);
            }
            c.close();
        }else{
            this.camarero = "SIN EMPLEADO";
        }


    }

    /**
     * Inserts the ticket as a new TB_TICKETS row, including the current rowid value as ROWID.
     * SERVIDO is saved as the text "true" or "false", while DELIVERY, RECOGER and WEB are saved as
     * "1" or "0". Exceptions are only logged, leaving rowid as it was.
     */
    public void addToDb(Context context){
        try {

            // inicializamos la base de datos
            BaseDatos BDCHEFF = BaseDatos.getInstance(context);

            ContentValues valores = new ContentValues();
            valores.put("ROWID", rowid);
            valores.put("ID", id);
            valores.put("NUMERO", numTicket);
            valores.put("NOMBRE", nombre);
            // A zero table or employee id leaves the column out, so the row gets the column
            // default instead of 0.
            if(mesa != 0){
                valores.put("ID_MESA", mesa);
            }
            if(idCamarero != 0){
                valores.put("ID_EMPLEADO", String.valueOf(idCamarero));
            }

            valores.put("SERVIDO", String.valueOf(servido));
            valores.put("ESTADO_SONADO", haSonado);
            valores.put("HORA_LLEGADA", base);
            valores.put("COLOR",ColorTicket);
            valores.put("COMENSALES", comensales);
            valores.put("COBRADO", Cobrado);

            valores.put("COD_DIRECCION", codDireccion);
            valores.put("FECHA_PREPARACION", fechaPreparacion);
            valores.put("INSTALACION", instalacion);
            valores.put("NOTAS", notas);
            valores.put("ALIAS", alias);
            valores.put("NUM_ECOM", num_ecom);

            if(delivery){
                valores.put("DELIVERY", "1");
            }else{
                valores.put("DELIVERY", "0");
            }

            if(recoger){
                valores.put("RECOGER", "1");
            }else{
                valores.put("RECOGER", "0");
            }

            if(web){
                valores.put("WEB", "1");
            }else{
                valores.put("WEB", "0");
            }
            valores.put("NUM_WEB", numWeb);


            SQLiteDatabase db = BDCHEFF.getWritableDatabase();
            // insert returns the new row id, or -1 on failure; the update methods look the row up
            // by this value.
            rowid = db.insert("TB_TICKETS", null, valores);
        } catch (Exception e) {
            Log.e(TAG, "Error agregando ticket: " + e.toString());
        }
    }

    /**
     * Rewrites the row at rowid with the same columns as addToDb except ROWID and ALIAS. Because
     * zero table and employee ids are skipped, their stored values stay as they were rather than
     * being cleared. Exceptions are logged and the update is dropped.
     */
    public void updateDB(Context context){
        try {

            // inicializamos la base de datos
            BaseDatos BDCHEFF = BaseDatos.getInstance(context);

            ContentValues valores = new ContentValues();
            valores.put("ID", id);
            valores.put("NUMERO", numTicket);
            valores.put("NOMBRE", nombre);
            if(mesa != 0){
                valores.put("ID_MESA", mesa);
            }
            if(idCamarero != 0){
                valores.put("ID_EMPLEADO", String.valueOf(idCamarero));
            }

            valores.put("SERVIDO", String.valueOf(servido));
            valores.put("ESTADO_SONADO", haSonado);
            valores.put("HORA_LLEGADA", base);
            valores.put("COLOR",ColorTicket);
            valores.put("COMENSALES", comensales);
            valores.put("COBRADO", Cobrado);

            valores.put("COD_DIRECCION", codDireccion);
            valores.put("FECHA_PREPARACION", fechaPreparacion);
            valores.put("INSTALACION", instalacion);
            valores.put("NOTAS", notas);
            valores.put("NUM_ECOM", num_ecom);

            if(delivery){
                valores.put("DELIVERY", "1");
            }else{
                valores.put("DELIVERY", "0");
            }

            if(recoger){
                valores.put("RECOGER", "1");
            }else{
                valores.put("RECOGER", "0");
            }

            if(web){
                valores.put("WEB", "1");
            }else{
                valores.put("WEB", "0");
            }
            valores.put("NUM_WEB", numWeb);
            SQLiteDatabase db = BDCHEFF.getWritableDatabase();

            String selecion = "ROWID=?";
            String[] where = new String[]{String.valueOf(rowid)};

            db.update("TB_TICKETS", valores, selecion,where);
        } catch (Exception e) {
            Log.e(TAG, "Error agregando ticket: " + e.toString());
        }
    }

    /**
     * Writes only the COBRADO flag to the row at rowid, so the charged state can be saved without
     * touching the other columns.
     */
    public void udpateCobro(Context context){
        try {

            // inicializamos la base de datos
            BaseDatos BDCHEFF = BaseDatos.getInstance(context);

            ContentValues valores = new ContentValues();

            boolean cobrado = Cobrado;

            valores.put("COBRADO", Cobrado);

            SQLiteDatabase db = BDCHEFF.getWritableDatabase();

            String selecion = "ROWID=?";
            String[] where = new String[]{String.valueOf(rowid)};

            db.update("TB_TICKETS", valores, selecion,where);
        } catch (Exception e) {
            Log.e(TAG, "Error agregando ticket: " + e.toString());
        }
    }


    public void setNumTicket(int numTicket) {
        this.numTicket = numTicket;
    }

    public String getTiempoCronometro() {
        return datosTemporizador;
    }

    public void tiempoNull(){
    }

    /**
     * Converts base by subtracting the default time zone's raw offset, plus one more hour when the
     * current moment falls in daylight time. For a zone with a raw offset of 3600000 ms, the
     * result is base minus 7200000 in summer and base minus 3600000 in winter.
     */
    public long formatTimeMillis() {
        long base = this.getBase();

        TimeZone timezone = TimeZone.getDefault();
        int offset = timezone.getRawOffset();
        Calendar now = Calendar.getInstance();
        now.setTimeZone(timezone);
        if (now.getTimeZone().inDaylightTime(now.getTime())) {
            offset = offset + 3600000; // Sumo una hora cuando estamos en horario de verano
        }

        return base - offset;
    }

    /**
     * On the first call sets the label at once, then posts a Runnable to a Handler on the calling
     * thread's Looper that recomputes it and reposts itself every 60000 ms; nothing in this class
     * removes that Runnable. Later calls return straight away because iniciadoContador is already
     * true.
     */
    public void tiempoCronometro() {
        if(!iniciadoContador) {

            final long inicio = formatTimeMillis();
            iniciadoContador = true;

            // The long division already drops partial minutes before Math.ceil sees it, and
            // splitting the double text on the dot keeps the whole part: 330000 ms elapsed gives
            // 5, "5.0", then "5 min.".
            String datos = (String.valueOf(Math.ceil((System.currentTimeMillis() - inicio) / 60000)));
            datos = (datos.split("\\."))[0];
            datos+=" min.";
            datosTemporizador = datos;

                final Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        final long inicio = formatTimeMillis();
                        iniciadoContador = true;

                        String datos = (String.valueOf(Math.floor((System.currentTimeMillis() - inicio) / 60000)));
                        datos = (datos.split("\\."))[0];

                        datos+=" min.";
                        datosTemporizador = datos;
                        // Rescheduling from inside run keeps the label updating once a minute for
                        // as long as the Handler's thread runs.
                        handler.postDelayed(this, 60000);
                    }

                });

        }
    }

    /**
     * Unlike updateDB, writes only number, name, served flag, sound state, arrival time and color,
     * each converted to text, and returns the count of updated rows, or -1 after logging an
     * exception.
     */
    public int updateDb(Context context) {
        try {

            BaseDatos BDCHEFF = BaseDatos.getInstance(context);
            ContentValues valores = new ContentValues();
            valores.put("NUMERO", String.valueOf(numTicket));
            valores.put("NOMBRE", String.valueOf(nombre));
            valores.put("SERVIDO", String.valueOf(servido));
            valores.put("ESTADO_SONADO", String.valueOf(haSonado));
            valores.put("HORA_LLEGADA", String.valueOf(base));
            valores.put("COLOR", String.valueOf(getColorTicket()));

            String[] where = new String[]{String.valueOf(rowid)};
            Log.d(TAG, "Valores: " + valores.toString());
            return BDCHEFF.getWritableDatabase().update("TB_TICKETS", valores, "ROWID=?", where);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return -1;
        }
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

    public ArrayList<Linea> getLineas() {
        return Lineas;
    }

    /**
     * Clears the ticket's list then copies the given lines into it; passing the list from
     * getLineas itself therefore leaves it empty.
     */
    public void setLineas(ArrayList<Linea> lineas) {

        Log.i(TAG, "setLineas: " + rowid);
        Lineas.clear();
        Lineas.addAll(lineas);

    }

    public void addLinea(Linea linea) {
        this.Lineas.add(linea);
    }

    public ListAdapterLineasGrid getAdapter() {
        return adapter;
    }

    /**
     * When both the activar_alarmas and Switch_Seleccion_Temporizadores preferences are on, each
     * line's timer is refreshed and its minutes compared with primer_tiempo_ticket, default 4. A
     * line that has reached it, is in state Linea.ESTADO_RECIBIDO or -5 and has haSonado 0 gets
     * haSonado 1. The adapter is built in every case, after the flagging.
     */
    public void setAdapter(Context context, DataBaseHelper dataBaseHelper, HorizontalActivity activity) {
        Boolean aBoolean = SplashActivity2.sp.getBoolean("Switch_Seleccion_Temporizadores", false);
        if(SplashActivity2.sp.getBoolean("activar_alarmas", false)){

            if(aBoolean){
                for(int i=0; i<this.Lineas.size(); i++) {
                    Linea linea = this.Lineas.get(i);
                    linea.tiempoCronometroFiltros();
                    int minutosArranque = SplashActivity2.sp.getInt("primer_tiempo_ticket",4);
                    // Parses the first space-separated word of the line's label, so "6 min." gives
                    // 6; a label not starting with an integer throws NumberFormatException out of
                    // this method.
                    int minutosLinea = Integer.parseInt((linea.getTiempoCronometro()).split(" ")[0]);
                    // Both values are turned into milliseconds, which keeps the comparison the
                    // same as in minutes: 6 minutes is 360000 against 240000 for the default 4, so
                    // the line is flagged.
                    minutosLinea = minutosLinea*60000;
                    minutosArranque = minutosArranque*60000;

                            if(minutosLinea >= minutosArranque) {
                                //  Se pone el estado de sonado a «1»
                                if (linea.getEstado() == Linea.ESTADO_RECIBIDO || linea.getEstado() == -5) {
                                    if (linea.getHaSonado() == 0) {
                                        linea.setHaSonado(1);
                                    }
                                }
                            }
                    }

            }
        }

        adapter = new ListAdapterLineasGrid(context, this, this.Lineas, dataBaseHelper, activity);
    }

    public String getNombreMesa() {
        return nombreMesa;
    }

    /**
     * Joins the line ids with commas, for example "3,7,9"; an empty list gives "".
     */
    public String getLineasCommaText(){
        StringBuilder res = new StringBuilder();
        for(Linea l : this.Lineas){
            if(!res.toString().equals("")){
                res.append(',');
            }
            res.append(l.getId());
        }
        return res.toString();
    }

    /**
     * Joins the line quantities with commas, dropping a trailing ".0" so whole amounts show as
     * integers: 2.0 and 1.5 give "2,1.5".
     */
    public String getUnidadesCommaText(){
        StringBuilder res = new StringBuilder();
        for(Linea l : this.Lineas){
            if(!res.toString().equals("")){
                res.append(',');
            }
            String cantidad = String.valueOf(l.getCantidad());
            if(String.valueOf(l.getCantidad()).endsWith(".0"))
                cantidad = cantidad.replace(".0", "");
            res.append(cantidad);
        }
        return res.toString();
    }

    public boolean isCobrado() {
        return Cobrado;
    }

    public void setCobrado(boolean cobrado) {
        this.Cobrado = cobrado;
    }

    public int getCodDireccion() {
        return codDireccion;
    }

    public void setCodDireccion(int codDireccion) {
        this.codDireccion = codDireccion;
    }

    public String getFechaPreparacion() {
        return fechaPreparacion;
    }

    /**
     * Parses fechaPreparacion as "yyyy-MM-dd HH:mm:ss" in the default time zone and returns null
     * after logging when the text does not match.
     */
    public Date getFechaPreparacionDate() {
        Log.d(TAG, "getFechaPreparacionDate: fecha y hora antes de parsear: "+fechaPreparacion);
        Date fecha = null;

        DateFormat formateador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            fecha = formateador.parse(fechaPreparacion);
        } catch (ParseException ex) {
            ex.printStackTrace();
            Log.e(TAG, "getFechaPreparacionDate: " + ex.getMessage());
        }
        return fecha;
    }

    /**
     * Returns the parsed date as epoch milliseconds; it needs a value that parses, since a null
     * Date makes getTime throw NullPointerException.
     */
    public Long getFechaPreparacionParseada() {

        Date fecha = getFechaPreparacionDate();
        return fecha.getTime();


    }

    /**
     * Returns a Calendar in the default zone set to the parsed date; like the method above it
     * needs a date that parses.
     */
    public Calendar getFechaCalendar() {
        Date fecha = getFechaPreparacionDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fecha);
        return calendar;
    }


    /**
     * Text with dots goes through Utils.reemplazaPuntosBarrasFecha, otherwise text with dashes
     * through Utils.reemplazaGuionesBarrasFecha; the dot check comes first. If
     * Utils.tieneFormatoFechaCorrecto accepts the result, the output of
     * Utils.reemplazaBarrasGuionesFecha is stored and the method returns. Any other value, null
     * included, is passed to Utils.completaFecha, and if that throws the field keeps what it held,
     * which for null input is null.
     */
    public void setFechaPreparacion(String fechaPreparacion) {


        if (fechaPreparacion != null) {
            if (fechaPreparacion.contains(".")){
                fechaPreparacion = Utils.reemplazaPuntosBarrasFecha(fechaPreparacion);
            }else if (fechaPreparacion.contains("-")){
                fechaPreparacion = Utils.reemplazaGuionesBarrasFecha(fechaPreparacion);
            }

            if(Utils.tieneFormatoFechaCorrecto(fechaPreparacion)) {
                this.fechaPreparacion = Utils.reemplazaBarrasGuionesFecha(fechaPreparacion);
                return;
            }

        } else{
            this.fechaPreparacion = null;
        }

        try {
            this.fechaPreparacion = Utils.completaFecha(fechaPreparacion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getInstalacion() {
        return instalacion;
    }

    public void setInstalacion(String instalacion) {
        this.instalacion = instalacion;
    }

    public String getNotas() {
        return notas;
    }

    public void setNotas(String notas) {
        this.notas = notas;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public boolean isRecoger() {
        return recoger;
    }

    public void setRecoger(boolean recoger) {
        this.recoger = recoger;
    }

    public boolean isWeb() {
        return web;
    }

    public void setWeb(boolean web) {
        this.web = web;
    }

    /**
     * Returns the last two characters of the id text: 1234 gives "34", while 7 gives "7".
     */
    public String getReferencia(){

        if(Integer.toString(id).length() > 2){
            return Integer.toString(id).substring(Integer.toString(id).length() - 2);
        }else{
            return Integer.toString(id);
        }

    }

    public int getIdSalon() {
        return idSalon;
    }

    /**
     * Stores only the id; unlike the overload taking a Context, salon is not looked up and keeps
     * its value.
     */
    public void setIdSalon(int idSalon) {
        this.idSalon = idSalon;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Replaces a null value with "" in the field itself, so after this call the insert and update
     * methods write "" for NUM_ECOM.
     */
    public String getNum_ecom() {

        if(num_ecom==null){
            num_ecom="";
        }
        return num_ecom;
    }

    public void setNum_ecom(String num_ecom) {
        this.num_ecom = num_ecom;
    }

    public void setListView(MiListViewDisallow listView) {

        this.lvLineas = listView;
    }

    public MiListViewDisallow getLvLineas() {
        return lvLineas;
    }

}
