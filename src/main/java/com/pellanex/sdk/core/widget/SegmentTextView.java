/*
 * Shows committed text in the normal color followed by one pending segment in the highlight color,
 * and keeps the view scrolled to its last line as content grows. Callers feed text through
 * updateTemporaryText, addFinalText and clearAll; each change rebuilds the spanned text in
 * updateDisplay, which then queues a one-shot pre-draw listener that runs scrollToBottomReal once
 * the new layout exists. A global layout listener renders the first time layout happens and calls
 * the 50 ms debounced scrollToBottom whenever the view's size changes. Both scroll paths end in
 * smoothScrollTo, which keeps one scroll animator and cancels the running one before starting
 * another.
 */
package com.pellanex.sdk.core.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import res.R;

public class SegmentTextView extends AppCompatTextView {

    /**
     * Used when the XML attributes are absent.
     */
    private static final int DEFAULT_NORMAL_COLOR = Color.parseColor("#CCCCCC");
    private static final int DEFAULT_HIGHLIGHT_COLOR = Color.parseColor("#FF4081");

    private int mNormalColor;
    private int mHighlightColor;
    /**
     * Size from the last layout pass; starting at 0 makes the first real layout count as a size
     * change.
     */
    private int mLastHeight = 0;
    private int mLastWidth = 0;

    /**
     * Committed text, only appended to and only emptied by clearAll.
     */
    private final SpannableStringBuilder mFinalText = new SpannableStringBuilder();
    /**
     * Pending segment, replaced whole on each update and reset to empty when text is committed or
     * cleared.
     */
    private CharSequence mTempText = "";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so the next scrollToBottom call can drop it while it is still waiting to run.
     */
    private Runnable mScrollRunnable;
    /**
     * Kept so a new scroll can cancel an animation that is still running.
     */
    private ValueAnimator mScrollAnimator;
    private boolean mIsFirstCreate = true;

    public SegmentTextView(Context context) {
        this(context, null);
    }

    public SegmentTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors(context, attrs);
        initViewStyle();
        CharSequence initialText = getText();
        // Text set in XML is moved into the committed buffer and the view emptied, so the first
        // layout shows it through updateDisplay.
        if (initialText != null && initialText.length() > 0) {
            mFinalText.append(initialText);
            super.setText("");
        }
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mIsFirstCreate) {
                    updateDisplay();
                    mIsFirstCreate = false;
                }
                // Only a size change triggers a scroll; for example, the height shrinking from 800
                // to 500 differs from the stored value, so both sizes are saved and a scroll is
                // scheduled.
                if (mLastHeight != getHeight() || mLastWidth != getWidth()) {
                    mLastHeight = getHeight();
                    mLastWidth = getWidth();
                    scrollToBottom();
                }
            }
        });
    }

    /**
     * Jumps without animation: offset is the bottom of the last line minus the view height; for a
     * bottom of 1200 and a height of 800 it scrolls to 400 plus the bottom padding.
     */
    private void autoScroll() {
        post(() -> {
                    int offset = getLayout().getLineTop(getLineCount()) -
                            getHeight();
                    // 有新的偏移量才滚动视图
                    if (offset > 0) {
                        scrollTo(0, offset + getPaddingBottom());
                    }}
                );
    }

    private void initColors(Context context, AttributeSet attrs) {
        // Colors come from the SegmentTextView styleable attributes; recycle must follow the
        // reads.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentTextView);
        mNormalColor = a.getColor(R.styleable.SegmentTextView_normalColor, DEFAULT_NORMAL_COLOR);
        mHighlightColor = a.getColor(R.styleable.SegmentTextView_highlightColor, DEFAULT_HIGHLIGHT_COLOR);
        a.recycle();
    }

    private void initViewStyle() {
        setTextColor(mNormalColor);
        // Adds 6 pixels to each line and multiplies line height by 1.2.
        setLineSpacing(6f, 1.2f);
    }

    /**
     * Called by the pre-draw listener after a text change. Example: layout height 1000 with
     * padding 10 top and 10 bottom in a view 600 high gives 580 visible, so it animates to 420.
     */
    final void scrollToBottomReal() {
        if (!isAttachedToWindow()) return;
        if (getLayout() == null || getLineCount() == 0) return;

        // 计算总内容高度
        int totalHeight = getLayout().getHeight();

        // 获取可见区域高度
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // 只有内容超出可见区域时才滚动
        if (totalHeight > viewHeight) {
            smoothScrollTo(0, totalHeight - viewHeight);
        }
    }

    private void smoothScrollTo(int x, int y) {
        // Cancelling first stops two animators from writing scrollY at once.
        if (mScrollAnimator != null && mScrollAnimator.isRunning()) {
            mScrollAnimator.cancel();
        }
        // Each animation frame calls scrollTo with the interpolated value, moving from the current
        // scroll position to y over 300 ms.
        mScrollAnimator = ValueAnimator.ofInt(getScrollY(), y);
        mScrollAnimator.addUpdateListener(animation -> scrollTo(x, (Integer) animation.getAnimatedValue()));
        mScrollAnimator.setDuration(300); // 动画时长300ms
        mScrollAnimator.start();
    }

    private void updateDisplay() {
        // 使用SpannableStringBuilder构建最终显示内容
        SpannableStringBuilder displayText = new SpannableStringBuilder()
                .append(mFinalText)
                .append(mTempText);

        // 为临时文本添加高亮色
        if (mTempText.length() > 0) {
            // The span covers only the pending part; committed "Hello " (6 chars) plus pending
            // "wor" (3 chars) colors the range 6 to 9.
            int start = mFinalText.length();
            int end = start + mTempText.length();
            displayText.setSpan(new ForegroundColorSpan(mHighlightColor), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Setting the text triggers a new layout, so the scroll is deferred until that layout is
        // ready.
        setText(displayText);
        // The listener removes itself after one pre-draw, so each call scrolls once.
        // 在下一次绘制前执行一次滚动
        post(() -> getViewTreeObserver().addOnPreDrawListener(new PreDrawScrollListener(this)));
    }

    /**
     * Replaces, not appends: the previous pending segment is discarded.
     */
    public void updateTemporaryText(CharSequence text) {
        mTempText = text;
        updateDisplay();
    }

    /**
     * Commits a segment: the pending text is dropped and the given text is appended to the
     * committed buffer.
     */
    public void addFinalText(CharSequence text) {
        mTempText = "";
        mFinalText.append(text);
        updateDisplay();
    }

    /**
     * Resets the text directly and animates back to the top; no pre-draw scroll is queued.
     */
    public void clearAll() {
        mFinalText.clear();
        mTempText = "";
        setText("");
        smoothScrollTo(0, 0);
    }

    /**
     * Debounced: each call removes the runnable from the previous call if it is still waiting and
     * schedules a new one 50 ms later on the main looper, so a burst of calls yields one scroll.
     * Nothing is scheduled while the view is detached.
     */
    public void scrollToBottom() {
        if (!isAttachedToWindow()) return;
        mHandler.removeCallbacks(mScrollRunnable);
        SegmentTextView segmentTextView = this;
        mScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (!segmentTextView.isAttachedToWindow()) return;
                if (segmentTextView.getLayout() == null || segmentTextView.getLineCount() == 0) return;

                // 文本底部位置
                int lastLineTop = segmentTextView.getLayout().getLineTop(segmentTextView.getLineCount());

                // 总高度 = 文本底部
                int totalHeight = lastLineTop;

                // 可见区域高度 = 控件高度 - 内边距
                int viewHeight = segmentTextView.getHeight() - getPaddingTop() - getPaddingBottom();

                // 只有内容超出时才滚动
                if (totalHeight > viewHeight) {
                    int currentScrollY = segmentTextView.getScrollY();
                    int targetScrollY = totalHeight - viewHeight;

                    // 避免小范围频繁滚动
                    if (currentScrollY < targetScrollY - 5) {  // 容差5px
                        smoothScrollTo(0, targetScrollY);
                    }
                }
            }
        };
        mHandler.postDelayed(mScrollRunnable, 50);
    }


    // Public methods to update configurations directly
    public void setColorConfig(@ColorInt int normalColor, @ColorInt int highlightColor) {
        // The committed text takes the new normal color as the view's text color, and the
        // re-render applies the new highlight color to the pending segment's span.
        this.mNormalColor = normalColor;
        this.mHighlightColor = highlightColor;
        setTextColor(normalColor);
        updateDisplay();// Re-render to apply new colors
    }

    /**
     * Stores the pending-segment color without calling super or re-rendering, so it shows at the
     * next updateDisplay.
     */
    @Override
    public void setHighlightColor(int color) {
        mHighlightColor = color;
    }

    /**
     * Applied at once, because unspanned text uses the view's text color.
     */
    public void setNormalColor(int color) {
        mNormalColor = color;
        setTextColor(color);
    }
}
