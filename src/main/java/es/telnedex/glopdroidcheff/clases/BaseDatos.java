/*
 * Keeps one SQLite helper for the whole app, holding tickets, ticket lines, employees, rooms,
 * tables, kitchen groups, articles, line extras and print zones. getInstance creates that instance
 * on first use, bound to the application context, and every reader and writer in the app reaches
 * the data through it. The framework calls onCreate on a fresh install and onUpgrade when the
 * stored version is older than DATABASE_VERSION. onUpgrade drops everything and rebuilds, so a
 * version bump discards all stored rows. onOpen enables foreign keys on every open, which is what
 * makes the ON DELETE clauses in the table definitions take effect. The query helpers format the
 * id into the SQL, read it through a cursor and close the cursor in a finally block.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Esta clase contiene toda la informacion en sqlite
 * y da acceso a ella
 */
public class BaseDatos extends SQLiteOpenHelper
{
    //Nombre base de datos
    private static final String DATABASE_NAME = "bd_datos";
    //Numero de version
    private static final int DATABASE_VERSION = 13;

    /**
     * Shared instance, set on the first getInstance call; the method is synchronized so two
     * threads cannot each build a helper.
     */
    private static BaseDatos sInstance;
    private static final String TAG = "BASE_DATOS";

//TABLAS

    private static final String sqlTickets = "CREATE TABLE TB_TICKETS(" +
            "ROWID INTEGER NOT NULL," +
            "ID INTEGER NOT NULL PRIMARY KEY," +
            "ID_GLOP INTEGER," +
            "NUMERO INTEGER," +
            "NOMBRE TEXT," +
            "ID_MESA INTEGER DEFAULT NULL REFERENCES TB_MESAS(ID) ON DELETE SET DEFAULT," +
            "ID_EMPLEADO INTEGER DEFAULT null REFERENCES TB_EMPLEADOS(ID) ON DELETE SET NULL," +
            "SERVIDO NUMERIC," +
            "ESTADO_SONADO INTEGER," +
            "HORA_LLEGADA NUMERIC," +
            "COBRADO BOOLEAN DEFAULT 'false'," +
            "COLOR TEXT," +
            "COMENSALES INTEGER," +
            "ELIMINADO INTEGER DEFAULT 0," +
            "ULTIMA_MODIFICACION DATETIME DEFAULT CURRENT_TIMESTAMP," +
            "COD_DIRECCION INTEGER," +
            "FECHA_PREPARACION VARCHAR(100)," +
            "INSTALACION VARCHAR(100)," +
            "NOTAS VARCHAR(200)," +
            "DELIVERY BOOLEAN," +
            "RECOGER BOOLEAN," +
            "ALIAS VARCHAR(200)," +
            "NUM_ECOM VARCHAR(200)," +
            "WEB BOOLEAN," +
            "NUM_WEB INTEGER" +
            ")";

    /**
     * With foreign keys on, deleting a ticket also removes its lines (CASCADE), and an article
     * that any line still references cannot be deleted (RESTRICT).
     */
    private static final String sqlLineasTicket = "CREATE TABLE IF NOT EXISTS TB_TICKETS_LIN(" +
            "ID INTEGER PRIMARY KEY," +
            "ID_TICKET INTEGER REFERENCES TB_TICKETS(ID) ON DELETE CASCADE," +
            "ID_ARTICULO INTEGER REFERENCES TB_ARTICULOS(ID) ON DELETE RESTRICT," +
            "ID_GRUPO_COCINA INTEGER DEFAULT null REFERENCES TB_GRUPOS_COCINA(ID) ON DELETE SET DEFAULT," +
            "ID_EMPLEADO INTEGER REFERENCES TB_EMPLEADOS(ID) ON DELETE SET NULL," +
            "UNIDADES INTEGER," +
            "ALIAS TEXT," +
            "ESTADO_SONADO INTEGER," +
            "RECLAMADO INTEGER," +
            "ANULADA TEXT," +
            "HORA_ANULADA NUMERIC," +
            "ANULADA_ARCHIVADA TEXT," +
            "COLOR_TICKET TEXT," +
            "HORA_LLEGADA NUMERIC," +
            "TIEMPO_PREPARACION NUMERIC," +
            "TIEMPO_SERVIR NUMERIC," +
            "TIEMPO_SERVIDO NUMERIC," +
            "LINEA_MENU INTEGER," +
            "COLOR_MENU TEXT," +
            "ESTADO INTEGER," +
            "ESTADO_ANTERIOR INTEGER DEFAULT 0," +
            "BASE NUMERIC," +
            "TIEMPO_LLEGADA NUMERIC," +
            "TIEMPO_PREPARACION_DIFERENCIA NUMERIC," +
            "TIEMPO_SERVIR_DIFERENCIA NUMERIC," +
            "TIEMPO_SERVIDO_DIFERENCIA NUMERIC," +
            "TIEMPO_RECLAMADO NUMERIC," +
            "ORDEN NUMERIC" +
            ")";

    private static final String sqlEmpleados = "CREATE TABLE IF NOT EXISTS TB_EMPLEADOS(" +
            "ID INTEGER PRIMARY KEY," +
            "NOMBRE TEXT" +
            ")";

    /**
     * Deleting a room cascades to its tables, and deleting a table resets ID_MESA on its tickets
     * to that column's default, which is NULL.
     */
    private static final String sqlMesas = "CREATE TABLE IF NOT EXISTS TB_MESAS(" +
            "ID INTEGER PRIMARY KEY," +
            "ID_SALON INTEGER REFERENCES TB_SALONES(ID) ON DELETE CASCADE," +
            "NUMERO INTEGER," +
            "FICTICIA BOOLEAN DEFAULT 'FALSE'" +
            ")";

    private static final String sqlSalones = " CREATE TABLE IF NOT EXISTS TB_SALONES(" +
            "ID INTEGER PRIMARY KEY," +
            "NOMBRE TEXT," +
            "ZONA INTEGER," +
            "RECOGER BOOLEAN" +
            ")";

    private static final String sqlGruposCocina = " CREATE TABLE IF NOT EXISTS TB_GRUPOS_COCINA(" +
            "ID INTEGER PRIMARY KEY," +
            "DESCRIPCION TEXT," +
            "ORDEN INTEGER" +
            ")";

    private static final String sqlArticulos = " CREATE TABLE IF NOT EXISTS TB_ARTICULOS(" +
            "ID INTEGER PRIMARY KEY," +
            "DESCRIPCION TEXT," +
            "DESCRIPCION_COCINA TEXT," +
            "ID_GRUPO_COCINA INTEGER DEFAULT NULL REFERENCES TB_GRUPOS_COCINA(ID) ON DELETE SET DEFAULT" +
            ")";
     /**
      * ID_LIN_TICKET has no REFERENCES clause, so these rows are not removed when their ticket
      * line is deleted.
      */
     private static final String sqlArtExtra = "CREATE TABLE TB_COM_ART_EXTRA(" +
            "ID INTEGER PRIMARY KEY," +
            "UNIDADES INTEGER," +
            "DESCRIPCION TEXT," +
            "ID_GLOP INTEGER," +
            "ES_COMENTARIO BOOLEAN," +
            "ID_LIN_TICKET INTEGER " +
            ") "; //Filas art extra y comentarios


    /**
     * Fires only when ESTADO really changes: a line going from 1 to 2 gets ESTADO_ANTERIOR = 1,
     * and its ticket's ULTIMA_MODIFICACION is stamped. The trigger's own update writes
     * ESTADO_ANTERIOR rather than ESTADO, so it does not fire itself again.
     */
    private static final String triggerEstadoAnterior = "create trigger if not exists TR_ESTADO_ANTERIOR after update OF ESTADO ON TB_TICKETS_LIN\n" +
            "WHEN old.ESTADO != new.ESTADO\n" +
            "BEGIN\n" +
            "UPDATE TB_TICKETS_LIN SET ESTADO_ANTERIOR = old.estado where ID = new.ID;\n" +
            "UPDATE TB_TICKETS SET ULTIMA_MODIFICACION = CURRENT_TIMESTAMP where ID = new.ID_TICKET;\n" +
            "END;";


    private static final String sqlZonasImp = "CREATE TABLE TB_ZONAS_IMPRESION(" +
            "ID INTEGER PRIMARY KEY," +
            "DESCRIPCION TEXT" +
            ") ";

    /**
     * The composite key lets one article belong to several zones, with each article-zone pair
     * stored once; deleting either the article or the zone removes the link.
     */
    private static final String sqlZonasImpArticulos = "CREATE TABLE TB_ZONAS_IMPRESION_ARTICULOS(" +
            "ID_ARTICULO INTEGER REFERENCES TB_ARTICULOS(ID) ON DELETE CASCADE," +
            "ID_ZONA INTEGER REFERENCES TB_ZONAS_IMPRESION(ID) ON DELETE CASCADE," +
            "PRIMARY KEY (ID_ARTICULO, ID_ZONA)" +
            ") ";



// FIN TABLAS //
    public static synchronized BaseDatos getInstance(Context context)
    {
        if (sInstance == null) {
            // Holding the application context keeps the singleton from pinning a short-lived
            // Activity in memory.
            sInstance = new BaseDatos(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Constructor privado, por esto creamos una instancia singleton
     * de esta base de datos
     * @param context Contexto
     */
    private BaseDatos(Context context)
    {
        // No cursor factory is passed; the stored schema version is compared with 13 to decide
        // between onCreate and onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the ids of every print zone linked to the article, or an empty list when it has
     * none.
     */
    public ArrayList<Integer> getIdZonaArticulo(int id_articulo)
    {
        ArrayList<Integer> resultado = new ArrayList<>();

        String query = String.format(Locale.getDefault(), " SELECT ID_ZONA FROM TB_ZONAS_IMPRESION_ARTICULOS WHERE ID_ARTICULO = %d", id_articulo);
        Cursor q = getReadableDatabase().rawQuery(query,null);

        try
        {
            // moveToFirst is false on an empty result, so the loop body never runs and the list
            // stays empty.
            if (q.moveToFirst())
                do
                {
                    resultado.add(q.getInt(0));
                } while (q.moveToNext());

        } finally {
            if (!q.isClosed())
                q.close();
        }

        return resultado;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite leaves foreign keys off on each new connection, so they are enabled here on every
        // open; without this the CASCADE, SET NULL and RESTRICT rules are ignored.
        super.onOpen(db);
        //Activamos el foreignkeysupport
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * Deletes every ticket, and the cascade removes their lines with them. A failure is only
     * logged and not rethrown, so the caller gets no sign of it.
     */
    public void limpiarBd()
    {
        Log.i(TAG, "limpiarBd");
        try{
            getWritableDatabase().execSQL("DELETE FROM TB_TICKETS");
        }catch (Exception exc)
        {
            Log.e(TAG,"limpiarBd: Error limpiando tickets, recreamos bd",exc);

        }
    }

    /**
     * Se llama cuando no existe la base de datos en el sistema
     * la crea y le añade todas las tablas
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        Log.i(TAG, "onCreate");
        db.execSQL(sqlGruposCocina);

        db.execSQL(sqlArticulos);

        db.execSQL(sqlSalones);

        db.execSQL(sqlMesas);

        db.execSQL(sqlEmpleados);

        db.execSQL(sqlTickets);

        db.execSQL(sqlLineasTicket);

        //Add table extras comentarios de filas
        db.execSQL(sqlArtExtra);

        //El trigger debe ir despues de la tabla que lo contiene
        db.execSQL(triggerEstadoAnterior);

        //Incluimos las zonas de impresión
        db.execSQL(sqlZonasImp);
        db.execSQL(sqlZonasImpArticulos);
    }

    /**
     * Se llama cuando en una actualización la versión es menor
     * ejecuta las SQL para crear las tablas.
     * Este metodo borra las tablas que existan.
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table and the trigger, then rebuilds through onCreate, so all tickets and
        // master data are lost on any version increase.
        Log.i(TAG, "onUpgrade");
        db.execSQL("DROP TABLE IF EXISTS " + "TB_TICKETS");

        db.execSQL("DROP TABLE IF EXISTS " + "TB_TICKETS_LIN");

        db.execSQL("DROP TABLE IF EXISTS " + "TB_EMPLEADOS");

        db.execSQL("DROP TABLE IF EXISTS " + "TB_MESAS");

        db.execSQL("DROP TABLE IF EXISTS " + "TB_SALONES");

        db.execSQL("DROP TABLE IF EXISTS " + "TB_GRUPOS_COCINA");

        db.execSQL("DROP TABLE IF EXISTS " + "TB_ARTICULOS");

        db.execSQL("DROP TABLE IF EXISTS " + "TB_COM_ART_EXTRA");

        db.execSQL("DROP TRIGGER IF EXISTS " + "TR_ESTADO_ANTERIOR");

        //Drop de las zonas impresion
        db.execSQL("DROP TABLE IF EXISTS " + "TB_ZONAS_IMPRESION");
        db.execSQL("DROP TABLE IF EXISTS " + "TB_ZONAS_IMPRESION_ARTICULOS");

        onCreate(db);
    }


    /**
     * Borra todos los empleados, salones,
     * grupos de cocina y articulos
     */
    public void limpiarDatosBd()
    {
        // With foreign keys on, deleting employees nulls ID_EMPLEADO on tickets and lines.
        // Deleting rooms cascades to their tables, which nulls ID_MESA on tickets. Deleting
        // kitchen groups resets ID_GRUPO_COCINA on articles and lines to NULL. Deleting articles
        // and zones removes their zone links. Each statement calls getWritableDatabase, which
        // hands back the same open database every time.
        getWritableDatabase().execSQL("DELETE FROM TB_EMPLEADOS");
        getWritableDatabase().execSQL("DELETE FROM TB_SALONES");
        getWritableDatabase().execSQL("DELETE FROM TB_GRUPOS_COCINA");
        getWritableDatabase().execSQL("DELETE FROM TB_ARTICULOS");
        //Borrado de las zonas
        getWritableDatabase().execSQL("DELETE FROM TB_ZONAS_IMPRESION");
    }

    /**
     * True as soon as one row with that id exists; the finally block closes the cursor even on the
     * early return.
     */
    public boolean existeLinea(int id)
    {
        String query =  String.format(Locale.getDefault()," SELECT ID FROM TB_TICKETS_LIN WHERE ID = %d",id);
        Cursor q = getReadableDatabase().rawQuery(query,null);
        try
        {
            if(q.moveToFirst())
            {
                return true;
            }

        }finally {
            q.close();
        }

        return false;
    }

    /**
     * Same lookup pattern as existeLinea, against TB_EMPLEADOS.
     */
    public boolean existeCamarero(int id)
    {
        String query =  String.format(Locale.getDefault()," SELECT ID FROM TB_EMPLEADOS WHERE ID = %d",id);
        Cursor q = getReadableDatabase().rawQuery(query,null);

        try
        {
            if(q.moveToFirst())
                return true;

        }finally {
            if(!q.isClosed())
                q.close();
        }

        return false;
    }

    /**
     * Same lookup pattern as existeLinea, against TB_ARTICULOS.
     */
    public boolean existeArticulo(int id)
    {
        String query =  String.format(Locale.getDefault()," SELECT ID FROM TB_ARTICULOS WHERE ID = %d",id);
        Cursor q = getReadableDatabase().rawQuery(query,null);

        try
        {
            if(q.moveToFirst())
                return true;

        }finally {
            if(!q.isClosed())
                q.close();
        }

        return false;
    }
}
