package es.telnedex.glopdroidcheff.asincronas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import es.telnedex.glopdroidcheff.clases.ServidorUDP;

/**
 * Esta clase se encargará de recibir eventos en caso de que se haya conectado/desconectado a
 * una red wifi.
 * Al producirse un evento de este tipo comprobará el estado de la red y, si está conectada,
 * lanzará el servicio UDP pasándole la dirección IP guardada en las preferencias.
 */
public class ReceptorWifi extends BroadcastReceiver {

    private static final String TAG = "RECEPTOR_WIFI";


    @Override
    public void onReceive(Context context, Intent intent) {

        // Only broadcasts that carry network info are handled. Any other intent yields null and is
        // ignored.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info != null && info.isConnected()) {

            // Get Network Name
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // The SSID is only logged. The platform may return it quoted or as an unknown
            // placeholder.
            String networkName = wifiInfo.getSSID();
            Log.i(TAG, String.format("Conectado a red wifi %s lanzando servicio udp", networkName));
            Intent serviceIntent = new Intent(context, ServidorUDP.class);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            String direccionIP = sp.getString("direccion_ip", "");
            // The server address travels as the Intent action, not as an extra. An unset
            // preference sends an empty action.
            serviceIntent.setAction(direccionIP);
            // This runs on every connect event. Repeated calls reach the same service if it is
            // already running.
            context.startService(serviceIntent);
        }
    }
}
