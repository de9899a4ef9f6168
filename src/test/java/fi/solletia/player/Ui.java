package fi.solletia.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives MainActivity the way a user does: through its views, dialogs and keys. */
final class Ui {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private Ui(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("solletia", Context.MODE_PRIVATE);
    }

    /** Starts the app in Finnish with the intro and the welcome notice already turned off. */
    static Ui start() {
        return start(editor -> {});
    }

    static Ui start(Consumer<SharedPreferences.Editor> prepare) {
        SharedPreferences.Editor editor = settings().edit().putString("language", "fi")
                .putBoolean("intro-enabled", false).putBoolean("notice-dismissed", true);
        prepare.accept(editor);
        editor.commit();
        Ui ui = new Ui(Robolectric.buildActivity(MainActivity.class).setup());
        ui.idle();
        return ui;
    }

    /** Runs what is due on the main thread, after a short pause that lets worker threads post. */
    void idle() {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Moves the main thread's clock on, running what falls due. */
    void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits (up to 20 s of real time) for a condition that worker threads bring about. */
    void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    void waitForText(String text) {
        waitFor("\"" + text + "\"", () -> find(text) != null);
    }

    /** The window roots on screen, the topmost last. */
    static List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The shown view whose text contains {@code text}, in the topmost window first. */
    View find(String text) {
        List<View> roots = windows();
        roots.add(0, activity.getWindow().getDecorView());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    View get(String text) {
        View view = find(text);
        if (view == null) throw new AssertionError("no view shows \"" + text + "\"");
        return view;
    }

    /** Clicks the view showing {@code text}; a row of a list is clicked as an item. */
    void click(String text) {
        View view = get(text);
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            if (row.isClickable() || row.hasOnClickListeners()) break;
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            row.performClick();
        }
        idle();
    }

    /** Clicks through {@code path} to a 🔒 item and takes the 7-day trial from the premium offer it shows. */
    void trial(String... path) {
        for (String item : path) click(item);
        click("Kokeile 7 päivää ilmaiseksi");
    }

    /** Valikko → Soittolistat → Lisää soittolista → the given kind of source. */
    void addSource(String kind) {
        click("Valikko");
        click("Soittolistat");
        click("Lisää soittolista");
        click(kind);
    }

    /** Adds an M3U playlist by its link and waits for {@code shown}. */
    void addM3u(String name, String url, String shown) {
        addSource("M3U-linkki");
        type(0, name);
        type(1, url);
        click("Lataa kanavat");
        waitForText(shown);
    }

    /** Lisää soittolista → Xtream-tunnukset, filled in and sent. */
    void addXtream(String name, String url, String user, String password) {
        addSource("Xtream-tunnukset");
        type(0, name);
        type(1, url);
        type(2, user);
        type(3, password);
        click("Lataa kanavat");
    }

    /** Long-presses the view showing {@code text}; in a list, as an item long click. */
    void longClick(String text) {
        View view = get(text);
        while (view.getParent() instanceof View && !(view.getParent() instanceof ListView) && !view.isLongClickable()) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            int position = list.getPositionForView(view);
            list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
        } else {
            view.performLongClick();
        }
        idle();
    }

    /** Types into the n-th text field of the topmost window. */
    void type(int index, String text) {
        field(index).setText(text);
    }

    /** The n-th text field of the topmost window. */
    EditText field(int index) {
        List<EditText> fields = new ArrayList<>();
        List<View> roots = windows();
        collect(roots.isEmpty() ? activity.getWindow().getDecorView() : roots.get(roots.size() - 1), fields);
        return fields.get(index);
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), fields);
        }
    }

    /** Presses a key: to the focused window, as a TV remote does. */
    void key(int code) {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) top = dialog;
        }
        boolean dialogOnTop = top != null;
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        if (dialogOnTop) {
            top.dispatchKeyEvent(down);
            top.dispatchKeyEvent(up);
        } else {
            activity.dispatchKeyEvent(down);
            activity.dispatchKeyEvent(up);
        }
        idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
