package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private enum Theme { GLASS, PIXEL, DARK, LIGHT, RETRO }
    /**
     * Each table runs in the same order as the colour names in colorMenu, and index 0 is 0, which
     * means "use the theme default" rather than a colour.
     */
    private static final int[] BACKGROUND_COLORS = {0, -16777216, -591880, -16180682, -16373215, -13234907, -14473943};
    private static final int[] TEXT_COLORS = {0, -1, -15592424, -6891265, -9177142, -12443, -2508033};
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads carry background jobs such as the weather lookup, so results must be
     * posted back through ui before touching views.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private SharedPreferences settings;
    private ListView list;
    private LinearLayout playback;
    private boolean rebuildAfterPlayback;
    private LiveOverlay liveOverlay;
    private final List<Catalog.Channel> visible = new ArrayList<>();
    private Catalog.Playlist catalog = new Catalog.Playlist();
    private Catalog.Guide guide = new Catalog.Guide();
    private Catalog.Source source; private Button sources; private TextView headerStatus; private LinearLayout home;
    private String search = ""; private Theme theme = Theme.DARK; private Palette palette;
    private ChannelRows rows; private Catalog.Channel selected;
    /**
     * Weak keys let a dismissed dialog be collected without being removed from this set by hand.
     */
    private final Set<AlertDialog> premiumLists = Collections.newSetFromMap(new WeakHashMap<AlertDialog, Boolean>());
    private String language = "en"; private int fontSize = 1;
    private void applyFontSize(DialogInterface dialog, int level) { fontSize = level; settings.edit().putInt("font-size", fontSize).apply(); refreshAppearanceSettings((AlertDialog)dialog, this::fontMenu); }
    private void languageMenu() {
        String[] codes = {"en", "fi", "ru", "sv", "de"};
        // An unknown stored language gives -1, so no item starts checked.
        int current = Arrays.asList(codes).indexOf(language);
        dialog().setTitle(tr("Kieli")).setSingleChoiceItems(new String[]{"English", "Suomi", "Русский", "Svenska", "Deutsch"},
            current, (dialog, which) -> { language = codes[which]; settings.edit().putString("language", language).apply(); refreshAppearanceSettings((AlertDialog)dialog, this::languageMenu); })
            .setNegativeButton(tr("Takaisin"), null).create().show();
    }
    private void subscription() {
        if (!requirePremium()) return;
        if (source == null || !source.kind.equals("xtream")) { message("Xtream-tilaus", "Lisää ensin Xtream-lähde."); return; }
        String expiration = tr("Palvelu ei ilmoita päättymispäivää");
        long expiry = settings.getLong("expiry." + source.key(), 0);
        if (expiry > 0) {
            DateFormat dates = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag(language));
            long remaining = expiry - System.currentTimeMillis();
            // This rounds up to whole days. 1 ms left gives 1 day, exactly 86 400 000 ms gives 1,
            // and one ms more gives 2. Zero or negative counts as ended.
            int days = remaining <= 0 ? 0 : (int)((remaining - 1) / 86400000L + 1);
            expiration = tr("Päättymispäivä") + " · " + dates.format(new Date(expiry)) + "\n" + (days == 0 ? tr("Tilaus on päättynyt") : tr("Päiviä jäljellä") + " · " + days);
        }
        message("Xtream-tilaus", expiration);
    }
    private void about() {
        String version = "";
        // If the lookup fails, the version stays empty and the text starts with "SolleTia ".
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException ignored) {}
        LinearLayout form = form();
        TextView text = label("SolleTia " + version + "\n\n" + tr("SolleTia on soitin omille soittolistoillesi. SolleTia ei tarjoa, myy eikä jaa kanavia, soittolistoja tai sisältötilauksia."), 16, palette.fg);
        text.setPadding(0, dp(8), 0, dp(14)); form.addView(text);
        dialog().setTitle(tr("Tietoa sovelluksesta")).setView(form).setPositiveButton(tr("Sulje"), null).show();
    }
    /**
     * The query is stored trimmed and in lower case under Locale.ROOT, so filtering does not
     * depend on the device locale.
     */
    private void searchMenu() { LinearLayout form = form(); EditText field = field(form, "Kanavan nimi", search, InputType.TYPE_CLASS_TEXT); showForm(dialog().setTitle(tr("Hae kanavia")).setView(form).setPositiveButton(tr("Hae"), (dialog, which) -> { search = field.getText().toString().trim().toLowerCase(Locale.ROOT); filter(true); }).setNeutralButton(tr("Tyhjennä"), (dialog, which) -> { search = ""; filter(true); }).setNegativeButton(tr("Peruuta"), null).create(), form, field); }
    /**
     * A detached view has no window token; without this check the keyboard call would have no
     * window to act on.
     */
    private void hideKeyboard(View source) { InputMethodManager input = getSystemService(InputMethodManager.class); if (input != null && source.getWindowToken() != null) input.hideSoftInputFromWindow(source.getWindowToken(), 0); }
    private void showForm(AlertDialog dialog, LinearLayout form, EditText field) {
        // The keyboard stays closed when the form opens and only appears when the user picks the
        // field.
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Runnable hide = () -> hideKeyboard(form);
        dialog.setOnCancelListener(ignored -> hide.run());
        dialog.setOnDismissListener(ignored -> hide.run());
        dialog.show();
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            // Pressing Done acts like the positive button, so a form can be sent without leaving
            // the keyboard.
            hide.run(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); return true;
        });
        // Moving focus onto any dialog button closes the keyboard so it does not cover the
        // buttons.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button view = dialog.getButton(button);
            if (view != null) view.setOnFocusChangeListener((ignored, focused) -> { if (focused) hide.run(); });
        }
    }
    private void colorMenu(boolean background) {
        String[] names = background ? ts("Teeman oletus", "Musta", "Valkoinen", "Tummansininen", "Tummanvihreä", "Viininpunainen", "Hiilenharmaa") : ts("Teeman oletus", "Valkoinen", "Musta", "Vaaleansininen", "Minttu", "Meripihka", "Laventeli");
        int[] values = background ? BACKGROUND_COLORS : TEXT_COLORS;
        String key = background ? "background-color" : "text-color";
        int current = settings.getInt(key, 0), checked = 0;
        // A stored value missing from the table falls back to the first entry, the theme default.
        for (int index = 0; index < values.length; index++) if (current == values[index]) checked = index;
        dialog().setTitle(tr(background ? "Taustaväri" : "Tekstin väri")).setSingleChoiceItems(names, checked, (dialog, which) -> {
            // Premium is checked again at the moment of the click, because the dialog may have
            // been opened while premium was still active.
            if (!premium()) { dialog.dismiss(); return; }
            int nextBackground = background ? values[which] : settings.getInt("background-color", 0);
            int nextText = background ? settings.getInt("text-color", 0) : values[which];
            Palette next = new Palette(theme, nextBackground, nextText);
            SharedPreferences.Editor changes = settings.edit().putInt(key, values[which]);
            // If Palette changed the requested text colour, the stored text colour is dropped
            // rather than kept, and the user is told.
            if (nextText != 0 && next.fg != nextText) { changes.remove("text-color"); toast("Tekstin väri vaihdettiin luettavaksi."); }
            changes.apply(); refreshAppearanceSettings((AlertDialog)dialog, () -> colorMenu(background));
        }).setNegativeButton(tr("Takaisin"), null).create().show();
    }
    private void themeMenu() { if (!requirePremium()) return; dialog().setTitle(tr("Teema")).setSingleChoiceItems(ts("Valolasi", "Palikkamaailma", "Tumma", "Vaalea", "8-bittinen"), theme.ordinal(), (dialog, which) -> {
        if (!premium()) { dialog.dismiss(); return; }
        // A new theme clears custom background and text colours so they do not carry over onto a
        // palette they were not chosen for.
        theme = Theme.values()[which]; settings.edit().putString("theme", theme.name()).remove("light").remove("background-color").remove("text-color").apply(); refreshAppearanceSettings((AlertDialog)dialog, this::themeMenu);
    }).setNegativeButton(tr("Takaisin"), null).create().show(); }
    private void appearanceChanged() {
        if (playback != null) {
            // While playback is open only the palette is swapped. The home view is rebuilt once
            // playback closes.
            palette = premium() ? new Palette(theme, settings.getInt("background-color", 0), settings.getInt("text-color", 0)) : new Palette(Theme.DARK, 0, 0);
            rebuildAfterPlayback = true;
            return;
        }
        closeVideos(false); buildHome(); sources.requestFocus();
    }
    private Integer degrees; private long weatherFetched, weatherNext; private int weatherGeneration; private String weatherPlace = "";
    private void updateHeaderStatus() {
        if (headerStatus == null) return;
        // A new place bumps the generation, so a lookup still running for the old place is ignored
        // when it returns.
        long now = SystemClock.elapsedRealtime(); String place = settings.getString("weather-place", ""); if (!place.equals(weatherPlace)) { weatherGeneration++; weatherPlace = place; degrees = null; weatherNext = 0; }
        boolean configured = settings.getBoolean("weather-visible", true) && !place.isEmpty();
        // weatherNext is set before the fetch starts, so later calls within 20 minutes do not
        // start a second lookup. A failure retries after 5 minutes. Fetches run only while home is
        // on screen.
        if (configured && now >= weatherNext && home.isShown()) { int generation = ++weatherGeneration; weatherNext = now + 20 * 60_000; workers.execute(() -> { Integer result = null; try { result = LocalWeather.temperature(place); } catch (Exception ignored) {} Integer value = result; ui.post(() -> { if (generation != weatherGeneration || isDestroyed()) return; if (value == null) weatherNext = SystemClock.elapsedRealtime() + 5 * 60_000; else { degrees = value; weatherFetched = SystemClock.elapsedRealtime(); } updateHeaderStatus(); }); }); }
        // A temperature older than 60 minutes is left out, and only the place name is shown.
        String status = time(System.currentTimeMillis()); if (configured) status = (degrees == null || now - weatherFetched >= 60 * 60_000 ? place + " · " : place + " · " + degrees + " °C · ") + status;
        // Text is set only when it changes, to avoid a needless relayout on every refresh.
        if (!status.contentEquals(headerStatus.getText())) headerStatus.setText(status);
    }
    private void weatherSettings() { LinearLayout form = form(); EditText place = field(form, "Paikkakunta Suomessa", settings.getString("weather-place", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); place.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)}); CheckBox visible = new CheckBox(form.getContext()); visible.setText(tr("Näytä sää")); visible.setChecked(settings.getBoolean("weather-visible", true)); form.addView(visible); showForm(dialog().setTitle(tr("Sää ja kello")).setMessage(tr("Säätiedot: Ilmatieteen laitos, CC BY 4.0")).setView(form).setPositiveButton(tr("Tallenna"), (dialog, which) -> { settings.edit().putString("weather-place", place.getText().toString().trim()).putBoolean("weather-visible", visible.isChecked()).apply(); updateHeaderStatus(); }).setNegativeButton(tr("Peruuta"), null).create(), form, place); }

    private boolean isTestChannel(Catalog.Channel c) {
        // Channels bundled as app resources count as test channels and can never be locked.
        return c != null && c.url.startsWith("android.resource://");
    }

    private void openTestChannel() {
        closePlayback();
        showPlayback(new Catalog.Channel("demo", "SolleTia-testikanava", "Testi", "demo",
                "android.resource://" + getPackageName() + "/2131427328"));
    }

    // ── LAPSILUKKO ───────────────────────────

    private String lockSetKey() { return source == null ? "" : "parental-channels." + source.key(); }
    /**
     * With no source there is no lock set, so nothing is locked.
     */
    private boolean locked(Catalog.Channel channel) {
        String key = lockSetKey();
        return !key.isEmpty() && !isTestChannel(channel) && settings.getStringSet(key, Collections.emptySet()).contains(channel.id);
    }
    private void channelActions(Catalog.Channel channel) {
        boolean isLocked = locked(channel);
        AlertDialog channelDialog = premiumOptions(dialog().setTitle(tr(channel.name)), ts("Suosikki", "Ohjelmat", isLocked ? "Poista kanavan lukitus" : "Lukitse kanava", "Yhdistä ohjelmaoppaaseen"), 10, (ignored, which) -> {
            // The channel list may have been reloaded while the dialog was open. A stale channel
            // is then ignored.
            if (source == null || !catalog.channels.contains(channel)) return;
            if (which == 0) { selected = channel; toggleFavorite(); }
            else if (which == 1) showSchedule(channel);
            else if (which == 2) updateLock(channel, !isLocked);
            else if (which == 3) guideMappingSearch(channel);
        }).setNegativeButton(tr("Sulje"), null).show();
        premiumLists.add(channelDialog);
    }
    private void guideMappingSearch(Catalog.Channel channel) {
        if (!requirePremium() || source == null) return;
        if (guide.programmes.isEmpty()) { message("Yhdistä ohjelmaoppaaseen", "Lataa ensin XMLTV-ohjelmaopas."); return; }
        // The source key is captured now. Each later callback checks that the active source has
        // not changed before it saves anything.
        String expectedSource = source.key(); LinearLayout form = form();
        EditText search = field(form, "Ohjelmaoppaan kanavan nimi", channel.name, InputType.TYPE_CLASS_TEXT);
        String mapKey = guideMappingKey(expectedSource, channel);
        AlertDialog.Builder dialog = dialog().setTitle(tr("Yhdistä ohjelmaoppaaseen")).setView(form)
            .setPositiveButton(tr("Hae"), (ignored, which) -> guideMappingResults(expectedSource, channel, search.getText().toString().trim())).setNegativeButton(tr("Peruuta"), null);
        if (settings.contains(mapKey)) dialog.setNeutralButton(tr("Automaattinen"), (ignored, which) -> {
            if (source != null && expectedSource.equals(source.key()) && requirePremium()) {
                settings.edit().remove(mapKey).apply();
                refreshGuideMappingRows();
            }
        });
        showForm(dialog.create(), form, search);
    }
    private void guideMappingResults(String expectedSource, Catalog.Channel channel, String query) {
        if (source == null || !expectedSource.equals(source.key()) || !requirePremium()) return;
        Map<String, String> reverseNames = new HashMap<>();
        // This turns names into a guide-key to display-name map. When several names share one key,
        // putIfAbsent keeps the first one the iteration yields.
        for (Map.Entry<String, String> entry : guide.names.entrySet()) reverseNames.putIfAbsent(entry.getValue(), entry.getKey());
        List<String> matches = new ArrayList<>();
        String needle = ChannelCleanup.identify(query).base;
        for (String candidate : guide.programmes.keySet()) {
            String displayName = reverseNames.getOrDefault(candidate, candidate);
            // An empty query matches every guide channel.
            if (needle.isEmpty() || displayName.toLowerCase(Locale.ROOT).contains(needle)
                    || candidate.toLowerCase(Locale.ROOT).contains(needle)) matches.add(candidate);
        }
        if (matches.isEmpty()) {
            dialog().setTitle(tr("Yhdistä ohjelmaoppaaseen"))
                .setMessage(tr("Ohjelmaoppaasta ei löytynyt kanavia tällä haulla."))
                .setPositiveButton(tr("Hae uudelleen"), (ignored, which) -> guideMappingSearch(channel))
                .setNegativeButton(tr("Sulje"), null).show();
            return;
        }
        matches.sort(Comparator.comparing(value -> reverseNames.getOrDefault(value, value)));
        // At most 100 matches are listed. Because names is a prefix of the sorted matches, which
        // indexes matches directly.
        int shown = Math.min(100, matches.size());
        String[] names = new String[shown];
        for (int index = 0; index < shown; index++) {
            String value = matches.get(index);
            names[index] = reverseNames.containsKey(value) ? reverseNames.get(value) + " · " + value : value;
        }
        dialog().setTitle(channel.name).setItems(names, (ignored, which) -> {
            if (source == null || !expectedSource.equals(source.key()) || !requirePremium()) return;
            settings.edit().putString(guideMappingKey(expectedSource, channel), matches.get(which)).apply();
            refreshGuideMappingRows(); toast("Ohjelmaoppaan kanava tallennettu.");
        }).setNeutralButton(tr("Hae uudelleen"), (ignored, which) -> guideMappingSearch(channel))
            .setNegativeButton(tr("Sulje"), null).show();
    }
    private String guideMappingKey(String sourceKey, Catalog.Channel channel) {
        return "guide.match." + sourceKey + "." + channel.id;
    }
    /**
     * A saved manual mapping wins. If its guide key is no longer in the guide, automatic matching
     * is used instead.
     */
    private List<Catalog.Programme> mappedGuide(Catalog.Guide values, String sourceKey, Catalog.Channel channel) {
        if (sourceKey != null) {
            String mapped = settings.getString(guideMappingKey(sourceKey, channel), "");
            if (!mapped.isEmpty()) {
                List<Catalog.Programme> schedule = values.programmes.get(mapped);
                if (schedule != null) return schedule;
            }
        }
        return values.forChannel(channel);
    }
    private void refreshGuideMappingRows() {
        refreshGuideRows(list, visible);
        if (liveOverlay != null) refreshGuideRows(liveOverlay.channels, liveOverlay.matches);
        updatePreviewProgramme(); queueShortGuide();
    }
    private void updateLock(Catalog.Channel channel, boolean shouldLock) {
        String key = lockSetKey();
        if (key.isEmpty() || isTestChannel(channel)) return;
        Runnable change = () -> {
            // The source may have changed while the PIN dialog was open. The change then applies
            // to no set rather than the wrong one.
            if (!key.equals(lockSetKey())) return;
            // The set is copied because the one returned by getStringSet must not be modified in
            // place.
            Set<String> ids = new HashSet<>(settings.getStringSet(key, Collections.emptySet()));
            if (shouldLock) ids.add(channel.id); else ids.remove(channel.id);
            settings.edit().putStringSet(key, ids).apply();
            rows.notifyDataSetChanged();
            if (liveOverlay != null) liveOverlay.adapter.notifyDataSetChanged();
            toast(shouldLock ? "Kanava lukittu." : "Kanavan lukitus poistettiin.");
        };
        // Locking or unlocking the first channel requires a PIN to be set first.
        if (settings.getString("parental-pin", "").isEmpty()) setParentalPin(change);
        else askParentalPin(change);
    }
    private void authorizeChannel(Runnable action) {
        String listKey = lockSetKey(); View current = playback;
        // The action runs only if the source and the playback view are still the ones present when
        // the PIN was requested.
        askParentalPin(() -> { if (listKey.equals(lockSetKey()) && playback == current && !isDestroyed()) action.run(); });
    }
    private void parentalSettings() {
        Runnable manage = () -> setParentalPin(() -> toast("PIN-koodi tallennettu."));
        if (settings.getString("parental-pin", "").isEmpty()) manage.run();
        else askParentalPin(manage);
    }
    private EditText pinField(LinearLayout form, String hint) {
        EditText field = field(form, hint, "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        return field;
    }
    private void setParentalPin(Runnable done) {
        LinearLayout form = form();
        EditText first = pinField(form, "Uusi PIN-koodi");
        EditText second = pinField(form, "Vahvista PIN-koodi");
        AlertDialog dialog = dialog().setTitle(tr("Lapsilukko")).setView(form).setPositiveButton(tr("Tallenna"), null).setNegativeButton(tr("Peruuta"), null).create();
        // The confirmation field gets the Done handling, so Done on the second field tries to
        // save.
        showForm(dialog, form, second);
        // The listener is replaced after show(). A failed check then keeps the dialog open,
        // whereas the default button handler would close it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String pin = first.getText().toString();
            if (!ChannelPin.valid(pin)) { first.setError(tr("Käytä 4–8 numeroa.")); return; }
            if (!pin.contentEquals(second.getText())) { second.setError(tr("PIN-koodit eivät täsmää.")); return; }
            // If storing fails, the dialog stays open and done is not run.
            try { settings.edit().putString("parental-pin", ChannelPin.create(pin)).apply(); dialog.dismiss(); done.run(); }
            catch (GeneralSecurityException ignored) { toast("PIN-koodia ei voitu tallentaa."); }
        });
    }
}
