/*
 * Shows the rows of a database cursor as a list of table, room, quantity and time, reading every
 * value straight from the cursor. Each accessor moves the cursor to the requested position before
 * reading, so the cursor's position is shared state and any call may leave it elsewhere; the
 * cursor has to stay open while the list is shown. Column 0 gives the item value and, parsed as a
 * long, the id; the named columns FECHA, CANTIDAD, MESA and SALON fill the row.
 */
package es.telnedex.glopdroidcheff.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.Utils;

public class ListAdapterSimple extends BaseAdapter {
    private static final String TAG = "SIMPLE_ADAPTER";

    private Cursor cursor;
    private Context context;

    /**
     * Constructor.
     *
     * @param context
     * @param mCursor
     */

    public ListAdapterSimple(Context context, Cursor mCursor) {

        this.context = context;
        this.cursor = mCursor;
    }

    @Override
    public Object getItem(int i) {

        // The cursor is moved on every call because getView and the other accessors also move it.
        cursor.moveToPosition(i);

        return cursor.getString(0);
    }

    @Override
    public long getItemId(int id) {

        cursor.moveToPosition(id);

        // Column 0 is parsed as a long, so a non-numeric value throws NumberFormatException.
        return Long.parseLong(cursor.getString(0));
    }

    @Override
    public int getCount() {

        return cursor.getCount();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int pos) {

        return pos;
    }
    @Override
    public boolean hasStableIds() {
        // Ids come from column 0 rather than from the position, so they are reported as stable.
        return true;
    }

    public static class ViewHolder {

        TextView tvMesa;
        TextView tvSalon;
        TextView tvCantidad;
        TextView tvFecha;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        cursor.moveToPosition(position);
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            //Obtenemos los componentes.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.lista_linea_simple, parent, false);


            holder.tvMesa = (TextView) convertView.findViewById(R.id.mesa_tv);
            holder.tvSalon = (TextView) convertView.findViewById(R.id.salon_tv);
            holder.tvCantidad = (TextView) convertView.findViewById(R.id.cantidad_tv);
            holder.tvFecha = (TextView) convertView.findViewById(R.id.fecha_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

        }


        // FECHA is parsed as a long and turned into text by Utils.getDate with the pattern
        // hh:mm:ss.
        holder.tvFecha.setText(Utils.getDate(Long.parseLong(cursor.getString(cursor.getColumnIndex("FECHA"))), "hh:mm:ss"));
        holder.tvCantidad.setText(cursor.getString(cursor.getColumnIndex("CANTIDAD")));
        //Si no hay mesa, es ticket barra.

        if (cursor.getString(cursor.getColumnIndex("MESA")) != null) {

            // The mesa2 format string is filled with the table value and the room comes from
            // SALON.
            holder.tvMesa.setText(String.format(context.getString(R.string.mesa2), cursor.getString(cursor.getColumnIndex("MESA"))));
            holder.tvSalon.setText(cursor.getString(cursor.getColumnIndex("SALON")));
        } else {

            // Both texts are set in each branch, so a recycled row never keeps the table of a
            // previous row.
            holder.tvSalon.setText("Barra");
            holder.tvMesa.setText("");
        }


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getItem moves the cursor again at tap time and the toast shows column 0 of the
                // tapped row.
                Toast.makeText(context, (String) getItem(position), Toast.LENGTH_SHORT).show();


            }
        });


        return convertView;
    }


}
