/*
 * Builds the fixed menu of settings entries shown as rows with a title and an icon, and reports
 * taps to a listener by row position. The constructor creates seven Preferencia entries with ids 0
 * to 6 in display order, so a row's position equals its entry's id. getView inflates or reuses a
 * row, fills it from the entry and sets a click listener that calls onPrefClick with that
 * position, so setonPrefClickListener has to be called before any row is tapped.
 */
package es.telnedex.glopdroidcheff.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.clases.Preferencia;

import java.util.ArrayList;

public class ListAdapterPreferencias extends BaseAdapter {

    private Context context;
    /**
     * Receives taps by position; it stays null until setonPrefClickListener is called.
     */
    private onPrefClickListener listener;
    private ArrayList<Preferencia> preferencias;

    public void setonPrefClickListener(onPrefClickListener listener) {
        this.listener = listener;
    }

    public interface onPrefClickListener {

        void onPrefClick(int posicion);
    }

    /**
     * Constructor
     *
     * @param context
     */
    public ListAdapterPreferencias(Context context) {
        this.context = context;
        preferencias = new ArrayList<>();

        // The order of these calls fixes the positions reported on tap, e.g. a tap on "Salir"
        // reports 6; the first five titles come from string resources and the last two are literal
        // text.
        preferencias.add(new Preferencia(0, context.getResources().getString(R.string.config_generales), context.getResources().getDrawable(R.drawable.settings)));
        preferencias.add(new Preferencia(1, context.getResources().getString(R.string.config_filtros), context.getResources().getDrawable(R.drawable.filter)));
        preferencias.add(new Preferencia(2, context.getResources().getString(R.string.config_ticket), context.getResources().getDrawable(R.drawable.file)));
        preferencias.add(new Preferencia(3, context.getResources().getString(R.string.config_lineas), context.getResources().getDrawable(R.drawable.lineas)));
        preferencias.add(new Preferencia(4, context.getResources().getString(R.string.config_avanzada), context.getResources().getDrawable(R.drawable.wifi)));
        preferencias.add(new Preferencia(5, "Volver", context.getResources().getDrawable(R.drawable.back_arrow)));
        preferencias.add(new Preferencia(6, "Salir", context.getResources().getDrawable(R.drawable.cancelar)));
    }

    @Override
    public int getCount() {
        return preferencias.size();
    }

    @Override
    public Object getItem(int i) {
        return preferencias.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id because the list does not change after construction.
        return i;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Preferencia preferencia = (Preferencia) getItem(position);

        //Si no hay una vista reciclada, inflamos el layout de la preferencia.
        if (convertView == null) {
            holder = new ViewHolder();
            //Obtenemos los componentes del item.
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lista_titulos, parent, false);

            holder.titulo = (TextView) convertView.findViewById(R.id.titulo);
            holder.icono = (ImageView) convertView.findViewById(R.id.imagen);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        //Agregamos el título y el icono.
        holder.titulo.setText(preferencia.getTitulo());
        holder.icono.setImageDrawable(preferencia.getIcono());


        // A new listener is set on every bind, so a recycled row reports the position it shows
        // now, not the one it was first inflated for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPrefClick(position);

            }
        });
        return convertView;

    }

    public static class ViewHolder {
        TextView titulo;
        ImageView icono;
    }
}
