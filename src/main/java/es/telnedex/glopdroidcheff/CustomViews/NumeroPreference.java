package es.telnedex.glopdroidcheff.CustomViews;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Preferencia numérica: se edita en un diálogo como texto y se guarda como int, ya que el código
 * la lee con getInt (tiempos de aviso y tamaños de letra).
 */
public class NumeroPreference extends EditTextPreference {

    public NumeroPreference(Context context) {
        this(context, null);
    }

    public NumeroPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return String.valueOf(getPersistedInt(0));
    }
}
