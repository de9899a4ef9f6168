package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.LruCache;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public final class MainActivity extends Activity {
    private boolean favoritesOnly;
    private String group;
    private ListView groupList;
    private SidebarRows groupRows;
    private int guideRequest;
    private long guideShiftMillis;
    private LinearLayout home;
    private int homePage;
    private Catalog.Channel lastLive;
    private ListView list;
    private LiveOverlay liveOverlay;
    private boolean loading;
    private Catalog.Source pendingSource;
    private boolean previewing;
    private Catalog.Channel previousLive;
    private ChannelRows rows;
    private int savedChannelSelection;
    private int savedGroupSelection;
    private Catalog.Channel selected;
    private SharedPreferences settings;
    private boolean shortGuideAvailable;
    private boolean shortGuideBusy;
    private Catalog.Source source;
    private int sourceRequest;
    private VideoBrowse videoBrowse;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private final ExecutorService shortGuideWorker =
            Executors.newSingleThreadExecutor();
    private final List<Catalog.Channel> visible = new ArrayList<>();
    private final Map<VideoCatalog.Section, Map<String, String>> groupCache =
            new EnumMap<>(VideoCatalog.Section.class);
    private final LruCache<String, List<VideoCatalog.Item>> videoCache =
            new LruCache<String, List<VideoCatalog.Item>>(24000) {
                @Override protected int sizeOf(String key, List<VideoCatalog.Item> value) {
                    return Math.max(1200, value.size());
                }
            };
    private final Map<String, Catalog.Source> profiles = new LinkedHashMap<>();
    private final Map<String, String> selectedByGroup = new HashMap<>();
    private Catalog.Playlist catalog = new Catalog.Playlist();
    private Catalog.Guide guide = new Catalog.Guide();
    private String loadedGuideIdentity = "";
    private Set<String> favorites = new HashSet<>();
    private String search = "";
    private String catalogStatus = "";
    private String guideStatus = "";
    private final List<String> sidebarGroups = new ArrayList<>();
    private final List<String> favoriteOrder = new ArrayList<>();
    private final Set<String> hiddenGroups = new HashSet<>();
    private final LruCache<String, CachedShortGuide> shortGuides = new LruCache<>(512);
    private final Runnable shortGuideCheck = this::loadVisibleShortGuide;
    private int savedChannelScroll = -1;
    private int savedGroupScroll = -1;
    /**
     * A weak set lets dismissed dialogs be collected without removing them by hand.
     */
    private final Set<AlertDialog> premiumContent =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<String> cloudPlaylists = new HashSet<>();

    private static final class CachedShortGuide {
        final List<Catalog.Programme> entries;
        final long refreshAt;

        CachedShortGuide(List<Catalog.Programme> entries, long refreshAt) {
            this.entries = entries;
            this.refreshAt = refreshAt;
        }
    }

    private void loadSource(Catalog.Source pendingSource, Uri uri, Runnable after) {
        if (!canUseSource(pendingSource)) {
            premiumOffer();
            return;
        }
        // Each call takes a new request number that the posted callbacks compare against.
        int request = ++sourceRequest;
        this.pendingSource = pendingSource;
        loading = true;
        catalogStatus = "Ladataan kanavia\u2026";
        updateSummary();
        workers.execute(() -> {
            // A newly picked file is copied into app storage under the source address.
            File file = uri == null ? null : new File(getFilesDir(), pendingSource.address);
            try {
                Catalog.Playlist playlist;
                switch (pendingSource.kind) {
                    case "xtream":
                        playlist = Catalog.xtream(pendingSource);
                        break;
                    case "m3u":
                        playlist = Catalog.m3u(Catalog.open(pendingSource.address), pendingSource.address);
                        break;
                    case "file":
                        if (file != null) {
                            copyPlaylist(uri, file);
                        }
                        playlist = Catalog.m3u(new FileInputStream(new File(getFilesDir(), pendingSource.address)),
                                "");
                        break;
                    default:
                        playlist = new Catalog.Playlist();
                        playlist.channels.add(new Catalog.Channel("demo", "SolleTia-testikanava", "Testi", "demo",
                                "android.resource://" + getPackageName() + "/2131427328"));
                        break;
                }
                // An xtream source is accepted even with no channels. Every other kind must yield
                // at least one.
                if (playlist.channels.isEmpty() && !pendingSource.kind.equals("xtream")) {
                    throw new IOException("Kanaval\u00e4hteest\u00e4 ei l\u00f6ytynyt toistettavia kanavia.");
                }
                String encoded = pendingSource.encode().toString();
                Catalog.Playlist loaded = playlist;
                ui.post(() -> {
                    // Only the newest load may apply its result. A reply from an older request, or
                    // one that arrives after the activity is destroyed, falls through and deletes
                    // the copied file.
                    if (request == sourceRequest && !isDestroyed()) {
                        // Premium is checked again on arrival because it may have lapsed while the
                        // playlist was loading.
                        if (!canUseSource(pendingSource)) {
                            handlePremiumExpiry();
                            return;
                        }
                        this.pendingSource = null;
                        Catalog.Source previous = this.source;
                        // A reload of the same source key keeps the browsing state that is reset
                        // below.
                        boolean sameSource = previous != null && previous.key().equals(pendingSource.key());
                        closePlayback();
                        closeVideos(false);
                        videoCache.evictAll();
                        groupCache.clear();
                        this.source = pendingSource;
                        // put returns the previous profile under this key. For a cloud source, the
                        // sync below is skipped only when the map already held this exact object.
                        Catalog.Source replaced = profiles.put(pendingSource.key(), this.source);
                        boolean cloud = cloudPlaylists.contains(this.source.key());
                        SharedPreferences.Editor editor = settings.edit()
                                .putLong("expiry." + this.source.key(), loaded.expiryAt);
                        if (cloud) {
                            editor.putString("cloud-source", this.source.key());
                        } else {
                            editor.putString("source", encoded).putString("active-profile", this.source.key())
                                    .remove("cloud-source");
                        }
                        saveProfiles(editor);
                        editor.apply();
                        if (!cloud || replaced != this.source) {
                            syncPlaylist(this.source, false);
                        }
                        // Favourites and their order are stored per viewer. Hidden groups are
                        // stored per source only.
                        favorites = new HashSet<>(settings.getStringSet(viewerKey("stars." + this.source.key()),
                                new HashSet<>()));
                        this.catalog = loaded;
                        hiddenGroups.clear();
                        hiddenGroups.addAll(settings.getStringSet("hidden." + this.source.key(), new HashSet<>()));
                        favoriteOrder.clear();
                        try {
                            JSONArray order = new JSONArray(settings.getString(viewerKey("star.order."
                                    + this.source.key()), "[]"));
                            for (int index = 0; index < order.length(); index++) {
                                favoriteOrder.add(order.getString(index));
                            }
                        } catch (JSONException ignored) {
                            // A damaged order keeps the entries read so far.
                        }
                        rebuildGroups();
                        if (!sameSource) {
                            savedChannelScroll = -1;
                            savedGroupScroll = -1;
                            savedChannelSelection = -1;
                            savedGroupSelection = -1;
                            selectedByGroup.clear();
                            favoritesOnly = false;
                            group = null;
                            search = "";
                            previousLive = null;
                            lastLive = null;
                        } else if (!sidebarGroups.contains(group)) {
                            group = null;
                        }
                        if (!sameSource) {
                            groupList.setSelection(homeGroupPosition());
                        }
                        groupRows.notifyDataSetChanged();
                        if (sameSource) {
                            // Earlier channel objects are resolved again against the new catalog.
                            previousLive = matchingChannel(previousLive);
                            lastLive = matchingChannel(lastLive);
                        }
                        selected = null;
                        loading = false;
                        catalogStatus = "";
                        filter(false);
                        refreshGuide();
                        openStartupScreen();
                        if (after != null) {
                            after.run();
                        }
                        return;
                    }
                    // Only a freshly copied file is removed. A reload without a uri never deletes
                    // the stored copy.
                    if (file != null) {
                        file.delete();
                    }
                });
            } catch (Exception e) {
                // A failed load removes the partial copy, so the next reload does not read it.
                if (file != null) {
                    file.delete();
                }
                ui.post(() -> {
                    if (request == sourceRequest && !isDestroyed()) {
                        if (!canUseSource(pendingSource)) {
                            handlePremiumExpiry();
                            return;
                        }
                        this.pendingSource = null;
                        loading = false;
                        catalogStatus = "Kanavien lataus ep\u00e4onnistui";
                        updateSummary();
                        message("Kanaval\u00e4hteen virhe", errorText(e, "Tarkista osoite, tunnukset ja verkkoyhteys."));
                    }
                });
            }
        });
    }

    /** Shows known, user-readable failures as they are and everything else as the fallback text. */
    private static String errorText(Exception e, String fallback) {
        String message = e.getMessage();
        // Only messages with these prefixes are shown as they are. Any other text, or a null
        // message, gives the fallback.
        if (message != null && (message.startsWith("Palvelin palautti virheen HTTP ")
                || message.startsWith("Xtream-kirjautuminen ep\u00e4onnistui")
                || message.startsWith("Kanaval\u00e4hteest\u00e4 ei l\u00f6ytynyt")
                || message.startsWith("Ladattava tiedosto on liian suuri"))) {
            return message;
        }
        return fallback;
    }

    private void copyPlaylist(Uri uri, File file) throws IOException {
        try (InputStream stream = getContentResolver().openInputStream(uri)) {
            // openInputStream may return null, and that case is reported as an IOException.
            if (stream == null) {
                throw new IOException("Tiedostoa ei saatu avattua.");
            }
            // The copy is capped at 33554432 bytes (32 MiB).
            try (InputStream limited = Catalog.limited(stream, 33554432);
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = limited.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * The custom XMLTV URL and the time shift are stored per source, with one shared key when no
     * source is set.
     */
    private String guideKey() {
        return source == null ? "guide.unassigned" : "guide." + source.key();
    }

    private void guideMenu() {
        if (!requirePremium()) {
            return;
        }
        AlertDialog dialog = dialog().setTitle(tr("Ohjelmaopas"))
                .setItems(ts("Oma XMLTV-linkki", "K\u00e4yt\u00e4 kanaval\u00e4hteen EPG:t\u00e4",
                        "P\u00e4ivit\u00e4 ohjelmatiedot", "Hae ohjelman nimell\u00e4", "EPG:n aikakorjaus"), null)
                .setNegativeButton(tr("Takaisin"), null).show();
        dialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            if (!requirePremium()) {
                return;
            }
            if (position == 0) {
                guideForm();
            }
            if (position == 1) {
                // Removing the custom URL makes refreshGuide fall back to the playlist's own guide
                // URL.
                settings.edit().remove(guideKey()).apply();
                refreshGuide();
            }
            if (position == 2) {
                refreshGuide();
            }
            if (position == 3) {
                programmeSearch();
            }
            if (position == 4) {
                // Only this entry closes the menu. The others leave it open.
                dialog.dismiss();
                guideShiftMenu();
            }
        });
    }

    private void guideShiftMenu() {
        if (!requirePremium()) {
            return;
        }
        String key = guideKey() + ".shiftMinutes";
        // Choices from -360 to +360 minutes in half-hour steps.
        String[] choices = new String[25];
        int current = settings.getInt(key, 0);
        for (int index = 0; index < 25; index++) {
            int minutes = (index - 12) * 30;
            choices[index] = minutes == 0 ? "0 min" : String.format(Locale.ROOT, "%+d min", Integer.valueOf(minutes));
        }
        // The checked row comes from the stored minutes. For example, -90 gives -3 + 12 = 9.
        dialog().setTitle(tr("EPG:n aikakorjaus")).setSingleChoiceItems(choices, current / 30 + 12, (di, which) -> {
            if (!requirePremium()) {
                return;
            }
            int minutes = (which - 12) * 30;
            settings.edit().putInt(key, minutes).apply();
            // For example, 90 minutes becomes 5,400,000 ms.
            guideShiftMillis = minutes * 60000L;
            rows.notifyDataSetChanged();
            LiveOverlay overlay = this.liveOverlay;
            if (overlay != null) {
                overlay.adapter.notifyDataSetChanged();
            }
            updatePreviewProgramme();
            di.dismiss();
        }).setNegativeButton(tr("Sulje"), null).show();
    }

    private void guideForm() {
        if (!requirePremium()) {
            return;
        }
        LinearLayout layout = form();
        EditText text = field(layout, "XMLTV-linkki (https://\u2026)", settings.getString(guideKey(), ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        AlertDialog dialog = dialog().setTitle(tr("Oma ohjelmaopas")).setView(layout)
                .setPositiveButton(tr("Tallenna ja p\u00e4ivit\u00e4"), null).setNegativeButton(tr("Peruuta"), null)
                .create();
        showForm(dialog, layout, text);
        premiumContent.add(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Premium is checked again at save time because it can lapse while the form is open.
            if (!premium()) {
                dialog.dismiss();
                premiumOffer();
                return;
            }
            try {
                // An invalid URL shows its message as a toast and keeps the form open.
                String url = Catalog.checkedUrl(text.getText().toString());
                settings.edit().putString(guideKey(), url).apply();
                hideKeyboard(layout);
                dialog.dismiss();
                refreshGuide();
            } catch (IOException e) {
                toast(e.getMessage());
            }
        });
    }

    private List<Catalog.Programme> programmeEntries(Catalog.Channel channel, long now) {
        Catalog.Guide guide = this.guide;
        Catalog.Source source = this.source;
        List<Catalog.Programme> entries = mappedGuide(guide, source == null ? null : source.key(), channel);
        // The mapped guide wins while it still has upcoming entries. Otherwise a cached short
        // guide with upcoming entries is used. Failing both, the mapped list is returned as it is.
        if (hasUpcoming(entries, now)) {
            return entries;
        }
        CachedShortGuide cached = shortGuides.get(channel.id);
        return cached != null && hasUpcoming(cached.entries, now) ? cached.entries : entries;
    }

    private boolean hasUpcoming(List<Catalog.Programme> entries, long now) {
        // Only the last entry is checked, so entries must end in time order.
        return !entries.isEmpty() && entries.get(entries.size() - 1).stop > now;
    }

    private void queueShortGuide() {
        // Removing any pending check first means at most one is queued. The 180 ms delay merges
        // rapid calls.
        ui.removeCallbacks(shortGuideCheck);
        if (homePage == 2) {
            Catalog.Source source = this.source;
            if (source != null && "xtream".equals(source.kind) && premium()) {
                ui.postDelayed(shortGuideCheck, 180L);
            }
        }
    }

    /** Requests the short guide of the first visible channel that has no upcoming programmes. */
    private void loadVisibleShortGuide() {
        Catalog.Source source = this.source;
        if (!shortGuideBusy && source != null && "xtream".equals(source.kind) && premium() && homePage == 2
                && list.isShown() && !visible.isEmpty()) {
            int first = Math.max(0, list.getFirstVisiblePosition());
            // At least one row is scanned even before any child views exist. For example, first 10
            // with 6 children scans positions 10 to 15.
            int end = Math.min(visible.size(), Math.max(1, list.getChildCount()) + first);
            // The shift moves programmes later. A +60 min shift compares entries against a clock
            // one hour behind.
            long now = System.currentTimeMillis() - guideShiftMillis;
            long elapsed = SystemClock.elapsedRealtime();
            for (int position = first; position < end; position++) {
                Catalog.Channel channel = visible.get(position);
                if (!hasUpcoming(mappedGuide(this.guide, source.key(), channel), now)) {
                    CachedShortGuide cached = shortGuides.get(channel.id);
                    // A cached answer is requested again once its refresh time has passed.
                    if (cached == null || cached.refreshAt <= elapsed) {
                        requestShortGuide(source, channel);
                        // Only one short guide request runs at a time. The next visible channel is
                        // checked after this reply, through queueShortGuide.
                        return;
                    }
                }
            }
        }
    }

    private void requestShortGuide(Catalog.Source source, Catalog.Channel channel) {
        // refreshGuide increments guideRequest, so a reply to a request made before a refresh is
        // dropped.
        int request = this.guideRequest;
        shortGuideBusy = true;
        shortGuideWorker.execute(() -> {
            List<Catalog.Programme> found;
            try {
                found = Catalog.shortGuide(source, channel);
            } catch (Exception e) {
                found = Collections.emptyList();
            }
            final List<Catalog.Programme> entries = found;
            ui.post(() -> {
                // The busy flag is cleared even for stale or destroyed replies, so the check
                // queued afterwards can go on.
                shortGuideBusy = false;
                if (isDestroyed()) {
                    return;
                }
                // Results are kept only if the source is the same object and no guide refresh has
                // happened since the request.
                if (this.source == source && request == this.guideRequest && premium()) {
                    // Empty answers are retried sooner than filled ones.
                    shortGuides.put(channel.id,
                            new CachedShortGuide(entries,
                                    SystemClock.elapsedRealtime() + (entries.isEmpty() ? 120000 : 300000)));
                    if (!entries.isEmpty()) {
                        shortGuideAvailable = true;
                        if (this.list.isShown()) {
                            refreshGuideRows(this.list, visible);
                        }
                        LiveOverlay overlay = this.liveOverlay;
                        if (overlay != null) {
                            refreshGuideRows(overlay.channels, this.liveOverlay.matches);
                        }
                        updateSummary();
                        updatePreviewProgramme();
                    }
                }
                queueShortGuide();
            });
        });
    }

    private void refreshGuide() {
        // The increment invalidates in-flight XMLTV and short guide replies, and the cleared cache
        // forces new short guide requests.
        int request = ++guideRequest;
        shortGuides.evictAll();
        shortGuideAvailable = false;
        queueShortGuide();
        // The shift is read again because it is stored per source.
        guideShiftMillis = settings.getInt(guideKey() + ".shiftMinutes", 0) * 60000L;
        // Without premium, the guide is emptied and nothing is fetched.
        if (!premium()) {
            guide = new Catalog.Guide();
            guideStatus = "";
            updateSummary();
            return;
        }
        String custom = settings.getString(guideKey(), "").trim();
        // A custom URL overrides the playlist's guide URL.
        String url = custom.isEmpty() ? this.catalog.guideUrl : custom;
        String identity = guideKey() + "\n" + url;
        // The guide is cleared only when the source key or URL changes. Refreshing the same URL
        // keeps the old programmes on screen while the new ones load.
        if (!identity.equals(loadedGuideIdentity)) {
            guide = new Catalog.Guide();
        }
        if (url.isEmpty()) {
            guideStatus = "";
            Catalog.Source source = this.source;
            if (source != null && source.kind.equals("demo")) {
                // The demo guide starts 10 minutes ago, switches 20 minutes from now and ends 50
                // minutes from now.
                long now = System.currentTimeMillis();
                List<Catalog.Programme> programmes = new ArrayList<>();
                long split = now + 1200000L;
                programmes.add(new Catalog.Programme(now - 600000L, split, "Kuvan ja \u00e4\u00e4nen testi"));
                programmes.add(new Catalog.Programme(split, now + 3000000L, "SolleTia-esittely"));
                guide.programmes.put("demo", programmes);
                rows.notifyDataSetChanged();
            }
            updateSummary();
            return;
        }
        guideStatus = "EPG latautuu\u2026";
        updateSummary();
        Catalog.Playlist catalog = this.catalog;
        workers.execute(() -> {
            try {
                Catalog.Guide loaded = Catalog.xmltv(url);
                int matched = loaded.matchChannels(catalog.channels);
                ui.post(() -> {
                    if (request == guideRequest && !isDestroyed() && premium()) {
                        // A download that matches no channels does not replace a guide that
                        // already has programmes, and loadedGuideIdentity changes only when the
                        // guide is replaced.
                        if (matched > 0 || this.guide.programmes.isEmpty()) {
                            this.guide = loaded;
                            this.loadedGuideIdentity = identity;
                        }
                        refreshGuideRows(this.list, visible);
                        LiveOverlay overlay = this.liveOverlay;
                        if (overlay != null) {
                            overlay.adapter.notifyDataSetChanged();
                        }
                        // For example, 40 of 120 channels matched gives "· 40/120".
                        guideStatus = loaded.programmes.isEmpty() ? "EPG tyhj\u00e4"
                                : matched == 0 ? "EPG: kanavat eiv\u00e4t t\u00e4sm\u00e4\u00e4"
                                : tr("EPG p\u00e4ivitetty") + " \u00b7 " + matched + "/" + catalog.channels.size();
                        updateSummary();
                        updatePreviewProgramme();
                    }
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (request == guideRequest && !isDestroyed() && premium()) {
                        guideStatus = errorText(e, "EPG:n lataus ep\u00e4onnistui");
                        updateSummary();
                    }
                });
            }
        });
    }

    private void openVideos(VideoCatalog.Section section) {
        // If a viewing profile is needed first, the same section is opened again afterwards.
        if (!requireViewingProfile(() -> openVideos(section))) {
            return;
        }
        VideoBrowse open = this.videoBrowse;
        // Opening the section that is already shown does nothing.
        if (open != null && open.section == section) {
            return;
        }
        Catalog.Source source = this.source;
        if (source != null && (source.kind.equals("xtream") || source.kind.equals("demo"))) {
            if (!canUseSource(source)) {
                premiumOffer();
                return;
            }
            if (previewing) {
                closePlayback();
            }
            VideoBrowse current = this.videoBrowse;
            // This is the view that gets focus back when the browser closes. An open browser
            // passes on its own saved focus.
            View focus = current == null ? home.findFocus() : current.returnFocus;
            closeVideos(false);
            (this.videoBrowse = new VideoBrowse(section, source, focus)).show();
            return;
        }
        message(section.title, "Elokuvat ja sarjat tarvitsevat Xtream-l\u00e4hteen.");
    }
}
