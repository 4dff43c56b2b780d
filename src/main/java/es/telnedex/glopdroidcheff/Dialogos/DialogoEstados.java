/*
 * Builds a dialog with its own layout where the user picks one of four states through coloured
 * buttons, or cancels through a footer text. The constructor inflates the layout, looks up its
 * views, tints the buttons from stored colour preferences and routes each click to one callback of
 * the listener set afterwards. The chained setters write straight into the inflated views, and
 * show hides the title area when the title is empty. None of the click handlers dismisses the
 * dialog; they only report the choice.
 */
package es.telnedex.glopdroidcheff.Dialogos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import es.telnedex.glopdroidcheff.R;

public class DialogoEstados extends AlertDialog.Builder {

    private TextView mTitle;
    private TextView mMessage;
    private ImageView mIcon;
    private TextView pie;
    private Button btnRecibido;
    private Button btnPreparacion;
    private Button btnServido;
    private Button btnServir;
    private View mDivider;
    private View mDivider2;
    private View mDialogView;

    /**
     * Stays null until setOnEstadoSeleccionadoListener is called, and every click handler calls it
     * without a null check, so it has to be set before the user can tap anything.
     */
    private onEstadoSeleccionadoListener listener = null;

    public interface onEstadoSeleccionadoListener {

        void onCancelar();
        void onRecibido();
        void onPreparacion();
        void onServir();
        void onServido();

    }

    public DialogoEstados(Context context) {
        super(context);

        // Inflate dialog layout
        mDialogView = View.inflate(context, R.layout.cd_estados, null);
        // setView makes the inflated layout the whole dialog content, so the title, message and
        // icon looked up below live in this layout rather than in the builder's own title area.
        setView(mDialogView);
        mTitle = mDialogView.findViewById(R.id.alertTitle);
        mMessage = mDialogView.findViewById(R.id.message);
        mIcon = mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
        mDivider2 = mDialogView.findViewById(R.id.titleDivider2);

        btnRecibido = mDialogView.findViewById(R.id.BOTON_RECIBIDO2);
        btnPreparacion = mDialogView.findViewById(R.id.BOTON_EN_PREPARACION2);
        btnServir = mDialogView.findViewById(R.id.BOTON_PARA_SERVIR2);
        btnServido = mDialogView.findViewById(R.id.BOTON_SERVIDO2);

        pie = mDialogView.findViewById(R.id.pie);
        pie.setText(getContext().getResources().getString(R.string.dialogo_cancelar));
        pie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancelar();
            }
        });

        // Runs only after the four button fields are assigned above, because colorearBotones sets
        // their backgrounds.
        colorearBotones();

        btnRecibido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRecibido();
            }
        });

        btnPreparacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPreparacion();
            }
        });

        btnServir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onServir();
            }
        });

        btnServido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onServido();
            }
        });
    }

    public void setOnEstadoSeleccionadoListener(onEstadoSeleccionadoListener listener) {
        this.listener = listener;
    }

    /**
     * Tints each state button by reading its colour from the default shared preferences under its
     * own key, falling back to a colour string resource parsed with Color.parseColor, and applying
     * it to a separate Drawable loaded from the same shape.
     */
    private void colorearBotones() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Four getDrawable calls give each button its own Drawable object, so each one can carry a
        // different colour filter.
        Drawable boton_recibido = getContext().getResources().getDrawable(R.drawable.customshapebotones);
        Drawable boton_preparacion = getContext().getResources().getDrawable(R.drawable.customshapebotones);
        Drawable boton_servir = getContext().getResources().getDrawable(R.drawable.customshapebotones);
        Drawable boton_servido = getContext().getResources().getDrawable(R.drawable.customshapebotones);

        // The fallback is parsed on every call, even when a stored colour exists, because Java
        // evaluates the argument first; a malformed default string makes Color.parseColor throw
        // IllegalArgumentException.
        int color_preparacion = prefs.getInt("Color_Picker_Boton_Preparacion", Color.parseColor(getContext().getString(R.string.color_defecto_preparacion)));
        // MULTIPLY multiplies each channel of the shape by the chosen colour, so white parts of
        // the shape take on that colour exactly and darker parts stay darker.
        boton_preparacion.setColorFilter(new PorterDuffColorFilter(color_preparacion, PorterDuff.Mode.MULTIPLY));
        btnPreparacion.setBackground(boton_preparacion);

        int color_recibido = prefs.getInt("Color_Picker_Boton_Recibido", Color.parseColor(getContext().getString(R.string.color_defecto_recibido)));
        boton_recibido.setColorFilter(new PorterDuffColorFilter(color_recibido, PorterDuff.Mode.MULTIPLY));
        btnRecibido.setBackground(boton_recibido);

        int color_servir = prefs.getInt("Color_Picker_Boton_Servir", Color.parseColor(getContext().getString(R.string.color_defecto_servir)));
        boton_servir.setColorFilter(new PorterDuffColorFilter(color_servir, PorterDuff.Mode.MULTIPLY));
        btnServir.setBackground(boton_servir);

        int color_servido = prefs.getInt("Color_Picker_Boton_Servido", Color.parseColor(getContext().getString(R.string.color_defecto_servido)));
        boton_servido.setColorFilter(new PorterDuffColorFilter(color_servido, PorterDuff.Mode.MULTIPLY));
        btnServido.setBackground(boton_servido);

    }

    /**
     * Set the color of the dialog's divider that appears below the title.
     */
    public DialogoEstados setDividerColor(int color) {
        // Both dividers get the same colour, and returning this lets the call be chained with the
        // other setters.
        mDivider.setBackgroundColor(color);
        mDivider2.setBackgroundColor(color);
        return this;
    }

    /**
     * Set the dialog title from CharSequence
     */
    public DialogoEstados setTitle(CharSequence title) {
        // Hides the builder's setTitle and writes to the layout's own title TextView instead, so
        // the builder's standard title bar is not used.
        mTitle.setText(title);
        return this;
    }

    /**
     * Set the title text color
     */
    public DialogoEstados setTitleColor(int color) {
        mTitle.setTextColor(color);
        return this;
    }

    /**
     * Set the dialog message from resource
     */
    public DialogoEstados setMessage(int textResId) {
        mMessage.setText(textResId);
        return this;
    }

    /**
     * Set the dialog message from CharSequence
     */
    public DialogoEstados setMessage(CharSequence title) {

        mMessage.setText(title);
        return this;
    }

    /**
     * Set the dialog icon from resource
     */
    public DialogoEstados setIcon(int resId) {
        mIcon.setImageResource(resId);
        return this;
    }

    /**
     * Set the dialog icon from drawable
     */
    public DialogoEstados setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    /*
     * Display the dialog
     */
    public AlertDialog show() {
        // The check runs only when show is called, so the title must be set before that for the
        // top panel to stay visible.
        if (mTitle.getText().equals("")) {
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }
        return super.show();
    }


}
