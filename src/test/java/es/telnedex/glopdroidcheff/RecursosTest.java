package es.telnedex.glopdroidcheff;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Infla cada layout de src/main/res/layout con el tema de la aplicación y un padre: falla si
 * alguno lanza una excepción (vista o clase inexistente, atributo o recurso que no resuelve).
 */
@RunWith(RobolectricTestRunner.class)
public class RecursosTest {

    @Test
    public void seInflanTodosLosLayouts() throws Exception {
        ContextThemeWrapper contexto = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(contexto);
        FrameLayout padre = new FrameLayout(contexto);

        String[] ficheros = new File("src/main/res/layout").list();
        assertTrue("No hay layouts", ficheros != null && ficheros.length > 0);

        List<String> fallos = new ArrayList<>();
        for (String fichero : ficheros) {
            String nombre = fichero.substring(0, fichero.indexOf('.'));
            try {
                int id = R.layout.class.getField(nombre).getInt(null);
                inflater.inflate(id, padre, false);
            } catch (Exception e) {
                fallos.add(nombre + ": " + e);
            }
        }
        assertTrue(fallos.toString(), fallos.isEmpty());
    }
}
