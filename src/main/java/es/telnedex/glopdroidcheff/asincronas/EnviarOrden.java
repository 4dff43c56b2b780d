package es.telnedex.glopdroidcheff.asincronas;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Esta clase se encargará de enviar la orden por la red wifi utilizando el puerto 10256.
 * Es la más simple de las asíncronas ya que lo único que hace es obtener de las preferencias la
 * dirección del servidor y transmitir la orden mediante el puerto.
 */
public class EnviarOrden extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "ENVIAR_ORDEN";

    private String Orden;
    private String Direccion_destino;

    /**
     * Constructor de la clase, en ella le pasaremos la orden y el Context y aprovecharemos para
     * obtener de las preferencias la configuración para conectar con el servidor.
     * @param o La orden se pasa como una String.
     * @param c El Context se pasa para poder obtener las preferencias.
     */
    public EnviarOrden(String o, Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        Orden = o;
        // With no stored address, the literal "ninguna" is passed to getByName. A lookup failure
        // is an IOException, so doInBackground returns false.
        Direccion_destino = sp.getString("direccion_ip", "ninguna").trim();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            InetAddress Direccion_envio = InetAddress.getByName(Direccion_destino);
            int Port_envio = 10256;
            Socket Cliente = new Socket(Direccion_envio, Port_envio);
            OutputStream Salida_datos_red = Cliente.getOutputStream();
            // Autoflush makes println push the order onto the socket before close().
            PrintWriter Salida_escritor_red = new PrintWriter(Salida_datos_red, true);

            // Each connection carries one order, ended by the system line separator.
            Salida_escritor_red.println(Orden);

            Cliente.close();

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean b) {
        if (b) {
            Log.d(TAG, "Orden enviada con exito: " + Orden);
        } else {
            Log.e(TAG, "No se pudo enviar la orden: " + Orden);
        }
        super.onPostExecute(b);
    }


}
