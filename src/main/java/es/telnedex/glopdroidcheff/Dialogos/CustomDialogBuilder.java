package es.telnedex.glopdroidcheff.Dialogos;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import es.telnedex.glopdroidcheff.R;

/**
 * AlertDialog builder de confirmaciones, errores y avisos: título y mensaje van en el layout
 * cd_mensaje, con el título y la línea divisoria del color que se indique.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    private View mDialogView;
    private TextView mTitle;
    private TextView mMessage;
    private View mDivider;

    public CustomDialogBuilder(Context context) {
        super(context);
        mDialogView = View.inflate(context, R.layout.cd_mensaje, null);
        setView(mDialogView);
        mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        mMessage = (TextView) mDialogView.findViewById(R.id.message);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
    }

    public CustomDialogBuilder setDividerColor(int color) {
        mDivider.setBackgroundColor(color);
        return this;
    }

    @Override
    public CustomDialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    public CustomDialogBuilder setTitleColor(int color) {
        mTitle.setTextColor(color);
        return this;
    }

    @Override
    public CustomDialogBuilder setMessage(int textResId) {
        mMessage.setText(textResId);
        return this;
    }

    @Override
    public CustomDialogBuilder setMessage(CharSequence message) {
        mMessage.setText(message);
        return this;
    }
}
