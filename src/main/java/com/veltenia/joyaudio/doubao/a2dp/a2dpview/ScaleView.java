/*
 * An image view that reports drag offsets. It records where a touch went down and, on each move,
 * hands the offset from that point and the raw event to the registered listener. It claims every
 * touch sequence and asks its parent not to intercept, so an enclosing scrolling container cannot
 * take the gesture.
 */
package com.veltenia.joyaudio.doubao.a2dp.a2dpview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.annotation.Nullable;

public class ScaleView extends AppCompatImageView {
    public OnScaledListener listener;
    public float downX, downY;

    public ScaleView(Context context) {
        super(context);
    }

    public ScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) return super.onTouchEvent(event);
        // This is requested on every event, not only on down, so the parent cannot start
        // intercepting partway through a drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        float dx, dy;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    // Offsets are measured from the down point, not from the previous move. A down
                    // at (100, 50) followed by moves to (110, 50) and (130, 40) reports (10, 0)
                    // and then (30, -10).
                    dx = event.getX() - downX;
                    dy = event.getY() - downY;
                    listener.onScaled(dx, dy, event);
                }
                break;
        }
        // Returning true for every action, including up and cancel, keeps this view the target of
        // the whole gesture even when no listener is set.
        return true;
    }

    public void setOnScaledListener(OnScaledListener listener) {
        this.listener = listener;
    }

    public interface OnScaledListener {
        void onScaled(float dx, float dy, MotionEvent event);
    }
}
