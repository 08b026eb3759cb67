/*
 * Draws a WheelView picker as usual, then paints a filled band over it that spans the full width,
 * is one item tall and is centred vertically. The setter stores a new band color and invalidates
 * the view so the next frame shows it.
 */
package com.veltenia.joyaudio.doubao.a2dp.a2dpview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.contrarywind.view.WheelView;

public class HighlightWheelView extends WheelView {

    public int selectedItemBackgroundColor = Color.parseColor("#1FFFFFFF");

    public HighlightWheelView(Context context) {
        super(context);
    }

    public HighlightWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 获取选中项的位置
        getCurrentItem();

        // The band is centred on the view's midline. With a view height of 300 and an item height
        // of 60, top becomes 150 − 30 = 120 and bottom becomes 150 + 30 = 180. Bottom must be
        // computed before top is shifted up, or it would end up half an item too high.
        int selectedItemHeight = (int) getItemHeight();

        // 计算选中项的顶部和底部位置
        int selectedItemTop = getHeight() / 2;
        int selectedItemBottom = selectedItemTop + selectedItemHeight / 2;
        selectedItemTop -= (selectedItemHeight / 2);

        // 绘制选中项的背景
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(selectedItemBackgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // This runs after super.onDraw, so the band lies on top of the wheel's text rather than
        // under it.
        canvas.drawRect(0, selectedItemTop, this.getWidth(), selectedItemBottom, backgroundPaint);
    }

    // 设置选中项的背景颜色
    public void setSelectedItemBackgroundColor(int color) {
        selectedItemBackgroundColor = color;
        invalidate();
    }
}
