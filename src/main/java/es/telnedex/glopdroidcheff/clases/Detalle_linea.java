/*
 * Holds one extra or comment attached to a ticket line and stores it in TB_COM_ART_EXTRA unless an
 * equivalent row already exists for that line. The constructor fixes the units and the comment
 * flag. addToDb reads every extra row, keeps those for this line, checks for a duplicate by
 * description and, if none is found, inserts the row with the next id.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class Detalle_linea {


    private int id;
    private String Name;
    private int id_lin_ticket;
    private  int idGlop;
    private String esComentario;
    private String Unidades;



    private static final String TAG = "DETALLE_LINEA";

    public Detalle_linea(int id_lin_ticket,String Unidades,String Name,String id_glop)
    {
        this.Name = Name;
        // Null units become "1".
        if(Unidades == null)
        {
            this.Unidades = "1";
        }else{
            this.Unidades = Unidades;
        }

        // Leading spaces are ignored: "*Queso" gives "false" and "Queso" gives "true", stored as
        // text in ES_COMENTARIO.
        this.esComentario = Name.trim().startsWith("*") ? "false" : "true";
        this.id_lin_ticket = id_lin_ticket;
    }

    public String getUnidades() {
        return Unidades;
    }

    public void setUnidades(String unidades) {
        Unidades = unidades;
    }

    public int getId_lin_ticket() {
        return id_lin_ticket;
    }


    public String getName() {
        return Name;
    }



    /**
     * @return El id de la linea.
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param id El id de la linea.
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * Reads the whole table and filters by ID_LIN_TICKET in Java, not in SQL.
     */
    public void addToDb(Context paramContext)
    {
        SQLiteDatabase db = BaseDatos.getInstance(paramContext).getReadableDatabase();
        String query = "SELECT * from TB_COM_ART_EXTRA ";
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<Comentario> arrayComentarios = new ArrayList<>();

        if(cursor.moveToFirst())
        {
            do {
                Comentario comentario = new Comentario();

                comentario.setDescripcion(cursor.getString(cursor.getColumnIndex("DESCRIPCION")));
                comentario.setCantidad(cursor.getInt(cursor.getColumnIndex("UNIDADES")));
                comentario.setIdLinTicket(cursor.getInt(cursor.getColumnIndex("ID_LIN_TICKET")));
                // The text "true" maps to 1; anything else, including a null column, maps to 0.
                comentario.setEsComentario("true".equals(cursor.getString(cursor.getColumnIndex("ES_COMENTARIO"))) ? 1 : 0);

                if(comentario.getIdLinTicket() == this.id_lin_ticket) {
                    arrayComentarios.add(comentario);
                }


            }while (cursor.moveToNext());
        }
        cursor.close();

        // "0" units are stored as "1"; this runs before the duplicate check, so the comparison
        // also uses 1.
        if(this.Unidades.equals("0"))
        {
            this.Unidades = "1";
        }

        // Duplicate rule for the same description on this line: an existing comment always blocks
        // the insert, while an existing extra blocks it only with equal units. For example, a
        // stored "Queso" x2 plus a new "Queso" x3 inserts, but x2 does not. Units that are not
        // numeric make Integer.valueOf throw here, outside the try.
        boolean insertar = true;
        for (int i = 0; i < arrayComentarios.size(); i++)
        {
            if(arrayComentarios.get(i).getDescripcion().equals(this.Name))
            {
                if(arrayComentarios.get(i).getEsComentario() == 1)
                    insertar = false;
                else{
                    if(arrayComentarios.get(i).getCantidad() == Integer.valueOf(this.Unidades))
                        insertar = false;
                }

            }
        }
        if(insertar)
        {
            try {



                // The id is MAX(ID)+1; on an empty table MAX is NULL, and inserting NULL into an
                // INTEGER PRIMARY KEY makes SQLite assign the rowid itself. Only Name is bound as
                // a parameter. The NOT EXISTS check skips the insert when a row already has
                // ID_GLOP equal to that next id and the same ES_COMENTARIO text.
                String sql =  "INSERT INTO TB_COM_ART_EXTRA(ID,UNIDADES,DESCRIPCION,ID_LIN_TICKET,ID_GLOP,ES_COMENTARIO) SELECT (SELECT MAX(ID) FROM TB_COM_ART_EXTRA)+1, "
                        +(this.Unidades != null ? String.valueOf(Unidades) : "1")+", ? , "+String.valueOf(this.id_lin_ticket)+", "+String.valueOf(this.idGlop)+", "+"\""+this.esComentario+"\" WHERE NOT EXISTS(SELECT 1 FROM TB_COM_ART_EXTRA WHERE ID_GLOP = (SELECT (SELECT MAX(ID) FROM TB_COM_ART_EXTRA)+1) and ES_COMENTARIO = "+"\""+this.esComentario+"\""+");";
                BaseDatos.getInstance(paramContext).getWritableDatabase().execSQL(sql, new Object[]{this.Name});
            }catch (Exception e)
            {
                // Insert failures are logged and not rethrown.
                Log.e(TAG,"Detalle linea: "+e.getMessage());
            }
        }
    }



}
