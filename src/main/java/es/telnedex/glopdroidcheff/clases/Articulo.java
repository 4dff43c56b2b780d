/*
 * Holds one article, with its id, description and kitchen-group id, and inserts it into
 * TB_ARTICULOS through the shared BaseDatos helper.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Articulo {
    private static final String TAG = "ARTICULO_CLASS";
    private int ID;
    private String Descripcion;
    private int ID_GC;

    public void addToDb(Context context) {
        BaseDatos openHelper = BaseDatos.getInstance(context);
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // The insert is guarded by NOT EXISTS on ID, so saving an article whose ID is already
        // stored leaves the existing row, description and group unchanged. ID is bound twice, once
        // as a value and once in the guard.
        db.execSQL("INSERT INTO TB_ARTICULOS(ID,DESCRIPCION,ID_GRUPO_COCINA) SELECT ?, ?, ?"
                + " WHERE NOT EXISTS(SELECT 1 FROM TB_ARTICULOS WHERE ID = ?)" + ";",
                new Object[]{this.ID, this.Descripcion, this.ID_GC, this.ID});
        Log.d(TAG, "addToDb: Articulo " + getDescripcion());
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    public int getID_GC() {
        return ID_GC;
    }

    public void setID_GC(int ID_GC) {
        this.ID_GC = ID_GC;
    }
}
