/*
 * Shows the order lines of one ticket in a list, using the ticket id and state filter passed in
 * its arguments. onCreateView builds a SQL condition from that filter, the saved state checks and
 * the kitchen group, room and print zone filters held by LineasActivity, then has the activity's
 * DataBaseHelper load the lines. The lines are stored in the activity and read back from it, so
 * the activity and this fragment share one list. onResume reloads that list after
 * Controlador.datosBorrados is set, then redraws.
 */
package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import es.telnedex.glopdroidcheff.CustomViews.MiListView;
import es.telnedex.glopdroidcheff.adapters.ListAdapterLineas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FragmentLineas extends Fragment {

    private static final String TAG = "FRAGMENT_LINEAS";
    /**
     * Built in onCreateView; onResume may replace it with a new adapter over the reloaded list.
     */
    private ListAdapterLineas adapter_Lineas;
    private boolean switch_seleccion_temporizadores;
    private Context context;
    /**
     * Local reference to the list held by LineasActivity, searched by getIndice.
     */
    private ArrayList<Linea> Lineas;

    public FragmentLineas() {

    }

    public ListAdapterLineas getAdapter_Lineas() {
        return adapter_Lineas;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set by other code when data has changed; it is cleared below so the reload runs once per
        // change.
        if(Controlador.datosBorrados) {
            Lineas = new ArrayList<>();
            Lineas = getLineas();

            // The adapter and list view are only rebuilt when the timer selection setting is on;
            // otherwise the existing adapter is just redrawn.
            if(switch_seleccion_temporizadores) {
                adapter_Lineas = new ListAdapterLineas(context, Lineas, (LineasActivity) getActivity(), this, getDbHelper());
                ((MiListView) getView().findViewById(R.id.exp_list_lineas)).setAdapter(adapter_Lineas);
                adapter_Lineas.notifyDataSetChanged();
            }
            Controlador.datosBorrados = false;
        }
        // Runs on every resume, with or without a reload.
        adapter_Lineas.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View myView;
        context = getActivity();
        Bundle b = getArguments();
        long ticket_id = b.getLong("ticket_id");
        int filtro = b.getInt("filtro");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked states joined into a comma list, e.g. {"0","1"} gives "0,1"; an empty set gives
        // "", which the condition below tests for.
        String filtrosActivosStr = TextUtils.join(",",sp.getStringSet("filtrosActivos", new HashSet<String>()));

        switch_seleccion_temporizadores = sp.getBoolean("Switch_Seleccion_Temporizadores", false);


        myView = inflater.inflate(R.layout.lista_detalle_ticket, container, false);

        MiListView myList = (MiListView) myView
                .findViewById(R.id.exp_list_lineas);

        final Drawable divisor = context.getResources().getDrawable(R.drawable.divisor);
        // The background colour tints the divider by multiplication, so dividers follow the chosen
        // theme.
        int color = sp.getInt("Color_Picker_Fondo", Color.parseColor(context.getString(R.string.color_defecto_fondo)));
        divisor.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        myList.setDivider(divisor);
        myList.setDividerHeight(5);

        myList.setScrollingCacheEnabled(true);
        Lineas = new ArrayList<>();

        // View 2 shows only annulled lines of the ticket and ignores every other filter.
        if(sp.getInt("vistaActual", 0) == 2){
            getDbHelper().cargarLineas("ANULADA  = 'true' AND ID_TICKET = ?",
                    new String[]{String.valueOf(ticket_id)}, null,
                    this.getOrden(), null);
        } else {
            // Worked cases: filtro 2 with checks "0,1" gives "AND TB_TICKETS_LIN.ESTADO IN (2,0,1)
            // "; filtro 5 with "0,1" gives "IN (0,1) "; filtro 5 with no checks gives "AND
            // TB_TICKETS_LIN.ESTADO < 3 ". Each non-empty group, room or zone filter adds an IN
            // clause, and the ticket id is bound to the single "?".
            getDbHelper().cargarLineas(

                    //Salvo con filtro 5 y sin estados marcados, filtramos por estado...
                    ( (filtro == 5 && filtrosActivosStr.equals("")) ? "" : "AND TB_TICKETS_LIN.ESTADO IN ("

                            //Añadimos el filtro actual salvo si es 5
                            + ((filtro != 5) ? String.valueOf(filtro) : "")

                            //Si hay algun check marcado en el conjunto de estados, lo añadimos entero
                            + (filtrosActivosStr.equals("") ? "" : ( (filtro != 5) ? "," : "") + filtrosActivosStr)

                            //Cerramos la expresion
                            +") "

                    //Fin del if inicial
                    )


                    //Con filtro 5 y sin ningun check marcado, limitamos a los estados menores que 3
                    +((filtro == 5 && filtrosActivosStr.equals("")) ? "AND TB_TICKETS_LIN.ESTADO < " + 3 + " " : "")

                    + "AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL) AND (TB_TICKETS_LIN.ID_TICKET  = ?)"
                    + ( (getFiltros() != null && getFiltros().size()>0) ? " AND TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", getFiltros()) + ")" : "")
                    + ( (getFiltrosSalon() != null && getFiltrosSalon().size()>0) ? " AND TB_MESAS.ID_SALON IN (" + TextUtils.join(",", getFiltrosSalon()) + ")" : "")
                            + ( (getFiltrosZonaImpresion() != null && getFiltrosZonaImpresion().size()>0) ? " AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", getFiltrosZonaImpresion()) + ")" : "")
                    , new String[]{String.valueOf(ticket_id)},
                    "ORDER BY " + this.getOrden());
        }

        // The loaded lines are handed to the activity first and then read back, so Lineas refers
        // to the activity's list.
        this.setLineas(getDbHelper().getLineas());
        Lineas = getLineas();

        // An id of 0 or below, as FragmentTickets passes (-1) when there are no tickets, shows an
        // empty list.
        if(ticket_id>0) {
            adapter_Lineas = new ListAdapterLineas(context,
                    Lineas, (LineasActivity) getActivity(), this, getDbHelper());
        }else {
            adapter_Lineas = new ListAdapterLineas(context,
                    new ArrayList<Linea>(),(LineasActivity) getActivity(), this, getDbHelper());
        }
        myList.setAdapter(adapter_Lineas);



        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Marks that the first start has passed.
        editor.putBoolean("Primer_Inicio", false);
        editor.apply();

        return myView;
    }

    private Set<String> getFiltrosZonaImpresion() {
        return ((LineasActivity) getActivity()).getFiltrosZonaImpresion();
    }

    /**
     * Returns the position of the first line whose id matches lineaId, or -1 when the list is null
     * or no line matches.
     */
    public int getIndice(int lineaId){
        if(Lineas==null) return -1;

        for(Linea l : Lineas){
            if(l.getId()==lineaId){
                return Lineas.indexOf(l);
            }
        }

        return -1;
    }


    public DataBaseHelper getDbHelper() {
        return ((LineasActivity) getActivity()).getDbHelper();
    }

    public Set<String> getFiltros() {
        return ((LineasActivity) getActivity()).getFiltros();
    }
    public Set<String> getFiltrosSalon() {
        return ((LineasActivity) getActivity()).getFiltrosSalon();
    }
    public String getOrden() {
        return ((LineasActivity) getActivity()).getOrden();
    }

    private ArrayList<Linea> getLineas() {
        return ((LineasActivity) getActivity()).getLineas();
    }

    private void setLineas(ArrayList<Linea> listaLineas) {
        ((LineasActivity) getActivity()).setLineas(listaLineas);
    }
}
