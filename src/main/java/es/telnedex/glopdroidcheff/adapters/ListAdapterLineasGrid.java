/*
 * Binds each order line of one kitchen ticket to a grid row that shows its name, quantity, kitchen
 * group, a running timer or a timestamp, and a sub-list of details, with the row coloured by the
 * line's state. Swiping a row hands a left or right Callable to a thread pool and waits for it.
 * The Callable moves the line one state down or up, records how long each stage took, writes the
 * change to the database, publishes a JSON state-change message and may send a print order. It
 * then reports whether the ticket can be dropped. The callables, the cancel button and
 * notifyDataSetChanged all edit the same Lineas list, and the preferences in sp (vistaActual,
 * filters, alarms, printing) decide nearly every branch.
 */
package es.telnedex.glopdroidcheff.adapters;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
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
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.Dialogos.DialogoInformacion;
import es.telnedex.glopdroidcheff.Dialogos.DialogoNumArts;
import es.telnedex.glopdroidcheff.HorizontalActivity;
import es.telnedex.glopdroidcheff.OnSwipeTouchListener;
import es.telnedex.glopdroidcheff.OrganizadorLineas;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;
import es.telnedex.glopdroidcheff.asincronas.ActualizarCronometros;
import es.telnedex.glopdroidcheff.asincronas.EnviarOrden;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.EnviarOrdenV2;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.MQTTActivity;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Adapter over the Lineas list of a single ticket. Rows are built in getView, and the inner left
 * and right classes carry out the state changes that a swipe starts.
 */
public class ListAdapterLineasGrid extends BaseAdapter
{
    private Context context;
    private Ticket ticket;
    /**
     * Holds the very list the caller passed in. The constructor, notifyDataSetChanged, the cancel
     * button and both callables remove entries from it directly.
     */
    private ArrayList<Linea> Lineas;
    /**
     * Reassigned on every getView call. Listeners that read this field get whichever holder the
     * most recent bind stored, not the one for their own row.
     */
    private ViewHolder holder;
    private SharedPreferences sp;
    /**
     * Cached pool that runs the left and right callables. The swipe handlers call get() on the
     * Future, so they wait for the state change to finish before they go on.
     */
    private ExecutorService pool;
    private DataBaseHelper dbHelper;
    private static final String TAG = "ADAPTER_LINEAS_GRID";
    /**
     * Bound to the main looper, so the once-a-minute timer refresh posted through it runs on the
     * UI thread.
     */
    private Handler handler;
    /**
     * Text size in sp units, read from preferences in the constructor and again on every bind. It
     * is static, so all instances of this adapter share the latest value.
     */
    private static int TAM_LETRA_LINEA;
    private final String PREFORMATTED_TIMER_FORMAT = "00:00";
    /**
     * Formats wall-clock times as HH:mm:ss in the device's locale and default time zone. It is
     * used for the served and cancelled times in rows and in the info dialog.
     */
    private SimpleDateFormat sdf;
    /**
     * Stays false until the first bind with timers enabled posts the self-repeating refresh
     * runnable.
     */
    boolean notifylanzado = false;
    /**
     * Host screen that is told about ticket removal, reloads and notifications. It is also used
     * for runOnUiThread when a worker thread has to show a dialog.
     */
    private HorizontalActivity activity;

    /**
     * Caches a row's child views. It is stored as the row view's tag, so a recycled convertView
     * gets its views back without running findViewById again. formaTemporizador is only set when
     * the timer layout is inflated.
     */
    public static class ViewHolder
    {
        Button tvAnular;
        TextView tvArticulo;
        TextView tvCantidad;
        ListView ListaDetalles;
        Chronometer Temporizador;
        LinearLayout layout;
        Drawable formaTemporizador;
        Button comentario;
        Button info;
        int contador = 0;
        TextView tvTextoCrono;
        TextView colorMenu;
        ActualizarCronometros actualizarCronometros;
        TextView grupoCocina;
        TextView totalArticulos;
    }

    /**
     * Reads the preferences and sets up the date format, the thread pool and a main-thread
     * handler. When mostrar_solo_anuladas is on and vistaActual is 2, it strips every line that is
     * not cancelled from the caller's list before keeping it.
     */
    public ListAdapterLineasGrid(Context context, Ticket ticket, ArrayList<Linea> Lineas, DataBaseHelper dbHelper, HorizontalActivity hActivity)
    {
        this.context = context;
        this.ticket = ticket;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        if (sp.getBoolean("mostrar_solo_anuladas", false) && sp.getInt("vistaActual", 0) == 2)
        {
            // Stepping i back after a removal makes the element that shifted into slot i get
            // checked too. For example, with [a, b, c] where a and b are not cancelled, removing a
            // moves b to slot 0, and i-- followed by i++ examines slot 0 again.
            for (int i = 0; i< Lineas.size(); i++)
            {
                if (!Lineas.get(i).isAnulada())
                {
                    Lineas.remove(i);
                    i--;
                }
            }
            this.Lineas = Lineas;
        } else
            {
                this.Lineas = Lineas;

            }
        // A cached pool creates threads on demand and reuses idle ones, so each swipe gets a
        // worker without a fixed thread limit.
        pool = Executors.newCachedThreadPool();
        this.dbHelper = dbHelper;
        this.activity = hActivity;
        this.handler = new Handler(Looper.getMainLooper());
        // When the preference is absent, the fallback is the dimen resource. getDimension converts
        // it to pixels, and the cast truncates it to an int.
        TAM_LETRA_LINEA = sp.getInt("tamanyo_letra_linea", (int) context.getResources()
                .getDimension(R.dimen.tam_letra_linea));
    }

    @Override
    public Object getItem(int position) {
        // Returns the Linea itself. getView casts the result back to Linea.
        return Lineas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Inflates a row, or reuses a recycled one, and then rebinds every view and listener to the
     * line at this position. The layout depends on the timer preference, the text and widgets
     * depend on vistaActual, and the styling depends on whether the line belongs to the tablet's
     * own print zone or only to a watched zone. The method ends by setting the state colour, the
     * timer alarm tint and the kitchen-group badge colour.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh holder is created on every call. When a recycled view exists, it is replaced
        // right below by the holder stored in that view's tag.
        holder = new ViewHolder();
        View view = convertView;

        // Re-read on every bind, so a changed font size takes effect on the next refresh without
        // building a new adapter.
        TAM_LETRA_LINEA = sp.getInt("tamanyo_letra_linea", (int) context.getResources()
                .getDimension(R.dimen.tam_letra_linea));

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMatriz = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMatriz);

        // Chooses between the layout with a Chronometer and the one without. Every later use of
        // Temporizador or formaTemporizador is guarded by this flag.
        boolean conTemporizador =
                sp.getBoolean("Switch_Seleccion_Temporizadores", false);

        final Linea groupLinea = (Linea)getItem(position);
        // Views are looked up only when a row is inflated. Recycled rows take them from the tag
        // set at the end of this block.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (conTemporizador) {
                view = inflater.inflate(R.layout.ticket_mesas, parent, false);
                holder.Temporizador = (Chronometer)view.findViewById(R.id.crono_tv);
            } else {
                view = inflater.inflate(R.layout.ticket_mesas_sin_crono, parent, false);
            }

            holder.Temporizador = (Chronometer) view.findViewById(R.id.crono_tv);
            holder.layout = (LinearLayout) view.findViewById(R.id.layout_tabla_total);
            holder.tvArticulo = (TextView) view.findViewById(R.id.art_tv_hijo);
            holder.tvCantidad = (TextView) view.findViewById(R.id.cant_tv_hijo);
            holder.comentario = (Button) view.findViewById(R.id.comentario_icono);
            holder.info = (Button) view.findViewById(R.id.info_icono);
            holder.tvTextoCrono = (TextView) view.findViewById(R.id.crono_tv_texto);
            holder.tvAnular = (Button) view.findViewById(R.id.anular_tv);
            holder.colorMenu = (TextView) view.findViewById(R.id.menuColor);
            holder.ListaDetalles = (ListView) view.findViewById(R.id.lista_hijos_linea);
            holder.grupoCocina = (TextView) view.findViewById(R.id.tv_grupo_cocina);
            holder.totalArticulos = (TextView) view.findViewById(R.id.total_articulos);
            holder.layout.setTag(groupLinea);

            if(conTemporizador)
            {
                // A shape drawable is kept per row. It is tinted below with the ticket colour and
                // then used as the timer's background.
                holder.formaTemporizador = context.getResources().getDrawable(R.drawable.forma_temporizador);
                holder.Temporizador.setTag(groupLinea);
            }

            // Storing the holder as the tag is what lets the else branch restore it for a recycled
            // view.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (conTemporizador) {
            groupLinea.tiempoCronometro();
        }

        boolean esPedroPorto = Utils.esPedroPorto;

        // The total-articles badge only appears in view 0, and only when mostrar_total_articulos
        // is on.
        boolean mostrarTotalArticulos = false;

        if (sp.getInt("vistaActual", 0) == 0)
        {
            if (sp.getBoolean("mostrar_total_articulos", false))
            {
                mostrarTotalArticulos = true;
            }
        }

        if (mostrarTotalArticulos)
        {
            Double totalArticulos;

            // Gets from the database the total for this line's article id. The badge is shown only
            // when that total is above 1.
            totalArticulos = dbHelper.getTotalArticulos(groupLinea.getIdArticulo());

            if (totalArticulos > 1)
            {
                holder.totalArticulos.setVisibility(View.VISIBLE);
                // Drops a trailing ".0" so whole numbers read cleanly. 3.0 becomes "3", while 2.5
                // stays "2.5".
                holder.totalArticulos.setText(((String.valueOf(totalArticulos)).endsWith(".0")) ? String.valueOf(totalArticulos).replace(".0", "") : String.valueOf(totalArticulos));
            } else
            {
                // INVISIBLE keeps the badge's space in the layout, so rows with and without a
                // badge line up.
                holder.totalArticulos.setVisibility(View.INVISIBLE);
            }
        } else
            {
                holder.totalArticulos.setVisibility(View.INVISIBLE);
            }

        holder.grupoCocina.setText(groupLinea.getGrupoCocina());

        // Rebound on every bind so that the click uses this row's current line. Outside view 0 the
        // click does nothing.
        holder.totalArticulos.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if ((sp.getInt("vistaActual", 0) != 0))
                {
                    return;
                }

                DialogoNumArts numArtsLinea = new DialogoNumArts(context, groupLinea.getIdArticulo())
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setMessage(R.string.dialogo_cant_arts);

                // The dialog is created before the listener is attached, so that onCancelar can
                // refer to it and close it.
                final AlertDialog dialog = numArtsLinea.create();

                numArtsLinea.setOnLineaClickListener(new DialogoNumArts.OnLineaClickListener()
                {
                    @Override
                    public void onCancelar() {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }
        });

        // Timer branch. It tints and sizes the Chronometer, then vistaActual decides whether the
        // live timer or a fixed time is shown.
        if(conTemporizador)
        {
            holder.Temporizador.setVisibility(View.VISIBLE);
            holder.Temporizador.setBackgroundColor(groupLinea.getColorTicket());
            holder.Temporizador.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea",
                    (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));

            // A ticket colour of 0 counts as unset and is replaced by the default COLOR_ESTADO_UNO
            // before the tint is applied.
            if(groupLinea.getColorTicket() == 0)
                groupLinea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));

            // MULTIPLY mode colours the white parts of the shape with the ticket colour and keeps
            // its outline.
            holder.formaTemporizador.setColorFilter(new PorterDuffColorFilter(groupLinea.getColorTicket(), PorterDuff.Mode.MULTIPLY));
            holder.Temporizador.setBackground(holder.formaTemporizador);

            // Text is white on any alarm colour and uses the standard tab-indicator text colour on
            // the default state colour.
            if (groupLinea.getColorTicket() != context.getResources().getColor(R.color.COLOR_ESTADO_UNO))
            {
                holder.Temporizador.setTextColor(context.getResources().getColor(R.color.blanco));
            } else
                {
                    holder.Temporizador.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text));
                }

            System.out.println(groupLinea.getBase() + " BASE-2-2");

            // View 0 shows the running timer. View 1 shows the time the line was served. View 2
            // shows the line as cancelled, with the time of cancellation.
            switch (sp.getInt("vistaActual",0))
            {
                case 0:
                    holder.Temporizador.setVisibility(View.VISIBLE);
                    holder.tvTextoCrono.setVisibility(View.GONE);
                    break;

                case 1:
                    try
                    {
                        // When the served timestamp is null, getTime() throws, and the catch
                        // leaves the field empty.
                        holder.tvTextoCrono.setText(sdf.format(groupLinea.getTiempoHoraLlegadaServido().getTime()));
                    }catch (Exception e)
                    {
                        holder.tvTextoCrono.setText("");
                    }

                    holder.Temporizador.setVisibility(View.GONE);
                    holder.tvTextoCrono.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    // Puts the name into the cancelled_line format string. ORing in
                    // STRIKE_THRU_TEXT_FLAG keeps any other paint flags already set.
                    holder.tvArticulo.setText(String.format(context.getString(R.string.cancelled_line), groupLinea.getName()));
                    holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.tvTextoCrono.setText(sdf.format(groupLinea.getHoraAnulacion()));
                    holder.Temporizador.setVisibility(View.GONE);
                    holder.tvTextoCrono.setVisibility(View.VISIBLE);
                    // In the cancelled view there is nothing left to cancel, so the cancel button
                    // is hidden.
                    holder.tvAnular.setVisibility(View.GONE);
                    break;
            }
        } else if (sp.getInt("vistaActual", 0) == 2)
        {
            holder.tvArticulo.setText(String.format(context.getString(R.string.cancelled_line), groupLinea.getName()));
            holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            holder.tvTextoCrono.setText(sdf.format(groupLinea.getHoraAnulacion()));
            holder.tvTextoCrono.setVisibility(View.VISIBLE);
            holder.tvAnular.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain tap shows the line name, the waiter's name looked up by employee id, and
                // the arrival time.
                Toast.makeText(context, groupLinea.getName()+" - " + dbHelper.getCamareroConID(groupLinea.getIdEmpleado()) + " Recibido a las: " + groupLinea.getHoraLlegada(), Toast.LENGTH_LONG).show();
            }
        });

        boolean otraZonaImpresion = false;

        boolean enZonaLinea = false;

        // A line is in the tablet's own zone when its print zones match the filtrosZonaImpresion
        // set, as judged by Utils.contieneInt.
        if (sp.getStringSet("filtrosZonaImpresion", null) != null)
        {
            if (Utils.contieneInt(
                sp.getStringSet("filtrosZonaImpresion", null),
                groupLinea.getZonasImpresion())
            )
            {
                enZonaLinea = true;
            }
        }

        // A line counts as another zone's line only when showing other zones is enabled, the
        // other-zone set is non-empty, the line matches that set and it is not in an own zone. A
        // line that matches both sets is therefore treated as the tablet's own.
        if(sp.getBoolean("mostrar_pedidos_otras_zonas",false) && sp.getStringSet("filtrosOtrasZonaImpresion",null) != null
                && !sp.getStringSet("filtrosOtrasZonaImpresion",null).isEmpty() && Utils.contieneInt(sp.getStringSet("filtrosOtrasZonaImpresion",null), groupLinea.getZonasImpresion()) && !enZonaLinea) {
            otraZonaImpresion = true;
        }

        // Las lineas de otras zonas de impresion solo se muestran, no cambian de estado
        if (!otraZonaImpresion)
        {
            // Lines from the tablet's own zone get full-size bold text, with the kitchen group 5
            // sp smaller. With a size of 20, the group is drawn at 15.
            holder.tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA);
            holder.tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA);
            holder.tvTextoCrono.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA);
            holder.grupoCocina.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA-5);
            holder.tvArticulo.setTextColor(context.getResources().getColor(R.color.negro_menu));
            holder.tvArticulo.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            holder.grupoCocina.setTextColor(holder.tvArticulo.getTextColors());

            // The listener instance keeps x and dx between events of the same gesture. limite is
            // the swipe distance in pixels that a release must exceed.
            view.setOnTouchListener(new OnSwipeTouchListener(context) {
                float x = 0;
                float dx = 0;
                float y = 0;
                float dy = 0;
                float posicionInicial;
                float limite = 200;

                @Override
                public void onSwipeLeft() {
                    // A state change is only tried when there is an active, connected network.
                    // Otherwise an error dialog is shown and the line stays as it is.
                    Utils.escribeLineaTxt("*INICIO CAMBIO ESTADO");
                    boolean cambiarEstado = false;
                    ConnectivityManager conManager = (ConnectivityManager) holder.colorMenu.getContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

                    if (networkInfo != null && networkInfo.isConnected())
                    {
                        System.out.println("Estoy conectado");
                        cambiarEstado = true;
                    } else if (networkInfo == null || !networkInfo.isConnected())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(holder.colorMenu.getContext());
                        builder.setTitle("Error de red");
                        builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                        builder.setPositiveButton("Aceptar", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    if (cambiarEstado)
                    {
                        Log.i(TAG, "onSwipeLeft");
                        try {
                            // The left callable, when it brings a line back from served, measures
                            // from the serve timestamp. So when any stage timestamp is missing on
                            // a served line, all four are filled with the current time and the
                            // timer base is reset, which gives it something to subtract from.
                            if (groupLinea.getTiempoHoraLlegadaServido() == null || groupLinea.getTiempoHoraLlegadaPreparacion() == null || groupLinea.getTiempoHoraLlegadaServir() == null || groupLinea.getHoraLlegadaDate() == null) {
                                Calendar calendar = Calendar.getInstance();

                                if (groupLinea.getEstado() == Linea.ESTADO_SERVIDO) {
                                    groupLinea.setTiempoHoraLlegadaServido(calendar.getTime());
                                    groupLinea.setTiempoHoraLlegadaPreparacion(calendar.getTime());
                                    groupLinea.setTiempoHoraLlegadaServir(calendar.getTime());
                                    groupLinea.setHoraLlegadaDate(calendar.getTime());
                                    groupLinea.setBase(SystemClock.elapsedRealtime());
                                }
                            }

                            Utils.escribeLineaTxt(" INICIO LLAMADA AL METODO PARA CAMBIAR ESTADO");

                            // get() waits for the callable. A true result means Lineas ended up
                            // empty, so the host is told to drop this ticket.
                            if (pool.submit(new ListAdapterLineasGrid.left(groupLinea)).get()) {
                                activity.eliminarTicket(groupLinea.getId_ticket());
                            }

                            // After a line goes back from served to ready-to-serve, the host
                            // reloads its tickets.
                            if (groupLinea.getEstado() == Linea.ESTADO_PARA_SERVIR && groupLinea.getEstadoAnterior() == Linea.ESTADO_SERVIDO) {
                                activity.cargarTickets();
                            }

                            // The host is notified with the article id only when the line has just
                            // returned to preparation.
                            if (groupLinea.getEstado() == Linea.ESTADO_PREPARACION) {
                                activity.notificar(groupLinea.getIdArticulo());
                            }

                            Utils.escribeLineaTxt(" *FIN LLAMADA AL METODO PARA CAMBIAR ESTADO");

                            boolean correcto = true;

                            Utils.escribeLineaTxt(" INICIO COMPROBACION QUE HAY CONEXION CON RABBIT");

                            // The connection wait below runs only when the callable left the line
                            // in a state different from estadoAnterior.
                            if (groupLinea.getEstadoAnterior() != groupLinea.getEstado())
                            {
                                if (sp.getBoolean("aviso_deconexion", false))
                                {
                                    // Spins until MQTTActivity.haConectado becomes true, or until
                                    // MQTTActivity.intentos reaches 2. In the second case correcto
                                    // turns false.
                                    while(!MQTTActivity.haConectado && correcto == true)
                                    {
                                        if (MQTTActivity.intentos >= 2)
                                        {
                                            correcto = false;
                                        }
                                    }
                                }

                                if (correcto == false)
                                {
                                    // The dialog has to be built on the UI thread. It cannot be
                                    // cancelled, so the only way out is Aceptar, which restarts
                                    // the app.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setCancelable(false);
                                            builder.setMessage("No se ha podido conectar con Glop. Pulse aceptar para reiniciar el sistema. Tenga en cuenta que puede que los ultimos cambios de estado realizados no se vean reflejados.")
                                                    .setTitle("ERROR DE CONEXION")
                                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            Intent mStartActivity = new Intent(activity, SplashActivity2.class); // restart from the splash screen.

                                                            int mPendingIntentId = 123456;

                                                            // FLAG_CANCEL_CURRENT replaces any earlier pending
                                                            // intent that has the same request code, so only one
                                                            // relaunch is scheduled.
                                                            PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity,
                                                                    PendingIntent.FLAG_CANCEL_CURRENT);

                                                            AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                                                            // The relaunch is scheduled 100 ms in the wall-clock
                                                            // future, and the process then exits, so the new
                                                            // start begins from the splash screen.
                                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);

                                                            System.exit(0);
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }
                            }

                            Utils.escribeLineaTxt(" *FIN COMPROBACION QUE HAY CONEXION CON RABBIT");
                        } catch (InterruptedException e) {
                            // Interruption and task failures are only logged. Control still
                            // reaches the refresh and notificarTicket below.
                            Log.e(TAG, "onSwipeLeft: "+e.getLocalizedMessage());
                        } catch (ExecutionException e) {
                            Log.e(TAG, "onSwipeLeft: "+e.getLocalizedMessage());
                        }
                        // Re-sorts and re-filters the list and redraws, so a line that the
                        // callable removed or moved shows its new place.
                        notifyDataSetChanged();
                        activity.notificarTicket(groupLinea.getId_ticket());
                    }
                }

                @Override
                public void onSwipeRight() {
                    Utils.escribeLineaTxt("*INICIO CAMBIO ESTADO");
                    boolean cambiarEstado = false;
                    ConnectivityManager conManager = (ConnectivityManager) holder.colorMenu.getContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo networkInfo = conManager.getActiveNetworkInfo();

                    if (networkInfo != null && networkInfo.isConnected())
                    {
                        System.out.println("Estoy conectado");
                        cambiarEstado = true;
                    } else if (networkInfo == null || !networkInfo.isConnected())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(holder.colorMenu.getContext());
                        builder.setTitle("Error de red");
                        builder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                        builder.setPositiveButton("Aceptar", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                    if (cambiarEstado)
                    {
                        Log.i(TAG, "onSwipeRight");

                        try
                        {
                            Utils.escribeLineaTxt(" INICIO LLAMADA AL METODO PARA CAMBIAR ESTADO");

                            // A true result means nothing left in the list needs work, so the host
                            // drops the ticket.
                            if (pool.submit(new ListAdapterLineasGrid.right(groupLinea)).get())
                                activity.eliminarTicket(groupLinea.getId_ticket());

                            activity.notificar(groupLinea.getIdArticulo());

                            Utils.escribeLineaTxt(" *FIN LLAMADA AL METODO PARA CAMBIAR ESTADO");

                            boolean correcto = true;

                            Utils.escribeLineaTxt(" INICIO COMPROBACION QUE HAY CONEXION CON RABBIT");

                            // Unlike onSwipeLeft, this wait runs even when the callable left the
                            // state unchanged.
                            if (sp.getBoolean("aviso_deconexion", false))
                            {
                                while(!MQTTActivity.haConectado && correcto == true)
                                {
                                    if (MQTTActivity.intentos >= 2)
                                    {
                                        correcto = false;
                                    }
                                }
                            }

                            if (correcto == false)
                            {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setCancelable(false);
                                        builder.setMessage("No se ha podido conectar con Glop. Pulse aceptar para reiniciar el sistema. Tenga en cuenta que puede que los ultimos cambios de estado realizados no se vean reflejados.")
                                                .setTitle("ERROR DE CONEXION")
                                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Intent mStartActivity = new Intent(activity, SplashActivity2.class); // restart from the splash screen.

                                                        int mPendingIntentId = 123456;

                                                        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity,
                                                                PendingIntent.FLAG_CANCEL_CURRENT);

                                                        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);

                                                        System.exit(0);
                                                    }
                                                })
                                                .show();
                                    }
                                });
                            }

                            Utils.escribeLineaTxt(" *FIN COMPROBACION QUE HAY CONEXION CON RABBIT");

                            notifyDataSetChanged();

                            activity.notificarTicket(groupLinea.getId_ticket());
                        } catch (InterruptedException e) {
                            Log.e(TAG, "onSwipeRight: "+e.getLocalizedMessage());
                        } catch (ExecutionException e) {
                            Log.e(TAG, "onSwipeRight: "+e.getLocalizedMessage());
                        }
                    }
                }

                // Cancelled lines return false, so they neither slide nor swipe, and the event is
                // not consumed. Every other event starts a short slide animation. Only a release
                // decides between a swipe and a click, by comparing its position with where the
                // finger went down.
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (groupLinea.isAnulada())
                        return false;
                    // Uses the offset from the previous event, because x is only updated after
                    // this line. With the finger down at 500 and the last move at 300, the row is
                    // drawn 200 px to the left. setFillAfter keeps it there.
                    final Animation animTranslateSet = new TranslateAnimation(TranslateAnimation.ABSOLUTE, x - dx, Animation.ABSOLUTE, x - dx, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                    // On release, the row slides from its last offset back to 0 over 100 ms.
                    final Animation animTranslateBack = new TranslateAnimation(Animation.ABSOLUTE, x - dx, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
                    animTranslateSet.setFillAfter(true);
                    animTranslateBack.setFillAfter(true);
                    animTranslateSet.setDuration(100);
                    animTranslateBack.setDuration(100);
                    animTranslateSet.setRepeatCount(0);
                    animTranslateSet.setRepeatMode(Animation.REVERSE);
                    animTranslateSet.setInterpolator(new LinearInterpolator());
                    v.startAnimation(animTranslateSet);
                    // x is always the latest finger position. dx stays at the position where the
                    // finger went down.
                    x = event.getX();
                    Log.i(TAG, String.format("onTouch: [x: %f, dx: %f, posIni:%f]%d", x, dx , posicionInicial, event.getActionMasked()));
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            dx = event.getX();
                            // x and dx both hold the down position at this point, so
                            // posicionInicial is always 0 here. It is only logged.
                            posicionInicial = x - dx;
                            break;
                        case MotionEvent.ACTION_UP:
                            animTranslateSet.cancel();
                            v.startAnimation(animTranslateBack);
                            // Only the finger's start and end positions matter. A left swipe needs
                            // the finger to end more than limite pixels left of where it went
                            // down: down at 500 and up at 250 gives 250 > 200. A right swipe
                            // needs the finger to end more than limite pixels right of where it
                            // went down: down at 100 and up at 350 gives 250 > 200. Anything else
                            // is delivered as a normal click.
                            if ((dx - x) > limite)
                                onSwipeLeft();
                            else if ((x - dx) > limite)
                                onSwipeRight();
                            else
                                v.performClick();

                        // Still inside the ACTION_UP case, so this refresh runs after every
                        // release, including plain clicks.
                        notifyDataSetChanged();
                    }
                    // Every event is consumed. Because this onTouch does not call super.onTouch,
                    // swipes are detected only by the threshold logic above.
                    return true;
                }
            });
        } else
            {
                    // Other-zone lines get no touch listener, so they cannot change state. Their
                    // text is smaller, italic and in the secondary colour: with a size of 20, the
                    // name is 16 and the group is 14.
                    view.setOnTouchListener(null);
                    holder.tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA-4);
                    holder.tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA-4);
                    holder.tvTextoCrono.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA-4);
                    holder.grupoCocina.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAM_LETRA_LINEA-6);
                    holder.tvArticulo.setTextColor(context.getResources().getColor(R.color.COLOR_ZONA_SECUNDARIA));
                    holder.tvArticulo.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
                    holder.grupoCocina.setTextColor(holder.tvArticulo.getTextColors());
            }

        // Outside the cancelled view, a cancelled line is struck through and shows its cancel
        // button. Other lines show their plain name.
        if (sp.getInt("vistaActual",0)!=2)
        {
            if (groupLinea.isAnulada())
            {
                holder.tvArticulo.setText(String.format(context.getString(R.string.cancelled_line), groupLinea.getName()));
                holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                if(conTemporizador) {
                    holder.Temporizador.setVisibility(View.GONE);
                }

                holder.tvAnular.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.tvArticulo.setText(groupLinea.getName());
                // The strike-through flag has to be cleared explicitly, because a recycled row may
                // still carry it from a cancelled line it showed before.
                holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() &  ~Paint.STRIKE_THRU_TEXT_FLAG);

                holder.tvAnular.setVisibility(View.GONE);
            }

            // Archives the line in the database, takes it out of the list and plays a sound. When
            // no lines remain, it also tells the host to drop the ticket and removes the holder's
            // timer callback.
            holder.tvAnular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    dbHelper.archivarLinea(groupLinea.getId());

                    // The result of this check is only logged. It has no effect on what happens
                    // next.
                    if (dbHelper.lineasAnuladasYServidas(groupLinea.getId_ticket()))
                    {
                        Log.i(TAG, "lineasAnuladasYServidas: true");
                    } else
                        {
                            Log.i(TAG, "lineasAnuladasYServidas: false");
                        }

                    // remove(Object) takes out the first element that equals this line.
                    Lineas.remove(groupLinea);
                    if (Lineas.size() == 0) {
                        activity.eliminarTicket(groupLinea.getId_ticket());
                        handler.removeCallbacks(holder.actualizarCronometros);
                    }
                    Sonidos.play(Sonidos.PAPEL_ARRUGADO);
                    notifyDataSetChanged();

                }
            });

        }

        // Shows the quantity with a trailing ".0" dropped, as for the total badge. 2.0 becomes
        // "2".
        holder.tvCantidad.setText(((String.valueOf(groupLinea.getCantidad()).endsWith(".0")) ? String.valueOf(groupLinea.getCantidad()).replace(".0","") : String.valueOf(groupLinea.getCantidad())));
        holder.colorMenu.setBackgroundColor(groupLinea.getColorMenu());

        // Builds an info dialog with the waiter, the room, the arrival time, and the time each
        // stage was reached along with how long it took.
        holder.info.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Formatting in GMT makes a duration in milliseconds read as elapsed time. 95000
                // ms becomes "00:01:35"; in the local zone the zone's offset would be added to it.
                final SimpleDateFormat crono = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                crono.setTimeZone(TimeZone.getTimeZone("GMT"));

                // A stage whose duration is 0 has not been reached, so it shows "-" and no
                // duration.
                String horaPreparacion = "-", horaServir = "-", horaServido = "-";
                String tiempoPreparacion = "", tiempoServir = "", tiempoServido = "";


                if (groupLinea.getTiempoPreparacion() != 0) {
                    try{
                        // When the preparation timestamp is null, formatting throws, and the raw
                        // arrival text is shown instead.
                        horaPreparacion = sdf.format(groupLinea.getTiempoHoraLlegadaPreparacion());
                        tiempoPreparacion = "(" + crono.format(groupLinea.getTiempoPreparacion()) + ")";
                    }catch (Exception e){
                        horaPreparacion = groupLinea.getHoraLlegada();
                    }
                }
                if (groupLinea.getTiempoServir() != 0) {
                    horaServir = sdf.format(groupLinea.getTiempoHoraLlegadaServir());
                    tiempoServir = "(" + crono.format(groupLinea.getTiempoServir()) + ")";

                }
                if (groupLinea.getTiempoServido() != 0) {
                    horaServido = sdf.format(groupLinea.getTiempoHoraLlegadaServido());
                    tiempoServido = "(" + crono.format(groupLinea.getTiempoServido()) + ")";

                }

                Resources resources = context.getResources();
                final Spanned camareroTxt = Html.fromHtml(String.format(resources.getString(R.string.camarero_dialogo), dbHelper.getCamareroLinea(groupLinea.getId())));
                String salonTxt = dbHelper.getSalon(groupLinea.getId_ticket());
                String recibido = groupLinea.getHoraLlegada();
                // La hora de llegada puede venir como timestamp en milisegundos
                if (recibido.length() > 8) {
                    // An HH:mm:ss string is exactly 8 characters long, so a longer value is taken
                    // as epoch milliseconds and formatted as a local time. Long.valueOf throws
                    // NumberFormatException when the text contains non-digits.
                    Date d = new Date(Long.valueOf(recibido).longValue());
                    recibido = new SimpleDateFormat("HH:mm:ss").format(d);
                }
                final Spanned recibidoTxt = Html.fromHtml(String.format(resources.getString(R.string.recibido_dialogo),
                        recibido));
                final Spanned preparacionTxt = Html.fromHtml(String.format(resources.getString(R.string.preparacion_dialogo),
                        horaPreparacion, tiempoPreparacion));
                final Spanned servirTxt = Html.fromHtml(String.format(resources.getString(R.string.servir_dialogo),
                        horaServir, tiempoServir));
                final Spanned servidoTxt = Html.fromHtml(String.format(resources.getString(R.string.servido_dialogo),
                        horaServido, tiempoServido));

                // The table is looked up from the adapter's ticket, not from the line's own ticket
                // id.
                String mesa = dbHelper.getMesaTicket(ticket.getId());


                // The title combines the table with the line's ticket-line reference. The dialog
                // cannot be cancelled, and its positive button's listener is empty.
                if (groupLinea.haSidoReclamado() == 1) {
                    DialogoInformacion dialogoInformacion = new DialogoInformacion(context, camareroTxt, salonTxt,
                            recibidoTxt, preparacionTxt, servirTxt,
                            servidoTxt)
                            .setTitle(context.getString(R.string.informacion_de_la_mesa)
                                    + " " + mesa + " "+
                                    context.getString(R.string.referencia)
                                    + " " + groupLinea.getId_lin_ticket())
                            .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                            .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));

                    dialogoInformacion.setCancelable(false);

                    dialogoInformacion.setPositiveButton(R.string.dialogo_aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    dialogoInformacion.show();
                } else {
                    DialogoInformacion dialogoInformacion = new DialogoInformacion(context, camareroTxt, salonTxt,
                            recibidoTxt, preparacionTxt, servirTxt,
                            servidoTxt)
                            .setTitle(context.getString(R.string.informacion_de_la_mesa)
                                    + " " + mesa + " "+
                                    context.getString(R.string.referencia)
                                    + " " + groupLinea.getId_lin_ticket())
                            .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                            .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));

                    dialogoInformacion.setCancelable(false);

                    dialogoInformacion.setPositiveButton(R.string.dialogo_aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    dialogoInformacion.show();
                }
            }
        });

        // A new detail adapter is made on every bind. It receives the other-zone flag so that it
        // can style the detail rows to match the parent row.
        ListAdapterDetallesMesas lamd = new ListAdapterDetallesMesas(context, groupLinea.getId(), otraZonaImpresion, groupLinea.getItems());
        holder.ListaDetalles.setAdapter(lamd);

        // The comment button only appears when the line has details to expand.
        holder.comentario.setVisibility(lamd.getCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        // The expanded state is kept on the Linea rather than on the view, so it survives row
        // recycling and rebinding.
        Utils.setGrupoExpandido(groupLinea.isSeleccionado(), holder.ListaDetalles);
        // Holds on to this call's holder, because the holder field changes with every getView
        // call.
        final ViewHolder finalHolder = holder;
        holder.comentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groupLinea.setSeleccionado(!groupLinea.isSeleccionado());
                Utils.setGrupoExpandido
                        (groupLinea.isSeleccionado(), finalHolder.ListaDetalles);
            }
        });

        // The row's background is the colour of the line's state.
        view.setBackgroundColor(getColorLinea(groupLinea));

        holder.tvArticulo.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);
        view.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);

        if (conTemporizador) {
            // Second alarm colour, taken from preferences, with a string resource as the default.
            int color2 = sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo)));


            holder.Temporizador.setText(groupLinea.getTiempoCronometro());

            if (sp.getBoolean("activar_alarmas", false)) {
                int primerTiempo = sp.getInt("primer_tiempo_ticket", 4);

                // Reads the text before the first space of the timer string as whole minutes. Both
                // sides are scaled by 60000, so the test is effectively minutes >= primerTiempo.
                // With a text starting "5 " and primerTiempo 4, 300000 >= 240000, so a line in the
                // received state, or in state -5, gets the second colour.
                if ((Integer.parseInt(groupLinea.getTiempoCronometro().split(" ")[0]) * 60000) >= (primerTiempo * 60000)
                        && (groupLinea.getEstado() == Linea.ESTADO_RECIBIDO || groupLinea.getEstado() == -5)
                        ) {
                    holder.formaTemporizador.setColorFilter(new PorterDuffColorFilter(color2, PorterDuff.Mode.MULTIPLY));
                } else {
                    int color1 = context.getResources().getColor(R.color.COLOR_ESTADO_UNO);
                }
            }

            // notifylanzado becomes true as soon as the runnable is posted, so only one is posted.
            // That runnable then reposts itself every 60000 ms.
            if (!notifylanzado)
            {
                // Set before the refresh is requested, so that later binds see the flag already
                // true and do not post a second runnable.
                notifylanzado = true;
                notifyDataSetChanged();
                // Refresca los cronometros cada minuto
                handler.post(new Runnable() {
                    public void run() {

                        // The runnable captures groupLinea and finalHolder from the bind that
                        // posted it. Each minute, its alarm check therefore looks only at that one
                        // line.
                        if (sp.getBoolean("activar_alarmas",false))
                        {
                            int color2 = sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo)));

                            int primerTiempo = sp.getInt("primer_tiempo_ticket", 4);

                            if (((Integer.parseInt(groupLinea.getTiempoCronometro().split(" ")[0])) * 60000) >= (primerTiempo * 60000)
                                    && (groupLinea.getEstado() == Linea.ESTADO_RECIBIDO || groupLinea.getEstado() == -5)
                                    )
                            {
                                    finalHolder.formaTemporizador.setColorFilter(new PorterDuffColorFilter(color2, PorterDuff.Mode.MULTIPLY));

                                // haSonado 0 means the alarm has not sounded yet. Setting it to 1
                                // makes the sound play only once for this line.
                                if (groupLinea.getHaSonado() == 0) {
                                    Sonidos.play(Sonidos.ALARMA);
                                    groupLinea.setHaSonado(1);
                                }
                            } else {
                                int color1 = context.getResources().getColor(R.color.COLOR_ESTADO_UNO);
                            }

                        }

                        notifyDataSetChanged();

                        notifylanzado = true;

                        handler.postDelayed(this, 60000);
                    }
                });
            }
        }

        // When the host is active and group colours are enabled, the kitchen-group badge is tinted
        // with the colour stored under the group's name. The default 0 is transparent black.
        if (HorizontalActivity.activa && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colores_filtro_grupo_cocina", false)) {
            String grupo = groupLinea.getGrupoCocina();
            int color = PreferenceManager.getDefaultSharedPreferences(context).
                    getInt(grupo, 0);

                    Drawable unwrappedDrawable = ContextCompat.getDrawable(context, R.drawable.customshaperedondogrupos);

                    Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);

                    DrawableCompat.setTint(wrappedDrawable, color);

                    holder.grupoCocina.setBackground(wrappedDrawable);

                    // Picks white text on dark tints and black text on light ones, so the group
                    // name stays readable.
                    if (isColorDark(color)) {
                        holder.grupoCocina.setTextColor(Color.WHITE);
                    } else {
                        holder.grupoCocina.setTextColor(Color.BLACK);
                    }
            }

        return view;
    }

    /**
     * Weights the channels 0.299, 0.587 and 0.114 for perceived brightness. Pure red gives 1 -
     * 76.2/255 = 0.70, so it counts as dark. Yellow gives 1 - 0.886 = 0.11, so it counts as
     * bright. A value of exactly 0.5 counts as dark, and colour 0 gives 1.0, which is dark.
     */
    public boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false; // It's a bright color
        } else {
            return true; // It's a dark color
        }
    }

    /**
     * Shifts a time by the default zone's raw offset, plus one hour while daylight saving is in
     * effect. With a +1 h zone in summer, 7200000 ms is subtracted. The daylight test looks at the
     * current moment, not at the given time.
     */
    private long formatTimeMillis(long time) {
        TimeZone tz = TimeZone.getDefault();
        final int currentOffset = tz.getRawOffset();
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);

        if (cal.getTimeZone().inDaylightTime(cal.getTime())) {
            time = time - (currentOffset + DateUtils.HOUR_IN_MILLIS);
        } else {
            time = time - currentOffset;
        }

        return time;
    }

    /**
     * Before every redraw, re-sorts Lineas with OrganizadorLineas when Prioridad is "ORDEN,BASE",
     * which is also the default. In the cancelled-only view it then drops lines that are not
     * cancelled. A sort failure is only logged, so the redraw still happens.
     */
    @Override
    public void notifyDataSetChanged()
    {

        if (sp.getString("Prioridad", "ORDEN,BASE").compareTo("ORDEN,BASE") == 0)
        {
            Log.i(TAG, "notifyDataSetChanged: ordeno ticket "+ticket);
            try {
                Collections.sort(Lineas,new OrganizadorLineas(context));
            } catch (Exception e) {
                Log.e(TAG, "notifyDataSetChanged: Error ordenando:"+e.getLocalizedMessage(), e);
            }

        }else
        {
            Log.i(TAG, "notifyDataSetChanged: Notifico sin ordenar ticket "+ticket);
        }

        if (sp.getBoolean("mostrar_solo_anuladas", false) && sp.getInt("vistaActual", 0) == 2)
        {
            // The same backward step after a removal as in the constructor, so consecutive lines
            // that are not cancelled are all removed.
            for (int i = 0; i< Lineas.size(); i++)
            {
                if (!Lineas.get(i).isAnulada())
                {
                    Lineas.remove(i);
                    i--;
                }
            }
        }

        super.notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        // Counts the list as it stands after any removals by the callables, the cancel button or
        // the filters.
        return Lineas.size();
    }



    /**
     * Moves one line a single state back. It adjusts the list for the active filters, records
     * timings and the alarm colour, resets the timer base, saves the change and publishes it. A
     * true result means Lineas is now empty.
     */
    public class left implements Callable<Boolean>
    {
        private Linea linea;
        public left(Linea linea)
        {
            this.linea = linea;
        }

        /**
         * Runs after the state has changed. From call the state has just dropped by one, so the
         * lower branch is taken: it works out how long the line had already spent in the state it
         * returns to, clears the later stage's timestamp and duration, and picks an alarm colour
         * for that elapsed time.
         */
        private void CalcularTiempo(Linea linea)
        {
            int tiempoPrimero = sp.getInt("primer_tiempo_ticket", 4);
            int tiempoSegundo = sp.getInt("segundo_tiempo_ticket", 10);

            Calendar calendar = Calendar.getInstance();

            // Throws when the arrival date is null. The exception reaches the swipe handler
            // through the Future as an ExecutionException.
            long TiempoInicio = linea.getHoraLlegadaDate().getTime();

            long TiempoInicioPreparacion, TiempoFinPreparacion, MillisPreparacion;
            long TiempoInicioServir, TiempoFinServir, MillisServir;
            long TiempoFinServido, MillisServido;

            if (linea.getEstado() > linea.getEstadoAnterior())
            {
                switch (linea.getEstado())
                {
                    case 1: // tiempo de preparacion

                        TiempoFinPreparacion = calendar.getTime().getTime();
                        MillisPreparacion = TiempoFinPreparacion - TiempoInicio;
                        linea.setTiempoHoraLlegadaPreparacion(calendar.getTime());
                        linea.setTiempoPreparacion(MillisPreparacion);

                        break;
                    case 2: // tiempo servir

                        try
                        {
                            TiempoInicioPreparacion = linea.getTiempoHoraLlegadaPreparacion().getTime();

                        }catch (NullPointerException e)
                        {
                            TiempoInicioPreparacion = linea.getHoraLlegadaDate().getTime();
                        }

                        TiempoFinServir = calendar.getTime().getTime();
                        MillisServir = TiempoFinServir - TiempoInicioPreparacion;

                        linea.setTiempoHoraLlegadaServir(calendar.getTime());
                        linea.setTiempoServir(MillisServir);


                        break;
                    case 3: // tiempo servido

                        TiempoInicioServir = linea.getTiempoHoraLlegadaServir().getTime();
                        TiempoFinServido = calendar.getTime().getTime();
                        MillisServido = TiempoFinServido - TiempoInicioServir;

                        linea.setTiempoHoraLlegadaServido(calendar.getTime());
                        linea.setTiempoServido(MillisServido);

                        break;
                }
            }else
                {
                    switch (linea.getEstado())
                    {
                        case 0:

                            // Time already spent since arrival. With primerTiempo 4 and
                            // segundoTiempo 10, 7 minutes (420000 ms) is over 240000 but not over
                            // 600000, so the line gets the second colour and haSonado 2.
                            long cronoAtrasPreparacion = (calendar.getTime().getTime() - linea.getHoraLlegadaDate().getTime());
                            linea.setCronoPreparacionAtras(cronoAtrasPreparacion);
                            linea.setTiempoHoraLlegadaPreparacion(null);
                            linea.setTiempoPreparacion(0);

                            // When the time is over the first limit but alarms are off, neither
                            // the colour nor haSonado is changed.
                            if (cronoAtrasPreparacion > (tiempoPrimero*60*1000))
                            {
                                if (sp.getBoolean("activar_alarmas",false))
                                {
                                    if (cronoAtrasPreparacion > (tiempoSegundo*60*1000))
                                    {
                                        this.linea.setColorTicket(sp.
                                                        getInt("Color_Picker_Ticket_Tercer_Color",
                                                                Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero)))
                                        );

                                        this.linea.setHaSonado(3);
                                    }else
                                        {
                                            this.linea.setColorTicket(sp.
                                                            getInt("Color_Picker_Ticket_Segundo_Color",
                                                                    Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo)))
                                            );

                                            this.linea.setHaSonado(2);
                                        }
                                }
                            } else
                                {
                                    this.linea.setHaSonado(0);
                                    this.linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                                }


                            break;
                        case 1:

                            // Measured from the preparation timestamp. If that timestamp is null,
                            // getTime() throws and the change fails through the Future.
                            long cronoAtrasServir = (calendar.getTime().getTime() -
                                    linea.getTiempoHoraLlegadaPreparacion().getTime());

                            linea.setCronoServirAtras(cronoAtrasServir);
                            linea.setTiempoHoraLlegadaServir(null);
                            linea.setTiempoServir(0);

                                if (cronoAtrasServir > (tiempoPrimero*60*1000))
                                {
                                    if (sp.getBoolean("activar_alarmas",false))
                                    {
                                        if (cronoAtrasServir > (tiempoSegundo*60*1000))
                                        {
                                            this.linea.setColorTicket(sp.
                                                            getInt("Color_Picker_Ticket_Tercer_Color",
                                                                    Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero)))
                                            );

                                            this.linea.setHaSonado(3);
                                        }else
                                            {
                                                this.linea.setColorTicket(sp.
                                                                getInt("Color_Picker_Ticket_Segundo_Color",
                                                                        Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo)))
                                                );

                                                this.linea.setHaSonado(2);
                                            }
                                    }
                                } else
                                    {
                                        this.linea.setHaSonado(0);
                                        this.linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));

                                    }

                            break;
                        case 2:

                            // Measured from the serve timestamp, which onSwipeLeft fills in for
                            // served lines that lack it.
                            long cronoServidoAtras = (calendar.getTime().getTime() -
                                    linea.getTiempoHoraLlegadaServir().getTime());

                            linea.setCronoServidoAtras(cronoServidoAtras);

                            linea.setTiempoHoraLlegadaServido(null);
                            linea.setTiempoServido(0);

                            if (cronoServidoAtras > (tiempoPrimero*60*1000))
                            {
                                if (sp.getBoolean("activar_alarmas",false))
                                {
                                    if (cronoServidoAtras > (tiempoSegundo*60*1000))
                                    {
                                        this.linea.setColorTicket(sp.
                                                        getInt("Color_Picker_Ticket_Tercer_Color",
                                                                Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero)))
                                        );
                                        this.linea.setHaSonado(3);
                                    }else
                                        {
                                            this.linea.setColorTicket(sp.
                                                            getInt("Color_Picker_Ticket_Segundo_Color",
                                                                    Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo)))
                                            );
                                            this.linea.setHaSonado(2);
                                        }
                                }
                            } else
                            {
                                this.linea.setHaSonado(0);
                                this.linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));

                            }


                            break;
                    }
                }
        }

        /**
         * Only lines above the received state can go back. With estado_servido on, served lines
         * are also kept from going back. The database update and the call to notificarTicket below
         * still run for lines that did not move, unless the line is served and estado_servido is
         * on.
         */
        @Override
        public Boolean call() throws Exception {
            boolean correcto = true;
            Utils.escribeLineaTxt(" INICIO METODO CALL DISMINUIR ESTADO");

            if (linea.getEstado() > Linea.ESTADO_RECIBIDO && !(sp.getBoolean("estado_servido", false) && linea.getEstado() == Linea.ESTADO_SERVIDO))
            {
                Utils.escribeLineaTxt(" COMPROBACION DE FILTROS AL REALIZAR EL CAMBIO DE ESTADO");
                // With no stored set, the default is an empty set, so the branches below only
                // consider vistaFiltrada.
                Set<String> filtros = sp.getStringSet("filtrosActivos", new HashSet<String>(new ArrayList()));


                // The line leaves this list when a filtered view has no active filters. It also
                // leaves when the filters include neither its new state nor the single filtro
                // value (default 5). Going from 2 to 1 with filters {"2"} and filtro 5 removes it.
                if (sp.getBoolean("vistaFiltrada",false) && filtros.isEmpty())
                {
                    Lineas.remove(linea);

                } else if (!filtros.isEmpty())
                {
                    if (!filtros.contains(String.valueOf(linea.getEstado()-1)) && sp.getInt("filtro",5) != linea.getEstado()-1)
                        Lineas.remove(linea);
                }
                Utils.escribeLineaTxt("     *FIN COMPROBACION DE FILTROS AL REALIZAR EL CAMBIO DE ESTADO");

                // estadoAnterior has to be recorded before the decrement, because CalcularTiempo
                // and the publishing below compare the two states.
                linea.setEstadoAnterior(linea.getEstado());
                linea.setEstado(linea.getEstado() - 1);

                CalcularTiempo(linea);

                Utils.escribeLineaTxt("     ANIMACION DE LA LINEA");
                linea.animarDerecha();
                // Setting the base to now minus the time already spent makes a timer built on this
                // base resume where it was. With 3 minutes spent, the base is elapsedRealtime() -
                // 180000.
                if(linea.getEstado() == Linea.ESTADO_RECIBIDO) {
                    linea.setBase(SystemClock.elapsedRealtime() - linea.getCronoPreparacionAtras());
                }else if(linea.getEstado() == Linea.ESTADO_PREPARACION) {
                    linea.setBase(SystemClock.elapsedRealtime() - linea.getCronoServirAtras());
                }else if (linea.getEstado() == Linea.ESTADO_PARA_SERVIR && linea.getEstadoAnterior() == Linea.ESTADO_PREPARACION){
                    linea.setBase(SystemClock.elapsedRealtime() - linea.getCronoServidoAtras());
                }else if (linea.getEstadoAnterior() == Linea.ESTADO_SERVIDO && linea.getEstado() == Linea.ESTADO_PARA_SERVIR){
                    if (sp.getInt("vistaActual",0) == 1){
                        Lineas.remove(linea);

                    }

                    dbHelper.setTicketServido(linea.getId_ticket(), false);
                }

                Alarmas.addAlarm(context, linea);
                Utils.escribeLineaTxt("     *FIN ANIMACION DE LA LINEA");
            }

                // This block runs even when the state was not changed above, as long as the line
                // is not served with estado_servido on.
                if (!(sp.getBoolean("estado_servido", false) && linea.getEstado() == Linea.ESTADO_SERVIDO)){
                    Utils.escribeLineaTxt("     CAMBIO ESTADO ACTUALIZAR EN BD");

                    // Served lines have their stage timestamps reset through tiempoNull before the
                    // database write.
                    if (linea.getEstado() == Linea.ESTADO_SERVIDO){
                        linea.tiempoNull();
                    }
                    linea.updateDbActualizar(context);


                    // Failures while building the log text are ignored, so they cannot stop the
                    // state change.
                    try {
                        String estadoAnterior = obtenerEstado(linea.getEstadoAnterior());
                        String estado = obtenerEstado(linea.getEstado());
                        Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior - " + linea.getEstadoAnterior() + "(" + estadoAnterior + ") Estado actual -" + linea.getEstado() + "(" + estado + ")" + "Mesa: " + ticket.getMesa() + " Ticket: " + ticket.getId() + " Linea: " + linea.getId_lin_ticket() + " Producto: " + linea.getName());
                    }catch (Exception e){

                    }

                    Utils.escribeLineaTxt("     *FIN CAMBIO ESTADO ACTUALIZAR EN BD");


                    // A message is published only when the state really changed. impresion is 1
                    // only when direct printing and printing are both enabled and the new state
                    // equals impresion_estado (default "2"). For example, moving back to state 2
                    // with both enabled gives 1.
                    if (linea.getEstadoAnterior() != linea.getEstado()) {

                        Utils.escribeLineaTxt("     INICIO CREACION JSON CAMBIO ESTADO");
                        JSONObject objeto = new JSONObject();
                        boolean imprimir = (sp.getBoolean("impresion_directa", false)) && (sp.getString("impresion_estado", "2").equals(String.valueOf(linea.getEstado()))) && sp.getBoolean("activar_impresion", false);
                        int impresion = imprimir ? 1 : 0;
                        objeto.accumulate("id_linea", String.valueOf(linea.getId())).accumulate("impresion", impresion).accumulate("estado", linea.getEstado() + "").accumulate("accion", "cambio_estado");
                        Utils.escribeLineaTxt("     *FIN CREACION JSON CAMBIO ESTADO");

                        Utils.escribeLineaTxt("     PUBLICACION MENSAJE DE CAMBIO DE ESTADO EN RABBIT");
                        SplashActivity2.rabbitMQ.publishMessage(objeto.toString());
                        Utils.escribeLineaTxt("     *FIN PUBLICACION MENSAJE DE CAMBIO DE ESTADO EN RABBIT");

                        if (sp.getBoolean("aviso_deconexion", false)) {
                            // The same wait for a connection as in the swipe handlers, this time
                            // on the pool thread. correcto turns false once MQTTActivity.intentos
                            // reaches 2.
                            while (!MQTTActivity.haConectado && correcto == true) {
                                if (MQTTActivity.intentos >= 2) {
                                    correcto = false;
                                }
                            }
                        }

                        if (correcto == false) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setCancelable(false);
                                    builder.setMessage("No se ha podido conectar con Glop. Pulse aceptar para reiniciar el sistema. Tenga en cuenta que puede que los ultimos cambios de estado realizados no se vean reflejados.")
                                            .setTitle("ERROR DE CONEXION")
                                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent mStartActivity = new Intent(activity, SplashActivity2.class); // restart from the splash screen.

                                                    int mPendingIntentId = 123456;

                                                    PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, mStartActivity,
                                                            PendingIntent.FLAG_CANCEL_CURRENT);

                                                    AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                                                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);

                                                    System.exit(0);
                                                }
                                            })
                                            .show();
                                }
                            });
                        }

                        Utils.escribeLineaTxt("     INICIO IMPRESION SI ESTA ACTIVA Y ES EL ESTADO CONFIGURADO PARA IMPRIMIR");
                        if (sp.getBoolean("impresion_directa", false) && sp.getBoolean("activar_impresion", false)) {
                            if (sp.getString("impresion_estado", "2").equals(String.valueOf(linea.getEstado()))) {
                                // Waits 500 ms after publishing the state change before sending
                                // the print order, which carries order code 16 and the configured
                                // state.
                                Thread.sleep(500);
                                try {

                                    Utils.escribeLineaTxt("         INICIO CREACION Y ENVIO JSON PARA IMPRIMIR");
                                    JSONObject objeto2 = new JSONObject();
                                    objeto2.accumulate("orden", 16).accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));

                                    new EnviarOrden(objeto2.toString(), context).execute();
                                    Utils.escribeLineaTxt("     *FIN CREACION Y ENVIO JSON PARA IMPRIMIR");
                                    Toast.makeText(context, "¡Imprimiendo notas!", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Utils.escribeLineaTxt("     *FIN IMPRESION SI ESTA ACTIVA Y ES EL ESTADO CONFIGURADO PARA IMPRIMIR");
                    }
                    Utils.escribeLineaTxt("*FIN CAMBIO ESTADO");
                }

            // The host is told about the ticket after every call, whether or not the state moved.
            activity.notificarTicket(linea.getId_ticket());

            // Returns true only when the list is empty. onSwipeLeft then asks the host to remove
            // the ticket.
            if (Lineas.size() == 0)
                return true;
            else
                return false;
        }
    }

    /**
     * Moves one line forward: to the next state, from reclaimed two steps ahead, or from
     * ready-to-serve to served. It adjusts the list for the filters, records stage durations,
     * saves and publishes the change, and tells the caller whether the ticket still has work.
     */
    public class right implements Callable<Boolean>
    {
        private Linea linea;
        public right(Linea linea)
        {
            this.linea = linea;
        }

        /**
         * Runs after the state has risen, and records how long the stage just finished took.
         * Reaching preparation measures from arrival. Reaching ready-to-serve measures from the
         * preparation timestamp, or from arrival when that is missing. For example, arriving at
         * 12:00:00 and reaching preparation at 12:05:00 gives 300000 ms. The lower branch mirrors
         * the one in left, without alarm colours.
         */
        private void CalcularTiempo(Linea linea)
        {
            Calendar calendar = Calendar.getInstance();

            long TiempoInicio = linea.getHoraLlegadaDate().getTime();

            long TiempoInicioPreparacion, TiempoFinPreparacion, MillisPreparacion;
            long TiempoInicioServir, TiempoFinServir, MillisServir;
            long TiempoFinServido, MillisServido;

            if (linea.getEstado() > linea.getEstadoAnterior())
            {
                switch (linea.getEstado())
                {
                    case 1: // tiempo de preparacion

                        TiempoFinPreparacion = calendar.getTime().getTime();
                        MillisPreparacion = TiempoFinPreparacion - TiempoInicio;
                        linea.setTiempoHoraLlegadaPreparacion(calendar.getTime());
                        linea.setTiempoPreparacion(MillisPreparacion);

                        break;
                    case 2: // tiempo servir

                        try
                        {
                            TiempoInicioPreparacion = linea.getTiempoHoraLlegadaPreparacion().getTime();

                        }catch (NullPointerException e)
                        {
                            TiempoInicioPreparacion = linea.getHoraLlegadaDate().getTime();
                        }

                        TiempoFinServir = calendar.getTime().getTime();
                        MillisServir = TiempoFinServir - TiempoInicioPreparacion;

                        linea.setTiempoHoraLlegadaServir(calendar.getTime());
                        linea.setTiempoServir(MillisServir);


                        break;
                    case 3: // tiempo servido

                        // When the serving timestamp is missing, the served time is measured from
                        // arrival.
                        try
                        {
                            TiempoInicioServir = linea.getTiempoHoraLlegadaServir().getTime();
                        }catch (NullPointerException e)
                        {
                            TiempoInicioServir = TiempoInicio;
                        }
                        TiempoFinServido = calendar.getTime().getTime();
                        MillisServido = TiempoFinServido - TiempoInicioServir;

                        linea.setTiempoHoraLlegadaServido(calendar.getTime());
                        linea.setTiempoServido(MillisServido);

                        break;
                }
            }else
            {
                switch (linea.getEstado())
                {
                    case 0:
                        linea.setCronoPreparacionAtras(
                                (calendar.getTime().getTime() - linea.getHoraLlegadaDate().getTime())
                        );
                        linea.setTiempoHoraLlegadaPreparacion(null);
                        linea.setTiempoPreparacion(0);

                        break;
                    case 1:
                        linea.setCronoServirAtras(
                                (calendar.getTime().getTime() -
                                        linea.getTiempoHoraLlegadaPreparacion().getTime())
                        );
                        linea.setTiempoHoraLlegadaServir(null);
                        linea.setTiempoServir(0);

                        break;
                    case 2:
                        linea.setCronoServidoAtras(
                                (calendar.getTime().getTime() -
                                        linea.getTiempoHoraLlegadaServir().getTime())
                        );
                        linea.setTiempoHoraLlegadaServido(null);
                        linea.setTiempoServido(0);

                        break;
                }
            }
        }

        /**
         * Returns whether the last line in the ticket whose id_lin_ticket equals idLinea is
         * served. Each match overwrites the result, and the answer is false when nothing matches.
         */
        boolean todoMenuServido(int idLinea)
        {
            boolean servido = false;
            for(Linea linea : ticket.getLineas())
            {
                if (linea.getId_lin_ticket() == idLinea)
                {
                    if (linea.getEstado()==Linea.ESTADO_SERVIDO)
                    {
                        servido = true;
                    } else
                        {
                            servido = false;
                        }
                }
            }
            return servido;
        }

        @Override
        public Boolean call() throws Exception
        {
            Utils.escribeLineaTxt("     INICIO AUGMENTO ESTADO");

            // Lines going forward from a state below ready-to-serve leave the filtered list unless
            // their next state (estado+1) is in the active filters or equals filtro.
            if (linea.getEstado() < Linea.ESTADO_PARA_SERVIR && linea.getEstado() != Linea.ESTADO_RECLAMADO) //Vamos de recibido hasta para servir
            {
                Utils.escribeLineaTxt("     COMPROBACION DE FILTROS AL REALIZAR EL CAMBIO DE ESTADO");
                Set<String> filtros = sp.getStringSet("filtrosActivos", new HashSet<String>(new ArrayList()));

                if (sp.getBoolean("vistaFiltrada",false) && filtros.isEmpty())
                {
                    Lineas.remove(linea);

                } else if (!filtros.isEmpty())
                {
                    if (!filtros.contains(String.valueOf(linea.getEstado()+1)) && sp.getInt("filtro",5) != linea.getEstado()+1)
                        Lineas.remove(linea);
                }
                Utils.escribeLineaTxt("     *FIN COMPROBACION DE FILTROS AL REALIZAR EL CAMBIO DE ESTADO");

                Utils.escribeLineaTxt("     INICIO ANIMACION LINEA");

                linea.setEstadoAnterior(linea.getEstado());
                linea.setEstado(linea.getEstado() + 1);

                CalcularTiempo(linea);

                linea.animarIzquierda();

                // Each forward step resets the ticket colour to the default, which clears any
                // alarm colour from the previous stage.
                linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));

                linea.updateDb(context);

                Alarmas.addAlarm(context, linea);

                try {
                    String estadoAnterior = obtenerEstado(linea.getEstadoAnterior());
                    String estado = obtenerEstado(linea.getEstado());
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior - " + linea.getEstadoAnterior() + "(" + estadoAnterior + ") Estado actual -" + linea.getEstado() + "(" + estado + ")" + "Mesa: " + ticket.getMesa() + " Ticket: " + ticket.getId() + " Linea: " + linea.getId_lin_ticket() + " Producto: " + linea.getName());
                }catch (Exception e){

                }


                Utils.escribeLineaTxt("     *FIN ANIMACION LINEA");



            } else if (linea.getEstado() == Linea.ESTADO_RECLAMADO) // Vamos de reclamado a preparacion
            {
                Utils.escribeLineaTxt("     COMPROBACION DE FILTROS AL REALIZAR EL CAMBIO DE ESTADO");
                Set<String> filtros = sp.getStringSet("filtrosActivos", new HashSet<String>(new ArrayList()));

                if (sp.getBoolean("vistaFiltrada",false) && filtros.isEmpty())
                {
                    Lineas.remove(linea);

                } else if (!filtros.isEmpty())
                {
                    // For a reclaimed line, the filter check uses the state two steps ahead,
                    // because that is the state it is about to take.
                    if (!filtros.contains(String.valueOf(linea.getEstado()+2)) && sp.getInt("filtro",5) != linea.getEstado()+2)
                        Lineas.remove(linea);
                }
                Utils.escribeLineaTxt("     *FIN COMPROBACION DE FILTROS AL REALIZAR EL CAMBIO DE ESTADO");

                Utils.escribeLineaTxt("     INICIO ANIMACION LINEA");

                linea.getEstadoAnterior();
                linea.setEstadoAnterior(linea.getEstado());
                linea.setEstado(linea.getEstado() + 2);

                CalcularTiempo(linea);

                linea.animarIzquierda();

                // The timer restarts from zero at the new state.
                linea.setBase(SystemClock.elapsedRealtime());

                linea.updateDb(context);

                Alarmas.addAlarm(context, linea);

                try {
                    String estadoAnterior = obtenerEstado(linea.getEstadoAnterior());
                    String estado = obtenerEstado(linea.getEstado());
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior - " + linea.getEstadoAnterior() + "(" + estadoAnterior + ") Estado actual -" + linea.getEstado() + "(" + estado + ")" + "Mesa: " + ticket.getMesa() + " Ticket: " + ticket.getId() + " Linea: " + linea.getId_lin_ticket() + " Producto: " + linea.getName());
                }catch (Exception e){

                }


                Utils.escribeLineaTxt("     *FIN ANIMACION LINEA");

            } else if (linea.getEstado() == Linea.ESTADO_PARA_SERVIR) // Vamos de servir hasta servido
            {
                    try
                    {


                        // The preference defaults to true, so served lines are normally taken out
                        // of the list.
                        if(sp.getBoolean("borrar_linea_servida",true)){
                            Lineas.remove(linea);
                        }

                        linea.setEstadoAnterior(linea.getEstado());
                        linea.setEstado(linea.getEstado() + 1);

                        CalcularTiempo(linea);

                        linea.updateDb(context);

                        // A served line needs no more alarms, so its alarm is stopped rather than
                        // rescheduled.
                        Alarmas.stopAlarm(context, linea);

                    } catch (Exception e) {
                    // An error while serving is logged, and the check for a finished ticket still
                    // runs.
                    Log.e(TAG, "call: Error encontrado: " + e.getLocalizedMessage(), e);
                }

                // When the database reports the ticket as both fully served and paid, the ticket
                // is deleted, and the current holder's timer callback is removed.
                if (dbHelper.comprobarTicketServido(linea.getId_ticket()) && dbHelper.ticketCobrado(linea.getId_ticket()))
                {
                    dbHelper.eliminarTicket(linea.getId_ticket());
                    handler.removeCallbacks(holder.actualizarCronometros);
                }

                try {
                    String estadoAnterior = obtenerEstado(linea.getEstadoAnterior());
                    String estado = obtenerEstado(linea.getEstado());
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior - " + linea.getEstadoAnterior() + "(" + estadoAnterior + ") Estado actual -" + linea.getEstado() + "(" + estado + ")" + "Mesa: " + ticket.getMesa() + " Ticket: " + ticket.getId() + " Linea: " + linea.getId_lin_ticket() + " Producto: " + linea.getName());
                }catch (Exception e){

                }
            }

                // Every path that ends in served resets the timer base and clears the stage
                // timestamps.
                if (linea.getEstado() == Linea.ESTADO_SERVIDO)
                {
                    linea.setBase(SystemClock.elapsedRealtime());
                    linea.tiempoNull();
                }

            Utils.escribeLineaTxt("     INICIO COMPROBACION SI LINEA PERTENECE A MENU");
            StringBuilder lineas = new StringBuilder();
            if (linea.getId_lin_ticket() != 0) {
                if (dbHelper.comprobarTodoMenuServido(linea.getId_lin_ticket())) {
                    if (!lineas.toString().contains(String.valueOf(linea.getId_lin_ticket()))) {

                        if (linea.getId() != linea.getId_lin_ticket()) {
                            lineas.append(linea.getId());
                            lineas.append(",");
                            lineas.append(linea.getId_lin_ticket());
                        } else {
                            lineas.append(linea.getId());
                        }
                    }
                } else {
                    lineas.append(linea.getId());
                }
            }
            Utils.escribeLineaTxt("     *FIN COMPROBACION SI LINEA PERTENECE A MENU");

                Log.d(TAG, "Cambio de estado: "+linea.getEstadoAnterior()+ " -> "+linea.getEstado());
                if (linea.getEstadoAnterior() != linea.getEstado()) {

                    Utils.escribeLineaTxt("     INICIO CREACION JSON CAMBIO ESTADO");
                    JSONObject objeto = new JSONObject();
                    boolean imprimir = (sp.getBoolean("impresion_directa", false)) && (sp.getString("impresion_estado", "2").equals(String.valueOf(linea.getEstado()))) && sp.getBoolean("activar_impresion", false);
                    int impresion = imprimir ? 1 : 0;
                    // id_linea carries the collected id text, which may hold two comma-separated
                    // ids. The other fields match the message built by left.
                    objeto.accumulate("id_linea", lineas).accumulate("impresion", impresion).accumulate("estado", linea.getEstado() + "").accumulate("accion", "cambio_estado");
                    Utils.escribeLineaTxt("     *FIN CREACION JSON CAMBIO ESTADO");
                    Utils.escribeLineaTxt("     INICIO ENVIO JSON CAMBIO ESTADO");
                    SplashActivity2.rabbitMQ.publishMessage(objeto.toString());
                    Utils.escribeLineaTxt("     *FIN ENVIO JSON CAMBIO ESTADO");

                    Utils.escribeLineaTxt("     INICIO IMPRESION SI ESTA ACTIVA Y ES EL ESTADO CONFIGURADO PARA IMPRIMIR");
                    if (sp.getBoolean("impresion_directa",false) && sp.getBoolean("activar_impresion",false))
                    {
                        if (sp.getString("impresion_estado","2").equals(String.valueOf(linea.getEstado())))
                        {
                            Thread.sleep(500);
                            try {
                                JSONObject objeto2 = new JSONObject();
                                // The print order uses code 45, lists the collected line ids and
                                // is sent through EnviarOrdenV2.
                                objeto2.accumulate("orden", 45).accumulate("lineas", lineas).accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));
                                new EnviarOrdenV2(objeto2.toString(),context).Enviar();
                                Toast.makeText(context, "¡Imprimiendo notas!", Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Utils.escribeLineaTxt("     *FIN IMPRESION SI ESTA ACTIVA Y ES EL ESTADO CONFIGURADO PARA IMPRIMIR");
            }

            activity.notificarTicket(linea.getId_ticket());

            // An empty list tells onSwipeRight to drop the ticket at once.
            if (Lineas.size() == 0)
            {
                Utils.escribeLineaTxt("*FIN CAMBIO ESTADO");
                return true;
            }


            boolean salir = true;

            Utils.escribeLineaTxt("*FIN CAMBIO ESTADO");


            // Returns false as soon as a remaining line is not yet served and is not from a
            // secondary zone. So a ticket whose remaining lines are all served or belong to other
            // zones is reported as finished.
            for(int i=0;i<=Lineas.size()-1;i++)
            {
                if (Lineas.get(i).getEstado()<Linea.ESTADO_SERVIDO && !Utils.LineaEsZonaSecundaria(Lineas.get(i), context))
                {
                    return false;
                }
            }

            return salir;
        }
    }

    /**
     * Turns a state number into the label used in the log. States -5 and 0 both read "Recibido",
     * and any unknown value gives an empty label.
     */
    private String obtenerEstado(int estado)
    {
        switch (estado)
        {
            case -5: return "Recibido";

            case -1: return "Reclamado";

            case 0: return "Recibido";

            case 1: return "Preparacion";

            case 2: return "Para Servir";

            case 3: return "Servido";

            default: return "" ;

        }
    }

    /**
     * Row background for each state, taken from the colour preferences, with string resources as
     * the defaults. Any other state returns 0, which is transparent.
     */
    private int getColorLinea(Linea linea)
    {
        switch(linea.getEstado())
        {
            case 3:
                return sp.getInt("Color_Picker_Boton_Servido", Color.parseColor(context.getString(R.string.color_defecto_servido)));

            case 2:
                return sp.getInt("Color_Picker_Boton_Servir", Color.parseColor(context.getString(R.string.color_defecto_servir)));

            case 1:
                return sp.getInt("Color_Picker_Boton_Preparacion", Color.parseColor(context.getString(R.string.color_defecto_preparacion)));

            case 0:
                return sp.getInt("Color_Picker_Boton_Recibido", Color.parseColor(context.getString(R.string.color_defecto_recibido)));

            case -1:
                return sp.getInt("Color_picker_Boton_Reclamado", Color.parseColor(context.getString(R.string.color_defecto_reclamado)));

            default:
                return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }


}
