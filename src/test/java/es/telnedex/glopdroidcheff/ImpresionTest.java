package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import es.telnedex.glopdroidcheff.adapters.ListAdapterLineasTabla;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.MQTTActivity;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImpresionTest {

    /**
     * Accepts one connection, reads one line with a 10-second read timeout and closes the socket,
     * so each order must come on its own connection and end with a newline.
     */
    private static String orden(ServerSocket tpv) throws Exception {
        try (Socket s = tpv.accept()) {
            s.setSoTimeout(10000);
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    // Con impresión directa, pasar una línea al estado de impresión manda la orden 45 con
    // esa línea; sin ella, el botón imprimir manda la orden 16 con el estado configurado.
    @Test
    public void impresionDirectaYBotonImprimirMandanSusOrdenes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Utils.ctx = ctx;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit() writes at once; impresion_estado "1" is the "estado":1 expected in both orders.
        sp.edit().putString("direccion_ip", "127.0.0.1").putBoolean("activar_impresion", true)
                .putBoolean("impresion_directa", true).putString("impresion_estado", "1").commit();
        ArranqueTest.exchangesDelTPV();
        if (SplashActivity2.rabbitMQ == null)
            SplashActivity2.rabbitMQ = new MQTTActivity(ctx);
        ServerSocket tpv = null;
        // El puerto del TPV puede estar ocupado un rato por otra ejecución: se espera.
        for (int i = 0; tpv == null; i++) {
            try {
                // Up to 121 tries, one second apart, about two minutes in all; the last
                // BindException is rethrown.
                tpv = new ServerSocket(10256, 50, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                if (i == 120) throw e;
                Thread.sleep(1000);
            }
        }
        try {
            ArrayList<Linea> lineas = new ArrayList<>();
            // Id 990010 is the value the first order must carry in "lineas".
            Linea l = new Linea(990010);
            lineas.add(l);
            // right is an inner class of the adapter, so it is built from an adapter instance, and
            // call() runs on the test thread.
            new ListAdapterLineasTabla(ctx, lineas, new DataBaseHelper(ctx), null).new right(l).call();
            assertEquals("{\"orden\":45,\"lineas\":\"990010\",\"estado\":1}", orden(tpv));

            sp.edit().putBoolean("impresion_directa", false).commit();
            ActivityController<LineasActivity> vista = Robolectric.buildActivity(LineasActivity.class).setup();
            vista.get().findViewById(R.id.BOTON_IMPRIMIR).performClick();
            assertEquals("{\"orden\":16,\"estado\":1}", orden(tpv));
            // The view's receivers stay in the process-wide LocalBroadcastManager until it is destroyed.
            vista.pause().stop().destroy();
        } finally {
            // Closing frees the port for later runs, also when an assertion fails.
            tpv.close();
        }
    }
}
