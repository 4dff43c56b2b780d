package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerMesas;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerSalones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GruposCocinaActivityTest {

    // Recién instalada, con las columnas sin grupo de cocina elegido, un traspaso de mesa
    // (TRASPASO, como lo manda ServidorUDP) muestra el aviso con las dos mesas.
    @Test
    public void traspasoConColumnasSinGrupoMuestraElAviso() throws Exception {
        MainActivityTest.baseDeDatosNueva();
        Context ctx = RuntimeEnvironment.getApplication();
        new XMLPullParserHandlerSalones(ctx).parse(new ByteArrayInputStream("<B8><S SS=\"4\" D=\"TERRAZA\"/></B8>".getBytes()));
        new XMLPullParserHandlerMesas(ctx).parse(new ByteArrayInputStream("<B14><M IM=\"11\" SS=\"4\" N=\"3\"/><M IM=\"12\" SS=\"4\" N=\"12\"/></B14>".getBytes()));
        FragmentGrupoCocina[] columnas = GruposCocinaActivity.fragment.clone();
        Arrays.fill(GruposCocinaActivity.fragment, null);
        // Spinners report a selection on layout, as on a device, not on every setSelection: the
        // view puts a repeated placeholder back with setSelection(0).
        String seleccion = System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ActivityController<GruposCocinaActivity> vista = Robolectric.buildActivity(GruposCocinaActivity.class).setup();
        try {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ENVIAR").putExtra("ACCION", "TRASPASO")
                    .putExtra("TICKET_ORIGEN", 1).putExtra("TICKET_DESTINO", 2)
                    .putExtra("MESA", 12).putExtra("SALON", 4).putExtra("MESAORIGEN", 11));
            shadowOf(Looper.getMainLooper()).idle();

            TextView mensaje = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.message);
            assertEquals("Se ha traspasado la mesa 3 a la mesa 12", mensaje.getText().toString());
        } finally {
            vista.pause().stop().destroy();
            System.arraycopy(columnas, 0, GruposCocinaActivity.fragment, 0, columnas.length);
            if (seleccion == null) System.clearProperty("robolectric.useRealSpinnerSelection");
            else System.setProperty("robolectric.useRealSpinnerSelection", seleccion);
        }
    }
}
