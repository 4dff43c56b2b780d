/*
 * Plain data object for a print zone's id and description, which addToDb writes to
 * TB_ZONAS_IMPRESION.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Zona_impresion {

    private int Id;
    private String Descripcion;

    public Zona_impresion(int id, String descripcion) {
        Id = id;
        Descripcion = descripcion;
    }

    public Zona_impresion(){
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setDescripcion(String descripcion) {
        Descripcion = descripcion;
    }

    public void addToDb(Context context) {


        // Select First then Insert only if not exists
        BaseDatos BDCHEFF = BaseDatos.getInstance(context);
        SQLiteDatabase db = BDCHEFF.getWritableDatabase();

        // Id is bound twice, once as the value and once in the existence check, so a repeated call
        // adds nothing and an existing row keeps its old description.
        db.execSQL("INSERT INTO TB_ZONAS_IMPRESION(ID,DESCRIPCION) SELECT ?, ? WHERE NOT EXISTS(SELECT 1 FROM TB_ZONAS_IMPRESION WHERE id = ?);",
                new Object[]{Id, Descripcion, Id});



    }
}
