/*
 * Checks SegmentTextView's transcript: committed text stays plain, while the pending segment after
 * it is coloured with the highlight colour taken from the view's attributes. Committing replaces
 * that segment. A second test applies the colour config to this view and to the SegmentTextView of
 * the other package, and expects both to use the first colour as their text colour.
 */
package com.pellanex.sdk.core.widget

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Xml
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SegmentTextViewTest {

    @Test
    fun transcriptHighlightsOnlyThePendingSegmentInTheStyledColour() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(res.R.attr.highlightColor, "#FF0000")
            .build()
        val view = SegmentTextView(RuntimeEnvironment.getApplication(), attrs)
        view.addFinalText("Hello ")
        // The pending text is appended after the committed text, so it spans characters 6 to 9 of
        // "Hello wor".
        view.updateTemporaryText("wor")

        val shown = view.text as Spanned
        assertEquals("Hello wor", shown.toString())
        val span = shown.getSpans(0, shown.length, ForegroundColorSpan::class.java).single()
        assertEquals(6, shown.getSpanStart(span))
        assertEquals(9, shown.getSpanEnd(span))
        assertEquals(Color.RED, span.foregroundColor)

        // Committing "world" replaces the pending "wor" instead of adding after it, and no colour
        // span remains.
        view.addFinalText("world")
        assertEquals("Hello world", view.text.toString())
        assertEquals(0, (view.text as Spanned).getSpans(0, 11, ForegroundColorSpan::class.java).size)
    }

    @Test
    fun colorConfigRecoloursCommittedTextInBothViews() {
        val context = RuntimeEnvironment.getApplication()
        val view = SegmentTextView(context)
        // Only the first argument is checked here; it becomes the current text colour.
        view.setColorConfig(Color.BLUE, Color.RED)
        assertEquals(Color.BLUE, view.currentTextColor)
        val twin = com.veltenia.joyaudio.doubao.a2dp.a2dpview.SegmentTextView(context)
        twin.setColorConfig(Color.BLUE, Color.RED)
        assertEquals(Color.BLUE, twin.currentTextColor)
    }
}
