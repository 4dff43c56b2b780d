/*
 * Shows a cancelable spinner while a ticket fetch is started, then opens LineasActivity.
 * onPreExecute shows the dialog on the UI thread. doInBackground starts
 * SplashActivity2.ObtenTickets, builds the intent and closes the dialog. onPostExecute then starts
 * the activity with that intent.
 */
package es.telnedex.glopdroidcheff.asincronas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import es.telnedex.glopdroidcheff.LineasActivity;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;

/**
 * Esta clase muestra un diálogo de carga mientras se obtienen los tickets y después abre
 * LineasActivity.
 */
public class CargarListViewLineas extends AsyncTask<Void, Void, Intent> {


    /**
     * All three callbacks use this context to build the dialog and the intent and to start the
     * activity.
     */
    Context context;
    private ProgressDialog pDialog;

    public CargarListViewLineas(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("CARGAR", "Entra en PreExecute");
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.loading_list));
        pDialog.setCancelable(true);

        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

    }

    @Override
    protected Intent doInBackground(Void... params) {
        Utils.escribeLineaTxt("OBTEN TICKET CARGAR LIST VIEW LINEAS");
        // Only the call is made here, and nothing from it is read before the intent is built and
        // returned.
        new SplashActivity2.ObtenTickets().execute();

        Intent intent = new Intent(context, LineasActivity.class);
        intent.setClass(context, LineasActivity.class);

        Log.i("doInBackground", "Crea el Adaptador");
        pDialog.dismiss();

        return intent;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        super.onPostExecute(intent);
        // Runs on the UI thread with the intent returned by doInBackground.
        context.startActivity(intent);
    }
}
