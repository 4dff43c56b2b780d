/*
 * Turns on activar_logs and leaves an old log file in GestorComandas on the emulated external
 * storage. It then creates the splash activity and checks that the old file is gone and that
 * today's file mentions CARACTERISTICAS.
 */
package es.telnedex.glopdroidcheff;

import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    // Con activar_logs, el arranque borra los registros de hace 10 días o más y escribe en el
    // de hoy.
    @Test
    public void elArranquePodaLosRegistrosViejosYEscribeElDeHoy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("activar_logs", true).commit();
        File carpeta = new File(Environment.getExternalStorageDirectory(), "GestorComandas");
        carpeta.mkdirs();
        // Named with the same dd-MM-yyyy pattern as today's file; a 2020 date is far more than 10
        // days back.
        File viejo = new File(carpeta, "logsGestor 01-01-2020.txt");
        viejo.createNewFile();

        // Only onCreate runs, so both the pruning and the new log entry must happen within it.
        Robolectric.buildActivity(SplashActivity2.class).create();

        assertFalse(viejo.exists());
        File hoy = new File(carpeta, "logsGestor " + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".txt");
        assertTrue(new String(Files.readAllBytes(hoy.toPath())).contains("CARACTERISTICAS"));
    }
}
