/*
 * Keeps the active order-state filters as strings and writes the whole list to the default shared
 * preferences under "filtrosActivos" after each add or clear. Callers add filters with the int
 * constants, test them with contains, and read them joined by commas through toString. The
 * constructor does not read the saved set, so each new instance starts empty whatever was stored
 * before.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FiltrosActivos {
    private ArrayList<String> filtros;
    private Context context;
    public static final int FILTRO_RECLAMADO = -1;
    public static final int FILTRO_RECIBIDO = 0;
    public static final int FILTRO_PREPARACION = 1;
    public static final int FILTRO_SERVIR = 2;
    public static final int FILTRO_SERVIDO = 3;


    public FiltrosActivos(Context context) {
        this.context=context;
        filtros = new ArrayList<>();
    }

    /**
     * True when no filter has been added since construction or the last clear.
     */
    public boolean isVacio(){
        return filtros.size()<=0;
    }

    public void clear(){
        filtros.clear();
        // Saving the now-empty set makes the stored preference match the cleared list.
        Set<String> filtrosSet = new HashSet<String>(filtros);
        PreferenceManager.getDefaultSharedPreferences(context).edit ().putStringSet("filtrosActivos",filtrosSet).apply();

    }

    /**
     * Only the four matched constants are stored; any other value falls through without changing
     * the list or preferences.
     */
    public void addFiltro(int filtro){
        switch (filtro){
            case FILTRO_RECLAMADO:
                // The list takes duplicates, so adding the same filter twice makes toString show
                // it twice (for example "1,1"), while the saved HashSet holds it once.
                filtros.add(String.valueOf(FILTRO_RECLAMADO));
                Set<String> filtrosSet = new HashSet<String>(filtros);
                // apply writes asynchronously, and each add saves the full list, not just the new
                // entry.
                PreferenceManager.getDefaultSharedPreferences(context).edit ().putStringSet("filtrosActivos",filtrosSet).apply();
            break;
            case FILTRO_RECIBIDO:
                filtros.add(String.valueOf(FILTRO_RECIBIDO));
                filtrosSet = new HashSet<String>(filtros);
                PreferenceManager.getDefaultSharedPreferences(context).edit ().putStringSet("filtrosActivos",filtrosSet).apply();
            break;
            case FILTRO_PREPARACION:
                filtros.add(String.valueOf(FILTRO_PREPARACION));
                filtrosSet = new HashSet<String>(filtros);
                PreferenceManager.getDefaultSharedPreferences(context).edit ().putStringSet("filtrosActivos",filtrosSet).apply();
            break;
            case FILTRO_SERVIR:
                filtros.add(String.valueOf(FILTRO_SERVIR));
                filtrosSet = new HashSet<String>(filtros);
                PreferenceManager.getDefaultSharedPreferences(context).edit ().putStringSet("filtrosActivos",filtrosSet).apply();
            break;
        }
    }

    @Override
    public String toString(){
        return TextUtils.join(",",filtros);
    }

    /**
     * Compares by string, so contains(2) matches the entry "2" added by FILTRO_SERVIR.
     */
    public boolean contains(int filtro){
        return filtros.contains(String.valueOf(filtro));
    }
}
