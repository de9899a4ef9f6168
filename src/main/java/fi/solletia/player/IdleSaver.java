/*
 * A full-screen idle view that draws a clock text, with style choosing the look. Style 0 draws
 * cross-fading coloured glows plus a weather line. Style 1 uses another text colour and redraws
 * once a second. Style 2 draws drifting, twinkling dots. Style 3 draws only a black fill.
 * setStatus supplies the texts; each onDraw schedules the next frame, and all motion is timed from
 * construction.
 */
package fi.solletia.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

final class IdleSaver extends View {
    private static final int[] HUES = {0xff15abc9, 0xffa747e9, 0xff3574ee, 0xffef3d8f};

    private final int style;
    private final float density;
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shader[] glows = new Shader[HUES.length];
    /**
     * 60 dots with three values each: x fraction, starting y fraction and size offset, all in [0,
     * 1).
     */
    private final float[] stars = new float[180];
    private final long opened = SystemClock.elapsedRealtime();
    private String time = "", weather = "";

    IdleSaver(Context context, int style) {
        super(context);
        this.style = style;
        // A fixed seed gives the same dot layout every time the view is created.
        Random layout = new Random(741);
        for (int index = 0; index < stars.length; index++) stars[index] = layout.nextFloat();
        density = getResources().getDisplayMetrics().density;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        setFocusable(true);
    }

    void setStatus(String time, String weather) {
        // Unchanged texts cause no redraw. The accessibility text is null for style 3, "time ·
        // weather" for style 0 when weather is not empty, and otherwise the time alone.
        if (this.time.equals(time) && this.weather.equals(weather)) return;
        this.time = time;
        this.weather = weather;
        setContentDescription(style == 3 ? null : style == 0 && !weather.isEmpty()
                ? time + " · " + weather : time);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Until the view has a size, the shaders stay null and drawGlow skips them.
        if (width <= 0 || height <= 0) return;
        for (int index = 0; index < glows.length; index++) {
            // Centred at the origin, because drawGlow translates the canvas to place it. The
            // radius is 64% of the longer side, and the outer stop is the same hue at zero alpha,
            // so the glow fades out.
            glows[index] = new RadialGradient(0, 0, Math.max(width, height) * .64f,
                    new int[]{HUES[index], HUES[index] & 0x00ffffff}, null, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(style == 0 ? 0xff070a11 : 0xff000000);
        // Returns before the next frame is scheduled, so style 3 redraws only when invalidated, as
        // setStatus does.
        if (style == 3) return;
        long alive = SystemClock.elapsedRealtime() - opened;
        double phase = alive / 12500.0;
        if (style == 0) {
            // Each hue leads for 16 s. At alive = 40,000 ms, current = 2 % 4 = 2 and blend = 0.5.
            // Then smooth = 0.25 × 2 = 0.5, so both glows draw at alpha 53.
            int current = (int) ((alive / 16000) % glows.length);
            float blend = (alive % 16000) / 16000f;
            // Smoothstep, so the cross-fade starts and ends without a jump in speed.
            float smooth = blend * blend * (3f - 2f * blend);
            drawGlow(canvas, current, (float) (getWidth() * (Math.sin(phase) * .1 + .2)),
                    getHeight() * .25f, Math.round((1f - smooth) * 105f));
            drawGlow(canvas, (current + 1) % glows.length,
                    getWidth() * .8f, (float) (getHeight() * (.73 + Math.cos(phase) * .1)),
                    Math.round(smooth * 105f));
        } else if (style == 2) {
            drawStars(canvas, alive);
        }
        // The text drifts up to 6% of width and height around the centre; phase / 2 = alive /
        // 25,000, so one loop takes about 157 s.
        float x = getWidth() / 2f + (float) Math.sin(phase / 2) * getWidth() * .06f;
        float y = getHeight() / 2f + (float) Math.cos(phase / 2) * getHeight() * .06f;
        // At most 80 dp, or 20% of the height on short views.
        textPaint.setTextSize(Math.min(80f * density, getHeight() * .2f));
        textPaint.setColor(style == 1 ? 0xffa6adb6 : 0xffffffff);
        canvas.drawText(time, x, y, textPaint);
        textPaint.setTextSize(Math.min(24f * density, getHeight() * .065f));
        textPaint.setColor(0xffd3e0ed);
        if (style == 0) canvas.drawText(weather, x, y + 34f * density, textPaint);
        postInvalidateDelayed(style == 1 ? 1000 : 80);
    }

    private void drawStars(Canvas canvas, long alive) {
        glowPaint.setShader(null);
        for (int index = 0; index < stars.length; index += 3) {
            float size = (.5f + stars[index + 2]) * density;
            // Every dot falls one full height per 120 s; the sum lies in [0, 2), and % 1f wraps it
            // back to the top.
            float vertical = stars[index + 1] + (alive % 120_000) / 120_000f;
            // Alpha swings between 70 and 230, and adding index offsets each dot's twinkle.
            int alpha = 70 + (int) (80 * (1 + Math.sin(alive / 2300.0 + index)));
            glowPaint.setColor(0xffffffff);
            glowPaint.setAlpha(alpha);
            canvas.drawCircle(getWidth() * stars[index], getHeight() * (vertical % 1f),
                    size, glowPaint);
        }
    }

    /**
     * Fills the whole view, translated so the origin-centred shader sits at (x, y). The rect is
     * offset back by (x, y) to cover the view, and restoreToCount undoes the translation.
     */
    private void drawGlow(Canvas canvas, int index, float x, float y, int alpha) {
        Shader glow = glows[index];
        if (glow == null || alpha == 0) return;
        int count = canvas.save();
        canvas.translate(x, y);
        glowPaint.setShader(glow);
        glowPaint.setAlpha(alpha);
        canvas.drawRect(-x, -y, getWidth() - x, getHeight() - y, glowPaint);
        canvas.restoreToCount(count);
    }
}
