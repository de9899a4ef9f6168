/*
 * Builds a splash view from two children, the emblem image and the wordmark, over a radial
 * background. The constructor sets both in a hidden starting pose. Each onMeasure pass sizes and
 * places them as fractions of the available height. reveal animates both into place, and
 * cancelReveal stops both animations.
 */
package fi.solletia.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Animated intro with the emblem and the SolleTia wordmark. */
final class IntroArtwork extends FrameLayout {
    /**
     * reveal itself ends at 910 ms: the 440 ms delay plus the wordmark's 470 ms.
     */
    static final int DURATION_MS = 1740;
    private final ImageView emblem;
    private final View wordmark;
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);

    IntroArtwork(Context context) {
        super(context);
        // A ViewGroup skips its own onDraw by default, so the background would not be painted
        // without this call.
        setWillNotDraw(false);
        emblem = new ImageView(context);
        emblem.setImageResource(R.drawable.intro_emblem);
        emblem.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The wordmark carries the spoken description, so the image alone is left out of
        // accessibility.
        emblem.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The zero sizes are replaced in onMeasure before each measure pass.
        addView(emblem, new LayoutParams(0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        wordmark = new Wordmark(context);
        wordmark.setContentDescription("SolleTia");
        addView(wordmark, new LayoutParams(0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        emblem.setAlpha(0f);
        // Starting pose: invisible, turned -79° about the vertical axis, tilted -12° and at 77%
        // scale. reveal animates each of these back to its resting value.
        emblem.setRotationY(-79f);
        emblem.setRotation(-12f);
        emblem.setScaleX(.77f);
        emblem.setScaleY(.77f);
        // The camera distance scales with screen density, so the perspective of the Y rotation
        // looks alike across screens.
        emblem.setCameraDistance(getResources().getDisplayMetrics().densityDpi * 20f);
        wordmark.setAlpha(0f);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) return;
        // Centred at half the width and 44% of the height, with a radius of the height or 64% of
        // the width, whichever is larger.
        background.setShader(new RadialGradient(width * .5f, height * .44f,
                Math.max(height, width * .64f),
                new int[]{0xff24164c, 0xff0a1531, 0xff060915},
                new float[]{0f, .52f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        LayoutParams emblemParams = (LayoutParams) emblem.getLayoutParams();
        // On 1080×1920, the emblem is min(540, 1324.8) = 540 wide, 902 tall and 307 from the top,
        // so it ends at 1209. The wordmark is 540 wide and 250 tall at 1286.
        emblemParams.width = Math.round(Math.min(width * .50f, height * .69f));
        emblemParams.height = Math.round(height * .47f);
        emblemParams.topMargin = Math.round(height * .16f);

        LayoutParams wordmarkParams = (LayoutParams) wordmark.getLayoutParams();
        wordmarkParams.width = emblemParams.width;
        wordmarkParams.height = Math.round(height * .13f);
        wordmarkParams.topMargin = Math.round(height * .67f);
        // The child params are changed first, so this measure pass already uses them.
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The solid fill covers the view until onSizeChanged has set the gradient.
        canvas.drawColor(0xff060915);
        if (background.getShader() != null) canvas.drawPaint(background);
    }

    void reveal() {
        DecelerateInterpolator easing = new DecelerateInterpolator(1.35f);
        // The emblem takes 700 ms. The wordmark waits 440 ms, then rises 10 dp into place over 470
        // ms.
        emblem.animate().alpha(1f).rotationY(0f).rotation(0f)
                .scaleX(1f).scaleY(1f).setDuration(700).setInterpolator(easing).start();
        float lift = 10f * getResources().getDisplayMetrics().density;
        wordmark.setTranslationY(lift);
        wordmark.animate().alpha(1f).translationY(0f).setStartDelay(440)
                .setDuration(470).setInterpolator(easing).start();
    }

    void cancelReveal() {
        // Both views stay in whatever partial pose the animation had reached.
        emblem.animate().cancel();
        wordmark.animate().cancel();
    }

    private static final class Wordmark extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path letters = new Path();

        Wordmark(Context context) {
            super(context);
            paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC));
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (width <= 0 || height <= 0) return;
            paint.setTextSize(height * .78f);
            // ascent is negative, so this places the baseline so that the text's ascent-to-descent
            // band is centred in the view height.
            float baseline = (height - paint.ascent() - paint.descent()) * .5f;
            float spacing = height * .085f;
            // Letters are laid out one at a time to add spacing; eight letters have seven gaps, and
            // the row is centred.
            float x = (width - paint.measureText("SOLLETIA") - spacing * 7f) * .5f;
            letters.reset();
            for (int index = 0; index < 8; index++) {
                Path glyph = new Path();
                // One path per letter, so each glyph can be shifted by the extra spacing before
                // the next.
                paint.getTextPath("SOLLETIA", index, index + 1, x, baseline, glyph);
                letters.addPath(glyph);
                x += paint.measureText("SOLLETIA", index, index + 1) + spacing;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setStyle(Paint.Style.FILL);
            // The gradient spans the view's height; Math.max keeps its end point below its start
            // even at zero height.
            paint.setShader(new LinearGradient(0, 0, 0, Math.max(1, getHeight()),
                    new int[]{0xffa4fbff, 0xff37caff, 0xff9861ff, 0xffff43df},
                    new float[]{0f, .37f, .67f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawPath(letters, paint);
            // A second pass strokes the same outlines in a translucent light colour. The shader is
            // cleared so that this colour applies, and the stroke is at least 1 px wide.
            paint.setShader(null);
            paint.setColor(Color.argb(150, 203, 238, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, getHeight() * .009f));
            canvas.drawPath(letters, paint);
        }
    }
}
