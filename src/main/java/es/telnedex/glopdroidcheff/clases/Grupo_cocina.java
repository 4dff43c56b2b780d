/*
 * Holds one kitchen group's ID, description and order, filled through setters. addToDb writes it
 * to TB_GRUPOS_COCINA and leaves any row that already has the same ID untouched.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Grupo_cocina {

    private String Descripcion;
    private int ID;
    private int Orden;

    public int getOrden() {
        return Orden;
    }

    public void setOrden(int orden) {
        Orden = orden;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }



    public void addToDb(Context context){
        BaseDatos bd=BaseDatos.getInstance(context);
        SQLiteDatabase db= bd.getWritableDatabase();
        String q;
        // Insert-select guarded by NOT EXISTS: with ID 5 already present, the call inserts nothing
        // and keeps the old description and order.
        q="INSERT INTO TB_GRUPOS_COCINA(ID,DESCRIPCION,ORDEN)";
        q+=" SELECT ?, ?, ?";
        q+= " WHERE NOT EXISTS(SELECT 1 FROM TB_GRUPOS_COCINA WHERE ID = ?);";
        // String.valueOf turns a null description into the text "null" rather than SQL NULL.
        db.execSQL(q, new Object[]{ID, String.valueOf(Descripcion), this.Orden, ID});
    }
}
