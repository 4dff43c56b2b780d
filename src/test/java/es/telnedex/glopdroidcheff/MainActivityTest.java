/*
 * Drops the BaseDatos singleton before each test, then opens MainActivity, clicks the first cell
 * of its grid and checks which activity it asked to start.
 */
package es.telnedex.glopdroidcheff;

import android.content.Intent;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import es.telnedex.glopdroidcheff.clases.BaseDatos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void antes() throws Exception {
        baseDeDatosNueva();
    }

    /** A new database: what earlier tests left in the process-wide BaseDatos is not this test's. */
    public static void baseDeDatosNueva() throws Exception {
        // The field is reached by reflection on the private static sInstance, so renaming it makes
        // this throw NoSuchFieldException; it is set with a null target because it is static.
        Field instancia = BaseDatos.class.getDeclaredField("sInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    // La primera celda del menú de vistas abre la vista horizontal.
    @Test
    public void pulsarCeldaHorizontalAbreHorizontalActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.grid_activities);

        // The cell view is built straight from the adapter, so the click only lands if the
        // listener sits on the cell view itself.
        grid.getAdapter().getView(0, null, grid).performClick();

        // Robolectric records the start instead of launching the activity.
        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(HorizontalActivity.class.getName(), siguiente.getComponent().getClassName());
    }
}
