// Stand-in for androidx.media3:media3-effect's Contrast, which no registry serves at a version:
// it holds the value that the player is asked to apply and nothing more.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Contrast implements Effect {
    public final float contrast;

    public Contrast(float contrast) {
        this.contrast = contrast;
    }
}
