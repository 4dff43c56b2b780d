/*
 * Runs the menu screen. It goes full screen and first gives print zone -1 to each article that has
 * no print zone row. It then shows a grid that opens HorizontalActivity or TablaActivity, paints
 * the saved background colour and resets the current view preference to 0. The context and
 * preferences are kept in static fields for use outside this class.
 */
package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;

import es.telnedex.glopdroidcheff.adapters.GridAdapterActivities;
import es.telnedex.glopdroidcheff.clases.BaseDatos;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private int fondo;
    public static Context context;
    private Utils util = new Utils();
    public static SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Kept in the static field before any other step, since cargaZonasImpresion reads it.
        context = this;
        super.onCreate(savedInstanceState);
        // hide title bar of Android
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // hide status bar of Android
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        util.EsconderBarras(this.getWindow());
        setContentView(R.layout.vistas_menu);

         sp = PreferenceManager
                .getDefaultSharedPreferences(this);
         // Runs before the grid is built, so the articles have zones before any view can be
         // opened.
         cargaZonasImpresion();
         setUI();
    }

    // Asigna la zona de impresion -1 a los articulos que no tienen ninguna
    private void cargaZonasImpresion(){
        // The left join keeps only articles that have no row in TB_ZONAS_IMPRESION_ARTICULOS.
        SQLiteDatabase db = BaseDatos.getInstance(context).getReadableDatabase();
        // create a cursor with the IDs of the articulos without zona de impresion
        Cursor exist = db.rawQuery("SELECT r.ID_ARTICULO,p.ID FROM TB_ARTICULOS p " +
                "left join TB_ZONAS_IMPRESION_ARTICULOS r ON p.ID = r.ID_ARTICULO "+
                "where r.ID_ARTICULO is null", null);
        ArrayList<Integer> lista = new ArrayList<>();
        // if matches are found
        if (exist.moveToFirst()) {
            do {
                // Reads the ID column, because the joined ID_ARTICULO is null in every matched
                // row.
                lista.add(exist.getInt(exist.getColumnIndex("ID")));
            } while (exist.moveToNext());
        }
        exist.close();

        DataBaseHelper dbHelper = new DataBaseHelper(context);
        for (Integer i: lista) {
            dbHelper.asignarArticuloZonaImp(i, -1);
        }
    }

    private void setUI() {
        GridView grid_activities = (GridView) findViewById(R.id.grid_activities);
        ArrayList<Class> clases = new ArrayList<Class>();
        // The list index sets the grid position: horizontal view first, table view second.
        clases.add(0, HorizontalActivity.class);
        clases.add(1, TablaActivity.class);

        grid_activities.setAdapter(new GridAdapterActivities(context, clases));

        RelativeLayout main_layout = (RelativeLayout) findViewById(R.id.layout_fondo);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        fondo = prefs.getInt("Color_Picker_Fondo", Color.parseColor(getBaseContext().getString(R.string.color_defecto_fondo)));
        main_layout.setBackgroundColor(fondo);

        // Resets view 0, so FragmentLineas does not stay in its annulled lines view (view 2) after
        // a return to the menu.
        prefs.edit().putInt("vistaActual", 0).apply();
    }

    @Override
    public void onBackPressed() {
        try{

            // Any failure to log the exit is ignored, so back navigation still happens.
            Utils.escribeLineaTxt("Se ha salido de la tablet");
        }catch(Exception ex){}
        super.onBackPressed();
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
