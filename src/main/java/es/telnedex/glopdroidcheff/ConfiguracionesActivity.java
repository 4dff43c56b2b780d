/*
 * Hosts the settings screen of the kitchen display. A list of section titles swaps one of five
 * preference fragments into the fragment_preferencia container, and two more entries close the
 * screen or end the process. The fragments edit the default SharedPreferences, and several of
 * their listeners set the shared static flag cambio. onBackPressed reads that flag to choose
 * between a scheduled relaunch of SplashActivity2 and a plain close followed by a new ObtenTickets
 * fetch. The filter fragment fills its multi-select lists from DataBaseHelper queries and adds or
 * removes per-group ColorPreference rows according to two switches. Other settings restart through
 * SplashActivity2 directly, or clear stored data through BaseDatos and Alarmas.
 */
package es.telnedex.glopdroidcheff;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.adapters.ListAdapterPreferencias;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Grupo_cocina;
import es.telnedex.glopdroidcheff.clases.Salon;
import es.telnedex.glopdroidcheff.clases.Zona_impresion;
import es.telnedex.glopdroidcheff.colorpicker.ColorPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The nested fragments are static classes, so the framework can rebuild them through their
 * no-argument constructors. The only activity state they touch is the static cambio.
 */
public class ConfiguracionesActivity extends AppCompatActivity {

    /**
     * Log tag; in this class only the ticket fragment's alarm switch logs with it.
     */
    private static final String TAG = "CONFIGURACION_ACTIVITY";
    /**
     * Application context, set in onCreate before setUI runs, because setUI passes it to
     * DataBaseHelper and to the list adapter.
     */
    private Context context;
    /**
     * Shared by every fragment. It is set to true by the filter, print-state, direct-state and
     * view listeners, and by clicks on the filter lists, and it is read only in onBackPressed. The
     * restart paths end the process with System.exit, so a relaunched process starts with it
     * false.
     */
    private static boolean cambio;

    /**
     * Values of the "Opcion_Seleccion_Vista" preference that the ticket-deletion switch matches.
     * "a2" clears TablaActivity.lineas and "a3" clears HorizontalActivity.tickets; any other
     * value, including the "a0" default used there, clears neither list.
     */
    private static final String VISTA_CASCADA = "a2";
    private static final String VISTA_MESAS_AGRUPADAS = "a3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before setUI, which builds the DataBaseHelper and the adapter from it.
        context = getApplicationContext();
        setUI();
    }

    private void setUI() {
        Utils utils = new Utils();
        // Window features can only be requested before content is added, so this and the
        // fullscreen flags have to precede setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        utils.EsconderBarras(getWindow());

        setContentView(R.layout.preferencias_layout);

        // One helper per setUI call; every filters fragment created from the list receives this
        // same instance.
        final DataBaseHelper dbHelper = new DataBaseHelper(context);
        ListView listView = (ListView) findViewById(R.id.lista_titulos);
        ListAdapterPreferencias adaptador = new ListAdapterPreferencias(context);
        // Index 0 to 4 pick a section fragment, 5 closes the screen and 6 asks before quitting.
        // Any other index does nothing. Each replace swaps out whatever section is shown, so only
        // one is visible at a time. None is added to the back stack, so back always reaches
        // onBackPressed instead of a previous section.
        adaptador.setonPrefClickListener(new ListAdapterPreferencias.onPrefClickListener() {
            @Override
            public void onPrefClick(int index) {
                switch (index) {
                    case 0:
                        getFragmentManager().beginTransaction().replace(R.id.fragment_preferencia, new miFragmentPreferenciasGenerales()).commit();
                        break;
                    case 1:
                        getFragmentManager().beginTransaction().replace(R.id.fragment_preferencia, new miFragmentPreferenciasFiltros(dbHelper)).commit();
                        break;
                    case 2:
                        getFragmentManager().beginTransaction().replace(R.id.fragment_preferencia, new miFragmentPreferenciasTicket()).commit();
                        break;
                    case 3:
                        getFragmentManager().beginTransaction().replace(R.id.fragment_preferencia, new miFragmentPreferenciasLineas()).commit();
                        break;
                    case 4:
                        getFragmentManager().beginTransaction().replace(R.id.fragment_preferencia, new miFragmentPreferenciasAvanzadas()).commit();
                        break;
                    case 5:
                        // Unlike back, this entry closes without looking at cambio, so pending
                        // changes do not trigger a restart here. finish only schedules the close,
                        // so actualizar still runs and starts a fetch.
                        finish();
                        actualizar();
                        break;
                    case 6:
                        // Not cancelable, so only the two buttons close it; "Cancelar" has no
                        // listener and just dismisses.
                        new AlertDialog.Builder(ConfiguracionesActivity.this)
                                .setTitle("¿Realmente desea cerrar la aplicación?")
                                .setCancelable(false)
                                .setNegativeButton("Cancelar", null)
                                .setPositiveButton("Salir", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // finishAffinity closes this activity and those below it
                                        // in the task that share its affinity, and System.exit(0)
                                        // then ends the process.
                                        finishAffinity();
                                        System.exit(0);
                                    }
                                })
                                .show();
                        break;
                }
            }
        });
        // findViewById returns null when the layout lacks lista_titulos; the adapter is attached
        // only when the view exists.
        if (listView != null) {
            listView.setAdapter(adaptador);
        }
    }

    @Override
    public void onBackPressed() {
        // With pending changes, the app restarts through a scheduled relaunch. Otherwise the
        // screen closes and tickets are fetched again.
        if (cambio) {
            // The dialog has only a positive button and keeps the default cancelable setting.
            // Dismissing it by touching outside or pressing back skips the restart and leaves
            // cambio true, so the next back press asks again.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Reinicio del gestor");
            builder.setMessage("Se han detectado cambios en la configuración. Se va a proceder a reiniciar el programa.");

            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Programa el relanzamiento de la aplicación y termina el proceso actual
                    Intent i = new Intent(ConfiguracionesActivity.this, SplashActivity2.class);
                    // FLAG_CANCEL_CURRENT cancels any pending intent that matches this one with
                    // request code 123456 before creating a new one, so repeated taps leave a
                    // single relaunch queued. The delete-data path uses the same code.
                    PendingIntent pendingIntent = PendingIntent.getActivity(ConfiguracionesActivity.this, 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) ConfiguracionesActivity.this.getSystemService(Context.ALARM_SERVICE);
                    // An RTC alarm 100 ms ahead in wall-clock time, which does not wake a sleeping
                    // device. It goes off after System.exit has killed this process, so the splash
                    // screen starts in a fresh one.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                    System.exit(0);
                }
            });
            builder.create().show();
        } else {
            // Without changes the activity simply finishes, then actualizar fetches tickets again
            // so the screen behind shows current data.
            super.onBackPressed();
            actualizar();
        }
    }

    /**
     * Builds a new ObtenTickets on every call. An AsyncTask instance can be executed only once, so
     * reusing one would throw.
     */
    public void actualizar() {
        new SplashActivity2.ObtenTickets().execute();
    }

    /**
     * Filter settings. It fills the kitchen-group, salon and print-zone lists from the database,
     * shows per-group colour rows, and marks filter changes for a restart.
     */
    public static class miFragmentPreferenciasFiltros extends PreferenceFragment {

        /**
         * Set by the one-argument constructor or created in onCreate, and used by every query
         * below, including the later listener calls.
         */
        private DataBaseHelper dbHelper;

        /**
         * The one-argument constructor sets dbHelper, and every method below uses it. When the
         * system rebuilds the fragment through the empty constructor, onCreate creates one.
         */
        public miFragmentPreferenciasFiltros(){}

        public miFragmentPreferenciasFiltros(DataBaseHelper dbHelper) {
            this.dbHelper = dbHelper;
        }

        /**
         * Builds two parallel arrays in which entry i is the group description and value i is its
         * id as text, so the selections stored under "filtroGC" are ids. For example, groups
         * (4,"Fríos") and (7,"Calientes") give entries ["Fríos","Calientes"] and values ["4","7"].
         * An empty query gives empty arrays and a list with no choices.
         */
        protected void setListPreferenceData(MultiSelectListPreference pref) {
            int size;
            ArrayList<CharSequence> lista = new ArrayList<>();
            ArrayList<CharSequence> lista_valores = new ArrayList<>();
            ArrayList<Grupo_cocina> gruposCocina = dbHelper.getGruposCocina();
            size = gruposCocina.size();
            // Runs over indices 0 to size-1, the same as x < size; with size 0 the body never
            // runs.
            for (int x = 0; x <= size - 1; x++) {
                lista.add(x, gruposCocina.get(x).getDescripcion());
                lista_valores.add(x, String.valueOf(gruposCocina.get(x).getID()));
            }
            CharSequence[] entries = lista.toArray(new CharSequence[lista.size()]);
            CharSequence[] entryValues = lista_valores.toArray(new CharSequence[lista_valores.size()]);
            pref.setEntries(entries);
            pref.setDefaultValue("1");
            pref.setEntryValues(entryValues);
        }

        /**
         * Same as setListPreferenceData, but a fixed "Barra" choice with value "-1" always takes
         * position 0 and each salon moves up by one. For example, a single salon (2,"Terraza")
         * gives entries ["Barra","Terraza"] and values ["-1","2"].
         */
        protected void setListPreferenceDataSalones(MultiSelectListPreference pref) {
            int size;
            ArrayList<CharSequence> lista = new ArrayList<>();
            ArrayList<CharSequence> lista_valores = new ArrayList<>();
            ArrayList<Salon> salones = dbHelper.getSalones();
            lista.add(0, "Barra");
            lista_valores.add(0, "-1");
            size = salones.size();
            for (int x = 0; x <= size - 1; x++) {
                lista.add(x + 1, salones.get(x).getDescripcion());
                lista_valores.add(x + 1, String.valueOf(salones.get(x).getID()));
            }
            CharSequence[] entries = lista.toArray(new CharSequence[lista.size()]);
            CharSequence[] entryValues = lista_valores.toArray(new CharSequence[lista_valores.size()]);
            pref.setEntries(entries);
            pref.setDefaultValue("1");
            pref.setEntryValues(entryValues);
        }

        /**
         * Print-zone version. It sets no default value and reads the id through getId. Both zone
         * lists are filled from it, so they always offer the same choices.
         */
        protected void setListPreferenceDataZonasImp(MultiSelectListPreference pref) {
            int size;
            ArrayList<CharSequence> lista = new ArrayList<>();
            ArrayList<CharSequence> lista_valores = new ArrayList<>();
            ArrayList<Zona_impresion> array = dbHelper.getZonasImpresion();
            size = array.size();
            for (int x = 0; x <= size - 1; x++) {
                lista.add(x, array.get(x).getDescripcion());
                lista_valores.add(x, String.valueOf(array.get(x).getId()));
            }
            CharSequence[] entries = lista.toArray(new CharSequence[lista.size()]);
            CharSequence[] entryValues = lista_valores.toArray(new CharSequence[lista_valores.size()]);
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // dbHelper is null when the framework rebuilt this fragment through the empty
            // constructor. Here it comes from the application context instead of the activity's
            // instance.
            if (dbHelper == null) {
                dbHelper = new DataBaseHelper(getActivity().getApplicationContext());
            }

            // The hierarchy must be inflated first, since the findPreference calls below return
            // null before it exists.
            addPreferencesFromResource(R.xml.preferencias_filtros);

            final Preference mostrarOtrasZonas = findPreference("mostrar_pedidos_otras_zonas");
            final Preference coloresGrupoCocina = findPreference("colores_filtro_grupo_cocina");
            final SwitchPreference color_gc_desplegable = (SwitchPreference) findPreference("color_gc_desplegable");

            final MultiSelectListPreference listPreference = (MultiSelectListPreference) findPreference("filtroGC");
            final MultiSelectListPreference listPreferenceSalones = (MultiSelectListPreference) findPreference("filtroSalon");
            final MultiSelectListPreference listPreferenceZonasImp = (MultiSelectListPreference) findPreference("filtrosZonaImpresion");
            final MultiSelectListPreference listPreferenceOtrasZonasImp = (MultiSelectListPreference) findPreference("filtrosOtrasZonaImpresion");

            // The other-zones list starts enabled only when "mostrar_pedidos_otras_zonas" is
            // stored true, with false when absent. The listener below keeps it in step afterwards.
            listPreferenceOtrasZonasImp.setEnabled(
                    PreferenceManager.getDefaultSharedPreferences(
                            getActivity().getBaseContext()).getBoolean("mostrar_pedidos_otras_zonas", false));

            // Switching off removes the colour row of each current group, looked up by its
            // description. Switching on creates a ColorPreference per group, keyed and titled by
            // the description, and adds it to "preferencias_generales". Because rows are keyed by
            // description, colours are stored per description, not per id. Returning true lets the
            // new switch value be saved.
            color_gc_desplegable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {

                    ArrayList<Grupo_cocina> gruposCocinaActuales = dbHelper.getGruposCocina();
                    PreferenceCategory categoria = (PreferenceCategory) findPreference("preferencias_generales");
                    ColorPreference colores;

                    // o is the new switch state, delivered boxed as a Boolean and unboxed by the
                    // cast.
                    if (!(boolean) o) {
                        for (int i = 0; i < gruposCocinaActuales.size(); i++) {
                            // A group with no row shown yields null, which is why the removal is
                            // guarded.
                            colores = (ColorPreference) findPreference(gruposCocinaActuales.get(i).getDescripcion());
                            if (colores != null) {
                                categoria.removePreference(colores);
                            }
                        }

                    } else {
                        for (int i = 0; i < gruposCocinaActuales.size(); i++) {

                            colores = new ColorPreference(getContext());
                            colores.setTitle(gruposCocinaActuales.get(i).getDescripcion());
                            colores.setKey(gruposCocinaActuales.get(i).getDescripcion());
                            // Clicking a colour row only shows the restart reminder. The listener
                            // returns true to report the click as handled.
                            colores.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                                    alerta.setTitle("Reinicio del gestor");
                                    alerta.setMessage("Recuerde que tras aplicar los filtros es necesario reiniciar la aplicación.");
                                    alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alerta.create().show();
                                    return true;
                                }
                            });
                            categoria.addPreference(colores);
                        }
                    }
                    return true;
                }
            });

            mostrarOtrasZonas.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    listPreferenceOtrasZonasImp.setEnabled((boolean) o);
                    return true;
                }
            });

            // Same category that both listeners above fetch by key; the colour switches and colour
            // rows are added to and removed from it.
            final PreferenceCategory mCategory = (PreferenceCategory) findPreference("preferencias_generales");

            // Read once when the fragment is created. The filtroGC listener further down checks
            // this snapshot, not the value after later edits.
            final Set<String> gruposCocinaFiltrados = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet("filtroGC", new HashSet<String>());
            final SwitchPreference currentRadarPref = (SwitchPreference) getPreferenceManager().findPreference("colores_filtro_grupo_cocina");

            ArrayList<Grupo_cocina> gruposCocina = dbHelper.getGruposCocina();

            // With at least one group selected, both colour switches are put in the category, and
            // colour rows are built only when both are on. With no group selected, the colour
            // switch is unchecked and both switches are taken out.
            if (!gruposCocinaFiltrados.isEmpty()) {

                mCategory.addPreference(currentRadarPref);
                mCategory.addPreference(color_gc_desplegable);
                // Both branches end with the switch matching the stored
                // "colores_filtro_grupo_cocina", which counts as false when absent.
                if (!coloresGrupoCocina.getSharedPreferences().getBoolean("colores_filtro_grupo_cocina", false)) {
                    if (currentRadarPref != null) {
                        currentRadarPref.setChecked(false);
                    }
                } else {
                    if (currentRadarPref != null) {
                        currentRadarPref.setChecked(coloresGrupoCocina.getSharedPreferences().getBoolean("colores_filtro_grupo_cocina", false));
                    }
                }

                // Example: filtroGC holds {"4"} and both switches are on, so one colour row is
                // added for every group in the database, not only the filtered one.
                if (currentRadarPref.isChecked() && color_gc_desplegable.isChecked()) {
                    for (int i = 0; i < gruposCocina.size(); i++) {
                        final ColorPreference colores = new ColorPreference(getContext());
                        colores.setTitle(gruposCocina.get(i).getDescripcion());
                        colores.setKey(gruposCocina.get(i).getDescripcion());
                        colores.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                                alerta.setTitle("Reinicio del gestor");
                                alerta.setMessage("Recuerde que tras aplicar los filtros es necesario reiniciar la aplicación.");
                                alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alerta.create().show();
                                return true;
                            }
                        });
                        mCategory.addPreference(colores);
                    }
                }

            } else {
                Objects.requireNonNull(currentRadarPref).setChecked(false);
                mCategory.removePreference(currentRadarPref);
                mCategory.removePreference(color_gc_desplegable);
            }

            // A change listener runs before the new value is stored, so isChecked() still gives
            // the old state here; checked means the switch is being turned off. Turning off
            // deletes each group's stored colour, removes its row, stores "color_gc_desplegable"
            // as false and hides that switch. Turning on shows that switch again. Both cases then
            // show the restart reminder.
            coloresGrupoCocina.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    if (Objects.requireNonNull(currentRadarPref).isChecked()) {
                        final ArrayList<Grupo_cocina> gruposCocina = dbHelper.getGruposCocina();
                        for (Grupo_cocina grupo_cocina : gruposCocina) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().remove(grupo_cocina.getDescripcion()).apply();
                            PreferenceCategory categoria = (PreferenceCategory) findPreference("preferencias_generales");
                            // A group without a row gives no preference to remove; any exception
                            // from that removal is ignored so the loop goes on to the next group.
                            try {
                                categoria.removePreference(findPreference(grupo_cocina.getDescripcion()));
                            } catch (Exception ignore) {
                            }
                        }
                        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putBoolean("color_gc_desplegable", false).apply();
                        ((PreferenceCategory) findPreference("preferencias_generales")).removePreference(color_gc_desplegable);
                    } else {
                        ((PreferenceCategory) findPreference("preferencias_generales")).addPreference(color_gc_desplegable);
                    }

                    final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                    alerta.setTitle("Reinicio del gestor");
                    alerta.setMessage("Recuerde que tras aplicar los filtros es necesario reiniciar la aplicación.");
                    alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alerta.create().show();
                    return true;
                }
            });


            // Writes the new value itself with commit, which stores it synchronously before the
            // dialog appears. It then returns false, so the preference does not save the value
            // again.
            final Preference solo_anuladas = findPreference("mostrar_solo_anuladas");

            solo_anuladas.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    solo_anuladas.getSharedPreferences().edit().putBoolean("mostrar_solo_anuladas", (boolean) newValue).commit();
                    final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so "Reiniciar" is the only way out of the dialog.
                    alerta.setTitle("Se va a reiniciar la aplicacion para aplicar los cambios introducidos")
                            .setCancelable(false)
                            .setPositiveButton("Reiniciar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                    Intent intent = new Intent().setClass(getActivity(), SplashActivity2.class);
                                    // NEW_TASK together with CLEAR_TASK removes the task's
                                    // existing activities, leaving SplashActivity2 as its only
                                    // one.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    getActivity().startActivity(intent);
                                }

                            })
                            .show();
                    return false;
                }
            });


            // The lists are filled once here and again on every click, so groups, salons or zones
            // added later still appear. The two zone lists share one data source.
            setListPreferenceData(listPreference);
            setListPreferenceDataSalones(listPreferenceSalones);
            setListPreferenceDataZonasImp(listPreferenceZonasImp);
            setListPreferenceDataZonasImp(listPreferenceOtrasZonasImp);

            listPreferenceSalones.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Any click refills the choices and sets cambio, even if the user then leaves
                    // the selection as it was. Returning false leaves the click to the
                    // preference's default handling.
                    setListPreferenceDataSalones(listPreferenceSalones);
                    cambio = true;
                    return false;
                }
            });
            listPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setListPreferenceData(listPreference);
                    cambio = true;
                    return false;
                }
            });
            listPreferenceZonasImp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setListPreferenceDataZonasImp(listPreferenceZonasImp);
                    cambio = true;
                    return false;
                }
            });
            listPreferenceOtrasZonasImp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    setListPreferenceDataZonasImp(listPreferenceOtrasZonasImp);
                    cambio = true;
                    return false;
                }
            });
            listPreferenceOtrasZonasImp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Marks a restart as pending and reminds the user. Returning true stores the
                    // new selection.
                    cambio = true;
                    final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                    alerta.setTitle("Reinicio del gestor");
                    alerta.setMessage("Recuerde que tras aplicar los filtros es necesario reiniciar la aplicación.");
                    alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alerta.create().show();
                    return true;
                }
            });

            findPreference("filtroGC").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only when the creation-time snapshot was empty and TablaActivity.activa is
                    // true are the two colour switches shown again and the colour switch checked.
                    if (gruposCocinaFiltrados.isEmpty()) {
                        if (TablaActivity.activa) {
                            mCategory.addPreference(currentRadarPref);
                            mCategory.addPreference(color_gc_desplegable);
                            Objects.requireNonNull(currentRadarPref).setChecked(true);
                        }
                    }
                    cambio = true;
                    // Like the salon and zone listeners, it sets Controlador's applied-filter flag
                    // and cambio before the reminder.
                    Controlador.setFiltroAplicado(true);

                    final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                    alerta.setTitle("Reinicio del gestor");
                    alerta.setMessage("Recuerde que tras aplicar los filtros es necesario reiniciar la aplicación.");
                    alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alerta.create().show();
                    return true;
                }
            });

            findPreference("filtroSalon").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Controlador.setFiltroAplicado(true);
                    cambio = true;
                    final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                    alerta.setTitle("Reinicio del gestor");
                    alerta.setMessage("Recuerde que tras aplicar los filtros es necesario reiniciar la aplicación.");
                    alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alerta.create().show();
                    return true;
                }
            });

            findPreference("filtrosZonaImpresion").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Controlador.setFiltroAplicado(true);
                    cambio = true;
                    final AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                    alerta.setTitle("Reinicio del gestor");
                    alerta.setMessage("Recuerde que tras aplicar los filtros es necesario reiniciar la aplicación.");
                    alerta.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alerta.create().show();
                    return true;
                }
            });

            // Runs last, so it also overrides the addPreference of this switch made earlier in
            // onCreate. For example, with a group filter set and "color_gc_desplegable" stored
            // false, the switch is added and then removed here.
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("color_gc_desplegable", false)) {
                mCategory.removePreference(color_gc_desplegable);
            }

        }
    }

    /**
     * Advanced settings: the server address and port, whose summaries mirror their values, and two
     * actions that delete stored data.
     */
    public static class miFragmentPreferenciasAvanzadas extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            addPreferencesFromResource(R.xml.preferencias_avanzadas);
            String pValor = settings.getString("direccion_ip", "");
            final Preference direccionIP = findPreference("direccion_ip");

            // An absent address reads as "", so both an unset and an empty value show the hint
            // string instead.
            if (pValor.length() == 0) {
                direccionIP.setSummary(R.string.resumen_direccion_ip);
            } else {
                direccionIP.setSummary(pValor);
            }

            // The summary shows the new text, and the hint returns when the text is empty.
            // Returning true lets the value be saved.
            direccionIP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String valor = (String) newValue;
                    preference.setSummary(valor);
                    if (valor.length() == 0) {
                        direccionIP.setSummary(R.string.resumen_direccion_ip);
                    }
                    return true;
                }
            });


            // "3002" applies only when no port is stored. A stored empty string still reaches the
            // prompt-text branch below.
            String puerto_valor = settings.getString("puerto_servicio", "3002");

            final Preference puertoServicio = findPreference("puerto_servicio");

            if (puerto_valor.length() == 0) {
                puertoServicio.setSummary("Introduce el puerto de conexión del ServicioGestores");
            } else {
                puertoServicio.setSummary(puerto_valor);
            }

            puertoServicio.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String valor = (String) newValue;
                    preference.setSummary(valor);
                    if (valor.length() == 0) {
                        puertoServicio.setSummary("Introduce el puerto de conexión del ServicioGestores");
                    }
                    return true;
                }
            });


            Preference borrarDatos = findPreference("borrar_datos");
            // Confirmed, this clears the database through limpiarBd and limpiarDatosBd, stops all
            // alarms, and marks the data as deleted in Controlador. It then relaunches the app.
            // The negative button's listener does nothing, so cancelling only closes the dialog.
            borrarDatos.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    // The app colour is read once and used for both the title and the divider of
                    // the dialog.
                    int GLOP_Color = getActivity().getResources().getColor(R.color.colorPrimaryGLOP);
                    CustomDialogBuilder builder = new CustomDialogBuilder(getActivity())
                            .setTitle("Eliminar datos")
                            .setTitleColor(GLOP_Color)
                            .setDividerColor(GLOP_Color)
                            .setMessage("Al borrar los datos se reiniciará la aplicación.\n¿Desea continuar?");
                    builder.setNegativeButton(getActivity()
                            .getApplicationContext().getResources()
                            .getString(R.string.dialogo_cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    builder.setPositiveButton("Sí, continuar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseDatos.getInstance(getActivity().getApplicationContext()).limpiarBd();
                            Alarmas.stopAllAlarms(getActivity().getApplicationContext());
                            BaseDatos.getInstance(getActivity().getApplicationContext()).limpiarDatosBd();
                            Controlador.datosBorrados = true;
                            // Programa el relanzamiento de la aplicación y termina el proceso actual
                            Intent i = new Intent(getActivity(), SplashActivity2.class);
                            // Same request code and flag as the back-button restart, so a relaunch
                            // already queued from there is replaced by this one.
                            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 123456, i, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
                            System.exit(0);
                        }
                    });
                    builder.show();
                    return true;
                }
            });


            Preference borrarTickets = findPreference("borrar_tickets");
            // Deletes the stored tickets without restarting the app. Confirmed, it clears the
            // database through limpiarBd and stops the alarms. It then empties the in-memory list
            // of the current view and shows a second dialog, whose button starts a new ticket
            // fetch.
            borrarTickets.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    final int GLOP_Color = getActivity().getResources().getColor(R.color.colorPrimaryGLOP);
                    CustomDialogBuilder builder = new CustomDialogBuilder(getActivity())
                            .setTitle("Eliminar tickets")
                            .setTitleColor(GLOP_Color)
                            .setDividerColor(GLOP_Color)
                            .setMessage("Se van a eliminar todos los tickets guardados presentes.\n¿Desea continuar?");
                    builder.setNegativeButton(getActivity()
                            .getApplicationContext().getResources()
                            .getString(R.string.dialogo_cancelar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    builder.setPositiveButton("Sí, eliminar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseDatos.getInstance(getActivity().getApplicationContext()).limpiarBd();
                            Alarmas.stopAllAlarms(getActivity().getApplicationContext());
                            Controlador.datosBorrados = true;

                            // The stored view choice decides which in-memory list is emptied; the
                            // "a0" default matches no case and leaves both lists untouched.
                            switch (settings.getString("Opcion_Seleccion_Vista", "a0")) {
                                case VISTA_CASCADA:
                                    TablaActivity.lineas.clear();
                                    break;
                                case VISTA_MESAS_AGRUPADAS:
                                    HorizontalActivity.tickets.clear();
                                    break;
                            }

                            // A new builder for the follow-up dialog; inside this listener it
                            // hides the outer builder of the same name.
                            CustomDialogBuilder builder = new CustomDialogBuilder(getActivity())
                                    .setTitle("Tickets borrados con éxito.")
                                    .setTitleColor(GLOP_Color)
                                    .setDividerColor(GLOP_Color)
                                    .setMessage("Tickets borrados.\nSe va a proceder a recibir de nuevo los tickets desde Glop");

                            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Reset before the fetch starts. A failure while starting the
                                    // task only shows a toast asking for a restart, and the flag
                                    // stays false.
                                    Controlador.TicketsOk = false;
                                    try {
                                        Utils.escribeLineaTxt("OBTEN TICKET CONFIGURACIONES");
                                        new SplashActivity2.ObtenTickets().execute();
                                    } catch (Exception e) {
                                        Toast.makeText(getActivity(), "No se han podido recuperar los tickets, reinicie la aplicación", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            builder.show();
                        }
                    });
                    builder.show();
                    return true;
                }
            });
        }

    }

    /**
     * Line settings: the items-total switch, whose warning depends on a flag in Utils, and the
     * direct-state choice, checked against the print state.
     */
    public static class miFragmentPreferenciasLineas extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferencias_lineas);
            Preference impresion = findPreference("estado_directo");
            final Preference mostrarTotal = findPreference("mostrar_total_articulos");
            SwitchPreference switchPreference1 = (SwitchPreference) getPreferenceManager().findPreference("mostrar_total_articulos");
            // Both branches leave the switch matching the stored "mostrar_total_articulos", which
            // counts as false when absent.
            if (!mostrarTotal.getSharedPreferences().getBoolean("mostrar_total_articulos", false)) {
                switchPreference1.setChecked(false);
            } else {
                switchPreference1.setChecked(mostrarTotal.getSharedPreferences().getBoolean("mostrar_total_articulos", false));
            }

            // The performance warning appears only when the value becomes true and the Utils flag
            // checked below is set. The change is always accepted.
            mostrarTotal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newVal) {
                    if ((boolean) newVal) {
                        if (Utils.esPedroPorto) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Atención!")
                                    .setMessage("Recuerde que si activa este parametro el rendimiento se puede ver afectado de una forma muy considerable.")
                                    .setCancelable(false)
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                    return true;
                }
            });

            // Read once at creation with default "2". The listener compares against this snapshot,
            // so a print state changed later in the same process is not seen.
            final String estadoImpresion = PreferenceManager.getDefaultSharedPreferences(
                    getActivity().getApplicationContext()).getString("impresion_estado", "2");

            // The check uses the new value minus its first character. If that remainder is not "0"
            // and equals the stored print state, a toast appears and false rejects the change. For
            // example, "a2" against the default "2" is rejected. A remainder of "0" shows the
            // consistency warning and saves. cambio is set even when the change is rejected.
            impresion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    cambio = true;
                    String estadoDirecto = (String) newValue;
                    if (!estadoDirecto.substring(1).equals("0")) {
                        if (estadoDirecto.substring(1).equals(estadoImpresion)) {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.alerta_impresion_estado_igual, Toast.LENGTH_LONG).show();
                            return false;
                        }
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Atención!")
                                .setMessage("Recuerde que si este parámetro no está configurado con el mismo estado en todos los gestores, podrá provocar inconsistencia de datos, viendo en cada gestor las lineas recien recibidas en estados diferentes.")
                                .setCancelable(false)
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    return true;
                }
            });
        }
    }


    /**
     * Ticket settings. The alarms switch enables the first-warning time and second colour, and
     * every change of it leads to a restart dialog.
     */
    public static class miFragmentPreferenciasTicket extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferencias_ticket);

            // Unboxed into the setEnabled calls below; an absent key counts as false, so both
            // dependent settings start disabled.
            Boolean activar = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getBoolean("activar_alarmas", false);
            final Preference activarAlarmas = findPreference("activar_alarmas");
            final Preference primerAviso = findPreference("primer_tiempo_ticket");
            final Preference color1 = findPreference("Color_Picker_Ticket_Segundo_Color");

            primerAviso.setEnabled(activar);
            color1.setEnabled(activar);


            activarAlarmas.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newVal) {
                    Boolean activar = (Boolean) newVal;
                    // Turning alarms off stops those already scheduled at once. Turning them on
                    // schedules nothing here; that is left to the restart.
                    if (!activar) {
                        Alarmas.stopAllAlarms(getActivity().getBaseContext());
                        Log.i(TAG, "onPreferenceChange: Alarmas desactivadas");
                    }

                    primerAviso.setEnabled(activar);
                    color1.setEnabled(activar);

                    AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                    // The dialog keeps the default cancelable setting, so dismissing it without
                    // "Aceptar" stores the new value but skips the restart.
                    alerta.setMessage("Se va a proceder al reinicio de la aplicación.")
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent i = new Intent(getActivity(), SplashActivity2.class);
                                    // NEW_TASK is required to start an activity from a
                                    // non-activity context such as getContext(), and CLEAR_TASK
                                    // removes the activities already in the task.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    getContext().startActivity(i);
                                }
                            });
                    AlertDialog dialogo = alerta.create();
                    dialogo.show();
                    return true;
                }
            });
        }
    }

    /**
     * General settings: view choice, timers, printing, print state and the delivery preparation
     * date. Several of these set cambio so that back asks for a restart.
     */
    public static class miFragmentPreferenciasGenerales extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferencias_generales);
            final Preference estadoImprimir = findPreference("impresion_estado");
            Preference temporizadores = findPreference("Switch_Seleccion_Temporizadores");
            final Preference activarImpresion = findPreference("activar_impresion");
            final Preference impDirecta = findPreference("impresion_directa");
            final Preference fechaPreparacion = findPreference("activar_fecha_preparacion_delivery");
            findPreference("activar_fecha_preparacion_delivery");

            // The view is chosen only at start-up (SplashActivity2.cargarVistas), so a new choice
            // asks for the restart on back.
            findPreference("Opcion_Seleccion_Vista").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    cambio = true;
                    return true;
                }
            });

            // Enabling timers only warns about performance; the change is accepted either way.
            temporizadores.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((boolean) newValue) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Atención!")
                                .setMessage("Recuerde que si activa este parametro el rendimiento se puede ver afectado de una forma muy considerable.")
                                .setCancelable(false)
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    return true;
                }
            });

            activarImpresion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The print state follows the printing switch, and direct printing follows the
                    // print state, so disabling printing disables both.
                    estadoImprimir.setEnabled((boolean) newValue);
                    impDirecta.setEnabled(estadoImprimir.isEnabled());
                    cambio = true;
                    return true;
                }
            });

            // The stored direct state minus its first character, read once at creation. The
            // default "a0" gives "0", which turns the check below off.
            final String estadoDirecto = PreferenceManager.getDefaultSharedPreferences(getActivity()
                    .getApplicationContext()).getString("estado_directo", "a0").substring(1);
            // The reverse of the check in the lines fragment. When the direct-state remainder is
            // not "0" and the chosen print state equals it, a toast appears and false rejects the
            // change. For example, a remainder of "2" and a new value of "2" are rejected.
            // Accepted changes set cambio.
            estadoImprimir.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (!estadoDirecto.equals("0")) {
                        if (newValue.equals(estadoDirecto)) {
                            Toast.makeText(getActivity()
                                    .getApplicationContext(), R.string.alerta_impresion_estado_igual, Toast.LENGTH_LONG)
                                    .show();
                            return false;
                        }
                    }
                    cambio = true;
                    return true;
                }
            });

            // The summary reflects the value stored at creation, false when absent. The listener
            // below keeps it current.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getBoolean("activar_fecha_preparacion_delivery", false)) {
                fechaPreparacion.setSummary(R.string.resumen_notas_delivery_fecha_preparacion_activo);
            } else {
                fechaPreparacion.setSummary(R.string.resumen_notas_delivery_fecha_preparacion);
            }

            fechaPreparacion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switching on updates the summary and then shows a non-cancelable notice.
                    // Switching off only restores the plain summary.
                    Boolean bool = (Boolean) newValue;
                    if (bool) {
                        fechaPreparacion.setSummary(R.string.resumen_notas_delivery_fecha_preparacion_activo);
                    } else {
                        fechaPreparacion.setSummary(R.string.resumen_notas_delivery_fecha_preparacion);
                    }
                    if (bool) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Atención!")
                                .setMessage(R.string.resumen_notas_delivery_fecha_preparacion_activo_alert)
                                .setCancelable(false)
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                    return true;
                }
            });
        }
    }
}
