/*
 * Shows a running transcript made of committed text plus one in-progress segment. finalText
 * accumulates committed pieces, tempText holds the latest provisional piece drawn in
 * highlightColor, and updateDisplay rebuilds the shown text from both. After each rebuild or size
 * change, a debounced smooth scroll keeps the last line in view. Text set through XML is moved
 * into finalText at construction, and a global layout listener runs the first rebuild once layout
 * exists.
 */
package com.veltenia.joyaudio.doubao.a2dp.a2dpview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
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

    public static final int DEFAULT_NORMAL_COLOR = Color.parseColor("#CCCCCC");
    public static final int DEFAULT_HIGHLIGHT_COLOR = Color.parseColor("#FF4081");

    public int contentHeight = 0;
    public int contentWidth = 0;
    /**
     * finalText grows only through addFinalText and is emptied only by clearAll. tempText, by
     * contrast, is replaced as a whole on each updateTemporaryText call.
     */
    public final SpannableStringBuilder finalText = new SpannableStringBuilder();
    public CharSequence tempText = "";
    public int normalColor;
    public int highlightColor;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable scrollRunnable;

    /**
     * Stays true until the first global layout pass, which calls updateDisplay once and then
     * clears the flag.
     */
    public boolean pendingUpdate = true;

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
        if (initialText != null && initialText.length() > 0) {
            finalText.append(initialText);
            // The visible text is blanked here and reappears, rebuilt from finalText, on the first
            // layout pass.
            super.setText("");
        }

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pendingUpdate) {
                    updateDisplay();
                    pendingUpdate = false;
                }

                int currentHeight = getHeight();
                int currentWidth = getWidth();
                // Global layout fires on many passes, so a scroll is requested only when the size
                // actually changes. For example, growing from 200 to 260 px tall triggers
                // scrollToBottom once.
                if (contentHeight != currentHeight || contentWidth != currentWidth) {
                    contentHeight = currentHeight;
                    contentWidth = currentWidth;
                    scrollToBottom();
                }
            }
        });
    }

    public void addFinalText(CharSequence text) {
        // Committing text discards the pending provisional piece, so callers are expected to pass
        // the final form of that segment here.
        tempText = "";
        finalText.append(text);
        updateDisplay();
    }

    public final void applyScrollAnimation(int x, ValueAnimator animation) {
        int y = (int) animation.getAnimatedValue();
        scrollTo(x, y);
    }

    public final void autoScroll() {
        // Posting defers the call until after the current layout, so line positions reflect the
        // latest text.
        post(() -> scrollToLastLine());
    }

    public void clearAll() {
        finalText.clear();
        tempText = "";
        setText("");
        smoothScrollTo(0, 0);
    }

    public final void initColors(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SegmentTextView);
        // Styleable index 1 supplies the normal color and index 0 supplies the highlight color.
        // Each falls back to its default constant when unset.
        normalColor = ta.getColor(R.styleable.SegmentTextView_normalColor, DEFAULT_NORMAL_COLOR);
        highlightColor = ta.getColor(R.styleable.SegmentTextView_highlightColor, DEFAULT_HIGHLIGHT_COLOR);
        ta.recycle();
    }

    public final void initViewStyle() {
        setTextColor(normalColor);
        setLineSpacing(6f, 1.2f);
    }

    public final void scrollToLastLine() {
        Layout layout = getLayout();
        // getLineTop(lineCount) gives the bottom edge of the last line. Subtracting the view
        // height yields the offset that aligns that line with the bottom edge; when the text fits,
        // no scroll happens.
        int lastLineBottom = layout.getLineTop(getLineCount());
        int visibleHeight = getHeight();
        int scrollY = lastLineBottom - visibleHeight;
        if (scrollY > 0) scrollTo(0, scrollY + getPaddingBottom());
    }

    private void smoothScrollTo(int x, int y) {
        // Animates from the current scroll offset to y over 300 ms. Each frame goes through
        // applyScrollAnimation, which calls scrollTo with the animated int.
        ValueAnimator animator = ValueAnimator.ofInt(getScrollY(), y);
        animator.addUpdateListener(animation -> applyScrollAnimation(x, animation));
        animator.setDuration(300)
                .start();
    }

    public final void smoothScrollToBottomIfNeeded() {
        // The layout is read below, so this returns early before attachment, before the first
        // layout, or when there are no lines.
        if (!isAttachedToWindow() || getLayout() == null || getLineCount() == 0) return;

        // Suppose the text is 500 px tall with 10 px padding top and bottom, and the view is 300
        // px tall, giving a visible height of 280. The target is then 220. A scroll offset of 216
        // is within 5 px of the target and is left alone, while 214 animates down.
        int lastLineBottom = getLayout().getLineTop(getLineCount());
        int visibleHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        if (lastLineBottom > visibleHeight) {
            int target = lastLineBottom - visibleHeight;
            if (getScrollY() < target - 5) {
                smoothScrollTo(0, target);
            }
        }
    }

    /**
     * 强制滚动到底部
     */
    public void scrollToBottom() {
        if (!isAttachedToWindow()) return;

        // Cancelling the pending run coalesces a burst of updates into a single scroll, 50 ms
        // after the last one.
        handler.removeCallbacks(scrollRunnable);
        scrollRunnable = this::smoothScrollToBottomIfNeeded;
        handler.postDelayed(scrollRunnable, 50);
    }

    public void setColorConfig(@ColorInt int normal, @ColorInt int highlight) {
        normalColor = normal;
        highlightColor = highlight;
        setTextColor(normalColor);
        updateDisplay();
    }

    @Override
    public void setHighlightColor(int color) {
        // This only stores the color; it takes effect at the next updateDisplay.
        highlightColor = color;
    }

    public void setNormalColor(int color) {
        normalColor = color;
        setTextColor(normalColor);
    }

    public final void updateDisplay() {
        SpannableStringBuilder combined = new SpannableStringBuilder()
                .append(finalText)
                .append(tempText);

        // The span covers exactly the provisional range. With finalText at 10 chars and tempText
        // at 4, the span runs from 10 to 14 and, being exclusive at both ends, does not stretch
        // over later appends.
        if (tempText.length() > 0) {
            int start = finalText.length();
            int end = start + tempText.length();
            combined.setSpan(
                    new ForegroundColorSpan(highlightColor),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        setText(combined);
        scrollToBottom();
    }

    public void updateTemporaryText(CharSequence text) {
        tempText = text;
        updateDisplay();
    }
}
