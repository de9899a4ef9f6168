// Stand-in for androidx.media3:media3-effect's Brightness, which no registry serves at a version:
// it holds the value that the player is asked to apply and nothing more.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Brightness implements Effect {
    public final float brightness;

    public Brightness(float brightness) {
        this.brightness = brightness;
    }
}
