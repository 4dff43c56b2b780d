/*
 * Saves an IP and sends NETWORK_STATE_CHANGED_ACTION with a connected wifi NetworkInfo. Nothing is
 * registered here, so delivery relies on the receiver declared in the manifest. The recorded
 * service start must target ServidorUDP with the saved IP as its action.
 */
package es.telnedex.glopdroidcheff.asincronas;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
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
public class ReceptorWifiTest {

    // El receptor del manifiesto relanza el servidor de órdenes con la IP guardada al
    // conectarse a una wifi.
    @Test
    public void alConectarLaWifiRelanzaServidorUDP() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("direccion_ip", "127.0.0.1").commit();
        // Connected wifi: type TYPE_WIFI, subtype 0, available, with both state and detailed state
        // CONNECTED.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        // Delivery waits on the main looper until this idle.
        shadowOf(Looper.getMainLooper()).idle();

        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(ServidorUDP.class.getName(), servicio.getComponent().getClassName());
        // The IP travels as the intent's action.
        assertEquals("127.0.0.1", servicio.getAction());
    }
}
