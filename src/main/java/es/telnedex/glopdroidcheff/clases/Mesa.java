/*
 * Represents a table with number and room ID, and stores itself in TB_MESAS as soon as it is
 * built.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Mesa {
    private String Numero;
    private int ID;
    private int Salon_ID;

    /**
     * Each construction touches the database, so building a Mesa object always attempts an insert.
     */
    public Mesa(Context context, int id, String numero,int idsalon) {
        this.ID=id;
        this.Numero=numero;
        this.Salon_ID=idsalon;
        BaseDatos bb=BaseDatos.getInstance(context);
        SQLiteDatabase db=bb.getWritableDatabase();

        // When a row with this id exists nothing is written, so an existing table's number and
        // room are never updated here.
        String q="INSERT INTO TB_MESAS(ID,ID_SALON,NUMERO) SELECT ?, ? , ? WHERE NOT EXISTS(SELECT 1 FROM TB_MESAS WHERE id = ?);";
        db.execSQL(q, new Object[]{id, idsalon, numero, id});
    }

    public String getNumero() {
        return Numero;
    }

    public void setNumero(String numero) {
        Numero = numero;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getSalon_ID() {
        return Salon_ID;
    }

    public void setSalon_ID(int salon_ID) {
        Salon_ID = salon_ID;
    }
}
