/*
 * Sends one text order to a host over TCP port 10256. The host comes from the "direccion_ip"
 * preference, read once in the constructor. Enviar connects, writes the order followed by a line
 * separator and closes the socket, returning true; any IOException makes it return false.
 */
package es.telnedex.glopdroidcheff.clases;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class EnviarOrdenV2 {

    private String Orden, IP;
    private static final String TAG = "ENVIAR_ORDEN_V2";

    public EnviarOrdenV2(String Orden,Context paramContext)
    {
        this.Orden = Orden;
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(paramContext);
        // If the preference is unset, "ninguna" is used; a value that does not resolve makes
        // getByName throw, so Enviar returns false.
        this.IP = localSharedPreferences.getString("direccion_ip", "ninguna").trim();
    }

    public boolean Enviar()
    {
        try {

            InetAddress serverAddr = InetAddress.getByName(this.IP);
            Socket socket = new Socket(serverAddr, 10256);
            socket.setSoTimeout(20000);                 //20 segundos de espera en lectura antes de lanzar excepcion

            OutputStream os = socket.getOutputStream();
            // Autoflush makes println flush before the socket closes, so the order leaves the
            // buffer.
            PrintWriter out = new PrintWriter(os, true);

            out.println(this.Orden);

            socket.close();  //cierra el socket
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }




    }

    /**
     * Replaces the text sent by the next Enviar; the address read in the constructor stays the
     * same.
     */
    public void setOrden(String orden) {
        Orden = orden;
    }
}
