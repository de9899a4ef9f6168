package fi.solletia.player;

import android.app.AlertDialog;

import java.util.function.Consumer;

/**
 * Runnable holding a dialog, a flag, a callback, a consumer and a string. On run it passes them
 * unchanged, in constructor order, to MainActivity._lambda$pickAvatar$48.
 */
public final class MainActivity$$ExternalSyntheticLambda115 implements Runnable {
    public final AlertDialog f$0;
    public final boolean f$1;
    public final Runnable f$2;
    public final Consumer f$3;
    public final String f$4;

    public MainActivity$$ExternalSyntheticLambda115(AlertDialog alertDialog, boolean flag, Runnable runnable, Consumer consumer, String value) {
        this.f$0 = alertDialog;
        this.f$1 = flag;
        this.f$2 = runnable;
        this.f$3 = consumer;
        this.f$4 = value;
    }

    @Override
    public final void run() {
        MainActivity._lambda$pickAvatar$48(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
