package es.telnedex.glopdroidcheff;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import es.telnedex.glopdroidcheff.adapters.HorizontalAdapterGrid;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Detalle_linea;
import es.telnedex.glopdroidcheff.clases.FiltrosActivos;
import es.telnedex.glopdroidcheff.clases.Grupo_cocina;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Shows the kitchen tickets as a horizontally scrolling grid, rebuilt from the database on each
 * filter change by state, kitchen group, salon and print zone.
 */
public class HorizontalActivity extends AppCompatActivity {
    /**
     * Shared with the adapter, which gets this same list object; cargarTickets only clears and
     * refills it, so the adapter keeps seeing its current contents.
     */
    public static List<Ticket> tickets;
    RecyclerView recyclerView;
    public static Context ctx;

    private List<Linea> Lineas;
    private List<Ticket> ticketsSinFiltros = new ArrayList<Ticket>();
    private Set<String> filtros;
    private Set<String> filtrosOtrasZonas;
    private Set<String> filtrosSalon;
    private Set<String> filtrosZonaImpresion;

    private SharedPreferences sp;

    private Context context;
    private HorizontalAdapterGrid adapter;
    private DataBaseHelper dbHelper;
    private FiltrosActivos filtrosActivos;

    private Button btnRecibido;
    private Button btnPreparacion;
    private Button btnServir;
    private Button btnReclamado;
    private Button btnFiltro;

    /**
     * 5 together with no active filters means every state.
     */
    private int filtroActual;

    ArrayList<Ticket> tiketsSinFiltrosAux = new ArrayList<Ticket>();
    ArrayList<Linea> lineasSinFiltros = new ArrayList<Linea>();

    static ProgressDialog progressDialog_actu;

    /**
     * A grid despite its name: it catches any exception thrown while laying out children and logs
     * it instead of letting it propagate.
     */
    public class WrapContentLinearLayoutManager extends GridLayoutManager {
        public WrapContentLinearLayoutManager(Context context, int numColumnas) {
            super(context, numColumnas);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Without this catch, a failure in the layout pass, such as the index error named in
            // the log, would reach the caller.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("TAG", "meet a IOOBE in RecyclerView");
            }
        }
    }

    /**
     * Applies a state filter. It first refreshes only when actualizar_filtro_estados is on and
     * paging has finished (paginaActual >= paginasTotales).
     */
    private void filtrarPorEstado(int estado) {

        try {

            progressDialog_actu = new ProgressDialog(this);

            progressDialog_actu.setMessage("Obteniendo todos los tickets");
            progressDialog_actu.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog_actu.setCancelable(false);

            if (sp.getBoolean("actualizar_filtro_estados", false) && SplashActivity2.paginaActual >= SplashActivity2.paginasTotales) {
                progressDialog_actu.show();
                actualizar(context);
            }

            Log.d("ACTUALIZACION", "ACTUALIZANDO 5");
            Utils.escribeLineaTxt("ACTUALIZANDO5");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Guardo todos los tickets (se usa para aplicar el filtro de producto)
        if (ticketsSinFiltros.size() == 0) {
            // Filled only while empty, so it keeps the tickets present at the first state filter
            // and is not refreshed by later calls.
            ticketsSinFiltros.addAll(tickets);
        }

        // Failures writing the log file are ignored so they can't stop the filter.
        try {
            Utils.escribeLineaTxt("Se ha activado el filtro de estado " + estado);

        } catch (Exception e) {
        }

        // The filter is applied only in view 0; in any other view only the refresh above happens.
        if (sp.getInt("vistaActual", 0) == 0) {


            sp.edit().putBoolean("vistaFiltrada", true).apply();
            sp.edit().putInt("filtro", estado).apply();

            // Muestro el botón de "Filtro" (para resetear el filtro)
            btnFiltro.setVisibility(View.VISIBLE);
            // Must be set before cargarTickets, which builds its WHERE clause from it.
            filtroActual = estado;

            cargarTickets();

            Log.d("HORIZONTAL_ACTIVITY", "Filtro aplicado.");
        }
    }


    private void colorearBotones() {

        Drawable background;

        // A fresh drawable is loaded for each button so that each one carries its own colour
        // filter; MULTIPLY tints the shape by the chosen colour.
        background = context.getResources().getDrawable(R.drawable.customshapebotones);

        background.setColorFilter(new PorterDuffColorFilter(
                sp.getInt("Color_Picker_Boton_Preparacion", Color.parseColor(getString(R.string.color_defecto_preparacion))),
                PorterDuff.Mode.MULTIPLY));
        btnPreparacion.setBackground(background);


        background = context.getResources().getDrawable(R.drawable.customshapebotones);
        background.setColorFilter(new PorterDuffColorFilter(
                sp.getInt("Color_Picker_Boton_Recibido", Color.parseColor(getString(R.string.color_defecto_recibido))),
                PorterDuff.Mode.MULTIPLY));
        btnRecibido.setBackground(background);

        background = context.getResources().getDrawable(R.drawable.customshapebotones);

        background.setColorFilter(new PorterDuffColorFilter(
                sp.getInt("Color_Picker_Boton_Servir", Color.parseColor(getString(R.string.color_defecto_servir))),
                PorterDuff.Mode.MULTIPLY));
        btnServir.setBackground(background);

        background = context.getResources().getDrawable(R.drawable.customshapebotones);

        background.setColorFilter(new PorterDuffColorFilter(
                sp.getInt("Color_Picker_Boton_Reclamado", Color.parseColor(getString(R.string.color_defecto_reclamado))),
                PorterDuff.Mode.MULTIPLY));
        btnReclamado.setBackground(background);


        // Text size is in sp, default 20.
        btnRecibido.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnPreparacion.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnServir.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnReclamado.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
    }


    private void cargarRecyclerView() {

        Log.i("HORIZONTAL_ACTIVITY", "cargarRecyclerView: Cargando tickets " + tickets);
        /* Grid */
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // No item animator, so reloads redraw the grid without change animations.
        recyclerView.setItemAnimator(null);
        GridLayoutManager lLayout;


        // The preference holds the count as text and must parse as an integer. In horizontal
        // orientation this span count sets the number of rows, not columns.
        lLayout = new GridLayoutManager(getApplicationContext(), Integer.parseInt(sp.getString("filtro_numero_columnas_horizontal", "1")));
        lLayout.setOrientation(GridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(lLayout);

        adapter = new HorizontalAdapterGrid(tickets, dbHelper, this);


        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(200);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

        HorizontalActivity.WrapContentLinearLayoutManager layoutManager = new HorizontalActivity.WrapContentLinearLayoutManager(getApplicationContext(), Integer.parseInt(sp.getString("filtro_numero_columnas_horizontal", "1")));
        layoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter.setHasStableIds(false);
        recyclerView.setAdapter(adapter);

        /* Grid */

        // Listener
        // Se detecta cuando a llegado al final del scroll horizontal (para mostrar una alerta)
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The cast holds because GridLayoutManager extends LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();


                if (null != layoutManager) {
                    int pos = layoutManager.findLastCompletelyVisibleItemPosition();

                    // With no tickets both sides are -1, so the alert can also show while pages
                    // are still loading.
                    if (pos == tickets.size() - 1) {

                        if (SplashActivity2.paginaActual < SplashActivity2.paginasTotales)
                            Utils.showAlert("Se está realizando la carga de los tickets, se irán mostrando de forma escalonada, por favor espere.", HorizontalActivity.ctx);
                    }
                }
            }
        });

    }

    public void cargarTicketsSinFiltros() {
        tiketsSinFiltrosAux.clear();
        lineasSinFiltros.clear();

        StringBuilder where = new StringBuilder();

        where.append(" AND TB_TICKETS_LIN.ESTADO");
        // State 5 with no active filters takes states -1, 0, 1 and 2, plus 3 only when
        // borrar_linea_servida is false (its default true leaves served lines out). Example: that
        // case yields " AND TB_TICKETS_LIN.ESTADO IN (-1,0,1,2,3)".
        if (filtroActual == 5 && filtrosActivos.isVacio()) {
            where.append(" IN (-1,0,1,2");
            if (!sp.getBoolean("borrar_linea_servida", true))
                where.append(",3");

        } else {
            where.append(" IN (" + filtroActual);


            // Any other state lists filtroActual first, followed by the states of the active
            // filters; with none active, state 1 yields " IN (1)".
            if (!filtrosActivos.isVacio()) {
                where.append("," + filtrosActivos.toString());
            }
        }
        where.append(")");

        // Cargo las líneas
        dbHelper.cargarLineas(where.toString(), null, " ORDER BY " + sp.getString("Prioridad", "ORDEN,BASE"));
        lineasSinFiltros.addAll(dbHelper.getLineas());

        // Cargo los tickets
        dbHelper.cargarTicketsBasadosEnLineas(false);
        tiketsSinFiltrosAux.addAll(dbHelper.getTickets());


        // Asigno las líneas a cada ticket y los itmes
        // Si el ticket no tiene ninguna línea lo borro
        // Si no basta con cargar las líneas en el setAdapter
        for (int i = 0; i < tiketsSinFiltrosAux.size(); i++) {
            // Saber si están todas las líneas servidas para borrar el ticket

            boolean todas_servidas = true;


            for (int j = 0; j < lineasSinFiltros.size(); j++) {
                if (tiketsSinFiltrosAux.get(i).getId() == lineasSinFiltros.get(j).getId_ticket()) {

                    // Añado la línea al ticket
                    tiketsSinFiltrosAux.get(i).addLinea(lineasSinFiltros.get(j));

                    // Once a line is found that is neither served (3) nor in a secondary zone, the
                    // flag stays false for the rest of this ticket.
                    if (todas_servidas) {
                        if (lineasSinFiltros.get(j).getEstado() == 3 ||
                                Utils.LineaEsZonaSecundaria(lineasSinFiltros.get(j), context)) {
                            todas_servidas = true;
                        } else {
                            todas_servidas = false;
                        }
                    }
                }
            }

            // Si todas están servidas se elimina el ticket y sus líneas
            if (todas_servidas) {
                Log.d("HORIZONTAL_ACTIVITY", "cargarTickets: Todas servidas ticket " + tiketsSinFiltrosAux.get(i).getId());
                lineasSinFiltros.removeAll(tiketsSinFiltrosAux.get(i).getLineas());
                // Removing shifts the next ticket into index i, so i-- makes the loop check it. A
                // ticket with no matching line keeps the flag true and is removed too.
                tiketsSinFiltrosAux.remove(i);
                i--;
            }
            // Ordenar lineas del ticket
            else {
                Collections.sort(tiketsSinFiltrosAux.get(i).getLineas(), new OrganizadorLineas(context));
                // Añado el adaptador
                tiketsSinFiltrosAux.get(i).setAdapter(context, dbHelper, this);
            }
        }

    }

    public void cargarTickets() {
        tickets.clear();

        List<Detalle_linea> detallesLineas = new ArrayList<>();

        for (int i = 0; i < Lineas.size(); i++) {
            if (Lineas.get(i).getItems() != null)
                for (int j = 0; j < Lineas.get(i).getItems().size(); j++) {
                    detallesLineas.add(Lineas.get(i).getItems().get(j));
                }
        }

        Lineas.clear();

        StringBuilder where = new StringBuilder();
        where.append(" AND TB_TICKETS_LIN.ESTADO");
        // Built the same way as in cargarTicketsSinFiltros, then annulled or archived lines are
        // left out.
        if (filtroActual == 5 && filtrosActivos.isVacio()) {
            where.append(" IN (-1,0,1,2");
            if (!sp.getBoolean("borrar_linea_servida", true))
                where.append(",3");
        } else {
            where.append(" IN (" + filtroActual);
            if (!filtrosActivos.isVacio()) {
                where.append("," + filtrosActivos.toString());
            }
        }

        where.append(") AND (TB_TICKETS_LIN.ANULADA_ARCHIVADA  = 'false' or TB_TICKETS_LIN.ANULADA_ARCHIVADA IS NULL)");

        // "-1" in the set also admits lines with no kitchen group. Example: {2,-1} yields " AND
        // (TB_TICKETS_LIN.ID_GRUPO_COCINA IN (2,-1)OR TB_TICKETS_LIN.ID_GRUPO_COCINA IS NULL)".
        // Entries go into the SQL text as they are, so each must be a numeric id.
        if (filtros != null && filtros.size() > 0) {
            // Incluyo si tiene el grupo de cocina seleccionado o si no tiene grupo de cocina
            where.append(" AND (TB_TICKETS_LIN.ID_GRUPO_COCINA IN (" + TextUtils.join(",", filtros) + ")");
            if (filtros.contains("-1"))
                where.append("OR TB_TICKETS_LIN.ID_GRUPO_COCINA IS NULL)");
            else where.append(")");
        }
        // Same rule for salons: "-1" also admits lines whose table has no salon.
        if (filtrosSalon != null && filtrosSalon.size() > 0) {
            // Incluyo si tiene el salón seleccionado o si no tiene salón
            where.append(" AND (TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ") ");
            if (filtrosSalon.contains("-1"))
                where.append("OR TB_MESAS.ID_SALON IS NULL");
            where.append(")");
        }

        if (filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0) {

            where.append(" AND (TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosZonaImpresion));
            // The other zones join the IN list only when their set is non-empty and
            // mostrar_pedidos_otras_zonas is on.
            if (filtrosOtrasZonas != null && filtrosOtrasZonas.size() > 0 && sp.getBoolean("mostrar_pedidos_otras_zonas", false)) {
                where.append("," + TextUtils.join(",", filtrosOtrasZonas));
            }
            if (filtrosZonaImpresion.contains("-1")) {
                where.append(") OR TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IS NULL)");
            } else where.append("))");
        }

        // Para visualizar lineas anuladas no archivadas con el filtro cargarLineasServidasAnuladas
        // Buqueda de líneas
        Log.i("HORIZONTAL_ACTIVITY", "cargarTickets: Where..." + where.toString());
        dbHelper.cargarLineasServidasAnuladas(where.toString(), null, " ORDER BY " + sp.getString("Prioridad", "ORDEN,BASE"));


        Lineas.addAll(dbHelper.getLineas());

        // Cargo los tickets
        // Asigno las líneas a cada ticket y asigno los items
        // Si el ticket no tiene ninguna línea lo borro
        // Si no basta con cargar las líneas en el setAdapter
        dbHelper.cargarTicketsBasadosEnLineas(false);

        tickets.addAll(dbHelper.getTickets());

        for (int i = 0; i < tickets.size(); i++) {
            // Saber si están todas las líneas servidas para borrar el ticket
            boolean todas_servidas = true;

            for (int j = 0; j < Lineas.size(); j++) {
                if (tickets.get(i).getId() == Lineas.get(j).getId_ticket()) {

                    // Añado la línea al ticket
                    tickets.get(i).addLinea(Lineas.get(j));

                    // Once a line is found that is neither served (3) nor in a secondary zone, the
                    // flag stays false for the rest of this ticket.
                    if (todas_servidas) {
                        if (Lineas.get(j).getEstado() == 3 ||
                                Utils.LineaEsZonaSecundaria(Lineas.get(j), context)) {
                            todas_servidas = true;
                        } else {
                            todas_servidas = false;
                        }
                    }
                }
            }

            // Si todas están servidas se elimina el ticket y sus líneas
            // Se considero que están servidas las que pertenecen a zonas intermedias
            if (todas_servidas) {
                Log.d("HORIZONTAL_ACTIVITY", "cargarTickets: Todas servidas ticket " + tickets.get(i).getId());
                Lineas.removeAll(tickets.get(i).getLineas());
                // Removing shifts the next ticket into index i, so i-- makes the loop check it. A
                // ticket with no matching line keeps the flag true and is removed too.
                tickets.remove(i);
                i--;
            }
            // Si no ordeno las lineas y se añaden los items a su linea correspondiente
            else {
                Collections.sort(tickets.get(i).getLineas(), new OrganizadorLineas(context));

                // Añado el adaptador
                tickets.get(i).setAdapter(context, dbHelper, this);

            }
        }


        // Empezar a cargar los extras
        detallesLineas.clear();

        // Reads every extra in the table, not only those of the loaded lines; units are kept as
        // text.
        Cursor getItem = BaseDatos.getInstance(context).getReadableDatabase().rawQuery("SELECT * from TB_COM_ART_EXTRA ", null);

        if (getItem.moveToFirst()) {
            do {
                // desc, unidades, id lineaticket
                String descripcion = getItem.getString(getItem.getColumnIndex("DESCRIPCION"));
                int und = getItem.getInt(getItem.getColumnIndex("UNIDADES"));
                int idlin_tick = getItem.getInt(getItem.getColumnIndex("ID_LIN_TICKET"));
                getItem.getInt(getItem.getColumnIndex("ES_COMENTARIO"));


                detallesLineas.add(new Detalle_linea(idlin_tick, "" + und, descripcion, "0"));


            } while (getItem.moveToNext());
        }

        // Each extra is attached to the line whose id matches ID_LIN_TICKET, creating its item
        // list first if needed. Extras of lines not loaded are dropped.
        for (int i = 0; i < detallesLineas.size(); i++) {
            for (int j = 0; j < Lineas.size(); j++) {
                if (detallesLineas.get(i).getId_lin_ticket() == Lineas.get(j).getId()) {
                    if (Lineas.get(j).getItems() == null) {
                        Lineas.get(j).setItems(new ArrayList<Detalle_linea>());
                    }
                    Lineas.get(j).getItemsSinNull().add(detallesLineas.get(i));
                }
            }
        }
        // Termina la carga de extras

        adapter.notifyDataSetChanged();

        Utils.escribeLineaTxt("NOTIFY LINEA 2454");


    }


    private void aplicarFondo() {
        // Without a saved colour, the default comes from the color_defecto_fondo string resource.
        int fondo = sp.getInt("Color_Picker_Fondo", Color.parseColor(getBaseContext().getString(R.string.color_defecto_fondo)));
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);

        // The null check lets this run when the current content view has no R.id.layout.
        if (layout != null)
            layout.setBackgroundColor(fondo);

    }

    //Función que dado un id de ticket, obtiene el indice del ticket en el array list principal.
    private int getIndiceTicket(long id_ticket) {
        int index = -1;

        // Scans the whole list, so with duplicate ids the last index wins; -1 when absent.
        for (int i = 0; i < tickets.size(); i++) {
            if (tickets.get(i).getId() == id_ticket) {
                index = i;
            }
        }

        return index;
    }

    //Función que dado un id de ticket, obtiene el indice del ticket en el array list de tiketsSinFiltrosAux.
    private int getIndiceTicketSinFiltros(long id_ticket) {
        int index = -1;

        // Scans the whole list, so with duplicate ids the last index wins; -1 when absent.
        for (int i = 0; i < tiketsSinFiltrosAux.size(); i++) {
            if (tiketsSinFiltrosAux.get(i).getId() == id_ticket) {
                index = i;
            }
        }

        return index;
    }

    // Guarda en las preferencias un color aleatorio para cada grupo de cocina que aún no lo tenga,
    // evitando los colores ya asignados, el blanco y el negro
    private void cargaColoresGrupoCocina() {
        // Colours are stored under the group description, so groups with the same description
        // share one colour.
        boolean coloreaDinamico = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colores_filtro_grupo_cocina", true);
        if (coloreaDinamico) {
            ArrayList<Grupo_cocina> grupos = dbHelper.getGruposCocina();
            for (Grupo_cocina grupo : grupos) {
                if (!PreferenceManager.getDefaultSharedPreferences(context).contains(grupo.getDescripcion())) { // Sino está guardado ya su color
                    boolean exitoColor = true;
                    int colorGeneradoAleatorio;
                    Random random = new Random();
                    do {
                        colorGeneradoAleatorio = Color.argb(255, random.nextInt(256), random.nextInt(255), random.nextInt(255));
                        for (int i = 0; i < grupos.size(); i++) {
                            // Groups without a saved colour read as 0, which a colour with alpha
                            // 255 never equals, so they never block a candidate.
                            if (colorGeneradoAleatorio == PreferenceManager.getDefaultSharedPreferences(context).getInt(grupos.get(i).getDescripcion(), 0) ||
                                    (colorGeneradoAleatorio == R.color.COLOR_RECIBIDO ||
                                            colorGeneradoAleatorio == R.color.COLOR_EN_PREPARACION ||
                                            colorGeneradoAleatorio == R.color.COLOR_PARA_SERVIR ||
                                            colorGeneradoAleatorio == R.color.COLOR_SERVIDO ||
                                            colorGeneradoAleatorio == R.color.COLOR_RECLAMADO ||
                                            colorGeneradoAleatorio == Color.WHITE ||
                                            colorGeneradoAleatorio == Color.BLACK))
                                exitoColor = false;
                            else exitoColor = true;
                        }
                    } while (!exitoColor);

                    PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(grupo.getDescripcion(), colorGeneradoAleatorio).apply();
                }
            }
        }
    }

    private void reseteaContadorTicket(int indice) {
    }

    /**
     * Abstract and non-static, so it must be subclassed and created from an activity instance;
     * each broadcast hands the serialized "LINEA" extra to alarma.
     */
    public abstract class ReceptorAlarma extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra gives null, which is passed on to alarma as is.
            Linea l = (Linea) intent.getSerializableExtra("LINEA");
            alarma(l);
        }

        protected abstract void alarma(Linea l);
    }

}
