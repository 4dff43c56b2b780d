package es.telnedex.glopdroidcheff.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.clases.Detalle_linea;

import java.util.ArrayList;

/**
 * Shows one row per Detalle_linea, with the article name and its quantity.
 */
public class ListAdapterDetalles extends BaseAdapter {


    private Context context;

    ArrayList<Detalle_linea> detalles = new ArrayList<Detalle_linea>();
    SharedPreferences sp;
    private static final String TAG = "ADAPTER_DETALLE_LINEA";

    public ListAdapterDetalles(Context context, int idTicket) {


    }


    /**
     * Constructor
     *
     * @param context
     * @param detalles ArrayList con los detalles de la línea pedida
     */
    public ListAdapterDetalles(Context context, ArrayList<Detalle_linea> detalles) {

        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The items are copied into this adapter's own list. Later adds or removals in the
        // caller's list do not show here, and a null list throws at this point.
        this.detalles.addAll(detalles);
        this.context = context;


    }

    @Override
    public int getCount() {
        return detalles.size();
    }

    @Override
    public Object getItem(int i) {
        // An index out of range gives null instead of throwing.
        try {
            return detalles.get(i);

        } catch (Exception e) {
            return null;
        }

    }

    @Override
    public long getItemId(int i) {

        // -1 stands for an index that has no item.
        try {
            return detalles.get(i).getId();
        } catch (Exception e) {
            return -1;
        }

    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();


        //Si no hay una vista reciclada, inflamos el layout de nuestra linea hijo.
        if (convertView == null) {
            //Obtenemos los componentes del item.
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lista_linea_tabla_hijo, parent, false);

            holder.tvArticulo = (TextView) convertView.findViewById(R.id.art_tv_hijo);

            holder.tvCantidad = (TextView) convertView.findViewById(R.id.cant_tv_hijo);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }
        // The size is read from preferences on every bind, so a changed setting shows on the next
        // redraw. The default is the tam_letra_linea dimension cast to int.
        holder.tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        holder.tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));

        //Agregamos el artículo y su cantidad.
        try {

            holder.tvArticulo.setText(detalles.get(position).getName());
            holder.tvCantidad.setText(detalles.get(position).getUnidades());

        } catch (Exception e) {
            // The row is still returned after a failure: it shows "Error" with an empty quantity,
            // and a toast gives the message.
            holder.tvArticulo.setText("Error");
            holder.tvCantidad.setText("");

            Toast.makeText(context, "Error:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }


        return convertView;

    }

    //Clase de apoyo para el rendimiento de la lista. El BaseAdapter llama muchas veces al getView(),
    // con esta clase solo actualizamos los valores y no cargamos de nuevo el layout y TextViews.
    public static class ViewHolder {
        TextView tvArticulo, tvCantidad;
    }


}
