/*
 * Drawable that fills its bounds with square cells, grass shades on the top rows and soil shades
 * below. Each cell's shade comes from integer hashing of its row and column, so the pattern is the
 * same on every redraw with no stored state.
 */
package fi.solletia.player;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

final class PixelGround extends Drawable {
    private static final int[] SOIL = {0xFF25180F, 0xFF291C13, 0xFF2D1F16, 0xFF312217};
    private static final int[] GRASS = {0xFF304820, 0xFF3E5B25, 0xFF4B6726, 0xFF536D30};

    private final Paint paint = new Paint();
    private final int cell;

    PixelGround(int cell) {
        // Clamped to at least 1 so both drawing loops always advance.
        this.cell = Math.max(1, cell);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int rowNumber = 0;
        for (int top = bounds.top; top < bounds.bottom; top += cell, rowNumber++) {
            int columnNumber = 0;
            for (int left = bounds.left; left < bounds.right; left += cell, columnNumber++) {
                int variant = (rowNumber * 1821285621) + (columnNumber * 73244475);
                // Grass covers rows 0 and 1 everywhere, plus row 2 where the column bit is 1; e.g.
                // column 1 gives 17 ^ 0 = 17, which is odd, so three grass rows.
                int[] palette = rowNumber < 2 + ((columnNumber * 17 ^ columnNumber >>> 1) & 1)
                    ? GRASS
                    : SOIL;
                variant ^= variant >>> 15;
                paint.setColor(palette[variant & 3]);
                canvas.drawRect(left, top, Math.min(bounds.right, left + cell),
                    Math.min(bounds.bottom, top + cell), paint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
