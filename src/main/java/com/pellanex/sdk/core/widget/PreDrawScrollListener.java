/*
 * One-shot pre-draw hook: on the next pre-draw pass it unregisters itself, runs the view's
 * scrollToBottomReal, and lets drawing proceed.
 */
package com.pellanex.sdk.core.widget;

import android.view.ViewTreeObserver;

class PreDrawScrollListener implements ViewTreeObserver.OnPreDrawListener{
    final SegmentTextView view;

    public PreDrawScrollListener(SegmentTextView view) {
        this.view = view;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        // 在绘制前执行滚动
        view.scrollToBottomReal();
        return true;
    }
}
