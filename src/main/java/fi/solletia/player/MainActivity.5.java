package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private AlertDialog viewerPrompt;

    private Runnable pendingProfileAction;

    private final Handler ui = new Handler(Looper.getMainLooper());

    private SharedPreferences settings;

    private final Map<VideoCatalog.Section, Map<String, String>> groupCache = new EnumMap<>(VideoCatalog.Section.class);

    private final LruCache<String, List<VideoCatalog.Item>> videoCache = new LruCache<String, List<VideoCatalog.Item>>(24000) {

        @Override
        protected int sizeOf(String key, List<VideoCatalog.Item> value) {

            // Every list counts at least 1200 against the 24000 budget, so at most 20 small lists
            // stay cached (24000 / 1200 = 20); a list of 3000 items counts as 3000.
            return Math.max(1200, value.size());

        }

    };

    private final Map<String, Catalog.Source> profiles = new LinkedHashMap<>();

    private final Map<String, String> selectedByGroup = new HashMap<>();

    private int sourceRequest;

    private boolean loading;

    private Catalog.Source source;

    private Catalog.Source pendingSource;

    private Catalog.Playlist catalog = new Catalog.Playlist();

    private Catalog.Guide guide = new Catalog.Guide();

    private int guideRequest;

    private String group;

    private boolean favoritesOnly;

    private Set<String> favorites = new HashSet<>();

    private String search = "";

    private String catalogStatus = "";

    private List<String> allGroups = new ArrayList<>();

    private final Map<String, List<Catalog.Channel>> channelsByGroup = new HashMap<>();

    private final List<String> sidebarGroups = new ArrayList<>();

    private final List<String> favoriteOrder = new ArrayList<>();

    private final Set<String> hiddenGroups = new HashSet<>();

    private final ExecutorService accountWorker = Executors.newSingleThreadExecutor();

    private String accountToken = "";

    private String accountEmail = "";

    private boolean accountLifetime;

    private boolean accountDeviceMismatch;

    private long accountLeaseExpiry;

    private long accountGrantExpiry;

    private final Map<String, Catalog.Source> localBeforeCloud = new HashMap<>();

    private final Set<String> cloudPlaylists = new HashSet<>();

    private final Map<String, JSONObject> pendingSync = new LinkedHashMap<>();

    private String viewer = "default";

    private String viewerName = "";

    private String cloudEmail = "";

    private final Map<Catalog.Channel, ChannelCleanup.Name> cloneNames = new IdentityHashMap<>();

    private List<Catalog.Channel> liveSequence = Collections.emptyList();

    private Catalog.Playlist indexedCatalog;

    private SidebarRows groupRows;

    private ChannelRows rows;

    private LinearLayout playback;

    private VideoBrowse videoBrowse;

    private Palette palette;

    private Dialog sunshinePreview;

    private long premiumExpiryAt;

    private String licenseDevice = "";

    private Catalog.Channel selected;

    private Catalog.Channel previousLive;

    private Catalog.Channel lastLive;

    private boolean startingPlayback;

    private boolean isAccountForeground;

    private long nextAccountRefresh;

    private boolean viewingProfileReady;

    private boolean profilesLoading = false;

    private boolean startupAccountChecked;

    private boolean syncingEntry;

    private void restorePendingSync() {

        // Cleared first so a corrupt stored queue leaves it empty.
        pendingSync.clear();

        try {

            // The queue is stored per account fingerprint.
            JSONObject stored = new JSONObject(settings.getString("pending-sync." + Catalog.fingerprint(accountEmail), "{}"));

            for (Iterator<String> i = stored.keys(); i.hasNext();) {

                String key = i.next();

                JSONObject entry = stored.optJSONObject(key);

                if (entry != null) pendingSync.put(key, entry);

            }

        } catch (JSONException ignored) {

            // A corrupt queue is dropped.

        }

    }

    // Sends queued entries one at a time; an entry leaves the queue only once the server accepted or rejected it.
    private void flushSync() {

        // Only one send at a time, and only while an account email is known.
        if (syncingEntry || pendingSync.isEmpty() || accountEmail.isEmpty()) return;

        Map.Entry<String, JSONObject> entry = pendingSync.entrySet().iterator().next();

        String key = entry.getKey();

        JSONObject value = entry.getValue();

        syncingEntry = true;

        accountData("put", value, response -> {

            // Cleared before the state check so that after any other reply the queue is not stuck;
            // such entries stay queued and are sent on a later flush.
            syncingEntry = false;

            String state = response.optString("state");

            if ("ok".equals(state) || "invalid".equals(state)) {

                // Identity check: if the key was queued again with a newer object while this one
                // was in flight, the newer entry stays queued for the next send.
                if (pendingSync.get(key) == value) {

                    pendingSync.remove(key);

                    persistPendingSync();

                }

                // Continues with the next entry only after a reply, so at most one request is in
                // flight.
                flushSync();

            }

        });

    }

    private void pullSync(String namespace, Runnable done) {

        accountData("get", accountPayload("profile", namespace), response -> {

            JSONObject entries = response.optJSONObject("entries");

            // Without an entries object the callback is not run.
            if (entries == null) return;

            if ("shared".equals(namespace)) {

                mergeCloudPlaylists(entries);

                mergeAccountSettings(entries);

            } else if (viewer.equals(namespace)) {

                SharedPreferences.Editor editor = settings.edit();

                for (Iterator<String> i = entries.keys(); i.hasNext();) {

                    String key = i.next();

                    // A key with an unsent local write is skipped so the cloud value cannot
                    // overwrite the newer local one.
                    if (pendingSync.containsKey(namespace + '/' + key)) continue;

                    Object value = entries.opt(key);

                    String storageKey = viewerKey(key);

                    if (value == JSONObject.NULL) {

                        editor.remove(storageKey);

                    } else if (value instanceof Number) {

                        editor.putInt(storageKey, ((Number) value).intValue());

                    } else if (value instanceof String) {

                        editor.putString(storageKey, (String) value);

                    } else if (value instanceof JSONArray) {

                        JSONArray array = (JSONArray) value;

                        // Ordered lists are kept as JSON text to preserve their order; other
                        // arrays become unordered string sets.
                        if (key.startsWith("star.order.") || key.startsWith("video.recent.")) editor.putString(storageKey, array.toString());

                        else editor.putStringSet(storageKey, stringSet(array));

                    }

                }

                cloudFavoriteDefaults(namespace, entries);

                editor.apply();

                refreshViewerFavorites();

                // The visible list is refreshed only when no playback view is open.
                if (videoBrowse == null && rows != null && playback == null) filter(false);

                else if (videoBrowse != null && playback == null) {

                    videoBrowse.stars.clear();

                    videoBrowse.stars.addAll(settings.getStringSet(videoBrowse.favoritesKey, new HashSet<>()));

                    videoBrowse.refresh(videoBrowse.highlighted);

                }

            }

            done.run();

        });

    }

    private void mergeCloudPlaylists(JSONObject entries) {

        boolean removedActive = false;

        for (Iterator<String> i = entries.keys(); i.hasNext();) {

            String key = i.next();

            if (!key.startsWith("playlist.") || pendingSync.containsKey("shared" + '/' + key)) continue;

            String id = key.substring("playlist.".length());

            if (entries.isNull(key)) {

                boolean wasSynced = cloudPlaylists.remove(id);

                Catalog.Source replaced = localBeforeCloud.remove(id);

                // A cloud deletion removes the playlist if it came from the cloud or the user
                // opted into playlist sync; otherwise the saved local copy is put back.
                if (wasSynced || settings.getBoolean(playlistOptIn(), false)) {

                    profiles.remove(id);

                    settings.edit().remove("cloud-source").apply();

                    removedActive |= source != null && source.key().equals(id);

                } else if (replaced != null) {

                    profiles.put(id, replaced);

                }

                continue;

            }

            try {

                Catalog.Source decoded = Catalog.Source.decode(entries.getJSONObject(key).toString());

                // An entry whose decoded key differs from its entry name is ignored.
                if (!id.equals(decoded.key()) || !cloudPlaylist(decoded)) continue;

                // The local playlist is saved only the first time this id becomes cloud-backed, so
                // later cloud updates never overwrite the saved local copy.
                if (cloudPlaylists.add(id) && profiles.containsKey(id)) localBeforeCloud.put(id, profiles.get(id));

                profiles.put(id, decoded);

            } catch (Exception ignored) {

            }

        }

        if (removedActive) resetCloudSource();

        // Runs after the merge so a replacement source can be chosen from the updated profiles.
        if (source == null && !loading) restoreSource();

    }

    private void resetCloudSource() {

        sourceRequest++;

        pendingSource = null;

        loading = false;

        catalogStatus = "";

        clearActiveSource();

        buildHome();

    }

    private void clearActiveSource() {

        closePlayback();

        closeVideos(false);

        source = null;

        selected = null;

        previousLive = null;

        lastLive = null;

        catalog = new Catalog.Playlist();

        guide = new Catalog.Guide();

        guideRequest++;

        group = null;

        search = "";

        favoritesOnly = false;

        favorites.clear();

        favoriteOrder.clear();

        hiddenGroups.clear();

        allGroups.clear();

        channelsByGroup.clear();

        cloneNames.clear();

        selectedByGroup.clear();

        liveSequence = Collections.emptyList();

        videoCache.evictAll();

        groupCache.clear();

    }

    private void accountMenu() {

        if (accountToken.isEmpty()) {

            settingsPage("Oma tili", new String[]{"Kirjaudu sisään", "Luo tili"},

                    new Runnable[]{

                            () -> openAccountPairing(false),

                            () -> openAccountPairing(true)});

            return;

        }

        LinearLayout layout = column();

        layout.setPadding(dp(20), dp(8), dp(20), dp(8));

        String email = accountEmail.isEmpty() ? tr("Tarkistetaan SolleTia-tiliä…") : accountEmail;

        String premiumText = accountDeviceMismatch && !premium() ? tr("Premium on yhdistetty toiseen laitteeseen.")

                : premium() ? premiumStatus() : tr("Ei aktiivinen");

        accountField(layout, "Sähköposti", email);

        accountField(layout, "Premium", premiumText);

        accountField(layout, "Laitetunnus", PremiumLicense.formatDevice(licenseDevice));

        AlertDialog dialog = dialog().setTitle(tr("Oma tili")).setView(scrollable(layout))

                .setPositiveButton(tr("Kirjaudu ulos"), (d, w) -> signOutOfAccount())

                .setNegativeButton(tr("Sulje"), null).create();

        if (!accountEmail.isEmpty()) {

            addButton(layout, button("Synkronoi soittolistat", () -> {

                dialog.dismiss();

                importAccountPlaylists();

            }));

        }

        dialog.show();

    }

    private void accountField(LinearLayout layout, String title, String value) {

        TextView label = label(title, 13, palette.muted);

        label.setPadding(0, dp(12), 0, dp(3));

        layout.addView(label);

        layout.addView(label(value, 18, palette.fg));

    }

    private void openAccountPairing(boolean create) {

        if (!TvAccount.configured()) {

            message("SolleTia-tili", "SolleTia:n tilipalvelua ei ole vielä määritetty.");

            return;

        }

        LinearLayout layout = column();

        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        layout.setPadding(dp(16), dp(8), dp(16), dp(8));

        TextView instruction = label(tr("Luodaan QR-koodi…"), 15, palette.fg);

        instruction.setGravity(Gravity.CENTER);

        layout.addView(instruction);

        TextView activationCode = label("", 16, palette.fg);

        activationCode.setGravity(Gravity.CENTER);

        layout.addView(activationCode, new LinearLayout.LayoutParams(-1, -2));

        ImageView codeImage = new ImageView(this);

        // The code is 216 dp or half the screen height, whichever is smaller.
        int imageSize = Math.min(dp(216), getResources().getDisplayMetrics().heightPixels / 2);

        layout.addView(codeImage, new LinearLayout.LayoutParams(imageSize, imageSize));

        codeImage.setVisibility(View.GONE);

        AlertDialog dialog = dialog().setTitle(tr(create ? "Luo tili" : "Kirjaudu sisään"))

                .setView(scrollable(layout)).setNegativeButton(tr("Sulje"), null)

                .setNeutralButton(tr("Avaa selaimessa"), null).show();

        // Hidden until a link exists. A listener set directly on the button replaces the dialog's
        // default handler, so the dialog stays open after the browser opens.
        Button openBrowser = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        openBrowser.setVisibility(View.GONE);

        String token = TvAccount.newToken();

        accountWorker.execute(() -> {

            try {

                JSONObject start = TvAccount.request("start", token, null, licenseDevice);

                String pair = start.getString("pair");

                String approval = start.getString("approval");

                // The pair must look like a 36-character UUID and the approval like 64 hex digits;
                // anything else is reported as a connection failure.
                if (!pair.matches("[0-9a-f-]{36}") || !approval.matches("[0-9a-f]{64}")) throw new IOException();

                Uri link = TvAccount.pairingLink(pair, approval, create);

                Bitmap bitmap = TvAccount.qr(link);

                ui.post(() -> {

                    // The activity may be gone or the dialog closed before the worker finishes.
                    if (isDestroyed() || !dialog.isShowing()) return;

                    instruction.setText(tr("Skannaa QR-koodi puhelimella ja hyväksy kirjautuminen."));

                    activationCode.setText(tr("TV:n tunniste") + " · " + pair.substring(0, 6).toUpperCase(Locale.ROOT));

                    codeImage.setImageBitmap(bitmap);

                    codeImage.setVisibility(View.VISIBLE);

                    // The browser shortcut is offered only on devices without the leanback
                    // feature.
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {

                        openBrowser.setVisibility(View.VISIBLE);

                        openBrowser.setOnClickListener(view -> {

                            try {

                                startActivity(new Intent(Intent.ACTION_VIEW, link));

                            } catch (ActivityNotFoundException error) {

                                toast("Selainta ei löytynyt.");

                            }

                        });

                    }

                    // The QR code is polled for 600 000 ms, that is 10 minutes.
                    pollAccountPairing(dialog, instruction, token, pair, SystemClock.elapsedRealtime() + 600_000L);

                });

            } catch (Exception error) {

                ui.post(() -> {

                    if (isDestroyed() || !dialog.isShowing()) return;

                    instruction.setText(tr(error instanceof TvAccount.RateLimited

                            ? "Liian monta yritystä. Kokeile hetken päästä."

                            : "Yhteys SolleTia:n tilipalveluun ei onnistunut."));

                });

            }

        });

    }

    private void pollAccountPairing(AlertDialog dialog, TextView instruction, String token, String pair, long expiresAt) {

        if (isDestroyed() || !dialog.isShowing()) return;

        if (SystemClock.elapsedRealtime() >= expiresAt) {

            instruction.setText(tr("QR-koodi vanheni. Sulje ikkuna ja avaa uusi koodi."));

            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);

            return;

        }

        accountWorker.execute(() -> {

            JSONObject status = null;

            try {

                status = TvAccount.request("status", token, pair, null);

            } catch (Exception ignored) {

            }

            JSONObject result = status;

            ui.post(() -> {

                if (isDestroyed() || !dialog.isShowing()) return;

                String state = result == null ? "" : result.optString("state");

                if ("linked".equals(state)) {

                    dialog.dismiss();

                    // The pairing token becomes the account token only once the server reports it
                    // linked.
                    accountToken = token;

                    settings.edit().putString("account-token", token).apply();

                    // The status was just applied, so the next periodic refresh waits two minutes.
                    nextAccountRefresh = SystemClock.elapsedRealtime() + 120_000L;

                    applyAccountStatus(result);

                    if (playback == null) buildHome();

                    toast("SolleTia-tili yhdistetty.");

                } else if ("expired".equals(state)) {

                    // A deadline of 0 makes the next call show the expiry message at once.
                    pollAccountPairing(dialog, instruction, token, pair, 0L);

                } else {

                    // Polls every 15 s in the background, every 12 s after a failed request,
                    // otherwise every 5 s.
                    long delay = !isAccountForeground ? 15_000L : result == null ? 12_000L : 5_000L;

                    ui.postDelayed(() -> pollAccountPairing(dialog, instruction, token, pair, expiresAt), delay);

                }

            });

        });

    }

    private void refreshAccount() {

        if (!isAccountForeground || !TvAccount.configured() || accountToken.isEmpty()

                || SystemClock.elapsedRealtime() < nextAccountRefresh) return;

        // Set before the request, so a failed request also waits two minutes.
        nextAccountRefresh = SystemClock.elapsedRealtime() + 120_000L;

        String token = accountToken;

        accountWorker.execute(() -> {

            try {

                JSONObject status = TvAccount.request("status", token, null, null);

                ui.post(() -> {

                    // The reply is dropped if the user signed out or a different token was linked
                    // meanwhile.
                    if (isDestroyed() || !token.equals(accountToken)) return;

                    if ("linked".equals(status.optString("state"))) applyAccountStatus(status);

                    else if ("expired".equals(status.optString("state"))) {

                        forgetAccount();

                        toast("Kirjaudu SolleTia-tilille uudelleen.");

                    }

                });

            } catch (Exception ignored) {

            }

        });

    }

    private void applyAccountStatus(JSONObject status) {

        startupAccountChecked = true;

        accountEmail = status.optString("email");

        accountDeviceMismatch = status.optBoolean("device_mismatch");

        accountLifetime = status.optBoolean("lifetime");

        // Lifetime premium never expires. Otherwise the lease reaches at most 10 minutes past this
        // status, e.g. a grant ending in three days still gives a lease of now + 600 000 ms.
        accountGrantExpiry = accountLifetime ? Long.MAX_VALUE : status.optLong("premium_until_ms");

        accountLeaseExpiry = Math.min(accountGrantExpiry,

                System.currentTimeMillis() + 600_000L);

        reconcileAccountPremium();

        // A different account gets its own sync queue and last viewer; a viewer other than the
        // default needs premium.
        boolean accountChanged = !accountEmail.equals(cloudEmail);

        if (accountChanged) {

            cloudEmail = accountEmail;

            viewingProfileReady = false;

            restorePendingSync();

            String selectedKey = "last-viewer." + Catalog.fingerprint(accountEmail);

            viewer = accountPremium() ? settings.getString(selectedKey, "default") : "default";

            viewerName = accountPremium() ? settings.getString(selectedKey + ".name", "") : "";

            refreshViewerFavorites();

        } else if (!viewer.equals("default") && !accountPremium()) {

            selectViewer("default", "");

        }

        flushSync();

        pullSync("shared", () -> {});

        pullSync(viewer, () -> {});

        openStartupScreen();

    }

    private void signOutOfAccount() {

        // Captured before forgetAccount clears it. Local state is cleared first, and a failed
        // server sign-out is ignored.
        String token = accountToken;

        forgetAccount();

        if (TvAccount.configured() && !token.isEmpty()) {

            accountWorker.execute(() -> {

                try {

                    TvAccount.request("signout", token, null, null);

                } catch (Exception ignored) {

                }

            });

        }

    }

    private void forgetAccount() {

        startupAccountChecked = true;

        // Checked before the cloud playlist set is cleared below.
        boolean cloudActive = (source != null && cloudPlaylists.contains(source.key()))

                || (loading && !cloudPlaylists.isEmpty());

        if (sunshinePreview != null) sunshinePreview.dismiss();

        // A playback lease exists only while playback is starting.
        if (startingPlayback) releasePlaybackLease();

        closePlayback();

        closeVideos(false);

        cloudEmail = "";

        accountEmail = "";

        accountToken = "";

        profilesLoading = false;

        viewingProfileReady = false;

        pendingProfileAction = null;

        if (viewerPrompt != null) viewerPrompt.dismiss();

        for (String id : cloudPlaylists) profiles.remove(id);

        // Cloud playlists are removed first so that the saved local versions they replaced come
        // back.
        profiles.putAll(localBeforeCloud);

        localBeforeCloud.clear();

        cloudPlaylists.clear();

        pendingSync.clear();

        syncingEntry = false;

        viewer = "default";

        viewerName = "";

        refreshViewerFavorites();

        // Runs after the local profiles are restored.
        if (cloudActive) resetCloudSource();

        accountLifetime = false;

        accountDeviceMismatch = false;

        accountLeaseExpiry = 0L;

        accountGrantExpiry = 0L;

        settings.edit().remove("account-token").apply();

        // Runs after the lease is zeroed, so premium is recomputed without the account.
        reconcileAccountPremium();

        if (playback == null) buildHome();

    }

    private void reconcileAccountPremium() {

        boolean active = premium();

        long now = System.currentTimeMillis();

        long code = PremiumLicense.expiresAt(settings.getString("premium-code", ""), licenseDevice);

        long trial = settings.getLong("premium-trial-expiry", 0L);

        // Expiry is the latest of the account lease, the entered code and the trial.
        long next = Math.max(accountLeaseExpiry, Math.max(code, trial));

        // With nothing in the future, an expiry that was active becomes now; otherwise the
        // previous value is kept.
        premiumExpiryAt = next > now ? next : active ? now : premiumExpiryAt;

        // The unlock runs only on a change from not premium to premium.
        if (!active && premium()) onPremiumUnlocked();

        else {

            handlePremiumExpiry();

            schedulePremiumExpiry();

        }

    }

    private void slideFromLeft(View view) {

        // Any running animation is cancelled before the start position is reset.
        view.animate().cancel();

        view.setTranslationX(-dp(38));

        view.setAlpha(0.25f);

        view.animate().translationX(0f).alpha(1f).setDuration(200).start();

    }

    private ListView makeList() {

        ListView view = new ListView(this);

        view.setId(View.generateViewId());

        view.setFocusable(true);

        view.setDivider(null);

        view.setCacheColorHint(Color.TRANSPARENT);

        view.setSelector(new ColorDrawable(Color.TRANSPARENT));

        return view;

    }

    private void rebuildGroups() {

        // Keys are compared by identity, so entries for channels of the previous catalog are
        // dropped.
        cloneNames.clear();

        channelsByGroup.clear();

        for (Catalog.Channel channel : catalog.channels) {

            channelsByGroup.computeIfAbsent(channel.group, name -> new ArrayList<>()).add(channel);

        }

        indexedCatalog = catalog;

        // The TreeSet removes duplicates and sorts the group names in natural string order.
        allGroups = new ArrayList<>(new TreeSet<>(channelsByGroup.keySet()));

        updateSidebar();

    }

    private void updateSidebar() {

        sidebarGroups.clear();

        for (String name : allGroups) {

            // Hidden groups are filtered out only while premium is active.
            if (premium() && hiddenGroups.contains(name)) continue;

            sidebarGroups.add(name);

        }

        updateGroupPane();

        updateFavoritesNav();

        groupRows.notifyDataSetChanged();

    }

    // Row 0 is favourites, row 1 is all channels, groups follow.
    private int groupPosition(String value, boolean favorites) {

        // An unknown group gives indexOf -1, so it maps to row 1 (all channels); the group at
        // index 0 is row 2.
        return favorites ? 0 : value == null ? 1 : Math.max(1, sidebarGroups.indexOf(value) + 2);

    }

    private String selectionGroup() {

        return favoritesOnly ? "favorite" : group == null ? "all" : "group:" + group;

    }

}
