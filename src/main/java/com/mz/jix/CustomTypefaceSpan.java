/*
 * A span that switches the paint to its typeface both for drawing and for measuring; with a null
 * typeface the paint keeps its own.
 */
package com.mz.jix;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures its characters with its typeface (null: the paint's own).
 */
public class CustomTypefaceSpan extends MetricAffectingSpan
{
    private final Typeface _typeface;

    public CustomTypefaceSpan(Typeface typeface)
    {
        _typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint)
    {
        // Drawing makes the same change as measuring, so the laid-out widths match the drawn
        // glyphs.
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        if (_typeface != null) {
            paint.setTypeface(_typeface);
        }
    }
}
