package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import es.telnedex.glopdroidcheff.adapters.ListAdapterLineas;
import es.telnedex.glopdroidcheff.adapters.ListAdapterLineasColumnas;
import es.telnedex.glopdroidcheff.adapters.ListAdapterLineasGrid;
import es.telnedex.glopdroidcheff.adapters.ListAdapterLineasTabla;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.MQTTActivity;
import es.telnedex.glopdroidcheff.clases.Ticket;

import static org.junit.Assert.assertEquals;

/**
 * Un deslizamiento a la derecha en cada vista debe llegar al TPV: cambio_estado publicado en el
 * exchange ServicioGestores con clave Servidor (lo vemos con una cola propia en el RabbitMQ local).
 */
@RunWith(RobolectricTestRunner.class)
public class CambioEstadoTest {

    private Context ctx;
    private Connection conexion;
    private Channel canal;
    private String cola;
    private DataBaseHelper db;
    private ArrayList<Linea> lineas = new ArrayList<>();

    @Before
    public void preparar() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Utils.ctx = ctx;
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("direccion_ip", "127.0.0.1").commit();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://Glop:PASSWORD_PLACEHOLDER@127.0.0.1:5672");
        conexion = factory.newConnection();
        canal = conexion.createChannel();
        canal.exchangeDeclare("ServicioGestores", "direct", true);
        canal.exchangeDeclare("Tablets", "fanout", true);
        cola = canal.queueDeclare().getQueue();
        canal.queueBind(cola, "ServicioGestores", "Servidor");
        // A client left by an earlier test may have given up publishing (5 failures): start anew.
        if (SplashActivity2.rabbitMQ == null || !MQTTActivity.publishThread.isAlive()) {
            MQTTActivity.intentos = 0;
            SplashActivity2.rabbitMQ = new MQTTActivity(ctx);
        }
        db = new DataBaseHelper(ctx);
    }

    @After
    public void cerrar() throws Exception {
        conexion.close();
    }

    private Linea linea(int id) {
        Linea l = new Linea(id);
        l.setEstado(0);
        l.setId_lin_ticket(id);
        lineas.add(l);
        return l;
    }

    private String publicado() throws Exception {
        for (int i = 0; i < 100; i++) {
            GetResponse r = canal.basicGet(cola, true);
            if (r != null)
                return new String(r.getBody());
            Thread.sleep(100);
        }
        return null;
    }

    private static String cambio(int id) {
        return "{\"id_linea\":\"" + id + "\",\"impresion\":0,\"estado\":\"1\",\"accion\":\"cambio_estado\"}";
    }

    // Vista horizontal, línea de una tarjeta de ticket.
    @Test
    public void horizontalPublicaCambioEstado() throws Exception {
        Linea l = linea(990005);
        new ListAdapterLineasGrid(ctx, new Ticket(), lineas, db, Robolectric.buildActivity(HorizontalActivity.class).get()).new right(l).call();
        assertEquals(cambio(990005), publicado());
    }

    // Vista en cascada (tabla).
    @Test
    public void tablaPublicaCambioEstado() throws Exception {
        Linea l = linea(990006);
        new ListAdapterLineasTabla(ctx, lineas, db, null).new right(l).call();
        assertEquals(cambio(990006), publicado());
    }

    // Vista de líneas.
    @Test
    public void lineasPublicaCambioEstado() throws Exception {
        Linea l = linea(990007);
        new ListAdapterLineas(ctx, lineas, null, null, db).new right(l).call();
        assertEquals(cambio(990007), publicado());
    }

    // En la fila, llevar el dedo más de 200 px a la derecha cambia el estado, también desde
    // el centro de la fila.
    @Test
    public void lineasDeslizarALaDerechaDesdeElCentro() throws Exception {
        linea(990009);
        View fila = new ListAdapterLineas(ctx, lineas, null, null, db).getView(0, null, new ListView(ctx));
        fila.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        fila.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 550, 10, 0));
        assertEquals(cambio(990009), publicado());
    }

    // Vista en columnas por grupo de cocina.
    @Test
    public void columnasPublicaCambioEstado() throws Exception {
        Linea l = linea(990008);
        new ListAdapterLineasColumnas(ctx, lineas, db).new right(l).call();
        assertEquals(cambio(990008), publicado());
    }
}
