/*
 * Checks HighlightWheelView's selection band. Entries come from a system string array through the
 * attributes, and a drag of two item heights upward selects item 2. Drawing on a recording Canvas
 * must end with a band in the set colour, centred on the view, that covers only the selected text.
 */
package com.veltenia.joyaudio.doubao.a2dp.a2dpview

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HighlightWheelViewTest {

    @Test
    fun bandInTheSetColourCoversTheSelectedItemOnly() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.entries, "@android:array/emailAddressTypes")
            .build()
        val view = HighlightWheelView(RuntimeEnvironment.getApplication(), attrs)
        view.layout(0, 0, 300, 600)
        view.setSelectedItemBackgroundColor(Color.BLUE)
        // The drag is measured in items: moving up by 2 * itemHeight from y 400 advances the
        // selection by two.
        val step = view.itemHeight
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150f, 400f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 150f, 400f - 2 * step, 0))
        assertEquals(2, view.currentItem)

        val drawn = mutableListOf<String>()
        val texts = mutableMapOf<String, Float>()
        // The Canvas subclass records its calls in order instead of drawing, so the last call and
        // the text positions can be checked.
        view.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                // Keyed by text, so the map holds one y for each distinct label.
                drawn.add("text"); texts[text] = y
            }
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                drawn.add("band $left $top $right $bottom ${paint.color}")
            }
        })

        // The band reaches half an item height on each side of 300, the centre of the 600-pixel
        // layout; itemHeight is truncated to Int before halving, so a height of 45 gives 22 and a
        // band from 278 to 322.
        val top = 300f - (step.toInt() / 2)
        val bottom = 300f + (step.toInt() / 2)
        // The band is the last thing drawn, after all the text.
        assertEquals("band 0.0 $top 300.0 $bottom ${Color.BLUE}", drawn.last())
        assertEquals(listOf("Other"), texts.filterValues { it in top..bottom }.keys.toList())
        // Four labels are drawn in all, and only "Other" lies inside the band.
        assertEquals(4, texts.size)
    }
}
