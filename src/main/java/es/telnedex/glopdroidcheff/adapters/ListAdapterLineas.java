/*
 * Turns a shared list of Linea objects into ListView rows, and lets the user move a line between
 * its states by dragging its row. Each row shows the line's name, quantity, state colour, an
 * optional chronometer and a nested list of details. getView binds each row and attaches its touch
 * and click listeners. A drag of more than 200 px runs a right or left Callable on the pool, and
 * the UI thread waits for the answer. Those Callables change the line's state and record or rewind
 * its timings. They also save the line, renew its alarm, publish a JSON state change, and remove
 * it from the list when the filters or the new state hide it. The list, the preferences in sp and
 * dbHelper are shared by every row and task. When a task or the cancel button empties the list,
 * the activity is told to remove the ticket.
 */
package es.telnedex.glopdroidcheff.adapters;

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
import android.widget.ListView;
import android.widget.TextView;

import es.telnedex.glopdroidcheff.Controlador;
import es.telnedex.glopdroidcheff.Dialogos.DialogoInformacion;
import es.telnedex.glopdroidcheff.Dialogos.DialogoNumArts;
import es.telnedex.glopdroidcheff.FragmentLineas;
import es.telnedex.glopdroidcheff.LineasActivity;
import es.telnedex.glopdroidcheff.OnSwipeTouchListener;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.Utils;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.text.MessageFormat;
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

import org.json.JSONObject;

/**
 * getView calls setOnTouchListener and setOnClickListener on every bind, so a recycled row always
 * acts on the Linea and Ticket it was last bound to, never on the line it showed before.
 */
public class ListAdapterLineas extends BaseAdapter {
    private final static String TAG="ADAPTER_LINEAS";
    private Context context;
    /**
     * This is the caller's list itself, not a copy, so removals made here by the swipe tasks and
     * the cancel button also change the caller's list.
     */
    private ArrayList<Linea> Lineas;
    private DataBaseHelper dbHelper;
    private SharedPreferences sp;
    /**
     * Formats clock times as HH:mm:ss in the device time zone, giving output like 14:05:09. It is
     * shared by getView and the info dialog; durations use a separate GMT formatter instead.
     */
    private SimpleDateFormat sdf;
    private boolean switch_comentarios;
    /**
     * Holds the holder of the row bound most recently. getView reassigns it on every call, and the
     * swipe handlers read the chronometer's context through it.
     */
    private ViewHolder holder;
    /**
     * Receives eliminarTicket calls when a swipe task or the cancel button leaves no lines to show
     * for a ticket.
     */
    private LineasActivity activity;
    private FragmentLineas fragment;
    private ExecutorService pool;

    public ListAdapterLineas(Context c, ArrayList<Linea> Lineas, LineasActivity mainActivity, FragmentLineas fragmentLineas, DataBaseHelper db) {
        fragment=fragmentLineas;
        activity=mainActivity;
        context = c;
        this.Lineas = Lineas;
        sdf = new SimpleDateFormat ("HH:mm:ss", Locale.FRANCE);
        sp = PreferenceManager.getDefaultSharedPreferences(c);
        switch_comentarios=sp.getBoolean("Color_Comentarios",true);
        // The swipe tasks run on this pool, but the UI thread waits for each one to finish. Idle
        // threads end by themselves, so a replaced adapter keeps none alive.
        pool = Executors.newCachedThreadPool();
        // The same helper serves the ticket lookups, the article totals, the cancellations and the
        // ticket updates, both in getView and inside the pool tasks.
        dbHelper=db;
    }

    @Override
    public Object getItem(int i) {
        return Lineas.get(i);
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int i) {
        // Ids come from Linea.getId. This matches hasStableIds returning true only while each line
        // in the list has a distinct id.
        return Lineas.get(i).getId();
    }

    @Override
    public int getCount() {
        return Lineas.size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        DisplayMetrics metrics = new DisplayMetrics();
        final Linea groupLinea = (Linea) getItem(position);
        // The ticket is fetched from the database on every bind and may be null. The info dialog
        // handles a null ticket by showing placeholders for the waiter, room and table.
        final Ticket ticket=dbHelper.getTicketConId(groupLinea.getId_ticket());

        // A new holder is made on each call, but for a recycled row it is replaced by the one kept
        // in the row's tag. Views are therefore looked up only once per inflated row.
        holder = new ViewHolder();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        // Only a newly inflated row gets its views looked up, its chronometer started and its
        // background shape set. Recycled rows keep all of these and are only rebound below.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.lista_linea, parent, false);
            holder.tvArticulo = (TextView) row.findViewById(R.id.txtArticulo);
            holder.tvCantidad = (TextView) row.findViewById(R.id.txtCantidad);
            holder.comentario = (TextView) row.findViewById(R.id.comentario_icono);
            holder.tvX = (TextView) row.findViewById(R.id.x);
            holder.tvGrupoCocina = (TextView) row.findViewById(R.id.txtGrupoCocina);
            holder.tiempoLinea = (Chronometer) row.findViewById(R.id.tiempo_linea);
            holder.tvTextoCrono=(TextView) row.findViewById(R.id.crono_tv_texto) ;
            holder.tvAnular=(TextView)row.findViewById(R.id.anular_tv);
            holder.info=(TextView)row.findViewById(R.id.info_icono);
            holder.colorMenu=(TextView)row.findViewById(R.id.txtColorMenu);
            holder.ListaDetalles = (ListView) row.findViewById(R.id.lista_hijos_linea);
            holder.forma=context.getResources().getDrawable(R.drawable.customshape);
            holder.formaTemporizador=context.getResources().getDrawable(R.drawable.forma_temporizador);
            holder.totalArticulos=(TextView)row.findViewById(R.id.total_articulos);
            // The chronometer keeps ticking from here on. Each later bind only moves its base, so
            // the time shown is elapsedRealtime minus the current line's base.
            holder.tiempoLinea.start();
            // The tag records the line first bound to this chronometer; it is not updated when the
            // row is recycled.
            holder.tiempoLinea.setTag(groupLinea);
            // getColorLinea picks the colour stored for the row's state.
            holder.forma.setColorFilter(new PorterDuffColorFilter(getColorLinea(groupLinea), PorterDuff.Mode.MULTIPLY));
            row.setBackground(holder.forma);

            // Keeping the holder in the tag is what lets the else branch reuse the views that were
            // already looked up.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        /**
         * Gestión de la cantidad de artículos totales
         */

        if (sp.getInt("vistaActual",0)==0){
            if (sp.getBoolean("mostrar_total_articulos",false)){
                // The total is read from the database on every bind, using the line's article id.
                Double total=dbHelper.getTotalArticulos(groupLinea.getIdArticulo());
                if (total>1){
                    holder.totalArticulos.setVisibility(View.VISIBLE);
                    // Drops a trailing .0 so whole totals print as integers: 3.0 becomes 3, while
                    // 2.5 stays 2.5.
                    holder.totalArticulos.setText(String.valueOf(total).endsWith(".0")?String.valueOf(total).replace(".0",""):String.valueOf(total));
                } else {
                    holder.totalArticulos.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.totalArticulos.setVisibility(View.INVISIBLE);
            }

        } else {
            holder.totalArticulos.setVisibility(View.INVISIBLE);
        }

        // Opens the DialogoNumArts breakdown for this article. The listener is set in every view
        // but returns at once outside view 0.
        holder.totalArticulos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sp.getInt("vistaActual",0)!=0){
                    return;
                }
                final DialogoNumArts d=new DialogoNumArts(context,groupLinea.getIdArticulo())
                        .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                        .setMessage(R.string.dialogo_cant_arts);
                // The dialog is created before its listener is set, so the cancel callback can
                // capture alert and close the same dialog it came from.
                final AlertDialog alert=d.create();
                d.setOnLineaClickListener(new DialogoNumArts.OnLineaClickListener() {
                    @Override
                    public void onCancelar() {
                        alert.cancel();
                    }
                });

                alert.show();
            }
        });

        // The size comes from the tamanyo_letra_linea preference in sp units; when that is unset,
        // the tam_letra_linea dimension cast to int is used.
        holder.comentario.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_linea",(int)context.getResources().getDimension(R.dimen.tam_letra_linea)));
        // The state colour is reapplied on every bind because a recycled row may have shown a line
        // in another state. While the line is animating (getAnimacion not 0), the background is
        // left as it is.
        holder.forma.setColorFilter(new PorterDuffColorFilter(getColorLinea(groupLinea), PorterDuff.Mode.MULTIPLY));
        if (groupLinea.getAnimacion()==0){row.setBackground(holder.forma);}
        // vistaActual picks how the time column looks. 0 shows the live chronometer, 1 the served
        // clock time, and 2 the cancellation time; any other value changes nothing here.
        switch (sp.getInt("vistaActual",0)){
            case 0:
                holder.tiempoLinea.setVisibility(View.VISIBLE);
                holder.tvTextoCrono.setVisibility(View.GONE);
                break;
            case 1:
                // Without a served time the time label is hidden.
                if (groupLinea.getTiempoHoraLlegadaServido()!=null){
                    Log.d(TAG, "Entra en nueva condición para evitar nullPointer");
                    String hora=sdf.format(groupLinea.getTiempoHoraLlegadaServido().getTime());
                    holder.tvTextoCrono.setText(hora);
                    holder.tiempoLinea.setVisibility(View.GONE);
                    holder.tvTextoCrono.setVisibility(View.VISIBLE);

                } else {
                    holder.tvTextoCrono.setVisibility(View.GONE);
                }
                break;
            // In view 2 every line is shown with the cancelled_line text and a strike-through, and
            // the time comes from getHoraAnulacion formatted with sdf.
            case 2:
                holder.tvArticulo.setText(String.format(context.getString(R.string.cancelled_line),groupLinea.getName()));
                holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tvTextoCrono.setText(sdf.format(groupLinea.getHoraAnulacion()));
                holder.tiempoLinea.setVisibility(View.GONE);
                holder.tvAnular.setVisibility(View.GONE);
                holder.tvTextoCrono.setVisibility(View.VISIBLE);
        }


        // The chronometer badge appears only with Switch_Seleccion_Temporizadores on in view 0.
        // This block runs after the switch above, so its GONE overrides the VISIBLE set in case 0.
        if(sp.getBoolean("Switch_Seleccion_Temporizadores",false)&&sp.getInt("vistaActual",0)==0) {
            // A colorTicket of 0 means no colour has been stored yet. The first state colour is
            // then written into the line itself, not just into the view.
            if (groupLinea.getColorTicket()==0){
                groupLinea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
            }
            // Text is white on any other ticket colour and uses the default tab text colour on the
            // first state colour, so it stays readable on both.
            if (groupLinea.getColorTicket()!=(context.getResources().getColor(R.color.COLOR_ESTADO_UNO))) {
                holder.tiempoLinea.setTextColor(context.getResources().getColor(R.color.blanco));
            } else {
                holder.tiempoLinea.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text));
            }
            holder.tiempoLinea.setVisibility(View.VISIBLE);
            holder.formaTemporizador.setColorFilter(new PorterDuffColorFilter(groupLinea.getColorTicket(), PorterDuff.Mode.MULTIPLY));
            holder.tiempoLinea.setBackground(holder.formaTemporizador);
        } else {
            holder.tiempoLinea.setVisibility(View.GONE);
        }
        // Setting the base on every bind keeps a recycled chronometer counting for the line now
        // shown, because Chronometer displays elapsedRealtime minus base.
        holder.tiempoLinea.setBase(groupLinea.getBase());
        /**
         * Listener de arrastre
         */
        final Context finalContext = context;
        // The anonymous listener captures this bind's groupLinea. Its fields x and dx carry
        // positions from one event to the next within a single gesture.
        row.setOnTouchListener(new OnSwipeTouchListener(finalContext) {
            float posicionInicial;
            float x;
            float dx=0;
            float y;
            float dy=0;
            // Minimum horizontal travel, in pixels, before a release counts as a swipe rather than
            // a click.
            float limite=200;
            @Override
            public void onSwipeLeft() {
                // A left swipe goes ahead only with an active, connected network. Otherwise an
                // error dialog is shown and the line is left as it is.
                boolean connected = false;
                ConnectivityManager connectivityManager = (ConnectivityManager) holder.tiempoLinea.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    System.out.println("Estoy conectado");
                    connected = true;
                } else {
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(holder.tiempoLinea.getContext());
                    alertDialogBuilder.setTitle("Error de red");
                    alertDialogBuilder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                    alertDialogBuilder.setPositiveButton("Aceptar", null);
                    android.app.AlertDialog dialogo1 = alertDialogBuilder.create();
                    dialogo1.show();
                }
                if (connected) {
                    Log.d(TAG, "onSwipeLeft");

                    try {
                        // submit().get() blocks the UI thread until left.call returns. True means
                        // the list is now empty, so the ticket is removed through the activity. An
                        // exception thrown inside call arrives as ExecutionException and is only
                        // logged, leaving the line as far as the task got.
                        boolean vacio=pool.submit(new left(groupLinea)).get();
                        if (vacio) {
                            activity.eliminarTicket(groupLinea.getId_ticket());
                        }
                    }catch (InterruptedException e){
                        Log.e(TAG, "onSwipeLeft: "+e.getLocalizedMessage() );
                    } catch (ExecutionException e) {
                        Log.e(TAG, "onSwipeLeft: "+e.getLocalizedMessage() );
                    }

                    Log.d(TAG, "onSwipeLeft: Termino");
                }
            }

            @Override
            public void onSwipeRight() {
                // Same network check as for the left swipe, shown with the same dialog.
                boolean connected = false;
                ConnectivityManager connectivityManager = (ConnectivityManager) holder.tiempoLinea.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    System.out.println("Estoy conectado");
                    connected = true;
                } else {
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(holder.tiempoLinea.getContext());
                    alertDialogBuilder.setTitle("Error de red");
                    alertDialogBuilder.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                    alertDialogBuilder.setPositiveButton("Aceptar", null);
                    android.app.AlertDialog dialogo1 = alertDialogBuilder.create();
                    dialogo1.show();
                }
                if (connected) {
                    Log.d(TAG, "onSwipeRight");
                    boolean vacio=false;
                    try {

                        // Waits for right.call in the same way as for left; a true answer means
                        // its removals emptied the list.
                        vacio=pool.submit(new right(groupLinea)).get();
                        if (vacio) {
                            activity.eliminarTicket(groupLinea.getId_ticket());

                        }
                    }catch (InterruptedException e){
                        Log.e(TAG, "onSwipeRight: "+e.getLocalizedMessage() );
                    } catch (ExecutionException e) {
                        Log.e(TAG, "onSwipeRight: "+e.getLocalizedMessage() );
                    }


                }

            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Cancelled lines are not consumed here, so they cannot be dragged or swiped and
                // the event passes on to other handlers.
                if (groupLinea.isAnulada())return false;

                // Holds the row at the offset x-dx reached on the previous event. From and to are
                // equal, and with fill-after the row stays there until the next event replaces the
                // animation.
                Animation trasladaIzda = new TranslateAnimation(Animation.ABSOLUTE,(x-dx),Animation.ABSOLUTE,(x-dx),Animation.ABSOLUTE,0,Animation.ABSOLUTE,0);
                // Slides the row back from that offset to 0 after release.
                Animation volver = new TranslateAnimation(Animation.ABSOLUTE,(x-dx),Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.ABSOLUTE,0);
                trasladaIzda.setFillAfter(true);
                volver.setFillAfter(true);
                trasladaIzda.setDuration(100);
                volver.setDuration(100);
                trasladaIzda.setRepeatCount(0);
                trasladaIzda.setRepeatMode(Animation.REVERSE);
                trasladaIzda.setInterpolator(new LinearInterpolator());
                v.startAnimation(trasladaIzda);
                // x is updated only after the animation starts, so the row trails the finger by
                // one event.
                x=event.getX();
                Log.i(TAG, String.format("onTouch: [x: %f, dx: %f, posIni:%f]%d",x,dx,posicionInicial,event.getActionMasked()));
                // On press, dx records the start position; every later event is measured against
                // it.
                if (event.getActionMasked()==MotionEvent.ACTION_DOWN) {
                    dx= event.getX();
                    posicionInicial=x-dx;
                }
                // On release the row springs back, and the travel decides the action. Pressing at
                // 400 and releasing at 150 gives dx-x of 250, which is above 200, so it swipes
                // left. A travel of 200 or less in either direction counts as a click.
                if (event.getActionMasked()==MotionEvent.ACTION_UP) {
                    trasladaIzda.cancel();
                    v.startAnimation(volver);
                    if (dx-x>limite){
                        onSwipeLeft();
                    }
                    else {
                        // A right swipe needs the finger to travel more than limite (200 px)
                        // rightwards. Pressing at 150 and releasing at 400 swipes right.
                        if (x-dx>limite){
                            onSwipeRight();
                        } else {
                            v.performClick();
                        }
                    }
                    // The list is refreshed after every release, swipe or not, so reordering and
                    // any state colours changed by the task are applied.
                    notifyDataSetChanged();
                }

                // Returning true consumes every event of the gesture. This override does not call
                // the superclass onTouch; onSwipeLeft and onSwipeRight are called from the
                // distance check above.
                return true;
            }

        });

        // Builds the information dialog from the line's timings and its ticket. Any step the line
        // has not reached keeps the dash placeholder set below.
        holder.info.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View w){
               // Durations are millisecond counts, and formatting them in GMT turns them into
               // hours, minutes and seconds. For example, 330000 ms prints as 00:05:30, while the
               // device zone would add its offset.
               SimpleDateFormat sdf2=new SimpleDateFormat("HH:mm:ss",Locale.FRANCE);
                sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));

                String grupoPreparacion = "-";
                String grupoPreparacionTiempo = "";
                String grupoServir = "-";
                String grupoServirTiempo = "";
                String grupoServido = "-";
                String grupoServidoTiempo = "";
                String salon = "-- No Registrado";
                String camarero = "--";

                // The preparation step is shown only when both its duration and its arrival time
                // are set; the two serving steps test only their duration.
                if (groupLinea.getTiempoPreparacion()!=0 && groupLinea.getTiempoHoraLlegadaPreparacion()!=null){
                    grupoPreparacion = sdf.format(groupLinea.getTiempoHoraLlegadaPreparacion());
                    grupoPreparacionTiempo = "(" + sdf2.format(groupLinea.getTiempoPreparacion()) + ")";
                }

                if (groupLinea.getTiempoServir()!=0){
                    grupoServir = sdf.format(groupLinea.getTiempoHoraLlegadaServir());
                    grupoServirTiempo = "(" + sdf2.format(groupLinea.getTiempoServir()) + ")";
                }

                if (groupLinea.getTiempoServido()!=0){
                    grupoServido = sdf.format(groupLinea.getTiempoHoraLlegadaServido());
                    grupoServidoTiempo = "(" + sdf2.format(groupLinea.getTiempoServido()) + ")";
                }

                Resources res = context.getResources();

                // camarero is a format with one slot for the waiter. With no ticket, String.format
                // fills that slot with the text null.
                camarero = res.getString(R.string.camarero_dialogo);
                String texto=null;
                if (ticket!=null){
                    texto=ticket.getCamarero();
                }
                Spanned cam = Html.fromHtml(String.format(camarero, texto));

                //Recoge la hora en que es recibido
                String recibido = res.getString(R.string.recibido_dialogo);
                recibido = String.format(recibido,groupLinea.getHoraLlegada());
                Spanned rec = Html.fromHtml(recibido);

                //Recoge la hora en la que es reclamado
                String recl = res.getString(R.string.reclamado_dialogo);
                recl = String.format(recl,groupLinea.getHoraReclamado());
                Spanned recla = Html.fromHtml(recl);

                //Recoge la hora en la que es preparado
                String prep = res.getString(R.string.preparacion_dialogo);
                prep = String.format(prep,grupoPreparacion,grupoPreparacionTiempo);
                Spanned preparado = Html.fromHtml(prep);

                //Recoge la hora que es servido
                String srvir = res.getString(R.string.servir_dialogo);
                srvir = String.format(srvir,grupoServir,grupoServirTiempo);
                Spanned servir = Html.fromHtml(srvir);

                //Recoge la hora que es servido definitivamente
                String srvd = res.getString(R.string.servido_dialogo);
                srvd = String.format(srvd,grupoServido,grupoServidoTiempo);
                Spanned servido = Html.fromHtml(srvd);

                //Recoge el salon
                if (ticket==null){
                    salon="- No registrado";
                } else {
                    try {
                        salon = "- " + ticket.getSalon();
                        if (salon.equals("- null")) {
                            salon = "- Barra";
                        }
                    } catch (NullPointerException e) {
                        salon = "- Barra";
                    }
                }

                //Recoger mesa
                String mesa = ticket != null ? dbHelper.getMesaTicket(ticket.getRowid()) : "";

                if (groupLinea.haSidoReclamado() == 1)
                {
                    DialogoInformacion info= new DialogoInformacion(context,cam,salon,rec,preparado,servir,servido);

                    // The title joins the informacion_de_la_mesa text, the table, the referencia
                    // text and the line's id within its ticket, with spaces between them.
                    info.setTitle((context.getString(R.string.informacion_de_la_mesa) + " " + mesa) +" " + context.getString(R.string.referencia) + " " + groupLinea.getId_lin_ticket() );
                    info.setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                    info.setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                    // The dialog is not cancelable, so only the accept button, whose listener does
                    // nothing more, closes it.
                    info.setCancelable(false);
                    info.setPositiveButton(R.string.dialogo_aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    info.show();
                } else {
                    DialogoInformacion info= new DialogoInformacion(context,cam,salon,rec,preparado,servir,servido);
                    info.setTitle((context.getString(R.string.informacion_de_la_mesa) + " " + mesa) +" " + context.getString(R.string.referencia) + " " + groupLinea.getId_lin_ticket() );
                    info.setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                    info.setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                    info.setCancelable(false);
                    info.setPositiveButton(R.string.dialogo_aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    info.show();
                }
            }
        });
        // A final copy lets the click listener use this bind's holder, since the holder field
        // moves on with the next getView.
        final ViewHolder finalHolder = holder;
        finalHolder.comentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the comment icon toggles the line's selected flag and expands or
                // collapses its detail list to match. The flag lives on the Linea, so it survives
                // recycling and is reapplied further down.
                groupLinea.setSeleccionado(!groupLinea.isSeleccionado());
                Utils.setGrupoExpandido(groupLinea.isSeleccionado(), finalHolder.ListaDetalles);
            }
        });
        /**
         * Gestiona el listener para eliminar una línea
         */
        if (sp.getInt("vistaActual",0)!=2) {
            if (groupLinea.isAnulada()) {
                holder.tvArticulo.setText(String.format(context.getString(R.string.cancelled_line),groupLinea.getName()));
                holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tiempoLinea.setVisibility(View.GONE);
                holder.tvAnular.setVisibility(View.VISIBLE);
            } else {
                holder.tvArticulo.setText(groupLinea.getName());
                // Clearing the strike-through flag matters because a recycled row may have shown a
                // cancelled line.
                holder.tvArticulo.setPaintFlags(holder.tvArticulo.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tvAnular.setVisibility(View.GONE);
            }

            // The button archives the line in the database and removes the ticket when
            // lineasAnuladasYServidas holds for it. It then drops the line from the list and
            // removes the ticket if the list is now empty. The sound and the refresh follow.
            holder.tvAnular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dbHelper.archivarLinea(groupLinea.getId());

                    if (dbHelper.lineasAnuladasYServidas(groupLinea.getId_ticket())){
                        activity.eliminarTicket(groupLinea.getId_ticket());
                    }

                    Lineas.remove(groupLinea);
                    if (Lineas.size()==0){
                        activity.eliminarTicket(groupLinea.getId_ticket());
                    }
                    Sonidos.play(Sonidos.PAPEL_ARRUGADO);
                    notifyDataSetChanged();

                }
            });
        }
        // The quantity drops a trailing .0 the same way as the totals: 2.0 shows as 2, while 0.5
        // stays 0.5.
        holder.tvCantidad.setText(
                MessageFormat.format("{0}", (String.valueOf(groupLinea.getCantidad()).endsWith(".0")?String.valueOf(groupLinea.getCantidad()).replace(".0",""):String.valueOf(groupLinea.getCantidad())))
        );

        holder.colorMenu.setBackgroundColor(groupLinea.getColorMenu());

        holder.tvGrupoCocina.setText(groupLinea.getGrupoCocina());
        // A new details adapter is built on every bind for this line's id. The comment icon is
        // shown only when that adapter has at least one row.
        ListAdapterDetalles adapter = new ListAdapterDetalles(context, groupLinea.getId());
        holder.ListaDetalles.setAdapter(adapter);
        holder.comentario.setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.INVISIBLE);
        Utils.justifyListViewHeightBasedOnChildren(holder.ListaDetalles);

        // The stored expanded state is applied after the adapter and height are set, so a recycled
        // row does not keep another line's expansion.
        Utils.setGrupoExpandido(groupLinea.isSeleccionado(), holder.ListaDetalles);

        // The colour filter is set again after the listeners, and the background is again skipped
        // while the line is animating.
        holder.forma.setColorFilter(new PorterDuffColorFilter(getColorLinea(groupLinea), PorterDuff.Mode.MULTIPLY));
        if (groupLinea.getAnimacion()==0){row.setBackground(holder.forma);}

        // Every text in the row uses the same tamanyo_letra_linea size, so one preference scales
        // the whole row.
        holder.tiempoLinea.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_linea",(int)context.getResources().getDimension(R.dimen.tam_letra_linea)));
        holder.tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_linea",(int)context.getResources().getDimension(R.dimen.tam_letra_linea)));
        holder.tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_linea",(int)context.getResources().getDimension(R.dimen.tam_letra_linea)));
        holder.tvX.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_linea",(int)context.getResources().getDimension(R.dimen.tam_letra_linea)));
        holder.tvGrupoCocina.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_linea",(int)context.getResources().getDimension(R.dimen.tam_letra_linea)));
        holder.tvTextoCrono.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp.getInt("tamanyo_letra_linea",(int)context.getResources().getDimension(R.dimen.tam_letra_linea)));

        return row;
    }



    /**
     * Maps a state number to the colour picked for it in preferences. When none is stored, it
     * falls back to the default parsed from the matching color_defecto string. Any state outside
     * -1 to 3 gives 0.
     */
    private int getColorLinea(Linea l) {
        switch(l.getEstado()){
            case -1: return sp.getInt("Color_picker_Boton_Reclamado",Color.parseColor(context.getString(R.string.color_defecto_reclamado)));
            case 0:return sp.getInt("Color_Picker_Boton_Recibido",Color.parseColor(context.getString(R.string.color_defecto_recibido)));
            case 1:return sp.getInt("Color_Picker_Boton_Preparacion",Color.parseColor(context.getString(R.string.color_defecto_preparacion)));
            case 2:return sp.getInt("Color_Picker_Boton_Servir",Color.parseColor(context.getString(R.string.color_defecto_servir)));
            case 3:return sp.getInt("Color_Picker_Boton_Servido",Color.parseColor(context.getString(R.string.color_defecto_servido)));
        }
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only when the Prioridad preference is exactly ORDEN,BASE, its default, a
        // Controlador.Ordenar is built over the list. The instance is not kept, so only its
        // constructor acts, and it runs before super so the views refresh afterwards.
        if (sp.getString("Prioridad","ORDEN,BASE").compareTo("ORDEN,BASE")==0)
            new Controlador.Ordenar(context,Lineas);
        super.notifyDataSetChanged();
    }



    /**
     * Moves a line one state forward, or two from ESTADO_RECLAMADO, on a pool thread. It updates
     * the shared list, the database and the alarms, writes a log line, publishes the change, and
     * answers whether the adapter's list is now empty.
     */
    public class right implements Callable<Boolean>{
        private Linea l;

        public right(Linea l) {
            this.l = l;
        }

        @Override
        public Boolean call() throws Exception {
            Log.d(TAG, "call right: Empiezo");
            // Lines below ESTADO_PARA_SERVIR, except those at ESTADO_RECLAMADO, advance by one
            // step.
            if (l.getEstado() < Linea.ESTADO_PARA_SERVIR && l.getEstado() != Linea.ESTADO_RECLAMADO) {

                // The filter test uses the target state estado+1 before it is set. With
                // vistaFiltrada on and no active filters, the line always leaves the list. With
                // filters {"1"} and filtro unset (5), a line moving to 2 leaves the list, while
                // one moving to 1 stays.
                Set<String> filtrosActivos=sp.getStringSet("filtrosActivos",new HashSet<String>(new ArrayList<String>()));

                if (sp.getBoolean("vistaFiltrada",false)&&filtrosActivos.isEmpty()) {
                    Lineas.remove(l);
                }else if (!filtrosActivos.isEmpty()&&!filtrosActivos.contains(String.valueOf(l.getEstado()+1))&&sp.getInt("filtro", 5)!=l.getEstado()+1){
                    Lineas.remove(l);
                }

                // The previous state is saved first because CalcularTiempo compares the two states
                // to choose between recording times and rewinding them.
                l.setEstadoAnterior(l.getEstado());
                l.setEstado(l.getEstado() + 1);
                CalcularTiempo(l);
                // The animation flag, the cleared haSonado, the database write and the new alarm
                // all come after the timing step, so the stored line already holds its new times.
                l.animarIzquierda();
                l.setHaSonado(0);
                l.updateDb(context);
                Alarmas.addAlarm(context,l);

                // The log line is written inside a catch-all, so a missing ticket or a failed
                // write never stops the state change.
                Ticket t = dbHelper.getTicketIDTicket((int) l.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + l.getEstadoAnterior() + " Estado actual -" + String.valueOf(l.getEstado()) + "Mesa: " + t.getMesa() + " Ticket: " + String.valueOf(l.getId_ticket()) + " Linea: " + String.valueOf(l.getId_lin_ticket()) + " Producto: " + l.getName());

                }
                catch (Exception ex){

                }

            } else if(l.getEstado()==Linea.ESTADO_RECLAMADO){

                // Lines at ESTADO_RECLAMADO skip a step: both the filter test and the new state
                // use estado+2.
                Set<String> filtrosActivos=sp.getStringSet("filtrosActivos",new HashSet<String>(new ArrayList<String>()));

                if (sp.getBoolean("vistaFiltrada",false)&&filtrosActivos.isEmpty()) {
                    Lineas.remove(l);
                }else if (!filtrosActivos.isEmpty()&&!filtrosActivos.contains(String.valueOf(l.getEstado()+2))&&sp.getInt("filtro", 5)!=l.getEstado()+2){
                    Lineas.remove(l);
                }

                l.setEstadoAnterior(l.getEstado());
                l.setEstado(l.getEstado() + 2);
                CalcularTiempo(l);
                l.animarIzquierda();
                l.setHaSonado(0);
                l.updateDb(context);
                Alarmas.addAlarm(context,l);

                Ticket t = dbHelper.getTicketIDTicket((int) l.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + l.getEstadoAnterior() + " Estado actual -" + String.valueOf(l.getEstado()) + "Mesa: " + t.getMesa() + " Ticket: " + String.valueOf(l.getId_ticket()) + " Linea: " + String.valueOf(l.getId_lin_ticket()) + " Producto: " + l.getName());

                }
                catch (Exception ex){

                }


            } else if (l.getEstado() == Linea.ESTADO_PARA_SERVIR) {
                Lineas.remove(l);
                l.setEstadoAnterior(l.getEstado());
                l.setEstado(l.getEstado() + 1);
                CalcularTiempo(l);

                l.updateDb(context);
                Alarmas.stopAlarm(context,l);

                // The ticket is deleted from the database only when comprobarTicketServido and
                // ticketCobrado are both true for it.
                if (dbHelper.comprobarTicketServido(l.getId_ticket())) {
                    if (dbHelper.ticketCobrado(l.getId_ticket())) {
                        dbHelper.eliminarTicket(l.getId_ticket());
                    }
                }

                Ticket t = dbHelper.getTicketIDTicket((int) l.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + l.getEstadoAnterior() + " Estado actual -" + String.valueOf(l.getEstado()) + "Mesa: " + t.getMesa() + " Ticket: " + String.valueOf(l.getId_ticket()) + " Linea: " + String.valueOf(l.getId_lin_ticket()) + " Producto: " + l.getName());

                } catch (Exception ex) {

                }
            }
            // A line that has reached ESTADO_SERVIDO has tiempoNull called on it after its times
            // were recorded.
            if (l.getEstado()==Linea.ESTADO_SERVIDO){
                l.tiempoNull();
            }
            Log.d(TAG, "Cambio de estado: " + l.getEstadoAnterior() + " -> " + l.getEstado());
            // A message is published only when estadoAnterior differs from estado. impresion is 1
            // only when impresion_directa and activar_impresion are both on and impresion_estado
            // (default 2) equals the new state. With both switches on, moving to 2 gives 1 and
            // moving to 3 gives 0.
            if (l.getEstadoAnterior()!=l.getEstado()) {
                JSONObject jlinea = new JSONObject().accumulate("id_linea", String.valueOf(l.getId()))
                        .accumulate("impresion", (sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado", "2").equals(String.valueOf(l.getEstado())) && sp.getBoolean("activar_impresion", false)) ? 1 : 0)
                        .accumulate("estado", l.getEstado() + "")
                        .accumulate("accion", "cambio_estado");
                SplashActivity2.rabbitMQ.publishMessage(jlinea.toString());
            }

            Log.d(TAG, "call right: Termino");
            // True tells the swipe handler that the list is empty, so it removes the ticket.
            if (Lineas.size()==0) {return true;} else {return false;}
        }

        /**
         * Moving forward records how long the line spent in the state it leaves. Moving back
         * rewinds that time instead. For example, moving to 1 with arrival at 12:00:00 and now
         * 12:05:30 stores 12:05:30 as the preparation arrival and 330000 ms as the preparation
         * time.
         */
        private void CalcularTiempo(Linea l){
            long BaseActual = l.getHoraLlegadaDate().getTime();
            long Base2 = 0;
            long base3 = 0;
            Date now;
            if (l.getEstado()>l.getEstadoAnterior()) {
                switch (l.getEstado()){
                    case 1:
                        now=Calendar.getInstance().getTime();
                        long nowLong=now.getTime();
                        long tiempo=nowLong-BaseActual;
                        l.setTiempoHoraLlegadaPreparacion(now);
                        l.setTiempoPreparacion(tiempo);
                        break;
                    case 2:
                        // Without a preparation arrival time, the serving time is measured from
                        // the line's arrival instead.
                        try {
                            Base2 = l.getTiempoHoraLlegadaPreparacion().getTime();
                        }catch (NullPointerException e){
                            Base2=l.getHoraLlegadaDate().getTime();
                        }
                        now=Calendar.getInstance().getTime();
                        long servirActual=now.getTime();
                         tiempo=servirActual-Base2;
                        l.setTiempoHoraLlegadaServir(now);
                        l.setTiempoServir(tiempo);
                        break;
                    case 3:
                        // The served duration is measured from the serving arrival set when the
                        // line moved to 2.
                        base3=l.getTiempoHoraLlegadaServir().getTime();
                        now=Calendar.getInstance().getTime();
                        nowLong=now.getTime();
                        tiempo=nowLong-base3;
                        l.setTiempoHoraLlegadaServido(now);
                        l.setTiempoServido(tiempo);
                        break;
                }

            } else {
                now=Calendar.getInstance().getTime();
                long nowLong=now.getTime();
                long calculoAtras=0;
                switch (l.getEstado()){
                    case 1:
                        calculoAtras=nowLong-l.getTiempoHoraLlegadaPreparacion().getTime();
                        l.setCronoServirAtras(calculoAtras);
                        l.setTiempoHoraLlegadaServir(null);
                        l.setTiempoServir(0L);
                        break;
                    case 2:
                        calculoAtras=nowLong-l.getTiempoHoraLlegadaServir().getTime();
                        l.setCronoServidoAtras(calculoAtras);
                        l.setTiempoHoraLlegadaServido(null);
                        l.setTiempoServido(0L);
                        break;
                    case 0:
                        calculoAtras=nowLong-BaseActual;
                        l.setCronoPreparacionAtras(calculoAtras);
                        l.setTiempoHoraLlegadaPreparacion(null);
                        l.setTiempoPreparacion(0L);
                        break;

                }
            }

        }
    }
    /**
     * Moves a line one state back on a pool thread and answers whether the adapter's list is now
     * empty. Lines at ESTADO_RECIBIDO are not moved, and neither are served lines while the
     * estado_servido preference is on.
     */
    public class left implements Callable<Boolean>{
        private Linea l;

        public left(Linea l) {
            this.l = l;
        }

        @Override
        public Boolean call() throws Exception {
            if (l.getEstado() > Linea.ESTADO_RECIBIDO && !(sp.getBoolean("estado_servido",false)&&l.getEstado()==Linea.ESTADO_SERVIDO)) {
                // Same filter test as in right, but with the target state estado-1.
                Set<String> filtrosActivos=sp.getStringSet("filtrosActivos",new HashSet<String>(new ArrayList<String>()));
                if (sp.getBoolean("vistaFiltrada",false)&&filtrosActivos.isEmpty()) {
                    Lineas.remove(l);
                }else if (!filtrosActivos.isEmpty()&&!filtrosActivos.contains(String.valueOf(l.getEstado()-1))&&sp.getInt("filtro", 5)!=l.getEstado()-1){
                    Lineas.remove(l);
                }

                l.setEstadoAnterior(l.getEstado());
                l.setEstado(l.getEstado() - 1);
                CalcularTiempo(l);
                l.animarDerecha();
                l.setHaSonado(0);
                // Rebases the chronometer from the rewound time so it resumes at the time already
                // spent. If getCronoPreparacionAtras is 90000 ms, the chronometer shows 01:30
                // right away.
                if (l.getEstado() == Linea.ESTADO_RECIBIDO) {
                    l.setBase(SystemClock.elapsedRealtime() - l.getCronoPreparacionAtras());
                } else if (l.getEstado() == Linea.ESTADO_PREPARACION) {
                    l.setBase(SystemClock.elapsedRealtime()-l.getCronoServirAtras());
                } else if (l.getEstado() == Linea.ESTADO_PARA_SERVIR && l.getEstadoAnterior() == Linea.ESTADO_PREPARACION) {
                    l.setBase(SystemClock.elapsedRealtime() - l.getCronoServidoAtras());
                } else if (l.getEstadoAnterior() == Linea.ESTADO_SERVIDO && l.getEstado() == Linea.ESTADO_PARA_SERVIR) {
                    Lineas.remove(l);
                    dbHelper.setTicketServido(l.getId_ticket(),false);
                }
                Alarmas.addAlarm(context,l);
            }

            // This block runs whenever the estado_servido guard does not hold, including for lines
            // at ESTADO_RECIBIDO that did not move. It saves the line and writes the log line;
            // publishing still depends on estadoAnterior differing from estado.
            if (!(sp.getBoolean("estado_servido",false)&&l.getEstado()==Linea.ESTADO_SERVIDO)) {
                if (l.getEstado() == Linea.ESTADO_SERVIDO) {
                    l.tiempoNull();
                }
                l.updateDb(context);

                Ticket t = dbHelper.getTicketIDTicket((int) l.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + l.getEstadoAnterior() + " Estado actual -" + String.valueOf(l.getEstado()) + "Mesa: " + t.getMesa() + " Ticket: " + String.valueOf(l.getId_ticket()) + " Linea: " + String.valueOf(l.getId_lin_ticket()) + " Producto: " + l.getName());

                } catch (Exception ex) {

                }

                if (l.getEstadoAnterior() != l.getEstado()) {
                    JSONObject jlinea = new JSONObject().accumulate("id_linea", String.valueOf(l.getId()))
                            .accumulate("impresion", (sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado", "2").equals(String.valueOf(l.getEstado())) && sp.getBoolean("activar_impresion", false)) ? 1 : 0)
                            .accumulate("estado", l.getEstado() + "")
                            .accumulate("accion", "cambio_estado");
                    SplashActivity2.rabbitMQ.publishMessage(jlinea.toString());
                }
            }

            if (Lineas.size()==0) {return true;} else {return false;}

        }
        /**
         * Follows the same timing rules as right.CalcularTiempo. When moving back, it also
         * recolours the line by the time already spent, using primer_tiempo_ticket and
         * segundo_tiempo_ticket in minutes (defaults 4 and 10).
         */
        private void CalcularTiempo(Linea l) {

            int primerTiempo = sp.getInt("primer_tiempo_ticket", 4);
            int segundoTiempo = sp.getInt("segundo_tiempo_ticket", 10);

            long BaseActual = l.getHoraLlegadaDate().getTime();
            long Base2;
            long base3;

            Date now;
            if (l.getEstado() > l.getEstadoAnterior()) {
                switch (l.getEstado())
                {
                    case 1:
                        now = Calendar.getInstance().getTime();
                        long nowLong = now.getTime();
                        long tiempo = nowLong - BaseActual;
                        l.setTiempoHoraLlegadaPreparacion(now);
                        l.setTiempoPreparacion(tiempo);
                        break;
                    case 2:
                        try {
                            Base2 = l.getTiempoHoraLlegadaPreparacion().getTime();
                        } catch (NullPointerException e) {
                            Base2 = l.getHoraLlegadaDate().getTime();
                        }
                        now = Calendar.getInstance().getTime();
                        nowLong = now.getTime();
                        tiempo = nowLong - Base2;
                        l.setTiempoHoraLlegadaServir(now);
                        l.setTiempoServir(tiempo);
                        break;
                    case 3:
                        base3=l.getTiempoHoraLlegadaServir().getTime();
                        now=Calendar.getInstance().getTime();
                        long nowLong2=now.getTime();
                        long tiempo2=nowLong2-base3;
                        l.setTiempoHoraLlegadaServido(now);
                        l.setTiempoServido(tiempo2);
                        break;
                }

            } else {

                switch (l.getEstado()){
                    case 1:
                        now = Calendar.getInstance().getTime();
                        long nowLong = now.getTime();
                        // When the preparation arrival is null, the next line measures from
                        // BaseActual instead, so the elapsedRealtime fallback never enters the
                        // subtraction.
                        long baseServir=l.getTiempoHoraLlegadaPreparacion()==null? SystemClock.elapsedRealtime():l.getTiempoHoraLlegadaPreparacion().getTime();
                        long calculoAtras=nowLong-(l.getTiempoHoraLlegadaPreparacion()==null? BaseActual:baseServir);
                        l.setCronoServirAtras(calculoAtras);
                        l.setTiempoHoraLlegadaServir(null);
                        l.setTiempoServir(0L);

                        // Thresholds are in ms. With the defaults and activar_alarmas on, over
                        // 240000 gives the second colour and haSonado 2, and over 600000 gives the
                        // third colour and 3; for example, 300000 ms gives the second. At or below
                        // 240000, both reset to the first state colour. Above it with alarms off,
                        // nothing changes.
                        if (calculoAtras>(primerTiempo*60000)) {
                            if (sp.getBoolean("activar_alarmas", false)) {
                                if (calculoAtras > (segundoTiempo*60000)) {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color",Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                    l.setHaSonado(3);
                                } else {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color",Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                    l.setHaSonado(2);
                                }
                            }
                        } else {
                            l.setHaSonado(0);
                            l.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                        }
                        break;
                    case 2:
                        now = Calendar.getInstance().getTime();
                        // Here nowLong holds the time elapsed since the serving arrival, not the
                        // current time.
                        nowLong = now.getTime() - l.getTiempoHoraLlegadaServir().getTime();
                        l.setCronoServidoAtras(nowLong);
                        l.setTiempoHoraLlegadaServido(null);
                        l.setTiempoServido(0L);
                        if (nowLong>(primerTiempo*60000)) {
                            if (sp.getBoolean("activar_alarmas", false)) {
                                if (nowLong > (segundoTiempo*60000)) {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color",Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                    l.setHaSonado(3);
                                } else {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color",Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                    l.setHaSonado(2);
                                }
                            }
                        } else {
                            l.setHaSonado(0);
                            l.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                        }

                        break;
                    case 0:
                        now = Calendar.getInstance().getTime();
                        nowLong = now.getTime();
                        calculoAtras=nowLong-BaseActual;
                        l.setCronoPreparacionAtras(calculoAtras);
                        l.setTiempoHoraLlegadaPreparacion(null);
                        l.setTiempoPreparacion(0L);
                        if (calculoAtras>(primerTiempo*60000)) {
                            if (sp.getBoolean("activar_alarmas", false)) {
                                if (calculoAtras > (segundoTiempo*60000)) {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color",Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                    l.setHaSonado(3);
                                } else {
                                    l.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color",Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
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
    }

    /**
     * Caches a row's views and its two background drawables so a recycled row skips findViewById.
     * One instance is stored in each row's tag.
     */
    static class ViewHolder {
        TextView tvArticulo;
        TextView tvCantidad;
        TextView tvX;
        TextView tvGrupoCocina;
        Chronometer tiempoLinea;
        ListView ListaDetalles;
        TextView comentario;
        TextView tvTextoCrono;
        TextView tvAnular;
        TextView info;
        TextView colorMenu;
        /**
         * Row background, tinted with the state colour from getColorLinea.
         */
        Drawable forma;
        /**
         * Chronometer background, tinted with the line's colorTicket.
         */
        Drawable formaTemporizador;
        TextView totalArticulos;
    }

}
