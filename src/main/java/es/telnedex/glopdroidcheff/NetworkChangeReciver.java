package es.telnedex.glopdroidcheff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.clases.ServidorUDP;

/**
 * Receptor de cambios de conectividad que registran las vistas. Al recuperar la red relanza el
 * servicio UDP con la dirección IP guardada (como ReceptorWifi); al perderla avisa de que no hay
 * red.
 */
public class NetworkChangeReciver extends BroadcastReceiver {

    private static final String TAG = "NETWORK_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // El aviso pegajoso que llega al registrar el receptor es el estado actual, no un cambio.
        if (isInitialStickyBroadcast()) return;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            Log.d(TAG, "Red conectada, relanzando servicio udp");
            Intent serviceIntent = new Intent(context, ServidorUDP.class);
            serviceIntent.setAction(sp.getString("direccion_ip", ""));
            context.startService(serviceIntent);
        } else {
            Log.d(TAG, "Red desconectada");
            Toast.makeText(context, R.string.error_red_desconectado, Toast.LENGTH_LONG).show();
        }
    }
}
