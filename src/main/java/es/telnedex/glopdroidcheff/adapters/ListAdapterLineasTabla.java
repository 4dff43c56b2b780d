/*
 * Shows kitchen order lines (Linea) as RecyclerView rows and changes a line's state when the user
 * swipes its row. onBindViewHolder reads layout, colour, timer and alarm settings from the default
 * SharedPreferences and asks DataBaseHelper for ticket, table and waiter data. On the first bind
 * with timers on, it starts a loop that rebinds every row each minute. A right swipe runs a right
 * callable and a left swipe runs a left callable on the thread pool. Each callable moves the line
 * one way through its states, may drop it from the shared Lineas list, saves it, publishes a
 * state-change message and can send a print order. Both callables then post notifyDataSetChanged
 * through handler.
 */
package es.telnedex.glopdroidcheff.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.telnedex.glopdroidcheff.Dialogos.DialogoInformacion;
import es.telnedex.glopdroidcheff.Dialogos.DialogoNumArts;
import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.SplashActivity2;
import es.telnedex.glopdroidcheff.TablaActivity;
import es.telnedex.glopdroidcheff.Utils;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Detalle_linea;
import es.telnedex.glopdroidcheff.clases.EnviarOrdenV2;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.MQTTActivity;
import es.telnedex.glopdroidcheff.clases.Sonidos;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * Rows are only swipeable after attachSwipeHelperToRecyclerView has attached swipeCallback to the
 * RecyclerView.
 */
public class ListAdapterLineasTabla extends RecyclerView.Adapter<ListAdapterLineasTabla.MyViewHolder> {
    /**
     * Tag used for the Log calls in this adapter.
     */
    private static final String TAG = "A_LIN_TAB";
    private Context context;
    /**
     * The list given by the caller, not a copy. The bind code, the cancel button and the pool
     * callables all remove lines from this same object, and each removal is followed by a notify
     * call.
     */
    private ArrayList<Linea> Lineas;
    /**
     * Source of ticket, table, waiter and article data for each bind, and the store that archives,
     * deletes or updates tickets after state changes.
     */
    private DataBaseHelper dbHelper;
    /**
     * Formats clock times as HH:mm:ss in the device time zone, for the served time, the cancel
     * time and the times in the information dialog.
     */
    private SimpleDateFormat sdf;
    /**
     * Bound to the looper of the thread that builds the adapter. The minute refresh loop and the
     * end of each callable post through it, so adapter notifications run on that thread and not on
     * a pool thread.
     */
    private Handler handler;
    /**
     * Default SharedPreferences. Nearly every display choice (view mode, timers, alarms, colours,
     * font size, filters, printing) is read from here on every bind or state change, so a changed
     * setting shows at the next rebind.
     */
    private SharedPreferences sp;
    private Chronometer auxCrono;
    private ExecutorService pool;
    /**
     * Used to run UI work from pool threads, to build the restart dialog and to stop the minute
     * loop once it is destroyed.
     */
    private TablaActivity activity;

    /**
     * Takes the list, the database helper and the hosting TablaActivity. The Context must be an
     * Activity, because onBindViewHolder casts it to one to read the window size.
     */
    public ListAdapterLineasTabla(Context c, ArrayList<Linea> l, DataBaseHelper dbHelper, TablaActivity activity) {
        context = c;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A single formatter is kept and reused by every bind and click handler.
        sdf = new SimpleDateFormat("HH:mm:ss", Locale.FRANCE);
        this.Lineas = l;
        handler = new Handler();
        this.dbHelper = dbHelper;
        // State changes run on this pool. Idle threads end by themselves, so a replaced adapter
        // keeps none alive.
        pool = Executors.newCachedThreadPool();
        this.activity = activity;
    }

    /**
     * Lets rows be swiped left or right but not dragged. The direction decides which callable runs
     * on the line.
     */
    private ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The adapter position picks the line, so the list must still hold it at that index
            // when the swipe starts.
            int position = viewHolder.getAdapterPosition();
            Linea linea = Lineas.get(position);

            // Cancelled lines return no swipe directions, so they cannot change state. Only the
            // cancel button removes them.
            if (linea.isAnulada()){
                return 0;
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Read before any rebind so that the callable gets the line that was actually swiped.
            int position = viewHolder.getAdapterPosition();
            // Set to false only when no active connected network is found. In that case the state
            // change is skipped and only the dialog is shown.
            boolean conectado = true;
            // In both directions the row is first rebound with notifyItemChanged. This brings the
            // swiped view back into place, because the line stays in the list until a callable
            // removes it.
            if (direction == ItemTouchHelper.RIGHT) {
                //swipe derecha
                notifyItemChanged(position);
                // Connectivity is checked through the active network's isConnected. With no active
                // network, or one that is not connected, the user gets an error dialog.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    System.out.println("Estoy conectado");
                } else {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle("Error de red");
                    builder1.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                    builder1.setPositiveButton("Aceptar", null);
                    AlertDialog dialog1 = builder1.create();
                    dialog1.show();
                    conectado = false;
                }
                if (conectado) {
                    try {
                        // The change runs on the pool, but get() waits for it, so onSwiped returns
                        // only after the callable has finished. Failures are logged and the list is refreshed.
                        pool.submit(new right(Lineas.get(position))).get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        // For a right swipe, only an ExecutionException, which wraps whatever
                        // right.call threw, rebuilds the whole list. An interrupt only prints the
                        // stack trace.
                        notifyDataSetChanged();
                    }
                }
            } else if (direction == ItemTouchHelper.LEFT) {
                //swipe izquierda
                notifyItemChanged(position);
                // The same network check as for a right swipe, so a left swipe is skipped offline
                // as well.
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    System.out.println("Estoy conectado");
                } else {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                    builder1.setTitle("Error de red");
                    builder1.setMessage("Usted no se encuentra conectado a ninguna red. Conectese a una para poder realizar el cambio de estado.");
                    builder1.setPositiveButton("Aceptar", null);
                    AlertDialog dialog1 = builder1.create();
                    dialog1.show();
                    conectado = false;
                }
                if (conectado) {
                    try {
                        // Waits for left.call just as the right swipe does. It waits for the
                        // callable to finish before onSwiped returns.
                        pool.submit(new left(Lineas.get(position))).get();
                    } catch (InterruptedException e) {
                        // Unlike the right swipe, both failures are only logged here, with no list
                        // refresh.
                        Log.e(TAG, "onSwipeLeft: "+ e.getLocalizedMessage());
                    } catch (ExecutionException e) {
                        Log.e(TAG, "onSwipeLeft: "+ e.getLocalizedMessage());
                    }
                }
            }
        }
    };

    /**
     * Each call builds a new ItemTouchHelper, so calling it twice on one RecyclerView attaches two
     * helpers.
     */
    public void attachSwipeHelperToRecyclerView(RecyclerView recyclerView){
        new ItemTouchHelper(swipeCallback).attachToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return Lineas.size();
    }

    /**
     * Returns the Linea at that position, typed as Object. It throws if the position is outside
     * the list.
     */
    public Object getItem(int position) {
        return Lineas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the line's id from its own data, not the position.
        return Lineas.get(position).getId();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses the same lista_linea_tabla layout. Holders differ only through
        // getItemViewType.
        View vistaInflada = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.lista_linea_tabla, parent, false);

        return new MyViewHolder(vistaInflada);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder vh, int position) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        // Timers on or off. This one flag decides whether the chronometer is shown, whether its
        // value is refreshed and whether the minute refresh loop may start.
        final boolean activo = sp.getBoolean("Switch_Seleccion_Temporizadores", false);
        // Captured by every listener and animator set up below, so each handler acts on the line
        // bound at this moment.
        final Linea groupLinea = Lineas.get(position);
        // New drawables are taken on every bind and stored in the holder, so the colour filters
        // below tint this row's copies.
        vh.forma = context.getResources().getDrawable(R.drawable.customshape);
        vh.formaTemporizador = context.getResources().getDrawable(R.drawable.forma_temporizador);
        vh.Temporizador.setTag(groupLinea);
        vh.layout.setTag(groupLinea);
        // getColorLinea picks the colour stored for the line's state. MULTIPLY tints the shape
        // with it.
        vh.forma.setColorFilter(new PorterDuffColorFilter(getColorLinea(groupLinea), PorterDuff.Mode.MULTIPLY));
        // The tinted shape becomes the row background. It is set again near the end of the bind,
        // but only when the line has no animation pending.
        vh.layout.setBackground(vh.forma);
        vh.layout.setTag(vh);
        // Rows take the full screen width read from the activity's window. Their height is a fixed
        // share of the screen height.
        WindowManager wms = ((Activity) context).getWindowManager();
        DisplayMetrics disMetrics = new DisplayMetrics();
        wms.getDefaultDisplay().getMetrics(disMetrics);
        int width = disMetrics.widthPixels;
        int orientation = context.getResources().getConfiguration().orientation;
        int height = 0;
        if (groupLinea != null || groupLinea.getItems() != null) {
            // Portrait rows are a twenty-second of the screen height and landscape rows a
            // fifteenth. For example, 1920 px tall in portrait gives 87 px and 1080 px tall in
            // landscape gives 72 px. Any other orientation leaves the height at 0.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                //Portrait
                height = disMetrics.heightPixels / 22;
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                //Landscape
                height = disMetrics.heightPixels / 15;
            }
            vh.layout.getLayoutParams().width = width;
            vh.layout.getLayoutParams().height = height;
        }


        // With timers on, the line recomputes its chronometer text before the views read it.
        if (activo) {
            groupLinea.tiempoCronometro();
        }
        // The total count of this article is shown only in view mode 0, with
        // mostrar_total_articulos on, and only when the database total is above 1. In every other
        // case the badge stays invisible but keeps its space.
        if (sp.getInt("vistaActual", 0) == 0) {
            if (sp.getBoolean("mostrar_total_articulos", false)) {
                Double total = dbHelper.getTotalArticulos(groupLinea.getIdArticulo());
                if (total > 1) {
                    vh.totalArticulos.setVisibility(View.VISIBLE);
                    // Whole totals drop their decimal part. For example, 3.0 is shown as 3, while
                    // 2.5 stays 2.5.
                    vh.totalArticulos.setText(String.valueOf(total).endsWith(".0") ? String.valueOf(total).replace(".0", "") : String.valueOf(total));
                } else {
                    vh.totalArticulos.setVisibility(View.INVISIBLE);
                }
            } else {
                vh.totalArticulos.setVisibility(View.INVISIBLE);
            }
        }else{
            vh.totalArticulos.setVisibility(View.INVISIBLE);
        }
// Tapping the total badge opens a dialog with the quantities of this article, built for
// groupLinea's article id.
vh.totalArticulos.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        // Writes view mode 0 back to preferences before the dialog opens.
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("vistaActual", 0);
        ed.apply();
        if (sp.getInt("vistaActual", 0) != 0) return;
        DialogoNumArts dialogoNA;
        AlertDialog alert;
        dialogoNA = new DialogoNumArts(context,groupLinea.getIdArticulo())
                .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                .setMessage(R.string.dialogo_cant_arts);
        alert = dialogoNA.create();
        // The dialog's cancel callback cancels the AlertDialog created from it, which is captured
        // from the enclosing handler.
        dialogoNA.setOnLineaClickListener(new DialogoNumArts.OnLineaClickListener() {
            @Override
            public void onCancelar() {
                alert.cancel();
            }


        });
        alert.show();

    }
});
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(vh.layout, "alpha", .6f, 1f);
        ValueAnimator leftAnimator = ObjectAnimator.ofInt(vh.layout, "left", metrics.widthPixels, 0);
        ValueAnimator rightAnimator = ObjectAnimator.ofInt(vh.layout, "right", 0, metrics.widthPixels);
        alphaAnimator.setDuration(300);
        leftAnimator.setDuration(100);
        rightAnimator.setDuration(100);
        leftAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d(TAG, "onAnimationStart: " + groupLinea.toString());
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                groupLinea.finalizarAnimacion();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        rightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                groupLinea.finalizarAnimacion();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // View mode from preferences. 0 is the live view with the chronometer. 1 shows the served
        // clock time as text. 2 is the cancelled-lines view, where names are struck through and
        // the cancel time is shown.
        switch (sp.getInt("vistaActual", 0)) {
            case 0:
                vh.Temporizador.setVisibility(View.VISIBLE);
                vh.tvTextoCrono.setVisibility(View.GONE);


                break;
            case 1:
                try {
                    // A line with no served time makes the formatting throw, and the text is left
                    // empty.
                    String hora = sdf.format(groupLinea.getTiempoHoraLlegadaServido().getTime());
                    vh.tvTextoCrono.setText(hora);
                } catch (Exception e) {
                    vh.tvTextoCrono.setText("");
                }
                vh.Temporizador.setVisibility(View.GONE);
                vh.tvTextoCrono.setVisibility(View.VISIBLE);

                break;
            case 2:
                // Mode 2 marks every row as cancelled, whatever the line's own flag says, and
                // hides the cancel button.
                vh.tvArticulo.setText(String.format(context.getString(R.string.cancelled_line), groupLinea.getName()));
                vh.tvArticulo.setPaintFlags(vh.tvArticulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                try {
                    // Same fallback as mode 1: a missing or unformattable cancel time gives an
                    // empty text.
                    vh.tvTextoCrono.setText(sdf.format(groupLinea.getHoraAnulacion()));
                } catch (Exception er) {
                    vh.tvTextoCrono.setText("");


                }
                vh.Temporizador.setVisibility(View.GONE);
                vh.tvAnular.setVisibility(View.GONE);
                vh.tvTextoCrono.setVisibility(View.VISIBLE);
                break;
        }

        // Tapping a row shows a short toast with the line's name and the waiter name found for its
        // employee id.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, groupLinea.getName() + " - " + dbHelper.getCamareroConID(groupLinea.getIdEmpleado()), Toast.LENGTH_SHORT).show();
            }
        });

        // This runs after the view-mode switch, so with timers on it shows the chronometer again
        // even in modes 1 and 2, and with timers off it hides it while keeping its space.
        if (activo) {
            vh.Temporizador.setVisibility(View.VISIBLE);
        } else {
            vh.Temporizador.setVisibility(View.INVISIBLE);
        }
        // Outside the cancelled view, the cancel flag of each line decides how its name is drawn
        // and whether its cancel button is shown.
        if (sp.getInt("vistaActual", 0) != 2) {
            if (groupLinea.isAnulada()) {
                vh.tvArticulo.setText(String.format(context.getString(R.string.cancelled_line), groupLinea.getName()));
                vh.tvArticulo.setPaintFlags(vh.tvArticulo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                vh.Temporizador.setVisibility(View.GONE);
                vh.tvAnular.setVisibility(View.VISIBLE);
            } else {
                vh.tvArticulo.setText(groupLinea.getName());
                // The strike-through flag is cleared explicitly because the TextView keeps the
                // paint flags of its previous bind.
                vh.tvArticulo.setPaintFlags(vh.tvArticulo.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                vh.tvAnular.setVisibility(View.GONE);
            }
            // The cancel button stops the line's alarm, removes it from the database and the list,
            // and plays the crumpled-paper sound.
            vh.tvAnular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Alarmas.stopAlarm(context, groupLinea);

                    // A line whose ticket is not yet paid is archived. On a paid ticket it is
                    // deleted outright.
                    if (!dbHelper.ticketCobrado(groupLinea.getId_ticket())) {
                        dbHelper.archivarLinea(groupLinea.getId());
                    } else {
                        dbHelper.borrarLinea(groupLinea.getId());
                    }

                    // The index is read before removal so that notifyItemRemoved gets the right
                    // position. If the line was already gone, indexOf gives -1 and no notification
                    // is sent.
                    int pos = Lineas.indexOf(groupLinea);
                    Lineas.remove(groupLinea);
                    Sonidos.play(Sonidos.PAPEL_ARRUGADO);
                    if (pos >= 0) {
                        notifyItemRemoved(pos);
                    }
                }
            });


        }

        // A padlock marks lines whose ticket is already paid. It is INVISIBLE rather than GONE so
        // the row layout does not shift.
        if (dbHelper.ticketCobrado(groupLinea.getId_ticket())) {
            vh.lockCobrado.setVisibility(View.VISIBLE);
        } else {
            vh.lockCobrado.setVisibility(View.INVISIBLE);
        }

        // The quantity is shown without a trailing .0. For example, 2.0 shows as 2 and 1.5 stays
        // 1.5.
        vh.tvCantidad.setText(String.valueOf(groupLinea.getCantidad()).endsWith(".0") ? String.valueOf(groupLinea.getCantidad()).replace(".0", "") : String.valueOf(groupLinea.getCantidad()));
        vh.tvGC.setText(groupLinea.getGrupoCocina());
        // The strip takes the colour stored on the line for its menu.
        vh.colorMenu.setBackgroundColor(groupLinea.getColorMenu());
        // Both lookups use the line's ticket id. The table name is the fallback label when no
        // Ticket object comes back.
        String mesa = dbHelper.getMesaTicket(groupLinea.getId_ticket());
        Ticket ticketTmp = dbHelper.getTicketConId(groupLinea.getId_ticket());

        if (ticketTmp == null) {
            System.out.println("ES NULO ");
            vh.tvMesa.setText(mesa);
        } else if (ticketTmp.isDelivery()) {

            //si es delivery porque tenga asignado motorizado
            if ("ECOM".equalsIgnoreCase(ticketTmp.getInstalacion())) {
                // Delivery tickets show the room name of their table, then Ref. and the ticket
                // reference, with WEB added for ECOM tickets.
                vh.tvMesa.setText(dbHelper.getNombreSalonPorIDMesa(ticketTmp.getMesa()) + ": " + "Ref. " + ticketTmp.getReferencia() + " WEB");
            } else {
                vh.tvMesa.setText(dbHelper.getNombreSalonPorIDMesa(ticketTmp.getMesa()) + ": " + "Ref. " + ticketTmp.getReferencia());
            }
        } else {
            // ECOM tickets without a table name show the reference with " WEB" when they carry an
            // address code. Otherwise they show "Barra-" plus the last two digits of the ticket
            // id: 1234 gives "Barra-34". Shorter ids are shown whole.
            if (ticketTmp.getInstalacion() != null) {
                if (ticketTmp.getInstalacion().equalsIgnoreCase("ECOM")) {
                    if (ticketTmp.getNombreMesa() == null || ticketTmp.getNombreMesa().equals("")) {
                        if (ticketTmp.getCodDireccion() > 0) {
                            vh.tvMesa.setText(dbHelper.getNombreSalonPorIDMesa(ticketTmp.getMesa()) + ": " + "Ref. " + ticketTmp.getReferencia() + " WEB");

                        } else {
                            vh.tvMesa.setText(new StringBuilder("Barra").append("-").append(String.valueOf(ticketTmp.getId()).substring(Math.max(0, String.valueOf(ticketTmp.getId()).length() - 2))));
                        }

                    } else {
                        vh.tvMesa.setText(ticketTmp.getNombreMesa());
                    }

                } else {
                    // A ticket with a table number shows it through the mesa2 string with the
                    // table name. Without one, the ticket name is used, or the table found by the
                    // ticket's rowid when the name is empty.
                    String tm = ticketTmp.getMesa() > 0 ? String.format(context.getResources().getString(R.string.mesa2), ticketTmp.getNombreMesa()) : (String.valueOf(ticketTmp.getNombre().equals("") ? dbHelper.getMesaTicket(ticketTmp.getRowid()) : ticketTmp.getNombre()));
                    vh.tvMesa.setText(tm);
                }
            } else {
                // Same label rule as the non-ECOM branch above, used when the ticket has no
                // installation set.
                String tm = ticketTmp.getMesa() > 0 ? String.format(context.getResources().getString(R.string.mesa2), ticketTmp.getNombreMesa()) : (String.valueOf(ticketTmp.getNombre().equals("") ? dbHelper.getMesaTicket(ticketTmp.getRowid()) : ticketTmp.getNombre()));
                vh.tvMesa.setText(tm);
            }
        }
        // With activar_su_turno on, a turn code is added to the table label. For example, num_ecom
        // 10457 adds P57. A num_ecom of 7 and ticket id 1234 add a new line with ST: 34 7.
        if (ticketTmp != null && sp.getBoolean("activar_su_turno", false)) {
            String rawId = ticketTmp.getId() + "";
            //con numero ecommerce largo se muestran sus dos ultimas cifras; si no, las dos ultimas del id del ticket
            if (ticketTmp.getNum_ecom().length() > 2) {
                vh.tvMesa.setText(vh.tvMesa.getText() + " P" + ticketTmp.getNum_ecom().substring(ticketTmp.getNum_ecom().length() - 2));
            } else {
                vh.tvMesa.setText(vh.tvMesa.getText() + " \n" + "ST: " + rawId.substring(Math.max(0, rawId.length() - 2)) + " " + ticketTmp.getNum_ecom());
            }
        }

        ListAdapterDetalles adaptadorDetalles;
        // Each bind gets its own detail adapter. A line with no items gets an empty one, so a
        // recycled holder never keeps the details of another line.
        if (groupLinea.getItems() != null && groupLinea.getItems().size() > 0) {
            adaptadorDetalles = new ListAdapterDetalles(context, groupLinea.getItems());
        } else {
            adaptadorDetalles = new ListAdapterDetalles(context, new ArrayList<Detalle_linea>());
        }
        vh.ListaDetalles.setAdapter(adaptadorDetalles);
        // The comment button shows only when the line has details. INVISIBLE keeps its space in
        // the row.
        vh.comentario.setVisibility(adaptadorDetalles.getCount() > 0 ? View.VISIBLE : View.INVISIBLE);

        Utils.justifyListViewHeightBasedOnChildren(vh.ListaDetalles);
        // Expanded or collapsed comes from the selection flag stored on the line, so the state
        // survives rebinds and the minute refresh.
        Utils.setGrupoExpandido(groupLinea.isSeleccionado(), vh.ListaDetalles);
        // The info button shows a dialog with the waiter, room, received time and the times of the
        // preparation, to-serve and served states.
        vh.info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spanned mensaje;
                String horaServir = "";
                String cronoServir = "";
                String horaServido = "-";
                String cronoServido = "";
                String horaPreparacion = "";
                String cronoPreparacion = "";

                String recibido;
                String preparacion;

                // This formatter works in GMT so that a duration in milliseconds prints as a clock
                // reading of elapsed time. For example, 125000 ms becomes 00:02:05. The sdf field
                // gives local clock times instead.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.FRANCE);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                // A time of zero means the stage was not reached, and the dialog shows - for it.
                // If the preparation arrival time cannot be formatted, the line's arrival date is
                // used.
                if (groupLinea.getTiempoPreparacion() != 0) {
                    try {
                        horaPreparacion = sdf.format(groupLinea.getTiempoHoraLlegadaPreparacion());
                        cronoPreparacion = "(" + format.format(groupLinea.getTiempoPreparacion()) + ")";
                    } catch (Exception e) {
                        horaPreparacion = sdf.format(groupLinea.getHoraLlegadaDate());
                        cronoPreparacion = "(" + format.format(groupLinea.getTiempoPreparacion()) + ")";
                    }
                } else {
                    horaPreparacion = "-";
                }
                // Served-state time, with no fallback here: a non-zero time with a missing arrival
                // date makes the formatter throw.
                if (groupLinea.getTiempoServir() != 0) {
                    horaServir = sdf.format(groupLinea.getTiempoHoraLlegadaServir());
                    cronoServir = "(" + format.format(groupLinea.getTiempoServir()) + ")";
                } else {
                    horaServir = "-";
                }

                if (groupLinea.getTiempoServido() != 0) {
                    horaServido = sdf.format(groupLinea.getTiempoHoraLlegadaServido());
                    cronoServido = "(" + format.format(groupLinea.getTiempoServido()) + ")";
                }
                Resources resources = context.getResources();
                String camarero = dbHelper.getCamareroLinea(groupLinea.getId());
                mensaje = Html.fromHtml(String.format(resources.getString(R.string.camarero_dialogo), camarero));
                String salon = dbHelper.getSalon(groupLinea.getId_ticket());

                // The received time formats the value from formatTimeMillis with the local
                // HH:mm:ss formatter.
                recibido = String.format(resources.getString(R.string.recibido_dialogo), sdf.format(groupLinea.formatTimeMillis()));
                preparacion = String.format(resources.getString(R.string.preparacion_dialogo), horaPreparacion, cronoPreparacion);
                Spanned servir = Html.fromHtml(String.format(resources.getString(R.string.servir_dialogo), horaServir, cronoServir));
                final Spanned servido = Html.fromHtml(String.format(resources.getString(R.string.servido_dialogo), horaServido, cronoServido));
                String mesa = dbHelper.getMesaTicket(groupLinea.getId_ticket());

                // Both branches build the same dialog. It cannot be cancelled, so only the accept
                // button, whose handler does nothing, closes it.
                if (groupLinea.haSidoReclamado() == 1) {
                    DialogoInformacion dialogoInformacion = new DialogoInformacion(context, mensaje, salon, Html.fromHtml(recibido), Html.fromHtml(preparacion), servir, servido)
                            .setTitle(context.getString(R.string.informacion_de_la_mesa) + " " + mesa + " " + context.getString(R.string.referencia) + " " + groupLinea.getId_lin_ticket())
                            .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                            .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                    dialogoInformacion.setCancelable(false);
                    dialogoInformacion.setPositiveButton(R.string.dialogo_aceptar, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    dialogoInformacion.show();
                } else {
                    DialogoInformacion dialogoInformacion = new DialogoInformacion(context, mensaje, salon, Html.fromHtml(recibido), Html.fromHtml(preparacion), servir, servido)
                            .setTitle(context.getString(R.string.informacion_de_la_mesa) + " " + mesa + " " + context.getString(R.string.referencia) + " " + groupLinea.getId_lin_ticket())
                            .setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP))
                            .setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));
                    dialogoInformacion.setCancelable(false);
                    dialogoInformacion.setPositiveButton(R.string.dialogo_aceptar, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    dialogoInformacion.show();

                }
            }
        });
        vh.comentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored selection flag and applies it at once, without a rebind.
                groupLinea.setSeleccionado(!groupLinea.isSeleccionado());

                Utils.setGrupoExpandido(groupLinea.isSeleccionado(), vh.ListaDetalles);
            }
        });
        // The state colour is applied again, and the background is set only when the line has no
        // animation flagged, so it does not replace the background during an animation.
        vh.forma.setColorFilter(new PorterDuffColorFilter(getColorLinea(groupLinea), PorterDuff.Mode.MULTIPLY));
        if (groupLinea.getAnimacion() == 0)
            vh.layout.setBackground(vh.forma);
        // A line with no ticket colour gets the default state colour stored on it, so later binds
        // find it already set.
        if (groupLinea.getColorTicket() == 0) {
            groupLinea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
        }
        // The chronometer shape is tinted with the line's ticket colour. The alarm check below may
        // replace it with the second colour.
        vh.formaTemporizador.setColorFilter(new PorterDuffColorFilter(groupLinea.getColorTicket(), PorterDuff.Mode.MULTIPLY));
        // Starts as the second colour from preferences. Each branch that does not apply it resets
        // it to COLOR_ESTADO_UNO, so the comparison that follows picks the text colour.
        int colorTicketSegundo = sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo)));


        vh.Temporizador.setBackground(vh.formaTemporizador);
        if (sp.getBoolean("activar_alarmas", false)) {
            // Alarm rule: when the first space-separated token of the chronometer text reaches
            // primer_tiempo_ticket (4 by default) and the line's state is ESTADO_RECIBIDO or -5,
            // the shape takes the second colour. For example, a token of 6 with the default limit
            // tints it. The token must parse as an integer, or parseInt throws.
            int tiempoEnMinutos = sp.getInt("primer_tiempo_ticket", 4);
            String[] tmpHora = groupLinea.getTiempoCronometro().split(" ");
            if (Integer.parseInt(tmpHora[0]) * 60000 >= (tiempoEnMinutos * 60000) &&
                    (groupLinea.getEstado() == Linea.ESTADO_RECIBIDO || groupLinea.getEstado() == -5)) {
                vh.formaTemporizador.setColorFilter(new PorterDuffColorFilter(colorTicketSegundo, PorterDuff.Mode.MULTIPLY));
            } else {
                colorTicketSegundo = context.getResources().getColor(R.color.COLOR_ESTADO_UNO);
            }
        } else {
            colorTicketSegundo = context.getResources().getColor(R.color.COLOR_ESTADO_UNO);
        }
        // White text on the second colour and the standard tab text colour otherwise. If the
        // chosen second colour equals COLOR_ESTADO_UNO, the text stays in the standard colour.
        if (colorTicketSegundo != context.getResources().getColor(R.color.COLOR_ESTADO_UNO)) {
            vh.Temporizador.setTextColor(context.getResources().getColor(R.color.blanco));
        } else {
            vh.Temporizador.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text));
        }

        // All six text views share one font size preference, applied in SP units. The default
        // comes from the tam_letra_linea dimension.
        vh.Temporizador.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        vh.tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        vh.tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        vh.tvGC.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        vh.tvMesa.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        vh.tvTextoCrono.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.getInt("tamanyo_letra_linea", (int) context.getResources().getDimension(R.dimen.tam_letra_linea)));
        if (activo) {
            // The chronometer text is set from the line's computed value rather than by starting
            // the Chronometer, so it changes only when the row is rebound.
            vh.Temporizador.setText(groupLinea.getTiempoCronometro());
            if (sp.getBoolean("activar_alarmas", false)) {
                int tiempoEnMinutos = sp.getInt("primer_tiempo_ticket", 4);
                String[] tmpHora = groupLinea.getTiempoCronometro().split(" ");
                // Same threshold as above. Reaching it here also plays the alarm sound once,
                // because haSonado is set to 1 after the first play. The left callable resets
                // haSonado to 0, so a line moved back can sound again.
                if (Integer.parseInt(tmpHora[0]) * 60000 >= (tiempoEnMinutos * 60000) &&
                        (groupLinea.getEstado() == Linea.ESTADO_RECIBIDO || groupLinea.getEstado() == -5)) {
                    vh.formaTemporizador.setColorFilter(new PorterDuffColorFilter(colorTicketSegundo, PorterDuff.Mode.MULTIPLY));
                    if (groupLinea.getHaSonado() == 0) {
                        Sonidos.play(Sonidos.ALARMA);
                        groupLinea.setHaSonado(1);
                    }
                } else {
                    colorTicketSegundo = context.getResources().getColor(R.color.COLOR_ESTADO_UNO);

                }
            } else {
                colorTicketSegundo = context.getResources().getColor(R.color.COLOR_ESTADO_UNO);

            }
            // Picks the chronometer text colour by the same rule as before, now that the alarm
            // check may have changed colorTicketSegundo.
            if (colorTicketSegundo != context.getResources().getColor(R.color.COLOR_ESTADO_UNO)) {
                vh.Temporizador.setTextColor(context.getResources().getColor(R.color.blanco));
            } else {
                vh.Temporizador.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text));
            }
            // notifylanzado is one field for the whole adapter, so only the first bind with timers
            // on starts the minute loop. The runnable sets it to true, and nothing in this class
            // sets it back. From then on the runnable reposts itself every 60000 ms until the
            // activity is destroyed, and rebinds every row through notifyDataSetChanged.
            if (!notifylanzado) {
                // refresco periodico de la lista cada minuto
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable keeps the holder and line of the bind that started it. Its
                        // recolouring reaches only that row, while every other row is recoloured
                        // by the notifyDataSetChanged below.
                        int colorTicketSegundo = sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo)));

                        if (sp.getBoolean("activar_alarmas", false)) {
                            int tiempoEnMinutos = sp.getInt("primer_tiempo_ticket", 4);
                            String[] tmpHora = groupLinea.getTiempoCronometro().split(" ");
                            if (Integer.parseInt(tmpHora[0]) * 60000 >= (tiempoEnMinutos * 60000) &&
                                    (groupLinea.getEstado() == Linea.ESTADO_RECIBIDO || groupLinea.getEstado() == -5)) {
                                vh.formaTemporizador.setColorFilter(new PorterDuffColorFilter(colorTicketSegundo, PorterDuff.Mode.MULTIPLY));
                            } else {
                                colorTicketSegundo = context.getResources().getColor(R.color.COLOR_ESTADO_UNO);

                            }
                        } else {
                            colorTicketSegundo = context.getResources().getColor(R.color.COLOR_ESTADO_UNO);

                        }
                        if (colorTicketSegundo != context.getResources().getColor(R.color.COLOR_ESTADO_UNO)) {
                            vh.Temporizador.setTextColor(context.getResources().getColor(R.color.blanco));
                        } else {
                            vh.Temporizador.setTextColor(context.getResources().getColor(android.R.color.tab_indicator_text));
                        }
                        // Rebinding all rows refreshes every chronometer text and re-runs the
                        // alarm checks, which is how the timers advance each minute.
                        notifyDataSetChanged();
                        notifylanzado =true;
                        // The loop stops only when the activity reports itself destroyed. Until
                        // then each run schedules the next one 60000 ms later on the same handler.
                        if (!activity.isDestroyed()) {
                            handler.postDelayed(this, 60000);
                        }
                    }
                });
            }
        }
        // Kitchen-group badges are coloured only while TablaActivity.activa is set and
        // colores_filtro_grupo_cocina is on.
        if(TablaActivity.activa) {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("colores_filtro_grupo_cocina", false)) {
                String nombreGC = groupLinea.getGrupoCocina();
                // The colour is stored in preferences under the kitchen group's name as key. A
                // group with no stored colour gets 0.
                int color = PreferenceManager.getDefaultSharedPreferences(context).getInt(nombreGC, 0);
                Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.customshaperedondogrupos));
                DrawableCompat.setTint(wrapDrawable, color);
                vh.tvGC.setBackground(wrapDrawable);
                // Text on the badge is white on dark colours and black on light ones. A colour of
                // 0 has zero RGB, counts as dark and gets white text.
                if (isColorDark(color)) {
                    vh.tvGC.setTextColor(Color.WHITE);
                } else {
                    vh.tvGC.setTextColor(Color.BLACK);
                }
            }
        }
    }
/**
 * Adapter-wide flag read by onBindViewHolder. While false, a bind with timers on posts the minute
 * refresh loop. The loop sets it to true.
 */
boolean notifylanzado = false;

    /**
     * Holds the row views found once in the constructor, plus the two drawables each bind replaces
     * and tints.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        Drawable forma;
        Drawable formaTemporizador;
        Chronometer Temporizador;
        TextView tvArticulo;
        TextView tvCantidad;
        TextView tvGC;
        TextView tvMesa;
        Button comentario;
        Button info;
        LinearLayout layout;
        TextView tvAnular;
        TextView tvTextoCrono;
        TextView colorMenu;
        ListView ListaDetalles;
        TextView totalArticulos;
        ImageView lockCobrado;


        /**
         * Looks up every view of lista_linea_tabla by id. A missing id leaves its field null, and
         * the bind code would fail on it.
         */
        public MyViewHolder(View vistaInflada) {
            super(vistaInflada);
            layout = (LinearLayout) vistaInflada.findViewById(R.id.layout_tabla_linear);
            //Asocia cada elemento de la vista a su campo
            Temporizador = (Chronometer) vistaInflada.findViewById(R.id.crono_tv);
            tvArticulo = (TextView) vistaInflada.findViewById(R.id.art_tv_hijo);
            tvCantidad = (TextView) vistaInflada.findViewById(R.id.cant_tv_hijo);
            tvGC = (TextView) vistaInflada.findViewById(R.id.grupococina_tv);
            tvMesa = (TextView) vistaInflada.findViewById(R.id.mesa_tv);
            comentario = (Button) vistaInflada.findViewById(R.id.comentario_icono);
            info = (Button) vistaInflada.findViewById(R.id.info_icono);
            tvTextoCrono = (TextView) vistaInflada.findViewById(R.id.crono_tv_texto);
            tvAnular = (TextView) vistaInflada.findViewById(R.id.anular_tv);
            colorMenu = (TextView) vistaInflada.findViewById(R.id.colorMenu);
            ListaDetalles = (ListView) vistaInflada.findViewById(R.id.lista_hijos_linea);
            totalArticulos =(TextView) vistaInflada.findViewById(R.id.total_articulos);
            lockCobrado =(ImageView) vistaInflada.findViewById(R.id.lock_cobrado);
        }
    }

    /**
     * Returning the position as the view type makes each position its own type, so RecyclerView
     * reuses a holder only for the same position.
     */
    @Override
    public int getItemViewType(int posicion) {
        return posicion;
    }

    /**
     * Calcula, segun el estado del grupoLinea, que color de fondo asignar.
     *
     * @param grupoLinea
     * @return el color especifico
     */
    private int getColorLinea(Linea grupoLinea) {
        int color;
        // Each state value reads its own colour preference, with a default from a colour string
        // resource. -1 uses the reclamado colour, 0 recibido, 1 preparacion, 2 servir and 3
        // servido.
        switch (grupoLinea.getEstado()) {
            case -1:
                color = sp.getInt("Color_picker_Boton_Reclamado", Color.parseColor(context.getString(R.string.color_defecto_reclamado)));
                break;
            case 0:
                color = sp.getInt("Color_Picker_Boton_Recibido", Color.parseColor(context.getString(R.string.color_defecto_recibido)));

                break;
            case 1:
                color = sp.getInt("Color_Picker_Boton_Preparacion", Color.parseColor(context.getString(R.string.color_defecto_preparacion)));

                break;
            case 2:
                color = sp.getInt("Color_Picker_Boton_Servir", Color.parseColor(context.getString(R.string.color_defecto_servir)));

                break;
            case 3:
                color = sp.getInt("Color_Picker_Boton_Servido", Color.parseColor(context.getString(R.string.color_defecto_servido)));

                break;
            default:
                // Any other state gives 0, a fully transparent colour. The row shape is tinted
                // with it in MULTIPLY mode.
                color = 0;
        }
        return color;
    }

    public boolean isColorDark(int color) {
        // Darkness is one minus the weighted luminance (0.299 R, 0.587 G, 0.114 B) over 255, and
        // 0.5 or more counts as dark. For example, white gives 0 (light), pure red 0.701 (dark)
        // and pure green 0.413 (light).
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }

    /**
     * Moves one line back one state on a pool thread. Built by onSwiped for a left swipe and
     * awaited there through Future.get.
     */
    public class left implements Callable<Boolean>{
        private Linea linea;
        public left(Linea ll){
            this.linea = ll;
        }
        /**
         * Timing bookkeeping for a state change. A rising state stamps the arrival time of the new
         * stage and the time spent since the previous one. A falling state stores how long the
         * line has been waiting, clears the later stage and recolours the ticket by the two time
         * limits.
         */
        private void CalcularTiempo(Linea linea) {



            // Limits in minutes from preferences, 4 and 10 by default, compared below in
            // milliseconds.
            int tiempoEnMinutos1 = sp.getInt("primer_tiempo_ticket", 4);

            int tiempoEnMinutos2 = sp.getInt("segundo_tiempo_ticket", 10);

            long atrasTmp, actual;
            long pedido = linea.getHoraLlegadaDate().getTime();
            long atrasPedido = 0;
            // Compares the current state with the stored previous one, so setEstadoAnterior must
            // already hold the old value when this runs.
            if (linea.getEstado() > linea.getEstadoAnterior()) {
                switch (linea.getEstado()) {
                    case 1:
                        // Preparation stage reached: the time taken is measured from the line's
                        // arrival date to now.
                        actual = Calendar.getInstance().getTime().getTime();
                        atrasTmp = actual - pedido;
                        linea.setTiempoHoraLlegadaPreparacion(Calendar.getInstance().getTime());
                        linea.setTiempoPreparacion(atrasTmp);
                        break;
                    case 2:
                        try {
                            // The serving stage measures from the preparation arrival. If that
                            // timestamp is missing, the NullPointerException is caught and the
                            // line's arrival date is used instead.
                            pedido = linea.getTiempoHoraLlegadaPreparacion().getTime();
                        } catch (NullPointerException e) {
                            pedido = linea.getHoraLlegadaDate().getTime();
                        }
                        actual = Calendar.getInstance().getTime().getTime();
                        atrasTmp = actual - pedido;
                        linea.setTiempoHoraLlegadaServir(Calendar.getInstance().getTime());
                        linea.setTiempoServir(atrasTmp);
                        break;
                    case 3:
                        // The served stage has no fallback, so a null serve-arrival time throws
                        // here.
                        pedido = linea.getTiempoHoraLlegadaServir().getTime();
                        actual = Calendar.getInstance().getTime().getTime();
                        atrasTmp = actual - pedido;
                        linea.setTiempoHoraLlegadaServido(Calendar.getInstance().getTime());
                        linea.setTiempoServido(atrasTmp);
                        break;
                }
            } else {
                // Going back, the elapsed time is kept in the matching crono value so that the
                // chronometer can resume from it, and the dropped stage's timestamp and duration
                // are cleared.
                switch (linea.getEstado()) {
                    case 0:
                        actual = Calendar.getInstance().getTime().getTime();
                        atrasTmp = actual - linea.getHoraLlegadaDate().getTime();
                        linea.setCronoPreparacionAtras(atrasTmp);
                        linea.setTiempoHoraLlegadaPreparacion(null);
                        linea.setTiempoPreparacion(0);
                        // Colour by waiting time, with alarms on. For example, with limits 4 and
                        // 10 minutes, 6 minutes (360000 ms) gives the second colour with haSonado
                        // 2, and 12 minutes gives the third with haSonado 3. At or under the first
                        // limit, haSonado is reset to 0 and the default colour is applied even
                        // with alarms off.
                        if (atrasTmp > (tiempoEnMinutos1 * 60)*1000) {
                            if(sp.getBoolean("activar_alarmas", false)){
                                if (atrasTmp > (tiempoEnMinutos2 * 60)*1000) {
                                    this.linea.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                    this.linea.setHaSonado(3);
                                } else {
                                    this.linea.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                    this.linea.setHaSonado(2);
                                }
                            }
                        }else{
                            this.linea.setHaSonado(0);
                            this.linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                        }
                        break;
                    case 1:
                        actual = Calendar.getInstance().getTime().getTime();
                        long ahora;
                        if (linea.getTiempoHoraLlegadaPreparacion() != null) {
                            atrasPedido = linea.getTiempoHoraLlegadaPreparacion().getTime();
                        } else {
                            atrasPedido = SystemClock.elapsedRealtime();
                        }
                        // When the preparation timestamp is null, the subtracted value is 0, so
                        // the stored time is the current time in milliseconds.
                        atrasTmp = actual - (linea.getTiempoHoraLlegadaPreparacion() == null ? 0 : atrasPedido);
                        linea.setCronoServirAtras(atrasTmp);
                        linea.setTiempoHoraLlegadaServir(null);
                        linea.setTiempoServir(0);
                        if (atrasTmp > (tiempoEnMinutos1 * 60)*1000) {
                            if(sp.getBoolean("activar_alarmas", false)){
                                if (atrasTmp > (tiempoEnMinutos2 * 60) * 1000) {
                                    this.linea.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                    this.linea.setHaSonado(3);
                                } else {
                                    this.linea.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                    this.linea.setHaSonado(2);
                                }
                            }
                        }else{
                            this.linea.setHaSonado(0);
                            this.linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                        }
                        break;
                    case 2:
                        ahora = Calendar.getInstance().getTime().getTime();
                        // Measured from the serve-arrival time, which must be set or the
                        // subtraction throws.
                        actual = ahora - linea.getTiempoHoraLlegadaServir().getTime();
                        linea.setCronoServidoAtras(actual);
                        linea.setTiempoHoraLlegadaServido(null);
                        linea.setTiempoServido(0);
                        if (actual > (tiempoEnMinutos1 * 60)*1000) {

                            if(sp.getBoolean("activar_alarmas", false)){
                                if (actual > (tiempoEnMinutos2 * 60) * 1000) {
                                    this.linea.setColorTicket(sp.getInt("Color_Picker_Ticket_Tercer_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_tercero))));
                                    this.linea.setHaSonado(3);
                                } else {
                                    this.linea.setColorTicket(sp.getInt("Color_Picker_Ticket_Segundo_Color", Color.parseColor(context.getString(R.string.color_defecto_ticket_segundo))));
                                    this.linea.setHaSonado(2);
                                }
                            }

                        }else{
                            this.linea.setHaSonado(0);
                            this.linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));
                        }


                        break;
                }
            }
        }


        @Override
        public Boolean call() throws Exception {
            // Steps back only from a state above ESTADO_RECIBIDO. A served line is left alone
            // while estado_servido is on.
            if (linea.getEstado() > Linea.ESTADO_RECIBIDO && !((sp.getBoolean("estado_servido", false) && (linea.getEstado() == Linea.ESTADO_SERVIDO)))) {
                // Active filter states, kept as strings. With none stored, an empty set is used.
                Set<String> fActivos = (Set<String>) sp.getStringSet("filtrosActivos", new HashSet<>(new ArrayList<String>()));

                // In a filtered view with no active filter, the line leaves the list at once.
                // Otherwise it leaves only when filters exist, its new state is not one of them
                // and the single filtro preference (5 by default) is not that state. For example,
                // with filters {2}, a line going from 3 to 2 stays and one going from 2 to 1 is
                // removed.
                if ((sp.getBoolean("vistaFiltrada", false) && fActivos.isEmpty())) {
                    Lineas.remove(linea);
                } else {
                    if (!(fActivos.isEmpty()) && !(fActivos.contains(String.valueOf(linea.getEstado() - 1))) && sp.getInt("filtro", 5) != linea.getEstado() - 1) {
                        Lineas.remove(linea);
                    }
                }

                // The old state is saved before the decrement, so the rules below and the outgoing
                // message can compare the two.
                linea.setEstadoAnterior(linea.getEstado());
                linea.setEstado(linea.getEstado() - 1);
                // Flags the line for its move animation and clears haSonado, so an alarm may sound
                // again in the earlier state.
                linea.animarDerecha();
                linea.setHaSonado(0);
                // The chronometer base is set back by the stored waiting time, so the restored
                // state shows the time already spent, not zero.
                if (linea.getEstado() == Linea.ESTADO_RECIBIDO) {
                    linea.setBase(SystemClock.elapsedRealtime() - linea.getCronoPreparacionAtras());
                } else if (linea.getEstado() == Linea.ESTADO_PREPARACION) {
                    linea.setBase(SystemClock.elapsedRealtime() - linea.getCronoServirAtras());
                } else if (linea.getEstado() == Linea.ESTADO_PARA_SERVIR && linea.getEstadoAnterior() == Linea.ESTADO_PREPARACION) {
                    linea.setBase(SystemClock.elapsedRealtime() - linea.getCronoServidoAtras());
                } else if (linea.getEstadoAnterior() == Linea.ESTADO_SERVIDO && linea.getEstado() == Linea.ESTADO_PARA_SERVIR) {
                    // A line brought back from served leaves this list and its ticket is marked
                    // not served in the database.
                    Lineas.remove(linea);
                    dbHelper.setTicketServido(linea.getId_ticket(), false);
                }

                // The line's alarm is registered again for its new state.
                Alarmas.addAlarm(context, linea);

            }

            // Saving and messaging run for every line except a served one while estado_servido is
            // on, including a line that did not change state above.
            if (!(sp.getBoolean("estado_servido", false) && (linea.getEstado() == Linea.ESTADO_SERVIDO))) {
                if (linea.getEstado() == Linea.ESTADO_SERVIDO) {
                    // Reaching the served state clears the line's timing data through tiempoNull.
                    linea.tiempoNull();
                }
                linea.updateDb(context);
                // The ticket is loaded only for the log line. If it is missing, the log call
                // throws and the catch below absorbs it.
                Ticket tick = dbHelper.getTicketIDTicket((int) linea.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + linea.getEstadoAnterior() + " Estado actual -" + linea.getEstado() + "Mesa: " + tick.getMesa() + " Ticket: " + linea.getId_ticket() + " Linea: " + linea.getId_lin_ticket() + " Producto: " + linea.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is built only when the recorded previous state differs from the
                // current one.
                if (linea.getEstadoAnterior() != linea.getEstado()) {
                    JSONObject orden = new JSONObject();
                    // The JSON object holds the line id and new state as strings and accion set to
                    // cambio_estado. The impresion flag is 1 only when direct printing and
                    // printing are both on and impresion_estado (2 by default) equals the new
                    // state. For example, impresion_estado 2 and a move to state 2 give 1.
                    orden.accumulate("id_linea", String.valueOf(linea.getId()))
                            .accumulate("impresion", (sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado", "2").equals(String.valueOf(linea.getEstado())) && sp.getBoolean("activar_impresion", false)) ? 1 : 0)
                            .accumulate("estado", "" + linea.getEstado())
                            .accumulate("accion", "cambio_estado");

                    Utils.escribeLineaTxt("     *FIN CREACION JSON CAMBIO ESTADO");
                    Utils.escribeLineaTxt("     PUBLICACION MENSAJE DE CAMBIO DE ESTADO EN RABBIT");
                    // Published through the static connection held by SplashActivity2.
                    SplashActivity2.rabbitMQ.publishMessage(orden.toString());
                    Utils.escribeLineaTxt("     *FIN PUBLICACION MENSAJE DE CAMBIO DE ESTADO EN RABBIT");
                    // Stays true unless aviso_deconexion is on and MQTTActivity reports two or
                    // more attempts without having connected.
                    boolean conectado = true;
                    if (sp.getBoolean("aviso_deconexion", false)) {
                        // espera activa hasta conectar o agotar los intentos
                        while (MQTTActivity.haConectado == false) {
                            if (MQTTActivity.intentos >= 2) {
                                conectado = false;
                                break;
                            }
                        }

                    }

                    // The error dialog must be built on the UI thread, so it is posted through the
                    // activity from this pool thread.
                    if (!conectado) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setCancelable(false)
                                        .setMessage("No se ha podido conectar con Glop. Pulse aceptar para reiniciar el sistema. Tenga en cuenta que puede que los ultimos cambios de estado realizados no se vean reflejados.")
                                        .setTitle("ERROR DE CONEXION")
                                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Restart sequence: the splash screen is scheduled
                                                // 100 ms ahead through AlarmManager, and the process
                                                // then ends with System.exit, so the app comes back
                                                // at that screen. FLAG_CANCEL_CURRENT replaces any
                                                // pending intent with the same id.
                                                Intent mStartActivity = new Intent(activity, SplashActivity2.class);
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
                    // A print order is sent only when direct printing and printing are both on and
                    // the new state matches impresion_estado.
                    if (sp.getBoolean("impresion_directa", false) && sp.getBoolean("activar_impresion", false)) {
                        if (sp.getString("impresion_estado", "2").equals(String.valueOf(linea.getEstado()))) {
                            // The sleep is outside the try. An interrupt therefore ends call with
                            // an exception, which onSwiped receives wrapped in an
                            // ExecutionException.
                            Thread.sleep(500);
                            try {

                                Utils.escribeLineaTxt("         INICIO CREACION Y ENVIO JSON PARA IMPRIMIR");
                                JSONObject json = new JSONObject();
                                // The print order carries order code 45, the line id as a string
                                // and the configured print state parsed as an int. A non-numeric
                                // impresion_estado makes parseInt throw, and the catch below
                                // prints it.
                                json.accumulate("orden", 45)
                                        .accumulate("lineas", String.valueOf(linea.getId()))
                                        .accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));
                                EnviarOrdenV2 eb = new EnviarOrdenV2(json.toString(), context);
                                eb.Enviar();
                                Utils.escribeLineaTxt("     *FIN CREACION Y ENVIO JSON PARA IMPRIMIR");
                                Toast.makeText(context, "¡Imprimiendo notas!", Toast.LENGTH_SHORT).show();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Always reached unless something above throws outside a try. The list redraw is
            // posted to handler's thread because call runs on a pool thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
            return true;
        }

    }
    /**
     * Moves one line forward on a pool thread. Built by onSwiped for a right swipe and awaited
     * there through Future.get.
     */
    public class right implements Callable<Boolean>{
        private Linea linea;
        public right(Linea ll){
            this.linea = ll;
        }

        /**
         * The same stage timing as left.CalcularTiempo, without the colour and alarm thresholds.
         * Going back to state 1 reads the preparation timestamp with no null fallback.
         */
        private void CalcularTiempo(Linea linea) {


            long atrasTmp, actual;
            long pedido = linea.getHoraLlegadaDate().getTime();
            if (linea.getEstado() > linea.getEstadoAnterior()) {
                switch (linea.getEstado()) {
                    case 1:
                        actual = Calendar.getInstance().getTime().getTime();
                        atrasTmp = actual - pedido;
                        linea.setTiempoHoraLlegadaPreparacion(Calendar.getInstance().getTime());
                        linea.setTiempoPreparacion(atrasTmp);
                        break;
                    case 2:
                        try {
                            pedido = linea.getTiempoHoraLlegadaPreparacion().getTime();
                        } catch (NullPointerException e) {
                            pedido = linea.getHoraLlegadaDate().getTime();
                        }
                        actual = Calendar.getInstance().getTime().getTime();
                        atrasTmp = actual - pedido;
                        linea.setTiempoHoraLlegadaServir(Calendar.getInstance().getTime());
                        linea.setTiempoServir(atrasTmp);
                        break;
                    case 3:
                        pedido = linea.getTiempoHoraLlegadaServir().getTime();
                        actual = Calendar.getInstance().getTime().getTime();
                        atrasTmp = actual - pedido;
                        linea.setTiempoHoraLlegadaServido(Calendar.getInstance().getTime());
                        linea.setTiempoServido(atrasTmp);
                        break;
                }
            } else {
                switch (linea.getEstado()) {
                    case 0:
                        actual = Calendar.getInstance().getTime().getTime();
                        atrasTmp = actual - linea.getHoraLlegadaDate().getTime();
                        linea.setCronoPreparacionAtras(atrasTmp);
                        linea.setTiempoHoraLlegadaPreparacion(null);
                        linea.setTiempoPreparacion(0);
                        break;
                    case 1:
                        actual = Calendar.getInstance().getTime().getTime();
                        long ahora;
                        ahora = actual - linea.getTiempoHoraLlegadaPreparacion().getTime();
                        linea.setCronoServirAtras(ahora);
                        linea.setTiempoHoraLlegadaServir(null);
                        linea.setTiempoServir(0);
                        break;
                    case 2:
                        ahora = Calendar.getInstance().getTime().getTime();
                        actual = ahora - linea.getTiempoHoraLlegadaServir().getTime();
                        linea.setCronoServidoAtras(actual);
                        linea.setTiempoHoraLlegadaServido(null);
                        linea.setTiempoServido(0);
                        break;
                }
            }
        }
        @Override
        public Boolean call() throws Exception {
            // Three cases: a state below ESTADO_PARA_SERVIR other than ESTADO_RECLAMADO moves up
            // one, ESTADO_RECLAMADO moves up two, and ESTADO_PARA_SERVIR moves to the next state
            // and leaves the list. Any other state changes nothing, but the code after these
            // branches still runs.
            if (linea.getEstado() < Linea.ESTADO_PARA_SERVIR && linea.getEstado() != Linea.ESTADO_RECLAMADO) {
                Set<String> fActivos = (Set<String>) sp.getStringSet("filtrosActivos", new HashSet<>(new ArrayList<String>()));

                if ((sp.getBoolean("vistaFiltrada", false) && fActivos.isEmpty())) {
                    Lineas.remove(linea);
                } else {
                    // The filter rule of left.call, checked against the state the line is about to
                    // reach (one above).
                    if (!(fActivos.isEmpty()) && !(fActivos.contains(String.valueOf(linea.getEstado() + 1))) && sp.getInt("filtro", 5) != linea.getEstado() + 1) {
                        Lineas.remove(linea);
                    }
                }

                // The previous state is recorded before the increment, so the outgoing message and
                // the served check see both values.
                linea.setEstadoAnterior(linea.getEstado());
                linea.setEstado(linea.getEstado() + 1);
                linea.animarIzquierda();
                // A forward move restarts the chronometer at zero and resets the ticket colour, so
                // waiting time and alarm colour start over in each new stage.
                linea.setBase(SystemClock.elapsedRealtime());
                linea.setColorTicket(context.getResources().getColor(R.color.COLOR_ESTADO_UNO));

                // Saved and re-alarmed before logging, so a failure to load the ticket for the log
                // cannot undo the change.
                linea.updateDb(context);
                Alarmas.addAlarm(context, linea);
                Ticket tick = dbHelper.getTicketIDTicket((int) linea.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + linea.getEstadoAnterior() + " Estado actual -" + linea.getEstado() + "Mesa: " + tick.getMesa() + " Ticket: " + linea.getId_ticket() + " Linea: " + linea.getId_lin_ticket() + " Producto: " + linea.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (linea.getEstado() == Linea.ESTADO_RECLAMADO) {
                // Same filter rule, with the target two states up, because a line in
                // ESTADO_RECLAMADO moves up by two. Unlike the branch above, the ticket colour is
                // not reset here.
                Set<String> fActivos = (Set<String>) sp.getStringSet("filtrosActivos", new HashSet<>(new ArrayList<String>()));

                if ((sp.getBoolean("vistaFiltrada", false) && fActivos.isEmpty())) {
                    Lineas.remove(linea);
                } else {
                    if (!(fActivos.isEmpty()) && !(fActivos.contains(String.valueOf(linea.getEstado() + 2))) && sp.getInt("filtro", 5) != linea.getEstado() + 2) {
                        Lineas.remove(linea);
                    }
                }

                linea.setEstadoAnterior(linea.getEstado());
                linea.setEstado(linea.getEstado() + 2);
                linea.animarIzquierda();
                linea.setBase(SystemClock.elapsedRealtime());
                linea.updateDb(context);
                Alarmas.addAlarm(context, linea);
                Ticket tick = dbHelper.getTicketIDTicket((int) linea.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + linea.getEstadoAnterior() + " Estado actual -" + linea.getEstado() + "Mesa: " + tick.getMesa() + " Ticket: " + linea.getId_ticket() + " Linea: " + linea.getId_lin_ticket() + " Producto: " + linea.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (linea.getEstado() == Linea.ESTADO_PARA_SERVIR) {
                // Leaving ESTADO_PARA_SERVIR always removes the line from this list, whatever the
                // filters, and stops its alarm instead of re-adding it.
                Lineas.remove(linea);

                linea.setEstadoAnterior(linea.getEstado());
                linea.setEstado(linea.getEstado() + 1);
                linea.updateDb(context);
                Alarmas.stopAlarm(context, linea);
                // The whole ticket is deleted only when all its lines are served and it is paid.
                // The ticket lookup that follows can then come back empty, and the log call's
                // catch absorbs the exception.
                if (dbHelper.comprobarTicketServido(linea.getId_ticket()) && dbHelper.ticketCobrado(linea.getId_ticket())) {
                    dbHelper.eliminarTicket(linea.getId_ticket());
                }
                Ticket tick = dbHelper.getTicketIDTicket((int) linea.getId_ticket());
                try {
                    Utils.escribeLineaTxt("Cambio de estado individual desde la tablet: Estado anterior -" + linea.getEstadoAnterior() + " Estado actual -" + linea.getEstado() + "Mesa: " + tick.getMesa() + " Ticket: " + linea.getId_ticket() + " Linea: " + linea.getId_lin_ticket() + " Producto: " + linea.getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // As in left.call, reaching the served state clears the line's timing data.
            if (linea.getEstado() == Linea.ESTADO_SERVIDO) {
                linea.tiempoNull();
            }
            // Logs the previous and new state at debug level for every call, including calls that
            // changed nothing.
            Log.d(TAG, "Cambio de estado: " + linea.getEstadoAnterior() + " -> " + linea.getEstado());
            // From here the message, connection check and print order match left.call. The message
            // is built only when the previous and current states differ.
            if (linea.getEstadoAnterior() != linea.getEstado()) {
                JSONObject orden = new JSONObject();
                orden.accumulate("id_linea", String.valueOf(linea.getId()))
                        .accumulate("impresion", (sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado", "2").equals(String.valueOf(linea.getEstado())) && sp.getBoolean("activar_impresion", false)) ? 1 : 0)
                        .accumulate("estado", "" + linea.getEstado())
                        .accumulate("accion", "cambio_estado");

                Utils.escribeLineaTxt("     *FIN CREACION JSON CAMBIO ESTADO");
                Utils.escribeLineaTxt("     PUBLICACION MENSAJE DE CAMBIO DE ESTADO EN RABBIT");
                // Published through the static connection held by SplashActivity2, with the same
                // JSON fields as left.call.
                SplashActivity2.rabbitMQ.publishMessage(orden.toString());
                Utils.escribeLineaTxt("     *FIN PUBLICACION MENSAJE DE CAMBIO DE ESTADO EN RABBIT");
                // True unless aviso_deconexion is on and MQTTActivity reports two or more attempts
                // without connecting.
                boolean conectado = true;
                if (sp.getBoolean("aviso_deconexion", false)) {
                    // espera activa hasta conectar o agotar los intentos
                    while (MQTTActivity.haConectado == false) {
                        if (MQTTActivity.intentos >= 2) {
                            conectado = false;
                            break;
                        }
                    }

                }

                // On failure the restart dialog is posted to the UI thread and restarts the app at
                // the splash screen, as in left.call.
                if (!conectado) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(false)
                                    .setMessage("No se ha podido conectar con Glop. Pulse aceptar para reiniciar el sistema. Tenga en cuenta que puede que los ultimos cambios de estado realizados no se vean reflejados.")
                                    .setTitle("ERROR DE CONEXION")
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent mStartActivity = new Intent(activity, SplashActivity2.class);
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
                // Prints only when direct printing and printing are both on and the new state
                // equals impresion_estado.
                if (sp.getBoolean("impresion_directa", false) && sp.getBoolean("activar_impresion", false)) {
                    if (sp.getString("impresion_estado", "2").equals(String.valueOf(linea.getEstado()))) {
                        // As in left.call, an interrupt here escapes call and reaches onSwiped
                        // wrapped in an ExecutionException, which for a right swipe refreshes the
                        // list.
                        Thread.sleep(500);
                        try {

                            Utils.escribeLineaTxt("         INICIO CREACION Y ENVIO JSON PARA IMPRIMIR");
                            JSONObject json = new JSONObject();
                            json.accumulate("orden", 45)
                                    .accumulate("lineas", String.valueOf(linea.getId()))
                                    .accumulate("estado", Integer.parseInt(sp.getString("impresion_estado", "2")));
                            EnviarOrdenV2 eb = new EnviarOrdenV2(json.toString(), context);
                            eb.Enviar();
                            Utils.escribeLineaTxt("     *FIN CREACION Y ENVIO JSON PARA IMPRIMIR");
                            Toast.makeText(context, "¡Imprimiendo notas!", Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The redraw is posted to handler's thread. After the removals above, this is what
            // drops or moves the row on screen.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
            // Always true when it returns. Failures show up only as exceptions from Future.get in
            // onSwiped.
            return true;
        }
    }
}
