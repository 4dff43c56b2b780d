/*
 * Applies the same horizontal-versus-vertical touch test to an ExpandableListView. Travel since
 * ACTION_DOWN is summed per axis. While horizontal travel exceeds vertical, interception is
 * refused by returning false before ExpandableListView sees the move. ACTION_UP also maps the last
 * recorded point to a flat list position before the usual handling. Every other override,
 * including group expansion, selection, indicators, adapters and state saving, forwards its
 * arguments to ExpandableListView and returns its result unchanged.
 */
package es.telnedex.glopdroidcheff.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

/**
 * Touch state lives in four floats that are reset on each ACTION_DOWN. Events other than DOWN,
 * MOVE and UP, such as ACTION_CANCEL, leave them as they were until the next DOWN.
 */
public class MiExpandableListView extends ExpandableListView {
	// ExpandableListView que permite el paso de eventos a su padre en caso de scrollear en horizontal
	private float lastX;
    private float lastY;
    
    /**
     * Totals are cumulative for the whole gesture: a move that is mostly vertical can still be
     * refused if earlier horizontal travel keeps xDistance ahead.
     */
    private float xDistance;
    private float yDistance;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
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
            // Example: from a down at (50,50), moves to (70,55) and then (72,90) give totals x=20,
            // y=5, which is refused. They then give x=22, y=40, after which the move reaches
            // ExpandableListView.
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
        case MotionEvent.ACTION_UP:
        	{
				// lastX and lastY hold the last ACTION_MOVE point, or the down point if the finger
				// never moved, truncated to int for pointToPosition.
				pointToPosition((int)lastX, (int)lastY);
			}
        }
        // Reached for DOWN, for UP, and for any MOVE where horizontal travel does not exceed
        // vertical, ties included. So ExpandableListView's own interception still sees the start
        // and end of every gesture.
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
	public void setChildDivider(Drawable childDivider) {
		super.setChildDivider(childDivider);
	}
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}
	@Override
	public ListAdapter getAdapter() {
		return super.getAdapter();
	}
	/**
	 * Both setAdapter overloads are kept. Which one runs depends on the static type of the
	 * argument, and each forwards to its ExpandableListView counterpart.
	 */
	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
	}
	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
	}
	@Override
	public ExpandableListAdapter getExpandableListAdapter() {
		return super.getExpandableListAdapter();
	}
	@Override
	public boolean performItemClick(View view, int position, long id) {
		return super.performItemClick(view, position, id);
	}
	@Override
	public boolean expandGroup(int groupPos) {
		return super.expandGroup(groupPos);
	}
	@Override
	public boolean expandGroup(int groupPos, boolean animate) {
		return super.expandGroup(groupPos, animate);
	}
	@Override
	public boolean collapseGroup(int groupPos) {
		return super.collapseGroup(groupPos);
	}
	@Override
	public void setOnGroupCollapseListener(ExpandableListView.OnGroupCollapseListener onGroupCollapseListener) {
		super.setOnGroupCollapseListener(onGroupCollapseListener);
	}
	@Override
	public void setOnGroupExpandListener(ExpandableListView.OnGroupExpandListener onGroupExpandListener) {
		super.setOnGroupExpandListener(onGroupExpandListener);
	}
	@Override
	public void setOnGroupClickListener(ExpandableListView.OnGroupClickListener onGroupClickListener) {
		super.setOnGroupClickListener(onGroupClickListener);
	}
	@Override
	public void setOnChildClickListener(ExpandableListView.OnChildClickListener onChildClickListener) {
		super.setOnChildClickListener(onChildClickListener);
	}
	/**
	 * Packed positions here and in getSelectedPosition use ExpandableListView's long encoding of
	 * group and child, passed through as is.
	 */
	@Override
	public long getExpandableListPosition(int flatListPosition) {
		return super.getExpandableListPosition(flatListPosition);
	}
	@Override
	public int getFlatListPosition(long packedPosition) {
		return super.getFlatListPosition(packedPosition);
	}
	@Override
	public long getSelectedPosition() {
		return super.getSelectedPosition();
	}
	@Override
	public long getSelectedId() {		
		return super.getSelectedId();
	}
	@Override
	public void setSelectedGroup(int groupPosition) {
		super.setSelectedGroup(groupPosition);
	}
	@Override
	public boolean setSelectedChild(int groupPosition, int childPosition, boolean shouldExpandGroup) {
		return super.setSelectedChild(groupPosition, childPosition, shouldExpandGroup);
	}
	@Override
	public boolean isGroupExpanded(int groupPosition) {
		return super.isGroupExpanded(groupPosition);
	}
	@Override
	public void setChildIndicator(Drawable childIndicator) {
		super.setChildIndicator(childIndicator);
	}
	@Override
	public void setChildIndicatorBounds(int left, int right) {
		super.setChildIndicatorBounds(left, right);
	}
	@Override
	public void setChildIndicatorBoundsRelative(int start, int end) {
		super.setChildIndicatorBoundsRelative(start, end);
	}
	@Override
	public void setGroupIndicator(Drawable groupIndicator) {
		super.setGroupIndicator(groupIndicator);
	}
	@Override
	public void setIndicatorBounds(int left, int right) {
		super.setIndicatorBounds(left, right);
	}
	@Override
	public void setIndicatorBoundsRelative(int start, int end) {
		super.setIndicatorBoundsRelative(start, end);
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
    
	/**
	 * Constructors add nothing over ExpandableListView; the touch fields stay at zero until the
	 * first ACTION_DOWN.
	 */
	public MiExpandableListView(Context context) {
		super(context);
	}
	
	public MiExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MiExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
