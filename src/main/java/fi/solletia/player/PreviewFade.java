/*
 * View that overlays two gradients in one tint, fading to transparent toward the right and
 * deepening toward the top and bottom edges. Both shaders are rebuilt when the size or tint
 * changes and simply painted in onDraw.
 */
package fi.solletia.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

final class PreviewFade extends View {
    private final Paint horizontal = new Paint();
    private final Paint vertical = new Paint();
    private final float opaqueStart;
    private int tint;

    PreviewFade(Context context, int tint) {
        this(context, tint, 0f);
    }

    PreviewFade(Context context, int tint, float opaqueStart) {
        super(context);
        this.tint = tint;
        this.opaqueStart = opaqueStart;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setTint(int tint) {
        if (this.tint == tint) {
            return;
        }
        this.tint = tint;
        updateGradients(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        updateGradients(width, height);
    }

    private void updateGradients(int width, int height) {
        // Skipped at zero size; onSizeChanged builds the shaders once the view is laid out.
        if (width <= 0 || height <= 0) {
            return;
        }
        int base = tint & 0x00FFFFFF;
        // The fade starts at opaqueStart as a fraction of the width, so 0.5 on a 400-pixel view is
        // full tint up to x 200 and clear from about x 312 rightward.
        horizontal.setShader(new LinearGradient(width * opaqueStart, 0, width, 0,
            new int[] {tint, 0xB8000000 | base, 0x40000000 | base, base, base},
            new float[] {0f, 0.15f, 0.34f, 0.56f, 1f}, Shader.TileMode.CLAMP));
        vertical.setShader(new LinearGradient(0, 0, 0, height,
            new int[] {0x55000000 | base, base, base, 0x88000000 | base, tint},
            new float[] {0f, 0.2f, 0.6f, 0.83f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), horizontal);
        canvas.drawRect(0, 0, getWidth(), getHeight(), vertical);
    }
}
