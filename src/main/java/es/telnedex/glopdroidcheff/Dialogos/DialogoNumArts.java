/*
 * Builds a dialog that lists database rows for one article id and offers a cancel footer. The
 * constructor opens a Cursor through DataBaseHelper.localizarArticulo, takes the title from the
 * first row and hands the cursor to ListAdapterSimple for the list. The cursor is closed on
 * dismiss or on a footer tap. create records the built AlertDialog so that the footer can dismiss
 * it when no listener was set; with a listener, the footer only closes the cursor and calls
 * onCancelar.
 */
package es.telnedex.glopdroidcheff.Dialogos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.telnedex.glopdroidcheff.R;
import es.telnedex.glopdroidcheff.adapters.ListAdapterSimple;
import es.telnedex.glopdroidcheff.clases.DataBaseHelper;

public class DialogoNumArts extends AlertDialog.Builder {

    private TextView mTitle;

    private TextView mMessage;
    private ImageView mIcon;
    private View mDivider;
    private View mDivider2;
    private View mDialogView;

    private Cursor cursor;
    private OnLineaClickListener listener;
    /**
     * Set in create, which AlertDialog.Builder.show also calls, so it is non-null once the dialog
     * exists.
     */
    private AlertDialog mDialog;

    public interface OnLineaClickListener {
        void onCancelar();
    }

    public DialogoNumArts(Context context, int id) {
        super(context);

        // Inflate dialog layout
        mDialogView = View.inflate(context, R.layout.cd_num_arts, null);
        setView(mDialogView);
        mTitle = mDialogView.findViewById(R.id.alertTitle);
        mMessage = mDialogView.findViewById(R.id.message);
        mIcon = mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);
        mDivider2 = mDialogView.findViewById(R.id.titleDivider2);
        ListView lista = mDialogView.findViewById(R.id.lista);

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        cursor = dataBaseHelper.localizarArticulo(id);
        // The title comes from the third column (index 2) of the first row; with no rows the title
        // is left untouched.
        if (cursor.moveToFirst()) {
            setTitle(cursor.getString(2));
        }
        // Calls the superclass method directly so that this default listener only closes the
        // cursor. A later setOnDismissListener call replaces it, but that call's wrapper closes
        // the cursor too.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                cursor.close();
            }
        });
        ListAdapterSimple listAdapterSimple = new ListAdapterSimple(context, cursor);
        lista.setAdapter(listAdapterSimple);

        TextView pie = mDialogView.findViewById(R.id.pie);
        pie.setText(getContext().getResources().getString(R.string.dialogo_cancelar));
        pie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the footer dismisses the dialog itself; with one, dismissing
                // is left to the listener.
                if (listener == null && mDialog != null) {
                    mDialog.dismiss();
                }
                // The cursor is closed here as well as on dismiss, because with a listener set the
                // footer does not dismiss the dialog.
                cursor.close();
                if (listener != null) {
                    listener.onCancelar();
                }
            }
        });
    }

    public void setOnLineaClickListener(OnLineaClickListener listener) {
        this.listener = listener;
    }


    /**
     * Set the color of the dialog's divider that appears below the title.
     */
    public DialogoNumArts setDividerColor(int color) {
        mDivider.setBackgroundColor(color);
        mDivider2.setBackgroundColor(color);
        return this;
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
        // Wraps the caller's listener so that the cursor is closed first and the caller's code
        // runs after it; a null listener still gets the cursor closed.
        return super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (cursor != null){
                    cursor.close();
                }
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialogInterface);
                }
            }
        });
    }

    /**
     * Set the dialog title from CharSequence
     */
    public DialogoNumArts setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    /**
     * Set the title text color
     */
    public DialogoNumArts setTitleColor(int color) {
        mTitle.setTextColor(color);
        return this;
    }

    /**
     * Set the dialog message from resource
     */
    public DialogoNumArts setMessage(int textResId) {
        mMessage.setText(textResId);
        return this;
    }

    /**
     * Set the dialog message from CharSequence
     */
    public DialogoNumArts setMessage(CharSequence title) {
        mMessage.setText(title);
        return this;
    }

    /**
     * Set the dialog icon from resource
     */
    public DialogoNumArts setIcon(int resId) {
        mIcon.setImageResource(resId);
        return this;
    }

    /**
     * Set the dialog icon from drawable
     */
    public DialogoNumArts setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }


    @Override
    public AlertDialog create() {
        // Keeps the created dialog so that the footer's click handler can dismiss it.
        mDialog = super.create();
        return mDialog;
    }

    /*
     * Display the dialog
     */
    public AlertDialog show() {
        // Hides the title area when the title TextView holds empty text at show time.
        if (mTitle.getText().equals("")) {
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }
        return super.show();
    }
}
