package es.telnedex.glopdroidcheff.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import es.telnedex.glopdroidcheff.HorizontalActivity;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.TablaActivity;

/**
 * Menú de vistas: una celda por actividad; al pulsarla se abre esa actividad.
 */
public class GridAdapterActivities extends BaseAdapter {

    private Context context;
    private ArrayList<Class> clases;

    public GridAdapterActivities(Context context, ArrayList<Class> clases) {
        this.context = context;
        this.clases = clases;
    }

    @Override
    public int getCount() {
        return clases.size();
    }

    @Override
    public Object getItem(int position) {
        return clases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.celda_vista, parent, false);
        }
        final Class clase = clases.get(position);
        ((TextView) convertView.findViewById(R.id.titulo_vista)).setText(getTitulo(clase));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, clase));
            }
        });
        return convertView;
    }

    private String getTitulo(Class clase) {
        if (clase == HorizontalActivity.class) return context.getString(R.string.titulo_vista_horizontal);
        if (clase == TablaActivity.class) return context.getString(R.string.titulo_vista_tabla);
        return clase.getSimpleName();
    }
}
