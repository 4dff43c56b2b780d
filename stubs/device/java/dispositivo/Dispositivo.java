// Stands in for the Android device (the app's host). Under Robolectric (SDK 35, the project's resources)
// it does the device's part and no more: launches the activity the manifest marks MAIN/LAUNCHER, keeps the
// main looper running in real time, creates and starts the services the app starts (and stops them),
// starts the activities the app starts and follows finish(), fires AlarmManager alarms when due, and turns
// the lines typed on standard input into touches and keys (see Pantalla) and its wifi off and on.
// Like a device it keeps the app's storage between runs (in target/dispositivo; delete it for a new device),
// grants the manifest's normal permissions at install, answers the permission dialog with "allow", plays
// the app's sounds (silently), and runs the app's process in a JVM of its own, started again when the app
// exits with an alarm set to reopen it. Start: mvn -q test-compile exec:java@dispositivo
package dispositivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import dalvik.system.CloseGuard;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Dispositivo {

    private static final String TAG = "Dispositivo";
    /** An activity an alarm starts after the app's process ended: trigger time, class, action. */
    private static final Path ARRANQUE = Paths.get("target", "dispositivo", "arranque").toAbsolutePath();
    private static volatile boolean apagado;
    /** The platform's runtime ("dangerous") permissions: these wait for the permission dialog. */
    private static final List<String> PELIGROSOS = Arrays.asList(
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE",
            "android.permission.CALL_PHONE", "android.permission.SEND_SMS");

    private final Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> servicios = new LinkedHashMap<>();
    private final Map<String, Integer> ultimoInicio = new HashMap<>();
    private final LinkedBlockingQueue<String> entrada = new LinkedBlockingQueue<>();
    private int inicios;
    private int toasts;
    private long reloj;
    private Application app;
    private Pantalla pantalla;
    private List<String> mostrada;

    /**
     * The device runs the app's process in a JVM of its own ("proceso"). When the app's process ends
     * (System.exit) with an alarm pending that starts one of its activities, the device starts a new
     * process for it, as Android does; otherwise the run ends with the process.
     */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("proceso")) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
            // A spinner tells its listener only when its selection changes, as on a device.
            System.setProperty("robolectric.useRealSpinnerSelection", "true");
            Result r = JUnitCore.runClasses(Dispositivo.class);
            for (Failure f : r.getFailures()) {
                System.err.println(f.getTrace());
            }
            System.exit(r.wasSuccessful() ? 0 : 1);
        }
        StringBuilder cp = new StringBuilder();
        for (java.net.URL u : ((java.net.URLClassLoader) Dispositivo.class.getClassLoader()).getURLs()) {
            cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(new File(u.toURI()).getPath());
        }
        List<String> orden = new ArrayList<>();
        orden.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String k : System.getProperties().stringPropertyNames()) {
            if (k.startsWith("robolectric.")) {
                orden.add("-D" + k + "=" + System.getProperty(k));
            }
        }
        orden.addAll(Arrays.asList("-cp", cp.toString(), Dispositivo.class.getName(), "proceso"));
        while (true) {
            int rc = new ProcessBuilder(orden).inheritIO().start().waitFor();
            if (!Files.exists(ARRANQUE)) {
                System.exit(rc);
            }
            System.out.println("device: the app's process ended; an alarm it set starts it again");
        }
    }

    /** Power on: launch the app, then one typed line at a time. */
    @Test
    public void encender() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pantalla = new Pantalla(this);
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                caida(e);
            }
        });
        Thread lector = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    String linea;
                    while ((linea = r.readLine()) != null) {
                        entrada.put(linea);
                    }
                    entrada.put("quit");
                } catch (Exception e) {
                    Log.d(TAG, "stdin: " + e);
                }
            }
        }, "teclado");
        lector.setDaemon(true);
        lector.start();

        instalar();
        reloj = System.nanoTime();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (lanzador == null) {
            throw new IllegalStateException("the manifest marks no MAIN/LAUNCHER activity");
        }
        if (Files.exists(ARRANQUE)) {
            List<String> a = Files.readAllLines(ARRANQUE);
            Files.delete(ARRANQUE);
            esperar(Math.max(0, Long.parseLong(a.get(0)) - System.currentTimeMillis()));
            lanzador = new Intent(a.get(2).isEmpty() ? null : a.get(2)).setClassName(app, a.get(1));
        }
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                guardarAlarma();
            }
        }));
        System.out.println("device: launching " + lanzador.getComponent().getClassName() + " (" + lanzador.getAction() + ")");
        try {
            abrirActividad(lanzador);
            asentar(4000);
            for (String l : foto()) {
                System.out.println(l);
            }
            System.out.println("device: ready (tap, longtap, swipe, type, clear, back, screen, shot, wait, service,"
                    + " wifi, quit)");
            mostrada = foto();
            while (true) {
                String linea = entrada.poll(50, TimeUnit.MILLISECONDS);
                avanzar();
                if (linea != null && !linea.trim().isEmpty()) {
                    orden(linea.trim());
                } else if (!marco(foto()).equals(marco(mostrada))) {
                    // The app changed the screen on its own (a new activity, a dialog): show it.
                    asentar(3000);
                    cambios(mostrada, foto(), false);
                }
            }
        } catch (Throwable e) {
            caida(e);
        }
    }

    /** What the device has before the app starts: its storage, the app's normal permissions, a media player. */
    private void instalar() throws IOException {
        // As on a device (ActivityThread.main), unclosed-resource reports stay off.
        CloseGuard.setEnabled(false);
        Path memoria = Paths.get("target", "dispositivo").toAbsolutePath();
        Path datos = memoria.resolve("datos");
        Path temporal = Paths.get(app.getApplicationInfo().dataDir);
        if (!Files.isDirectory(datos)) {
            Files.createDirectories(datos);
            System.out.println("device: new device, storage in " + memoria);
        } else {
            System.out.println("device: storage kept from the last run in " + memoria);
        }
        try (Stream<Path> w = Files.walk(temporal)) {
            w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        // Robolectric deletes the link at exit, not what it points to.
        Files.createSymbolicLink(temporal, datos);
        File sd = memoria.resolve("sdcard").toFile();
        sd.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Permissions allowed in an earlier run stay allowed.
            List<String> concedidos = Files.exists(memoria.resolve("permisos"))
                    ? Files.readAllLines(memoria.resolve("permisos")) : new ArrayList<String>();
            for (String p : pi.requestedPermissions == null ? new String[0] : pi.requestedPermissions) {
                if (!PELIGROSOS.contains(p) || concedidos.contains(p)) {
                    shadowOf(app).grantPermissions(p);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    /** The system's permission dialog; the person taps "allow". */
    private void permisos(Intent i) {
        String[] nombres = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Activity a = arriba();
        if (nombres == null || a == null) {
            return;
        }
        int[] resultados = new int[nombres.length];
        Arrays.fill(resultados, PackageManager.PERMISSION_GRANTED);
        shadowOf(app).grantPermissions(nombres);
        try {
            Files.write(Paths.get("target", "dispositivo", "permisos"), Arrays.asList(nombres),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Log.d(TAG, "permisos: " + e);
        }
        System.out.println("device: permission dialog " + Arrays.toString(nombres) + ": allowed");
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, nombres)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados));
    }

    /** One typed line; prints what changed on the screen. */
    private void orden(String linea) {
        if (System.console() == null) {
            System.out.println("> " + linea);
        }
        String[] p = linea.split("\\s+", 2);
        String verbo = p[0];
        String resto = p.length > 1 ? p[1] : "";
        List<String> antes = foto();
        long espera = 4000;
        try {
            switch (verbo) {
                case "quit":
                    apagado = true;
                    System.out.println("device: off");
                    System.out.flush();
                    System.exit(0);
                    return;
                case "screen":
                    for (String l : antes) {
                        System.out.println(l);
                    }
                    mostrada = antes;
                    return;
                case "tap":
                    pantalla.tocar(arriba(), resto, false);
                    break;
                case "longtap":
                    pantalla.tocar(arriba(), resto, true);
                    break;
                case "swipe": {
                    String[] s = resto.split("\\s+", 2);
                    if (s.length < 2 || !(s[0].equals("left") || s[0].equals("right"))) {
                        throw new IllegalArgumentException("swipe left|right TEXT");
                    }
                    pantalla.deslizar(arriba(), s[1], s[0].equals("left"));
                    break;
                }
                case "type":
                    pantalla.escribir(arriba(), resto);
                    break;
                case "clear":
                    pantalla.escribir(arriba(), null);
                    break;
                case "wifi":
                    if (!(resto.equals("off") || resto.equals("on"))) {
                        throw new IllegalArgumentException("wifi off|on");
                    }
                    wifi(resto.equals("on"));
                    break;
                case "back":
                    pantalla.atras(arriba());
                    break;
                case "shot":
                    if (resto.isEmpty()) {
                        throw new IllegalArgumentException("shot FILE");
                    }
                    System.out.println("device: saved " + pantalla.captura(arriba(), resto));
                    return;
                case "wait":
                    esperar((long) (Double.parseDouble(resto) * 1000));
                    espera = 0;
                    break;
                case "service":
                    iniciarDeclarado(resto);
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + verbo);
            }
        } catch (IllegalArgumentException e) {
            System.out.println("device: " + e.getMessage());
            return;
        }
        asentar(espera);
        cambios(antes, foto(), true);
    }

    /** Prints what changed between two screens; the one shown last is kept. */
    private void cambios(List<String> antes, List<String> despues, boolean siempre) {
        mostrada = despues;
        if (!despues.get(0).equals(antes.get(0))) {
            // Another activity: the whole new screen.
            antes = new ArrayList<>();
        }
        List<String> quitadas = new ArrayList<>(antes);
        for (String l : despues) {
            quitadas.remove(l);
        }
        List<String> nuevas = new ArrayList<>(despues);
        for (String l : antes) {
            nuevas.remove(l);
        }
        for (String l : quitadas) {
            System.out.println("- " + l.trim());
        }
        for (String l : nuevas) {
            System.out.println("+ " + l.trim());
        }
        int n = ShadowToast.shownToastCount();
        if (n > toasts) {
            System.out.println("+ Toast: " + ShadowToast.getTextOfLatestToast());
        } else if (siempre && quitadas.isEmpty() && nuevas.isEmpty()) {
            System.out.println("(no change)");
        }
        toasts = n;
    }

    /** The activity and the windows over it (a dialog by its first line): what a person notices change. */
    private static List<String> marco(List<String> f) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i).startsWith("Activity:") || f.get(i).startsWith("Window")) {
                r.add(f.get(i) + (i + 1 < f.size() ? f.get(i + 1) : ""));
            }
        }
        return r;
    }

    /** What a person sees now: the top activity, its dialogs and menus, and their texts. */
    List<String> foto() {
        return pantalla.textos(arriba());
    }

    Activity arriba() {
        ActivityController<? extends Activity> c = pila.peekLast();
        return c == null ? null : c.get();
    }

    /** Runs the device for ms milliseconds of real time. */
    void esperar(long ms) {
        long fin = System.currentTimeMillis() + ms;
        do {
            dormir(20);
            avanzar();
        } while (System.currentTimeMillis() < fin);
    }

    /** Lets the device run until the screen stays the same for half a second (at most tope ms). */
    private void asentar(long tope) {
        long inicio = System.currentTimeMillis();
        long estable = inicio;
        List<String> ultima = null;
        while (System.currentTimeMillis() - inicio < tope) {
            dormir(50);
            avanzar();
            List<String> f = foto();
            if (!f.equals(ultima)) {
                ultima = f;
                estable = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - estable >= 500) {
                return;
            }
        }
    }

    private static void dormir(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One tick: the clock follows real time; after each main-looper task the system does its part at once. */
    private void avanzar() {
        long ahora = System.nanoTime();
        long ms = (ahora - reloj) / 1000000;
        reloj += ms * 1000000;
        if (ms > 0) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        }
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        do {
            if (!principal.isIdle()) {
                principal.runOneTask();
            }
            sistema();
        } while (!principal.isIdle());
        alarmas();
        principal.idle();
    }

    /** What the system does for the app: starts the activities and services it asked for, follows finish(). */
    private void sistema() {
        ShadowApplication sa = shadowOf(app);
        Intent i;
        while ((i = sa.getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
                permisos(i);
            } else {
                abrirActividad(i);
            }
        }
        // Stops first: the app stops a service and starts it again to restart it.
        while ((i = sa.getNextStoppedService()) != null) {
            pararServicio(componente(i, false));
        }
        while ((i = sa.getNextStartedService()) != null) {
            iniciarServicio(i);
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(servicios.entrySet())) {
            ShadowService ss = shadowOf(e.getValue().get());
            if (ss.isStoppedBySelf() && (ss.getStopSelfId() == 0 || ss.getStopSelfId() == ultimoInicio.get(e.getKey()))) {
                pararServicio(e.getKey());
            }
        }
        seguirFinish();
    }

    /** Class name of the component an intent names or resolves to. */
    private String componente(Intent i, boolean actividad) {
        ComponentName cn = i.getComponent();
        if (cn != null) {
            return cn.getClassName();
        }
        PackageManager pm = app.getPackageManager();
        ResolveInfo r = actividad ? pm.resolveActivity(i, 0) : pm.resolveService(i, 0);
        if (r == null) {
            return null;
        }
        return actividad ? r.activityInfo.name : r.serviceInfo.name;
    }

    @SuppressWarnings("unchecked")
    private <T> Class<T> clase(String nombre) {
        try {
            return (Class<T>) Class.forName(nombre, true, Dispositivo.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void abrirActividad(Intent i) {
        String nombre = componente(i, true);
        if (nombre == null) {
            System.out.println("device: no activity handles " + i);
            return;
        }
        boolean nuevaTarea = (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        if (nuevaTarea) {
            for (ActivityController<? extends Activity> c : pila) {
                c.get().finish();
            }
        }
        ActivityController<? extends Activity> debajo = pila.peekLast();
        if (debajo != null) {
            debajo.pause();
        }
        ActivityController<? extends Activity> nueva = Robolectric.buildActivity(this.<Activity>clase(nombre), i);
        shadowOf(nueva.get()).setIsTaskRoot(nuevaTarea || pila.isEmpty());
        pila.addLast(nueva);
        nueva.setup();
        if (debajo != null) {
            debajo.stop();
        }
    }

    /** finish(): the finished activities go; the one below the top comes back. */
    private void seguirFinish() {
        ActivityController<? extends Activity> arriba = pila.peekLast();
        List<ActivityController<? extends Activity>> hechas = new ArrayList<>();
        for (ActivityController<? extends Activity> c : pila) {
            if (c.get().isFinishing()) {
                hechas.add(c);
            }
        }
        if (hechas.isEmpty()) {
            return;
        }
        boolean vuelve = hechas.contains(arriba);
        if (vuelve) {
            arriba.pause();
        }
        pila.removeAll(hechas);
        if (vuelve && !pila.isEmpty()) {
            pila.peekLast().restart().resume().windowFocusChanged(true);
        }
        for (ActivityController<? extends Activity> c : hechas) {
            if (c == arriba) {
                c.stop();
            }
            c.destroy();
        }
        if (pila.isEmpty()) {
            System.out.println("device: the app has no activity on screen (home screen); `quit` ends the run");
        }
    }

    private void iniciarServicio(Intent i) {
        String nombre = componente(i, false);
        if (nombre == null) {
            System.out.println("device: no service handles " + i);
            return;
        }
        ServiceController<? extends Service> c = servicios.get(nombre);
        if (c == null) {
            c = Robolectric.buildService(this.<Service>clase(nombre), i).create();
            servicios.put(nombre, c);
        } else {
            c.withIntent(i);
        }
        inicios++;
        ultimoInicio.put(nombre, inicios);
        // An IntentService hands the intent to its own worker thread, as on Android.
        c.startCommand(0, inicios);
    }

    private void pararServicio(String nombre) {
        ServiceController<? extends Service> c = servicios.remove(nombre);
        if (c != null) {
            c.destroy();
        }
    }

    /** `service NAME`: the system starts a service the manifest declares. */
    private void iniciarDeclarado(String nombre) {
        try {
            ServiceInfo[] declarados = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            if (declarados != null) {
                for (ServiceInfo s : declarados) {
                    if (s.name.equals(nombre) || s.name.endsWith("." + nombre)) {
                        app.startService(new Intent().setClassName(app.getPackageName(), s.name));
                        System.out.println("device: started service " + s.name);
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("the manifest declares no service " + nombre);
    }

    /** `wifi off|on`: the device loses or regains its network and sends the broadcasts Android sends. */
    private void wifi(boolean conectada) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(conectada ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                conectada ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(conectada ? info : null);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(conectada);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !conectada));
        System.out.println("device: wifi " + (conectada ? "on" : "off"));
    }

    /** Fires the alarms that are due: RTC against the wall clock, ELAPSED against SystemClock. */
    private void alarmas() {
        ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms()) {
            boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            long ahora = rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (a.getTriggerAtMs() <= ahora) {
                sam.fireAlarm(a);
            }
        }
    }

    /** The app's process ends: the first pending alarm that starts an activity is kept for the next process. */
    private void guardarAlarma() {
        if (apagado) {
            return;
        }
        ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms()) {
            ShadowPendingIntent pi = a.operation == null ? null : shadowOf(a.operation);
            if (pi != null && pi.isActivityIntent()) {
                boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
                long cuando = rtc ? a.getTriggerAtMs()
                        : a.getTriggerAtMs() - SystemClock.elapsedRealtime() + System.currentTimeMillis();
                Intent i = pi.getSavedIntent();
                try {
                    Files.write(ARRANQUE, Arrays.asList(String.valueOf(cuando), i.getComponent().getClassName(),
                            i.getAction() == null ? "" : i.getAction()));
                } catch (IOException e) {
                    System.out.println("device: " + e);
                }
                return;
            }
        }
    }

    /** The app stopped: on a device its process dies. */
    private static void caida(Throwable e) {
        apagado = true;
        System.out.println("device: the app stopped (uncaught exception):");
        e.printStackTrace(System.out);
        System.out.flush();
        System.exit(1);
    }
}
