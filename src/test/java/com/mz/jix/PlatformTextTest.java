/*
 * Calls PlatformText's statics directly, through reflection where needed, to check measuring,
 * layout, texture generation and string shaping. call finds a method by name and argument count;
 * field reads private fields of the returned layout and texture objects. options and shadow build
 * the option records with fixed values and vary only the few arguments the tests change. The tests
 * compare measured sizes with rendered textures, check the TGA header written for an RGBA texture,
 * check wrapping, ellipsizing, spacing and shadow growth, and check that custom emoji get their
 * own typeface span.
 */
package com.mz.jix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ScaleXSpan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

// Called as the engine calls these statics through JNI, private ones included.
public class PlatformTextTest extends AppTest
{
    /**
     * An empty array for the per-range arguments, which texture leaves unused.
     */
    static final int[] kNone = {};

    static Object call(String name, Object... args) throws Exception
    {
        // Only the name and argument count are matched, so the first declared method that fits
        // both is the one invoked; primitive arguments are unboxed by invoke.
        for (Method method : PlatformText.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                // A null receiver works because every target is static.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object object, String name) throws Exception
    {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static PlatformText.TextOptions options(boolean multiColor, int ellipsize, int caseStyle, float letterSpacing, float strokeWidth)
    {
        // Only multiColor, ellipsize, caseStyle, letter spacing and stroke width vary; the font
        // name is empty, the size is 20, and every other argument is fixed for all tests.
        return new PlatformText.TextOptions("", multiColor, false, false, 20, 0, ellipsize, 0, caseStyle,
                1, 1, 1, 1, letterSpacing, strokeWidth, 0, 0, 0, 1);
    }

    static PlatformText.ShadowOptions shadow(boolean enabled)
    {
        // Only the enabled flag varies; the fixed offset and blur are what the growth check relies
        // on.
        return new PlatformText.ShadowOptions(enabled, 2, 8, 0, 0, 0, 1, 5);
    }

    static Object texture(String text, int width, PlatformText.TextOptions options, PlatformText.ShadowOptions shadow,
                          int[] colorStops) throws Exception
    {
        // Width 0 asks for a texture sized to the text; the last argument is a zero-filled array
        // as long as colorStops.
        return call("generateTextureToBuffer", text, width, 0, options, shadow, kNone, kNone, kNone, kNone,
                colorStops, new int[colorStops.length]);
    }

    @Test
    public void textIsMeasuredAndRenderedToTextures() throws Exception
    {
        start();
        clearEngine();
        // This box is for "Hello world" at size 20 in a font named Missing.
        PointF box = PlatformText.calculateTextBoxSize("Hello world", "Missing", 0, false, false, 20, 0, 0, 0, 0, 0);
        // fonts that the engine does not serve fall back to the system ones
        assertInOrder(engine(), "PlatformText.nativeIsContentAvailable", "PlatformText.nativeIsContentAvailable");
        assertTrue(box.x > 0 && box.y > 0);
        // getStringWidth returns a truncated int width that must agree with the box's x.
        assertEquals((int) box.x, call("getStringWidth", "Hello world", "", false, false, 20, false, 0f, 0, 0, 0f));

        // width 0 sizes an alpha-only texture to the text
        Object alpha = texture("Hello world", 0, options(false, 0, 0, 0, 0), shadow(false), kNone);
        int width = (Integer) field(alpha, "width");
        assertEquals((int) box.x, width);
        assertEquals(1, field(alpha, "lineCount"));
        // An alpha-only texture has one byte per pixel, so the byte count is width times height.
        assertEquals(width * (Integer) field(alpha, "height"), ((byte[]) field(alpha, "bytes")).length);

        // RGBA, clamped to the maximum texture size, then written as TGA
        Object rgba = texture("Hello world", 5000, options(true, 0, 0, 0, 0), shadow(true), kNone);
        int w = (Integer) field(rgba, "width"), h = (Integer) field(rgba, "height");
        // A request for 5000 px is clamped to the maximum that ShadowGLES10 reports, 2048.
        assertEquals(ShadowGLES10.kMaxTextureSize, w);
        byte[] bytes = (byte[]) field(rgba, "bytes");
        // RGBA uses four bytes per pixel.
        assertEquals(w * h * 4, bytes.length);
        ByteArrayOutputStream tga = new ByteArrayOutputStream();
        assertTrue(PlatformText.copyTextureToStream(bytes, w, h, tga));
        // In the 18-byte TGA header, type 2 is uncompressed true colour, width and height are
        // little-endian, 32 is bits per pixel, and descriptor 0x28 means top-left origin with 8
        // alpha bits.
        assertArrayEquals(new byte[] {0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) (w & 0xFF), (byte) (w >> 8),
                (byte) (h & 0xFF), (byte) (h >> 8), 32, 0x28}, Arrays.copyOf(tga.toByteArray(), 18));
        // The stream holds the header plus the pixel bytes and nothing else.
        assertEquals(18 + bytes.length, tga.size());

        // A stream that fails on its first write makes copyTextureToStream return false instead of
        // throwing.
        assertFalse(PlatformText.copyTextureToStream(bytes, w, h, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("full");
            }
        }));
    }

    @Test
    public void layoutRulesWrapCutEllipsizeSpaceAndGrow() throws Exception
    {
        start();
        // Three lines, matching the three newline-separated parts, and no characters are cut off.
        Object wrapped = PlatformText.getSuggestedBoxLayoutData("aaaa\nbbbb\ncccc", "", 5, false, false, 20, 0, 0, 0, 0, 0, shadow(false));
        assertEquals(3, field(wrapped, "lineCount"));
        assertEquals(0, field(wrapped, "numCharsCutOff"));
        PointF plain = (PointF) field(wrapped, "size");

        // shadow offset 2, 8 with blur 5 grows the box by 10 and 13
        PointF grown = (PointF) field(PlatformText.getSuggestedBoxLayoutData("aaaa\nbbbb\ncccc", "", 5, false, false, 20, 0, 0, 0, 0, 0, shadow(true)), "size");
        assertEquals(plain.x + 10, grown.x, 0.001);
        assertEquals(plain.y + 13, grown.y, 0.001);

        // ellipsized to one line
        PointF ellipsized = PlatformText.calculateTextBoxSize("aaaa\nbbbb\ncccc", "", 5, false, false, 20, 0, 0, 3, 0, 0);
        // The ellipsized box must be exactly as tall as the single line "aaaa".
        assertEquals(PlatformText.calculateTextBoxSize("aaaa", "", 5, false, false, 20, 0, 0, 0, 0, 0).y, ellipsized.y, 0.001);

        // letter spacing inserts a space between the characters
        assertTrue((Integer) call("getStringWidth", "abc", "", false, false, 20, false, 2f, 0, 0, 0f)
                > (Integer) call("getStringWidth", "abc", "", false, false, 20, false, 0f, 0, 0, 0f));

        // upper case, stroke, gradient
        assertEquals(1, field(texture("abc", 0, options(true, 0, 1, 0, 2), shadow(false), kNone), "lineCount"));
        assertEquals(1, field(texture("abc", 0, options(true, 0, 0, 0, 0), shadow(false), new int[] {0xFFFF0000, 0xFF0000FF}), "lineCount"));
    }

    @Test
    public void finalStringSpacesWholeCharactersAndCapitalizesAnyText() throws Exception
    {
        start();
        // The two chars in the middle are one supplementary character written as a surrogate pair,
        // so spacing has to treat them as one character.
        SpannableStringBuilder spaced = (SpannableStringBuilder) call("getAttributedFinalString",
                "a\uDB80\uDC00b", 20, 2f, 0, 0, 0, new TextPaint());
        // No-break spaces go between whole characters, never between the two halves of the pair.
        assertEquals("a\u00A0\uDB80\uDC00\u00A0b", spaced.toString());
        ScaleXSpan[] spaces = spaced.getSpans(0, spaced.length(), ScaleXSpan.class);
        // Each inserted space carries a ScaleXSpan; summing the two starts, 1 + 4 = 5, holds
        // whichever span is returned first.
        assertEquals(2, spaces.length);
        // at 1 and 4
        assertEquals(5, spaced.getSpanStart(spaces[0]) + spaced.getSpanStart(spaces[1]));
        CustomTypefaceSpan[] emoji = spaced.getSpans(0, spaced.length(), CustomTypefaceSpan.class);
        assertEquals(1, emoji.length);
        // The emoji span starts at 2, after a and the first inserted space.
        assertEquals(2, spaced.getSpanStart(emoji[0]));

        // Case style 3 turns "abc" into "Abc", and an empty string comes back empty without error.
        assertEquals("Abc", call("getAttributedFinalString", "abc", 20, 0f, 0, 0, 3, new TextPaint()).toString());
        assertEquals("", call("getAttributedFinalString", "", 20, 0f, 0, 0, 3, new TextPaint()).toString());
    }

    @Test
    public void customEmojiGetsItsOwnTypeface()
    {
        start();
        SpannableStringBuilder text = new SpannableStringBuilder("a\uDB80\uDC00b");
        PlatformText.fixCustomEmojiFont(text);
        CustomTypefaceSpan[] spans = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        // The span covers both chars of the pair, from 1 up to 3.
        assertEquals(3, text.getSpanEnd(spans[0]));

        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.SERIF);
        spans[0].updateMeasureState(paint);
        // Measuring with the span built by fixCustomEmojiFont leaves the paint's SERIF in place,
        // while a span built with MONOSPACE sets that typeface when drawing.
        assertSame(Typeface.SERIF, paint.getTypeface());
        new CustomTypefaceSpan(Typeface.MONOSPACE).updateDrawState(paint);
        assertSame(Typeface.MONOSPACE, paint.getTypeface());
    }
}
