package fi.solletia.player;

import android.app.AlertDialog;

import java.util.function.Consumer;

/**
 * Runnable for pressing one avatar card, holding the picker, whether it is the own-picture card,
 * the own-picture action, the chooser and the avatar id. On run it passes them unchanged, in
 * constructor order, to MainActivity.onAvatarCardPressed.
 */
public final class AvatarCardPress implements Runnable {
    public final AlertDialog picker;
    public final boolean mine;
    public final Runnable custom;
    public final Consumer<String> choose;
    public final String id;

    public AvatarCardPress(AlertDialog picker, boolean mine, Runnable custom, Consumer<String> choose, String id) {
        this.picker = picker;
        this.mine = mine;
        this.custom = custom;
        this.choose = choose;
        this.id = id;
    }

    @Override
    public final void run() {
        MainActivity.onAvatarCardPressed(this.picker, this.mine, this.custom, this.choose, this.id);
    }
}
