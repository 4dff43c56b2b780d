/*
 * Compares order lines for sorting. With the "Prioridad" preference at its default "ORDEN,BASE",
 * lines are ordered by getOrden; any other value makes all lines equal. The preference is read on
 * each comparison, so a change applies to the next sort.
 */
package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.collect.ComparisonChain;

import es.telnedex.glopdroidcheff.clases.Linea;

import java.util.Comparator;

public class OrganizadorLineas implements Comparator<Linea> {

    private static final String TAG = "ORGANIZADOR";
    private SharedPreferences sp;

    public OrganizadorLineas(Context context) {

        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int compare(Linea a, Linea b) {
        String prioridad = sp.getString("Prioridad", "ORDEN,BASE");
        try {
            if (prioridad.compareTo("ORDEN,BASE") == 0) {
                return ComparisonChain.start().compare(a.getOrden(), b.getOrden()).result();
            } else {
                return 0;
            }
        } catch (NullPointerException ex) {
            Log.e(TAG, "Null pointer, la linea ya habra sido borrada.");
            return 0;
        }

    }
}
