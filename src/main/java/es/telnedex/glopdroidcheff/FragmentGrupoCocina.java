/*
 * Shows the order lines of one kitchen group in a list and keeps that list in step with the
 * database and with incoming broadcasts. onCreateView first loads the arguments, preferences,
 * database helper, the in-memory list Lineas and its adapter; it then registers the two receivers
 * and inflates the list view, and this order matters because the receivers and the view use those
 * fields. ReceptorServer turns the ACCION extra into a call to add, anular, borrar or estado,
 * which the anonymous subclass implements by editing Lineas and the database and then refreshing
 * the adapter. ReceptorAlarma copies alarm state onto a shown line or hands it to the database.
 * modificarLinea merges an incoming line into a shown one, and when the kitchen group changes it
 * calls cargarFragments to rebuild every column.
 */
package es.telnedex.glopdroidcheff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.support.v4.content.LocalBroadcastManager;

import es.telnedex.glopdroidcheff.CustomViews.MiListView;
import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.adapters.ListAdapterLineasColumnas;
import es.telnedex.glopdroidcheff.clases.Alarmas;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.FiltrosActivos;
import es.telnedex.glopdroidcheff.clases.Linea;
import es.telnedex.glopdroidcheff.clases.Ticket;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGrupoCocina extends Fragment
{
    private static final String TAG = "FRAGMENT_GRUPO_COCINA";
    /**
     * Kitchen group id from the "grupo_cocina" argument; add and estado only append lines whose
     * getIdGrupoCocina equals it, and every database load filters on it.
     */
    private int grupoCocina;
    /**
     * State filter from the "filtro_estado" argument or filtraLineas; -3 switches loading to lines
     * flagged ANULADA, 5 makes add accept any state, and other values are compared with
     * Linea.getEstado.
     */
    private int filtroEstado;
    /**
     * Created in cargarLineas over Lineas; every later change edits Lineas in place (clear, add,
     * addAll, remove) and then calls notifyDataSetChanged on this adapter.
     */
    private ListAdapterLineasColumnas adapter;
    LayoutInflater inflater;
    ViewGroup container;
    /**
     * Lines currently displayed; the receivers, filtraLineas and the alarm receiver mutate this
     * one list, and getLineas exposes it to the activity.
     */
    private ArrayList<Linea> Lineas;
    /**
     * Extra states supplied by the host activity; contains and isVacio are checked together with
     * filtroEstado to decide which lines stay visible.
     */
    private FiltrosActivos filtrosActivos;
    private SharedPreferences sp;
    private Context context;
    /**
     * Holds the result of its last cargarLineas query, so each query is followed by reading
     * getLineas before another query replaces it.
     */
    private DataBaseHelper dbHelper;
    private ReceptorServer receptorServer;
    private ReceptorAlarma receptorAlarma;

    /**
     * Each receiver is unregistered from the same manager it was registered with: the local
     * broadcast manager for ReceptorServer and the activity context for ReceptorAlarma.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receptorServer);
        context.unregisterReceiver(receptorAlarma);
    }

    /**
     * Builds both receivers as anonymous subclasses that close over this fragment's fields and
     * registers them; context, sp, dbHelper and adapter must already be set.
     */
    private void cargarReceptores()
    {
        receptorServer = new ReceptorServer()
        {
            @Override
            protected void add(final ArrayList<Linea> lineas, ArrayList<Ticket> tickets)
            {
                // The salon filter is tested once, on the first line's ticket, and a failure
                // rejects the whole batch.
                if (!Utils.comprobarFiltroSalon(lineas.get(0).getId_ticket(), context))
                    return;

                for (int i = 0; i < lineas.size(); i++)
                {
                    if (grupoCocina == lineas.get(i).getIdGrupoCocina() && (
                            filtroEstado == 5 || filtroEstado == lineas.get(i).getEstado() || filtrosActivos.contains(lineas.get(i).getEstado())))
                    {
                        Lineas.add(lineas.get(i));
                    }
                }

                // Only the table of the first line's ticket is reported, even when the batch spans
                // several tickets.
                Toast.makeText(context, String.format("¡Articulos de mesa %s!", dbHelper.getMesaTicket(lineas.get(0).getId_ticket())), Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void anular(ArrayList<String> ids, ArrayList<String> unidades)
            {
                Log.d(TAG, " Anuladas: " + ids.toString() + " " + unidades.toString());
                // Copies are made so that the ids appended below do not lengthen the loop over
                // ids.
                ArrayList<String> idsAnuladas = new ArrayList<>();
                ArrayList<String> unidadesAnuladas = new ArrayList<>();
                idsAnuladas.addAll(ids);
                unidadesAnuladas.addAll(unidades);

                for (int i = 0; i < ids.size(); i++)
                {
                    // Full void: the alarm is stopped and the line is flagged anulada but stays in
                    // the list.
                    if (unidades.get(i).equals(""))
                    {
                        for (int j = 0; j < Lineas.size(); j++)
                        {
                            if (Lineas.get(j).getId() == Integer.parseInt(ids.get(i)))
                            {
                                Alarmas.stopAlarm(context, Lineas.get(j));
                                Lineas.get(j).setAnulada(true);
                            }
                            else if (Lineas.get(j).getId_lin_ticket() == Integer.parseInt(ids.get(i)))
                            {
                                Alarmas.stopAlarm(context, Lineas.get(j));
                                Lineas.get(j).setAnulada(true);
                                idsAnuladas.add("" + Lineas.get(j).getId());
                                unidadesAnuladas.add(unidades.get(i));
                            }
                        }
                    }
                    else
                    {
                        // total is read once, so the voided copies appended during this pass are
                        // not visited again; with three lines and one match the list grows to four
                        // but j stops at 2.
                        for (int j = 0, total = Lineas.size(); j < total; j++)
                        {
                            if (Lineas.get(j).getId() == Integer.parseInt(ids.get(i)))
                            {
                                // One unit is taken off, and the change is persisted only while
                                // units remain. Example: 2 becomes 1 and is saved, while 1 becomes
                                // 0, is not saved and is removed by the cleanup loop below.
                                Lineas.get(j).setCantidad(Lineas.get(j).getCantidad() - 1);
                                if (Lineas.get(j).getCantidad() > 0)
                                {
                                    Lineas.get(j).updateDb(context);
                                }
                                // A copy taken through Controlador.getDatosDe is given id -1 and
                                // flagged anulada, so it shows as a separate voided row while the
                                // original keeps its remaining units.
                                Linea linea = Controlador.getDatosDe(context, Lineas.get(j));
                                linea.setId(-1);
                                linea.setAnulada(true);

                                Lineas.add(linea);
                            }
                            else if (Lineas.get(j).getId_lin_ticket() == Integer.parseInt(ids.get(i)))
                            {
                                Lineas.get(j).setCantidad(Lineas.get(j).getCantidad() - 1);
                                if (Lineas.get(j).getCantidad() > 0)
                                {
                                    Lineas.get(j).updateDb(context);
                                }
                                Linea linea = Controlador.getDatosDe(context, Lineas.get(j));
                                linea.setId(-1);
                                linea.setAnulada(true);

                                Lineas.add(linea);
                                // The line's own id is also reported with the same units string.
                                idsAnuladas.add("" + Lineas.get(j).getId());
                                unidadesAnuladas.add(unidades.get(i));
                            }
                        }
                    }
                }

                // Limpiar
                for (int i = 0; i < Lineas.size(); i++)
                {
                    // After a removal the index is reset to -1, so the scan restarts from the
                    // first element and every zero-quantity line is dropped.
                    if (Lineas.get(i).getCantidad() == 0)
                    {
                        Lineas.remove(i);
                        i = -1;
                    }
                }

                // All voids, including the ids added above, are persisted in one call with the two
                // parallel lists.
                dbHelper.anularLineas(idsAnuladas, unidadesAnuladas);
                adapter.notifyDataSetChanged();

                // The host must be a GruposCocinaActivity for this cast; with the preference set,
                // it refreshes its voided-only view.
                if (sp.getBoolean("mostrar_solo_anuladas", false))
                    ((GruposCocinaActivity) getActivity()).anuladas();
            }

            @Override
            protected void borrar(final long rowid)
            {
                Toast.makeText(context, "Se ha cobrado el ticket " + rowid, Toast.LENGTH_SHORT).show();

                // Establecemos la información del ticket a cobrado
                for (int i = 0; i <= dbHelper.getTickets().size() - 1; i++)
                {
                    if (dbHelper.getTickets().get(i).getRowid() == rowid)
                    {
                        dbHelper.getTickets().get(i).setCobrado(true);
                        dbHelper.getTickets().get(i).udpateCobro(context);
                        break;
                    }
                }

                if (sp.getBoolean("borrar_linea_cobrada_a_servida", false))
                {
                    // The Handler is created on the thread running onReceive, so the block runs
                    // 7000 ms later on that thread and not during this call.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Defaults to an empty Ticket when no row matches; if several rows
                            // match, the last one wins.
                            Ticket ticket = new Ticket();
                            for (int i = 0; i < dbHelper.getTickets().size(); i++)
                            {
                                if (dbHelper.getTickets().get(i).getRowid() == rowid)
                                    ticket = dbHelper.getTickets().get(i);
                            }

                            // Marcamos la línea como servida
                            String idLineas = "";
                            // Despite its name, linsEliminar collects the lines of other tickets,
                            // which are the ones kept after the clear below.
                            ArrayList<Linea> linsEliminar = new ArrayList<Linea>();
                            for (int i = 0; i < Lineas.size(); i++)
                            {
                                if (Lineas.get(i).getId_ticket() == rowid)
                                {
                                    Lineas.get(i).setEstado(Linea.ESTADO_SERVIDO);
                                    Lineas.get(i).updateDb(context);
                                    // Ticket-line ids are joined with commas, with no separator
                                    // after the last element of Lineas. Example: matching lines at
                                    // positions 0 and 2 of a three-line list with ids 10 and 11
                                    // give "10,11".
                                    if (i != Lineas.size() - 1)
                                    {
                                        idLineas += Lineas.get(i).getId_lin_ticket() + ",";
                                    }
                                    else
                                    {
                                        idLineas += Lineas.get(i).getId_lin_ticket();
                                    }
                                }
                                else
                                {
                                    linsEliminar.add(Lineas.get(i));
                                }
                            }
                            Lineas.clear();
                            Lineas.addAll(linsEliminar);

                            // The ticket's own lines are sent through estado, so the other
                            // columns' lines and any re-added lines follow the current filters.
                            ArrayList<Linea> listaLineas = ticket.getLineas();
                            estado(listaLineas);

                            adapter.notifyDataSetChanged();

                            // A message is published only when this column showed at least one
                            // line of the ticket.
                            if (!idLineas.trim().isEmpty())
                            {
                                JSONObject json = new JSONObject();
                                try
                                {
                                    // impresion is 1 only when impresion_directa is on,
                                    // impresion_estado equals "3" and activar_impresion is on, and
                                    // 0 otherwise; estado is sent as the string "3".
                                    json.accumulate("id_linea", idLineas)
                                            .accumulate("impresion", (sp.getBoolean("impresion_directa", false) && sp.getString("impresion_estado", "2").equals(String.valueOf(3)) && sp.getBoolean("activar_impresion", false)) ? 1 : 0)
                                            .accumulate("estado", "3")
                                            .accumulate("accion", "cambio_estado");
                                    // Published through the static rabbitMQ publisher held by
                                    // SplashActivity2.
                                    SplashActivity2.rabbitMQ.publishMessage(json.toString());
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 7000);
                }

                // Borrado del ticket ya cobrado y totalmente servido
                if ((dbHelper.comprobarTicketServido(rowid) || sp.getBoolean("borrar_linea_cobrada_a_servida", false)) && dbHelper.ticketCobrado(rowid))
                {
                    dbHelper.eliminarTicket(rowid);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            protected void estado(ArrayList<Linea> lineas)
            {
                // Any view other than 0 ignores state updates entirely.
                if (sp.getInt("vistaActual", 0) != 0)
                    return;
                for (int i = 0; i < lineas.size(); i++)
                {
                    // The index is looked up again for every line, so earlier removals in this
                    // loop do not leave stale positions.
                    int indice = getIndice(lineas.get(i).getId());

                    if (indice != -1)
                    {
                        Log.i(TAG, "estado: La linea existe, indice: " + indice);

                        // A filter counts as active when filtroEstado is not 5 or the active set
                        // is non-empty.
                        if (filtroEstado != 5 || !filtrosActivos.isVacio())
                        {
                            Log.i(TAG, "estado: Filtrando por estado: " + filtroEstado);
                            // Solo modificamos
                            if (filtroEstado == lineas.get(i).getEstado() ||
                                    filtrosActivos.contains(lineas.get(i).getEstado()) || lineas.get(i).getEstado() == Linea.ESTADO_RECLAMADO)
                            {
                                modificarLinea(indice, lineas.get(i));
                            }
                            else
                            {
                                Log.i(TAG, "estado: El filtro no coincide con estado linea, eliminando");
                                Lineas.remove(indice);
                            }
                        }
                        else
                        {
                            Log.i(TAG, "estado: Sin filtros");
                            // The merge happens before the removal, so the stored line is updated
                            // even when it leaves the list.
                            modificarLinea(indice, lineas.get(i));
                            // borrar_linea_servida defaults to true, so served lines disappear
                            // unless the preference is turned off.
                            if (lineas.get(i).getEstado() == Linea.ESTADO_SERVIDO && sp.getBoolean("borrar_linea_servida", true))
                            {
                                Log.i(TAG, "estado: La linea está servida");
                                Lineas.remove(indice);
                            }
                            adapter.notifyDataSetChanged();
                            if (dbHelper.comprobarTicketServido(lineas.get(i).getId_ticket()))
                            {
                                Log.i(TAG, "estado: El ticket esta servido, fin");
                            }
                        }
                    }
                    else
                    {
                        Log.i(TAG, "estado: La linea no existe");
                        // Comprobamos el filtro de salón en caso de activarse
                        if (!Utils.comprobarFiltroSalon(lineas.get(0).getId_ticket(), context))
                            return;

                        if (filtroEstado != 5 || !filtrosActivos.isVacio())
                        {
                            Log.i(TAG, "estado: Con filtro");
                            // Algún filtro activo
                            if ((lineas.get(i).getIdGrupoCocina() == grupoCocina && (
                                    filtroEstado == lineas.get(i).getEstado() || filtrosActivos.contains(lineas.get(i).getEstado())

                            )) ||
                               (lineas.get(i).getIdGrupoCocina() == grupoCocina && lineas.get(i).getEstado() == Linea.ESTADO_RECLAMADO &&
                                (lineas.get(i).getEstadoAnterior() == filtroEstado || !filtrosActivos.contains(lineas.get(i).getEstado()))))
                            {
                                Log.i(TAG, "estado: El filtro coincide con la linea");
                                Lineas.add(lineas.get(i));
                            }
                            else
                            {
                                Log.i(TAG, "estado: El filtro no coincide con la linea");
                            }
                        }
                        else
                        {
                            // Sin filtros
                            Log.i(TAG, "estado: Sin filtro, linea no existe, se recupera una linea servida");
                            if (grupoCocina == lineas.get(i).getIdGrupoCocina())
                            {
                                // Without filters, which lines of this group are added is decided
                                // by vistaActual: voided lines in 2, served lines in 1 and
                                // unserved lines in 0.
                                switch (sp.getInt("vistaActual", 0))
                                {
                                    case 2:
                                        if (lineas.get(i).isAnulada())
                                        {
                                            Log.i(TAG, "estado: El grupo de cocina coincide,anulada y estamos en 2, se agrega");
                                            Lineas.add(lineas.get(i));
                                        }
                                        break;
                                    case 1:
                                        if (lineas.get(i).getEstado() == Linea.ESTADO_SERVIDO)
                                        {
                                            Log.i(TAG, "estado: El grupo de cocina coincide,es servida y estamos en 1, se agrega");
                                            Lineas.add(lineas.get(i));
                                        }
                                        break;
                                    case 0:
                                        if (lineas.get(i).getEstado() != Linea.ESTADO_SERVIDO)
                                        {
                                            Log.i(TAG, "estado: El grupo de cocina coincide,no es servida y estamos en 0, se agrega");
                                            Lineas.add(lineas.get(i));
                                        }
                                        break;
                                }
                            }
                            else
                            {
                                Log.i(TAG, "estado: El grupo de cocina no coincide, no se agrega");
                            }

                            dbHelper.comprobarTicketServido(lineas.get(i).getId_ticket());
                        }
                    }

                    // Borrado del ticket ya cobrado y totalmente servido
                    if (dbHelper.comprobarTicketServido(lineas.get(i).getId_ticket()) && dbHelper.ticketCobrado(lineas.get(i).getId_ticket()))
                    {
                        dbHelper.eliminarTicket(lineas.get(i).getId_ticket());
                    }

                    adapter.notifyDataSetChanged();
                    Log.i(TAG, "estado: ---------------");
                }
            }


        };

        // Server updates arrive as local broadcasts with action "ENVIAR".
        IntentFilter filter = new IntentFilter("ENVIAR");
        filter.setPriority(999);
        LocalBroadcastManager.getInstance(context).registerReceiver(receptorServer, filter);

        // If the line is shown, its sounded flag and ticket colour are copied and the list is
        // refreshed; otherwise the line goes to dbHelper.hacerSonarLinea.
        receptorAlarma = new ReceptorAlarma()
        {
            @Override
            protected void alarma(Linea linea)
            {
                int indice = getIndice(linea.getId());
                if (indice > -1)
                {
                    getLineas().get(indice).setHaSonado(linea.getHaSonado());
                    getLineas().get(indice).setColorTicket(linea.getColorTicket());
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    dbHelper.hacerSonarLinea(linea);
                }
            }
        };

        // The alarm receiver listens for "TRIGGER_ALARMA" through the activity context rather than
        // the local manager, which matches how onDestroy unregisters it.
        IntentFilter filter1 = new IntentFilter("TRIGGER_ALARMA");
        filter1.setPriority(998);
        context.registerReceiver(receptorAlarma, filter1);
    }

    /**
     * Copies states, times, countdowns, colour and base from the incoming line into the shown line
     * at indice. Quantity and kitchen group are copied only when both ids are equal, because
     * onReceive can call this after matching only by ticket-line id. A quantity increase opens a
     * dialog, and a group change rebuilds the columns.
     */
    private void modificarLinea(int indice, Linea linea)
    {
        Lineas.get(indice).setEstadoAnterior(linea.getEstadoAnterior());
        Lineas.get(indice).setEstado(linea.getEstado());
        Ticket tick = dbHelper.getTicketIDTicket((int) linea.getId_ticket());
        // Any exception while building or writing the change message is swallowed, so logging
        // never stops the merge.
        try {
                String mensaje = "Cambio de estado desde GlopDroid: Estado anterior -" + linea.getEstadoAnterior() + " Estado actual -" + linea.getEstado() + "Mesa: " + tick.getMesa() + " Ticket: " + linea.getId_ticket() + " Linea: " + linea.getId_lin_ticket() + " Producto: " + linea.getName();
                Utils.escribeLineaTxt(mensaje);

        }catch (Exception e)
        {

        }

        Lineas.get(indice).setTiempoServido(linea.getTiempoServido());
        Lineas.get(indice).setTiempoServir(linea.getTiempoServir());
        Lineas.get(indice).setTiempoPreparacion(linea.getTiempoPreparacion());
        Lineas.get(indice).setTiempoHoraLlegadaPreparacion(linea.getTiempoHoraLlegadaPreparacion());
        Lineas.get(indice).setTiempoHoraLlegadaServido(linea.getTiempoHoraLlegadaServido());
        Lineas.get(indice).setTiempoHoraLlegadaServir(linea.getTiempoHoraLlegadaServir());

        Lineas.get(indice).setEstadoTiempo(linea.getEstadoTiempo());
        Lineas.get(indice).setColorTicket(linea.getColorTicket());
        Lineas.get(indice).setBase(linea.getBase());

        Lineas.get(indice).setCronoPreparacionAtras(linea.getCronoPreparacionAtras());
        Lineas.get(indice).setCronoServidoAtras(linea.getCronoServidoAtras());
        Lineas.get(indice).setCronoServirAtras(linea.getCronoServirAtras());
        // Quantities are doubles, so an increase from 2 to 3 is shown as "pasando de 2.0 a 3.0"; a
        // decrease or an equal quantity shows no dialog.
        double cantidadAnterior = Lineas.get(indice).getCantidad();
        double cantidadNueva = linea.getCantidad();
        String mesa = dbHelper.getMesaTicket(Lineas.get(indice).getId_ticket());
        if (cantidadNueva > cantidadAnterior)
        {
            if(Lineas.get(indice).getId() == linea.getId())
            {
                CustomDialogBuilder builder = new CustomDialogBuilder(getActivity())
                        .setTitle(getString(R.string.alerta))
                        .setTitleColor(getActivity().getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(getActivity().getResources().getColor(R.color.colorPrimaryGLOP));
                builder.setMessage("Se han cambiado las unidades del artículo " + linea.getName() + " pasando de " + cantidadAnterior + " a " + cantidadNueva + " en la mesa " + mesa);
                builder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Accepting the dialog refreshes the list, since the quantity was set
                        // after the dialog was built.
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }


        // Skipped when the match was only by ticket-line id, so that case keeps the shown
        // quantity.
        if (Lineas.get(indice).getId() == linea.getId())
            Lineas.get(indice).setCantidad(linea.getCantidad());

        // The group names are compared ignoring case, and both are read before the group is
        // overwritten at the end of this method.
        String cocinaActual = Lineas.get(indice).getGrupoCocina();
        String cocinaNueva = linea.getGrupoCocina();

        // Alertamos del cambio de grupo de cocina
        if (sp.getBoolean("aviso_grcocina", false))
        {
            if (!cocinaActual.equalsIgnoreCase(cocinaNueva) && Lineas.get(indice).getId() == linea.getId())
            {
                // Every column, this fragment included, is replaced with a new fragment loaded
                // with filter value 5.
                cargarFragments(5);

                CustomDialogBuilder builder = new CustomDialogBuilder(getActivity())
                        .setTitle(getString(R.string.alerta))
                        .setTitleColor(getActivity().getResources().getColor(R.color.colorPrimaryGLOP))
                        .setDividerColor(getActivity().getResources().getColor(R.color.colorPrimaryGLOP));
                builder.setMessage("Se ha cambiado el grupo de cocina de " + linea.getName() + " pasando de " + cocinaActual + " a " + cocinaNueva + " en la mesa " + mesa);
                builder.setPositiveButton(getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
        else
        {
            if (!cocinaActual.equalsIgnoreCase(cocinaNueva) && Lineas.get(indice).getId() == linea.getId())
            {
                cargarFragments(5);
            }
        }

        if (Lineas.get(indice).getId() == linea.getId())
        {
            Lineas.get(indice).setGrupoCocina(linea.getGrupoCocina());
            Lineas.get(indice).setIdGrupoCocina(context, linea.getIdGrupoCocina());
        }
    }

    /**
     * Linear search by getId; returns the position of the first match through indexOf, or -1 when
     * no line has that id.
     */
    public int getIndice(int id)
    {
        for (Linea l : Lineas)
        {
            if (l.getId() == id)
                return Lineas.indexOf(l);
        }

        return -1;
    }

    /**
     * Runs each time the view is created. cargarDatosFragment must come first because it sets
     * context, sp, dbHelper, Lineas and adapter, which the receivers and the list use.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        cargarDatosFragment();

        filtrosActivos = getFiltrosActivos();

        cargarReceptores();

        return cargarLista(inflater, container);
    }

    private FiltrosActivos getFiltrosActivos()
    {
        // The host activity must be a GruposCocinaActivity, or this cast throws.
        return ((GruposCocinaActivity) getActivity()).getGruposActivos();
    }

    private void cargarLineas()
    {
        // Mostrar en una lista los productos del ticket
        String filtro = (sp.getInt("vistaActual", 0) == 1) ? " ESTADO = ?" : " ESTADO <> ?";
        // In view 1 the query selects state 3, otherwise any state but 3, always within this group
        // and excluding lines with ANULADA_ARCHIVADA true. filtroEstado -3 instead selects this
        // group's lines flagged ANULADA. Other filter values and the active set are not applied
        // here; filtraLineas applies them.
        if (filtroEstado != -3)
        {
            dbHelper.cargarLineas(filtro + " AND ID_GRUPO_COCINA = ? AND " +
                    "(ANULADA_ARCHIVADA  = 'false' or ANULADA_ARCHIVADA IS NULL)", new String[]{ "3", String.valueOf(grupoCocina)}, null, getOrden(), null);
        }
        else
        {
            String filtroAnulada = "ID_GRUPO_COCINA = ? AND (ANULADA  = 'true')";
            dbHelper.cargarLineas(filtroAnulada, new String[]{String.valueOf(grupoCocina)}, null, getOrden(), null);
        }
        // A fresh list is created before the adapter, so the adapter and later in-place edits
        // share this object.
        Lineas = new ArrayList<Linea>();
        Lineas.addAll(dbHelper.getLineas());

        adapter = new ListAdapterLineasColumnas(context, Lineas, dbHelper);
    }

    /**
     * Creates a new fragment for each kitchen group listed by GruposCocinaActivity, giving each
     * its group id and ALL as filtro_estado, and stores them in the activity's static array. It
     * then swaps them into containers fragment1 to fragment4, sets Primer_Inicio and commits. arg
     * has four slots for the four containers, so numFragments must be at most 4.
     */
    private void cargarFragments(int ALL)
    {
        Bundle[] arg = new Bundle[4];

        for (int i = 0; i < GruposCocinaActivity.numFragments; i++)
        {
            arg[i] = new Bundle();
            arg[i].putInt("grupo_cocina", GruposCocinaActivity.id_grupos_cocina[i]);
            arg[i].putInt("filtro_estado", ALL);
            GruposCocinaActivity.fragment[i] = new FragmentGrupoCocina();
            GruposCocinaActivity.fragment[i].setArguments(arg[i]);
        }

        FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
        tr.replace(R.id.fragment1, GruposCocinaActivity.fragment[0]);
        if (GruposCocinaActivity.numFragments > 1)
            tr.replace(R.id.fragment2, GruposCocinaActivity.fragment[1]);
        if (GruposCocinaActivity.numFragments > 2)
            tr.replace(R.id.fragment3, GruposCocinaActivity.fragment[2]);
        if (GruposCocinaActivity.numFragments > 3)
            tr.replace(R.id.fragment4, GruposCocinaActivity.fragment[3]);

        sp.edit().putBoolean("Primer_Inicio", true).apply();

        tr.commit();

    }

    private void cargarDatosFragment()
    {
        context = getActivity();
        Bundle argumentos = getArguments();
        // getArguments must be non-null; a missing key makes Bundle.getInt return 0.
        grupoCocina = argumentos.getInt("grupo_cocina");
        filtroEstado = argumentos.getInt("filtro_estado");
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when the preference has no "filtroSalon" set.
        filtrosSalon = sp.getStringSet("filtroSalon", null);

        // Instanciar la base de datos
        dbHelper = new DataBaseHelper(context);

        cargarLineas();
    }

    private Set<String> filtrosSalon;
    private View cargarLista(LayoutInflater inflater, ViewGroup container)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container.
        View v = inflater.inflate(R.layout.lista_fragment_columnas, container, false);
        this.inflater = inflater;
        this.container = container;
        MiListView lista = (MiListView) v.findViewById(R.id.exp_list_lineas);
        lista.setDivider(ContextCompat.getDrawable(context, R.drawable.divisor));
        // The height is in pixels.
        lista.setDividerHeight(5);
        lista.setScrollingCacheEnabled(true);
        lista.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Refreshes on every resume so that changes made while the fragment was paused are drawn.
        adapter.notifyDataSetChanged();
    }

    public ArrayList<Linea> getLineas()
    {
        return Lineas;
    }

    /**
     * Reloads this group's lines with a new filter and refills Lineas in place. For -1, 0, 1 and 2
     * the filter value and the active set form an IN list; for example, filter 1 with
     * filtrosActivos.toString() giving "0,2" builds "ESTADO IN (1,0,2)". The value 5 loads every
     * state but 3. Any other value except -3 runs no query, so Lineas is refilled from dbHelper's
     * previous result.
     */
    public void filtraLineas(int filtro, FiltrosActivos filtrosActivos)
    {
        filtroEstado = filtro;
        this.filtrosActivos = filtrosActivos;

        // Filtrar Lineas
        if (filtroEstado != -3)
        {
            switch (filtro)
            {
                case -1:
                case 0:
                case 1:
                case 2:
                    String estados = String.valueOf(filtro);
                    estados += (filtrosActivos.isVacio()) ? "" : "," + filtrosActivos.toString();
                    dbHelper.cargarLineas("ESTADO IN (" + estados + ") AND ID_GRUPO_COCINA = ? AND " +
                            "(ANULADA_ARCHIVADA  = 'false' or ANULADA_ARCHIVADA IS NULL)", new String[]{String.valueOf(grupoCocina)}, null, getOrden(), null);
                    break;
                case 5:
                    dbHelper.cargarLineas("ESTADO <> 3 AND ID_GRUPO_COCINA = ? AND (ANULADA_ARCHIVADA  = 'false' or ANULADA_ARCHIVADA IS NULL)", new String[]{String.valueOf(grupoCocina)}, null, getOrden(), null);
                    break;
            }
        }
        else
        {
            // -3 loads this group's voided lines that are not in state 3, ignoring
            // ANULADA_ARCHIVADA.
            String filtroAnulada = "ESTADO <> 3 AND ID_GRUPO_COCINA = ? AND " + "(ANULADA  = 'true')";
            dbHelper.cargarLineas(filtroAnulada, new String[]{String.valueOf(grupoCocina)}, null, getOrden(), null);
        }
        // Actualizar las Lineas en el fragment
        Lineas.clear();
        Lineas.addAll(dbHelper.getLineas());

        adapter.notifyDataSetChanged();

    }

    public String getOrden()
    {
        // The activity's ordering clause is passed as the orderBy argument of each cargarLineas
        // call.
        return ((GruposCocinaActivity) getActivity()).getOrden();
    }

    /**
     * Translates the ACCION extra into a code and dispatches it to one of the four abstract
     * handlers; unknown actions map to -1 and do nothing.
     */
    public abstract class ReceptorServer extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String accion = intent.getStringExtra("ACCION");
            int letra;
            switch (accion)
            {
                case "ADD":letra = 0; break;
                case "ANULAR":letra = 1; break;
                case "RECLAMAR":letra = 2; break;
                case "BORRAR":letra = 3; break;
                case "ESTADO":letra = 4; break;
                default: letra = -1; break;
            }

            switch (letra) {
                case 0:
                    try
                    {
                        // ADD is ignored only when mostrar_solo_anuladas is set and the current
                        // view is 2.
                        if (!sp.getBoolean("mostrar_solo_anuladas", false) || sp.getInt("vistaActual", 0) != 2)
                        {
                            ArrayList<Linea> lineas = (ArrayList<Linea>) intent.getSerializableExtra("LINEAS");
                            ArrayList<Ticket> tickets = (ArrayList<Ticket>) intent.getSerializableExtra("TICKETS");
                            ArrayList<Linea> auxiliar = new ArrayList<>();
                            if (lineas == null) lineas = new ArrayList<>();
                            if (tickets == null) tickets = new ArrayList<>();

                            // verifico si la linea es modificada recientemente.
                            for(int i = 0 ; i<lineas.size(); i++)
                            {
                                // Lines whose id appears two or more times in the batch are
                                // dropped unless isMenu is true; for non-menu ids [7, 7, 9] only 9
                                // is kept.
                                int repetidos = 0;
                                int Id_a_comparar = lineas.get(i).getId();
                                for(int j = 0 ; j<lineas.size(); j++)
                                {
                                    if(Id_a_comparar == lineas.get(j).getId()) {
                                        repetidos++;
                                    }
                                }
                                if(repetidos<2)
                                {
                                    auxiliar.add(lineas.get(i));
                                }else{
                                    if(lineas.get(i).isMenu())
                                    {
                                        auxiliar.add(lineas.get(i));//paso si es menu.
                                    }
                                }
                            }

                            lineas.clear();
                            lineas.addAll(auxiliar);
                            auxiliar = new ArrayList<>();

                            int cantidadlineasAntes = Lineas.size();

                            //eliminamos de lineas los servidos.
                            ArrayList<Linea> soloNOServidas = new ArrayList<>();
                            for(int i = 0; i<lineas.size(); i++)
                            {
                                if(lineas.get(i).getEstado() != Linea.ESTADO_SERVIDO)
                                {
                                    soloNOServidas.add(lineas.get(i));
                                }
                            }
                            lineas.clear();
                            lineas.addAll(soloNOServidas);

                            // With no tickets, lines are matched to shown ones by ticket-line id,
                            // and the last match wins. Matched lines are merged through
                            // modificarLinea, and the rest are passed to add.
                            if (tickets.isEmpty())
                            {
                                for (int i = 0; i < lineas.size(); i++)
                                {
                                    int Indice_linEncontrada = -1;
                                    for (int j = 0; j < Lineas.size(); j++) {
                                        if (Lineas.get(j).getId_lin_ticket() == lineas.get(i).getId_lin_ticket() ) {
                                            Indice_linEncontrada= j;
                                        }
                                    }
                                    if (Indice_linEncontrada != -1)
                                        modificarLinea(Indice_linEncontrada,lineas.get(i));
                                    else
                                        auxiliar.add(lineas.get(i));
                                }
                                // Lines sent on their own (AMQP "linea") that are not shown yet are new.
                                if (auxiliar.size() > 0)
                                    add(auxiliar, tickets);

                            } else
                            {
                                // With tickets, only lines whose id is not already shown are
                                // passed to add, and add runs whenever either list is non-empty.
                                for (int i = 0; i < lineas.size(); i++)
                                {
                                    boolean lineaEncontrada = false;
                                    for (int j = 0; j < Lineas.size(); j++)
                                    {
                                        if (Lineas.get(j).getId() == lineas.get(i).getId()) {
                                            lineaEncontrada= true;
                                        }
                                    }
                                    if(!lineaEncontrada) {
                                        auxiliar.add(lineas.get(i));
                                    }
                                }

                                lineas.clear();
                                lineas.addAll(auxiliar);

                                if (lineas.size() > 0 || tickets.size() > 0)
                                    add(lineas, tickets);
                            }
                        }
                    } catch (Exception ex)
                    {
                    }
                    break;
                case 1:
                    // The two extras are expected as parallel lists of equal length.
                    anular(intent.getStringArrayListExtra("ID_LINEAS"), intent.getStringArrayListExtra("UNIDADES"));
                    break;
                case 2:
                    // Solo se admiten identificadores numéricos separados por comas
                    String idsLineas = intent.getStringExtra("ID_LINEAS");
                    if (idsLineas != null)
                        idsLineas = idsLineas.replaceAll("[^0-9,\\-]", "");
                    String consulta = "AND TB_TICKETS_LIN.ID IN (" + idsLineas + ")";
                    // Reloads the claimed lines from the database, then estado applies them like
                    // any other state update.
                    dbHelper.cargarLineas(consulta, null, "");
                    estado(dbHelper.getLineas());
                    break;
                case 3:
                    // A missing ticket extra becomes -1.
                    borrar(intent.getLongExtra("ID_TICKET", -1));
                    break;
                case 4:
                    estado((ArrayList<Linea>) intent.getSerializableExtra("LINEAS"));
                    break;
            }
        }

        protected abstract void add(ArrayList<Linea> lineas, ArrayList<Ticket> tickets);

        protected abstract void anular(ArrayList<String> ids, ArrayList<String> unidades);

        protected abstract void borrar(long rowid);

        protected abstract void estado(ArrayList<Linea> lineas);
    }

    /**
     * Unwraps the serialized "LINEA" extra and passes it to alarma, which the anonymous subclass
     * implements.
     */
    public abstract class ReceptorAlarma extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            alarma((Linea) intent.getSerializableExtra("LINEA"));
        }

        protected abstract void alarma(Linea linea);
    }

    public ListAdapterLineasColumnas getAdapter()
    {
        return adapter;
    }

}
