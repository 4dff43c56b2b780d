/*
 * Follows the same flow as the list loader but opens TablaActivity. Before returning the intent it
 * also stores 0 under "vistaActual" in the default shared preferences. The dialog is shown in
 * onPreExecute, and the fetch is started and the preference written in doInBackground.
 * onPostExecute starts the activity on the UI thread.
 */
package es.telnedex.glopdroidcheff.asincronas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.TablaActivity;
import es.telnedex.glopdroidcheff.Utils;

/**
 * Esta clase muestra un diálogo de carga mientras se obtienen los tickets, guarda la vista
 * actual en las preferencias y después abre TablaActivity.
 */
public class CargarListViewTabla extends AsyncTask<Void, Void, Intent> {

    private ProgressDialog pDialog;
    /**
     * The callbacks use this context to build the dialog, read the preferences, create the intent
     * and start the activity.
     */
    private Context context;

    public CargarListViewTabla(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.i("AsyncTask PreExecute", "Entra en PreExecute");
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.loading_list));
        pDialog.setCancelable(true);

        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();

    }

    @Override
    protected Intent doInBackground(Void... params) {
        Utils.escribeLineaTxt("OBTEN TICKET CARGAR LIST VIEW TABLA");
        // Nothing from this call is read, and the code goes straight on to build the intent.
        new SplashActivity2.ObtenTickets().execute();

        Intent intent = new Intent(context, TablaActivity.class);
        intent.setClass(context, TablaActivity.class);
        Log.i("doInBackground", "Crea el Adaptador");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so any later read in this process already sees 0.
        sp.edit().putInt("vistaActual", 0).apply();

        pDialog.dismiss();

        return intent;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        super.onPostExecute(intent);
        context.startActivity(intent);
    }


    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
