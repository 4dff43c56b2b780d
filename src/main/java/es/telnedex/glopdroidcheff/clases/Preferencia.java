/*
 * Immutable holder of an id, title and icon for one preference entry.
 */
package es.telnedex.glopdroidcheff.clases;

import android.graphics.drawable.Drawable;

public class Preferencia {
    int id;
    String titulo;
    Drawable icono;

    public Preferencia(int id,String titulo,Drawable icono) {
        this.id=id;
        this.titulo=titulo;
        this.icono=icono;

    }

    public int getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public Drawable getIcono() {
        return icono;
    }
}
