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

import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerArticulosTPV;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerEmpleados;
import es.telnedex.glopdroidcheff.XMLParsers.XMLPullParserHandlerGruposCocina;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Sonidos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmaLineaTest {

    // J11: la alarma de una línea atrasada llega al ReceptorAlarma de la vista abierta, que guarda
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
        // The view's receivers stay in the process-wide LocalBroadcastManager until it is destroyed.
        vista.pause().stop().destroy();
    }
}
