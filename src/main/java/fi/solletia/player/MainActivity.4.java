package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen activity that also manages account viewing profiles, their avatars and the queue of
 * settings synced to the account.
 */
public final class MainActivity extends Activity {
    /**
     * Parallel to TRACK_SYNC_KEYS: entry i here is the local preference stored for cloud key i
     * there, so both arrays must keep the same length and order.
     */
    private static final String[] TRACK_PREF_KEYS = {
            "preferred-audio-language", "preferred-subtitle-language"
    };
    private static final String[] TRACK_SYNC_KEYS = {
            "defaults.audio", "defaults.subtitles"
    };

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so avatar downloads run one at a time and never on the main thread.
     */
    private final ExecutorService artwork = Executors.newSingleThreadExecutor();

    private Palette palette;
    private SharedPreferences settings;
    private int homePage;
    private boolean viewingProfileReady;

    private Catalog.Source source;
    private ListView list;
    private AlertDialog viewerPrompt;
    private boolean isAccountForeground;
    private final Map<String, Catalog.Source> profiles = new LinkedHashMap<>();
    private Set<String> favorites = new HashSet<>();
    private final List<String> favoriteOrder = new ArrayList<>();

    private final Set<String> hiddenGroups = new HashSet<>();
    private String accountToken = "";
    private String accountEmail = "";
    private boolean profilesLoading;
    private Runnable pendingProfileAction;
    private final Set<String> cloudPlaylists = new HashSet<>();
    /**
     * Keyed "profile/key"; a queued entry means a local change not yet accepted by the account,
     * and merges skip cloud values for that key.
     */
    private final Map<String, JSONObject> pendingSync = new LinkedHashMap<>();
    private String viewer = "default";
    private String viewerName = "";
    private final ProfileAvatars profileAvatars = new ProfileAvatars();

    private void loadViewers(boolean editing, boolean forceChoice) {
        if (!accountPremium()) {
            if (forceChoice) message("Katseluprofiilit", "Katseluprofiilit vaativat tilille aktivoidun Premiumin.");
            return;
        }
        // Only one profile request at a time, no second prompt while one is open, and none unless
        // the account screen is in the foreground.
        if (profilesLoading || viewerPrompt != null || !isAccountForeground) return;
        profilesLoading = true;
        accountData("profiles", new JSONObject(), result -> {
            profilesLoading = false;
            // The reply came after the account screen was left, so the queued profile action is
            // dropped instead of run later.
            if (!isAccountForeground) {
                pendingProfileAction = null;
                return;
            }
            JSONArray array = result.optJSONArray("profiles");
            if (array == null) {
                pendingProfileAction = null;
                toast("Yhteys SolleTia:n tilipalveluun ei onnistunut.");
                return;
            }
            List<JSONObject> profiles = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject p = array.optJSONObject(i);
                // Entries whose id is not exactly 36 lowercase hex digits or hyphens are skipped.
                if (p != null && p.optString("id").matches("[a-f0-9-]{36}")) profiles.add(p);
            }
            // Without a forced choice, fewer than two profiles skips the picker: none selects
            // "default" with an empty name, one selects that profile.
            if (!forceChoice && profiles.size() < 2) {
                JSONObject only = profiles.isEmpty() ? null : profiles.get(0);
                finishViewingChoice(only == null ? "default" : only.optString("id"),
                        only == null ? "" : only.optString("name"));
                return;
            }
            showViewerCards(profiles, editing, forceChoice);
        });
    }

    private void showViewerCards(List<JSONObject> profiles, boolean editing, boolean forceChoice) {
        LinearLayout actions = column();
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout cards = new LinearLayout(this);
        cards.setPadding(dp(8), dp(12), dp(8), dp(12));
        scroller.addView(cards);
        actions.addView(scroller);

        String title = editing ? "Muokkaa profiileja" : forceChoice ? "Katseluprofiilit" : "Kuka katsoo?";
        AlertDialog prompt = dialog().setTitle(tr(title)).setView(actions)
                .setNegativeButton(tr("Sulje"), null).create();
        FrameLayout[] focusTarget = new FrameLayout[1];
        int card = compactScreen() ? 128 : 150;
        for (JSONObject p : profiles) {
            String id = p.optString("id"), name = p.optString("name");
            FrameLayout tile = portraitCard(name, profileAvatars.get(getResources(), p.optString("avatar")), () -> {
                if (editing) {
                    prompt.dismiss();
                    viewerActions(id, name);
                } else {
                    // Taken before dismiss(), because the dismiss listener clears
                    // pendingProfileAction.
                    Runnable action = pendingProfileAction;
                    pendingProfileAction = null;
                    prompt.dismiss();
                    finishViewingChoice(id, name, action);
                }
            });
            addPortrait(cards, tile, card, card);
            if (id.equals(viewer)) focusTarget[0] = tile;
            if (p.optString("avatar").equals("custom")) {
                loadViewerAvatar(prompt, (ImageView) tile.getChildAt(0), id);
            }
        }
        if (!editing && forceChoice) {
            addPortrait(cards, portraitCard(tr("Luo katseluprofiili"), null, () -> {
                prompt.dismiss();
                createViewer();
            }), card, card);
            if (!profiles.isEmpty())
                addButton(actions, button("Muokkaa profiileja",
                        () -> { prompt.dismiss(); showViewerCards(profiles, true, true); }));
        }

        // While this is set, loadViewers refuses to open another prompt.
        viewerPrompt = prompt;
        // Only clears viewerPrompt if it still points here, so dismissing an old prompt after a
        // newer one opened does not forget the newer one.
        prompt.setOnDismissListener(d -> { if (viewerPrompt == prompt) viewerPrompt = null; pendingProfileAction = null; });
        prompt.show();
        // Focus the current viewer's card for remote navigation, else the first card.
        if (focusTarget[0] != null) focusTarget[0].requestFocus();
        else if (cards.getChildCount() != 0) cards.getChildAt(0).requestFocus();
    }

    private void viewerActions(String id, String name) {
        dialog().setTitle(name).setItems(ts("Vaihda profiilikuva", "Nimeä uudelleen", "Poista katseluprofiili"),
                (dialog, which) -> {
                    if (which == 0) chooseViewerAvatar(id);
                    if (which == 1) renameViewer(id, name);
                    if (which == 2) confirmDeleteViewer(id, name);
                }).setNegativeButton(tr("Peruuta"), null).show();
    }

    private void renameViewer(String id, String oldName) {
        LinearLayout group = form();
        EditText name = field(group, "Nimi", oldName, InputType.TYPE_CLASS_TEXT);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        AlertDialog prompt = dialog().setTitle(tr("Nimeä uudelleen")).setView(group)
                .setPositiveButton(tr("Tallenna"), null).setNegativeButton(tr("Peruuta"), null).create();
        showForm(prompt, group, name);
        // Replacing the button's click handler keeps the dialog open on an empty name; the default
        // handler would dismiss it.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String chosen = name.getText().toString().trim();
            if (chosen.isEmpty()) { name.setError(tr("Anna profiilille nimi.")); return; }
            hideKeyboard(group);
            prompt.dismiss();
            accountData("rename_profile", accountPayload("profile", id, "name", chosen), result -> {
                if (!"ok".equals(result.optString("state"))) { toast("Profiilia ei voitu nimetä uudelleen."); return; }
                // Only the active viewer's cached name is stored locally, under a per-account key.
                if (id.equals(viewer)) {
                    viewerName = chosen;
                    String key = "last-viewer." + Catalog.fingerprint(accountEmail);
                    settings.edit().putString(key + ".name", chosen).apply();
                }
                loadViewers(true, true);
            });
        });
    }

    private void confirmDeleteViewer(String id, String name) {
        dialog().setTitle(tr("Poista katseluprofiili"))
                .setMessage(name + "\n\n" + tr("Profiilin suosikit ja katseluhistoria poistetaan pysyvästi."))
                .setNegativeButton(tr("Peruuta"), null).setPositiveButton(tr("Poista"), (dialog, which) ->
                accountData("delete_profile", accountPayload("profile", id), result -> {
                    if (!"ok".equals(result.optString("state"))) { toast("Profiilia ei voitu poistaa."); return; }
                    // Every local key of the deleted profile starts with this prefix; its queued
                    // sync entries start with "id/".
                    String prefix = "viewer." + Catalog.fingerprint(accountEmail) + "." + id + ".";
                    SharedPreferences.Editor store = settings.edit();
                    for (String key : settings.getAll().keySet()) if (key.startsWith(prefix)) store.remove(key);
                    store.apply();
                    pendingSync.keySet().removeIf(key -> key.startsWith(id + "/"));
                    persistPendingSync();
                    // Deleting the active profile falls back to "default" and marks the viewing
                    // choice as not yet made.
                    if (id.equals(viewer)) { selectViewer("default", ""); viewingProfileReady = false; }
                    showViewers();
                })).show();
    }

    private FrameLayout portraitCard(String label, Bitmap image, Runnable open) {
        FrameLayout card = new FrameLayout(this);
        card.setFocusable(true);
        card.setContentDescription(label);
        card.setBackground(shape(palette.panel, 14));
        card.setClipToOutline(true);
        card.setOnClickListener(v -> open.run());
        card.setOnFocusChangeListener((v, focused) -> {
            GradientDrawable d = shape(palette.panel, 14);
            if (focused) d.setStroke(dp(3), palette.accent);
            card.setBackground(d);
        });
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageBitmap(image);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        // A labelled card keeps 35dp at the bottom so the caption does not cover the image.
        params.setMargins(dp(9), dp(9), dp(9), dp(label.isEmpty() ? 9 : 35));
        card.addView(logo, params);
        if (!label.isEmpty()) {
            TextView caption = label(label, 14, palette.fg);
            caption.setGravity(android.view.Gravity.CENTER);
            caption.setSingleLine(true);
            caption.setEllipsize(TextUtils.TruncateAt.END);
            caption.setPadding(dp(4), dp(4), dp(4), dp(4));
            caption.setBackgroundColor(palette.overlay(220));
            card.addView(caption, new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.BOTTOM));
        }
        // A card without an image shows "+", as used by the create and own-picture cards.
        if (image == null) {
            TextView plus = label("+", 34, palette.accent);
            plus.setGravity(android.view.Gravity.CENTER);
            card.addView(plus, new FrameLayout.LayoutParams(-1, -2, android.view.Gravity.CENTER));
        }
        return card;
    }

    private void addPortrait(LinearLayout row, View card, int width, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(width), dp(height));
        params.setMarginEnd(dp(8));
        row.addView(card, params);
    }

    private void loadViewerAvatar(AlertDialog prompt, ImageView logo, String id) {
        // The token is captured so an avatar that arrives after the account changed or the dialog
        // closed is not shown; failures leave the card as it was.
        String token = accountToken;
        artwork.execute(() -> {
            try {
                Bitmap custom = TvAccount.avatar(token, id);
                if (custom != null) ui.post(() -> {
                    if (prompt.isShowing() && token.equals(accountToken)) logo.setImageBitmap(custom);
                });
            } catch (Exception ignored) {}
        });
    }

    private void pickAvatar(Consumer<String> choose, Runnable custom) {
        LinearLayout content = column();
        content.setPadding(dp(12), dp(8), dp(6), dp(8));
        AlertDialog picker = dialog().setTitle(tr("Valitse profiilikuva"))
                .setView(scrollable(content)).setNegativeButton(tr("Sulje"), null).create();
        // When a custom action is given, one extra card follows the built-in avatars at index
        // IDS.length. Rows hold five cards, so 11 cards give rows of 5, 5 and 1.
        int total = ProfileAvatars.IDS.length + (custom == null ? 0 : 1); LinearLayout line = null;
        for (int i = 0; i < total; i++) {
            // five avatars per row
            if (i % 5 == 0) { line = new LinearLayout(this); line.setPadding(0, 0, 0, dp(7)); content.addView(line); }
            boolean mine = i == ProfileAvatars.IDS.length;
            String id = mine ? "" : ProfileAvatars.IDS[i];
            FrameLayout card = portraitCard(mine ? tr("Oma kuva") : "", mine ? null : profileAvatars.get(getResources(), id), () -> {
                picker.dismiss();
                if (mine) custom.run(); else choose.accept(id);
            });
            if (!mine) card.setContentDescription(tr(ProfileAvatars.NAMES[i]));
            int size = compactScreen() ? 53 : 74;
            addPortrait(line, card, size, size);
        }
        picker.show();
        ((LinearLayout) content.getChildAt(0)).getChildAt(0).requestFocus();
    }

    private void createViewer() {
        LinearLayout group = form();
        EditText name = field(group, "Nimi", "", InputType.TYPE_CLASS_TEXT);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        AlertDialog prompt = dialog().setTitle(tr("Luo katseluprofiili")).setView(group)
                .setPositiveButton(tr("Jatka"), (dialog, which) -> {
                    String chosen = name.getText().toString().trim();
                    // An empty name reopens the form, because the positive button has already
                    // closed it.
                    if (chosen.isEmpty()) { createViewer(); return; }
                    // Choosing an own picture creates the profile with the first built-in avatar,
                    // then shows the upload QR code.
                    pickAvatar(avatar -> saveNewViewer(chosen, avatar, false),
                            () -> saveNewViewer(chosen, ProfileAvatars.IDS[0], true));
                }).setNegativeButton(tr("Peruuta"), null).create();
        showForm(prompt, group, name);
    }

    private void saveNewViewer(String name, String avatar, boolean customImage) {
        accountData("create_profile", accountPayload("name", name, "avatar", avatar), result -> {
            String id = result.optString("id");
            // Both a failed state and a missing id count as failure.
            if (!"ok".equals(result.optString("state")) || id.isEmpty()) {
                toast("Profiilia ei voitu luoda. Tilillä voi olla enintään kahdeksan lisäprofiilia.");
                return;
            }
            finishViewingChoice(id, name);
            if (customImage) showAvatarQr(id);
        });
    }

    private void selectViewer(String id, String name) {
        // Playback is closed before the viewer changes, and the choice is remembered per account,
        // keyed by the email fingerprint.
        closePlayback(); closeVideos(false);
        viewer = id; viewerName = name;
        String key = "last-viewer." + Catalog.fingerprint(accountEmail);
        settings.edit().putString(key, viewer).putString(key + ".name", viewerName).apply();
        refreshViewerFavorites(); homePage = 2; buildHome();
        pullSync(id, () -> {});
    }

    private void chooseViewerAvatar(String id) {
        pickAvatar(avatar -> accountData("avatar_builtin", accountPayload("profile", id, "avatar", avatar), result -> {
            if ("ok".equals(result.optString("state"))) showViewers();
            else toast("Yhteys SolleTia:n tilipalveluun ei onnistunut.");
        }), () -> showAvatarQr(id));
    }

    private void showAvatarQr(String profileId) {
        accountData("avatar_start", accountPayload("profile", profileId), result -> {
        try {
            String token = result.getString("token");
            LinearLayout group = column();
            group.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            group.addView(label(tr("Skannaa QR-koodi ja valitse kuva puhelimesta."), 16, palette.fg));
            ImageView image = new ImageView(this);
            image.setImageBitmap(TvAccount.qr(TvAccount.avatarLink(token)));
            // The QR code is 216dp, or half the screen height if that is smaller.
            int size = Math.min(dp(216), getResources().getDisplayMetrics().heightPixels / 2);
            group.addView(image, new LinearLayout.LayoutParams(size, size));
            dialog().setTitle(tr("Vaihda profiilikuva")).setView(group)
                    .setPositiveButton(tr("Valmis"), (dialog, which) -> showViewers())
                    .setNegativeButton(tr("Sulje"), null).show();
        } catch (Exception e) { toast("Yhteys SolleTia:n tilipalveluun ei onnistunut."); }
        });
    }

    private void refreshViewerFavorites() {
        favorites.clear(); favoriteOrder.clear();
        if (source == null) return;
        // Favorites are stored per viewer and per source. The saved order keeps only keys that are
        // still starred, each once.
        favorites.addAll(settings.getStringSet(viewerKey("stars." + source.key()), new HashSet<>()));
        JSONArray saved = resumeList(viewerKey("star.order." + source.key()));
        for (int i = 0; i < saved.length(); i++) {
            String key = saved.optString(i);
            if (favorites.contains(key) && !favoriteOrder.contains(key)) favoriteOrder.add(key);
        }
    }

    private void syncAccountSetting(String key, Object value) {
        // Without a signed-in account nothing is queued.
        if (!accountEmail.isEmpty()) queueSync("shared", key, value);
    }

    private Set<String> stringSet(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            // Non-string entries are dropped.
            if (value instanceof String) set.add((String) value);
        }
        return set;
    }

    private void mergeAccountSettings(JSONObject cloud) {
        SharedPreferences.Editor store = settings.edit();
        for (int i = 0; i < TRACK_SYNC_KEYS.length; i++) {
            String syncKey = TRACK_SYNC_KEYS[i], prefKey = TRACK_PREF_KEYS[i];
            // A pending local change wins. A cloud string overwrites the local preference; if the
            // cloud lacks the key but the device has one, the local value is uploaded.
            if (pendingSync.containsKey("shared/" + syncKey)) continue;
            if (cloud.opt(syncKey) instanceof String) {
                store.putString(prefKey, cloud.optString(syncKey));
            } else if (!cloud.has(syncKey) && settings.contains(prefKey)) {
                syncAccountSetting(syncKey, settings.getString(prefKey, ""));
            }
        }
        Set<String> activeHidden = null;
        for (Catalog.Source item : profiles.values()) {
            if (!cloudPlaylist(item)) continue;
            String hiddenKey = "hidden." + item.key();
            // Same rule for hidden groups, per synced playlist.
            if (pendingSync.containsKey("shared/" + hiddenKey)) continue;
            JSONArray cloudHidden = cloud.optJSONArray(hiddenKey);
            if (cloudHidden != null) {
                Set<String> hidden = stringSet(cloudHidden);
                store.putStringSet(hiddenKey, hidden);
                if (source != null && item.key().equals(source.key())) activeHidden = hidden;
            } else if (!cloud.has(hiddenKey) && settings.contains(hiddenKey)) {
                syncAccountSetting(hiddenKey, new JSONArray(settings.getStringSet(hiddenKey, Collections.emptySet())));
            }
        }
        store.apply();
        // Hidden groups of the open source are re-applied only when the cloud changed them.
        if (activeHidden != null && !activeHidden.equals(hiddenGroups)) {
            hiddenGroups.clear(); hiddenGroups.addAll(activeHidden); applyHiddenGroups();
        }
    }

    private void cloudFavoriteDefaults(String viewerId, JSONObject cloud) {
        for (Catalog.Source item : profiles.values()) {
            String starsKey = "stars." + item.key(), orderKey = "star.order." + item.key();
            // Local favorites and their order are uploaded only when the cloud lacks them and no
            // change for them is already queued.
            if (!cloud.has(starsKey) && !pendingSync.containsKey(viewerId + "/" + starsKey)
                    && settings.contains(viewerKey(starsKey)))
                syncViewer(viewerKey(starsKey), new JSONArray(settings.getStringSet(viewerKey(starsKey), Collections.emptySet())));
            if (!cloud.has(orderKey) && !pendingSync.containsKey(viewerId + "/" + orderKey)
                    && settings.contains(viewerKey(orderKey)))
                syncViewer(viewerKey(orderKey), settings.getString(viewerKey(orderKey), "[]"));
        }
    }

    private boolean cloudPlaylist(Catalog.Source item) {
        // Only xtream and m3u sources whose key is 24 to 36 lowercase hex digits or hyphens are
        // synced.
        return item.key().matches("[a-f0-9-]{24,36}") && ("xtream".equals(item.kind) || "m3u".equals(item.kind));
    }

    private String playlistOptIn() {
        return "playlist-sync." + Catalog.fingerprint(accountEmail);
    }

    private void importAccountPlaylists() {
        dialog().setTitle(tr("Synkronoi soittolistat"))
                .setMessage(tr("Tallenna tämän laitteen M3U-linkit ja Xtream-lähteet SolleTia-tilille?"))
                .setPositiveButton(tr("Tallenna"), (dialog, which) -> {
                    settings.edit().putBoolean(playlistOptIn(), true).apply();
                    // After opting in, every playlist not already in the account is queued, the
                    // queue is sent, then shared data and the viewer's data are pulled in that
                    // order.
                    for (Catalog.Source item : profiles.values()) if (!cloudPlaylists.contains(item.key())) syncPlaylist(item, false);
                    flushSync();
                    pullSync("shared", () -> pullSync(viewer, () -> {}));
                }).setNegativeButton(tr("Peruuta"), null).show();
    }

    private void syncPlaylist(Catalog.Source item, boolean remove) {
        if (accountEmail.isEmpty() || !cloudPlaylist(item)) return;
        // Playlists already in the account keep syncing; others need the per-account opt-in.
        if (!cloudPlaylists.contains(item.key())
                && !settings.getBoolean(playlistOptIn(), false)) return;
        try {
            // Removal is sent as JSON null; a source that fails to encode is skipped.
            Object value = remove ? JSONObject.NULL : item.encode();
            queueSync("shared", "playlist." + item.key(), value);
        } catch (Exception ignored) {}
    }

    private void syncViewer(String key, Object value) {
        String namespace = syncNamespace();
        // Only keys under the current viewer's namespace are synced, and the part after the
        // namespace becomes the cloud key.
        if (namespace.isEmpty() || !key.startsWith(namespace)) return;
        queueSync(viewer, key.substring(namespace.length()), value);
    }

    /**
     * "viewer" here is the target profile id or "shared". A newer value for the same key replaces
     * the queued one, and the queue is saved before sending so it survives a restart.
     */
    private void queueSync(String viewer, String key, Object value) {
        pendingSync.put(viewer + "/" + key,
                accountPayload("profile", viewer, "key", key, "value", value));
        persistPendingSync();
        flushSync();
    }

    private void persistPendingSync() {
        // Without an account there is no storage key, so the queue stays only in memory.
        if (accountEmail.isEmpty()) return;
        String key = "pending-sync." + Catalog.fingerprint(accountEmail);
        SharedPreferences.Editor store = settings.edit();
        // An empty queue removes the stored entry instead of saving "{}".
        if (pendingSync.isEmpty()) store.remove(key);
        else store.putString(key, new JSONObject(pendingSync).toString());
        store.apply();
    }

}
