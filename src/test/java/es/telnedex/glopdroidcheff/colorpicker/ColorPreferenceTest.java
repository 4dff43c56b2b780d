/*
 * Drives a ColorPreference through a real preference list under Robolectric and checks what it
 * stores. An activity hosts an empty preference fragment, the preference is added to a new screen
 * on it, and its list row is clicked to open the color dialog. The sliders are set to red 255,
 * green 0, blue 0, the positive button is pressed, and the shared preference under the key must
 * read back as Color.RED.
 */
package es.telnedex.glopdroidcheff.colorpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.telnedex.glopdroidcheff.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColorPreferenceTest {

    public static class Pantalla extends PreferenceFragment {
    }

    // El color elegido en el diálogo se guarda como int, que es como lo leen las vistas.
    @Test
    public void elegirColorLoGuardaComoInt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Pantalla pantalla = new Pantalla();
        // commitNow attaches and creates the fragment at once, so its preference manager exists
        // when the next line uses it.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, pantalla).commitNow();
        PreferenceScreen screen = pantalla.getPreferenceManager().createPreferenceScreen(activity);
        ColorPreference color = new ColorPreference(activity);
        color.setKey("Color_Picker_Fondo");
        screen.addPreference(color);
        pantalla.setPreferenceScreen(screen);
        // Idling the main looper lets the list build the new screen's rows before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();

        ListView lista = pantalla.getView().findViewById(android.R.id.list);
        // Row 0 is the only preference; clicking it opens the dialog the way a tap on the row
        // would.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        AlertDialog dialogo = (AlertDialog) color.getDialog();
        ((SeekBar) dialogo.findViewById(R.id.seek_rojo)).setProgress(255);
        ((SeekBar) dialogo.findViewById(R.id.seek_verde)).setProgress(0);
        ((SeekBar) dialogo.findViewById(R.id.seek_azul)).setProgress(0);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle again so the button's handling and the preference write finish before the value is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // Color.RED is 0xFFFF0000, so the stored int must carry full alpha besides red 255; the
        // default 0 makes a missing key fail.
        assertEquals(Color.RED, PreferenceManager.getDefaultSharedPreferences(activity).getInt("Color_Picker_Fondo", 0));
    }
}
