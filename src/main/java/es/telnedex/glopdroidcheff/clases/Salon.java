/*
 * Represents a dining room with description and zone. Both constructors that take a Context insert
 * a row into TB_SALONES unless a matching row already exists, while the empty constructor touches
 * no database.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class  Salon {
    private String Descripcion;
    private int ID;
    private String zona;


    public Salon(){}
    public Salon(Context context,int id, String desc)
    {
        this.ID=id;
        this.Descripcion=desc;
        BaseDatos bb=BaseDatos.getInstance(context);
        SQLiteDatabase db=bb.getWritableDatabase();
        String q="INSERT INTO TB_SALONES(ID,NOMBRE) SELECT ?, ? WHERE NOT EXISTS(SELECT 1 FROM TB_SALONES WHERE id = ?);";
        db.execSQL(q, new Object[]{id, String.valueOf(desc), id});
    }
    /**
     * The zona argument is only written to the database; the zona field stays null until setZona
     * is called.
     */
    public Salon(Context context,int id, String desc,String zona,String recoger)
    {
        // Only the exact text "1" gives true; any other text gives false, and a null recoger
        // throws NullPointerException.
        boolean boleanRecoger = recoger.equals("1")?true:false;
        this.ID=id;
        this.Descripcion=desc;
        BaseDatos bb=BaseDatos.getInstance(context);
        SQLiteDatabase db=bb.getWritableDatabase();
        // Skips the insert when either the id or the zone is already used, so id 7 with zone "A"
        // is not inserted if any room already has zone "A".
        String q="INSERT INTO TB_SALONES(ID,NOMBRE,ZONA,RECOGER) SELECT ?, ? , ? , ? WHERE NOT EXISTS(SELECT 1 FROM TB_SALONES WHERE id = ? OR zona = ?);";
        // The boolean is stored as the text "true" or "false".
        db.execSQL(q, new Object[]{id, String.valueOf(desc), String.valueOf(zona), String.valueOf(boleanRecoger), id, zona});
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

    public String getZona() {
        return zona;
    }

    public void setZona(String zona) {
        // An empty zone is kept as null; a null argument throws NullPointerException.
        if(zona.equals("")){
            this.zona = null;
        }else
            this.zona = zona;
    }
}
