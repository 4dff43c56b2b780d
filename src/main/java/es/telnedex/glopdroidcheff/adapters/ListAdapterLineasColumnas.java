/*
 * Builds one row view per kitchen order line (Linea), showing item, quantity, table label, timer
 * and a state colour, and lets staff move a line between states with a horizontal swipe. getView
 * reads SharedPreferences and the database through dbHelper on every bind, wires click and touch
 * listeners, and plays a slide animation when the Linea asks for one. A release more than 200
 * pixels to either side submits a right or left Callable to the thread pool and blocks until it
 * returns. Those callables change the Linea and the shared Lineas list, store the line, update
 * alarms through Alarmas, write a log line and publish a JSON state message; the touch handler
 * then calls notifyDataSetChanged so every row is rebound.
 */
package es.telnedex.glopdroidcheff.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.Dialogos.DialogoInformacion;
import es.telnedex.glopdroidcheff.Dialogos.DialogoNumArts;
import es.telnedex.glopdroidcheff.OnSwipeTouchListener;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Adapter for the column-style ticket view; rows use layout ticket_columnas, and getView, the
 * swipe callables and the cancel button all read and change the same Lineas list.
 */
public class ListAdapterLineasColumnas extends BaseAdapter {

    //region VARIABLES
    private static final String TAG = "ADAPTER_COLUMNAS";
    /**
     * Backing list held by reference, so removals made here, including those from the pool thread
     * inside right and left, change the caller's list too.
     */
    private ArrayList<Linea> Lineas;
    private Context context;
    private SharedPreferences sp;
    /**
     * Read once in the constructor, so toggling the timer preference only takes effect on a newly
     * built adapter.
     */
    private boolean switchSeleccionTemporizadores;


    /**
     * Holder of the row most recently bound; the swipe handlers read it at swipe time and use it
     * only to obtain a Context.
     */
    private ViewHolder holder;
    private DataBaseHelper dbHelper;
    /**
     * Formats clock times as HH:mm:ss in the device's default time zone, for served and cancelled
     * times and for the moments shown in the info dialog.
     */
    private SimpleDateFormat sdf;
    /**
     * Runs the right and left callables; each swipe submits one task and the UI thread waits for
     * its result.
     */
    private ExecutorService pool;

    //endregion

    //region VIEWHOLDER
    public static class ViewHolder {

        /**
         * Both drawables are fetched once per inflated row and retinted with a multiply colour
         * filter on every bind.
         */
        Drawable formaTemporizador;
        Drawable forma;


        Chronometer Temporizador;
        TextView tvArticulo;
        TextView tvCantidad;
        TextView tvMesa;
        TextView comentario;
        TextView info;
        TextView tvTextoCrono;
        TextView tvAnular;
        TextView colorMenu;
        TextView totalArticulos;

        /**
         * Nested list of detail rows from ListAdapterDetalles, resized to its content and shown or
         * hidden by the comment icon.
         */
        ListView ListaDetalles;

        LinearLayout layout;

        /**
         * Lock icon made visible when dbHelper reports the line's ticket as paid.
         */
        ImageView lockCobrado;


    }

    //endregion

    //Constructor de la clase
    public ListAdapterLineasColumnas(Context c, ArrayList<Linea> L, DataBaseHelper db) {


        super();

        this.context = c;

        // Default preferences hold view mode, filters, colours, font sizes and alarm thresholds;
        // most are read again on each bind, not cached.
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.switchSeleccionTemporizadores = sp.getBoolean("Switch_Seleccion_Temporizadores", false);
        // A fixed locale keeps the HH:mm:ss digits and separators the same on every device.
        this.sdf = new SimpleDateFormat("HH:mm:ss", Locale.FRANCE);
        // Stores the reference, not a copy; the caller sees every add and remove made by this
        // adapter.
        Lineas = L;
        // Swipes submit a state change here and then wait for it. Idle threads end by themselves,
        // so a replaced adapter keeps none alive.
        pool = Executors.newCachedThreadPool();
        dbHelper = db;
    }

    @Override
    public Object getItem(int pos) {
        // Returns the Linea itself; getView casts it back.
        return Lineas.get(pos);
    }

    /**
     * Devuelve el id de la linea
     */
    @Override
    public long getItemId(int pos) {
        // Uses the line's database id; because hasStableIds returns true, this id must stay with
        // the same line across refreshes.
        return Lineas.get(pos).getId();
    }

    /**
     * Devuelve el total de items de la lista
     */
    @Override
    public int getCount() {
        return Lineas.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A fresh holder is made on every call, but for a recycled view it is replaced by the one
        // stored in the view's tag.
        holder = new ViewHolder();

        // Screen width from these metrics is the travel distance of the slide animations; if no
        // WindowManager is returned the metrics stay zero and the slides move no distance.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Tomamos las medidas del dispositivo
        final DisplayMetrics metrics = new DisplayMetrics();

        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }


        final Linea groupLinea = (Linea) getItem(position);
        // The ticket feeds the table label and the info dialog; if it is null, the table block
        // below throws, logs the error and leaves the label as it was.
        Ticket ticket = dbHelper.getTicketConId(groupLinea.getId_ticket());

        // Views are inflated and their children looked up only when the ListView has no recycled
        // row to pass in.
        if (convertView == null) {

            // Creamos el View inflater para el Adapter
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (vi != null) {
                convertView = vi.inflate(R.layout.ticket_columnas, parent, false);
            }

            // If inflation fails there is no row to fill, so null is returned after logging.
            if (convertView == null) {
                Log.wtf(TAG, "convertview es null? por que?");
                return null;
            }

            holder.layout = (LinearLayout) convertView.findViewById(R.id.layout_tabla_linear);
            holder.Temporizador = (Chronometer) convertView.findViewById(R.id.crono_tv);
            holder.tvArticulo = (TextView) convertView.findViewById(R.id.art_tv_hijo);
            holder.tvCantidad = (TextView) convertView.findViewById(R.id.cant_tv_hijo);
            holder.tvMesa = (TextView) convertView.findViewById(R.id.mesa_tv);
            holder.comentario = (TextView) convertView.findViewById(R.id.comentario_icono);
            holder.info = (TextView) convertView.findViewById(R.id.info_icono);
            holder.tvTextoCrono = (TextView) convertView.findViewById(R.id.crono_tv_texto);
            holder.tvAnular = (TextView) convertView.findViewById(R.id.anular_tv);
            holder.colorMenu = (TextView) convertView.findViewById(R.id.menuColor);
            holder.ListaDetalles = (ListView) convertView.findViewById(R.id.lista_hijos_linea);
            holder.forma = context.getResources().getDrawable(R.drawable.customshape);
            holder.formaTemporizador = context.getResources().getDrawable(R.drawable.forma_temporizador);
            holder.totalArticulos = (TextView) convertView.findViewById(R.id.total_articulos);
            holder.lockCobrado = (ImageView) convertView.findViewById(R.id.lock_cobrado);

            // Tags are set only at inflation, so a recycled row keeps the Linea it was first bound
            // to in these tags.
            holder.Temporizador.setTag(groupLinea);
            holder.layout.setTag(groupLinea);
            // The chronometer is started once per inflated row and keeps running; each bind only
            // moves its base.
            holder.Temporizador.start();

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //hacemos que se muestre o no el total de articulos dependiendo del valor que se introduce en preferencias y la vista actual
        if (sp.getInt("vistaActual", 0) == 0 && sp.getBoolean("mostrar_total_articulos", false)) {
            // A total above 1 is shown; for example 3.0 becomes "3" after the trailing ".0" is
            // dropped, while 2.5 stays "2.5".
            Double cuenta = dbHelper.getTotalArticulos(groupLinea.getIdArticulo());
            if (cuenta > 1) {
                holder.totalArticulos.setVisibility(View.VISIBLE);
                holder.totalArticulos.setText(String.valueOf(cuenta).endsWith(".0") ? String.valueOf(cuenta).replace(".0", "") : String.valueOf(cuenta));
            } else {
                holder.totalArticulos.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.totalArticulos.setVisibility(View.INVISIBLE);
        }

        // A new listener replaces the old one on each bind so it always refers to this row's
        // Linea.
        holder.totalArticulos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //el dialogo solo se muestra en la vista de cocina
                if (sp.getInt("vistaActual", 0) != 0) {
                    return;
                }
                // The dialog lists quantities for the same article id as the count shown on the
                // badge.
                final DialogoNumArts builder = new DialogoNumArts(context, groupLinea.getIdArticulo()).setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setMessage(R.string.dialogo_cant_arts);
                // The dialog is created before the listener is attached so onCancelar can close
                // that instance.
                final AlertDialog alert = builder.create();
                builder.setOnLineaClickListener(new DialogoNumArts.OnLineaClickListener() {
                    @Override
                    public void onCancelar() {
                        alert.cancel();
                    }
                });
                alert.show();
            }
        });

        // A colour of 0 is treated as unset and replaced by COLOR_ESTADO_UNO, and this default is
        // written back into the Linea.
        if (groupLinea.getColorTicket() == 0) {
            groupLinea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
        }

        // Any background other than the default colour gets white timer text; the default
        // background uses the standard tab text colour.
        if (groupLinea.getColorTicket() != context.getResources().getColor(R.color.COLOR_ESTADO_UNO)) {
            holder.Temporizador.setTextColor(context.getResources().getColor(R.color.blanco));
        } else {
            holder.Temporizador.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text));
        }

        // The chronometer shows elapsedRealtime minus this base, so right restarts it at 00:00 by
        // setting the base to now, while left subtracts the stored elapsed time so counting
        // resumes where it left off.
        holder.Temporizador.setBase(groupLinea.getBase());

        // One database query per bind decides whether the paid lock is shown.
        if (dbHelper.ticketCobrado(groupLinea.getId_ticket())) {
            holder.lockCobrado.setVisibility(View.VISIBLE);
        } else {
            holder.lockCobrado.setVisibility(View.INVISIBLE);
        }

        // vistaActual selects the view: 0 is kitchen, 1 is served, and 2 is cancelled. In views 1
        // and 2, tvTextoCrono shows a fixed time in place of the chronometer, or a blank when timers
        // are off.
        switch (sp.getInt("vistaActual", 0)) {
            case 0:
                //Si esta en la cocina
                if (switchSeleccionTemporizadores) {
                    // In the kitchen view the live chronometer replaces the fixed text when timers
                    // are on; otherwise a single space keeps the text cell's size.
                    holder.Temporizador.setVisibility(View.VISIBLE);
                    holder.tvTextoCrono.setVisibility(View.GONE);
                } else {
                    holder.Temporizador.setVisibility(View.GONE);
                    holder.tvTextoCrono.setText(" ");
                    holder.tvTextoCrono.setVisibility(View.VISIBLE);
                }
                break;
            case 1:
                //Si estoy en la vista de servido
                if (switchSeleccionTemporizadores) {
                    // Shows the clock time the line reached the served state, not a running count.
                    holder.tvTextoCrono.setText(sdf.format(groupLinea.getTiempoHoraLlegadaServido().getTime()));
                } else {
                    holder.tvTextoCrono.setText(" ");
                }

                holder.Temporizador.setVisibility(View.GONE);
                holder.tvTextoCrono.setVisibility(View.VISIBLE);
                break;
            case 2:
                //Si estoy en la vista de anulado
                holder.tvArticulo.setText(String.format(context.getString(R.string.cancelled_line), groupLinea.getName()));
                holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                if (switchSeleccionTemporizadores) {
                    holder.tvTextoCrono.setText(sdf.format(groupLinea.getHoraAnulacion()));
                } else {
                    holder.tvTextoCrono.setText(" ");
                }

                holder.Temporizador.setVisibility(View.GONE);
                holder.tvTextoCrono.setVisibility(View.VISIBLE);
                // Cancelling an already cancelled line is not offered, so the cancel button is
                // hidden.
                holder.tvAnular.setVisibility(View.GONE);
                break;

        }


        //region Animacion al cambiar de estado

        ObjectAnimator an1 = ObjectAnimator.ofFloat(holder.layout, "alpha", .6f, 1.0f);
        // Slides the row's left edge in from the screen width to 0 over 100 ms; an3 instead grows
        // the right edge from 0 to the screen width.
        ValueAnimator an2 = ObjectAnimator.ofInt(holder.layout, "left", metrics.widthPixels, 0);
        ValueAnimator an3 = ObjectAnimator.ofInt(holder.layout, "right", 0, metrics.widthPixels);

        an1.setDuration(300);
        an2.setDuration(100);
        an3.setDuration(100);

        an3.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // When the slide ends, the Linea is told through finalizarAnimacion; getAnimacion
                // is read again on every bind and decides whether a slide plays.
                groupLinea.finalizarAnimacion();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        an2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                groupLinea.finalizarAnimacion();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Value 1 plays the left-edge slide and 2 the right-edge slide; any other value plays
        // nothing.
        switch (groupLinea.getAnimacion()) {
            case 1:
                an2.start();
                break;
            case 2:
                an3.start();
                break;

        }
        //endregion

        //region Listeners de la linea
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap shows the item name and the waiter found by the line's employee id.
                Toast.makeText(context, groupLinea.getName() + " - " + dbHelper.getCamareroConID(groupLinea.getIdEmpleado()), Toast.LENGTH_SHORT).show();
            }
        });


        /**
         * Aqui creamos el listener para cambiar de estado la linea
         * Si vamos a la derecha, vamos avanzando linea por linea
         * Si vamos a la izquierda, vamos retrocediendo linea por linea
         */
        convertView.setOnTouchListener(new OnSwipeTouchListener(context) {
            // These fields belong to one listener, and a new listener is made on every bind: x is
            // the latest touch x, dx the x at touch-down.
            float x = 0;
            float dx = 0;
            float y;
            float dy = 0;
            float posicionInicial;
            // Minimum horizontal travel in pixels for a release to count as a swipe.
            float limite = 200;

            //Procedimiento de avanzar el estado (derecha)
            @Override
            public void onSwipeRight() {
                boolean puedocambiar = false;

                // The Context is used only to reach the connectivity service and to build the
                // alert.
                ConnectivityManager conn = (ConnectivityManager) holder.colorMenu.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                // With no active network this returns null, which is handled the same as a
                // disconnected network.
                NetworkInfo connect = conn.getActiveNetworkInfo();

                // A connection is required before any state change because each change is also
                // published as a message.
                if (connect != null && connect.isConnected()) {
                    puedocambiar = true;
                    System.out.println("Estoy conectado");
                } else {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(holder.colorMenu.getContext());
                    alerta.setTitle("Error de red");
                    alerta.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                    alerta.setPositiveButton("Aceptar", null);
                    AlertDialog dialogo = alerta.create();
                    dialogo.show();
                }

                if (puedocambiar) {
                    Future<Boolean> future;


                    try {
                        // get() makes the UI thread wait until the callable has finished, so the
                        // notifyDataSetChanged after the swipe already sees the new state and list
                        // contents.
                        future = pool.submit(new right(groupLinea));
                        future.get();
                    } catch (InterruptedException e) {
                        // Errors are only logged; the user gets no message and the swipe ends.
                        Log.e(TAG, "onSwipeRight: " + e.getLocalizedMessage());
                    } catch (ExecutionException e) {
                        Log.e(TAG, "onSwipeRight: " + e.getLocalizedMessage());
                    }


                }
            }


            //Procedimiento de retroceder el estado (izquierda)
            @Override
            public void onSwipeLeft() {
                boolean puedocambiar = false;

                // Same connectivity check as onSwipeRight, applied before a line is moved back.
                ConnectivityManager conn = (ConnectivityManager) holder.colorMenu.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo connect = conn.getActiveNetworkInfo();

                if (connect != null && connect.isConnected()) {
                    puedocambiar = true;
                    System.out.println("Estoy conectado");
                } else {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(holder.colorMenu.getContext());
                    alerta.setTitle("Error de red");
                    alerta.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                    alerta.setPositiveButton("Aceptar", null);
                    AlertDialog dialogo = alerta.create();
                    dialogo.show();
                }

                if (puedocambiar) {
                    Future<Boolean> future;


                    try {
                        // Waits for left to finish for the same reason as in onSwipeRight.
                        future = pool.submit(new left(groupLinea));
                        future.get();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "onSwipeLeft: " + e.getLocalizedMessage());
                    } catch (ExecutionException e) {
                        Log.e(TAG, "onSwipeLeft: " + e.getLocalizedMessage());
                    }


                }

            }

            /**
             * Procedimiento para hacer el slide de la linea
             * @param view vista sobre la que estamos pulsando
             * @param e evento del onTouch
             * @return boolean que indica si hemos elegido la funcion (S/N)
             */
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                // Cancelled lines ignore drags; returning false lets the view handle the event
                // itself, so a tap on them still reaches the click listener.
                if (groupLinea.isAnulada()) {
                    return false;
                }


                // Keeps the row shifted by x - dx while the finger moves; for example, touch-down
                // at 50 and a move to 170 shifts it 120 pixels.
                Animation an1 = new TranslateAnimation(Animation.ABSOLUTE, x - dx, Animation.ABSOLUTE, x - dx, Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0);
                // On release the row slides back from its current offset to its resting position.
                Animation an2 = new TranslateAnimation(Animation.ABSOLUTE, x - dx, Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);

                // fillAfter keeps each animation's final offset in place so the row does not jump
                // between events.
                an1.setFillAfter(true);
                an2.setFillAfter(true);

                an1.setDuration(100);
                an2.setDuration(100);

                an1.setRepeatCount(0);
                an1.setRepeatMode(Animation.REVERSE);
                an1.setInterpolator(new LinearInterpolator());

                view.startAnimation(an1);

                // x is updated only after the animation is built, so the shift drawn uses the
                // previous event's x.
                x = e.getX();

                Log.i(TAG, String.format("onTouch: [x: %f, dx: %f, posIni:%f]%d", x, dx, posicionInicial, e.getActionMasked()));


                // At touch-down x and dx are set to the same value, so every later offset is
                // measured from the touch-down point.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dx = e.getX();
                    posicionInicial = x - dx; // Guardamos la posicion inicial
                }

                if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    an1.cancel();
                    view.startAnimation(an2);

                    // Example: touch-down at 300 and release at 80 give 220 > 200, a left swipe;
                    // 100 to 350 gives 250, a right swipe; a travel of 200 or less is a tap and
                    // fires the click listener.
                    if (dx - x > limite) {
                        //Swipe para la izquierda (retroceder estados)
                        onSwipeLeft();
                    } else if (x - dx > limite) {
                        //Swipe para la derecha (avanzar estados)
                        onSwipeRight();
                    } else {
                        view.performClick();
                    }


                    // Runs after any release, taps included, so all rows are rebound with the
                    // states and list changes just made.
                    ListAdapterLineasColumnas.this.notifyDataSetChanged();

                }

                // Consuming every event stops the view's own click handling, which is why a tap
                // must go through performClick above.
                return true;
            }
        });
        //endregion

        // Estado normal y anulado
        if (sp.getInt("vistaActual", 0) != 2) {
            if (groupLinea.isAnulada()) {
                holder.tvArticulo.setText(String.format(context.getString(R.string.cancelled_line), groupLinea.getName()));
                holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                holder.Temporizador.setVisibility(View.GONE);
                holder.tvAnular.setVisibility(View.VISIBLE);
            } else {
                holder.tvArticulo.setText(groupLinea.getName());
                holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                holder.tvAnular.setVisibility(View.GONE);
            }

            // region Anular
            holder.tvAnular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling archives the line in the database, drops it from the shared list,
                    // plays a sound and refreshes the rows.
                    dbHelper.archivarLinea(groupLinea.getId());
                    Lineas.remove(groupLinea);
                    Sonidos.play(Sonidos.PAPEL_ARRUGADO);
                    ListAdapterLineasColumnas.this.notifyDataSetChanged();
                }
            });
            //endregion
        }

        //region CANTIDAD
        holder.tvCantidad.setText(String.valueOf(groupLinea.getCantidad()).endsWith(".0") ? String.valueOf(groupLinea.getCantidad()).replace(".0", "") : String.valueOf(groupLinea.getCantidad()));

        //endregion


        //region ColorMenu
        holder.colorMenu.setBackgroundColor(groupLinea.getColorMenu());
        //endregion

        try {
            // Each branch below sets the table label; any exception in this block, such as a null
            // ticket or table name, is logged and the label is left as it was.
            String mesa = dbHelper.getMesaTicket(ticket.getRowid());

            if (mesa.equalsIgnoreCase("Barra")) {
                holder.tvMesa.setText(mesa);
            } else {
                holder.tvMesa.setText(String.format("Mesa: %s", mesa));
            }

            //si es a domicilio
            if (ticket.isDelivery()) {
                if ("ECOM".equalsIgnoreCase(ticket.getInstalacion())) {
                    holder.tvMesa.setText(dbHelper.getNombreSalonPorIDMesa(ticket.getMesa()) + ": Ref. " + ticket.getReferencia() + " WEB");
                } else {
                    holder.tvMesa.setText(dbHelper.getNombreSalonPorIDMesa(ticket.getMesa()) + ": Ref. " + ticket.getReferencia());
                }
            } else if (ticket.getInstalacion() != null) {
                // Non-delivery ECOM tickets prefer the table name; without one they show the room
                // and reference when an address code exists, or otherwise "Barra-" with the ticket
                // id's last two digits.
                if (ticket.getInstalacion().equalsIgnoreCase("ECOM")) {
                    if (ticket.getNombreMesa() == null || ticket.getNombreMesa().equals("")) {
                        if (ticket.getCodDireccion() > 0) {
                            holder.tvMesa.setText(dbHelper.getNombreSalonPorIDMesa(ticket.getMesa()) + ": Ref. " + ticket.getReferencia() + " WEB");
                        } else {
                            StringBuilder barraString = new StringBuilder("Barra");
                            // This shows the last two digits of the ticket id, so id 1234 gives
                            // "Barra-34". Shorter ids are shown whole.
                            holder.tvMesa.setText(barraString.append("-").append(String.valueOf(ticket.getId()).substring(Math.max(0, String.valueOf(ticket.getId()).length() -  2))));
                        }

                    } else {
                        holder.tvMesa.setText(ticket.getNombreMesa());
                    }
                } else {
                    // A table id above 0 formats the table name through mesa2; otherwise the
                    // ticket name is used, or the database table text if that name is empty.
                    String texto = ticket.getMesa() > 0 ? String.format(context.getResources().getString(R.string.mesa2), ticket.getNombreMesa()) : String.valueOf(ticket.getNombre().equals("") ? dbHelper.getMesaTicket(ticket.getRowid()) : ticket.getNombre());
                    holder.tvMesa.setText(texto);
                }
            } else {
                String texto = ticket.getMesa() > 0 ? String.format(context.getResources().getString(R.string.mesa2), ticket.getNombreMesa()) : String.valueOf(ticket.getNombre().equals("") ? dbHelper.getMesaTicket(ticket.getRowid()) : ticket.getNombre());
                holder.tvMesa.setText(texto);
            }

            //si se ha marcado la opción de "Activar su turno" se añade el turno al texto de la mesa
            if (sp.getBoolean("activar_su_turno", false)) {
                String id_ticket = "" + ticket.getId();

                if (ticket.getNum_ecom().length() > 2) {
                    holder.tvMesa.setText(holder.tvMesa.getText() + " P" + (ticket.getNum_ecom().substring(ticket.getNum_ecom().length() - 2)));
                } else {
                    holder.tvMesa.setText(holder.tvMesa.getText() + " \nST: " + (id_ticket.substring(Math.max(0, id_ticket.length() - 2))) + " " + ticket.getNum_ecom());
                }
            }

        } catch (Exception exc) {
            Log.e(TAG, "Error cargando la mesa: " + exc.getMessage());
        }
        // The info dialog shows the waiter, room, arrival time and the time and duration of each
        // later state; a missing state shows "-".
        holder.info.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Formatting durations in GMT makes a millisecond count read as elapsed time, so
                // 125000 ms gives "00:02:05"; with HH, counts of 24 hours or more wrap around.
                SimpleDateFormat timer = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                timer.setTimeZone(TimeZone.getTimeZone("GMT"));

                String horaPreparacion = "";
                String tiempoPreparacion = "";
                String horaServir = "-";
                String tiempoServir = "";
                String horaServido = "-";
                String tiempoServido = "";

                // Preparation data is shown only when both the duration and its moment are set;
                // serving and served need only a nonzero duration.
                if (groupLinea.getTiempoPreparacion() != 0 && groupLinea.getTiempoHoraLlegadaPreparacion() != null) {
                    horaPreparacion = sdf.format(groupLinea.getTiempoHoraLlegadaPreparacion());
                    tiempoPreparacion = "(" + timer.format(groupLinea.getTiempoPreparacion()) + ")";
                } else {
                    horaPreparacion = "-";
                }

                if (groupLinea.getTiempoServir() != 0) {
                    horaServir = sdf.format(groupLinea.getTiempoHoraLlegadaServir());
                    tiempoServir = "(" + timer.format(groupLinea.getTiempoServir()) + ")";
                }

                if (groupLinea.getTiempoServido() != 0) {
                    horaServido = sdf.format(groupLinea.getTiempoHoraLlegadaServido());
                    tiempoServido = "(" + timer.format(groupLinea.getTiempoServido()) + ")";
                }

                Resources res = context.getResources();
                Spanned camareroText = Html.fromHtml(String.format(res.getString(R.string.camarero_dialogo), dbHelper.getCamareroLinea(groupLinea.getId())));
                String salon = dbHelper.getSalon(groupLinea.getId_ticket());
                Spanned recibido = Html.fromHtml(String.format(res.getString(R.string.recibido_dialogo), groupLinea.getHoraLlegada()));
                Spanned preparacion = Html.fromHtml(String.format(res.getString(R.string.preparacion_dialogo), horaPreparacion, tiempoPreparacion));
                Spanned servir = Html.fromHtml(String.format(res.getString(R.string.servir_dialogo), horaServir, tiempoServir));
                Spanned servido = Html.fromHtml(String.format(res.getString(R.string.servido_dialogo), horaServido, tiempoServido));
                String mesa = dbHelper.getMesaTicket(ticket.getRowid());
                if (groupLinea.haSidoReclamado() == 1) {
                    // The title joins the table text with the line's ticket reference; the dialog
                    // cannot be dismissed by tapping outside, and its OK button only closes it.
                    DialogoInformacion builder = new DialogoInformacion(context, camareroText, salon, recibido, preparacion, servir, servido).setTitle(context.getString(R.string.informacion_de_la_mesa) + " " + mesa + " " + context.getString(R.string.referencia) + " " + groupLinea.getId_lin_ticket())
                            .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                            .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.dialogo_aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }

                else {
                    DialogoInformacion builder = new DialogoInformacion(context, camareroText, salon, recibido, preparacion, servir, servido).setTitle(context.getString(R.string.informacion_de_la_mesa) + " " + mesa + " " + context.getString(R.string.referencia) + " " + groupLinea.getId_lin_ticket())
                            .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                            .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.dialogo_aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }


            }
        });

        //region HIJOS DEL GROUP VIEW
        ListAdapterDetalles detalleLineas = new ListAdapterDetalles(context, groupLinea.getId());

        holder.ListaDetalles.setAdapter(detalleLineas);

        // The comment icon is the toggle for the details, so it is shown only when there are
        // details to expand.
        if (detalleLineas.getCount() > 0) {
            holder.comentario.setVisibility(View.VISIBLE);
        } else {
            holder.comentario.setVisibility(View.INVISIBLE);
        }

        // A ListView nested in a row does not size itself, so its height is set from its children
        // before the expanded state is applied.
        Utils.justifyListViewHeightBasedOnChildren(holder.ListaDetalles);


        Utils.setGrupoExpandido(groupLinea.isSeleccionado(), holder.ListaDetalles);

        // The field holder changes on later binds, so the listener captures this bind's holder.
        final ViewHolder finalHolder = holder;
        holder.comentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The expanded state is stored on the Linea, so rebinding the row keeps it open or
                // closed.
                groupLinea.setSeleccionado(!groupLinea.isSeleccionado());
                Utils.setGrupoExpandido(groupLinea.isSeleccionado(), finalHolder.ListaDetalles);
            }
        });
        //endregion

        //region Aplicamos el color
        holder.Temporizador.setBackgroundColor(groupLinea.getColorTicket());

        // Font sizes are read in sp units; the defaults come from a dimension in pixels cast to
        // int and then used as sp.
        holder.Temporizador.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_ticket", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));

        holder.tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        holder.tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        holder.tvMesa.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        holder.tvTextoCrono.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));


        // MULTIPLY tints the timer shape with the ticket colour chosen by the alarm level or
        // state.
        holder.formaTemporizador.setColorFilter(new PorterDuffColorFilter(groupLinea.getColorTicket(), PorterDuff.Mode.MULTIPLY));
        holder.Temporizador.setBackground(holder.formaTemporizador);


        // getColorLinea picks the colour stored for the row's state.
        holder.forma.setColorFilter(new PorterDuffColorFilter(getColorLinea(groupLinea), PorterDuff.Mode.MULTIPLY));
        convertView.setBackground(holder.forma);
        //endregion

        // return the whole rows
        return convertView;

    }

    /**
     * Returns the user-picked colour for each state, falling back to the default colour string in
     * resources; any state outside -1 to 3 gives 0.
     */
    private int getColorLinea(Linea linea) {
        int colorLinea = 0;
        switch (linea.getEstado()) {
            case -1:
                colorLinea = sp.getInt("Color_picker_Boton_Reclamado", Color.parseColor(context.getString(R.string.color_defecto_reclamado)));
                break;
            case 0:
                colorLinea = sp.getInt("Color_Picker_Boton_Recibido", Color.parseColor(context.getString(R.string.color_defecto_recibido)));
                break;
            case 1:
                colorLinea = sp.getInt("Color_Picker_Boton_Preparacion", Color.parseColor(context.getString(R.string.color_defecto_preparacion)));
                break;
            case 2:
                colorLinea = sp.getInt("Color_Picker_Boton_Servir", Color.parseColor(context.getString(R.string.color_defecto_servir)));
                break;
            case 3:
                colorLinea = sp.getInt("Color_Picker_Boton_Servido", Color.parseColor(context.getString(R.string.color_defecto_servido)));
                break;
        }
        return colorLinea;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    @Override
    public int getItemViewType(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Tells the ListView that getItemId values stay with the same line across
        // notifyDataSetChanged.
        return true;
    }


    /**
     * Avanza el estado de la linea y lo guarda en la BD del dispositivo
     */
    public class right implements Callable<Boolean> {


        /**
         * The line to move; it is the same object held in Lineas and bound in getView.
         */
        private Linea l;


        public right(Linea l) {
            this.l = l;
        }

        /**
         * Calculo del tiempo de preparación y servir del plato
         *
         * @param linea linea a calcular
         */
        private void CalcularTiempo(Linea linea) {


            long cronoTiempo;

            // Arrival time in milliseconds, the start of the preparation duration.
            long cronoTiempoLlegada = linea.getHoraLlegadaDate().getTime();

            // Called after estado has been changed, so comparing with estadoAnterior tells whether
            // the line moved forward or back.
            if (linea.getEstado() > linea.getEstadoAnterior()) {
                switch (linea.getEstado()) {
                    case 0:

                        break;

                    case 1:
                        // Reaching preparation stores now and the time since arrival; e.g. arrival
                        // 12:00:00 and now 12:07:30 give 450000 ms.
                        Date currentTimePreparacion = Calendar.getInstance().getTime();

                        cronoTiempo = currentTimePreparacion.getTime() - cronoTiempoLlegada;

                        linea.setTiempoHoraLlegadaPreparacion(currentTimePreparacion);
                        linea.setTiempoPreparacion(cronoTiempo);
                        break;

                    case 2:
                        // Obtenemos la hora que se resto en el temporizador de preparacion
                        // Si no existe, la hora es la de llegada
                        long cronoTiempoPreparacion;
                        try {
                            cronoTiempoPreparacion = linea.getTiempoHoraLlegadaPreparacion().getTime();
                        } catch (NullPointerException e) {
                            // If no preparation moment was recorded, the getter returns null and
                            // the serving duration is measured from arrival.
                            cronoTiempoPreparacion = linea.getHoraLlegadaDate().getTime();
                        }

                        Date currentTimeServir = Calendar.getInstance().getTime();
                        cronoTiempo = currentTimeServir.getTime() - cronoTiempoPreparacion;

                        linea.setTiempoHoraLlegadaServir(currentTimeServir);
                        linea.setTiempoServir(cronoTiempo);

                        break;
                    case 3:
                        // The served duration starts at the moment the line reached the serving
                        // state, so that moment must be set.
                        long cronoTiempoServir = linea.getTiempoHoraLlegadaServir().getTime();
                        Date currentTimeServidor = Calendar.getInstance().getTime();

                        cronoTiempo = currentTimeServidor.getTime() - cronoTiempoServir;

                        linea.setTiempoHoraLlegadaServido(currentTimeServidor);
                        linea.setTiempoServido(cronoTiempo);

                        break;
                }
            } else {
                // Moving back keeps the time spent in the state being returned to and clears the
                // moment and duration of the state just left.
                switch (linea.getEstado()) {
                    case 0:

                        Date currentTimePreparacion = Calendar.getInstance().getTime();
                        cronoTiempo = currentTimePreparacion.getTime() - linea.getHoraLlegadaDate().getTime();

                        linea.setCronoPreparacionAtras(cronoTiempo);

                        linea.setTiempoHoraLlegadaPreparacion(null);

                        linea.setTiempoPreparacion(0);
                        break;

                    case 1:

                        Date currentTimeServir = Calendar.getInstance().getTime();
                        cronoTiempo = currentTimeServir.getTime() - linea.getTiempoHoraLlegadaPreparacion().getTime();

                        linea.setCronoServirAtras(cronoTiempo);

                        linea.setTiempoHoraLlegadaServir(null);
                        linea.setTiempoServir(0);
                        break;
                    case 2:
                        Date currentTimeServido = Calendar.getInstance().getTime();
                        cronoTiempo = currentTimeServido.getTime() - linea.getTiempoHoraLlegadaServir().getTime();

                        linea.setCronoServidoAtras(cronoTiempo);

                        linea.setTiempoHoraLlegadaServido(null);
                        linea.setTiempoServido(0);
                        break;
                }
            }
        }

        @Override
        public Boolean call() throws Exception {
            // States below ESTADO_PARA_SERVIR, except ESTADO_RECLAMADO, move forward by one.
            if (this.l.getEstado() < Linea.ESTADO_PARA_SERVIR && this.l.getEstado() != Linea.ESTADO_RECLAMADO) {
                // With the filtered view on and no filters, the line leaves this list; with
                // filters, it stays only if its new state is in filtrosActivos or equals the
                // "filtro" preference (default 5). E.g. state 0 with filters {"1"} stays.
                Set<String> setFiltros = sp.getStringSet("filtrosActivos", new HashSet<String>(new ArrayList<String>()));
                if (sp.getBoolean("vistaFiltrada", false) && setFiltros.isEmpty()) {

                    Lineas.remove(this.l);
                } else if (!setFiltros.isEmpty()) {
                    if (!setFiltros.contains(String.valueOf(this.l.getEstado() + 1)) && sp.getInt("filtro", 5) != this.l.getEstado() + 1) {
                        Lineas.remove(this.l);
                    }
                }
                // estadoAnterior is set before the increment so CalcularTiempo sees a forward
                // move.
                this.l.setEstadoAnterior(this.l.getEstado());
                this.l.setEstado(this.l.getEstado() + 1);

                CalcularTiempo(this.l);

                this.l.animarIzquierda();


                // A base of now restarts the chronometer for the new state, and haSonado 0 and the
                // default colour clear the alarm level.
                this.l.setBase(SystemClock.elapsedRealtime());
                this.l.setHaSonado(0);

                this.l.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));

                // The line is stored before its alarm is rescheduled.
                this.l.updateDb(context);
                Alarmas.addAlarm(context, l);



                // A missing ticket makes building the log text throw, which the catch below
                // absorbs.
                Ticket ticket = dbHelper.getTicketIDTicket((int) l.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + this.l.getEstadoAnterior() + " Estado actual -" + this.l.getEstado() + "Mesa: " + ticket.getMesa() + " Ticket: " + this.l.getId_ticket() + " Linea: " + this.l.getId_lin_ticket() + " Producto: " + this.l.getName());
                }catch(Exception e){
                    //Si hay fallo al escribir la linea de log no tiene por que petar nada
                }


            }
            else if (this.l.getEstado() == Linea.ESTADO_RECLAMADO) {
                // This uses the same filter rule as above. Here the state compared is estado + 2,
                // which is 1, the state the line actually moves to.
                Set<String> setFiltros = sp.getStringSet("filtrosActivos", new HashSet<String>(new ArrayList<String>()));
                if (sp.getBoolean("vistaFiltrada", false) && setFiltros.isEmpty()) {

                    Lineas.remove(this.l);
                } else if (!setFiltros.isEmpty()) {
                    if (!setFiltros.contains(String.valueOf(this.l.getEstado() + 2)) && sp.getInt("filtro", 5) != this.l.getEstado() + 2) {
                        Lineas.remove(this.l);
                    }
                }

                this.l.setEstadoAnterior(this.l.getEstado());
                // Unlike the branch above, the ticket colour is not reset here.
                this.l.setEstado(this.l.getEstado() + 2);


                CalcularTiempo(this.l);


                this.l.animarIzquierda();

                this.l.setBase(SystemClock.elapsedRealtime());
                this.l.setHaSonado(0);



                this.l.updateDb(context);
                Alarmas.addAlarm(context, l);

                Ticket ticket = dbHelper.getTicketIDTicket((int) l.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + this.l.getEstadoAnterior() + " Estado actual -" + this.l.getEstado() + "Mesa: " + ticket.getMesa() + " Ticket: " + this.l.getId_ticket() + " Linea: " + this.l.getId_lin_ticket() + " Producto: " + this.l.getName());
                } catch (Exception e) {
                    //no queremos que pete la aplicacion si no peude guardar la linea de log
                }

            } else if (this.l.getEstado() == Linea.ESTADO_PARA_SERVIR) {
                // A line ready to serve always leaves this list, whatever the filters, when it is
                // marked served.
                Lineas.remove(this.l);
                this.l.setEstadoAnterior(this.l.getEstado());
                this.l.setEstado(this.l.getEstado() + 1);



                CalcularTiempo(this.l);


                this.l.updateDb(context);
                // A served line needs no more alarms, so its alarm is stopped instead of added.
                Alarmas.stopAlarm(context, l);

                // Once every line of the ticket is served and the ticket is paid, the ticket is
                // deleted.
                if (dbHelper.comprobarTicketServido(l.getId_ticket()) && dbHelper.ticketCobrado(l.getId_ticket())) {
                    dbHelper.eliminarTicket(l.getId_ticket());
                }

                Ticket ticket = dbHelper.getTicketIDTicket((int) l.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + this.l.getEstadoAnterior() + " Estado actual -" + this.l.getEstado() + "Mesa: " + ticket.getMesa() + " Ticket: " + this.l.getId_ticket() + " Linea: " + this.l.getId_lin_ticket() + " Producto: " + this.l.getName());
                } catch (Exception e) {
                    //Si hay fallo al escribir la linea de log no tiene por que petar nada
                }

            }

            if (this.l.getEstado() == Linea.ESTADO_SERVIDO) {

                // The stored timing of a served line is cleared by tiempoNull.
                this.l.tiempoNull();

            }

            Log.d(TAG, "Cambio de estado: " + this.l.getEstadoAnterior() + " -> " + this.l.getEstado());

            // A message goes out only when estadoAnterior differs from estado, which holds after
            // each branch above.
            if (this.l.getEstadoAnterior() != this.l.getEstado()) {
                JSONObject item = new JSONObject();

                item.accumulate("id_linea", String.valueOf(l.getId()));
                // impresion is 1 only when impresion_directa and activar_impresion are on and
                // impresion_estado (default "2") equals the new state, e.g. a move to state 2 with
                // the default setting.
                item.accumulate("impresion", (sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado", "2").equals(String.valueOf(l.getEstado())) && (sp.getBoolean("activar_impresion", false))) ? 1 : 0);
                item.accumulate("estado", "" + l.getEstado());
                item.accumulate("accion", "cambio_estado");
                // Other devices learn of the change through this message, published via
                // SplashActivity2.rabbitMQ.
                SplashActivity2.rabbitMQ.publishMessage(item.toString());
            }
            return true;
        }
    }

    /**
     * Runs on the pool thread like right, but moves the line back one state and resumes its
     * earlier timer.
     */
    public class left implements Callable<Boolean> {

        private Linea l;

        public left(Linea l) {
            this.l = l;
        }

        /**
         * Calculo del tiempo de preparación y servir del plato
         *
         * @param linea linea a calcular
         */
        private void CalcularTiempo(Linea linea) {
            //Minutos a partir de los que cambia el color del ticket

            int min = sp.getInt("primer_tiempo_ticket", 4);
            int moreMin = sp.getInt("segundo_tiempo_ticket", 10);


            long cronoTiempo;

            // Arrival time in milliseconds, the start of the time restored when going back to the
            // received state.
            long cronoTiempoLlegada = linea.getHoraLlegadaDate().getTime();

            if (linea.getEstado() > linea.getEstadoAnterior()) {
                switch (linea.getEstado()) {
                    case 0:

                        break;

                    case 1:
                        Date currentTimePreparacion = Calendar.getInstance().getTime();

                        cronoTiempo = currentTimePreparacion.getTime() - cronoTiempoLlegada;

                        linea.setTiempoHoraLlegadaPreparacion(currentTimePreparacion);
                        linea.setTiempoPreparacion(cronoTiempo);
                        break;

                    case 2:
                        // Obtenemos la hora que se resto en el temporizador de preparacion
                        // Si no existe, la hora es la de llegada

                        long cronoTiempoPreparacion;
                        try {
                            cronoTiempoPreparacion = linea.getTiempoHoraLlegadaPreparacion().getTime();
                        } catch (NullPointerException e) {
                            cronoTiempoPreparacion = linea.getHoraLlegadaDate().getTime();
                        }

                        Date currentTimeServir = Calendar.getInstance().getTime();
                        cronoTiempo = currentTimeServir.getTime() - cronoTiempoPreparacion;

                        linea.setTiempoHoraLlegadaServir(currentTimeServir);
                        linea.setTiempoServir(cronoTiempo);

                        break;
                    case 3:
                        long cronoTiempoServir = linea.getTiempoHoraLlegadaServir().getTime();
                        Date currentTimeServidor = Calendar.getInstance().getTime();

                        cronoTiempo = currentTimeServidor.getTime() - cronoTiempoServir;

                        linea.setTiempoHoraLlegadaServido(currentTimeServidor);
                        linea.setTiempoServido(cronoTiempo);

                        break;
                }
            } else {
                // Called after the decrement, so this branch handles the state the line returns
                // to.
                switch (linea.getEstado()) {
                    case 0:

                        Date currentTimePreparacion = Calendar.getInstance().getTime();
                        cronoTiempo = currentTimePreparacion.getTime() - linea.getHoraLlegadaDate().getTime();

                        // The time spent since arrival is kept so call can set the chronometer
                        // base and resume from it.
                        linea.setCronoPreparacionAtras(cronoTiempo);

                        linea.setTiempoHoraLlegadaPreparacion(null);

                        linea.setTiempoPreparacion(0);


                        // Example with defaults: 7 minutes is 420000 ms, above 240000 and at most
                        // 600000, so the second colour applies; 12 minutes gives the third colour;
                        // at or under 4 minutes the default colour returns. Above 4 minutes with
                        // alarms off, the colour is left as it was.
                        if (cronoTiempo > (min * 60 * 1000)) {
                            if (sp.getBoolean("activar_alarmas", false)) {


                                if (cronoTiempo > (moreMin * 60 * 1000)) {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                    l.setHaSonado(3);
                                } else {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                    l.setHaSonado(2);
                                }

                            }
                        } else {
                            l.setHaSonado(0);
                            l.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                        }

                        break;

                    case 1:

                        Date currentTimeServir = Calendar.getInstance().getTime();
                        // When the preparation moment is null, the subtraction uses the arrival
                        // time, not tiempoInsertado.
                        long tiempoInsertado = linea.getTiempoHoraLlegadaPreparacion() == null ? SystemClock.elapsedRealtime() : linea.getTiempoHoraLlegadaPreparacion().getTime();
                        cronoTiempo = currentTimeServir.getTime() - (linea.getTiempoHoraLlegadaPreparacion() == null ? cronoTiempoLlegada : tiempoInsertado);

                        // Time since the preparation moment, or since arrival when none was
                        // recorded, becomes the resumed preparation count.
                        linea.setCronoServirAtras(cronoTiempo);

                        linea.setTiempoHoraLlegadaServir(null);
                        linea.setTiempoServir(0);

                        if (cronoTiempo > (min * 60 * 1000)) {
                            if (sp.getBoolean("activar_alarmas", false)) {


                                if (cronoTiempo > (moreMin * 60 * 1000)) {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                    l.setHaSonado(3);
                                } else {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                    l.setHaSonado(2);
                                }

                            }
                        } else {
                            l.setHaSonado(0);
                            l.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                        }

                        break;
                    case 2:
                        Date currentTimeServido = Calendar.getInstance().getTime();
                        // The serving state is resumed from the moment the line entered it, so
                        // that moment must be set.
                        cronoTiempo = currentTimeServido.getTime() - linea.getTiempoHoraLlegadaServir().getTime();

                        linea.setCronoServidoAtras(cronoTiempo);

                        linea.setTiempoHoraLlegadaServido(null);
                        linea.setTiempoServido(0);

                        if (cronoTiempo > (min * 60 * 1000)) {
                            if (sp.getBoolean("activar_alarmas", false)) {


                                if (cronoTiempo > (moreMin * 60 * 1000)) {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                    l.setHaSonado(3);
                                } else {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                    l.setHaSonado(2);
                                }

                            }
                        } else {
                            l.setHaSonado(0);
                            l.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                        }

                        break;
                }
            }

        }

        @Override
        public Boolean call() throws Exception {
            // A line in state 0 or -1 cannot go back. When estado_servido is set, a served line
            // (state 3) is locked as well, and the database write below is skipped too.
            final boolean cambiado = this.l.getEstado() > Linea.ESTADO_RECIBIDO && !(sp.getBoolean("estado_servido", false) && this.l.getEstado() == Linea.ESTADO_SERVIDO);
            if (cambiado) {
                // Uses the same filter rule as right, but checks the state the line moves back to,
                // estado - 1.
                Set<String> setFiltros = sp.getStringSet("filtrosActivos", new HashSet<String>(new ArrayList<String>()));
                if (sp.getBoolean("vistaFiltrada", false) && setFiltros.isEmpty()) {

                    Lineas.remove(this.l);
                } else if (!setFiltros.isEmpty()) {
                    if (!setFiltros.contains(String.valueOf(this.l.getEstado() - 1)) && sp.getInt("filtro", 5) != this.l.getEstado() - 1) {
                        Lineas.remove(this.l);
                    }
                }

                // estadoAnterior is set first so CalcularTiempo takes its backward branch.
                this.l.setEstadoAnterior(this.l.getEstado());
                this.l.setEstado(this.l.getEstado() - 1);

                CalcularTiempo(this.l);

                this.l.animarDerecha();



                // Runs after CalcularTiempo, so any haSonado level set there is replaced by 0; the
                // ticket colour chosen there stays.
                this.l.setHaSonado(0);
                if (this.l.getEstado() == Linea.ESTADO_RECIBIDO) {
                    // Example: 300000 ms of stored preparation time gives a base 5 minutes back,
                    // so the chronometer shows 05:00 and keeps counting.
                    this.l.setBase(SystemClock.elapsedRealtime() - this.l.getCronoPreparacionAtras());
                } else if (this.l.getEstado() == Linea.ESTADO_PREPARACION) {
                    this.l.setBase(SystemClock.elapsedRealtime() - this.l.getCronoServirAtras());

                } else if (this.l.getEstado() == Linea.ESTADO_PARA_SERVIR && this.l.getEstadoAnterior() == Linea.ESTADO_PREPARACION) {
                    this.l.setBase(SystemClock.elapsedRealtime() - this.l.getCronoServidoAtras());
                } else if (this.l.getEstadoAnterior() == Linea.ESTADO_SERVIDO && this.l.getEstado() == Linea.ESTADO_PARA_SERVIR) {
                    Lineas.remove(this.l);
                    dbHelper.setTicketServido(this.l.getId_ticket(), false);
                }
                // The alarm is added again for the restored state.
                Alarmas.addAlarm(context, l);


            }
            // This writes the database and the change log only when the line has just moved back.
            if (cambiado) {
                if (this.l.getEstado() == Linea.ESTADO_SERVIDO) {

                    this.l.tiempoNull();

                }


                // The line is stored only after the state, times and base have all been updated.
                this.l.updateDb(context);



                Ticket ticket = dbHelper.getTicketIDTicket((int) l.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + this.l.getEstadoAnterior() + " Estado actual -" + this.l.getEstado() + "Mesa: " + ticket.getMesa() + " Ticket: " + this.l.getId_ticket() + " Linea: " + this.l.getId_lin_ticket() + " Producto: " + this.l.getName());
                } catch (Exception e) {
                    //Si hay fallo al escribir la linea de log no tiene por que petar nada
                }


                // Publishes the backward change using the same JSON fields and print rule as
                // right.
                if (this.l.getEstadoAnterior() != this.l.getEstado()) {
                    JSONObject item = new JSONObject();

                    item.accumulate("id_linea", String.valueOf(l.getId()));
                    item.accumulate("impresion", (sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado", "2").equals(String.valueOf(l.getEstado())) && (sp.getBoolean("activar_impresion", false))) ? 1 : 0);
                    item.accumulate("estado", "" + l.getEstado());
                    item.accumulate("accion", "cambio_estado");
                    SplashActivity2.rabbitMQ.publishMessage(item.toString());
                }
            }
            return true;
        }
    }
}
