// Replacement for MaterialRangeBar (not served): two pins on ticks 0 to 15 that the user drags.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    /**
     * The ticks are fixed at 0 to 15 in steps of 1 in this stub, unlike MaterialRangeBar, where
     * tick start, end and interval are set by XML attributes or setters.
     */
    private static final int TICK_START = 0;
    private static final int TICK_INTERVAL = 1;
    private static final int TICK_COUNT = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private int leftIndex = 0;
    private int rightIndex = TICK_COUNT - 1;
    private boolean draggingLeft;
    private OnRangeBarChangeListener listener;
    private OnRangeBarTextListener pinTextListener;

    /**
     * XML attributes such as colours and tick settings are not read in this stub, unlike
     * MaterialRangeBar.
     */
    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setPinTextListener(OnRangeBarTextListener pinTextListener) {
        this.pinTextListener = pinTextListener;
        invalidate();
    }

    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        int left = Math.round((leftPinValue - TICK_START) / TICK_INTERVAL);
        int right = Math.round((rightPinValue - TICK_START) / TICK_INTERVAL);
        // Out-of-range values are silently ignored here, unlike MaterialRangeBar, which throws
        // IllegalArgumentException.
        if (left < 0 || right >= TICK_COUNT || left > right) {
            return;
        }
        leftIndex = left;
        rightIndex = right;
        invalidate();
        notifyRangeChange();
    }

    private String getPinValue(int index) {
        if (pinTextListener != null) {
            return pinTextListener.getPinValue(this, index);
        }
        return String.valueOf(TICK_START + index * TICK_INTERVAL);
    }

    private void notifyRangeChange() {
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex, getPinValue(leftIndex), getPinValue(rightIndex));
        }
    }

    private float barStart() {
        return getPaddingLeft() + 16 * density;
    }

    private float tickSpacing() {
        return (getWidth() - getPaddingRight() - 16 * density - barStart()) / (TICK_COUNT - 1);
    }

    private void movePin(int index) {
        int left = draggingLeft ? Math.min(index, rightIndex) : leftIndex;
        int right = draggingLeft ? rightIndex : Math.max(index, leftIndex);
        if (left != leftIndex || right != rightIndex) {
            leftIndex = left;
            rightIndex = right;
            invalidate();
            notifyRangeChange();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (56 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() * 0.65f;
        float leftX = barStart() + leftIndex * tickSpacing();
        float rightX = barStart() + rightIndex * tickSpacing();
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(barStart(), y, barStart() + (TICK_COUNT - 1) * tickSpacing(), y, paint);
        paint.setColor(Color.parseColor("#3F51B5"));
        paint.setStrokeWidth(4 * density);
        canvas.drawLine(leftX, y, rightX, y, paint);
        canvas.drawCircle(leftX, y, 8 * density, paint);
        canvas.drawCircle(rightX, y, 8 * density, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(getPinValue(leftIndex), leftX, y - 14 * density, paint);
        canvas.drawText(getPinValue(rightIndex), rightX, y - 14 * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = Math.round((event.getX() - barStart()) / tickSpacing());
        index = Math.max(0, Math.min(TICK_COUNT - 1, index));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                draggingLeft = Math.abs(index - leftIndex) < Math.abs(index - rightIndex)
                        || (index <= leftIndex && leftIndex == rightIndex);
                if (listener != null) {
                    listener.onTouchStarted(this);
                }
                movePin(index);
                break;
            case MotionEvent.ACTION_MOVE:
                movePin(index);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onTouchEnded(this);
                }
                break;
        }
        return true;
    }

    public interface OnRangeBarChangeListener {

        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);

        void onTouchStarted(RangeBar rangeBar);

        void onTouchEnded(RangeBar rangeBar);
    }

    public interface OnRangeBarTextListener {

        String getPinValue(RangeBar rangeBar, int tickIndex);
    }
}
