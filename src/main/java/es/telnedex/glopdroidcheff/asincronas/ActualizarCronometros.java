package es.telnedex.glopdroidcheff.asincronas;

import android.os.Handler;
import android.widget.Chronometer;

import es.telnedex.glopdroidcheff.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Esta clase es la asíncrona que se encarga de actualizar los Chronometros de las líneas, que
 * se quedaron en el tiempo en el que se creó la vista el chronometro, y no se actualizarán cuando
 * se produzca un cambio en el estado de la línea, por lo que nosotros le cargaremos el tiempo por
 * defecto.
 */
public class ActualizarCronometros implements Runnable {

    private Chronometer cronometro;
    private Handler handler;
    private long horaLlegada;
    private int id;
    private final double MILLISECONDS_TO_MINUTES = 60000.0;

    /**
     * Constructor de la clase, que recibe un Chronometer, un Handler, un long y un int.
     * <p/>
     * Cada ejecución vuelve a programarse con el Handler recibido, que puede cancelarla.
     *
     * @param cronometro  El Chronometer al que se actualizará la hora.
     * @param handler     El Handler que llama a esta clase.
     * @param horaLlegada Hora en la que se recibió la línea.
     * @param id          Identificador del cronometro, que se escribe en el log.
     */
    public ActualizarCronometros(Chronometer cronometro, Handler handler, long horaLlegada, int id) {
        this.cronometro = cronometro;
        this.handler = handler;
        this.horaLlegada = horaLlegada;
        this.id = id;
    }

    /**
     * Método que ajusta la hora de llegada restándole el desplazamiento de la zona horaria,
     * incluyendo una hora más si está en horario de verano.
     *
     * @return La hora de llegada ajustada en milisegundos.
     */
    private long formatTimeMillis() {

        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getRawOffset();

        Calendar now = Calendar.getInstance();
        now.setTimeZone(tz);
        boolean ds = now.getTimeZone().inDaylightTime(now.getTime());

        // The summer-time check looks at the current moment, not at horaLlegada, and always adds
        // exactly one hour.
        if (ds)
            offset = offset + 3600000;

        // Subtracting the zone offset shifts horaLlegada by local time. In UTC+1 during summer
        // time the offset becomes 3600000 + 3600000, so two hours are removed.
        return (this.horaLlegada - offset);
    }

    @Override
    public void run() {
        long hora = formatTimeMillis();


        // This gives whole elapsed minutes. For example, 150000 ms / 60000.0 = 2.5, which floors
        // to 2.0 and becomes the text "2.0".
        String tiempo = String.valueOf(Math.floor((System.currentTimeMillis() - hora) / MILLISECONDS_TO_MINUTES));
        // Splitting on the dot drops the ".0", so the label reads "2 min.".
        tiempo = String.valueOf(Integer.parseInt(tiempo.split("\\.")[0])) + " min.";
        Utils.escribeLineaTxt(" "+id + " " + tiempo);
        cronometro.setText(tiempo);

        // The task reschedules itself every minute on the Handler it was given, so the owner can
        // remove it with removeCallbacks.
        handler.postDelayed(this, 60000);
    }

}
