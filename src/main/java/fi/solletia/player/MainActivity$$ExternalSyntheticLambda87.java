package fi.solletia.player;

import android.app.AlertDialog;

/**
 * Runnable bound to one MainActivity. On run it calls that activity's showViewerCards lambda
 * method with the flag, dialog and two strings, in constructor order.
 */
public final class MainActivity$$ExternalSyntheticLambda87 implements Runnable {
    public final MainActivity f$0;
    public final boolean f$1;
    public final AlertDialog f$2;
    public final String f$3;
    public final String f$4;

    public MainActivity$$ExternalSyntheticLambda87(MainActivity mainActivity, boolean flag, AlertDialog alertDialog, String first, String second) {
        this.f$0 = mainActivity;
        this.f$1 = flag;
        this.f$2 = alertDialog;
        this.f$3 = first;
        this.f$4 = second;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showViewerCards$34$fi_solletia_player_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
