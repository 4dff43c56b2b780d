/*
 * Runs CargarListViewCuadricula over a bare activity, with AsyncTask work held in a paused
 * executor. It steps exactly one queued task, drains the main looper and checks that
 * GruposCocinaActivity was asked to start.
 */
package es.telnedex.glopdroidcheff.asincronas;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import es.telnedex.glopdroidcheff.GruposCocinaActivity;
import es.telnedex.glopdroidcheff.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CargarListViewCuadriculaTest {

    // El modo de vista a1 abre la vista en columnas por grupo de cocina.
    @Test
    public void modoA1AbreGruposCocinaActivity() {
        PausedExecutorService ejecutor = new PausedExecutorService();
        // From here on, background work waits in this executor until runNext is called.
        ShadowPausedAsyncTask.overrideExecutor(ejecutor);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.ctx = activity;

        new CargarListViewCuadricula(activity).execute();
        // Sólo esta tarea; la petición de tickets que encola queda sin ejecutar.
        ejecutor.runNext();
        // Idling runs what the task posted back to the main thread, including its start of the
        // next activity.
        shadowOf(Looper.getMainLooper()).idle();

        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(GruposCocinaActivity.class.getName(), siguiente.getComponent().getClassName());
    }
}
