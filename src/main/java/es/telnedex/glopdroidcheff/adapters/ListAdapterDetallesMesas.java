/*
 * Lists the lines of one ticket as rows of article name and quantity, with one style, main or
 * secondary zone, for the whole list. The constructor reads the line font size once from the
 * default shared preferences and adds the given lines to a new list, so later additions or
 * removals in the caller's list do not show in this adapter. getView takes the row's line through
 * getItem, inflates or reuses a row view with its ViewHolder, applies the style chosen by
 * esZonaSecundaria and fills both texts, falling back to an error text and a toast when filling
 * throws.
 */
package es.telnedex.glopdroidcheff.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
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
 * Adaptador para la tabla de líneas de una mesa o ticket.
 */
public class ListAdapterDetallesMesas extends BaseAdapter {

    /**
     * Log tag used when getItem or getItemId fail.
     */
    private static final String TAG = "ADAPTER_DETALLE_LINEA";
    private Context context;
    private SharedPreferences sp;
    /**
     * Font size in sp, read once at construction, so a later change to the preference only affects
     * adapters built afterwards.
     */
    private int TAM_LETRA_LINEA;
    /**
     * The adapter's own list; row positions follow the order of the list given to the constructor.
     */
    private ArrayList<Detalle_linea> Items;
    /* Si es zona secundaria, cambia el color del texto.*/
    private boolean esZonaSecundaria;


    /**
     * Constructor.
     *
     * @param context
     * @param idTicket
     */
    ListAdapterDetallesMesas(Context context, int idTicket, boolean esZonaSecundaria, ArrayList<Detalle_linea> detalles) {

        //Columnas.
        String[] columna = new String[]{
                "ID", "UNIDADES", "DESCRIPCION"
        };
        //Selección.
        String[] seleccion = new String[]{
                String.valueOf(idTicket)

        };


        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preference is missing, the R.dimen.tam_letra_linea dimension is truncated to
        // int and used instead.
        TAM_LETRA_LINEA = sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea));


        Items = new ArrayList<>();
        this.esZonaSecundaria = esZonaSecundaria;

        //Se agrega las líneas al ArrayList de ítems.
        if (detalles != null) {


            // Each line is added in order; a null list leaves the adapter empty, so getCount
            // returns 0 and no rows are drawn.
            for (Detalle_linea detalle : detalles) {
                Items.add(detalle);
            }
        }

        this.context = context;
    }

    @Override
    public int getCount() {
        return Items.size();
    }

    @Override
    public Object getItem(int i) {
        // An index out of range is caught and logged, and null is returned instead of throwing.
        try {
            return Items.get(i);
        } catch (Exception e) {
            Log.e(TAG, "getItem: Fallo al obtener el item.", e);
            return null;

        }

    }

    @Override
    public long getItemId(int i) {

        // An index out of range is logged and -1 is returned as the id.
        try {
            return Items.get(i).getId();
        } catch (Exception e) {
            Log.e(TAG, "getItemId: Fallo al obtener el ID.", e);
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
        // Taken through getItem, so a bad position gives null here; the call to getName below then
        // throws and the row is shown with the error text.
        final Detalle_linea currentItem = (Detalle_linea) getItem(position);

        //Si no hay una vista reciclada, inflamos el layout de nuestra linea hijo.
        if (convertView == null) {
            //Obtenemos los componentes del item.
            final LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated and its holder filled only when the inflater service is
            // returned.
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.comentario_linea_mesas, parent, false);

                holder.tvArticulo = (TextView) convertView.findViewById(R.id.art_tv_hijo);
                holder.tvCantidad = (TextView) convertView.findViewById(R.id.cant_tv_hijo);

                // Keeping the holder as the view's tag lets a recycled row skip findViewById on
                // later calls.
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();

        }


        //Ajustamos el tamaño y estilo del texto según el tipo de línea mostrada (zona secundaria o principal).
        if (esZonaSecundaria) {
            // Secondary lines are drawn 6 sp smaller, e.g. a preference of 20 gives 14 sp, with
            // the article in italics and the secondary-zone colour; the quantity keeps its layout
            // colour.
            holder.tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA - 6);
            holder.tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA - 6);
            holder.tvArticulo.setTextColor(context.getResources().getColor(R.color.COLOR_ZONA_SECUNDARIA));
            holder.tvArticulo.setTypeface(Typeface.create(
                    Typeface.DEFAULT, Typeface.ITALIC));
        } else {
            // Main lines use the full size for both texts, with the article in bold and the menu
            // black colour.
            holder.tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA);
            holder.tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA);
            holder.tvArticulo.setTextColor(context.getResources().getColor(R.color.negro_menu));
            holder.tvArticulo.setTypeface(Typeface.create(
                    Typeface.DEFAULT, Typeface.BOLD));
        }

        //Agregamos el artículo y su cantidad.
        try {

            holder.tvArticulo.setText(currentItem.getName());
            holder.tvCantidad.setText(currentItem.getUnidades());

        } catch (Exception e) {
            // The quantity is cleared so a recycled row does not keep the value of the line it
            // showed before.
            holder.tvArticulo.setText(R.string.error);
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

    /**
     * Holds an id, units, description and a secondary-zone flag as given to its constructor;
     * getters and setters cover the first three.
     */
    private class Item {

        private long ID;
        private String UNIDADES;
        private String DESCRIPCION;
        private Boolean esZonaSecundaria;

        Item(long id, String unidades, String descripcion, boolean esZonaSecundaria) {
            ID = id;
            UNIDADES = unidades;
            DESCRIPCION = descripcion;
            this.esZonaSecundaria = esZonaSecundaria;
        }


        public long getID() {
            return ID;
        }

        public void setID(long ID) {
            this.ID = ID;
        }

        public String getUNIDADES() {
            return UNIDADES;
        }

        public void setUNIDADES(String UNIDADES) {
            this.UNIDADES = UNIDADES;
        }

        public String getDESCRIPCION() {
            return DESCRIPCION;
        }

        public void setDESCRIPCION(String DESCRIPCION) {
            this.DESCRIPCION = DESCRIPCION;
        }
    }
}
