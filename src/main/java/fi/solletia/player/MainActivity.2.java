package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
    private static final Typeface BODY_FONT = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface CONTROL_FONT =
            Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private long accountGrantExpiry;
    private long accountLeaseExpiry;
    private boolean accountLifetime;
    private BrowserDialog browserDialog;
    private boolean favoritesOnly;
    private String group;
    private ListView groupList;
    private int guideRequest;
    private int homePage;
    private IntroArtwork intro;
    private MediaPlayer introAudio;
    private Catalog.Channel lastLive;
    private ListView list;
    private String liveGroup;
    private LiveOverlay liveOverlay;
    private boolean liveStarred;
    private boolean loading;
    private VideoCatalog.Item nextVideo;
    private Palette palette;
    private Catalog.Source pendingSource;
    private LinearLayout playback;
    private VideoCatalog.Item playingVideo;
    private long premiumExpiryAt;
    private Catalog.Channel previousLive;
    private boolean rebuildAfterPlayback;
    private boolean resumeVideo;
    private FrameLayout root;
    private Button searchButton;
    private Catalog.Channel selected;
    private SharedPreferences settings;
    private Catalog.Source source;
    private int sourceRequest;
    private boolean startingPlayback;
    private Dialog sunshinePreview;
    private String licenseDevice = "";
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Catalog.Channel> visible = new ArrayList<>();
    private final Map<VideoCatalog.Section, Map<String, String>> groupCache =
            new EnumMap<>(VideoCatalog.Section.class);
    /**
     * Every entry costs at least 1200 units, so at most 20 small lists fit in the 24000 budget,
     * while a 5000-item list alone takes 5000 of it.
     */
    private final LruCache<String, List<VideoCatalog.Item>> videoCache =
            new LruCache<String, List<VideoCatalog.Item>>(24000) {
        @Override
        protected int sizeOf(String key, List<VideoCatalog.Item> items) {
            return Math.max(1200, items.size());
        }
    };
    private final Map<String, Catalog.Source> profiles = new LinkedHashMap<>();
    private final Map<String, String> selectedByGroup = new HashMap<>();
    private Catalog.Playlist catalog = new Catalog.Playlist();
    private Catalog.Guide guide = new Catalog.Guide();
    private String search = "";
    private Theme theme = Theme.DARK;
    private String catalogStatus = "";
    private String guideStatus = "";
    private final Set<AlertDialog> premiumLists = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<AlertDialog> premiumContent = Collections.newSetFromMap(new WeakHashMap<>());
    private String language = "en";
    private int fontSize = 1;
    private final Runnable endIntro = () -> finishIntro(true);
    private final Runnable expirePremium = this::handlePremiumExpiry;
    private final Map<String, Catalog.Source> localBeforeCloud = new HashMap<>();
    private final Set<String> cloudPlaylists = new HashSet<>();
    private List<Catalog.Channel> liveSequence = Collections.emptyList();

    private enum Theme { GLASS, PIXEL, DARK, LIGHT, RETRO }

    private void profileActions(Catalog.Source playlist) {
        List<String> actions = new ArrayList<>();
        Collections.addAll(actions, ts("Nimeä uudelleen", "Poista soittolista", "Päivitä kanavat"));
        if (playlist.kind.equals("xtream") || playlist.kind.equals("m3u")) {
            Collections.addAll(actions, ts("Muokkaa lähdettä"));
        }
        AlertDialog dialog = premiumOptions(dialog().setTitle(profileName(playlist)), actions.toArray(new String[0]),
                isXtream(playlist) ? 12 : 0, (d, index) -> {
                    // Indexes follow the order of the actions list: 0 renames, 1 deletes (the
                    // final else), 2 refreshes, and 3 edits the source. Index 3 only exists for
                    // xtream and m3u playlists.
                    if (index == 3) sourceForm(playlist.kind.equals("xtream"), playlist);
                    else if (index == 2) loadSource(playlist);
                    else if (index == 0) nameProfile(profileName(playlist), name -> {
                        Catalog.Source renamed = new Catalog.Source(playlist.kind,
                                playlist.address, playlist.user, playlist.password, playlist.extension,
                                name, playlist.profileId);
                        // This replaces the old entry only when renamed.key() equals the old
                        // playlist's key.
                        profiles.put(renamed.key(), renamed);
                        SharedPreferences.Editor editor = settings.edit();
                        if (source != null && source.key().equals(renamed.key())) {
                            source = renamed;
                            updateSummary();
                        }
                        // The stored pre-cloud copy is updated only when one already exists for
                        // this key, so the local version keeps the new name.
                        if (cloudPlaylists.contains(renamed.key())
                                && localBeforeCloud.containsKey(renamed.key())) {
                            localBeforeCloud.put(renamed.key(), renamed);
                        }
                        // The profiles go into the same editor before the single apply, so they
                        // are saved together with any earlier edits.
                        saveProfiles(editor);
                        editor.apply();
                        syncPlaylist(renamed, false);
                    });
                    else dialog().setTitle(tr("Poista soittolista"))
                            .setMessage(profileName(playlist))
                            .setNegativeButton(tr("Peruuta"), null)
                            .setPositiveButton(tr("Poista"), (x, y) -> {
                                // Deletion is refused while channels are loading. The dialog
                                // closes and nothing is removed.
                                if (loading) {
                                    toast("Ladataan kanavia…");
                                    return;
                                }
                                syncPlaylist(playlist, true);
                                cloudPlaylists.remove(playlist.key());
                                localBeforeCloud.remove(playlist.key());
                                profiles.remove(playlist.key());
                                SharedPreferences.Editor editor = settings.edit();
                                // The saved active profile and its source are cleared only when
                                // they point at this playlist.
                                if (playlist.key().equals(settings.getString("active-profile", ""))) {
                                    editor.remove("active-profile").remove("source");
                                }
                                // Removing the playlist that is open resets the whole view.
                                if (source != null && source.key().equals(playlist.key())) {
                                    closePlayback();
                                    closeVideos(false);
                                    videoCache.evictAll();
                                    groupCache.clear();
                                    // Raising the counter makes guide results for the removed
                                    // playlist count as stale.
                                    guideRequest++;
                                    source = null;
                                    lastLive = previousLive = null;
                                    catalog = new Catalog.Playlist();
                                    guide = new Catalog.Guide();
                                    catalogStatus = guideStatus = "";
                                    group = null;
                                    search = "";
                                    favoritesOnly = false;
                                    selected = null;
                                    selectedByGroup.clear();
                                    rebuildGroups();
                                    filter(false);
                                }
                                if (playlist.kind.equals("file")) {
                                    // File playlists keep their data under the app files
                                    // directory, named by address. The result of the delete is
                                    // ignored.
                                    new File(getFilesDir(), playlist.address).delete();
                                }
                                saveProfiles(editor);
                                editor.apply();
                            }).show();
                })
                .setNegativeButton(tr("Sulje"), null).show();
        premiumLists.add(dialog);
    }

    private void nameProfile(String initial, Consumer<String> save) {
        LinearLayout content = form();
        EditText nameValue = field(content, "Soittolistan nimi", initial, InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = dialog().setTitle(tr("Soittolistan nimi")).setView(content)
                .setPositiveButton(tr("Tallenna"), null)
                .setNegativeButton(tr("Peruuta"), null).create();
        showForm(dialog, content, nameValue);
        // The button exists only once the dialog is shown, so its listener is replaced after
        // showForm. This lets the dialog stay open when validation fails.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // The name is trimmed, so a name of only spaces counts as empty.
            String name = nameValue.getText().toString().trim();
            if (name.isEmpty()) nameValue.setError(tr("Anna soittolistalle nimi."));
            else {
                hideKeyboard(content);
                dialog.dismiss();
                save.accept(name);
            }
        });
    }

    private void showIntro() {
        if (intro != null) return;
        // With the intro disabled, only the welcome notice is shown, not the startup screen.
        if (!settings.getBoolean("intro-enabled", true)) {
            ui.post(this::welcomeNotice);
            return;
        }
        intro = new IntroArtwork(this);
        intro.setFocusableInTouchMode(true);
        intro.setOnClickListener(view -> finishIntro(true));
        root.addView(intro, new FrameLayout.LayoutParams(-1, -1));
        intro.requestFocus();
        intro.reveal();
        if (settings.getBoolean("intro-sound", true)) try {
            introAudio = MediaPlayer.create(this, R.raw.intro);
            // MediaPlayer.create returns null when the sound cannot be prepared.
            if (introAudio != null) introAudio.start();
        } catch (RuntimeException ignored) {
            // Audio is optional; the intro continues silently.
        }
        // The intro ends by itself after 1740 ms unless it is tapped first.
        ui.postDelayed(endIntro, 1740);
    }

    private void finishIntro(boolean notice) {
        // The callback is removed first so a tap and the timer cannot both finish the intro. A
        // second call returns because intro is null.
        ui.removeCallbacks(endIntro);
        if (intro == null) return;
        IntroArtwork closing = intro;
        closing.cancelReveal();
        root.removeView(closing);
        intro = null;
        if (introAudio != null) {
            introAudio.release();
            introAudio = null;
        }
        // Focus goes to the home page that is showing. The search button is the fallback when no
        // channels are listed.
        if (homePage == 0) focusMainMenu();
        else if (homePage == 1) groupList.requestFocus();
        else if (!visible.isEmpty()) list.requestFocus();
        else searchButton.requestFocus();
        if (notice) {
            openStartupScreen();
            welcomeNotice();
        }
    }

    private void introSettings() {
        String[] labels = ts("Näytä käynnistysintro", "Toista intron ääni");
        boolean[] values = new boolean[] {
                settings.getBoolean("intro-enabled", true),
                settings.getBoolean("intro-sound", true)
        };
        dialog().setTitle(tr("Käynnistysintro"))
                .setMultiChoiceItems(labels, values, (d, index, checked) ->
                        settings.edit().putBoolean(index == 0 ? "intro-enabled" : "intro-sound", checked).apply())
                .setPositiveButton(tr("Sulje"), null).show();
    }

    private void welcomeNotice() {
        if (settings.getBoolean("notice-dismissed", false)) return;
        dialog().setTitle(tr("Tervetuloa SolleTia:hen")).setMessage(
                tr("SolleTia on itsenäinen soitin omille soittolistoillesi. Sovellus ei tarjoa TV-kanavia, "
                + "lähetyksiä tai IPTV-tilauksia. Tavoitteena on tarjota mahdollisimman sujuva katselukokemus."))
                .setPositiveButton(tr("Jatka"), null)
                .setNeutralButton(tr("Älä näytä uudelleen"), (d, w) ->
                        settings.edit().putBoolean("notice-dismissed", true).apply())
                .show();
    }

    private void premiumOffer() {
        String status = premium() ? premiumStatus() : "";
        LinearLayout offer = column();
        offer.setPadding(dp(22), dp(8), dp(22), dp(8));
        if (!status.isEmpty()) offer.addView(label(status, 16, palette.fg));
        offer.addView(label("20 € kertamaksu · Pysyvä käyttöoikeus", 16, palette.fg));
        TextView contact = label("Osta Premium ottamalla yhteyttä osoitteeseen support@player.example. "
                + "Lähetä alla näkyvä laitetunnus.", 15, palette.fg);
        contact.setPadding(0, dp(9), 0, dp(5));
        offer.addView(contact);
        String[] benefits = ts("Xtream-tuonti", "Selain", "PC-striimaus Sunshinella",
                "EPG-ohjelmaopas", "Kanavaryhmien piilotus", "Teemat ja värit");
        StringBuilder list = new StringBuilder();
        for (String benefit : benefits) {
            list.append("•  ").append(benefit).append('\n');
        }
        TextView benefitText = label(list + "\n" + tr("Laitetunnus") + " · "
                + PremiumLicense.formatDevice(licenseDevice), 14, palette.fg);
        benefitText.setPadding(0, dp(9), 0, dp(12));
        offer.addView(benefitText);
        // The dialog is created before the buttons are added so their actions can dismiss it.
        AlertDialog dialog = dialog().setTitle("SolleTia Premium").setView(scrollable(offer))
                .setNegativeButton(tr("Sulje"), null).create();
        offer.addView(button("Syötä aktivointikoodi", () -> {
            dialog.dismiss();
            premiumForm();
        }));
        // The trial is offered only if no trial expiry was ever stored.
        if (!premium() && !settings.contains("premium-trial-expiry")) {
            offer.addView(button("Kokeile 7 päivää ilmaiseksi", () -> {
                dialog.dismiss();
                startTrial();
            }));
        }
        dialog.show();
    }

    private boolean compactScreen() {
        Configuration config = getResources().getConfiguration();
        // Either dimension alone makes the screen compact. For example, 720 × 380 dp counts as
        // compact because of its height.
        return config.screenWidthDp < 700 || config.screenHeightDp < 390;
    }

    private ScrollView scrollable(View content) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(content);
        return scroll;
    }

    private String premiumStatus() {
        if (premiumExpiryAt == Long.MAX_VALUE) {
            return tr("Premium ei pääty koskaan.");
        }
        long now = System.currentTimeMillis();
        // A lifetime account counts as permanent only while its lease has not run out.
        if (accountLifetime && accountLeaseExpiry > now) {
            return tr("Premium ei pääty koskaan.");
        }
        // The account grant counts only while the account lease is still valid. Whichever expiry
        // is later wins.
        long localExpiry = accountLeaseExpiry > now
                ? Math.max(premiumExpiryAt, accountGrantExpiry) : premiumExpiryAt;
        // Remaining time in whole hours, rounded up.
        long hours = Math.max(0, (localExpiry - now + 3599_999L) / 3_600_000L);
        // For example, 1 ms left shows "1 h", exactly 3 600 000 ms shows "1 h", 3 600 001 ms shows
        // "2 h", and an expired time shows "0 h".
        return "SolleTia Premium · " + hours + " h " + tr("jäljellä");
    }

    private void startTrial() {
        if (!premium() && !settings.contains("premium-trial-expiry")) {
            // 604 800 000 ms equals 7 × 24 × 3 600 000, which is seven days.
            premiumExpiryAt = System.currentTimeMillis() + 604_800_000L;
            // The stored expiry also marks the trial as used, so it is never offered again, even
            // after it ends.
            settings.edit().putLong("premium-trial-expiry", premiumExpiryAt).apply();
            onPremiumUnlocked();
            toast("Seitsemän päivän Premium-kokeilu alkoi.");
        }
    }

    private void onPremiumUnlocked() {
        // The expiry timer is set before the screen is rebuilt.
        schedulePremiumExpiry();
        closePlayback();
        closeVideos(false);
        buildHome();
        refreshPremiumLists();
        // Without an open source the saved one is restored. Otherwise only the guide is reloaded
        // for the new access.
        if (source == null) restoreSource();
        else refreshGuide();
    }

    private void premiumForm() {
        LinearLayout content = form();
        EditText code = field(content, "Aktivointikoodi", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        code.setFilters(new InputFilter[] {new InputFilter.LengthFilter(240)});
        AlertDialog dialog = dialog().setTitle(tr("Syötä aktivointikoodi"))
                .setMessage(tr("Laitetunnus") + " · " + PremiumLicense.formatDevice(licenseDevice))
                .setView(content).setPositiveButton(tr("Aktivoi"), null)
                .setNegativeButton(tr("Peruuta"), null).create();
        showForm(dialog, content, code);
        // The dialog stays open while the code is rejected. activationError also stores the
        // accepted code before the dialog closes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String error = activationError(code.getText().toString());
            if (error != null) {
                code.setError(tr(error));
                return;
            }
            hideKeyboard(content);
            dialog.dismiss();
            onPremiumUnlocked();
            toast("SolleTia Premium on aktivoitu.");
        });
    }

    private String activationError(String value) {
        // An invalid code, an expired code or a code for another device all give an expiry at or
        // before now.
        long expiry = PremiumLicense.expiresAt(value, licenseDevice);
        if (expiry <= System.currentTimeMillis()) {
            return "Koodi on virheellinen, vanhentunut tai tarkoitettu toiselle laitteelle.";
        }
        String current = settings.getString("premium-code", "");
        // A code that ends earlier than the stored one is rejected. An equal expiry is accepted.
        if (expiry < PremiumLicense.expiresAt(current, licenseDevice)) {
            return "Nykyinen käyttöoikeus on voimassa pidempään.";
        }
        // The expiry is never lowered here.
        premiumExpiryAt = Math.max(premiumExpiryAt, expiry);
        settings.edit().putString("premium-code", value).apply();
        return null;
    }

    private void schedulePremiumExpiry() {
        // Removing the callback first keeps at most one expiry callback pending.
        ui.removeCallbacks(expirePremium);
        // A value of zero or less means no premium, and Long.MAX_VALUE never expires, so neither
        // is scheduled. An expiry already in the past fires at once with a delay of 0.
        if (premiumExpiryAt <= 0 || premiumExpiryAt == Long.MAX_VALUE) return;
        long delay = Math.max(0, premiumExpiryAt - System.currentTimeMillis());
        ui.postDelayed(expirePremium, delay);
    }

    private void handlePremiumExpiry() {
        // The check returns if expiry was already handled or if premium() still holds through
        // another grant.
        if (premiumExpiryAt == 0 || premium()) return;
        premiumExpiryAt = 0;
        ui.removeCallbacks(expirePremium);
        boolean restrictedPlaylist = isXtream(source);
        boolean futureXtream = isXtream(pendingSource);
        // A pending Xtream load is dropped by raising sourceRequest, so its result is not applied.
        if (futureXtream) {
            sourceRequest++;
            pendingSource = null;
            loading = false;
            catalogStatus = "";
        }
        if (restrictedPlaylist) {
            if (startingPlayback) {
                releasePlaybackLease();
                nextVideo = playingVideo = null;
                resumeVideo = false;
            }
            clearActiveSource();
        }
        // The loop works on a copy because the set is weakly keyed. Only dialogs still showing are
        // dismissed.
        for (AlertDialog premiumDialog : new ArrayList<>(premiumContent)) {
            if (premiumDialog.isShowing()) premiumDialog.dismiss();
        }
        if (sunshinePreview != null) sunshinePreview.dismiss();
        refreshPremiumLists();
        if (browserDialog != null) browserDialog.dismiss();
        guideRequest++;
        guide = new Catalog.Guide();
        guideStatus = "";
        // While playback is open, the home rebuild waits for playback to end. Only the parts of
        // the visible screen are refreshed now.
        if (playback == null) {
            buildHome();
            // A source is restored only when an Xtream playlist was closed or cancelled and
            // nothing else is loading.
            if (source == null && !loading && (restrictedPlaylist || futureXtream)) {
                restoreSource();
            }
        } else {
            rebuildAfterPlayback = true;
            updateHomePremiumLocks();
            updateSidebar();
            filter(false);
            if (liveOverlay != null) {
                liveOverlay.categories.invalidateViews();
                markPremiumButton(liveOverlay.scheduleAction, "EPG");
                liveOverlay.refresh(false);
            }
            liveSequence = findChannels(liveGroup, liveStarred, "");
        }
        toast("SolleTia Premiumin käyttöoikeus päättyi.");
    }

    private String tr(String english) {
        return AppText.translate(language, english);
    }

    private String[] ts(String... values) {
        // The input array is cloned so the caller's values stay untranslated.
        String[] translated = values.clone();
        for (int index = 0; index < translated.length; index++) {
            translated[index] = tr(translated[index]);
        }
        return translated;
    }

    private float scale(int sp) {
        // fontSize 0 shrinks and 2 enlarges text. For example, 14 sp becomes 12.04 at size 0 and
        // 16.24 at size 2.
        float factor = fontSize == 0 ? .86f : fontSize == 2 ? 1.16f : 1f;
        return sp * factor;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // With a palette background of 0xFF16132C, corners are 2 dp whatever radius is asked.
        drawable.setCornerRadius(dp(palette != null && palette.bg == 0xFF16132C ? 2 : radius));
        return drawable;
    }

    private TextView label(String text, int size, int color) {
        TextView value = new TextView(this);
        value.setText(tr(text));
        if (palette != null && palette.bg == 0xFF16132C) {
            value.setTypeface(Typeface.MONOSPACE);
        }
        value.setTextSize(scale(size));
        value.setTypeface(BODY_FONT);
        value.setTextColor(color);
        return value;
    }

    private Button button(String text, Runnable action) {
        Button value = new Button(this);
        value.setId(View.generateViewId());
        value.setText(tr(text));
        value.setTextSize(scale(14));
        value.setTypeface(CONTROL_FONT);
        value.setSingleLine(true);
        value.setEllipsize(TextUtils.TruncateAt.END);
        value.setAllCaps(false);
        value.setFocusable(true);
        // Touch screens get 48 dp buttons, and other devices get 42 dp.
        int height = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) ? 48 : 42;
        value.setMinHeight(dp(height));
        value.setMinimumHeight(dp(height));
        // A zero minimum width keeps short labels from being widened to the theme's default.
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setPadding(dp(12), dp(5), dp(12), dp(5));
        // A StateListDrawable uses the first state set that matches, so disabled must come before
        // focused and the empty default set must come last. The same array drives the text
        // colours, so they line up by index: disabled gets muted, focused gets ink, and all other
        // states get fg.
        int[][] stateValues = {new int[] {-android.R.attr.state_enabled},
                new int[] {android.R.attr.state_focused}, new int[0]};
        StateListDrawable backgrounds = new StateListDrawable();
        backgrounds.addState(stateValues[0], shape(palette.panel, 8));
        backgrounds.addState(stateValues[1], polishedSurface(palette.accent, 8, true));
        backgrounds.addState(stateValues[2], polishedSurface(palette.button, 8, false));
        value.setBackground(backgrounds);
        // Without a state list animator the button keeps no elevation change when pressed.
        value.setStateListAnimator(null);
        value.setTextColor(new ColorStateList(stateValues,
                new int[] {palette.muted, palette.ink, palette.fg}));
        value.setOnClickListener(view -> action.run());
        return value;
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private void addButton(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(7));
        parent.addView(button, params);
    }

    private View homeWordmark() {
        ImageView wordmark = new ImageView(this);
        wordmark.setImageResource(R.drawable.header_logo);
        wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(dp(88), dp(58));
        params.setMarginEnd(dp(10));
        wordmark.setLayoutParams(params);
        wordmark.setContentDescription("SolleTia");
        return wordmark;
    }

    private boolean glassTheme() {
        return palette.bg == 0xFF10152A && (!premium() || theme == Theme.GLASS);
    }
}
