package es.telnedex.glopdroidcheff;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.ServidorUDP;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started from SplashActivity2 against the POS stand-in (stubs/pos), which runs in
 * this JVM in a class loader of its own (it uses Maven's org.json, the app Android's), with the
 * local RabbitMQ. The test plays the device's part: it starts the services the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArranqueTest {

    private static Class<?> pos;
    private final List<ServiceController<ServidorUDP>> servicios = new ArrayList<>();
    private ActivityController<HorizontalActivity> vista;

    // Error path: with no POS answering, the load ends in the error dialog; Editar parámetros
    // reconnects, Reintentar loads once the POS is up. Runs first: the stand-in is not up yet.
    // Interrupting the load's wait stands for its 30 s without an answer.
    @Test
    public void a_j2SinPOSDialogoDeErrorEditarYReintentar() throws Exception {
        for (int puerto : new int[]{10256, 3002}) {
            esperarPuertoLibre(puerto);
        }
        registrado();
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // Continuar
        iniciarServicios();
        interrumpirCarga();
        AlertDialog error = esperarDialogo(R.string.fallo_conexion);

        pulsar(error, AlertDialog.BUTTON_NEUTRAL); // Editar parámetros
        AlertDialog parametros = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("127.0.0.1", ((EditText) parametros.findViewById(R.id.direccion_ip_et)).getText().toString());
        pulsar(parametros, AlertDialog.BUTTON_POSITIVE); // CONECTAR
        interrumpirCarga();
        error = esperarDialogo(R.string.fallo_conexion);

        arrancarPOS();
        pulsar(error, AlertDialog.BUTTON_POSITIVE); // Reintentar
        assertEquals(HorizontalActivity.class.getName(), esperarActividad(splash).getComponent().getClassName());
        assertTrue(filas("SELECT * FROM TB_ARTICULOS") > 0);
    }

    // A new user registers with 127.0.0.1:3002; the 8 data sets land in the DB and the
    // default view (a3) is opened.
    @Test
    public void j1_registroConIpYPuertoCargaLosDatos() throws Exception {
        arrancarPOS();
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();

        pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // Registrar
        AlertDialog parametros = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) parametros.findViewById(R.id.direccion_ip_et)).setText("127.0.0.1");
        ((EditText) parametros.findViewById(R.id.direccion_puerto_et)).setText("3002");
        pulsar(parametros, AlertDialog.BUTTON_POSITIVE); // Conectar
        iniciarServicios();

        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(app).getString("direccion_ip", ""));
        assertEquals("3002", PreferenceManager.getDefaultSharedPreferences(app).getString("puerto_servicio", ""));
        assertEquals(HorizontalActivity.class.getName(), esperarActividad(splash).getComponent().getClassName());
        for (String tabla : new String[]{"TB_EMPLEADOS", "TB_GRUPOS_COCINA", "TB_SALONES", "TB_MESAS",
                "TB_ZONAS_IMPRESION", "TB_ARTICULOS", "TB_ZONAS_IMPRESION_ARTICULOS"}) {
            assertTrue(tabla, filas("SELECT * FROM " + tabla) > 0);
        }
        assertTrue("zona de reparto", filas("SELECT * FROM TB_SALONES WHERE ZONA IS NOT NULL") > 0);
    }

    // A second start continues with the saved data; the default view opens with the POS's
    // open tickets.
    @Test
    public void j2_segundoInicioContinuarAbreLaVistaConLosTickets() throws Exception {
        abrirVista();
        esperar("los tickets abiertos del TPV", 10000, () -> ticket(1) != null && ticket(2) != null && ticket(3) != null);
        assertEquals(2, ticket(1).getLineas().size());
    }

    // What the POS sends while the view is open shows in it.
    @Test
    public void j3_loQueEnviaElTPVSeVeEnLaVista() throws Exception {
        abrirVista();
        final int nuevo = (int) campoPOS("sigTicket");
        comandoPOS("nuevo 3 100"); // AMQP: cabecera + linea
        esperar("ticket nuevo por AMQP", 10000, () -> ticket(nuevo) != null && ticket(nuevo).getLineas().size() == 1);

        final int xml = (int) campoPOS("sigTicket");
        sinAvisarALasTablets("nuevo 2 201");
        comandoPOS("xml " + xml); // TCP 10301
        esperar("ticket por XML", 10000, () -> ticket(xml) != null);

        comandoPOS("estado 1 1"); // AMQP, from another tablet
        esperar("cambio de estado", 10000, () -> linea(1) != null && linea(1).getEstado() == 1);
        comandoPOS("anular 2");
        esperar("anulación", 10000, () -> linea(2) != null && linea(2).isAnulada());
        comandoPOS("reclamar 4");
        esperar("reclamación", 10000, () -> linea(4) != null && linea(4).getEstado() == -1);
        comandoPOS("cobrar 2");
        esperar("cobro", 10000, () -> ticket(2) == null || ticket(2).isCobrado());
        comandoPOS("traspasar 1 4");
        esperar("traspaso", 10000, () -> ticket(1) != null && ticket(1).getMesa() == 4);
        comandoPOS("aviso 3");
        esperar("aviso de reparto", 10000, () -> mensajeDialogo().startsWith("Se han recibido cambios del ticket"));

        // A header that carries its lines, as the HTTP tickets do, stores them too.
        final int cabecera = (int) campoPOS("sigTicket");
        sinAvisarALasTablets("nuevo 5 100");
        Object t = ((Map<?, ?>) campoPOS("tickets")).get(cabecera);
        Field lineas = t.getClass().getDeclaredField("lineas");
        lineas.setAccessible(true);
        Method ticketJson = pos.getDeclaredMethod("ticketJson", t.getClass(), List.class);
        ticketJson.setAccessible(true);
        Object mensaje = pos.getClassLoader().loadClass("org.json.JSONObject").getConstructor(String.class)
                .newInstance("{\"accion\":\"cambio_estado\",\"cabecera\":[" + ticketJson.invoke(null, t, lineas.get(t)) + "]}");
        Method publicar = pos.getDeclaredMethod("publicar", mensaje.getClass());
        publicar.setAccessible(true);
        publicar.invoke(null, mensaje);
        final Object linea = ((List<?>) lineas.get(t)).get(0);
        Field id = linea.getClass().getDeclaredField("id");
        id.setAccessible(true);
        final int idLinea = id.getInt(linea);
        esperar("líneas de la cabecera", 10000, () -> BaseDatos.getInstance(RuntimeEnvironment.getApplication()).existeLinea(idLinea));
    }

    // Menu > Actualizar fetches the POS's tickets again (a ticket the POS never pushed shows).
    @Test
    public void j4_actualizarTraeLosTicketsDelTPV() throws Exception {
        HorizontalActivity vista = abrirVista();
        final int id = (int) campoPOS("sigTicket");
        sinAvisarALasTablets("nuevo 6 300");
        assertTrue(ticket(id) == null);

        vista.findViewById(R.id.BOTON_CONFIG).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.OPCION_ACTUALIZAR));
        esperar("ticket tras Actualizar", 10000, () -> ticket(id) != null && ticket(id).getLineas().size() == 1);
    }

    /**
     * The POS program may be down, but its broker is up: the broker holds the exchanges the POS
     * declares (as the stand-in declares them) before the app binds its queue to "Tablets".
     */
    @BeforeClass
    public static void exchangesDelTPV() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://Glop:PASSWORD_PLACEHOLDER@127.0.0.1:5672");
        try (Connection conexion = factory.newConnection()) {
            Channel canal = conexion.createChannel();
            canal.exchangeDeclare("ServicioGestores", "direct", true);
            canal.exchangeDeclare("Tablets", "fanout", true);
        }
    }

    /** The device plays the app's sounds (Robolectric's MediaPlayer only opens what it is told of). */
    @Before
    public void sonidos() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void cerrar() {
        if (vista != null) {
            vista.pause().stop().destroy();
        }
        for (ServiceController<ServidorUDP> s : servicios) {
            s.destroy();
        }
    }

    // ---------------------------------------------------------------- the device's part

    private static void registrado() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("Registrado", true).putString("direccion_ip", "127.0.0.1").putString("puerto_servicio", "3002").commit();
    }

    /** Second start: Continuar, the load, and the default view with its tickets. */
    private HorizontalActivity abrirVista() throws Exception {
        arrancarPOS();
        registrado();
        SplashActivity2 splash = Robolectric.buildActivity(SplashActivity2.class).setup().get();
        pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // Continuar
        iniciarServicios();
        Intent intent = esperarActividad(splash);
        assertEquals(HorizontalActivity.class.getName(), intent.getComponent().getClassName());
        vista = Robolectric.buildActivity(HorizontalActivity.class, intent).setup();
        esperar("tickets de la vista", 10000, () -> !HorizontalActivity.actualizando && ticket(1) != null);
        return vista.get();
    }

    private static Ticket ticket(int id) {
        for (Ticket t : new ArrayList<>(HorizontalActivity.tickets)) {
            if (t.getId() == id) {
                return t;
            }
        }
        return null;
    }

    private static Linea linea(int id) {
        for (Ticket t : new ArrayList<>(HorizontalActivity.tickets)) {
            for (Linea l : new ArrayList<>(t.getLineas())) {
                if (l.getId() == id) {
                    return l;
                }
            }
        }
        return null;
    }

    /** Ends the running load's wait for an answer (what its 30 s timeout does). */
    private static void interrumpirCarga() throws InterruptedException {
        esperar("carga en curso", 5000, () -> {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement f : e.getValue()) {
                    if (f.getClassName().endsWith("$cargardatos") && f.getMethodName().equals("doInBackground")) {
                        e.getKey().interrupt();
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private static AlertDialog esperarDialogo(int mensaje) throws InterruptedException {
        final String texto = RuntimeEnvironment.getApplication().getString(mensaje);
        esperar("diálogo", 10000, () -> mensajeDialogo().equals(texto));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String mensajeDialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.TextView mensaje = d == null || !d.isShowing() ? null : (android.widget.TextView) d.findViewById(R.id.message);
        return mensaje == null ? "" : mensaje.getText().toString();
    }

    private void iniciarServicios() {
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ServidorUDP.class.getName())) {
                for (ServiceController<ServidorUDP> s : servicios) {
                    s.destroy();
                }
                servicios.clear();
                servicios.add(Robolectric.buildService(ServidorUDP.class, i).create().startCommand(0, 1));
            }
        }
    }

    private static void pulsar(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void esperar(String que, long ms, BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > fin) {
                fail("sin " + que);
            }
            Thread.sleep(50);
        }
    }

    /** The next activity the app starts (the permission requests aside). */
    private static Intent esperarActividad(android.app.Activity a) throws InterruptedException {
        final Intent[] siguiente = new Intent[1];
        esperar("vista", 15000, () -> {
            while ((siguiente[0] = shadowOf(a).getNextStartedActivity()) != null) {
                if (siguiente[0].getComponent() != null) {
                    return true;
                }
            }
            return false;
        });
        return siguiente[0];
    }

    private static int filas(String sql) {
        try (Cursor c = BaseDatos.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    // ---------------------------------------------------------------- the POS stand-in

    private static void arrancarPOS() throws Exception {
        if (pos != null) {
            return;
        }
        for (int puerto : new int[]{10256, 3002}) {
            esperarPuertoLibre(puerto);
        }
        List<URL> urls = new ArrayList<>();
        for (String p : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            urls.add(new File(p).toURI().toURL());
        }
        pos = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()).loadClass("pos.ServidorPOS");
        pos.getMethod("iniciar", String.class).invoke(null, "stubs/pos/datos.json");
    }

    private static Object campoPOS(String nombre) throws Exception {
        Field f = pos.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A command whose AMQP push the tablets do not get (the POS's channel is set aside meanwhile). */
    private static void sinAvisarALasTablets(String linea) throws Exception {
        Field canal = pos.getDeclaredField("canal");
        canal.setAccessible(true);
        Object guardado = canal.get(null);
        canal.set(null, null);
        try {
            comandoPOS(linea);
        } finally {
            canal.set(null, guardado);
        }
    }

    /** A waiter's command at the POS (see the stand-in's "ayuda"). */
    private static void comandoPOS(String linea) throws Exception {
        Method m = pos.getDeclaredMethod("comando", String[].class);
        m.setAccessible(true);
        m.invoke(null, (Object) linea.split(" "));
    }

    /** Another run (the live start command) may hold the port for a while: wait, never kill. */
    private static void esperarPuertoLibre(int puerto) throws InterruptedException {
        for (int i = 0; i < 120; i++) {
            try (ServerSocket s = new ServerSocket(puerto)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(1000);
            }
        }
        fail("puerto " + puerto + " ocupado");
    }
}
