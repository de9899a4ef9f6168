package fi.solletia.player;

import android.app.AlertDialog;

/**
 * Runnable for pressing one viewer card. On run it calls that activity's onViewerCardPressed
 * with the editing flag, the prompt, and the viewer's id and name, in constructor order.
 */
public final class ViewerCardPress implements Runnable {
    public final MainActivity activity;
    public final boolean editing;
    public final AlertDialog prompt;
    public final String id;
    public final String name;

    public ViewerCardPress(MainActivity activity, boolean editing, AlertDialog prompt, String id, String name) {
        this.activity = activity;
        this.editing = editing;
        this.prompt = prompt;
        this.id = id;
        this.name = name;
    }

    @Override
    public final void run() {
        this.activity.onViewerCardPressed(this.editing, this.prompt, this.id, this.name);
    }
}
