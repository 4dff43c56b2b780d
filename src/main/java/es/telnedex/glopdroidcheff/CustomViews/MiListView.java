package es.telnedex.glopdroidcheff.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Lista de líneas de las vistas de líneas y columnas: deja los arrastres horizontales a la fila
 * (ver AutoHeightListView).
 */
public class MiListView extends AutoHeightListView {

    public MiListView(Context context) {
        super(context);
    }

    public MiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
