package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

public final class MainActivity extends Activity {
    private static final String[] TRACK_LANGUAGES = {
            "fi", "en", "sv", "ru", "da", "no", "de", "et", "fr", "es", "it", "pl", "nl", "pt", "uk", "ar", "tr", "ja", "ko", "zh"
    };
    private static final String[] TRACK_PREF_KEYS = {"preferred-audio-language", "preferred-subtitle-language"};
    private static final String[] TRACK_SYNC_KEYS = {"defaults.audio", "defaults.subtitles"};
    private static final String[] SAVER_STYLES =
            {"Neon ja sää", "Hillitty kello", "Tähtitaivas", "Pimeä näyttö"};

    private AlertDialog appearanceSettingsSheet;
    private String appearanceSettingsTitle;
    private Integer degrees;
    private String group;
    private LinearLayout home;
    private IdleSaver idleSaver;
    private IntroArtwork intro;
    private Palette palette;
    private LinearLayout playback;
    private FrameLayout root;
    private View saverReturnFocus;
    private SharedPreferences settings;
    private AlertDialog settingsRootSheet;
    private int settingsSelection;
    private boolean sunshinePairing;
    private Dialog sunshinePreview;
    private VideoBrowse videoBrowse;
    private long weatherFetched;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Previews and pairing share these two threads, and a running preview holds one of them until
     * it ends.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private long lastInteraction = SystemClock.elapsedRealtime();
    /**
     * Weak sets, so dismissed dialogs are not kept alive just by being tracked here.
     */
    private final Set<AlertDialog> premiumLists = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<AlertDialog> premiumContent = Collections.newSetFromMap(new WeakHashMap<>());
    private String language = "en";
    private final Map<String, Integer> appearanceSettingsPositions = new HashMap<>();
    private String weatherPlace = "";

    private void openSunshinePlayback(String host, SunshinePairing.App app) {
        SunshineQuality quality = sunshineQuality();
        AtomicBoolean closed = new AtomicBoolean();
        android.widget.FrameLayout surfaceLayout = new android.widget.FrameLayout(this);
        surfaceLayout.setBackgroundColor(0xFF000000);
        android.view.TextureView surface = new android.view.TextureView(this);
        surfaceLayout.addView(surface, new android.widget.FrameLayout.LayoutParams(
                -1, -1, Gravity.CENTER));
        surface.addOnLayoutChangeListener((view, left, top, right, bottom,
                                           oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            // Skips zero-size layouts, which would otherwise divide by zero in the scale below.
            if (width <= 0 || height <= 0) return;
            // Fit a 16:9 picture inside the view without stretching it.
            float fittedWidth = Math.min(width, height * 16f / 9f);
            float fittedHeight = Math.min(height, 9f * width / 16f);
            Matrix matrix = new Matrix();
            // Scales about the view centre. For example, a 1920×1200 view gives fittedWidth
            // min(1920, 2133) = 1920 and fittedHeight min(1200, 1080) = 1080, so y is scaled by
            // 0.9 with black bars above and below.
            matrix.setScale(fittedWidth / width, fittedHeight / height,
                    width / 2f, height / 2f);
            surface.setTransform(matrix);
        });
        TextView statusText = new TextView(this);
        statusText.setPadding(dp(18), dp(14), dp(18), dp(14));
        statusText.setTextColor(0xFFFFFFFF);
        statusText.setBackgroundColor(0xCC000000);
        statusText.setText(tr("Odotetaan ensimmäistä kuvaa…"));
        surfaceLayout.addView(statusText, new android.widget.FrameLayout.LayoutParams(
                -2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        TextView infoText = new TextView(this);
        infoText.setTextColor(0xFFFFFFFF);
        infoText.setBackgroundColor(0xCC000000);
        infoText.setPadding(dp(14), dp(8), dp(14), dp(8));
        infoText.setVisibility(View.GONE);
        surfaceLayout.addView(infoText, new android.widget.FrameLayout.LayoutParams(
                -2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        Dialog preview = new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        preview.setContentView(surfaceLayout);
        preview.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Only the preview that is still current may clear this field and release the playback
        // lease, so dismissing an older preview never releases the lease held by a newer one.
        sunshinePreview = preview;
        preview.setOnDismissListener(dialog -> {
            // Stops the stream, which polls this flag through closed::get, even when the dialog is
            // not the current preview.
            closed.set(true);
            if (sunshinePreview == preview) {
                sunshinePreview = null;
                releasePlaybackLease();
            }
        });
        surface.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture texture,
                                                  int width, int height) {
                Surface target = new Surface(texture);
                workers.execute(() -> {
                    try {
                        // A one-element array, because lambda captures must be effectively final.
                        // Once a frame is shown, no fallback is tried.
                        boolean[] frameShown = new boolean[] { false };
                        Runnable onFrame = () -> {
                            frameShown[0] = true;
                            ui.post(() -> {
                                if (preview.isShowing()) statusText.setVisibility(View.GONE);
                            });
                        };
                        Consumer<String> onAudio = info -> ui.post(() -> {
                            if (!preview.isShowing()) return;
                            infoText.setText(tr("Äänitesti") + " · " + info);
                            infoText.setVisibility(View.VISIBLE);
                        });
                        String clientId = settings.getString("sunshine-client-id", "");
                        try {
                            SunshinePairing.preview(host, clientId, settings,
                                    app, quality, target, closed::get, onFrame, onAudio);
                        } catch (SunshinePairing.StreamFailure first) {
                            // If the first quality never yields a picture, try a lighter
                            // stream once.
                            if (quality == SunshineQuality.LIGHT || frameShown[0]
                                    || closed.get()) throw first;
                            // SMOOTH steps down to SHARP, and every other quality steps down to
                            // LIGHT.
                            SunshineQuality fallback = quality == SunshineQuality.SMOOTH
                                    ? SunshineQuality.SHARP : SunshineQuality.LIGHT;
                            ui.post(() -> {
                                if (preview.isShowing()) {
                                    statusText.setText(tr("Kokeillaan kevyempää kuvanlaatua…")
                                            + " · " + tr(fallback.label));
                                    infoText.setVisibility(View.GONE);
                                }
                            });
                            SunshinePairing.preview(host, clientId, settings,
                                    app, fallback, target, closed::get, onFrame, onAudio);
                        }
                    } catch (Exception failure) {
                        Log.d("SolleTia", "Sunshine video preview failed", failure);
                        // Falls back to the class name when the exception has no message, so the
                        // status line is never blank.
                        String message = failure.getMessage() == null
                                ? failure.getClass().getSimpleName() : failure.getMessage();
                        ui.post(() -> {
                            if (preview.isShowing()) {
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(tr("Kuvan vastaanotto epäonnistui.") + "\n" + message);
                            }
                        });
                    } finally {
                        // Runs on every path, including both failures and the fallback, so the
                        // Surface wrapping the texture is released exactly once.
                        target.release();
                    }
                });
            }

            @Override public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture texture,
                                                              int width, int height) {}

            // Marks the stream closed so the worker stops using a surface whose texture is gone.
            // Returning true lets TextureView release the SurfaceTexture itself.
            @Override public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture texture) {
                closed.set(true);
                return true;
            }

            @Override public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture texture) {}
        });
        preview.show();
    }

    private void pcStreamingPair(String previousHost) {
        if (!requirePremium()) return;
        if (sunshinePairing) {
            toast("Sunshine-paritus on käynnissä.");
            return;
        }
        LinearLayout content = form();
        EditText host = field(content, "Tietokoneen IP-osoite", previousHost,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        AlertDialog dialog = dialog().setTitle(tr("PC-striimaus")).setView(content)
                .setPositiveButton(tr("Parita"), null).setNegativeButton(tr("Sulje"), null).create();
        showForm(dialog, content, host);
        premiumContent.add(dialog);
        // Replacing the button's click listener keeps the dialog open when the address is
        // rejected. The positive button is only available from the dialog after it has been shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!requirePremium()) return;
            String address = host.getText().toString().trim();
            String clientId = settings.getString("sunshine-client-id", "");
            if (clientId.isEmpty()) {
                // A 16-character hex id taken from a random UUID without dashes. It is created
                // once, stored, and reused by later pairings and previews.
                clientId = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                settings.edit().putString("sunshine-client-id", clientId).apply();
            }
            // Called only to validate the address. The result is discarded, and any exception
            // means the input cannot form a pairing URL.
            try { SunshineHost.endpoint(address, clientId, true, "/pair", ""); }
            catch (Exception invalid) { host.setError(tr("Tarkista tietokoneen IP-osoite.")); return; }
            hideKeyboard(host);
            dialog.dismiss();
            String pin = SunshinePairing.newPin();
            AlertDialog waiting = dialog().setTitle("PIN · " + pin)
                    .setMessage(tr("Syötä PIN Sunshinen hallintasivulla PC:llä."))
                    .setCancelable(false).show();
            // Set only after validation succeeds. It blocks a second pairing until the UI callback
            // clears it.
            sunshinePairing = true;
            String selectedHost = address, selectedClient = clientId;
            workers.execute(() -> {
                byte[] certificate;
                String failure = "";
                try { certificate = SunshinePairing.pair(selectedHost, selectedClient, pin, settings); }
                catch (SunshinePairing.Failure error) {
                    Throwable cause = error.getCause();
                    while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
                    String message = cause.getMessage();
                    // Messages are cut at 220 characters so the error dialog stays readable.
                    if (message != null && message.length() > 220) message = message.substring(0, 220);
                    // Example: phase 2 failing with a SocketTimeoutException gives "S2 ·
                    // SocketTimeoutException", followed by the message on a new line if there is
                    // one.
                    failure = "S" + error.phase + " · " + cause.getClass().getSimpleName()
                            + (message == null || message.isEmpty() ? "" : "\n" + message);
                    Log.d("SolleTia", "Sunshine pairing failed at " + failure, error);
                    certificate = null;
                }
                if (certificate != null) {
                    // Host and certificate are stored only on success. NO_WRAP keeps the Base64
                    // text on a single line.
                    settings.edit().putString("sunshine-host", selectedHost)
                            .putString("sunshine-certificate",
                                    android.util.Base64.encodeToString(certificate, android.util.Base64.NO_WRAP))
                            .apply();
                }
                byte[] paired = certificate;
                String errorDetail = failure;
                ui.post(() -> {
                    // Cleared before the finishing check, so a later pairing is not blocked after
                    // the activity goes away.
                    sunshinePairing = false;
                    if (isFinishing() || isDestroyed()) return;
                    waiting.dismiss();
                    // No result is shown if premium was lost during pairing.
                    if (!premium()) return;
                    if (paired == null) {
                        message("PC-striimaus", tr("Sunshine-paritus epäonnistui.") + "\n" + errorDetail);
                    } else {
                        message("PC-striimaus", "Sunshine-paritus onnistui. Toisto on vielä kehitteillä.");
                    }
                });
            });
        });
    }

    private void settingsMenu() {
        String[] names = ts("Yleiset", "Ulkoasu", "Päävalikko", "Kanavat ja ohjelmaopas", "Premium",
                "Tarkista päivitykset", "Tietoa sovelluksesta");
        AlertDialog rootSheet = dialog().setTitle(tr("Asetukset"))
                .setItems(names, null)
                .setNegativeButton(tr("Sulje"), null).show();
        settingsRootSheet = rootSheet;
        // Restores the last chosen row, which is stored on click below.
        rootSheet.getListView().setSelection(settingsSelection);
        rootSheet.getListView().setOnItemClickListener((dialog, view, pos, id) -> {
            settingsSelection = pos;
            switch (pos) {
                case 0 -> generalSettings();
                case 1 -> visualSettings();
                case 2 -> settingsPage("Päävalikko", new String[]{"Näkyvät osiot"}, this::homeSectionSettings);
                case 3 -> channelSettings();
                // Mask 2 locks only the second item, "Xtream-tilaus".
                case 4 -> settingsPage("Premium", new String[]{
                        premium() ? premiumStatus() : "Avaa SolleTia Premium",
                        "Xtream-tilaus"}, 2, this::premiumOffer, this::subscription);
                case 5 -> checkUpdates();
                case 6 -> settingsPage("Tietoa sovelluksesta", new String[]{"Tietoa sovelluksesta", "Päivitysloki"},
                        this::about, this::showUpdateHistory);
            }
        });
    }

    private void settingsPage(String title, String[] items, Runnable... actions) {
        settingsPage(title, items, 0, actions);
    }

    private AlertDialog.Builder premiumOptions(
            AlertDialog.Builder dialog, String[] items, int lockedMask, android.content.DialogInterface.OnClickListener listener) {
        // Bit n of lockedMask marks item n as locked. For example, 13 (binary 1101) locks items 0,
        // 2 and 3.
        return premiumOptions(dialog, items, index -> (lockedMask & (1 << index)) != 0, listener);
    }

    private AlertDialog.Builder premiumOptions(AlertDialog.Builder dialog, String[] items,
            IntPredicate isLocked, android.content.DialogInterface.OnClickListener listener) {
        return dialog.setAdapter(new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_list_item_1, items) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // The lock is shown only to users without premium. Locked rows get a colour
                // blended from fg and panel.
                boolean locked = isLocked.test(position) && !premium();
                row.setText(locked ? "🔒  " + items[position] : items[position]);
                int foreground = MainActivity.this.palette.fg;
                row.setTextColor(locked ? Palette.mix(foreground, MainActivity.this.palette.panel, 0.28f) : foreground);
                return row;
            }
        }, listener);
    }

    private void refreshPremiumLists() {
        // Iterates a copy, because the weak set can drop garbage-collected dialogs during the
        // loop.
        List<AlertDialog> active = new ArrayList<>(premiumLists);
        for (AlertDialog dialog : active) {
            if (dialog.isShowing()) dialog.getListView().invalidateViews();
        }
    }

    private void settingsPage(String title, String[] items, int premiumMask, Runnable... actions) {
        AlertDialog.Builder dialog = dialog().setTitle(tr(title));
        if (premiumMask == 0) dialog.setItems(ts(items), null);
        else premiumOptions(dialog, ts(items), premiumMask, null);
        AlertDialog page = dialog.setNegativeButton(tr("Takaisin"), null).show();
        // Registered so refreshPremiumLists can redraw the lock icons after the premium state
        // changes.
        if (premiumMask != 0) premiumLists.add(page);
        // Only these two pages remember their scroll position and are rebuilt by
        // refreshAppearanceSettings.
        boolean appearance = "Yleiset".equals(title) || "Ulkoasu".equals(title);
        if (appearance) {
            appearanceSettingsSheet = page;
            appearanceSettingsTitle = title;
            page.getListView().setSelection(appearanceSettingsPositions.getOrDefault(title, 0));
        }
        page.getListView().setOnItemClickListener((dialog1, view, position, id) -> {
            if (appearance) appearanceSettingsPositions.put(title, position);
            // Bit n of premiumMask locks item n, so masks cover at most 31 items. The items and
            // actions arrays must have the same order and length.
            if (((1 << position) & premiumMask) != 0) {
                if (!requirePremium()) return;
            }
            actions[position].run();
        });
    }

    /**
     * Open sheets are captured before anything is dismissed. Sheets are closed from the top down
     * and reopened root first, so the stacking order and the remembered list positions come back
     * after appearanceChanged. changed runs last so its own dialog ends up on top.
     */
    private void refreshAppearanceSettings(AlertDialog page, Runnable changed) {
        AlertDialog rootSheet = settingsRootSheet;
        AlertDialog appearanceSheet = appearanceSettingsSheet;
        boolean rootOpen = rootSheet != null && rootSheet.isShowing();
        boolean appearanceOpen = appearanceSheet != null && appearanceSheet.isShowing();
        String title = appearanceSettingsTitle;
        page.dismiss();
        if (appearanceOpen) appearanceSheet.dismiss();
        if (rootOpen) rootSheet.dismiss();
        appearanceChanged();
        if (rootOpen) settingsMenu();
        if (appearanceOpen) {
            if ("Yleiset".equals(title)) generalSettings();
            else visualSettings();
        }
        changed.run();
    }

    private void generalSettings() {
        settingsPage("Yleiset", new String[]{
                "Kieli", "Oletusääniraita", "Oletustekstitys", "Lapsilukko",
                "Käynnistysintro", "Sää ja kello", "SolleTia-tili"},
                this::languageMenu, () -> trackLanguageMenu(false), () -> trackLanguageMenu(true),
                this::parentalSettings, this::introSettings, this::weatherSettings,
                this::accountMenu);
    }

    private void trackLanguageMenu(boolean subtitles) {
        // Index 0 is audio and 1 is subtitles. It matches TRACK_SYNC_KEYS so the local and synced
        // keys stay paired.
        String key = TRACK_PREF_KEYS[subtitles ? 1 : 0];
        String selected = settings.getString(key, "");
        List<String> codes = new ArrayList<>();
        // An empty code means the broadcast default. "off" is offered only for subtitles. A stored
        // code missing from this list makes indexOf return -1, so no row is checked.
        codes.add("");
        if (subtitles) codes.add("off");
        Collections.addAll(codes, TRACK_LANGUAGES);
        String[] labels = new String[codes.size()];
        // Language names are shown in the app's own language.
        Locale locale = Locale.forLanguageTag(language);
        for (int i = 0; i < labels.length; i++) {
            String code = codes.get(i);
            labels[i] = code.isEmpty() ? tr("Lähetyksen oletus") : code.equals("off")
                    ? tr("Pois käytöstä") : Locale.forLanguageTag(code).getDisplayLanguage(locale);
        }
        dialog().setTitle(tr(subtitles ? "Oletustekstitys" : "Oletusääniraita"))
                .setSingleChoiceItems(labels, codes.indexOf(selected), (dialog1, which) -> {
                    settings.edit().putString(key, codes.get(which)).apply();
                    syncAccountSetting(TRACK_SYNC_KEYS[subtitles ? 1 : 0], codes.get(which));
                    dialog1.dismiss();
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void visualSettings() {
        // Mask 13 locks "Valitse teema", "Taustaväri" and "Tekstin väri" behind premium.
        settingsPage("Ulkoasu", new String[]{
                "Valitse teema", "Fonttikoko", "Taustaväri", "Tekstin väri",
                "Neonhehku", "Näytönsäästäjä"}, 13,
                this::themeMenu, this::fontMenu, () -> colorMenu(true), () -> colorMenu(false),
                this::neonGlowSettings, this::idleSaverSettings);
    }

    private void idleSaverSettings() {
        settingsPage("Näytönsäästäjä", new String[]{"Tyyli", "Käynnistysviive"},
                this::idleSaverStyle, this::idleSaverDelay);
    }

    private void idleSaverStyle() {
        dialog().setTitle(tr("Tyyli"))
                .setSingleChoiceItems(ts(SAVER_STYLES),
                        settings.getInt("idle-saver-style", 0), (picker, which) -> {
                    settings.edit().putInt("idle-saver-style", which).apply();
                    // Restarts the idle timer so the saver does not appear right after a setting
                    // is changed.
                    lastInteraction = SystemClock.elapsedRealtime();
                    picker.dismiss();
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void idleSaverDelay() {
        int[] values = {0, 1, 5, 10, 20};
        String[] labels = {tr("Pois käytöstä"), "1 min", "5 min", "10 min", "20 min"};
        // binarySearch needs values to stay sorted ascending. A stored value not in the list gives
        // a negative index, so no row is checked.
        int selected = Arrays.binarySearch(values, settings.getInt("idle-saver-minutes", 5));
        dialog().setTitle(tr("Näytönsäästäjä"))
                .setSingleChoiceItems(labels, selected, (picker, which) -> {
                    settings.edit().putInt("idle-saver-minutes", values[which]).apply();
                    lastInteraction = SystemClock.elapsedRealtime();
                    picker.dismiss();
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    // Refreshes the clock and weather of a shown screensaver, or shows it once the idle
    // delay has passed on the home screen.
    private void updateIdleSaver() {
        if (idleSaver != null) {
            // With weather hidden, the place is empty and no temperature is shown.
            String selectedPlace = settings.getBoolean("weather-visible", true)
                    ? settings.getString("weather-place", "").trim() : "";
            // The temperature is added only when it was fetched for this same place less than an
            // hour ago (3,600,000 ms).
            if (selectedPlace.equals(weatherPlace) && !selectedPlace.isEmpty()
                    && degrees != null && SystemClock.elapsedRealtime() - weatherFetched < 3_600_000) {
                selectedPlace += " · " + degrees + " °C";
            }
            idleSaver.setStatus(time(System.currentTimeMillis()), selectedPlace);
            return;
        }
        int minutes = settings.getInt("idle-saver-minutes", 5);
        // While the saver cannot appear, the timer keeps restarting, so the delay counts only from
        // when the home screen is idle and focused.
        if (minutes == 0 || playback != null || intro != null || videoBrowse != null
                || !hasWindowFocus()
                || !home.isShown()) {
            lastInteraction = SystemClock.elapsedRealtime();
            return;
        }
        // For example, 5 minutes needs 300,000 ms of inactivity. The long literal keeps the
        // product from overflowing.
        if (SystemClock.elapsedRealtime() - lastInteraction < minutes * 60_000L) return;
        // Remembers the focused home view so focus can return there when the saver is dismissed.
        saverReturnFocus = home.findFocus();
        idleSaver = new IdleSaver(this, settings.getInt("idle-saver-style", 0));
        idleSaver.setOnClickListener(view -> dismissIdleSaver());
        root.addView(idleSaver, new FrameLayout.LayoutParams(-1, -1));
        idleSaver.requestFocus();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // idleSaver is now set, so this call only fills in the clock and weather and then returns.
        updateIdleSaver();
    }

}
