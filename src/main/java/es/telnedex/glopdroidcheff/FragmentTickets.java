/*
 * Shows the list of tickets and keeps the ticket choice in LineasActivity. A click marks one
 * ticket as selected, stores its row id in the activity and swaps in a new FragmentLineas for it.
 * onResume restores that choice, or picks the first ticket when none is stored. A Handler redraws
 * the list every second until onDestroyView cancels it.
 */
package es.telnedex.glopdroidcheff;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import es.telnedex.glopdroidcheff.adapters.ListAdapterTickets;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;

public class FragmentTickets extends Fragment {

    private static final String TAG = "FRAGMENT_TICKETS";
    /**
     * Starts empty in onCreateView and is the list given to the adapter.
     */
    private ArrayList<Ticket> Tickets;
    private ListAdapterTickets adapter_Tickets;
    /**
     * Written by pintarTicket with the last marked position.
     */
    private int antiguaPosicion;
    /**
     * Created once so that onDestroyView can cancel every pending redraw on it.
     */
    private Handler handler;

    public FragmentTickets() {
    }

    public ListAdapterTickets getAdapter_Tickets() {
        return adapter_Tickets;
    }

    public ArrayList<Ticket> getTickets() {
        return Tickets;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.lista_lista_tickets, container, false);

        ListView myList = (ListView) myView
                .findViewById(R.id.exp_list);

        Tickets = new ArrayList<>();
        adapter_Tickets = new ListAdapterTickets(getContext(), Tickets, this.getDbHelper());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        myList.setAdapter(adapter_Tickets);
        final Drawable divisor = this.getContext().getResources().getDrawable(R.drawable.divisor);
        int color = sp.getInt("Color_Picker_Fondo", Color.parseColor(this.getContext().getString(R.string.color_defecto_fondo)));
        divisor.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        myList.setDivider(divisor);
        myList.setDividerHeight(5);
        myList.setScrollingCacheEnabled(true);

        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                pintarTicket(position);
                cargarFragmentLineas(((Ticket)adapter_Tickets.getItem(position)).getRowid());
            }
        });

        // Starts the redraw loop.
        this.refrescar();
        return myView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // A negative value means no ticket has been chosen yet.
        long pos = ((LineasActivity) getActivity()).getTicketSeleccionado();

        Log.d(TAG, "Ticket seleccionado: " + pos);


        if (pos < 0) {

            // With no stored choice, the first ticket is marked; with no tickets, -1 yields an
            // empty lines view.
            if (this.getTickets().size() > 0) {
                this.pintarTicket(0);
                this.cargarFragmentLineas(this.getTickets().get(0).getRowid());
                this.getAdapter_Tickets().notifyDataSetChanged();
            } else {
                this.cargarFragmentLineas(-1);
            }

        } else {


            // A stored ticket's lines are reloaded, so a new FragmentLineas replaces the old one
            // on each resume.
            this.cargarFragmentLineas(pos);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (handler != null) {
            // Without this the runnable would keep posting itself and redrawing after the view is
            // gone.
            handler.removeCallbacksAndMessages(null);
        }
    }

    // Refresca la lista cada segundo
    private void refrescar() {
        // Each run posts the next one after 1000 ms, so the redraw repeats every second until the
        // view is destroyed.
        if (handler == null) {
            handler = new Handler();
        }
        Runnable runnable = new Runnable() {
            public void run() {
                adapter_Tickets.notifyDataSetChanged();
                refrescar();
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Clears the flag on every ticket so only the clicked one stays marked, and stores its row id
     * for onResume.
     */
    private void pintarTicket(int posicion) {
        for (int i = 0; i < adapter_Tickets.getTickets().size(); i++) {
            ((Ticket) adapter_Tickets.getItem(i)).setSeleccionado(false);
        }
        ((LineasActivity) getActivity()).setTicketSeleccionado(((Ticket) adapter_Tickets.getItem(posicion)).getRowid());
        ((Ticket) adapter_Tickets.getItem(posicion)).setSeleccionado(true);
        Log.d(TAG, "Pintar posicion: " + posicion + ", ticket seleccionado: " + adapter_Tickets.getTickets().get(posicion).getRowid());
        antiguaPosicion = posicion;
        adapter_Tickets.notifyDataSetChanged();
    }

    private int getFiltro() {
        return ((LineasActivity) getActivity()).getFiltroActual();
    }

    /**
     * Each call builds a new FragmentLineas, replaces whatever fills fragment2 and registers it
     * with the activity; the lines fragment reads the ticket id and filter from these arguments.
     */
    private void cargarFragmentLineas(long ticket_rowid) {
        FragmentLineas FraLineas = new FragmentLineas();
        FragmentTransaction ft = this.getFragmentManager()
                .beginTransaction();
        Bundle args = new Bundle();
        try {
            args.putLong("ticket_id", ticket_rowid);
            args.putInt("filtro", getFiltro());
            Log.d(TAG, "cargarFragmentLineas, filtro: " + getFiltro());

        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
        }
        FraLineas.setArguments(args);
        ft.replace(R.id.fragment2, FraLineas);
        ft.commit();
        ((LineasActivity) getActivity()).setFragmentLinea(FraLineas);
    }

    private String getFiltrosActivos() {
        return ((LineasActivity) getActivity()).getFiltrosActivos();
    }


    public DataBaseHelper getDbHelper() {
        return ((LineasActivity) getActivity()).getDbHelper();
    }

    /**
     * Scans the whole list and returns the index of the last ticket whose row id matches, or -1.
     */
    public int getIndice(long id) {
        int indice = -1;
        for(int i = 0; i<Tickets.size(); i++ ){
            if(Tickets.get(i).getRowid() == id){
                indice = i;
            }
        }

        return indice;
    }
}
