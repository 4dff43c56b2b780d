package es.telnedex.glopdroidcheff.clases;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.Date;

import es.telnedex.glopdroidcheff.MainActivityTest;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerArticulosTPV;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerGruposCocina;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    // Menú > Líneas servidas de la vista en cascada: una línea servida sin camarero se carga
    // con las demás.
    @Test
    public void lineasServidasSinCamareroSeCargan() throws Exception {
        MainActivityTest.baseDeDatosNueva();
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity2.class).create();
        new XMLPullParserHandlerGruposCocina(ctx).parse(new ByteArrayInputStream("<B11><G IG=\"3\" D=\"POSTRES\" O=\"2\"/></B11>".getBytes()));
        new XMLPullParserHandlerArticulosTPV(ctx).parse(new ByteArrayInputStream("<B2><A IA=\"100\" D=\"FLAN\" IG=\"3\"/></B2>".getBytes()));
        Ticket t = new Ticket();
        t.setId(5);
        t.setNombre("");
        t.addToDb(ctx);
        Linea l = new Linea(51);
        l.setId_ticket(5);
        l.setId_lin_ticket(51);
        l.setIdArticulo(100);
        l.setIdGrupoCocina(ctx, 3);
        l.setCantidad(1.0);
        l.setEstado(3);
        l.setHoraLlegadaDate(new Date());
        l.addToDb2(ctx);
        DataBaseHelper db = new DataBaseHelper(ctx);
        // The filter below matches this with SERVIDO=? and "true".
        db.setTicketServido(5, true);

        // The first selection and its arguments go with SERVIDO; the second goes with ESTADO,
        // matching the state 3 set on the line. The four trailing arguments are null.
        db.cargarTicketsLineas("SERVIDO=?", new String[]{"true"}, "ESTADO=?", new String[]{"3"}, null, null, null, null);

        assertEquals(1, db.getLineas().size());
        assertEquals(51, db.getLineas().get(0).getId());
    }
}
