package com.mz.jix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.util.Log;

import androidx.annotation.UiThread;

import com.mz.jix.report.CrashReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;

class PlatformText {
    private static final String kCrashKeyPlatformText = "PlatformText";

    private static final int kPaintFlags = Paint.ANTI_ALIAS_FLAG;

    /**
     * Base name only; it resolves to a .ttf or .otf file.
     */
    private static final String kCustomEmojiFont = "customemoji-regular";
    private static final String kDroidSansPath = "/system/fonts/DroidSans.ttf";
    private static final String kDroidSansBoldPath = "/system/fonts/DroidSans-Bold.ttf";

    /**
     * -1 means the GL limit has not been queried yet.
     */
    private static int maxTextureSize = -1;

    /**
     * Applies the custom emoji typeface to every character of the builder that lies in the
     * Supplementary Private Use Area-A (a surrogate pair, so each span covers two chars).
     *
     * @param displayTextBuilder - existing text to patch
     */
    static void fixCustomEmojiFont(SpannableStringBuilder displayTextBuilder) {
        // The bound stops one char early because a surrogate pair needs two chars. codePointAt on
        // a high surrogate returns the whole supplementary code point, so the span covers [i,
        // i+2).
        for (int i = 0; i < displayTextBuilder.length()-1; i++) {
            int codePoint = Character.codePointAt(displayTextBuilder, i);
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            if (block == Character.UnicodeBlock.SUPPLEMENTARY_PRIVATE_USE_AREA_A) {
                displayTextBuilder.setSpan(
                    new CustomTypefaceSpan(LazyFontInitialization.getCustomEmojiFont()),
                    i, i+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                // skip the low surrogate of the pair
                i++;
            }
        }
    }

    private static void applyTextAttributes(SpannableStringBuilder builder, int[] textAttributeTypes,
                                            int[] textAttributeStarts, int[] textAttributeLength, int[] textAttributeColorsOrSizes) {
        // The four arrays are indexed in parallel and must be at least as long as
        // textAttributeTypes. Starts and lengths index the final string, after case change,
        // ellipsizing and letter spacing. A range outside the builder makes setSpan throw. Unknown
        // types are ignored.
        for (int attributeIndex = 0; attributeIndex < textAttributeTypes.length; attributeIndex++) {
            switch (textAttributeTypes[attributeIndex]) {
                case TextAttributeType.TEXTATTR_BACKGROUND_COLOR:
                    builder.setSpan(new BackgroundColorSpan(textAttributeColorsOrSizes[attributeIndex]), textAttributeStarts[attributeIndex], textAttributeStarts[attributeIndex] + textAttributeLength[attributeIndex], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case TextAttributeType.TEXTATTR_COLOR:
                    builder.setSpan(new ForegroundColorSpan(textAttributeColorsOrSizes[attributeIndex]), textAttributeStarts[attributeIndex], textAttributeStarts[attributeIndex] + textAttributeLength[attributeIndex], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
    }

    private static class CaseStyle {
        static final int CASE_NONE = 0;
        static final int CASE_UPPERCASE = 1;
        static final int CASE_LOWERCASE = 2;
        static final int CASE_CAPITALIZE = 3;
    }

    private static class TextAttributeType {
        static final int TEXTATTR_BACKGROUND_COLOR = 0;
        static final int TEXTATTR_COLOR = 1;
    }

    private static class EllipsizeMode {
        static final int ELLIPSIZE_NONE = 0;
        static final int ELLIPSIZE_START = 1;
        static final int ELLIPSIZE_MIDDLE = 2;
        static final int ELLIPSIZE_END = 3;
    }

    /**
     * Constants used to emulate iOS-style letter spacing: spaces are inserted between characters
     * and squeezed horizontally. The scale factor falls linearly with the font size and is fixed
     * for large fonts.
     */
    // angled line offsets
    private static final float LETTER_SPACING_ANDR_TO_IOS_SLOPE = -0.002857143f;
    /**
     * Scale factor = SLOPE * textSize + INTERCEPT, a line through (22, 0.18) and (64, 0.06). For
     * example, 22 * -0.002857143 + 0.24285716 = 0.18, and 64 gives 0.06.
     */
    private static final float LETTER_SPACING_ANDR_TO_IOS_INTERCEPT = 0.24285716f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_SMALL_FONT_SIZE = 22.0f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_LARGE_FONT_SIZE = 64.0f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_SMALL_SCALE_FACTOR = 0.18f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_LARGE_SCALE_FACTOR = 0.06f;

    // letter spacing at or below this value is treated as no extra spacing
    private static final float LETTER_SPACING_THRESHOLD = 0.001f;

    /**
     * Increases the space between characters by inserting a non-breaking space after every
     * character but the last and scaling those spaces horizontally according to the letter
     * spacing and the font size.
     */
    private static SpannableStringBuilder addSpacing(String strToModify, float letterSpacing, TextPaint textPaint, int textSize){

        // Spacing at or below 0.001 returns the text unchanged, with no spaces inserted.
        if (letterSpacing <= LETTER_SPACING_THRESHOLD) {
            // no additional space is explicitly requested, don't apply
            return new SpannableStringBuilder(strToModify);
        }

        // coefficient to scale by!
        float actualScaleFactor = LETTER_SPACING_ANDR_TO_IOS_SLOPE * textSize + LETTER_SPACING_ANDR_TO_IOS_INTERCEPT;
        // Sizes above 64 use the fixed 0.06 factor instead of the line.
        if (textSize > LETTER_SPACING_ANDR_TO_IOS_LARGE_FONT_SIZE) {
            actualScaleFactor = LETTER_SPACING_ANDR_TO_IOS_LARGE_SCALE_FACTOR;
        }
        if (actualScaleFactor < 0) {
            // negative scale, don't apply
            return new SpannableStringBuilder(strToModify);
        }

        // we now want to construct a new string with a space
        // between each character
        StringBuilder stringBuilder = new StringBuilder();

        // build the padded string for spans to work on
        for (int i = 0, ln = strToModify.length(); i < ln; i++) {
            // add the character at index, both chars of a surrogate pair
            int codePoint = strToModify.codePointAt(i);
            stringBuilder.appendCodePoint(codePoint);
            i += Character.charCount(codePoint) - 1;

            // add a space if it's not the final character
            if (i + 1 < ln) {
                // The non-breaking space keeps the layout from wrapping lines at the inserted
                // gaps. A string of n characters gets n - 1 spaces, for example "abc" becomes "a b
                // c" with 5 chars.
                stringBuilder.append("\u00A0");
            }
        }

        // construct a span builder to work with and scale the inserted spaces
        SpannableStringBuilder builder = new SpannableStringBuilder(stringBuilder.toString());

        // make sure the string isn't empty before attempting to loop
        if (stringBuilder.length() > 0) {
            int count = stringBuilder.length();
            // the inserted spaces sit after each character, a surrogate pair taking two chars
            for (int i = Character.charCount(Character.codePointAt(builder, 0)); i < count;
                 i += 1 + Character.charCount(Character.codePointAt(builder, i + 1))) {
                // squeeze the space horizontally
                builder.setSpan(
                        new ScaleXSpan(letterSpacing * actualScaleFactor),
                        i, i + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        }
        return builder;
    }

    /**
     * Builds the final string to display: applies the case style, the ellipsizing,
     * the letter spacing and the custom emoji font.
     *
     * @param strToModify - original string source
     * @param textSize - font size
     */
    private static SpannableStringBuilder getAttributedFinalString(
            String strToModify,
            int textSize,
            float letterSpacing,
            int ellipsizeMode,
            int textBoxWidth,
            int caseStyle,
            TextPaint textPaint
    ) {
        // start with the string
        CharSequence str = strToModify;

        // check for case styles, convert the original string with respective settings
        switch (caseStyle) {
            case CaseStyle.CASE_UPPERCASE:
                // Case conversion uses the app's current locale, so results can differ per locale.
                str = str.toString().toUpperCase(Core.getCurrentLocale());
                break;
            case CaseStyle.CASE_LOWERCASE:
                str = str.toString().toLowerCase(Core.getCurrentLocale());
                break;
            case CaseStyle.CASE_CAPITALIZE:
                // Only the first char changes case, the rest is kept as is; "" stays "".
                if (str.length() > 0)
                    str = str.toString().substring(0, 1).toUpperCase(Core.getCurrentLocale()) + str.toString().substring(1);
                break;
        }

        // only ellipsize when a mode is selected and a width is set
        if (EllipsizeMode.ELLIPSIZE_NONE != ellipsizeMode && 0 != textBoxWidth) {
            // Full attempt to ellipsize the currently transformed string.
            String newStr = str.toString();
            // first, force it to a single line
            newStr = newStr.replace('\n', ' ');

            // choose the right template ellipsize mode
            TextUtils.TruncateAt truncateAt;
            switch (ellipsizeMode) {
                case EllipsizeMode.ELLIPSIZE_MIDDLE:
                    truncateAt = TextUtils.TruncateAt.MIDDLE;
                    break;
                case EllipsizeMode.ELLIPSIZE_START:
                    truncateAt = TextUtils.TruncateAt.START;
                    break;
                default:
                    truncateAt = TextUtils.TruncateAt.END;
                    break;
            }

            // truncate to the specified width
            str = TextUtils.ellipsize(
                newStr,
                textPaint,
                textBoxWidth,
                truncateAt
            );
        }

        // apply space spans with respective font size and 'letter spacing' modifier
        SpannableStringBuilder builder = addSpacing(str.toString(), letterSpacing, textPaint, textSize);

        // fix glyphs!
        fixCustomEmojiFont(builder);

        return builder;
    }

    /**
     * Measures the text in a StaticLayout of the given width and returns its size in pixels,
     * with extra width for italic text.
     */
    private static PointF getStaticLayoutBoxSize(SpannableStringBuilder accumulator, TextPaint staticPaint, int maxTextBoxWidth) {
        // declare and initialize here so declaration is valid outside the build.version(s)
        StaticLayout staticLayout;

        // Before API 23 the deprecated constructor is used, with spacing multiplier 1, extra 0 and
        // include-pad true, matching the builder settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            staticLayout = new StaticLayout(
                accumulator,
                staticPaint,
                maxTextBoxWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1,
                0,
                true
            );
        } else {
            staticLayout = StaticLayout.Builder.obtain(
                accumulator,
                0,
                accumulator.length(),
                staticPaint,
                maxTextBoxWidth
            )
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(true)
                    .build();
        }

        // correct for "slanted" text
        float xPadding = 0;
        // Italic glyphs overhang to the right, so the width grows by 0.2 of the text size, for
        // example 8 px at size 40.
        if (staticPaint.getTypeface().isItalic()) {
            // italic glyphs overhang to the right, pad by a fraction of the font size
            xPadding = staticPaint.getTextSize() * 0.2f;
        }

        return new PointF(
            staticLayout.getWidth() + xPadding,
            staticLayout.getHeight()
        );
    }

    private static float getDimensionIncreaseByShadow(float offset, float blur)
    {
        float dim = Math.abs(offset) + blur;

        // The result is max(|offset| + blur, 2 * blur). For example, offset 2 and blur 5 give 7 +
        // 3 = 10, while offset 8 and blur 5 give 13.
        if (Math.abs(offset) < blur)
            dim += blur - Math.abs(offset);

        return dim;
    }

    private static BoxLayoutData getStaticBoxLayoutData(SpannableStringBuilder accumulator, TextPaint staticPaint, int maxTextBoxWidth, ShadowOptions shadowOptions) {
        // declare and initialize here so declaration is valid outside the build.version(s)
        StaticLayout staticLayout;

        int xPadding = 0;
        if (staticPaint.getTypeface().isItalic())
            xPadding = (int)Math.ceil(staticPaint.getTextSize() * 0.2f);

        // limit the width to the desired text width plus the italic padding
        maxTextBoxWidth = Math.min(maxTextBoxWidth, (int) Layout.getDesiredWidth(accumulator, 0, accumulator.length(), staticPaint) + xPadding + 1);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //noinspection deprecation
            staticLayout = new StaticLayout(
                    accumulator,
                    staticPaint,
                    maxTextBoxWidth,
                    Layout.Alignment.ALIGN_NORMAL,
                    1,
                    0,
                    true
            );
        } else {
            staticLayout = StaticLayout.Builder.obtain(
                    accumulator,
                    0,
                    accumulator.length(),
                    staticPaint,
                    maxTextBoxWidth
            )
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(true)
                    .build();
        }

        // prepare return value
        BoxLayoutData layoutData = new BoxLayoutData();
        layoutData.size = new PointF(staticLayout.getWidth(), staticLayout.getHeight());
        layoutData.lineCount = staticLayout.getLineCount();
        // This is the line at the layout's bottom edge. Chars past its end are reported as cut
        // off.
        int lastLineNum = staticLayout.getLineForVertical(staticLayout.getHeight());
        int lastIndex = staticLayout.getLineEnd(lastLineNum);
        layoutData.numCharsCutOff = accumulator.length() - lastIndex;

        if (shadowOptions.shadowEnabled)
        {
            layoutData.size.x += getDimensionIncreaseByShadow(shadowOptions.shadowOffsetX, shadowOptions.shadowBlur);
            layoutData.size.y += getDimensionIncreaseByShadow(shadowOptions.shadowOffsetY, shadowOptions.shadowBlur);
        }

        return layoutData;
    }

    /**
     * Holds the text rendering options passed in from native code.
     */
    public static class TextOptions {

        String fontFamily;
        boolean multiColor;
        boolean italic;
        boolean bold;
        int fontSize;
        int whiteSpace;
        int ellipsize;
        int textAlign;
        int caseStyle;
        float red, green, blue, alpha;
        float letterSpacing;
        float strokeWidth;
        float strokeColorRed;
        float strokeColorGreen;
        float strokeColorBlue;
        float strokeColorAlpha;

        public TextOptions(String fontFamily, boolean multiColor, boolean italic, boolean bold,
                int fontSize, int whiteSpace, int ellipsize, int textAlign, int caseStyle,
                float red, float green, float blue, float alpha, float letterSpacing,
                float strokeWidth, float strokeColorRed, float strokeColorGreen,
                float strokeColorBlue, float strokeColorAlpha)
        {
            super();
            this.fontFamily = fontFamily;
            this.multiColor = multiColor;
            this.italic = italic;
            this.bold = bold;
            this.fontSize = fontSize;
            this.whiteSpace = whiteSpace;
            this.ellipsize = ellipsize;
            this.textAlign = textAlign;
            this.caseStyle = caseStyle;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            this.letterSpacing = letterSpacing;
            this.strokeWidth = strokeWidth;
            this.strokeColorRed = strokeColorRed;
            this.strokeColorGreen = strokeColorGreen;
            this.strokeColorBlue = strokeColorBlue;
            this.strokeColorAlpha = strokeColorAlpha;
        }
    }

    public static class ShadowOptions {
        boolean shadowEnabled;
        float shadowOffsetX;
        float shadowOffsetY;
        float shadowColorRed, shadowColorGreen, shadowColorBlue, shadowColorAlpha;
        float shadowBlur;

        public ShadowOptions(boolean shadowEnabled, float shadowOffsetX, float shadowOffsetY, float shadowColorRed, float shadowColorGreen, float shadowColorBlue, float shadowColorAlpha, float shadowBlur) {
            super();
            this.shadowEnabled = shadowEnabled;
            this.shadowOffsetX = shadowOffsetX;
            this.shadowOffsetY = shadowOffsetY;
            this.shadowColorRed = shadowColorRed;
            this.shadowColorGreen = shadowColorGreen;
            this.shadowColorBlue = shadowColorBlue;
            this.shadowColorAlpha = shadowColorAlpha;
            this.shadowBlur = shadowBlur;
        }
    }

    /**
     * Size is in pixels, including any shadow growth. numCharsCutOff counts chars past the last
     * line at the layout's bottom.
     */
    private static class BoxLayoutData {
        PointF size;
        int lineCount;
        int numCharsCutOff;
    }

    private static int getStringWidth(String str, String fontFamily, boolean italic, boolean bold, int fontSize, boolean multiColor, float letterSpacing, int ellipsize, int caseStyle, float strokeWidth) {
        TextPaint textPaint = forceFixupFont(fontFamily, bold, italic, fontSize);

        // Passing width 0 turns ellipsizing off, so the full string is measured.
        SpannableStringBuilder builder = getAttributedFinalString(str, fontSize, letterSpacing, ellipsize, 0, caseStyle, textPaint);

        // Rounding up keeps the layout from wrapping the last glyph onto a new line.
        int width = (int) Math.ceil(Layout.getDesiredWidth(builder, textPaint));

        return (int) getStaticLayoutBoxSize(builder, textPaint, width).x;
    }

    public static PointF calculateTextBoxSize(
            String str,
            String fontFamily,
            int textBoxWidth,
            boolean italic,
            boolean bold,
            int fontSize,
            int whiteSpace,
            float letterSpacing,
            int ellipsize,
            int caseStyle,
            float strokeWidth
    ) {
        TextPaint textPaint = forceFixupFont(fontFamily, bold, italic, fontSize);

        SpannableStringBuilder builder = getAttributedFinalString(str, fontSize, letterSpacing, ellipsize, textBoxWidth, caseStyle, textPaint);

        // Width 0 means unbounded: the layout gets the single-line desired width.
        return getStaticLayoutBoxSize(builder, textPaint, textBoxWidth == 0 ? (int)Math.ceil(Layout.getDesiredWidth(builder, textPaint)) : textBoxWidth);
    }

    public static BoxLayoutData getSuggestedBoxLayoutData(
            String str,
            String fontFamily,
            int textBoxWidth,
            boolean italic,
            boolean bold,
            int fontSize,
            int whiteSpace,
            float letterSpacing,
            int ellipsize,
            int caseStyle,
            float strokeWidth,
            ShadowOptions shadowOptions
    ) {
        TextPaint textPaint = forceFixupFont(fontFamily, bold, italic, fontSize);

        SpannableStringBuilder builder = getAttributedFinalString(str, fontSize, letterSpacing, ellipsize, textBoxWidth, caseStyle, textPaint);

        return getStaticBoxLayoutData(builder, textPaint, textBoxWidth == 0 ? (int)Math.ceil(Layout.getDesiredWidth(builder, textPaint)) : textBoxWidth, shadowOptions);
    }

    /**
     * The value is queried once through GL and then cached; -1 means not queried yet. The GL call
     * needs a current context on the calling thread.
     */
    private static int getMaxTextureSize()
    {
        if (maxTextureSize == -1)
        {
            int[] array = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, array, 0);
            maxTextureSize = array[0];
        }

        return maxTextureSize;
    }

    private static TextPaint forceFixupFont(String fontFamily, boolean bold, boolean italic, int fontSize)
    {
        Typeface typeface = null;
        // pick typeface based on given font-family, style, and font-height
        TextPaint textPaint = new TextPaint(kPaintFlags);

        // The block runs only for a non-empty family name; a null fontFamily throws
        // NullPointerException here.
        if (!fontFamily.isEmpty()) {
            // get from cache if exists, otherwise read and instantiate
            String font = bold ? fontFamily + "-Bold" : fontFamily;
            typeface = LazyFontInitialization.getCustomFont(font);
        }

        if (null == typeface) {
            // cannot find custom font, fallback system default fonts
            typeface = bold ? LazyFontInitialization.boldFont : LazyFontInitialization.font;
        }

        if (italic) {
            typeface = Typeface.create(typeface, Typeface.ITALIC);
        }

        textPaint.setTypeface(typeface);
        textPaint.setTextSize(fontSize);

        return textPaint;
    }

    /**
     * Unpacks the option holders into the full parameter list.
     */
    private static TextureData generateTextureToBuffer(String str, int width, int height, TextOptions textOptions, ShadowOptions shadowOptions, int[] textAttributeTypes,
                                                       int[] textAttributeStarts, int[] textAttributeLength, int[] textAttributeColorsOrSizes,
                                                       int[] colorStops, int[] colorStopOffsets) {
        return generateTextureToBuffer(
                str,
                textOptions.fontFamily,
                width,
                height,
                textOptions.multiColor,
                textOptions.italic,
                textOptions.bold,
                textOptions.fontSize,
                textOptions.whiteSpace,
                textOptions.ellipsize,
                textOptions.textAlign,
                textOptions.caseStyle,
                textOptions.red, textOptions.green, textOptions.blue, textOptions.alpha,
                shadowOptions.shadowEnabled, shadowOptions.shadowOffsetX, shadowOptions.shadowOffsetY, shadowOptions.shadowColorRed, shadowOptions.shadowColorGreen, shadowOptions.shadowColorBlue, shadowOptions.shadowColorAlpha, shadowOptions.shadowBlur,
                textOptions.letterSpacing,
                textOptions.strokeWidth,
                textOptions.strokeColorRed, textOptions.strokeColorGreen, textOptions.strokeColorBlue, textOptions.strokeColorAlpha,
                textAttributeTypes, textAttributeStarts, textAttributeLength, textAttributeColorsOrSizes, colorStops, colorStopOffsets
        );
    }

    /**
     * Main rendering method: draws the text into a bitmap and returns its pixel data.
     *
     * @param str               - string that is the content data
     * @param width             - width of the canvas (if zero, the measured width of the string is used)
     * @param height            - minimum height of the canvas (if Integer.MAX_VALUE or not positive, the height of the laid out text is used)
     */
    private static TextureData generateTextureToBuffer(String str, String fontFamily, int width, int height, boolean multiColor,
                                                       boolean italic, boolean bold, int fontSize, int whiteSpace, int ellipsize,
                                                       int textAlign, int caseStyle,
                                                       float red, float green, float blue, float alpha,
                                                       boolean shadowEnabled, float shadowOffsetX, float shadowOffsetY,
                                                       float shadowColorRed, float shadowColorGreen, float shadowColorBlue,
                                                       float shadowColorAlpha, float shadowBlur, float letterSpacing,
                                                       float strokeWidth, float strokeColorRed, float strokeColorGreen,
                                                       float strokeColorBlue, float strokeColorAlpha,
                                                       int[] textAttributeTypes, int[] textAttributeStarts,
                                                       int[] textAttributeLength, int[] textAttributeColorsOrSizes,
                                                       int[] colorStops, int[] colorStopOffsets) {

        // pick the typeface for the font family, style and size, falling back to the system default
        TextPaint drawablePaint = forceFixupFont(fontFamily, bold, italic, fontSize);
        drawablePaint.setAntiAlias(true);
        // A non-empty colorStops array selects the gradient. Color attribute spans are then
        // skipped so they do not override the shader.
        boolean isGradient = colorStops.length > 0;
        drawablePaint.bgColor = Color.BLACK;
        // Color components are expected in 0..1 and are truncated to 0..255, so 0.5 becomes 127.
        drawablePaint.setColor(Color.argb((int)(alpha * 255), (int)(red * 255), (int)(green * 255), (int)(blue * 255)));
        // applies text-transform, text-overflow and letter spacing
        SpannableStringBuilder displayTextBuilder = getAttributedFinalString(str, fontSize, letterSpacing, ellipsize, width, caseStyle, drawablePaint);

        // apply color attributes as spans, unless a gradient is drawn
        if (!isGradient)
            applyTextAttributes(displayTextBuilder, textAttributeTypes, textAttributeStarts, textAttributeLength, textAttributeColorsOrSizes);

        // check for full string length!
        if (0 == width) {
            // Width 0 means "size to the text". An empty string still gets a 1-pixel-wide bitmap.
            width = (int)Math.ceil(Layout.getDesiredWidth(displayTextBuilder, drawablePaint));
            // keep a minimum width of one pixel so there is something to draw on
            if (0 == width) {
                width = 1;
            }
        }

        // construct the layout
        Layout.Alignment alignment;
        // Alignment 1 is the opposite edge, 2 is centered, and any other value is the normal edge.
        switch (textAlign) {
            case 1:
                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            case 2:
                alignment = Layout.Alignment.ALIGN_CENTER;
                break;
            default:
                alignment = Layout.Alignment.ALIGN_NORMAL;
        }

        DynamicLayout dynamicLayout;
        // The same pattern applies here below API 28; the arguments mirror the builder branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            //noinspection deprecation
            dynamicLayout = new DynamicLayout(
                    displayTextBuilder,
                    drawablePaint,
                    width,
                    alignment,
                    1,
                    0,
                    true
            );
        } else {
            dynamicLayout = DynamicLayout.Builder.obtain(
                    displayTextBuilder,
                    drawablePaint,
                    width
            )
                    .setAlignment(alignment)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(true)
                    .build();
        }

        // use the layout height if no height was given
        height = (height == Integer.MAX_VALUE || height <= 0) ? dynamicLayout.getHeight() : height;

        // bound the height of the staging canvas to fit the layout (WRAP_CONTENT)
        height = dynamicLayout.getHeight() > height ? dynamicLayout.getHeight() : height;

        // Limit the texture size to the maximum supported by the hardware, and recreate the DynamicLayout
        int maxTextureSize = getMaxTextureSize();

        // The layout is rebuilt so lines wrap at the clamped width, and the height grows to fit
        // the lines that wrap.
        if (width > maxTextureSize)
        {
            width = maxTextureSize;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                //noinspection deprecation
                dynamicLayout = new DynamicLayout(
                        displayTextBuilder,
                        drawablePaint,
                        width,
                        alignment,
                        1,
                        0,
                        true
                );
            } else {
                dynamicLayout = DynamicLayout.Builder.obtain(
                        displayTextBuilder,
                        drawablePaint,
                        width
                )
                        .setAlignment(alignment)
                        .setLineSpacing(0f, 1f)
                        .setIncludePad(true)
                        .build();
            }
            height = dynamicLayout.getHeight() > height ? dynamicLayout.getHeight() : height;
        }

        // record the number of lines the text box will render to
        int lineCount = dynamicLayout.getLineCount();

        // nothing to render into
        if (height <= 0 || width <= 0) {
            // failed to render!
            return null;
        }

        Bitmap renderedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(renderedBitmap);

        // Shader and shadow are applied only for multi-color output. The shadow is used only when
        // there is no gradient.
        if (multiColor) {
            if (isGradient) {
                // offsets of zero are spread evenly, others are percentages
                float[] normalizedColorStopOffsets = new float[colorStopOffsets.length];
                // A zero offset spreads stops evenly as i / (n - 1), so 3 stops give 0, 0.5 and 1.
                // Any other value is a percentage, so 25 becomes 0.25.
                for (int i = 0; i < colorStopOffsets.length; i++)
                    normalizedColorStopOffsets[i] = colorStopOffsets[i] == 0 ? (float)i / (colorStopOffsets.length - 1) : (float)colorStopOffsets[i] / 100;

                // vertical gradient from the top of the first line to the bottom of the last line
                Rect rect = new Rect();
                dynamicLayout.getLineBounds(0, rect);
                int lineAscent = dynamicLayout.getLineAscent(0);
                // The ascent is negative, so this is the glyph top of the first line with the
                // include-pad space removed. The bottom below likewise drops the last line's
                // bottom padding.
                int top = rect.bottom + lineAscent - dynamicLayout.getTopPadding();
                dynamicLayout.getLineBounds(lineCount - 1, rect);
                int bottom = rect.bottom - dynamicLayout.getBottomPadding();
                // LinearGradient needs at least two colors and as many offsets as colors,
                // otherwise it throws IllegalArgumentException. The x coordinate is the same at
                // both ends, so the gradient runs purely vertically.
                Shader shader = new LinearGradient(width / 2, top, width / 2, bottom, colorStops, normalizedColorStopOffsets, Shader.TileMode.CLAMP);
                drawablePaint.setShader(shader);
            } else if (shadowEnabled) {
                // the shadow y offset is inverted
                drawablePaint.setShadowLayer(shadowBlur, shadowOffsetX, -1.0f * shadowOffsetY, Color.argb((int)(shadowColorAlpha * 255), (int)(shadowColorRed * 255), (int)(shadowColorGreen * 255), (int)(shadowColorBlue * 255)));
            }
        }

        // Draw the fill only if strokeWidth is not positive, or there is a gradient
        if (strokeWidth <= 0.0f || isGradient)
            dynamicLayout.draw(canvas);

        // draw the stroke with round joins on top
        if (strokeWidth != 0.0f && !isGradient) {
            // These calls change the shared paint, so the fill pass above must run before them.
            drawablePaint.setStyle(Paint.Style.STROKE);
            drawablePaint.setStrokeJoin(Paint.Join.ROUND);
            drawablePaint.setStrokeWidth(strokeWidth);
            drawablePaint.setColor(Color.argb((int)(strokeColorAlpha * 255), (int)(strokeColorRed * 255), (int)(strokeColorGreen * 255), (int)(strokeColorBlue * 255)));
            dynamicLayout.draw(canvas);
        }

        int size = width * height;
        int[] dest = new int[size];

        // getPixels returns non-premultiplied ARGB ints, one per pixel, row-major with stride
        // width.
        renderedBitmap.getPixels(dest, 0, width, 0, 0, width, height);

        TextureData textureData = new TextureData();
        textureData.width  = width;
        textureData.height = height;

        // multi-color output is RGBA with 4 bytes per pixel, otherwise only the alpha channel is kept
        byte[] finalByteData = new byte[size * (multiColor ? 4 : 1)];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col ++) {
                int pixelIndex = (row * width + col);
                if (multiColor) {
                    // Index times 4. For example, row 1, col 2 at width 10 gives pixel 12, bytes
                    // 48 to 51.
                    int baseIndex = pixelIndex << 2;
                    finalByteData[baseIndex    ] = (byte)((dest[pixelIndex] & 0x00FF0000) >> 16); // r
                    finalByteData[baseIndex + 1] = (byte)((dest[pixelIndex] & 0x0000FF00) >> 8); //  g
                    finalByteData[baseIndex + 2] = (byte)((dest[pixelIndex] & 0x000000FF));            // b
                    // The >> 24 sign-extends, but the byte cast keeps only the low 8 bits, so
                    // alpha comes out right.
                    finalByteData[baseIndex + 3] = (byte)((dest[pixelIndex] & 0xFF000000) >> 24); // a
                }
                // alpha only
                else {
                    finalByteData[pixelIndex] = (byte)((dest[pixelIndex] & 0xFF000000) >> 24); // a
                }
            }
        }

        textureData.lineCount = lineCount;

        textureData.bytes = finalByteData;

        // The pixels have already been copied into finalByteData, so the bitmap is no longer
        // needed.
        renderedBitmap.recycle();

        return textureData;
    }

    /**
     * Writes a TGA header followed by width * height * 4 bytes, so finalByteData must hold at
     * least that many. The stream is closed on success. Any exception is recorded and returns
     * false.
     */
    public static boolean copyTextureToStream(byte[] finalByteData, int width, int height, OutputStream out) {
        try
        {
            // write TGA header
            // 00h 	Size of ID field 	0 (No ID)
            out.write(0);
            // 01h 	Color map type 	0 (no color map)
            out.write(0);
            // 02h 	Image type 	2 (uncompressed true-color image)
            out.write(2);
            // 03h 	Color map specification 	5 zeroed bytes (unused)
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            // 08h 	Image specification 	X-origin of Image 	2 zeroed bytes
            out.write(0);
            out.write(0);
            // 0Ah                              Y-origin of Image 	2 zeroed bytes
            out.write(0);
            out.write(0);
            // 0Ch 	Image specification 	Width of Image 	2 byte integer (number of pixels)
            out.write(width & 0xFF);
            // Width and height are 16-bit little-endian, for example 300 is written as 0x2C, 0x01.
            // Values above 65535 lose their high bits.
            out.write((width & 0xFF00) / 256);
            // 0Eh                              Height of Image         2 byte integer (number of pixels)
            out.write(height & 0xFF);
            out.write((height & 0xFF00) / 256);
            // 10h                              Image Pixel Size        32 = 8 bits each R, G, B, Alpha
            out.write(32);
            // 11h 	Image specification 	Image descriptor byte: 8 alpha bits, rows from the top
            out.write(0x28);
            // pixel data
            out.write(finalByteData, 0, width * height * 4);
            out.close();

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            CrashReporter.instance().setCrashData(kCrashKeyPlatformText, Log.getStackTraceString(e));
            return false;
        }
    }

    private native static byte[] nativeLoadContent(String filename);

    private native static boolean nativeIsContentAvailable(String filename);

    static class LazyFontInitialization {
        /**
         * These load when LazyFontInitialization is first used, not when PlatformText loads.
         */
        static final Typeface font = Typeface.createFromFile(kDroidSansPath);
        static final Typeface boldFont = Typeface.createFromFile(kDroidSansBoldPath);

        private static Typeface customEmojiFont = null;

        @UiThread
        static Typeface getCustomEmojiFont() {
            // A missing emoji font leaves this null, so every call goes back to getCustomFont. The
            // cached miss there keeps the repeat lookup cheap.
            if (customEmojiFont != null) {
                return customEmojiFont;
            }
            // initialize, store for later
            customEmojiFont = getCustomFont(kCustomEmojiFont);
            return customEmojiFont;
        }

        private static HashMap<String, Typeface> typefaceCache = new HashMap<>();

        // loads a font from the native content, copies it to the files directory and caches the typeface
        @UiThread
        static Typeface getCustomFont(String fontName) {
            Typeface typeface;
            // check if cache exists
            if (typefaceCache.containsKey(fontName)) {
                typeface = typefaceCache.get(fontName);
            } else {
                // look for (.ttf) first
                String filename = fontName + ".ttf";
                // A .ttf file is preferred; .otf is tried only when no .ttf exists.
                boolean exists = nativeIsContentAvailable(filename);
                if (!exists) {
                    // that didn't exist, try OTF
                    filename = fontName + ".otf";
                    exists = nativeIsContentAvailable(filename);
                }
                if (!exists) {
                    // no file exists, remember the miss
                    typefaceCache.put(fontName, null);
                    return null;
                } else {
                    byte[] resource = nativeLoadContent(filename);
                    // A failed load is not cached, so it is retried on the next call.
                    if (resource == null)
                        return null;

                    File fontFile = null;
                    // write to the files directory
                    try {
                        fontFile = new File(Core.getApp().getFilesDir(), filename);
                        // the font is only written if it is not there yet
                        if (!fontFile.exists()) {
                            Core.logr(filename + " does not exist!");
                            try (FileOutputStream stream = Core.getApp().openFileOutput(filename, Context.MODE_APPEND)) {
                                stream.write(resource);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    } catch (Exception e) {
                        Core.logr("Unabled to load default font - " + filename);
                        e.printStackTrace();
                        // Like a failed load this is not cached; the partial file goes, so the
                        // next call writes it again.
                        fontFile.delete();
                        return null;
                    }

                    // convert bytes into font family!
                    typeface = Typeface.createFromFile(fontFile);
                    // store in cache for future lookups
                    typefaceCache.put(fontName, typeface);
                }
            }

            return typeface;
        }
    }

    /**
     * Pixel data with its size and the number of laid-out lines; bytes use the layout chosen by
     * multiColor.
     */
    private static class TextureData {
        byte[] bytes;
        int width;
        int height;
        int lineCount;
    }
}
