/*
 * Builds kitchen group 3 and article 100 through the XML parsers and opens HorizontalActivity with
 * the static actualizando flag raised. It then stores three tickets, each with a 1-unit and a
 * 2-unit line, in the database and in the static HorizontalActivity.tickets list the view reads.
 * One ANULAR broadcast goes through LocalBroadcastManager, the main looper is drained, and the two
 * cancelled rows are read back from TB_TICKETS_LIN. Both static fields are shared with every other
 * test in the JVM, so the finally block empties the list and puts the flag back.
 */
package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerArticulosTPV;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerGruposCocina;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HorizontalActivityTest {

    // Con tres tickets en la vista, una anulación del TPV (ANULAR, como la manda ServidorUDP)
    // llega una vez a la base de datos: la línea de 1 unidad queda con 0 y ANULADA, y la de 2
    // unidades, anulada en parte, sigue activa con la unidad que queda.
    @Test
    public void anulacionLlegaUnaVezConVariosTickets() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Only create() is driven, so the splash runs onCreate and is never started or resumed.
        Robolectric.buildActivity(SplashActivity2.class).create();
        new XMLPullParserHandlerGruposCocina(ctx).parse(new ByteArrayInputStream("<B11><G IG=\"3\" D=\"PESCADOS\" O=\"2\"/></B11>".getBytes()));
        new XMLPullParserHandlerArticulosTPV(ctx).parse(new ByteArrayInputStream("<B2><A IA=\"100\" D=\"MERLUZA\" IG=\"3\"/></B2>".getBytes()));
        // The view lists the test's tickets: it asks the POS for none while a fetch is "running".
        boolean actualizando = HorizontalActivity.actualizando;
        // The old value is kept in actualizando and restored in the finally block, because the
        // field is static and outlives this test.
        HorizontalActivity.actualizando = true;
        ActivityController<HorizontalActivity> vista = Robolectric.buildActivity(HorizontalActivity.class).setup();
        try {
            for (int id = 1; id <= 3; id++) {
                Ticket t = new Ticket();
                t.setId(id);
                t.setNombre("");
                t.addToDb(ctx);
                for (int unidades = 1; unidades <= 2; unidades++) {
                    // Line ids are ticket id * 10 + units: ticket 1 gets 11 (1 unit) and 12 (2
                    // units), and ticket 3 gets 31 and 32. The ids cancelled below therefore both
                    // belong to ticket 1.
                    Linea l = new Linea(id * 10 + unidades);
                    l.setId_ticket(id);
                    l.setId_lin_ticket(l.getId());
                    l.setIdArticulo(100);
                    l.setIdGrupoCocina(ctx, 3);
                    l.setCantidad((double) unidades);
                    l.setHoraLlegadaDate(new Date());
                    l.addToDb2(ctx);
                    t.addLinea(l);
                }
                // Each ticket is bound to the open view before it joins the shared list.
                t.setAdapter(ctx, new DataBaseHelper(ctx), vista.get());
                HorizontalActivity.tickets.add(t);
            }

            // ID_LINEAS and UNIDADES are parallel lists: "11" pairs with "1", and "12" with "1".
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ENVIAR").putExtra("ACCION", "ANULAR")
                    .putStringArrayListExtra("ID_LINEAS", new ArrayList<>(Arrays.asList("11", "12")))
                    .putStringArrayListExtra("UNIDADES", new ArrayList<>(Arrays.asList("1", "1"))));
            // LocalBroadcastManager delivers through a main-thread handler, so no receiver sees
            // the broadcast until the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("0.0 true", linea(11));
            assertEquals("1.0 false", linea(12));
        } finally {
            vista.pause().stop().destroy();
            HorizontalActivity.tickets.clear();
            HorizontalActivity.actualizando = actualizando;
        }
    }

    /**
     * Returns the row's UNIDADES and ANULADA joined by a space, such as "0.0 true", with the
     * double printed to one decimal. The row must exist, since the result of moveToFirst is not
     * looked at.
     */
    private static String linea(int id) {
        try (Cursor c = BaseDatos.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT UNIDADES, ANULADA FROM TB_TICKETS_LIN WHERE ID = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return c.getDouble(0) + " " + c.getString(1);
        }
    }
}
