package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Esta clase representa un empleado
 */

public class Empleado {

    private String Nombre;
    private int ID;

    /**
     * Devuelve el nombre del empleado
     * @return String
     */
    public String getNombre() {
        return Nombre;
    }

    /**
     * Definir el nombre del empleado
     * @param nombre Nombre del empleado
     */
    public void setNombre(String nombre) {
        this.Nombre = nombre;
    }

    /**
     * Devuelve la id del empleado
     * @return int
     */
    public int getID() {
        return ID;
    }

    /**
     * Asignar la id al empleado que corresponda
     * @param ID Identificador del empleado
     */
    public void setID(int ID) {
        this.ID = ID;
    }

    /**
     * Añade la informacion de este empleado a la base de datos
     * @param paramContext Necesario para obtener db
     */
    public void addToDb(Context paramContext)
    {
        SQLiteDatabase localSQLiteDatabase = BaseDatos.getInstance(paramContext).getReadableDatabase();

        localSQLiteDatabase.execSQL("INSERT INTO TB_EMPLEADOS(ID,NOMBRE) SELECT "
                + String.valueOf(this.ID)+", ? WHERE NOT EXISTS(SELECT 1 FROM TB_EMPLEADOS WHERE ID = "+String.valueOf(this.ID)+");",
                new Object[]{this.Nombre});
    }


}
