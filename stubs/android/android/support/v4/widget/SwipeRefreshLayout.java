// Stand-in for the Android support library's android.support.v4.widget.SwipeRefreshLayout
// (com.android.support:support-core-ui), which no registry we reach serves. A FrameLayout around
// one scrolling child: a vertical drag down by more than 64dp, started while the child cannot
// scroll up, sets it refreshing and calls its listener once when the finger is lifted. While
// refreshing it draws a ring in the first colour of its colour scheme at the top.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pull-down-to-refresh container.
 */
public class SwipeRefreshLayout extends FrameLayout {

    /**
     * Called when a pull-down asks for a refresh.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int INVALID_POINTER = -1;
    private static final float TRIGGER_DISTANCE_DP = 64f;
    private static final float INDICATOR_RADIUS_DP = 12f;
    private static final float INDICATOR_MARGIN_DP = 16f;
    private static final float INDICATOR_STROKE_DP = 3f;

    private OnRefreshListener mListener;
    private boolean mRefreshing = false;
    private int[] mColorSchemeColors = {Color.BLACK};

    private final int mTouchSlop;
    private final float mTriggerDistance;
    private final float mDensity;
    private final Paint mIndicatorPaint;

    private int mActivePointerId = INVALID_POINTER;
    private float mInitialDownY;
    private boolean mIsBeingDragged = false;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.mDensity = context.getResources().getDisplayMetrics().density;
        this.mTriggerDistance = TRIGGER_DISTANCE_DP * this.mDensity;
        this.mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.mIndicatorPaint.setStyle(Paint.Style.STROKE);
        this.mIndicatorPaint.setStrokeWidth(INDICATOR_STROKE_DP * this.mDensity);
    }

    //----------------------------------------------------------------------------------------------
    // Public members
    //----------------------------------------------------------------------------------------------

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.mListener = listener;
    }

    /**
     * Shows or hides the refresh indicator; does not call the listener.
     */
    public void setRefreshing(boolean refreshing) {
        if (this.mRefreshing != refreshing) {
            this.mRefreshing = refreshing;
            this.invalidate();
        }
    }

    public boolean isRefreshing() {
        return this.mRefreshing;
    }

    /**
     * Colours of the refresh indicator; the first one is drawn.
     */
    public void setColorSchemeColors(int... colors) {
        if (colors != null && colors.length > 0) {
            this.mColorSchemeColors = colors.clone();
            this.invalidate();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Touch handling
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A new gesture forgets whatever was left of the last one.
            this.stopTracking();
        }
        if (!this.isEnabled() || this.mRefreshing || this.canChildScrollUp()) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.startTracking(ev);
                break;

            case MotionEvent.ACTION_MOVE: {
                float y = this.trackedY(ev);
                if (!Float.isNaN(y) && y - this.mInitialDownY > this.mTouchSlop) {
                    this.mIsBeingDragged = true;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP:
                this.onSecondaryPointerUp(ev);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.stopTracking();
                break;
        }
        return this.mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!this.isEnabled() || this.mRefreshing) {
            this.stopTracking();
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (this.canChildScrollUp()) {
                    return false;
                }
                this.startTracking(ev);
                return true;

            case MotionEvent.ACTION_MOVE: {
                float y = this.trackedY(ev);
                if (Float.isNaN(y)) {
                    return false;
                }
                if (!this.mIsBeingDragged && y - this.mInitialDownY > this.mTouchSlop) {
                    this.mIsBeingDragged = true;
                }
                return true;
            }

            case MotionEvent.ACTION_POINTER_UP:
                this.onSecondaryPointerUp(ev);
                return true;

            case MotionEvent.ACTION_UP: {
                float y = this.trackedY(ev);
                // This compares raw finger travel with 64dp. The support library first halves the
                // travel (its drag rate is 0.5), so there the finger must move about twice as far.
                boolean pulledFarEnough = this.mIsBeingDragged
                        && !Float.isNaN(y)
                        && y - this.mInitialDownY > this.mTriggerDistance;
                this.stopTracking();
                if (pulledFarEnough) {
                    this.setRefreshing(true);
                    if (this.mListener != null) {
                        // This is called as soon as the finger lifts. The support library calls it
                        // only after its spinner has animated into place.
                        this.mListener.onRefresh();
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_CANCEL:
                this.stopTracking();
                return false;
        }
        return true;
    }

    /**
     * True when the content child can still scroll towards its top.
     */
    private boolean canChildScrollUp() {
        View child = this.getChildCount() > 0 ? this.getChildAt(0) : null;
        return child != null && child.canScrollVertically(-1);
    }

    private void startTracking(MotionEvent ev) {
        this.mActivePointerId = ev.getPointerId(0);
        this.mInitialDownY = ev.getY(0);
        this.mIsBeingDragged = false;
    }

    private void stopTracking() {
        this.mActivePointerId = INVALID_POINTER;
        this.mIsBeingDragged = false;
    }

    /**
     * Y of the tracked pointer in this event, or NaN when it is not tracked or not present.
     */
    private float trackedY(MotionEvent ev) {
        if (this.mActivePointerId == INVALID_POINTER) {
            return Float.NaN;
        }
        int index = ev.findPointerIndex(this.mActivePointerId);
        return index < 0 ? Float.NaN : ev.getY(index);
    }

    /**
     * When the tracked pointer is lifted while others stay down, another one is tracked from
     * where it is, keeping the distance pulled so far.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        int index = ev.getActionIndex();
        if (ev.getPointerId(index) == this.mActivePointerId) {
            float pulled = ev.getY(index) - this.mInitialDownY;
            int newIndex = index == 0 ? 1 : 0;
            this.mActivePointerId = ev.getPointerId(newIndex);
            this.mInitialDownY = ev.getY(newIndex) - pulled;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Drawing
    //----------------------------------------------------------------------------------------------

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.mRefreshing) {
            float radius = INDICATOR_RADIUS_DP * this.mDensity;
            float centerY = INDICATOR_MARGIN_DP * this.mDensity + radius;
            // Only the first colour is drawn, as a still ring. The support library cycles through
            // all the colours in an animated spinner.
            this.mIndicatorPaint.setColor(this.mColorSchemeColors[0]);
            canvas.drawCircle(this.getWidth() / 2f, centerY, radius, this.mIndicatorPaint);
        }
    }

}
