/*
 * Runs an embedded NanoHTTPD HTTP server on port 8080 for as long as this Android Service is
 * started, and stops it in onDestroy. Each request is routed by method: GET gets a plain-text echo
 * of its query string, POST has its body parsed and gets a fixed reply, and any other method gets
 * 405 Method Not Allowed. onBind returns null, so the service is only started, never bound.
 */
package es.telnedex.glopdroidcheff.clases;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;

public class WebService extends Service {

    private static final String TAG = "HttpServerExample";
    private static final int PORT = 8080;
    /**
     * Null until the first start command; a stopped or failed instance is replaced on the next
     * start command.
     */
    private NanoHTTPD server;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command builds and starts a NanoHTTPD instance on port 8080 only when none is
        // running yet.
        if (server == null || !server.isAlive()) {
            startServer();
        }

        // Returns the Service default start mode from the base class.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startServer() {
        try {
            // The anonymous subclass overrides serve, which NanoHTTPD calls for each incoming
            // request.
            server = new NanoHTTPD(PORT) {
                @Override
                public Response serve(IHTTPSession session) {
                    String uri = session.getUri();
                    Method method = session.getMethod();

                    // Manejo de la solicitud GET
                    if (method == Method.GET) {
                        return handleGetRequest(session, uri);
                    }

                    // Manejo de la solicitud POST
                    if (method == Method.POST) {
                        try {
                            return handlePostRequest(session, uri);
                        } catch (ResponseException e) {
                            e.printStackTrace();
                            return newFixedLengthResponse(e.getStatus(), "text/plain", e.getMessage());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // On a body parsing failure, the exception is printed and an error response
                        // is returned.
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Internal Server Error");
                    }

                    // Respuesta predeterminada si el método no es GET ni POST
                    return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "Method Not Allowed");
                }
            };

            // start opens the listening socket; if that fails, the IOException is logged and the
            // instance is not alive, so the next start command tries again.
            server.start();
            Log.d(TAG, "Server started on port " + PORT);
        } catch (IOException e) {
            Log.e(TAG, "Error starting server: " + e.getMessage());
        }
    }

    private void stopServer() {
        if (server != null) {
            server.stop();
            Log.d(TAG, "Server stopped");
        }
    }

    private NanoHTTPD.Response handleGetRequest(NanoHTTPD.IHTTPSession session, String uri) {
        // Manejo de la solicitud GET
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "Response to GET request with query: " + session.getQueryParameterString());
    }

    private NanoHTTPD.Response handlePostRequest(NanoHTTPD.IHTTPSession session, String uri) throws NanoHTTPD.ResponseException, IOException {
        // Manejo de la solicitud POST

        session.parseBody(new HashMap<String, String>());

        String postData = session.getQueryParameterString();
        // The one-argument newFixedLengthResponse replies with status 200 and an HTML content
        // type.
        return NanoHTTPD.newFixedLengthResponse("Estamos respondiendo al POST");
    }
}
