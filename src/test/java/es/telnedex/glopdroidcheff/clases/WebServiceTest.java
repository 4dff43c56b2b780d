package es.telnedex.glopdroidcheff.clases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    private static String respuesta(HttpURLConnection conexion) throws IOException {
        assertEquals(200, conexion.getResponseCode());
        return new Scanner(conexion.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    private static HttpURLConnection post(String tipo, String cuerpo) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", tipo);
        try (OutputStream salida = post.getOutputStream()) {
            salida.write(cuerpo.getBytes("UTF-8"));
        }
        return post;
    }

    /** Espera a que el puerto quede libre (otra prueba o ejecución puede estar usándolo). */
    private static void esperarPuertoLibre(int puerto) throws Exception {
        for (int i = 0; ; i++) {
            try (ServerSocket s = new ServerSocket(puerto)) {
                return;
            } catch (IOException e) {
                if (i == 120) throw e;
                Thread.sleep(1000);
            }
        }
    }

    // El servicio iniciado responde en 8080 al GET con su consulta y al POST con su acuse, y
    // suelta el puerto al pararse.
    @Test
    public void respondeGetYPostYSueltaElPuerto() throws Exception {
        esperarPuertoLibre(8080);
        ServiceController<WebService> servicio = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
        // A second start keeps the running server, so stopping the service still frees the port.
        servicio.startCommand(0, 2);

        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8080/?mesa=4").openConnection();
        assertEquals("Response to GET request with query: mesa=4", respuesta(get));

        assertEquals("Estamos respondiendo al POST", respuesta(post("application/x-www-form-urlencoded", "estado=2")));
        // A body that is not a form gets the same acknowledgement.
        assertEquals("Estamos respondiendo al POST", respuesta(post("application/json", "{\"estado\":2}")));

        servicio.destroy();
        new ServerSocket(8080).close();
    }
}
