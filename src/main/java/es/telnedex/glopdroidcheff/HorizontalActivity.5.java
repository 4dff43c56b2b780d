package es.telnedex.glopdroidcheff;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Toast;
import es.telnedex.glopdroidcheff.adapters.HorizontalAdapterGrid;
import es.telnedex.glopdroidcheff.asincronas.EnviarOrden;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.FiltrosActivos;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class HorizontalActivity extends AppCompatActivity {

    public static boolean Refrescar;
    public static List<Ticket> tickets;
    private List<Linea> Lineas;
    /**
     * Shared across instances. It prevents a second fetch from starting while one is running.
     */
    public static boolean actualizando = false;
    public static Context ctx;

    private Context context;
    private DataBaseHelper dbHelper;
    private HorizontalAdapterGrid adapter;
    private ImageButton btnImprimir;
    private Button btnRecibido, btnServir, btnPreparacion, btnReclamado, btnFiltro;
    private SharedPreferences sp;
    private FiltrosActivos filtrosActivos;
    private Set<String> filtros;
    private Set<String> filtrosZonaImpresion;
    private Set<String> filtrosOtrasZonas;
    private Set<String> filtrosSalon;
    static ProgressDialog progressDialog;
    static ProgressDialog progressDialog_actu;
    private int filtroActual;
    private boolean filtrosEstadosActivos = false;

    boolean filtrado = false;
    /**
     * Copy of the ticket list taken before the first served or cancelled view is opened.
     */
    ArrayList<Ticket> tiketsSinFiltrosAux = new ArrayList<>();


    /**
     * Returns the position of the first line with this id, or -1 when no line has it.
     */
    private int getIndice(int id) {
        for (int i = 0; i < Lineas.size(); i++) {
            if (Lineas.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    private void cargarMenu() {
        ImageButton botonConfig;
        botonConfig = (ImageButton) findViewById(R.id.BOTON_CONFIG);
        //Si no existe el bot\u00f3n, salimos.
        if(botonConfig == null) return;
        botonConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // While pages are still arriving (paginaActual below paginasTotales), the menu is
                // withheld and only a notice is shown.
                if (SplashActivity2.paginaActual < SplashActivity2.paginasTotales) {
                    Utils.showAlert("Se est\u00e1 realizando la carga de los tickets, se ir\u00e1n mostrando de forma escalonada, por favor espere.", ctx);
                } else {


                    PopupMenu popup = new PopupMenu(HorizontalActivity.this, v);
                    //Popup menu
                    popup.getMenuInflater()
                            .inflate(R.menu.menu_navview, popup.getMenu());
                    popup.show();
                    try {
                        Utils.escribeLineaTxt("Se ha accedido al men\u00fa");
                    }catch (Exception e){}
                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.OPCION_SETTINGS:
                                    //Lanzamos la actividad
                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a configuraci\u00f3n");
                                    }catch (Exception e){}
                                    Intent intent = new Intent(HorizontalActivity.this, ConfiguracionesActivity.class);
                                    startActivity(intent);
                                    break;
                                case R.id.OPCION_ACTUALIZAR:

                                    try {
                                        actualizar(context);
                                        Log.d("ACTUALIZACION", "ACTUALIZANDO 3");
                                        Utils.escribeLineaTxt("ACTUALIZANDO3");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case R.id.OPCION_TODAS:
                                    sp.edit().putBoolean("vistaFiltrada", false).apply();

                                    filtrosEstadosActivos = false;
                                    btnFiltro.setVisibility(View.GONE);
                                    filtrosActivos.clear();

                                    btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    // Same reset as the close-filter button: state filters
                                    // cleared, padlocks removed, filtroActual set to 5.
                                    filtroActual = 5;

                                    // Reloads from the local data first, then refreshes from the
                                    // source without emptying the list.
                                    cargarTickets();

                                    try {
                                        actualizar2(HorizontalActivity.this.context);
                                        Utils.escribeLineaTxt("ACTUALIZANDO25");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    // vistaActual records the open view: 0 for all lines, 1 for
                                    // served, 2 for cancelled. The close-filter button only resets
                                    // state filters when this is 0.
                                    sp.edit().putInt("vistaActual", 0).apply();
                                    sp.edit().putBoolean("vistaFiltrada", false).apply();
                                    adapter.notifyDataSetChanged();
                                    Utils.escribeLineaTxt("NOTIFY LINEA 1923");

                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a todas las lineas");
                                    }catch (Exception e){}
                                    break;
                                case R.id.OPCION_ANULADAS:

                                    filtrado = true;
                                    // The unfiltered ticket list is copied only while the copy is
                                    // empty, so switching between filtered views never overwrites
                                    // the first copy with already-filtered data. If tickets is
                                    // empty at this point, the copy is taken again on the next
                                    // filter.
                                    if (tiketsSinFiltrosAux.size() == 0) {
                                        tiketsSinFiltrosAux.addAll(tickets);
                                    }
                                    anuladas();
                                    break;
                                case R.id.OPCION_LINEAS_SERVIDAS:
                                    filtrado = true;
                                    if (tiketsSinFiltrosAux.size() == 0) {
                                        tiketsSinFiltrosAux.addAll(tickets);
                                    }

                                    sp.edit().putInt("vistaActual", 1).apply();
                                    sp.edit().putBoolean("vistaFiltrada", false).apply();


                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a lineas servidas");
                                    }catch (Exception e){}

                                    // Builds the WHERE tail by joining the filter sets straight
                                    // into the SQL text, so every set entry must already be a
                                    // valid numeric literal. For example, filtros {4,7} gives "
                                    // AND (TB_TICKETS_LIN.ID_GRUPO_COCINA IN (-1,4,7) OR
                                    // TB_TICKETS_LIN.ID_GRUPO_COCINA IS NULL)". A salon set
                                    // containing "-1" also admits rows with no salon. The
                                    // other-zones clause joins with OR when a print-zone filter is
                                    // present, otherwise with AND, and only when the
                                    // "mostrar_pedidos_otras_zonas" preference is on.
                                    dbHelper.cargarLineasServidasAnuladas(" AND TB_TICKETS_LIN.ESTADO = 3"
                                                    + ((filtros != null && filtros.size() > 0) ? " AND (TB_TICKETS_LIN.ID_GRUPO_COCINA IN (-1," + TextUtils.join(",", filtros) + ") OR TB_TICKETS_LIN.ID_GRUPO_COCINA IS NULL)" : "")
                                                    + ((filtrosSalon != null && filtrosSalon.size() > 0) ? (" AND (TB_MESAS.ID_SALON IN (" + TextUtils.join(",", filtrosSalon) + ")" + (filtrosSalon.contains("-1") ? " OR TB_MESAS.ID_SALON IS NULL)" : ")")) : "")
                                                    + ((filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0) ? (" AND TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosZonaImpresion) + ")") : "")
                                                    + ((filtrosOtrasZonas != null && filtrosOtrasZonas.size() > 0 && sp.getBoolean("mostrar_pedidos_otras_zonas", false)) ? ((filtrosZonaImpresion != null && filtrosZonaImpresion.size() > 0) ? " OR" : " AND") + " TB_ZONAS_IMPRESION_ARTICULOS.ID_ZONA IN (" + TextUtils.join(",", filtrosOtrasZonas) + ")" : ""),
                                            null,
                                            " ORDER BY " + sp.getString("Prioridad", "ORDEN,BASE")
                                            );


                                    // Keeps only state-3 lines in the helper's own list, because
                                    // cargarTicketsBasadosEnLineas builds tickets from that list.
                                    ArrayList lineas = new ArrayList<Linea>();

                                    for (int i = 0; i < dbHelper.getLineas().size(); i++) {
                                        if (((Linea) dbHelper.getLineas().get(i)).getEstado() == 3) {
                                            lineas.add((Linea) dbHelper.getLineas().get(i));
                                        }
                                    }

                                    dbHelper.getLineas().clear();
                                    dbHelper.getLineas().addAll(lineas);
                                    dbHelper.cargarTicketsBasadosEnLineas(true);
                                    // Contents are replaced rather than the lists reassigned, so
                                    // every holder of these list references sees the new data.
                                    Lineas.clear();
                                    tickets.clear();
                                    Lineas.addAll(dbHelper.getLineas());
                                    tickets.addAll(dbHelper.getTickets());

                                    // Attaches each line to the ticket with the matching id. This
                                    // costs tickets × lines comparisons. setAdapter runs only
                                    // after all of a ticket's lines are added.
                                    for (int i = 0; i < tickets.size(); i++) {
                                        for (int j = 0; j < Lineas.size(); j++) {
                                            if (tickets.get(i).getId() == Lineas.get(j).getId_ticket()) {
                                                tickets.get(i).addLinea(Lineas.get(j));
                                            }
                                        }
                                        tickets.get(i).setAdapter(context, dbHelper, HorizontalActivity.this);
                                    }
                                    adapter.notifyDataSetChanged();

                                    Utils.escribeLineaTxt("NOTIFY LINEA 1894");
                                    break;
                            }
                            return true;
                        }
                    });


                }
            }
        });
    }


    private void anuladas() {


        // progressDialog must already exist. Unlike progressDialog_actu, it is not null-checked.
        progressDialog.dismiss();

        System.out.println("ACTU 7");
        if (progressDialog_actu != null) {
            progressDialog_actu.dismiss();
        }

        try {
            Utils.escribeLineaTxt("Se ha accedido a lineas anuladas");
        }catch (Exception e){}

        // ANULADA is matched against the string "true", not a boolean.
        dbHelper.cargarLineas("ANULADA=? ", new String[]{"true"}, null, null, null);
        dbHelper.cargarTicketsBasadosEnLineas(true);
        Lineas.clear();
        tickets.clear();
        Lineas.addAll(dbHelper.getLineas());
        tickets.addAll(dbHelper.getTickets());


        for (int i = 0; i < tickets.size(); i++) {
            for (int j = 0; j < Lineas.size(); j++) {
                if (tickets.get(i).getId() == Lineas.get(j).getId_ticket()) {
                    tickets.get(i).addLinea(Lineas.get(j));
                }
            }
            tickets.get(i).setAdapter(context, dbHelper, HorizontalActivity.this);
        }

        adapter.notifyDataSetChanged();
         Utils.escribeLineaTxt("NOTIFY LINEA 1989");
        sp.edit().putInt("vistaActual", 2).apply();
        sp.edit().putBoolean("vistaFiltrada", false).apply();
    }


    public static void actualizar(Context context) throws Exception {
        // Only one fetch is launched while actualizando is true. The flag is set here and not
        // cleared in this class. Refrescar is set even when a fetch is already running.
        if (!actualizando) {
            actualizando = true;
            // Empties the static ticket list before paging restarts at page 1 with zero known
            // pages. tickets must be non-null here.
            tickets.clear();
            SplashActivity2.paginasTotales = 0;
            SplashActivity2.paginaActual = 1;


            //Lanzamos la tarea que obtiene los tickets.

            new SplashActivity2.ObtenTickets().execute();

        }
        Refrescar = true;

    }

    /**
     * Same as actualizar, except the current tickets are kept while the new pages are fetched.
     */
    public static void actualizar2(Context context) throws Exception {
        if (!actualizando) {
            actualizando = true;

            SplashActivity2.paginasTotales = 0;
            SplashActivity2.paginaActual = 1;


            //Lanzamos la tarea que obtiene los tickets, sin vaciar la lista actual.

            new SplashActivity2.ObtenTickets().execute();

        }
        Refrescar = true;

    }

    private void imprimirPorEstado() {
        try {
            // With the default preference "2", this sends {"orden":16,"estado":2}.
            JSONObject jsonObject = new JSONObject().accumulate("orden", 16).accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));
            // get() blocks the calling thread until the order task finishes. The toast appears
            // only if no caught exception was thrown.
            new EnviarOrden(jsonObject.toString(), context).execute().get();
            Toast.makeText(context, "\u00a1Imprimiendo notas!", Toast.LENGTH_SHORT).show();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void cargarBotones() {
        btnPreparacion = (Button) findViewById(R.id.BOTON_EN_PREPARACION);
        btnRecibido = (Button) findViewById(R.id.BOTON_RECIBIDO);
        btnServir = (Button) findViewById(R.id.BOTON_PARA_SERVIR);
        btnReclamado = (Button) findViewById(R.id.BOTON_RECLAMADO_TABLA);
        btnFiltro = (Button) findViewById(R.id.BOTON_CERRAR_FILTRO);
        // The print button is looked up only when printing is enabled. Otherwise it stays
        // unassigned and gets no listener.
        if (sp.getBoolean("activar_impresion", false)) {
            btnImprimir = (ImageButton) findViewById(R.id.BOTON_IMPRIMIR);
        }

        if (btnImprimir != null) {
            btnImprimir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imprimirPorEstado();
                }
            });
        }

        colorearBotones();

        // A long click adds the state to filtrosActivos and shows a padlock. A plain click filters
        // without adding it. Returning true consumes the long click so the plain click does not
        // also fire. States used: 0 received, 1 in preparation, 2 to serve, -1 claimed.
        btnRecibido.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                filtrosActivos.addFiltro(0);
                btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);

                filtrarPorEstado(0);
                filtrosEstadosActivos = true;
                return true;
            }
        });
        btnPreparacion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                filtrosActivos.addFiltro(1);
                btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);

                filtrarPorEstado(1);
                filtrosEstadosActivos = true;
                return true;
            }
        });
        btnServir.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                filtrosActivos.addFiltro(2);
                btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);

                filtrarPorEstado(2);
                filtrosEstadosActivos = true;
                return true;
            }
        });
        btnReclamado.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                filtrosActivos.addFiltro(-1);

                btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);

                filtrarPorEstado(-1);
                filtrosEstadosActivos = true;
                return true;
            }
        });

        btnRecibido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(0);

                filtrosEstadosActivos = true;
            }
        });
        btnPreparacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(1);
                filtrosEstadosActivos = true;
            }
        });
        btnServir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(2);
                filtrosEstadosActivos = true;
            }
        });
        btnReclamado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filtrarPorEstado(-1);
                filtrosEstadosActivos = true;
            }
        });


        btnFiltro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                sp.edit().putBoolean("vistaFiltrada", false).apply();
                // Outside the all-lines view, the button only clears vistaFiltrada.
                if (sp.getInt("vistaActual", 0) == 0) {

                    filtrosEstadosActivos = false;
                    sp.edit().putBoolean("vistaFiltrada", false).apply();
                    btnFiltro.setVisibility(View.GONE);
                    filtrosActivos.clear();

                    btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    filtroActual = 5;

                    cargarTickets();
                    Log.d("HORIZONTAL_ACTIVITY", "Filtro aplicado.");
                    try {
                        // Refreshes only when "actualizar_filtro_estados" is on.
                        // progressDialog_actu must be non-null for show().
                        if (sp.getBoolean("actualizar_filtro_estados", false)) {
                            progressDialog_actu.show();
                            actualizar(context);
                        }
                        Log.d("ACTUALIZACION", "ACTUALIZANDO 4");
                        Utils.escribeLineaTxt("ACTUALIZANDO4");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

}
