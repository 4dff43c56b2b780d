/*
 * Saves an IP and makes the shadow ConnectivityManager report a connected wifi network. It
 * registers a NetworkChangeReciver at run time and sends it CONNECTIVITY_ACTION. The recorded
 * service start must target ServidorUDP with the saved IP as its action.
 */
package es.telnedex.glopdroidcheff;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import es.telnedex.glopdroidcheff.clases.ServidorUDP;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReciverTest {

    // Al volver la red se relanza el servidor de órdenes con la IP guardada.
    @Test
    public void alVolverLaRedRelanzaServidorUDP() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("direccion_ip", "127.0.0.1").commit();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The broadcast below has no extras; the only connected state given is this active wifi
        // network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.registerReceiver(new NetworkChangeReciver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are queued on the main looper, and idling delivers them.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records started services without running them; this takes the next one off
        // that record.
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(ServidorUDP.class.getName(), servicio.getComponent().getClassName());
        assertEquals("127.0.0.1", servicio.getAction());
    }
}
