package es.telnedex.glopdroidcheff;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.view.WindowManager;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.adapters.HorizontalAdapterGrid;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;
import java.util.List;

public class HorizontalActivity extends AppCompatActivity{

    public static List<Ticket> tickets;
    private SharedPreferences sp;
    private HorizontalAdapterGrid adapter;
    private Context context;
    private long ultimoAcceso = 0;
    private long ultimoAccesoTicket = 0;
    private Handler handler =  new Handler();
    private Handler handler2 = new Handler();
    RecyclerView recyclerView;
    private int filtroActual;

    @Override
    public void onBackPressed(){
        int n = sp.getInt("vistaActual", 0);
        // When not in view 0 and not showing only cancelled tickets, back returns to view 0 with
        // no dialog.
        if(n != 0){
            if(!sp.getBoolean("mostrar_solo_anuladas", false)) {
                sp.edit().putInt("vistaActual", 0).apply();
                sp.edit().putBoolean("vistaFiltrada", false).apply();
            }else {
                CustomDialogBuilder d = new CustomDialogBuilder(this).setTitle(getString(R.string.salir))
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setMessage(R.string.seguro_salir);
                // The positive button is the cancel option; the dialog just closes.
                d.setPositiveButton(R.string.dialogo_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                d.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sp.edit().putBoolean("vistaFiltrada", false).apply();
                        if(sp.getBoolean("Switch_Seleccion_Vista", true)) {
                            overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                        }
                        // Logging failures are ignored so leaving still finishes and ends the
                        // process.
                        try {
                            Utils.escribeLineaTxt("Se ha salido de la vista");
                        }catch (Exception ee){}
                        finish();
                        System.exit(0);
                    }
                });
                d.show();
            }
        }
        else {
            CustomDialogBuilder d = new CustomDialogBuilder(this).setTitle(getString(R.string.salir))
                    .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                    .setMessage(R.string.seguro_salir);
            d.setPositiveButton(R.string.dialogo_cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            d.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    sp.edit().putBoolean("vistaFiltrada", false).apply();
                    if(sp.getBoolean("Switch_Seleccion_Vista", true)) {
                        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                    }
                    try {
                        Utils.escribeLineaTxt("Se ha salido de la vista");
                    }catch (Exception ee){}
                    finish();
                    System.exit(0);
                }
            });
            d.show();
        }
    }


    public int getFiltroActual(){
        return filtroActual;
    }

    /**
     * Removes the first ticket with this id and clears the timers of the ticket and its lines. The
     * break matters because the list shrinks under the loop. Adapter positions must match list
     * indices, since i is reported as the removed position. An unknown id changes nothing.
     */
    public void eliminarTicket(long id) {
        for(int i = 0; i < tickets.size(); i++) {

            if(tickets.get(i).getId() == id) {
                tickets.get(i).tiempoNull();
                for(int j = 0; j < tickets.get(i).getLineas().size(); j++){
                    ((Linea) tickets.get(i).getLineas().get(j)).tiempoNull();
                }
                tickets.remove(tickets.get(i));
                adapter.notifyItemRemoved(i);
                Utils.escribeLineaTxt("REMOVED LINEA 379");
                break;
            }
        }

    }

    private void notificarDespuesDeTiempo(int id) {
        boolean dev_mode = Utils.esPedroPorto;
        if(sp.getBoolean("mostrar_total_articulos",false)){
            for(int i = 0; i < tickets.size(); i++) {

                // Cada ticket que contenga el artículo se refresca una sola vez
                for(int j = 0; j < tickets.get(i).getLineas().size(); j++) {
                    if (((Linea) tickets.get(i).getLineas().get(j)).getIdArticulo() == id) {
                        // Notifying a RecyclerView while it computes layout throws
                        // IllegalStateException, so that refresh is skipped.
                        if (!recyclerView.isComputingLayout()) {
                            System.out.println("Estoy aqui " + i);
                            adapter.notifyItemChanged(i);

                        }
                        Utils.escribeLineaTxt("CHANGED LINEA 502");

                        // Stops at the first matching line so each ticket is refreshed only once.
                        break;
                    }
                }

            }
        }
    }

    /**
     * Overloaded by parameter type: an int id lands here on handler2, and a long id lands below on
     * handler. Clearing one handler never cancels the other kind of timer.
     */
    private void reiniciarTemporizador(final int id) {
        handler2.removeCallbacksAndMessages(null);


        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificarDespuesDeTiempo(id);

            }
        }, 3000);
    }

    /**
     * Throttles refreshes by article id. A call runs only if more than 3000 ms have passed since
     * the last accepted one, and it arms a 3000 ms timer. Example: calls at 0, 1000 and 3500 ms
     * accept 0 and 3500, so the 1000 ms call is dropped. The first call always passes because
     * ultimoAcceso starts at 0.
     */
    public void notificar(int id) {
        long tiempoActual = System.currentTimeMillis();

        // Verifica si han pasado más de 3 segundos desde la última notificación
        if (tiempoActual - ultimoAcceso > 3000) {
            ultimoAcceso = tiempoActual;
            reiniciarTemporizador(id);


        }
    }

    private void notificarTicketDespuesDeTiempo(long id) {
        boolean dev_mode = Utils.esPedroPorto;
        for(int i = 0; i < tickets.size(); i++) {
            // Each ticket is guarded separately so that one failing inner adapter does not stop
            // the rest.
            try {
                if (tickets.get(i).getId() == id) {
                    tickets.get(i).getAdapter().notifyDataSetChanged();
                }
            }catch (Exception ee){
                ee.printStackTrace();
            }
        }
        // This handler is new on every call, so this second full refresh is never cancelled by
        // reiniciarTemporizador.
        Handler handler1 = new Handler();

        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("BUENAS TARDES");
                adapter.notifyDataSetChanged();
            }
        }, 3000);
    }

    private void reiniciarTemporizador(final long id) {
        handler.removeCallbacksAndMessages(null);


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("SE ESTA EJECUTANDO");
                notificarTicketDespuesDeTiempo(id);
            }
        }, 3000);
    }

    public void notificarTicket(long id) {
        long tiempoActual = System.currentTimeMillis();

        // Verifica si han pasado más de 3 segundos desde la última notificación
        if (tiempoActual - ultimoAccesoTicket > 3000) {
            ultimoAccesoTicket = tiempoActual;
            reiniciarTemporizador(id);

        }
    }

    private void hideBars(){
        Utils u = new Utils();
        // requestWindowFeature must run before the content view is set, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        u.EsconderBarras(getWindow());
    }


}
