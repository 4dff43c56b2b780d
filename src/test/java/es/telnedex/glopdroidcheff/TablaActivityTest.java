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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerArticulosTPV;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerGruposCocina;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TablaActivityTest {

    // Con una línea del ticket en la tabla, un ADD del TPV que la repite sin cambios seguida de
    // otra línea nueva del mismo ticket añade la nueva.
    @Test
    public void lineaNuevaTrasUnaYaMostradaSeAnade() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityController<TablaActivity> vista = abrirTabla(ctx);
        try {
            mostrarLinea(ctx, 3.0);

            enviarAdd(new ArrayList<>(Arrays.asList(linea(ctx, 11, 3.0), linea(ctx, 12, 1.0))), new ArrayList<>());

            ArrayList<Integer> ids = new ArrayList<>();
            for (Linea l : TablaActivity.lineas) ids.add(l.getId());
            assertEquals(Arrays.asList(11, 12), ids);
        } finally {
            vista.pause().stop().destroy();
        }
    }

    // Una anulación parcial del TPV (ANULAR, como la manda ServidorUDP) de una línea pendiente de
    // 3 unidades la deja con las 2 que quedan, en la tabla y en la base de datos. Cerrada la
    // tabla, otra anulación ya no pasa por ella.
    @Test
    public void anulacionParcialDejaLasUnidadesQueQuedan() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityController<TablaActivity> vista = abrirTabla(ctx);
        try {
            mostrarLinea(ctx, 3.0);

            anular();

            Double enTabla = null;
            for (Linea l : TablaActivity.lineas) if (l.getId() == 11) enTabla = l.getCantidad();
            assertEquals(Double.valueOf(2.0), enTabla);
            assertEquals(2.0, unidades(ctx), 0);
        } finally {
            vista.pause().stop().destroy();
        }
        anular();
        assertEquals(2.0, unidades(ctx), 0);
    }

    private static void anular() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("ENVIAR").putExtra("ACCION", "ANULAR")
                .putStringArrayListExtra("ID_LINEAS", new ArrayList<>(Collections.singletonList("11")))
                .putStringArrayListExtra("UNIDADES", new ArrayList<>(Collections.singletonList("1"))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double unidades(Context ctx) {
        try (Cursor c = BaseDatos.getInstance(ctx).getReadableDatabase()
                .rawQuery("SELECT UNIDADES FROM TB_TICKETS_LIN WHERE ID = ?", new String[]{"11"})) {
            c.moveToFirst();
            return c.getDouble(0);
        }
    }

    /** A new database with the master data, and the table view open with no ticket fetched. */
    private static ActivityController<TablaActivity> abrirTabla(Context ctx) throws Exception {
        MainActivityTest.baseDeDatosNueva();
        Robolectric.buildActivity(SplashActivity2.class).create();
        new XMLPullParserHandlerGruposCocina(ctx).parse(new ByteArrayInputStream("<B11><G IG=\"3\" D=\"PESCADOS\" O=\"2\"/></B11>".getBytes()));
        new XMLPullParserHandlerArticulosTPV(ctx).parse(new ByteArrayInputStream("<B2><A IA=\"100\" D=\"MERLUZA\" IG=\"3\"/></B2>".getBytes()));
        // The ticket fetch that onCreate starts is left queued, so the view shows only the test's lines.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        return Robolectric.buildActivity(TablaActivity.class).setup();
    }

    /** Ticket 1 with line 11 stored and shown, as the first page of tickets brings it. */
    private static void mostrarLinea(Context ctx, double unidades) {
        Ticket t = new Ticket();
        t.setId(1);
        t.setNombre("");
        t.addToDb(ctx);
        Linea l = linea(ctx, 11, unidades);
        l.addToDb2(ctx);
        enviarAdd(new ArrayList<>(Collections.singletonList(l)), new ArrayList<>(Collections.singletonList(t)));
    }

    private static Linea linea(Context ctx, int id, double unidades) {
        Linea l = new Linea(id);
        l.setId_ticket(1);
        l.setId_lin_ticket(id);
        l.setIdArticulo(100);
        l.setName("MERLUZA");
        l.setIdGrupoCocina(ctx, 3);
        l.setCantidad(unidades);
        return l;
    }

    private static void enviarAdd(ArrayList<Linea> lineas, ArrayList<Ticket> tickets) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("ENVIAR")
                .putExtra("ACCION", "ADD").putExtra("LINEAS", lineas).putExtra("TICKETS", tickets));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
