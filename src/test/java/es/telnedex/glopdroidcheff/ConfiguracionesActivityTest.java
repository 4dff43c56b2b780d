package es.telnedex.glopdroidcheff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.colorpicker.ColorPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionesActivityTest {

    /** La BD es un singleton que dura entre pruebas: se vacía antes y después con el borrado de la app. */
    @Before
    @After
    public void vaciarBd() {
        BaseDatos bd = BaseDatos.getInstance(RuntimeEnvironment.getApplication());
        bd.limpiarBd();
        bd.limpiarDatosBd();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulsa la fila del menú de ajustes y devuelve la pantalla que carga. */
    private static PreferenceFragment abrir(ConfiguracionesActivity activity, int fila) {
        ListView lista = activity.findViewById(R.id.lista_titulos);
        lista.getAdapter().getView(fila, null, lista).performClick();
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_preferencia);
    }

    /** Pulsa la preferencia de la clave dada en la lista de la pantalla. */
    private static void pulsar(PreferenceFragment pantalla, String clave) {
        ListView lista = pantalla.getView().findViewById(android.R.id.list);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            if (lista.getAdapter().getItem(i) == pantalla.findPreference(clave)) {
                lista.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("sin preferencia " + clave);
    }

    private static void aceptar() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Filtros llenos desde la BD, un selector de color por grupo, estado de impresión igual al
    // directo rechazado, y "borrar tickets" vacía los tickets.
    @Test
    public void pantallasDeAjustes() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = BaseDatos.getInstance(context).getWritableDatabase();
        db.execSQL("INSERT INTO TB_GRUPOS_COCINA (ID, DESCRIPCION, ORDEN) VALUES (3, 'PRIMEROS', 1)");
        db.execSQL("INSERT INTO TB_SALONES (ID, NOMBRE) VALUES (4, 'TERRAZA')");
        db.execSQL("INSERT INTO TB_ZONAS_IMPRESION (ID, DESCRIPCION) VALUES (2, 'COCINA')");
        db.execSQL("INSERT INTO TB_TICKETS (ROWID, ID) VALUES (1, 77)");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putStringSet("filtroGC", new HashSet<>(Collections.singleton("3")))
                .putBoolean("activar_impresion", true).putString("estado_directo", "a1").commit();
        ConfiguracionesActivity activity = Robolectric.buildActivity(ConfiguracionesActivity.class).setup().get();

        PreferenceFragment filtros = abrir(activity, 1);
        assertEquals("[PRIMEROS]", Arrays.toString(((MultiSelectListPreference) filtros.findPreference("filtroGC")).getEntries()));
        assertEquals("[Barra, TERRAZA]", Arrays.toString(((MultiSelectListPreference) filtros.findPreference("filtroSalon")).getEntries()));
        assertEquals("[COCINA]", Arrays.toString(((MultiSelectListPreference) filtros.findPreference("filtrosZonaImpresion")).getEntries()));
        pulsar(filtros, "colores_filtro_grupo_cocina");
        pulsar(filtros, "color_gc_desplegable");
        assertTrue(filtros.findPreference("PRIMEROS") instanceof ColorPreference);

        PreferenceFragment generales = abrir(activity, 0);
        pulsar(generales, "impresion_estado");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(context.getString(R.string.alerta_impresion_estado_igual), ShadowToast.getTextOfLatestToast());
        assertEquals("2", sp.getString("impresion_estado", null));

        pulsar(abrir(activity, 4), "borrar_tickets");
        aceptar();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "TB_TICKETS"));
        TextView titulo = ShadowAlertDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("Tickets borrados con éxito.", titulo.getText().toString());
    }

    // Volver tras cambiar un ajuste avisa del reinicio sin cerrar la pantalla, que en un
    // dispositivo se llevaría consigo el aviso y el reinicio.
    @Test
    public void volverTrasUnCambioAvisaDelReinicio() {
        ConfiguracionesActivity activity = Robolectric.buildActivity(ConfiguracionesActivity.class).setup().get();
        pulsar(abrir(activity, 3), "estado_directo");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();

        activity.onBackPressed();
        idle();

        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reinicio del gestor", shadowOf(aviso).getTitle().toString());
        assertTrue(aviso.isShowing());
        assertFalse(activity.isFinishing());
    }
}
