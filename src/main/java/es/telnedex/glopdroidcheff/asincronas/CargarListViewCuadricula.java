package es.telnedex.glopdroidcheff.asincronas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import es.telnedex.glopdroidcheff.GruposCocinaActivity;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;

/**
 * Esta clase muestra un diálogo de carga mientras se obtienen los tickets y después abre
 * GruposCocinaActivity (vista en columnas por grupo de cocina, modo a1).
 */
public class CargarListViewCuadricula extends AsyncTask<Void, Void, Intent> {

    private static final String TAG = "CARGAR_CUADRICULA";
    private Context context;
    private ProgressDialog pDialog;

    public CargarListViewCuadricula(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "Entra en PreExecute");
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(context.getString(R.string.loading_list));
        pDialog.setCancelable(true);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.show();
    }

    @Override
    protected Intent doInBackground(Void... params) {
        Utils.escribeLineaTxt("OBTEN TICKET CARGAR LIST VIEW CUADRICULA");
        new SplashActivity2.ObtenTickets().execute();

        Intent intent = new Intent(context, GruposCocinaActivity.class);
        pDialog.dismiss();
        return intent;
    }

    @Override
    protected void onPostExecute(Intent intent) {
        super.onPostExecute(intent);
        context.startActivity(intent);
    }
}
