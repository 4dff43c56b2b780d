/*
 * Shows kitchen lines in up to four columns. Each column is a FragmentGrupoCocina bound to the
 * kitchen group chosen in the spinner above it, and buttons filter the visible lines by state.
 * onCreate runs cargarDatosActivity, which reads the groups from the database and the column
 * count, colour and saved group ids from the default preferences and builds the spinner lists; it
 * then runs setUI, which picks the layout and wires the menu, print, state buttons and spinners
 * using those fields. A spinner selection saves its group id and swaps only that column's
 * fragment. The menu and state buttons reload or filter every column through the static fragment
 * array, which the server receiver also uses to redraw after a table transfer.
 */
package es.telnedex.glopdroidcheff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.support.v4.content.LocalBroadcastManager;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.asincronas.EnviarOrden;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.FiltrosActivos;
import es.telnedex.glopdroidcheff.clases.Grupo_cocina;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the column count, the saved group ids and the fragments in static fields, so their values
 * stay reachable from other classes and across the fresh instances that onRestart starts.
 */
public class GruposCocinaActivity extends AppCompatActivity
{
    /**
     * Groups read from the database. Spinner position p maps to entry p-1 here, because position 0
     * of every spinner list is the placeholder row.
     */
    private ArrayList<Grupo_cocina> gruposCocina;
    private SharedPreferences sp;
    /**
     * Set to this activity in cargarDatosActivity, so the anonymous listeners, the receiver and
     * the dialogs created later can reach it.
     */
    private Context context;
    private DataBaseHelper dbHelper;
    /**
     * Priority setting read on each onResume from the Prioridad preference, default "ORDEN,BASE",
     * and handed out by getOrden.
     */
    private String orden;
    /**
     * Background colour read once in cargarDatosActivity, applied in setUI and applied again on
     * every onResume.
     */
    private int fondo;
    /**
     * Always four slots, of which only the first numFragments are filled. Each reload stores
     * brand-new fragments in the slots, and a slot can still be null before its column is first
     * loaded, so every reader checks for null.
     */
    public static FragmentGrupoCocina[] fragment = new FragmentGrupoCocina[4];
    /**
     * Number of visible columns, parsed from the filtro_numero_columnas preference. The loops over
     * fragment and the chains of spinner checks stop at this count.
     */
    public static int numFragments = 4;
    public static boolean añadido;

    //Impresión
    private ImageButton btnImprimir;

    //Filtros
    private Button btnReclamado, btnServir, btnPreparacion, btnRecibido, btnFiltro;
    /**
     * States locked by a long press on a state button. They are passed to each fragment together
     * with the state being filtered, and cleared in onResume, by the close-filter button and in
     * onDestroy.
     */
    private FiltrosActivos filtrosActivos;
    /**
     * Filter code given to every new column fragment. It starts at 5, the unfiltered code. The
     * state buttons set 0, 1, 2 or -1, the served view sets 3 and the cancelled view sets -3.
     */
    private int EstadoActual;

    //Layout
    private RelativeLayout layout;
    /**
     * Set true in onCreate while the matching flags of the other views are set false, so together
     * the static flags mark which view was opened last.
     */
    public static boolean activa;

    //XML
    private Spinner GC1, GC2, GC3, GC4;
    /**
     * Holds the same names as the column lists, with the placeholder at 0, but is filled whatever
     * the column count. The spinner listeners use it for the placeholder check and for the
     * repeated-group message.
     */
    private final List<String> nombresGrupoCocinaBase = new ArrayList<>();
    /**
     * Names for the first spinner: index 0 is the placeholder and index i+1 is group i.
     */
    private List<String> nombresGrupoCocina = new ArrayList<>();
    /**
     * The lists for columns two to four stay empty when the column count does not reach that
     * column, because those spinners never get an adapter.
     */
    private List<String> nombresGrupoCocina2 = new ArrayList<>();
    private List<String> nombresGrupoCocina3 = new ArrayList<>();
    private List<String> nombresGrupoCocina4 = new ArrayList<>();
    /**
     * Group ids parallel to nombresGrupoCocina. The value at a spinner position is the id saved
     * for that column, and the placeholder row holds -5.
     */
    private ArrayList<Integer> valoresGrupoCocina = new ArrayList<>();
    private ArrayList<Integer> valoresGrupoCocina2 = new ArrayList<>();
    private ArrayList<Integer> valoresGrupoCocina3 = new ArrayList<>();
    private ArrayList<Integer> valoresGrupoCocina4 = new ArrayList<>();

    /**
     * Returns the helper created in cargarDatosActivity; it is null until onCreate has run.
     */
    public DataBaseHelper getDbHelper(){return dbHelper;}

    //obtiene id de grupos de cocina
    public static int[] id_grupos_cocina;





    /**
     * Marks this view as the active one and registers the connectivity receiver at most once. It
     * then loads data before building the UI: setUI reads sp, the name lists and id_grupos_cocina,
     * which cargarDatosActivity fills, so the two calls cannot swap places.
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        activa = true;
        LineasActivity.activa = false;
        TablaActivity.activa = false;
        HorizontalActivity.activa = false;
        // añadido is static, so the connectivity receiver is registered once while the class stays
        // loaded, even though onRestart recreates the activity. It is registered on the
        // application context, so it outlives the activity that registered it.
        if(!añadido) {
            //Receptor de cambios de conectividad, registrado una sola vez.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getApplicationContext().registerReceiver(new NetworkChangeReciver(), filter);
            añadido = true;
        }

        // This call runs requestWindowFeature, which Android only accepts before content is set,
        // so it has to come before the setContentView call in setUI.
        cargarDatosActivity();
        setUI();
    }

    /**
     * Sets fullscreen mode, loads the groups, column count, colour and saved ids, fills the
     * spinner lists and registers the local server receiver. A column's lists get the placeholder
     * and one row per group only when that column is shown.
     */
    private void cargarDatosActivity()
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        new Utils().EsconderBarras(getWindow());

        //Inicializaciones Sharedpreferences y DDBB.
        gruposCocina = new ArrayList<>();
        context = this;

        dbHelper = new DataBaseHelper(context);
        // The groups are read once here to build the spinner lists. onResume reloads gruposCocina,
        // but the lists built now keep their names.
        gruposCocina.addAll(dbHelper.getGruposCocina());
        // 5 is the unfiltered code, the same code the close-filter button restores.
        EstadoActual = 5;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String n = sp.getString("filtro_numero_columnas", "a4");
        // The stored value is one character followed by the count, so the default "a4" becomes "4"
        // and then 4. A value that is not one character followed by digits makes parseInt throw
        // NumberFormatException.
        String knumero = n.substring(1, n.length() ) ;
        numFragments = Integer.parseInt(knumero);
        // Uses the colour saved by the colour picker, or else the default colour string from the
        // resources parsed into an int.
        fondo = sp.getInt("Color_Picker_Fondo", Color.parseColor(getBaseContext().getString(R.string.color_defecto_fondo)));

        // Each slot holds the saved id plus one, so with nothing saved the default -6 becomes -5.
        // cargarSpinners subtracts the one again before looking up the name: a saved id of 3 is
        // held here as 4 and looked up as 3. Once a spinner listener runs, it writes the plain id
        // back into its slot.
        id_grupos_cocina = new int[4];
        id_grupos_cocina[0] = sp.getInt("grupo_cocina_1", -6) + 1;
        id_grupos_cocina[1] = sp.getInt("grupo_cocina_2", -6) + 1;
        id_grupos_cocina[2] = sp.getInt("grupo_cocina_3", -6) + 1;
        id_grupos_cocina[3] = sp.getInt("grupo_cocina_4", -6) + 1;

        // Adds the placeholder row at position 0 with value -5, only to the lists of columns that
        // are shown.
        nombresGrupoCocina.add(0,getString(R.string.seleccionar));
        valoresGrupoCocina.add(0,-5);
        nombresGrupoCocinaBase.add(0,getString(R.string.seleccionar));
        if(numFragments>1){
            nombresGrupoCocina2.add(0,getString(R.string.seleccionar));
            valoresGrupoCocina2.add(0, -5);
            if(numFragments>2){
                nombresGrupoCocina3.add(0,getString(R.string.seleccionar));
                valoresGrupoCocina3.add(0,-5);
                if(numFragments>3) {
                    nombresGrupoCocina4.add(0, getString(R.string.seleccionar));
                    valoresGrupoCocina4.add(0, -5);
                }
            }
        }
        // Inserts at i+1 so each group sits one place after the placeholder and its name and id
        // share an index. With no groups, every list holds only the placeholder.
        for(int i = 0; i<=gruposCocina.size()-1; i++){
            nombresGrupoCocinaBase.add(i+1, gruposCocina.get(i).getDescripcion());
            nombresGrupoCocina.add(i+1, gruposCocina.get(i).getDescripcion());
            valoresGrupoCocina.add(i+1, gruposCocina.get(i).getID());
            if(numFragments>1){
                nombresGrupoCocina2.add(i+1, gruposCocina.get(i).getDescripcion());
                valoresGrupoCocina2.add(i+1, gruposCocina.get(i).getID());
                if(numFragments>2){
                    nombresGrupoCocina3.add(i+1, gruposCocina.get(i).getDescripcion());
                    valoresGrupoCocina3.add(i+1, gruposCocina.get(i).getID());
                    if(numFragments>3) {
                        nombresGrupoCocina4.add(i + 1, gruposCocina.get(i).getDescripcion());
                        valoresGrupoCocina4.add(i + 1, gruposCocina.get(i).getID());
                    }
                }
            }
        }

        //Receptor del servidor para avisar de traspasos de mesa.
        receptorServer = new ReceptorServer() {
            @Override
            protected void traspaso(int ticketOrigen, int ticketDestino, int mesa, int salon, int mesaOrigen) {
                CustomDialogBuilder builder = new CustomDialogBuilder(context)
                        .setTitle(getString(R.string.alerta))
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));

                // A source table of 0 selects the bar message, which names only the destination
                // table. Any other value names both tables, each number looked up through
                // dbHelper.getNumeroMesa.
                if(mesaOrigen == 0) {
                    builder.setMessage(String.format(getString(R.string.str_traspaso_mesa_barra), dbHelper.getNumeroMesa(mesa)));
                } else {
                    builder.setMessage(String.format(getString(R.string.str_traspaso_mesa), (dbHelper.getNumeroMesa(mesaOrigen)), (dbHelper.getNumeroMesa(mesa))));
                }
                builder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();


                // Each visible column is refreshed after a table transfer. Columns whose fragment
                // or adapter has not been created yet are skipped.
                for(int i = 0; i<GruposCocinaActivity.numFragments; i++) {
                    if (fragment[i] != null && fragment[i].getAdapter() != null)
                        fragment[i].getAdapter().notifyDataSetChanged();
                }
            }
        };

        //Inicialización de receptor del servidor.
        IntentFilter filter = new IntentFilter("ENVIAR");
        // The receiver only hears broadcasts with action ENVIAR sent through LocalBroadcastManager
        // inside this app, and it is unregistered in onDestroy.
        filter.setPriority(999);
        LocalBroadcastManager.getInstance(context).registerReceiver(receptorServer, filter);
    }

    /**
     * Inflates the layout for the column count and wires the print button, the settings menu, the
     * state buttons and the spinners. It creates no fragments itself: they come from the spinner
     * listeners when each spinner reports a selection, or from cargarFragments.
     */
    private void setUI()
    {
        //Establecemos el número de columnas a mostrar a través de "numFragments".
        numFragments = Integer.parseInt(sp.getString("filtro_numero_columnas", "a4").substring(1, sp.getString("filtro_numero_columnas", "a4").length() ) );

        // Any count other than 1, 2 or 3 falls to the four-column layout, while numFragments keeps
        // the value it parsed.
        switch (numFragments) {
            default:
                setContentView(R.layout.grupos_cocina_layout4);
                break;
            case 4:
                setContentView(R.layout.grupos_cocina_layout4);
                break;
            case 3:
                setContentView(R.layout.grupos_cocina_layout3);
                break;
            case 2:
                setContentView(R.layout.grupos_cocina_layout2);
                break;
            case 1:
                setContentView(R.layout.grupos_cocina_layout1);
                break;
        }

        //Guardamos en shared preferences la vista actual.
        sp.edit().putInt("vistaActual", 0).apply();

        //Inicializamos los filtros activos.
        filtrosActivos = new FiltrosActivos(context);

        // findViewById returns null when the chosen layout lacks this view, which is why the
        // colour step checks for null.
        layout = (RelativeLayout) findViewById(R.id.layout_linea_fondo);

        //XML
        GC1 =   findViewById(R.id.grupo1);
        GC2 =   findViewById(R.id.grupo2);
        GC3 =   findViewById(R.id.grupo3);
        GC4 =   findViewById(R.id.grupo4);

        //Establecemos color de fondo.
        if(layout != null){
            layout.setBackgroundColor(fondo);
        }

        // With printing off the button is never looked up, so btnImprimir stays null and neither
        // the listener nor the visibility change in onResume touches it.
        if (sp.getBoolean("activar_impresion", false)) {
            btnImprimir = (ImageButton)findViewById(R.id.BOTON_IMPRIMIR);

        }
        if(btnImprimir!=null){
            btnImprimir.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    try {
                        JSONObject orden = new JSONObject();
                        // Builds a JSON object with orden 16 and estado taken from the
                        // impresion_estado preference, default "2", parsed as an int. EnviarOrden
                        // then sends its text form in the background.
                        orden.accumulate("orden", 16).accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));
                        new EnviarOrden(orden.toString(), context).execute();
                        Toast.makeText(context, "¡Imprimiendo notas!", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }                }
            });
        }

        ImageButton btnConf = findViewById(R.id.BOTON_CONFIG);
        if(btnConf !=null){
            btnConf.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The popup is built from menu_navview on every tap, anchored to the settings
                    // button.
                    PopupMenu popup = new PopupMenu(GruposCocinaActivity.this, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.menu_navview, popup.getMenu());
                    popup.show();

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        public boolean onMenuItemClick(MenuItem item)
                        {
                            // Each view option reloads all columns with a filter code and records
                            // the view in vistaActual. All lines use code 5 and view 0, served
                            // lines use 3 and view 1, and cancelled lines use -3 and view 2
                            // through anuladas.
                            switch(item.getItemId())
                            {
                                case R.id.OPCION_ACTUALIZAR:
                                    try {
                                        // Failures from the refresh, including a failed log write,
                                        // are only printed, and the menu stays usable.
                                        actualizar(context);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case R.id.OPCION_SETTINGS:
                                    try {
                                        // Log write failures are swallowed so the menu action
                                        // still runs.
                                        Utils.escribeLineaTxt("Se ha accedido a configuración");
                                    } catch (Exception e) {
                                        //No se ha escrito el log
                                    }
                                    // On returning from settings this activity goes through
                                    // onRestart, which starts a fresh instance that reads the
                                    // preferences again.
                                    Intent prefs = new Intent(GruposCocinaActivity.this, ConfiguracionesActivity.class);
                                    startActivity(prefs);
                                    break;
                                case R.id.OPCION_TODAS:
                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a todas las lineas");
                                    } catch (Exception e) {
                                        //No se ha escrito el log
                                    }
                                    cargarFragments(5); sp.edit().putInt("vistaActual", 0).apply();
                                    break;
                                case R.id.OPCION_LINEAS_SERVIDAS:
                                    try {
                                        Utils.escribeLineaTxt("Se ha accedido a lineas servidas");
                                    } catch (Exception e) {
                                        //No se ha escrito el log
                                    }
                                    cargarFragments(3); sp.edit().putInt("vistaActual", 1).apply();
                                    break;
                                case R.id.OPCION_ANULADAS:
                                    anuladas();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                }
            });
        }
        // Buttons must be set up here because onResume, which follows onCreate, clears their icons
        // and would fail on null buttons.
        cargarBotones();
        cargarSpinners(id_grupos_cocina);

        // anuladas sets EstadoActual to -3, so any fragment a spinner listener creates after it
        // also shows the cancelled-lines filter.
        if(sp.getBoolean("mostrar_solo_anuladas", false)){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                anuladas();
                }
            }, 500L);
        }
    }
    /**
     * Reloads every column with filter -3 and records view 2. It is called from the menu, from
     * setUI when mostrar_solo_anuladas is on, and from onResume in that same case.
     */
    public void anuladas(){
        try {
            Utils.escribeLineaTxt("Se ha accedido a lineas anuladas");
        } catch (Exception e) {
            //No se ha escrito el log
        }
        cargarFragments(-3); sp.edit().putInt("vistaActual", 2).apply();
    }
    /**
     * Logs and then starts the SplashActivity2.ObtenTickets task. A failed log write throws before
     * the task starts, and callers catch that exception.
     */
    public static void actualizar(Context context)
            throws Exception
    {
        Utils.escribeLineaTxt( "OBTEN TICKET GC");
        new SplashActivity2.ObtenTickets().execute();
    }

    /**
     * Reapplies settings that may have changed while the activity was hidden and drops every
     * locked filter, so the buttons come back unlocked each time.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(layout != null){
            layout.setBackgroundColor(fondo);
        }

        // Controlador.datosBorrados asks for a full reload with the current filter. The flag is
        // reset afterwards so the reload happens only once.
        if(Controlador.datosBorrados) {
            cargarFragments(EstadoActual);
            Controlador.datosBorrados = false;
        }
        orden = sp.getString("Prioridad", "ORDEN,BASE");

        if(btnImprimir!=null){
            // With direct printing on, the manual print button is hidden.
            btnImprimir.setVisibility((sp.getBoolean("impresion_directa", false))? View.GONE : View.VISIBLE);

        }
        // Clears the locked states and their padlock icons together, so the icons keep matching
        // filtrosActivos.
        filtrosActivos.clear();
        btnServir.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        gruposCocina.clear();
        gruposCocina.addAll(dbHelper.getGruposCocina());

        // Restores the cancelled view only when the setting is on and the cancelled view was the
        // last one shown.
        if(sp.getBoolean("mostrar_solo_anuladas", false) && sp.getInt("vistaActual", 0)==2){
            anuladas();
        }
    }

    /**
     * Instead of resuming, this starts a fresh instance and finishes the current one. onCreate
     * then rebuilds the layout, column count and colours from the current preferences, and this
     * instance's onDestroy unregisters its receiver.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Intent intent = new Intent(this, GruposCocinaActivity.class);
        startActivity(intent);
        finish();
    }

    //region Metodos
    private void cargarFragments(int filtro){
        // Builds a new fragment for each visible column, gives it its group id and the filter
        // code, and swaps all of them into their containers in one transaction. Containers two to
        // four are touched only when that many columns exist. Example: with 2 columns and filter
        // 5, fragments 0 and 1 get id_grupos_cocina[0] and [1] with filtro_estado 5.
        Bundle[] motherBundle = new Bundle[4];
        // Saved so that later spinner changes create their fragment with the same filter.
        EstadoActual = filtro;
        for(int i = 0; i<numFragments; i++) {
            motherBundle[i] = new Bundle();
            motherBundle[i].putInt("grupo_cocina", id_grupos_cocina[i]);
            motherBundle[i].putInt("filtro_estado", filtro);

            //Creamos los fragment con los argumentos.
            fragment[i] = new FragmentGrupoCocina();
            fragment[i].setArguments(motherBundle[i]);

        }

        //Insertamos los fragments en el contenedor.
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragment1, fragment[0]);

        if(numFragments >1){
            transaction.replace(R.id.fragment2, fragment[1]);
        }
        if(numFragments >2) {
            transaction.replace(R.id.fragment3, fragment[2]);
        }
        if(numFragments >3){
            transaction.replace(R.id.fragment4, fragment[3]);
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("Primer_Inicio", true);
        editor.apply();
        transaction.commit();
    }
    /**
     * Returns true when the numbered spinner (1 to 4) shows the same text as another visible
     * spinner, and two spinners both on the placeholder also count. Each column count has its own
     * branch, so spinners without an adapter, whose getSelectedItem returns null, are never
     * compared. A count outside 1 to 4 falls through every case and returns false.
     */
    private boolean estaRepetido(int spinner){
        switch (spinner){
            case 1: if(numFragments ==1){
                return false;
            }else if(numFragments ==2){
                return GC2.getSelectedItem().equals(GC1.getSelectedItem());
            }else if(numFragments ==3){
                return(GC1.getSelectedItem().equals(GC2.getSelectedItem())||
                        GC3.getSelectedItem().equals(GC1.getSelectedItem()));
            } else if(numFragments ==4){
                return (GC2.getSelectedItem().equals(GC1.getSelectedItem())||
                        GC3.getSelectedItem().equals(GC1.getSelectedItem())||
                        GC4.getSelectedItem().equals(GC1.getSelectedItem()));
            }
            case 2: if(numFragments ==1){
                return false;
            }else if(numFragments ==2){
                return GC1.getSelectedItem().equals(GC2.getSelectedItem());
            }else if(numFragments ==3){
                return(GC1.getSelectedItem().equals(GC2.getSelectedItem())||
                        GC3.getSelectedItem().equals(GC2.getSelectedItem()));
            } else if(numFragments ==4){
                return (GC1.getSelectedItem().equals(GC2.getSelectedItem())||
                        GC3.getSelectedItem().equals(GC2.getSelectedItem())||
                        GC4.getSelectedItem().equals(GC2.getSelectedItem()));
            }
            case 3: if(numFragments ==1){
                return false;
            }else if(numFragments ==2){
                return GC1.getSelectedItem().equals(GC3.getSelectedItem());
            }else if(numFragments ==3){
                return(GC1.getSelectedItem().equals(GC3.getSelectedItem())||
                        GC2.getSelectedItem().equals(GC3.getSelectedItem()));
            } else if(numFragments ==4){
                return (GC1.getSelectedItem().equals(GC3.getSelectedItem())||
                        GC2.getSelectedItem().equals(GC3.getSelectedItem())||
                        GC4.getSelectedItem().equals(GC3.getSelectedItem()));
            }
            case 4: if(numFragments ==1){
                return false;
            }else if(numFragments ==2){
               return GC1.getSelectedItem().equals(GC4.getSelectedItem());
            }else if(numFragments ==3){
                return(GC1.getSelectedItem().equals(GC4.getSelectedItem())||
                        GC3.getSelectedItem().equals(GC4.getSelectedItem()));
            } else if(numFragments ==4){
                return (GC1.getSelectedItem().equals(GC4.getSelectedItem())||
                        GC3.getSelectedItem().equals(GC4.getSelectedItem())||
                        GC2.getSelectedItem().equals(GC4.getSelectedItem()));
            }
        }
        return false;
    }

    /**
     * Gives each visible spinner its list and a listener, then selects the saved groups. The
     * listener rejects a group already shown in another column; otherwise it saves the chosen id
     * and replaces that column's fragment. The parameter is the same array as the static
     * id_grupos_cocina, so the listeners update the shared ids.
     */
    private void cargarSpinners(final int[] id_grupos_cocina) {

        //Inicialización de adapters
        final ArrayAdapter<String> adaptador = new ArrayAdapter<>(this,R.layout.spinner_item,nombresGrupoCocina);
        final ArrayAdapter<String> adaptador2 = new ArrayAdapter<>(this,R.layout.spinner_item,nombresGrupoCocina2);
        final ArrayAdapter<String> adaptador3 = new ArrayAdapter<>(this,R.layout.spinner_item,nombresGrupoCocina3);
        final ArrayAdapter<String> adaptador4 = new ArrayAdapter<>(this,R.layout.spinner_item,nombresGrupoCocina4);

        // Spinners beyond the column count get neither an adapter nor a listener.
        GC1.setAdapter(adaptador);
        if(numFragments >1){
            GC2.setAdapter(adaptador2);
            if(numFragments >2){
                GC3.setAdapter(adaptador3);
                if(numFragments >3){
                    GC4.setAdapter(adaptador4);
                }
            }
        }

        GC1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // On a repeat the column returns to the placeholder and keeps its current
                // fragment. No message is shown when the repeat is just two placeholders: with GC1
                // and GC2 both at position 0, GC1 matches the placeholder text and is silently
                // reset to 0.
                if(estaRepetido(1)){
                    if (!GC1.getSelectedItem().equals(nombresGrupoCocinaBase.get(0))) {
                        Toast.makeText(context, nombresGrupoCocinaBase.get(position)+ " "+
                                getString(R.string.ya_esta_seleccionado), Toast.LENGTH_LONG).show();
                    }
                    GC1.setSelection(0);
                }else{
                    // Takes the id at the same position as the chosen name. The placeholder gives
                    // -5, which is saved and passed to the fragment like any other id.
                    int aux_id_grupo_cocina = valoresGrupoCocina.get(position);
                    id_grupos_cocina[0] = aux_id_grupo_cocina;
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("grupo_cocina_1", aux_id_grupo_cocina);
                    editor.apply();

                    Bundle bundle1 = new Bundle();
                    bundle1.putInt("grupo_cocina", aux_id_grupo_cocina);
                    // The fragment gets the current filter, so a column changed while a state
                    // filter is active shows that same filter.
                    bundle1.putInt("filtro_estado", EstadoActual);
                    fragment[0] = new FragmentGrupoCocina();
                    fragment[0].setArguments(bundle1);

                    FragmentManager manager = getSupportFragmentManager();

                    FragmentTransaction transaction = manager.beginTransaction();
                    // Only this column's container is replaced; the other columns keep their
                    // fragments.
                    transaction.replace(R.id.fragment1, fragment[0]);
                    transaction.commit();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        if(numFragments >1) {
            // Follows the same steps as the first column, using the second spinner's lists, the
            // grupo_cocina_2 key, slot 1 and container fragment2.
            GC2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (estaRepetido(2)) {

                        if (!GC2.getSelectedItem().equals(nombresGrupoCocinaBase.get(0))) {
                            Toast.makeText(context, nombresGrupoCocinaBase.get(position) + " " +
                                    getString(R.string.ya_esta_seleccionado), Toast.LENGTH_LONG).show();
                        }
                        GC2.setSelection(0);

                    }else {

                        int aux_id_grupo_cocina_2 = valoresGrupoCocina2.get(position);
                        id_grupos_cocina[1] = aux_id_grupo_cocina_2;
                        SharedPreferences.Editor editor2 = sp.edit();
                        editor2.putInt("grupo_cocina_2", aux_id_grupo_cocina_2);
                        editor2.apply();

                        Bundle bundle2 = new Bundle();
                        bundle2.putInt("grupo_cocina", aux_id_grupo_cocina_2);
                        bundle2.putInt("filtro_estado", EstadoActual);
                        fragment[1] = new FragmentGrupoCocina();
                        fragment[1].setArguments(bundle2);

                        FragmentManager manager2 = getSupportFragmentManager();
                        FragmentTransaction transaction2 = manager2.beginTransaction();
                        transaction2.replace(R.id.fragment2, fragment[1]);
                        transaction2.commit();

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            if(numFragments >2) {
                // Follows the same steps for the third column, using its lists, the grupo_cocina_3
                // key, slot 2 and container fragment3.
                GC3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        if (estaRepetido(3)) {
                            if (!GC3.getSelectedItem().equals(nombresGrupoCocinaBase.get(0))) {
                                Toast.makeText(context, nombresGrupoCocinaBase.get(position)  + " " +
                                        getString(R.string.ya_esta_seleccionado), Toast.LENGTH_LONG).show();
                            }
                            GC3.setSelection(0);
                        } else {

                            int aux_id_grupo_cocina_3 = valoresGrupoCocina3.get(position);
                            id_grupos_cocina[2] = aux_id_grupo_cocina_3;
                            SharedPreferences.Editor editor3 = sp.edit();
                            editor3.putInt("grupo_cocina_3", aux_id_grupo_cocina_3);
                            editor3.apply();

                            Bundle bundle3 = new Bundle();
                            bundle3.putInt("grupo_cocina", aux_id_grupo_cocina_3);
                            bundle3.putInt("filtro_estado", EstadoActual);
                            fragment[2] = new FragmentGrupoCocina();
                            fragment[2].setArguments(bundle3);

                            FragmentManager manager3 = getSupportFragmentManager();
                            FragmentTransaction transaction3 = manager3.beginTransaction();
                            transaction3.replace(R.id.fragment3, fragment[2]);
                            transaction3.commit();

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                if(numFragments >3) {
                    // Follows the same steps for the fourth column, using its lists, the
                    // grupo_cocina_4 key, slot 3 and container fragment4.
                    GC4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            if (estaRepetido(4)) {
                                if (!GC4.getSelectedItem().equals(nombresGrupoCocinaBase.get(0))) {
                                    Toast.makeText(context, nombresGrupoCocinaBase.get(position)  + " " +
                                            getString(R.string.ya_esta_seleccionado), Toast.LENGTH_LONG).show();
                                }
                                GC4.setSelection(0);
                            } else {

                                int aux_id_grupo_cocina_4 = valoresGrupoCocina4.get(position);
                                id_grupos_cocina[3] = aux_id_grupo_cocina_4;
                                SharedPreferences.Editor editor4 = sp.edit();
                                editor4.putInt("grupo_cocina_4", aux_id_grupo_cocina_4);
                                editor4.apply();

                                Bundle bundle4 = new Bundle();
                                bundle4.putInt("grupo_cocina", aux_id_grupo_cocina_4);
                                bundle4.putInt("filtro_estado", EstadoActual);
                                fragment[3] = new FragmentGrupoCocina();
                                fragment[3].setArguments(bundle4);

                                FragmentManager manager4 = getSupportFragmentManager();
                                FragmentTransaction transaction4 = manager4.beginTransaction();
                                transaction4.replace(R.id.fragment4, fragment[3]);
                                transaction4.commit();

                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            }
        }
        // Selects each saved group by name: the slot minus one is looked up in gruposCocina and
        // its description is searched in the list. With no match getGrupoCocina returns fixed
        // text, and indexOf gives -1 for text that is not in the list. When the spinner reports
        // the selection, its listener saves the id and creates the column's fragment.
        GC1.setSelection(nombresGrupoCocina.indexOf(getGrupoCocina(id_grupos_cocina[0]-1)));
        if(numFragments >1) {
            GC2.setSelection(nombresGrupoCocina2.indexOf(getGrupoCocina(id_grupos_cocina[1]-1)));
            if(numFragments >2) {
                GC3.setSelection(nombresGrupoCocina3.indexOf(getGrupoCocina(id_grupos_cocina[2]-1)));
                if(numFragments >3) {
                    GC4.setSelection(nombresGrupoCocina4.indexOf(getGrupoCocina(id_grupos_cocina[3]-1)));
                }
            }
        }
    }
    /**
     * Searches gruposCocina in order for the id and returns the description of the first match, or
     * the fixed text "Seleccionar..." when nothing matches.
     */
    private String getGrupoCocina(int id){
        for(int i=0; i<gruposCocina.size(); i++){
            if(gruposCocina.get(i).getID() == id ){
                return gruposCocina.get(i).getDescripcion();
            }
        }
        return "Seleccionar...";
    }

    /**
     * Asks for confirmation before leaving. The exit action is on the negative button, while the
     * positive button cancels and does nothing.
     */
    @Override
    public void onBackPressed()
    {
        CustomDialogBuilder builder = new CustomDialogBuilder(this)
                .setTitle(getString(R.string.salir))
                .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                .setMessage(R.string.seguro_salir);
        builder.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Resets vistaFiltrada to false before leaving, as the close-filter button does.
                sp.edit().putBoolean("vistaFiltrada", false).apply();

                // The exit animation is applied only when Switch_Seleccion_Vista is on, which is
                // the default.
                if (sp.getBoolean("Switch_Seleccion_Vista", true)) {
                    overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
                }
                try {
                    Utils.escribeLineaTxt("Se ha salido de la vista");
                } catch (Exception e) {
                    //No se ha escrito el log
                }
                finish();
                Intent intent = new Intent().setClass(context, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the whole task before MainActivity
                // starts, so no earlier activity stays beneath it.
                intent  .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);

            }
        });
        builder.setPositiveButton(R.string.dialogo_cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               //NADA
            }
        });
        builder.show();
    }

    /**
     * Stops all alarms through Alarmas, drops the locked filters and unregisters the local
     * receiver. The field is then nulled, so the null check prevents a second unregister.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Alarmas.stopAllAlarms(context);
        filtrosActivos.clear();
        if (receptorServer != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receptorServer);
            receptorServer = null;
        }
    }
    /**
     * Finds the four state buttons and the close-filter button, colours them and wires them. A tap
     * filters every column by that state, and a long press also locks the state in filtrosActivos
     * and shows a padlock. The codes are btnRecibido 0, btnPreparacion 1, btnServir 2 and
     * btnReclamado -1.
     */
    private void cargarBotones() {
        //Establecemos botones propios para esta vista.
        btnRecibido = findViewById(R.id.BOTON_RECIBIDO);
        btnPreparacion =findViewById(R.id.BOTON_EN_PREPARACION);
        btnServir = findViewById(R.id.BOTON_PARA_SERVIR);
        btnReclamado = findViewById(R.id.BOTON_RECLAMADO_TABLA);
        btnFiltro = findViewById(R.id.BOTON_CERRAR_FILTRO);

        colorearBotones();

        //Anadimos controlador de eventos para pulsación larga en botones.
        btnRecibido.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v){
                // The lock and the padlock are applied even outside the all-lines view, where
                // filtrarPorEstado itself does nothing.
                filtrosActivos.addFiltro(0);
                btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
                filtrarPorEstado(0);
                return true;
            }
        });
        btnPreparacion.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v){
                filtrosActivos.addFiltro(1);
                btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
                filtrarPorEstado(1);
                return true;
            }
        });
        btnServir.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v){
                filtrosActivos.addFiltro(2);
                btnServir.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
                filtrarPorEstado(2);
                return true;
            }
        });
        btnReclamado.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v){
                filtrosActivos.addFiltro(-1);
                btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.padlock, 0);
                filtrarPorEstado(-1);
                return true;
            }
        });
        //Establecemos controlador de eventos para pulsación de botones.
        btnRecibido.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filtrarPorEstado(0);
            }
        });
        btnPreparacion.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filtrarPorEstado(1);
            }
        });
        btnServir.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filtrarPorEstado(2);
            }
        });
        btnReclamado.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                filtrarPorEstado(-1);
            }
        });
        btnFiltro.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // vistaActual is set to 0 first; otherwise filtrarPorEstado would ignore the reset
                // while the served or cancelled view is shown.
                sp.edit().putInt("vistaActual", 0).apply();
                filtrosActivos.clear();
                btnServir.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                btnReclamado.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                btnPreparacion.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                btnRecibido.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                filtrarPorEstado(5);
                // Written after filtrarPorEstado, which sets vistaFiltrada to true, so the final
                // stored value is false.
                sp.edit().putBoolean("vistaFiltrada", false).apply();
                btnFiltro.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Logs first. Then, only in the all-lines view (vistaActual 0), it stores the state as
     * EstadoActual and under the filtro key, marks the view as filtered, shows the close-filter
     * button and has each existing fragment filter by the state and the locked states. In the
     * served or cancelled views, only the log happens.
     */
    private void filtrarPorEstado(int estado)
    {
        try {
            Utils.escribeLineaTxt("Se ha activado el filtro de estado "+estado);
        } catch (Exception e) {
            //No se ha escrito el log
        }
        if(sp.getInt("vistaActual", 0)==0) {
            EstadoActual = estado;
            btnFiltro.setVisibility(View.VISIBLE);

            sp.edit().putBoolean("vistaFiltrada", true).apply();
            // The state is also kept in preferences, under filtro, alongside vistaFiltrada set to
            // true.
            sp.edit().putInt("filtro", estado).apply();

            // Null slots are skipped. A column whose spinner has not yet created a fragment is not
            // filtered now, but its later fragment receives EstadoActual.
            for (int i = 0; i <= numFragments - 1; i++) {
                if (fragment[i] != null) {
                    fragment[i].filtraLineas(estado, filtrosActivos);

                }
            }
        }
    }

    /**
     * Loads the button shape four times and tints each copy with its button's saved colour,
     * falling back to a colour string from the resources. MULTIPLY multiplies the shape's pixels
     * by that colour. Text size comes from tamanyo_letra_botones in sp units, default 20.
     */
    private void colorearBotones() {
        Drawable db_rec = context.getResources().getDrawable(R.drawable.customshapebotones);
        Drawable db_pre = context.getResources().getDrawable(R.drawable.customshapebotones);
        Drawable db_ser = context.getResources().getDrawable(R.drawable.customshapebotones);
        Drawable db_rec_tabla = context.getResources().getDrawable(R.drawable.customshapebotones);

        db_pre.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Preparacion",
                Color.parseColor(getString(R.string.color_defecto_preparacion))), PorterDuff.Mode.MULTIPLY));

        btnPreparacion.setBackground(db_pre);

        db_rec.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Recibido",
                Color.parseColor(getString(R.string.color_defecto_recibido))), PorterDuff.Mode.MULTIPLY));

        btnRecibido.setBackground(db_rec);

        db_ser.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Servir",
                Color.parseColor(getString(R.string.color_defecto_servir))), PorterDuff.Mode.MULTIPLY));

        btnServir.setBackground(db_ser);

        db_rec_tabla.setColorFilter(new PorterDuffColorFilter(sp.getInt("Color_Picker_Boton_Reclamado",
                Color.parseColor(getString(R.string.color_defecto_reclamado))), PorterDuff.Mode.MULTIPLY));

        btnReclamado.setBackground(db_rec_tabla);

        //Tamaño del texto de los botones.
        btnRecibido.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnPreparacion.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnServir.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
        btnReclamado.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_botones", 20));
    }




    /**
     * Returns null until onResume has run at least once, because orden is only read there.
     */
    public String getOrden(){return this.orden;}
    /**
     * Returns filtrosActivos, the states locked by long presses.
     */
    public FiltrosActivos getGruposActivos(){return filtrosActivos;}
    //endregion

    //region Broadcast Receivers
    private ReceptorServer receptorServer;

    /**
     * Dispatches local broadcasts by their ACCION extra, and subclasses supply traspaso, as the
     * one built in cargarDatosActivity does. A switch on a String needs ACCION to be present,
     * because a null value throws NullPointerException. Only TRASPASO is handled; any other action
     * is ignored.
     */
    public abstract class ReceptorServer extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String accion = intent.getStringExtra("ACCION");

            switch (accion){
                case "TRASPASO":
                    // Missing int extras arrive as 0, so a broadcast without MESAORIGEN shows the
                    // bar transfer message.
                    traspaso(intent.getIntExtra("TICKET_ORIGEN", 0),
                             intent.getIntExtra("TICKET_DESTINO", 0),
                             intent.getIntExtra("MESA", 0),
                             intent.getIntExtra("SALON", 0),
                             intent.getIntExtra("MESAORIGEN", 0));
            }
        }

        /**
         * Arguments come in the order of the extras TICKET_ORIGEN, TICKET_DESTINO, MESA, SALON and
         * MESAORIGEN, each 0 when absent.
         */
        protected abstract void traspaso(int ticketOrigen, int ticketDestino, int mesa, int salon, int mesaOrigen);
    }

    //endregion
}
