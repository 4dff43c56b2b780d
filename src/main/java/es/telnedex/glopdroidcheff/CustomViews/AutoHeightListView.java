/*
 * Decides, move by move, whether the list may take over a touch gesture, based on which axis the
 * finger has travelled further along. ACTION_DOWN resets the totals and records the start point.
 * Each ACTION_MOVE adds the absolute x and y steps. While horizontal travel is ahead, it returns
 * false without calling ListView's interception, so the list does not claim the gesture for
 * scrolling. All other overrides pass their arguments straight to ListView unchanged.
 */
package es.telnedex.glopdroidcheff.CustomViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Keeps the per-gesture travel totals used by onInterceptTouchEvent; the three constructors only
 * add loading the default shared preferences into sp.
 */
public class AutoHeightListView extends ListView {
	// ListView que permite el paso de eventos al padre en caso de scrollear en horizontal
	private float lastX;
    private float lastY;

    /**
     * Summed absolute travel along each axis since the last ACTION_DOWN, so the
     * horizontal-versus-vertical decision weighs the whole gesture and not just the latest step.
     */
    private float xDistance;
    private float yDistance;
    private SharedPreferences sp;

	public AutoHeightListView(Context context) {
		super(context);
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public AutoHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    	sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public AutoHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    	sp = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Example: a down at (100,100) followed by a move to (130,110) gives x=30 and y=10, so
        // interception is refused. A further move to (132,150) gives x=32 and y=50, and the event
        // goes to ListView's normal handling.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Aquí se inicializan todos los valores
            yDistance = 0f;
            xDistance = 0f;
            lastX = ev.getX();
            lastY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            final float curX = ev.getX();
            final float curY = ev.getY();
            xDistance += Math.abs(curX - lastX);
            yDistance += Math.abs(curY - lastY);
            lastX = curX;
            lastY = curY;
            if (xDistance > yDistance) {
            	// Desplazamiento horizontal: el evento pasa al padre
            	System.out.println("Cambiando estado");
                return false;
            }
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
	public void onRtlPropertiesChanged(int layoutDirection) {
    	super.onRtlPropertiesChanged(layoutDirection);
    }
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	public ListAdapter getAdapter() {
		return super.getAdapter();
	}
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}
	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
	}
	@Override
	public boolean performItemClick(View view, int position, long id) {
		return super.performItemClick(view, position, id);
	}
	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}
	@Override
	public CharSequence getAccessibilityClassName() {
		return super.getAccessibilityClassName();
	}
}
