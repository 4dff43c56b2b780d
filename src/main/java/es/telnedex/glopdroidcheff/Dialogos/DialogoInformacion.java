/*
 * Builds a read-only information dialog whose layout shows six text values passed to the
 * constructor, one per TextView, next to an optional title, message and icon. The constructor
 * fills those six fields once. The chained setters then write straight into the inflated views,
 * setCustomView can add more content, and show hides the title area when the title is empty. No
 * buttons or click listeners are attached here.
 */
package es.telnedex.glopdroidcheff.Dialogos;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import es.telnedex.glopdroidcheff.R;

public class DialogoInformacion extends AlertDialog.Builder {

    private TextView mTitle;
    private TextView mMessage;
    private ImageView mIcon;
    private View mDivider;
    private View mDialogView;
    private TextView tvCamarero;
    private TextView tvSalon;
    private TextView tvRecibido;
    private TextView tvPreparacion;
    private TextView tvServir;
    private TextView tvServido;

    public DialogoInformacion(Context context, CharSequence slco, CharSequence ssern, CharSequence recib, CharSequence prep, CharSequence serv, CharSequence servi) {
        super(context);

        // Inflate dialog layout
        mDialogView = View.inflate(context, R.layout.cd_info, null);
        // setView makes the inflated layout the whole dialog content, so the title, message and
        // icon live in it rather than in the builder's own title area.
        setView(mDialogView);
        mTitle = mDialogView.findViewById(R.id.alertTitle);
        mIcon = mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
        mMessage = mDialogView.findViewById(R.id.message);

        tvCamarero = mDialogView.findViewById(R.id.tvCamarero);
        tvSalon = mDialogView.findViewById(R.id.tvSalon);
        tvRecibido = mDialogView.findViewById(R.id.tvRecibido);
        tvPreparacion = mDialogView.findViewById(R.id.tvPreparacion);
        tvServir = mDialogView.findViewById(R.id.tvServir);
        tvServido = mDialogView.findViewById(R.id.tvServido);

        // Values are shown as given; a null CharSequence leaves that TextView empty.
        tvCamarero.setText(slco);
        tvSalon.setText(ssern);
        tvRecibido.setText(recib);
        tvPreparacion.setText(prep);
        tvServir.setText(serv);
        tvServido.setText(servi);

    }

    /**
     * Set the color of the dialog's divider that appears below the title.
     */
    public DialogoInformacion setDividerColor(int color) {
        mDivider.setBackgroundColor(color);
        return this;
    }

    /**
     * Set the dialog title from CharSequence
     */
    public DialogoInformacion setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    /**
     * Set the title text color
     */
    public DialogoInformacion setTitleColor(int color) {
        mTitle.setTextColor(color);
        return this;
    }

    /**
     * Set the dialog message from resource
     */
    public DialogoInformacion setMessage(int textResId) {
        mMessage.setText(textResId);
        return this;
    }

    /**
     * Set the dialog message from CharSequence
     */
    public DialogoInformacion setMessage(CharSequence title) {
        mMessage.setText(title);
        return this;
    }

    /**
     * Set the dialog icon from resource
     */
    public DialogoInformacion setIcon(int resId) {
        mIcon.setImageResource(resId);
        return this;
    }

    /**
     * Set the dialog icon from drawable
     */
    public DialogoInformacion setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    /**
     * Set a custom content view for the Dialog.
     */
    public DialogoInformacion setCustomView(int resId, Context context) {
        // Inflates the given layout with the passed context and appends it to the customPanel
        // FrameLayout. Each call adds another child, so calling it twice leaves both views stacked
        // in the frame.
        View customView = View.inflate(context, resId, null);
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).addView(customView);
        return this;
    }

    /*
     * Display the dialog
     */
    public AlertDialog show() {
        // The title area is hidden only when the title TextView holds empty text at the moment
        // show runs.
        if (mTitle.getText().equals("")) {
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }
        return super.show();
    }


}
