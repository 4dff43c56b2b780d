/*
 * Binds the tickets of the main view to cards showing a title, name, waiter, notes, diners, a lock
 * when charged and a running timer. The caller's list is kept by reference, so changes to it show
 * after notifyDataSetChanged and getTickets returns that same list. getView inflates or reuses a
 * card, then fills it from the Ticket, from DataBaseHelper lookups by row id or table id, and from
 * shared preferences for font sizes, the current view and the short-code option. The title is
 * chosen by delivery state, installation and table, then may get a short code appended; selection
 * tints the card's background shape.
 */
package es.telnedex.glopdroidcheff.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adaptador para la lista de tickets de la vista principal.
 */
public class ListAdapterTickets extends BaseAdapter {

    private Context context;


    /**
     * Shared with the caller, not copied.
     */
    private ArrayList<Ticket> Tickets;
    private SharedPreferences sp;
    private DataBaseHelper dbHelper;

    /**
     * Constructor.
     *
     * @param context
     * @param arrayTickets
     */
    public ListAdapterTickets(Context context, ArrayList<Ticket> arrayTickets, DataBaseHelper dbHelper) {

        this.context = context;
        this.Tickets = arrayTickets;
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.dbHelper = dbHelper;
    }

    @Override
    public Object getItem(int i) {
        return Tickets.get(i);
    }

    @Override
    public int getCount() {
        return Tickets.size();
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, and hasStableIds returns false, since a ticket's position can
        // change between updates.
        return i;
    }

    @Override
    public int getItemViewType(int pos) {

        return pos;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    static class ViewHolder {
        TextView tv, mesa, camarero, notas, comensales;
        Chronometer Temporizador;
        /**
         * Background shape of this card, tinted on each bind to show selection.
         */
        Drawable forma;
        /**
         * Position at the time the card was inflated; it is not updated when the card is reused.
         */
        int posicion;
        //Imagen que muestra el candado cuando un ticket se cobra.
        ImageView lockCobrado;


    }


    @Override
    public View getView(final int posicion, View convertView, ViewGroup parent) {

        ViewHolder holder;
        final Ticket currentItem = (Ticket) getItem(posicion);


        if (convertView == null) {

            holder = new ViewHolder();

            //Obtenemos los componentes.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                convertView = inflater.inflate(R.layout.ticket, parent, false);

                holder.tv = (TextView) convertView.findViewById(R.id.group_name);
                holder.Temporizador = (Chronometer) convertView.findViewById(R.id.Temporizador);
                // The tag holds the ticket the card was inflated for and is not updated on reuse.
                holder.Temporizador.setTag(currentItem);
                holder.forma = context.getResources().getDrawable(R.drawable.customshape);
                holder.camarero = (TextView) convertView.findViewById(R.id.tvCamarero);
                holder.mesa = (TextView) convertView.findViewById(R.id.tvMesa);
                holder.notas = (TextView) convertView.findViewById(R.id.notas);
                holder.forma = context.getResources().getDrawable(R.drawable.customshape);
                holder.posicion = posicion;
                holder.comensales = (TextView) convertView.findViewById(R.id.tvComensales);
                holder.lockCobrado = (ImageView)convertView.findViewById(R.id.lock_cobrado);
                // The shape becomes the card's background so the tint set further down shows on
                // the card.
                convertView.setBackground(holder.forma);


                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();

        }


        //Implementamos una función para manejar los eventos táctiles de una mesa.
        if (convertView != null)
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // performClick is called for every touch event, and returning false lets the
                    // event go on to the view's normal touch handling.
                    view.performClick();
                    return false;
                }
            });

        // Zero diners gives an empty text; 4 diners gives "PAX 4".
        holder.comensales.setText(String.valueOf(currentItem.getComensales() == 0 ? "" : String.format(Locale.getDefault(),"PAX %d", currentItem.getComensales())));



        //Si el ticket está cobrado, se muestra el candado.
        holder.lockCobrado.setVisibility(currentItem.isCobrado()?View.VISIBLE:View.GONE);

        //Añadimos la información del camarero.
        holder.camarero.setText(dbHelper.getCamareroTicket(currentItem.getRowid()));


        //Si tiene nombre, lo muestra.
        if (!currentItem.getNombre().equals("")) {

            // The name decides only the visibility here; the text is replaced further down.
            holder.mesa.setVisibility(View.VISIBLE);
            holder.mesa.setText(currentItem.getNombre());

        } else {
            holder.mesa.setVisibility(View.GONE);

        }

        // Delivery titles are the room name looked up by table id plus the reference, with " WEB"
        // appended only when the installation is ECOM; the notes show the alias.
        if (currentItem.isDelivery()) {

            if (currentItem.getInstalacion().equalsIgnoreCase("ECOM")) {
                holder.tv.setText(dbHelper.getNombreSalonPorIDMesa(currentItem.getMesa()) + ": Ref. " + currentItem.getReferencia() + " WEB");
                holder.notas.setVisibility(View.VISIBLE);
                holder.notas.setText(currentItem.getAlias());


            } else {
                holder.tv.setText(dbHelper.getNombreSalonPorIDMesa(currentItem.getMesa()) + ": Ref. " + currentItem.getReferencia());
                holder.notas.setVisibility(View.VISIBLE);
                holder.notas.setText(currentItem.getAlias());

            }

        } else {
            // Non-delivery cards hide the notes and clear them, so a reused card drops a previous
            // alias.
            holder.notas.setText("");
            holder.notas.setVisibility(View.GONE);
            if (currentItem.getInstalacion() != null) {
                if (currentItem.getInstalacion().equalsIgnoreCase("ECOM")) {
                    // For ECOM, the table name wins when present; otherwise a positive address
                    // code gives room, reference and " WEB", and anything else gives the Barra
                    // label.
                    if (currentItem.getNombreMesa() != null && !currentItem.getNombreMesa().equals("")) {
                        holder.tv.setText(currentItem.getNombreMesa());

                    } else {
                        if (currentItem.getCodDireccion() > 0) {
                            holder.tv.setText(dbHelper.getNombreSalonPorIDMesa(currentItem.getMesa()) + ": Ref. " + currentItem.getReferencia() + " WEB");
                        } else {

                            // Uses the last two digits of the id, for example id 1234 gives
                            // "Barra-34". An id with a single digit is shown whole.
                            holder.tv.setText("Barra" + "-" + String.valueOf(currentItem.getId()).substring(Math.max(0, String.valueOf(currentItem.getId()).length() - 2)));

                        }

                    }
                } else {
                    // For other installations, a positive table id gives the mesa2 label with the
                    // table name; otherwise the ticket name, or if that is empty the table looked
                    // up by row id.
                    holder.tv.setText(currentItem.getMesa() > 0 ? String.format(context.getResources().getString(R.string.mesa2), currentItem.getNombreMesa()) : String.valueOf(!currentItem.getNombre().equals("") ? currentItem.getNombre() : dbHelper.getMesaTicket(currentItem.getRowid())));
                }
            } else {
                // Same choice as above for tickets with no installation.
                holder.tv.setText(currentItem.getMesa() > 0 ? String.format(context.getResources().getString(R.string.mesa2), currentItem.getNombreMesa()) : String.valueOf(!currentItem.getNombre().equals("") ? currentItem.getNombre() : dbHelper.getMesaTicket(currentItem.getRowid())));
            }
        }
        if (currentItem.isDelivery()) {
            // This replaces the name set above: delivery cards show the ticket's waiter, others
            // the same diners label as above, while the visibility chosen above stays.
            holder.mesa.setText(currentItem.getCamarero());
        } else {
            holder.mesa.setText(currentItem.getComensales() == 0 ? "" : String.format(Locale.getDefault(),"PAX %d", currentItem.getComensales()));

        }

        //Si está marcado en configuración, añadimos el código corto de identificación.
        if (sp.getBoolean("activar_su_turno", false)) {

            // The code is appended to the title already set, so this step has to run after the
            // title is chosen.
            String id = String.valueOf(currentItem.getId());
            if (currentItem.getNum_ecom().length() > 2) {
                // A num_ecom longer than two characters adds " P" and its last two characters,
                // e.g. "10457" gives "P57".
                holder.tv.setText(holder.tv.getText() + " " + "P" + currentItem.getNum_ecom().substring(currentItem.getNum_ecom().length() - 2));

            } else {

                // Otherwise a new line gets "ST: " with the id's last two digits and the num_ecom,
                // e.g. id 1234 and "7" give "ST: 34 7".
                holder.tv.setText(holder.tv.getText() + " " + "\nST: " + id.substring(Math.max(0, id.length() - 2)) + " " + currentItem.getNum_ecom());
            }
        }

        //SI es delivery, buscamos y añadimos información de interés.
        if (currentItem.isDelivery()) {
            // In both branches the text from the database lookup above is replaced: delivery cards
            // show the preparation date, others the ticket's waiter or the none-assigned string.
            holder.camarero.setText(currentItem.getFechaPreparacion());
        } else {

            if (currentItem.getCamarero() != null) {

                holder.camarero.setText(currentItem.getCamarero());
            } else {
                holder.camarero.setText(context.getResources().getString(R.string.ningun_camarero));
            }

        }

        //El temporizador solo se muestra en la vista 0.
        if (sp.getInt("vistaActual", 0) != 0) {
            // Only view 0, the default when the preference is missing, shows the timer.
            holder.Temporizador.setVisibility(View.GONE);


        } else {
            holder.Temporizador.setVisibility(View.VISIBLE);

            // The timer uses the ticket font size, 25 sp when the preference is missing.
            holder.Temporizador.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_ticket", 25));


            // The time counts from the ticket's arrival, read from its wall-clock base as the
            // Mesas agrupadas card reads it and moved onto the elapsedRealtime clock that
            // Chronometer counts from, so rebinding or recycling does not reset it.
            holder.Temporizador.setBase(SystemClock.elapsedRealtime() - (System.currentTimeMillis() - currentItem.formatTimeMillis()));
            // start is called on every bind; the base set above keeps the shown time tied to the
            // ticket, not to the bind.
            holder.Temporizador.start();

        }

        //Ajustamos el texto al tamaño configurado por el usuario.
        holder.tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_ticket", 25));
        // The waiter text is 8 sp smaller than the title, e.g. 25 gives 17 sp.
        holder.camarero.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_ticket", 25) - 8);

        //Ponemos un color de fondo para cuando el item esté seleccionado u ocultar el selector.
        if (currentItem.isSeleccionado()) {

            // The shape is multiplied by the accent colour when selected and by COLOR_FONDO
            // otherwise; both branches set a filter, so a reused card never keeps the tint of its
            // previous ticket.
            holder.forma.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY));
        } else {
            holder.forma.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.COLOR_FONDO), PorterDuff.Mode.MULTIPLY));

        }

        if (convertView != null) {
            // The tinted shape is set again as the background of the card being returned.
            convertView.setBackground(holder.forma);
        }

        return convertView;
    }


    /**
     * Obtiene los tickets visible en la vista
     *
     * @return
     */
    public ArrayList<Ticket> getTickets() {
        // Returns the same list instance given to the constructor, so changes through it affect
        // this adapter.
        return Tickets;
    }
}
