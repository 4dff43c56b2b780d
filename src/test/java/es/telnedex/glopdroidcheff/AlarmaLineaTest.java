package es.telnedex.glopdroidcheff;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerArticulosTPV;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerEmpleados;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerGruposCocina;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerMesas;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerSalones;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.MQTTActivity;
import es.telnedex.glopdroidcheff.clases.Sonidos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmaLineaTest {

    // La alarma de una línea atrasada llega al ReceptorAlarma de la vista abierta, que guarda
    // el sonido y el color del primer umbral de la línea que no muestra.
    @Test
    public void alarmaDeLineaAtrasadaLlegaALaVista() {
        Context ctx = RuntimeEnvironment.getApplication();
        Utils.ctx = ctx;
        new Sonidos(ctx);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("activar_alarmas", true)
                .putInt("primer_tiempo_ticket", 1).commit();
        // Sólo la línea, sin su ticket.
        BaseDatos.getInstance(ctx).getWritableDatabase().execSQL("PRAGMA foreign_keys = OFF");
        new XMLPullParserHandlerEmpleados(ctx).parse(new ByteArrayInputStream("<B4><E IE=\"5\" D=\"ANA\"/></B4>".getBytes()));
        new XMLPullParserHandlerGruposCocina(ctx).parse(new ByteArrayInputStream("<B11><G IG=\"3\" D=\"PRIMEROS\" O=\"2\"/></B11>".getBytes()));
        new XMLPullParserHandlerArticulosTPV(ctx).parse(new ByteArrayInputStream("<B2><A IA=\"100\" D=\"CAFE SOLO\" IG=\"3\"/></B2>".getBytes()));
        ActivityController<LineasActivity> vista = Robolectric.buildActivity(LineasActivity.class).setup();

        Linea lin = new Linea(41);
        lin.setIdArticulo(100);
        lin.setIdGrupoCocina(ctx, 3);
        lin.setIdEmpleado(ctx, 5);
        lin.setCantidad(1.0);
        lin.setEstado(0);
        lin.setBase(SystemClock.elapsedRealtime() - 59000);
        lin.addToDb2(ctx);
        Alarmas.addAlarm(ctx, lin);
        Robolectric.buildIntentService(Alarmas.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().handleIntent();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        alarmas.fireAlarm(alarmas.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        Linea sonada = Controlador.getLinea(ctx, 41);
        assertEquals(2, sonada.getHaSonado());
        assertEquals(Color.parseColor(ctx.getString(R.string.color_defecto_ticket_segundo)), sonada.getColorTicket());
        // The receiver asks for the second threshold, which a new instance of the service sets.
        // Closing the view stops the alarms through yet another instance, which cancels it too.
        Robolectric.buildIntentService(Alarmas.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().handleIntent();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The view's receivers stay in the process-wide LocalBroadcastManager until it is destroyed.
        vista.pause().stop().destroy();
        Robolectric.buildIntentService(Alarmas.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().handleIntent();
        assertEquals(0, alarmas.getScheduledAlarms().size());
    }

    // Comida rápida: el ticket que llega por XML arranca su alarma en Alarmas; al vencer, sus
    // líneas quedan servidas (estado 3) y el TPV recibe el cambio_estado con estado 3.
    @Test
    public void fastFoodSirveElTicketAlVencer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity2.class).create();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("activar_alarmas", true)
                .putBoolean("fastfood", true).putString("direccion_ip", "127.0.0.1").commit();
        ArranqueTest.exchangesDelTPV();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://Glop:PASSWORD_PLACEHOLDER@127.0.0.1:5672");
        try (Connection conexion = factory.newConnection()) {
            Channel canal = conexion.createChannel();
            String cola = canal.queueDeclare().getQueue();
            canal.queueBind(cola, "ServicioGestores", "Servidor");
            if (SplashActivity2.rabbitMQ == null || !MQTTActivity.publishThread.isAlive()) {
                MQTTActivity.intentos = 0;
                SplashActivity2.rabbitMQ = new MQTTActivity(ctx);
            }
            new XMLPullParserHandlerEmpleados(ctx).parse(new ByteArrayInputStream("<B4><E IE=\"5\" D=\"ANA\"/></B4>".getBytes()));
            new XMLPullParserHandlerGruposCocina(ctx).parse(new ByteArrayInputStream("<B11><G IG=\"3\" D=\"PRIMEROS\" O=\"2\"/></B11>".getBytes()));
            new XMLPullParserHandlerSalones(ctx).parse(new ByteArrayInputStream("<B8><S SS=\"4\" D=\"TERRAZA\"/></B8>".getBytes()));
            new XMLPullParserHandlerMesas(ctx).parse(new ByteArrayInputStream("<B14><M IM=\"12\" SS=\"4\" N=\"12\"/></B14>".getBytes()));
            new XMLPullParserHandlerArticulosTPV(ctx).parse(new ByteArrayInputStream("<B2><A IA=\"100\" D=\"CAFE SOLO\" IG=\"3\"/></B2>".getBytes()));
            long ahora = System.currentTimeMillis();
            StringBuilder xml = new StringBuilder("<TIS><C><T IT=\"7\" CO=\"2\" IM=\"12\" SS=\"4\" ND=\"-1\" CD=\"\" FR=\"\" II=\"\" NT=\"\" RE=\"0\""
                    + " SZ=\"\" AL=\"\" CC=\"5\" HORA_LLEGADA=\"" + ahora + "\"/></C>");
            for (int id = 71; id <= 72; id++) {
                xml.append("<AI><TL IL=\"").append(id).append("\" IA=\"100\" IE=\"5\" IG=\"3\" U=\"1\" DC=\"CAFE SOLO\" E=\"0\" TIEMPO_LLEGADA=\"")
                        .append(ahora).append("\"/></AI>");
            }
            Controlador.LeerTicket(xml.append("</TIS>").toString(), false);

            Robolectric.buildIntentService(Alarmas.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                    .create().handleIntent();
            ShadowAlarmManager alarmas = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
            alarmas.fireAlarm(alarmas.getScheduledAlarms().get(0));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(3, Controlador.getLinea(ctx, 71).getEstado());
            assertEquals(3, Controlador.getLinea(ctx, 72).getEstado());
            GetResponse publicado = null;
            for (int i = 0; i < 100 && publicado == null; i++) {
                publicado = canal.basicGet(cola, true);
                Thread.sleep(100);
            }
            assertEquals("{\"id_linea\":\"71,72\",\"impresion\":0,\"estado\":\"3\",\"accion\":\"cambio_estado\"}",
                    publicado == null ? null : new String(publicado.getBody()));
        }
    }
}
