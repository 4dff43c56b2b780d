/*
 * Static helpers for a kitchen-order app: deciding from saved preferences whether an order line or
 * ticket is shown (salon, kitchen group and print-zone filters, some of which query
 * DataBaseHelper), picking the reference time of a line's last state change, and normalising date
 * strings. Other helpers read the device IPv4 address and CPU temperature, size ListViews to their
 * content and show a one-button alert. escribeLineaTxt appends timestamped lines to a daily file
 * under a GestorComandas folder on external storage, and limpiarLogs later parses those same file
 * names to delete old ones, so both must keep the "logsGestor dd-MM-yyyy.txt" naming. The static
 * ctx must be assigned before escribeLineaTxt is used.
 */
package es.telnedex.glopdroidcheff;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jakewharton.threetenabp.AndroidThreeTen;

import es.telnedex.glopdroidcheff.Dialogos.CustomDialogBuilder;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Linea;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * Every member is static except EsconderBarras, which needs an instance to be called.
 */
public class Utils {

    private static final String TAG = "UTILS";

    /**
     * Read by escribeLineaTxt to reach the default SharedPreferences, so it has to be set before
     * any logging call.
     */
    public static Context ctx;
    public static boolean esPedroPorto = false;

    /**
     * Returns whether a ticket passes the salon filter, looking up the ticket's salon id and
     * comparing it as a string with the "filtroSalon" preference set.
     */
    public static boolean comprobarFiltroSalon(long idticket, Context context) {
        DataBaseHelper database;

        // Obtiene la configuracion de las preferencias de la app
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A new helper is created on every call, so each check also runs its own query.
        database = new DataBaseHelper(context);

        boolean mostrarLinea = true;
        // Obtiene los filtros de salon de las preferencias
        Set<String> filtros_salones = prefs.getStringSet("filtroSalon", null);
        // Comprueba si el id_salon de la linea corresponde a uno de los
        // id_salon seleccionados como filtro
        String id = database.getIdSalonTicket(idticket);

        Log.i(TAG, "comprobarFiltroSalon: id=" + id);
        //Si tengo filtros de salon de las preferencias compruebo a ver si coincide.
        if (filtros_salones != null){
            // A null or empty set means no salon filter and the line stays visible; otherwise the
            // id must be in the set, e.g. filters {"1","3"} with id "2" gives false.
            if(filtros_salones.size() > 0){
                if (filtros_salones.contains(id)) {
                    mostrarLinea = true;
                } else {
                    mostrarLinea = false;
                }
            }
        }


        return mostrarLinea;
    }

    /**
     * Formats an epoch-millisecond value with the given SimpleDateFormat pattern in the device's
     * default time zone and locale. A new formatter is built per call, so none is shared between
     * threads.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Create a calendar object that will convert the date and time value in
        // milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Kitchen-group filter: a line is shown when the set is empty or holds the line's group id
     * written as a decimal string.
     */
    public static boolean comprobarFiltroGc(Linea linea, Set filtrosGc) {

        boolean mostrarLinea = true;

            // If filtrosGc is null, contains throws and the empty catch leaves mostrarLinea true,
            // so a missing set shows every line.
            try{
                // Comprobar si el id_grupo_cocina corresponde alguno de los elegidos en
                // el filtro
                if (!filtrosGc.contains(String.valueOf(linea.getIdGrupoCocina()))) {
                    // Si no esta en los filtros y estos no estan vacios (en este caso
                    // significaria que no hay filtros) entonces no se muestra la linea
                    if (!filtrosGc.isEmpty()) {
                        // Example: filters {"4"} and group id 7 gives "7", which is absent from a
                        // non-empty set, so the line is hidden.
                        mostrarLinea = false;
                    }
                }
            }catch (NullPointerException e){

            }
        return mostrarLinea;
    }

    /**
     * Walks every network interface and address in enumeration order and returns the first address
     * that is neither loopback nor IPv6.
     */
    public static String getIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // IPv6 addresses are skipped, so an interface with only IPv6 addresses
                        // contributes nothing.
                        if (inetAddress instanceof Inet4Address){
                            String ipAddress = inetAddress.getHostAddress().toString();
                            Log.i(TAG, "IP: " + ipAddress);
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("Utils", ex.toString());
        }
        // Reached when no interface has a non-loopback IPv4 address, or when listing interfaces
        // threw SocketException.
        return null;
    }

    /*
    This method reads the first readable temperature file of a list of known paths and returns the temperature in Celsius.
    Returns -1 if none of the files can be read.
    */
    public static float getProcessorTemperature(){
        // -1 marks "no reading"; callers such as escribeLineaTxt print it as is.
        float temperature = -1f;
        //Create list with all possible paths. Adjust the paths based on what's in the system
        List<String> list_thermal_zone_temp = new ArrayList<String>();
        list_thermal_zone_temp.add("/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp");
        list_thermal_zone_temp.add("/sys/devices/system/cpu/cpu0/cpufreq/FakeShmoo_cpu_temp");
        list_thermal_zone_temp.add("/sys/class/thermal/thermal_zone1/temp");
        list_thermal_zone_temp.add("/sys/class/i2c-adapter/i2c-4/4-004c/temperature");
        list_thermal_zone_temp.add("/sys/devices/platform/tegra-i2c.3/i2c-4/4-004c/temperature");
        list_thermal_zone_temp.add("/sys/devices/platform/omap/omap_temp_sensor.0/temperature");
        list_thermal_zone_temp.add("/sys/devices/platform/tegra_tmon/temp1_input");
        list_thermal_zone_temp.add("/sys/kernel/debug/tegra_thermal/temp_tj");
        list_thermal_zone_temp.add("/sys/devices/platform/s5p-tmu/temperature");
        list_thermal_zone_temp.add("/sys/class/thermal/thermal_zone0/temp");
        list_thermal_zone_temp.add("/sys/devices/virtual/thermal/thermal_zone0/temp");
        list_thermal_zone_temp.add("/sys/class/hwmon/hwmon0/device/temp1_input");
        list_thermal_zone_temp.add("/sys/devices/virtual/thermal/thermal_zone1/temp");
        list_thermal_zone_temp.add("/sys/devices/platform/s5p-tmu/curr_temp");
        //Recorrer la lista y utilizar el primer path que funcione
        for (int i=0;i<list_thermal_zone_temp.size();i++) {
            try {
                // Paths are tried in list order; a missing or unreadable file throws and drops to
                // the catch, which moves on to the next path.
                RandomAccessFile reader = new RandomAccessFile(list_thermal_zone_temp.get(i), "r");
                String temperatureString;
                try {
                    temperatureString = reader.readLine();
                } finally {
                    // Closing in finally releases the file even when readLine throws.
                    reader.close();
                }
                // The first line is divided by 1000, so a file holding "45000" gives 45.0. A null
                // line or non-numeric text throws and that path is skipped.
                temperature = Float.parseFloat(temperatureString) / 1000.0f;
                // Pushing the index past the list size ends the loop, so the first path that
                // parses wins.
                i=500;
            } catch (Exception e) {
                // Reset on each failure; since the loop stops after a success, -1 is returned only
                // when every path fails.
                temperature=-1;
            }
        }
        return temperature;

    }

    /**
     * Appends one line of the form "timestamp msg  --TEMPERATURA t grados" to today's log file,
     * only when logging is enabled in preferences.
     */
    public static void escribeLineaTxt(String msg){
        FileWriter fichero = null;
        PrintWriter pw = null;
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Defaults to false, so with the preference never saved nothing is written.
        boolean enableLogs = prefs.getBoolean("activar_logs", false);
        if (enableLogs){
            // Runs the full temperature path scan on every logged line.
            float temperatura = getProcessorTemperature();

            try
            {
                // The timestamp carries milliseconds to order lines written within the same
                // second.
                String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
                today = today.concat(" " + msg);
                today += "  --TEMPERATURA " + temperatura + " grados";
                String path = "GestorComandas";
                String path2 = Environment.getExternalStorageDirectory().getPath() + "/" + path + "/";
                File folder = new File(path2);
                if (!folder.exists()) {
                    // mkdir creates only the last folder level; if it fails, opening the writer
                    // below throws and the IOException is printed.
                    folder.mkdir();
                }

                Calendar c = Calendar.getInstance();
                Date resultdate = c.getTime();
                // This day-month-year form with dashes is the exact format limpiarLogs splits and
                // reverses, so both must change together.
                String date = new SimpleDateFormat("dd-MM-yyyy").format(resultdate);

                // Append mode keeps earlier lines, so one file collects every entry of its day.
                fichero = new FileWriter(path2 + "logsGestor " + date + ".txt",true);
                pw = new PrintWriter(fichero);

                pw.println(today);
                pw.flush();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the FileWriter in finally releases the file whether or not println
                // succeeded.
                try {
                    // Aprovechamos el finally para
                    // asegurarnos que se cierra el fichero.
                    if (null != fichero)
                        fichero.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes log files in the GestorComandas folder whose name date is ten or more days before
     * today; any exception outside the per-file parsing ends the cleanup silently.
     */
    public static void limpiarLogs(Context context) {

        try {
            // Loads the time zone data needed by LocalDate.now below.
            AndroidThreeTen.init(context);

            String path = "GestorComandas";
            String path2 = Environment.getExternalStorageDirectory().getPath() + "/" + path + "/";
            File folder = new File(path2);

            ArrayList<File> listaLogs = new ArrayList<>();
            if (folder.exists()) {

                listaLogs.addAll(Arrays.asList(folder.listFiles()));
            }

            for (int i = 0; i < listaLogs.size(); i++){
                if (listaLogs.get(i).isFile()){
                    // Only names with exactly one space and the "logsGestor" prefix count as logs,
                    // e.g. "logsGestor DD-MM-YYYY.txt" splits into two parts.
                    String[] parts = listaLogs.get(i).getName().split(" ");
                    if (parts.length == 2){
                        if (parts[0].equals("logsGestor")){
                            String fecha = parts[1];
                            try {
                                // Drops the extension, turning "DD-MM-YYYY.txt" into "DD-MM-YYYY".
                                fecha = fecha.split("\\.")[0];
                                String[] partesFecha = fecha.split("-");
                                String dia = partesFecha[0];
                                String mes = partesFecha[1];


                                // Reordered to YYYY-MM-DD, the ISO form LocalDate.parse accepts;
                                // it needs two-digit day and month, which the dd-MM-yyyy writer
                                // always produces.
                                String fechaOrdenada = partesFecha[2] + "-" + mes + "-" + dia; //invierto el orden para poder comparar como fecha

                                //obtengo el local date a partir del string con formato "AAAA-MM-DD"
                                LocalDate localDate = LocalDate.parse(fechaOrdenada);

                                LocalDate localDateHoy = LocalDate.now();
                                // Counts whole days; a name dated after today gives a negative
                                // value and the file is kept.
                                long diasDeDiferencia = ChronoUnit.DAYS.between(localDate, localDateHoy); // Esto me da los días que hay de diferencia entre la fecha del fichero y el día de hoy

                                // A file dated ten days ago is deleted, one dated nine days ago is
                                // kept.
                                if (diasDeDiferencia >= 10) { // Si la diferencia es 10 días o más borro el fichero
                                    listaLogs.get(i).delete();
                                }

                            }catch(Exception e){
                                // A name that fails to split or parse is logged and skipped, so
                                // the rest of the files are still checked.
                                e.printStackTrace();
                            }
                        }

                    }

                }
            }

        }catch (Exception m){

        }

    }

    /**
     * Shows a titled dialog with the given message and a single accept button; the title and
     * divider use the app's primary colour resource.
     */
    public static void showAlert(String msj, Context context){
        final String mensaje = msj;
        CustomDialogBuilder builder = new CustomDialogBuilder(context).
                setTitle(context.getString(R.string.alerta)).
                setTitleColor(context.getResources().getColor(R.color.colorPrimaryGLOP)).
                setDividerColor(context.getResources().getColor(R.color.colorPrimaryGLOP));

        builder.setMessage(mensaje);
        // The only button just dismisses the dialog; no other action follows.
        builder.setPositiveButton(context.getString(R.string.dialogo_aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Finalmente mostramos el cuadro de diálogo:
        builder.show();
    }

    /**
     * Picks the epoch-millisecond time the line's previous state is measured from, chosen by
     * getEstadoAnterior: -1, 0 and 1 use the arrival time, 3 the serving time, 2 depends on the
     * current state, -2 the cancellation time, and any other code keeps the current time.
     */
    public static long getHoraUltimoEstado(Linea linea){

        // Default when no case below assigns a value. currentTimeMillis counts epoch milliseconds,
        // the same time base as the values returned by Date.getTime in the other cases.
        long horaUltima = System.currentTimeMillis();
        switch (linea.getEstadoAnterior()){
            case -1:
                horaUltima = linea.getHoraLlegadaDate().getTime();
                break;
            case 0:
                horaUltima = linea.getHoraLlegadaDate().getTime();
                break;
            case 1:
                horaUltima = linea.getHoraLlegadaDate().getTime();
                break;
            case 3:
                // With no serving time the current-time default is kept.
                if (linea.getTiempoHoraLlegadaServir() != null) {
                    horaUltima = linea.getTiempoHoraLlegadaServir().getTime();
                }
                break;
            case 2:

                // For previous state 2, the arrival time is used when the state has not changed or
                // the current state is ESTADO_RECIBIDO; otherwise the preparation time is used.
                try{
                    if (linea.getEstado()==linea.getEstadoAnterior()) {
                        horaUltima = linea.getHoraLlegadaDate().getTime();
                    } else if (linea.getEstado()==Linea.ESTADO_RECIBIDO){
                        horaUltima = linea.getHoraLlegadaDate().getTime();
                    }else{
                        horaUltima = linea.getTiempoHoraLlegadaPreparacion().getTime();
                    }}catch (NullPointerException e){
                    Log.e(TAG, "Error: " + e.getLocalizedMessage());
                }

                break;
            case -2:
                // getHoraAnulacion already returns a long, so no Date conversion is needed here.
                horaUltima = linea.getHoraAnulacion();
                break;
            default:
                break;
        }

        return horaUltima;
    }

    /**
     * Sets the ListView's height to the sum of all item heights plus dividers, so every row is
     * laid out without scrolling.
     */
    public static void justifyListViewHeightBasedOnChildren(ListView listView) {

        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }
        ViewGroup vg = listView;
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, vg);
            // measure(0, 0) passes UNSPECIFIED specs in both directions, so each row reports its
            // natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        // Example: three rows of 40 px with 2 px dividers give 120 + 2 × 2 = 124 px.
        par.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(par);
        listView.requestLayout();
    }

    /**
     * Returns true on the first integer whose decimal string is in the set; an empty list gives
     * false.
     */
    public static Boolean contieneInt(Set<String> set, ArrayList<Integer> valores){

        for (int i=0; i < valores.size(); i++){
            if (set.contains(String.valueOf(valores.get(i)))){
                return true;
            }
        }

        return false;
    }

    /**
     * Sizes the list to its full content when expanded, using the same sum as
     * justifyListViewHeightBasedOnChildren, and to 1 px when collapsed.
     */
    public static void setGrupoExpandido(boolean expandido, ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        ViewGroup vg = listView;
        if (expandido){
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, vg);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
        }


        ViewGroup.LayoutParams par = listView.getLayoutParams();
        if (expandido) {
            par.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        } else {
            // When collapsed the loop is skipped and totalHeight is 0, so the height becomes 1.
            par.height = totalHeight + 1;
        }
        // The height was written into the object returned by getLayoutParams before this layout
        // pass is requested.
        listView.requestLayout();
    }



    /**
     * Sets SYSTEM_UI_FLAG_FULLSCREEN on the window's decor view, which hides the status bar.
     */
    void EsconderBarras(Window window){
        // Oculta la barra de estado.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Returns whether an order passes this device's print-zone filter: true when the preference
     * set is null or empty, or when any line's article has a print zone in the set.
     */
    public static boolean comprobarFiltroZonasImp(List<Linea> lineas, Context context){

        DataBaseHelper database;
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        database = new DataBaseHelper(context);
        Set<String> filtros_zonas_impresion = prefs.getStringSet("filtrosZonaImpresion", null);


        if (filtros_zonas_impresion == null) { //Si no es null significa que hay filtros, sino es fijo mostrar el pedido
            return true;
        }


        boolean filtroZonaImpresion = false;


        if (filtros_zonas_impresion .size() > 0) {
            // One database query per line reads that article's zones; the first zone in the set
            // returns immediately, e.g. filter {"2"} and zones [1, 2] gives true.
            for (int i = 0; i <= lineas.size() - 1; i++) {
                ArrayList<Integer> zonas = database.getZonasImpresionArticulo(lineas.get(i).getIdArticulo());
                for (int j = 0; j <= zonas.size() - 1; j++) {
                    Log.i(TAG, "comprobarFiltroZonasImp: zona:" + zonas.get(j));
                    if (filtros_zonas_impresion .contains(String.valueOf(zonas.get(j)))) {
                        Log.i(TAG, "comprobarFiltroZonasImp: El filtro contiene algun id");
                        filtroZonaImpresion = true;
                        return filtroZonaImpresion;
                    }
                }
            }
        } else {
            // An empty saved set is treated like no filter and shows the order.
            Log.i(TAG, "comprobarFiltroZonasImp: filtros es 0");
            return true;
        }

        // No zone matched, which includes an empty line list with a non-empty filter.
        return false;
    }

    //Esta funcion devuelve true si el pedido INCLUYE LINEAS QUE PERTENECEN A ZONAS DE OTROS FILTROS (o si el filtro esta vacio)
    public static boolean comprobarFiltroOtrasZonasImp(List<Linea> lineas, Context context){

        DataBaseHelper database;
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        database = new DataBaseHelper(context);
        // Same matching as comprobarFiltroZonasImp, but against the "filtrosOtrasZonaImpresion"
        // set.
        Set<String> filtros_otras_zonas_impresion = prefs.getStringSet("filtrosOtrasZonaImpresion", null);


        // A null set returns false here, the opposite of comprobarFiltroZonasImp, while an empty
        // set still returns true below.
        if (filtros_otras_zonas_impresion == null) { //Sin filtros de otras zonas no se muestra el pedido
            return false;
        }


        boolean filtroOtrasZonasImpresion = false;


        if (filtros_otras_zonas_impresion.size() > 0) {
            for (int i = 0; i <= lineas.size() - 1; i++) {
                ArrayList<Integer> zonas = database.getZonasImpresionArticulo(lineas.get(i).getIdArticulo());
                for (int j = 0; j <= zonas.size() - 1; j++) {
                    Log.i(TAG, "comprobarFiltroOtrasZonasImp: zona:" + zonas.get(j));
                    if (filtros_otras_zonas_impresion.contains(String.valueOf(zonas.get(j)))) {
                        Log.i(TAG, "comprobarFiltroOtrasZonasImp: El filtro contiene algun id");
                        filtroOtrasZonasImpresion = true;
                        return filtroOtrasZonasImpresion;
                    }
                }
            }
        } else {
            Log.i(TAG, "comprobarFiltroOtrasZonasImp: filtros es 0");
            // An empty saved set returns true, so only a missing set hides the order.
            return true;
        }

        // False here means no line's article is in any of the listed zones.
        return filtroOtrasZonasImpresion;
    }

    //Esta funcion devuelve true si la linea es de zona de impresion secundaria pero no es zona de impresion (para las impresoras de la zonas secundaria).
    //devuelve false si la linea es primaria (ser impresora de zona primaria)
    public synchronized static Boolean LineaEsZonaSecundaria(Linea linea, Context context){

        // Being synchronized static, calls lock on the Utils class and run one at a time.
        boolean lineaEsMiZonaImpresion = false;
        boolean mostrarOtrasZonasImpresion = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("mostrar_pedidos_otras_zonas", false);
        // Marks the line as belonging to this device's own zones when any of its zones is in
        // "filtrosZonaImpresion".
        if (PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtrosZonaImpresion", null)!=null && Utils.contieneInt(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtrosZonaImpresion", null),linea.getZonasImpresion())){
            lineaEsMiZonaImpresion = true;
        }

        // True only if showing other zones is enabled, the other-zones set is non-empty and holds
        // one of the line's zones, and the line is not in an own zone. Example: own {"1"}, others
        // {"2"}: zones [2] gives true, zones [1, 2] gives false.
        return mostrarOtrasZonasImpresion && PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtrosOtrasZonaImpresion", null) != null && !(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtrosOtrasZonaImpresion", null).isEmpty()) && Utils.contieneInt(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("filtrosOtrasZonaImpresion", null),linea.getZonasImpresion()) && !lineaEsMiZonaImpresion;
    }

    /**
     * Rewrites a "d/M/YYYY h:m:s" string into "YYYY/MM/DD hh:mm:ss", padding one-character parts
     * with a zero. For example, "5/3/YYYY 9:7:8" gives "YYYY/03/05 09:07:08".
     */
    public static String reordenaFecha(String fecha){
        String resultado = "";
        String[] parts = fecha.split("/");

        String dia = parts[0];
        if (dia.length() == 1){
            dia = "0".concat(dia);
        }

        String mes = parts[1];
        if (mes.length() == 1){
            mes = "0".concat(mes);
        }

        // The year must be the first four characters after the second slash; the remainder, once
        // trimmed, is read as the time.
        String anio = parts[2].substring(0,4);

        String diaEjemplo = parts[2].substring(4).trim();
        // Fewer than three colon-separated time parts, or fewer than three slash parts above,
        // throws an index exception to the caller.
        String[] partsHoraMinutosSegundos = diaEjemplo.split(":");

        String hora = partsHoraMinutosSegundos[0];
        if (hora.length()==1){
            hora = "0".concat(hora);
        }

        String minutos = partsHoraMinutosSegundos[1];
        if (minutos.length()==1){
            minutos = "0".concat(minutos);
        }

        String segundos = partsHoraMinutosSegundos[2];
        if (segundos.length()==1){
            segundos = "0".concat(segundos);
        }

        resultado = anio + "/" + mes + "/" + dia + " " + hora + ":" + minutos + ":" + segundos;

        return resultado;
    }

    /**
     * Treats a string as already year-first when its text before the first slash is longer than
     * three characters. "YYYY/..." passes and "05/..." does not; a string without slashes is
     * judged by its whole length.
     */
    public static boolean tieneFormatoFechaCorrecto(String fecha){

        Log.d(TAG, "tieneFormatoFechaCorrecto: llega la fecha: " + fecha);
        String[] parts = fecha.split("/");

        String dia = parts[0];
        if (dia.length()>3){
            return true;
        }
        return false;
    }

    public static String reemplazaPuntosBarrasFecha(String fecha){
        // The dot is escaped because replaceAll takes a regex, where a bare dot matches any
        // character.
        String res = fecha.replaceAll("\\.", "/");
        return res;
    }

    public static String reemplazaBarrasGuionesFecha(String fecha){
        // A slash has no special meaning in a regex, so it is replaced literally.
        String res = fecha.replaceAll("/", "-");
        return res;
    }

    public static String reemplazaPuntosGuionesFecha(String fecha){
        String res = fecha.replaceAll("\\.", "-");
        return res;
    }
    public static String reemplazaGuionesBarrasFecha(String fecha){
        String res = fecha.replaceAll("-", "/");
        return res;
    }

    /**
     * Normalises a day-first date-time into "YYYY-MM-DD hh:mm:ss", returning year-first input
     * unchanged and null for null or unparseable input.
     */
    public static String completaFecha(String fecha){
        String resultado = fecha;
        if (fecha != null) {
                try {
                    if (!tieneFormatoFechaCorrecto(fecha)) {

                        if (fecha.contains("/")) {
                            // Slashes become dashes so the single split on "-" below works for
                            // slash input too.
                            resultado = reemplazaBarrasGuionesFecha(fecha);
                        }

                        if (resultado.contains("\\.")){
                            resultado = reemplazaPuntosGuionesFecha(resultado);
                        }

                        String[] parts = resultado.split("-");

                        String dia = parts[0];
                        // Day and month are padded only when parseInt gives 1 to 9 and no leading
                        // zero is present, so "05" stays "05" and "5" becomes "05".
                        if (Integer.parseInt(dia)>=1 && Integer.parseInt(dia) < 10) {
                            if (dia.charAt(0) != '0'){
                                dia = "0".concat(dia);
                            }
                        }

                        String mes = parts[1];
                        if (Integer.parseInt(mes)>=1 && Integer.parseInt(mes) < 10){
                            if (mes.charAt(0) != '0'){
                                mes = "0".concat(mes);
                            }
                        }

                        // Example: "5/3/YYYY 9:7:8" becomes "5-3-YYYY 9:7:8", giving year "YYYY"
                        // and time text " 9:7:8".
                        String anio = parts[2].substring(0, 4);

                        String diaEjemplo = parts[2].substring(4);
                        String[] partsHoraMinutosSegundos = diaEjemplo.split(":");

                        // Spaces are stripped before parseInt, since the time text still starts
                        // with the space that followed the year.
                        String hora = partsHoraMinutosSegundos[0].replace(" ", "");
                        if (Integer.parseInt(hora)>=0 && Integer.parseInt(hora) < 10){
                            if (hora.charAt(0) != '0'){
                                hora = "0".concat(hora);
                            }
                        }

                        String minutos = partsHoraMinutosSegundos[1].replace(" ", "");
                        if (Integer.parseInt(minutos)>=0 && Integer.parseInt(minutos) < 10){
                            if (minutos.charAt(0) != '0'){
                                minutos = "0".concat(minutos);
                            }
                        }

                        // Seconds are padded by length, so "0" becomes "00". Day and month are
                        // padded only for values 1 to 9; hour and minutes for values 0 to 9.
                        String segundos = partsHoraMinutosSegundos[2];
                        if (segundos.length() == 1) {
                            segundos = "0".concat(segundos);
                        }

                        // Continuing the example, the result is "YYYY-03-05 09:07:08".
                        resultado = anio + "-" + mes + "-" + dia + " " + hora + ":" + minutos + ":" + segundos;
                    }
                } catch (Exception e) {
                    // Any failure, such as a non-numeric field or a missing part, turns the whole
                    // result into null.
                    resultado = null;
                }
            } else {
                resultado = null;
            }
        return resultado;
    }

}
