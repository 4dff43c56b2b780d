package es.telnedex.glopdroidcheff.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import es.telnedex.glopdroidcheff.R;

/**
 * Preferencia de color: un diálogo con tres barras (rojo, verde, azul) y una muestra; al aceptar
 * guarda el color como int bajo su clave.
 */
public class ColorPreference extends DialogPreference {

    private int valor = Color.WHITE;
    private View muestra;
    private SeekBar rojo;
    private SeekBar verde;
    private SeekBar azul;

    public ColorPreference(Context context) {
        this(context, null);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialogo_color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Admite "#RRGGBB", una referencia a color o un entero.
        String s = a.getString(index);
        if (s != null && s.startsWith("#")) return Color.parseColor(s);
        return a.getInt(index, valor);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            valor = getPersistedInt(valor);
        } else {
            valor = (Integer) defaultValue;
            persistInt(valor);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        valor = getPersistedInt(valor);
        muestra = view.findViewById(R.id.muestra_color);
        rojo = (SeekBar) view.findViewById(R.id.seek_rojo);
        verde = (SeekBar) view.findViewById(R.id.seek_verde);
        azul = (SeekBar) view.findViewById(R.id.seek_azul);
        rojo.setProgress(Color.red(valor));
        verde.setProgress(Color.green(valor));
        azul.setProgress(Color.blue(valor));
        muestra.setBackgroundColor(valor);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                muestra.setBackgroundColor(getColorElegido());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        rojo.setOnSeekBarChangeListener(listener);
        verde.setOnSeekBarChangeListener(listener);
        azul.setOnSeekBarChangeListener(listener);
    }

    private int getColorElegido() {
        return Color.rgb(rojo.getProgress(), verde.getProgress(), azul.getProgress());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            int color = getColorElegido();
            if (callChangeListener(color)) {
                valor = color;
                persistInt(valor);
                notifyChanged();
            }
        }
    }
}
