package es.telnedex.glopdroidcheff.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Lista de líneas dentro de cada ticket de la vista horizontal. Mientras dura un toque impide que
 * el RecyclerView horizontal que la contiene se quede el gesto, así la fila recibe el arrastre.
 */
public class MiListViewDisallow extends AutoHeightListView {

    public MiListViewDisallow(Context context) {
        super(context);
    }

    public MiListViewDisallow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiListViewDisallow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getParent() != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
