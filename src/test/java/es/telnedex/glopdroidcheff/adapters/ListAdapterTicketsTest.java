package es.telnedex.glopdroidcheff.adapters;

import android.content.Context;
import android.widget.Chronometer;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.TimeZone;

import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;
import es.telnedex.glopdroidcheff.clases.Ticket;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTicketsTest {

    // En la vista de líneas, el temporizador de un ticket llegado hace 5 minutos marca 5 minutos
    // (la hora de llegada del TPV es de reloj de pared, como la lee la tarjeta de Mesas agrupadas).
    @Test
    public void temporizadorCuentaDesdeLaLlegadaDelTicket() {
        TimeZone zona = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Context ctx = RuntimeEnvironment.getApplication();
        Ticket t = new Ticket();
        t.setNombre("");
        t.setBase(System.currentTimeMillis() - 5 * 60000);
        ArrayList<Ticket> tickets = new ArrayList<>();
        tickets.add(t);

        try {
            Chronometer crono = new ListAdapterTickets(ctx, tickets, new DataBaseHelper(ctx)).getView(0, null, new FrameLayout(ctx)).findViewById(R.id.Temporizador);
            assertEquals("05:0", crono.getText().toString().substring(0, 4));
        } finally {
            TimeZone.setDefault(zona);
        }
    }
}
