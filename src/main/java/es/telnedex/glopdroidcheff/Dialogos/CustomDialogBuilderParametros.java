/*
 * Builds a dialog for entering a server IP address and port, using the cd_ip layout as the
 * dialog's entire view. The constructor finds the layout's views, prefills the two fields from the
 * default shared preferences, and fills the device's own IP into a format text. Setters write into
 * those inflated views and return the builder for chaining. After the user edits, recogerDatos
 * must be called to copy the field texts into the values the getters return; before that they
 * return null.
 */
package es.telnedex.glopdroidcheff.Dialogos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.Utils;

public class CustomDialogBuilderParametros extends AlertDialog.Builder {
	// Dialog personalizado para los CHEFF.
    private View mDialogView;
    private TextView mi_ip;
	private TextView mTitle;
    private EditText direccIP;
	private EditText puertoServicio;
    private ImageView mIcon;
    private View mDivider;
    private TextView mMessage;

    private String direccionIP;
    private String puerto;
    private String puertoLectura;
    private String puertoEscritura;
    
    public CustomDialogBuilderParametros(Context context) {
        super(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        mDialogView = View.inflate(context, R.layout.cd_ip, null);
        setView(mDialogView);
        mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        mMessage = (TextView) mDialogView.findViewById(R.id.message);
        mIcon = (ImageView) mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
        direccIP = (EditText)mDialogView.findViewById(R.id.direccion_ip_et);
        puertoServicio = (EditText)mDialogView.findViewById(R.id.direccion_puerto_et);
        mi_ip = (TextView)mDialogView.findViewById(R.id.dialog_mi_ip);

        // An empty IP and port 3002 are the defaults when the preferences hold no value under
        // these keys; nothing here writes edited values back.
        direccIP.setText(sp.getString("direccion_ip", ""));
        puertoServicio.setText(sp.getString("puerto_servicio", "3002"));
        // Must run after mi_ip is found, since setMiIp reads that view's layout text as the format
        // string.
        setMiIp();
    }

    public CustomDialogBuilderParametros setDividerColor(int color) {
        mDivider.setBackgroundColor(color);
        return this;
    }

    @Override
    public CustomDialogBuilderParametros setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }
    
    // Inserta la IP del dispositivo en el texto del layout, usado como formato
    public CustomDialogBuilderParametros setMiIp() {
    	// The view's current text is the format, so the placeholder is consumed by the
    	// constructor's call; any later call formats the already-filled text.
    	mi_ip.setText(String.format(mi_ip.getText().toString(), Utils.getIpAddress()));
    	return this;
    }

    public CustomDialogBuilderParametros setTitleColor(int color) {
        mTitle.setTextColor(color);
        return this;
    }

    @Override
    public CustomDialogBuilderParametros setMessage(int textResId) {
        mMessage.setText(textResId);
        return this;
    }

    @Override
    public CustomDialogBuilderParametros setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    @Override
    public CustomDialogBuilderParametros setIcon(int drawableResId) {
        mIcon.setImageResource(drawableResId);
        return this;
    }

    @Override
    public CustomDialogBuilderParametros setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    /**
     * Set a custom content view for the Dialog.
     *
     * @param layoutResId layout to inflate into the custom panel
     * @param context context used to inflate the layout
     * @return this builder
     */
    public CustomDialogBuilderParametros setCustomView(int layoutResId, Context context) {
        View customView = View.inflate(context, layoutResId, null);
        // Each call adds another child to customPanel, so calling twice shows both inflated views.
        FrameLayout customPanel = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
        customPanel.addView(customView);
        return this;
    }

    @Override
    public AlertDialog show() {
        // Without a setTitle call the title view keeps its layout text. When that text equals an
        // empty String, the whole top panel is hidden rather than left blank.
        if(mTitle.getText().equals("")) {
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }

        return super.show();
    }
    
    /**
     * Copies a snapshot of the two fields as Strings; the getters return that snapshot, not the
     * live field contents.
     */
    public void recogerDatos(){
    	direccionIP = String.valueOf(direccIP.getText());
    	puerto = String.valueOf(puertoServicio.getText());
    }
    
    public String getDireccionIP() {
		return direccionIP;
	}
    
    public String getPuerto() {
		return puerto;
	}
    
    public String getPuertoLectura() {
		return puertoLectura;
	}
    
    public String getPuertoEscritura() {
		return puertoEscritura;
	}
}
