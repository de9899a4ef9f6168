// Stand-in for androidx.media3:media3-effect's HslAdjustment, which no registry serves at a
// version: it holds the hue and saturation shifts that the player is asked to apply.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class HslAdjustment implements Effect {
    public final float hueAdjustmentDegrees;
    public final float saturationAdjustment;

    private HslAdjustment(float hue, float saturation) {
        hueAdjustmentDegrees = hue;
        saturationAdjustment = saturation;
    }

    public static final class Builder {
        private float hue;
        private float saturation;

        public Builder adjustHue(float hueAdjustmentDegrees) {
            hue = (hue + hueAdjustmentDegrees) % 360;
            return this;
        }

        public Builder adjustSaturation(float saturationAdjustment) {
            saturation += saturationAdjustment;
            return this;
        }

        public HslAdjustment build() {
            return new HslAdjustment(hue, saturation);
        }
    }
}
