package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;

/**
 * Main screen activity. All fields are read and written on the UI thread, and background work
 * reports back through ui.post.
 */
public final class MainActivity extends Activity {
    private static final String[] HOME_SECTION_KEYS = {"live", "movies", "series", "favorites", "pc", "browser"};
    private static final String[] HOME_SECTION_LABELS = {
            "Live Kanavat", "Elokuvat", "Sarjat", "Suosikit", "PC-striimaus", "Selain"};

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * A single thread, so cleanup jobs run one at a time and a later job queues behind a cancelled
     * one.
     */
    private final ExecutorService channelCleanupWorker = Executors.newSingleThreadExecutor();
    private boolean updateBusy, viewingProfileReady;
    private boolean startupPending, playbackBackArmed;
    private boolean startupAccountChecked, isAccountForeground;
    private boolean hideCloneChannels, liveStarred;
    private int channelSort;
    private String group, liveGroup;
    private IntroArtwork intro;
    private LinearLayout playback;
    private FrameLayout root;
    private SharedPreferences settings;
    private Catalog.Source source;
    private Catalog.Channel lastLive, previousLive, playing;
    private VideoCatalog.Item playingVideo;
    private long lastInteraction = SystemClock.elapsedRealtime();
    private IdleSaver idleSaver;
    private View saverReturnFocus;
    private LiveOverlay liveOverlay;
    private Catalog.Playlist catalog = new Catalog.Playlist();
    private List<String> allGroups = new ArrayList<>();
    private final Set<String> hiddenGroups = new HashSet<>();
    private final Set<AlertDialog> premiumLists = Collections.newSetFromMap(new WeakHashMap<>());
    private String language = "en";
    private int fontSize = 1;
    /**
     * Keyed by channel object identity, not by equals, so two channels with equal fields still get
     * separate entries.
     */
    private final Map<Catalog.Channel, ChannelCleanup.Name> cloneNames = new IdentityHashMap<>();
    private List<Catalog.Channel> liveSequence = Collections.emptyList();

    /**
     * Does nothing when no saver is shown, so it is safe to call repeatedly.
     */
    private void dismissIdleSaver() {
        if (idleSaver == null) return;
        root.removeView(idleSaver);
        idleSaver = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lastInteraction = SystemClock.elapsedRealtime();
        // Focus returns to the remembered view only if it is still on screen; otherwise the main
        // menu takes it.
        if (saverReturnFocus != null && saverReturnFocus.isShown()) {
            saverReturnFocus.requestFocus();
        } else {
            focusMainMenu();
        }
        saverReturnFocus = null;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A touch cancels the pending startup screen only after the intro has gone.
            if (intro == null) startupPending = false;
            lastInteraction = SystemClock.elapsedRealtime();
            playbackBackArmed = false;
            if (idleSaver != null) {
                dismissIdleSaver();
                // The touch that closes the saver is consumed so it does not also press whatever
                // lies underneath.
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    private void neonGlowSettings() {
        dialog().setTitle(tr("Neonhehku"))
                .setSingleChoiceItems(ts("Päällä", "Pois käytöstä"),
                        settings.getBoolean("home-neon-glow", true) ? 0 : 1,
                        this::_lambda$neonGlowSettings$123)
                .setNegativeButton(tr("Takaisin"), null)
                .show();
    }

    private void _lambda$neonGlowSettings$123(DialogInterface choiceDialog, int value) {
        // Choice 0 is "on", matching the default of true.
        settings.edit().putBoolean("home-neon-glow", value == 0).apply();
        refreshAppearanceSettings((AlertDialog) choiceDialog, this::neonGlowSettings);
    }

    private void channelSettings() {
        final AlertDialog dialog = premiumOptions(dialog().setTitle(
                        tr("Kanavat ja ohjelmaopas")),
                ts("Soittolistat", "EPG-asetukset", "Näkyvät kanavaryhmät",
                        "Piilotetut kanavaryhmät", "Listojen siivous", "Testikanava"), 14, null)
                .setNegativeButton(tr("Takaisin"), null).show();
        // Held weakly, so closed dialogs can still be collected.
        premiumLists.add(dialog);
        dialog.getListView().setOnItemClickListener((parent, row, position, id) -> {
            switch (position) {
                case 0: profileMenu(); break;
                case 1: guideMenu(); break;
                case 2: groupVisibility(false); break;
                case 3: groupVisibility(true); break;
                case 4: channelCleanupMenu(); break;
                case 5:
                    // Only the test channel closes this menu; the other choices open on top of it.
                    dialog.dismiss();
                    openTestChannel();
                    break;
            }
        });
    }

    private void channelCleanupMenu() {
        final String state = tr(hideCloneChannels ? "Päällä" : "Pois käytöstä");
        dialog().setTitle(tr("Listojen siivous"))
                .setItems(new String[] {tr("Piilota kloonikanavat") + " · " + state,
                        tr("Kanavien järjestys")}, (dialog, which) -> {
                    if (which == 0) channelCloneMenu();
                    else channelOrderMenu();
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void channelCloneMenu() {
        dialog().setTitle(tr("Piilota kloonikanavat"))
                .setSingleChoiceItems(ts("Pois käytöstä", "Päällä"), hideCloneChannels ? 1 : 0, (dialog, value) -> {
                    dialog.dismiss();
                    final boolean next = value == 1;
                    // Choosing the current value does nothing and skips the confirmation.
                    if (next == hideCloneChannels) return;
                    confirmChannelCleanup(next, () -> {
                        hideCloneChannels = next;
                        settings.edit().putBoolean("hide-clone-channels", next).apply();
                    });
                })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void channelOrderMenu() {
        dialog().setTitle(tr("Kanavien järjestys"))
                .setSingleChoiceItems(ts("Soittolistan järjestys", "Nimi A–Ö", "Nimi Ö–A"), channelSort,
                        (dialog, value) -> {
                            dialog.dismiss();
                            if (value == channelSort) return;
                            // Passes the current clone setting, so clone names are still computed
                            // when hiding is on.
                            confirmChannelCleanup(hideCloneChannels, () -> {
                                channelSort = value;
                                settings.edit().putInt("channel-list-order", value).apply();
                            });
                        })
                .setNegativeButton(tr("Takaisin"), null).show();
    }

    private void confirmChannelCleanup(boolean onlyUpdate, Runnable change) {
        dialog().setTitle(tr("Päivitetäänkö kanavalista?"))
                .setMessage(tr("SolleTia järjestää nykyisen kanavalistan uudelleen. "
                        + "Voit vaihtaa asetusta myöhemmin."))
                .setPositiveButton(tr("Päivitä kanavat"), (dialog, which) ->
                        updateCleanedChannels(onlyUpdate, change))
                .setNegativeButton(tr("Peruuta"), (dialog, which) -> channelCleanupMenu())
                .show();
    }

    private void updateCleanedChannels(boolean onlyUpdate, Runnable change) {
        final Catalog.Playlist snapshot = catalog;
        // Names are needed only when hiding clones; if the map already holds as many entries as
        // the playlist has channels, the change applies at once.
        if (!onlyUpdate || snapshot.channels.size() == cloneNames.size()) {
            change.run();
            applyChannelCleanup();
            channelCleanupMenu();
            return;
        }
        // Clone names are missing for some channels: identify them off the UI thread.
        final AlertDialog progress = dialog().setMessage(tr("Päivitetään kanavalistaa…"))
                .setNegativeButton(tr("Peruuta"), (dialog, which) -> {
                    dialog.dismiss();
                    channelCleanupMenu();
                }).show();
        progress.setOnCancelListener(dialog -> channelCleanupMenu());
        // The worker reads the snapshot, not the field, so a playlist swapped in meanwhile is
        // detected when the result arrives.
        final Future<?> task = channelCleanupWorker.submit(() -> {
            final Map<Catalog.Channel, ChannelCleanup.Name> names = new IdentityHashMap<>();
            try {
                for (final Catalog.Channel channel : snapshot.channels) {
                    // Set by task.cancel(true) when the progress dialog closes; the task returns
                    // without posting anything.
                    if (Thread.currentThread().isInterrupted()) return;
                    names.put(channel, ChannelCleanup.identify(channel.name));
                }
            } catch (RuntimeException failure) {
                Log.w("SolleTia", "Channel cleanup failed", failure);
                // A null map marks the failure for finishChannelCleanup.
                ui.post(() -> finishChannelCleanup(progress, snapshot, null, change));
                return;
            }
            ui.post(() -> finishChannelCleanup(progress, snapshot, names, change));
        });
        // Any way the dialog closes interrupts the worker, including the dismiss in
        // finishChannelCleanup, where the task has already ended.
        progress.setOnDismissListener(ignored -> task.cancel(true));
    }

    private void finishChannelCleanup(AlertDialog progress, Catalog.Playlist snapshot,
            Map<Catalog.Channel, ChannelCleanup.Name> names, Runnable change) {
        // A progress dialog that is no longer showing means the user cancelled, so a late result
        // is dropped.
        if (isDestroyed() || isFinishing() || !progress.isShowing()) return;
        progress.dismiss();
        // The playlist may have been replaced while the names were computed.
        if (snapshot != catalog || names == null) {
            toast("Kanavalistan päivitys keskeytyi. Kokeile uudelleen.");
        } else {
            // Names are merged, not replaced, and the setting change runs only after the names
            // exist.
            cloneNames.putAll(names);
            change.run();
            applyChannelCleanup();
        }
        channelCleanupMenu();
    }

    private void applyChannelCleanup() {
        filter(false);
        // The live sequence is rebuilt only while a live channel plays, not a video.
        if (playing != null && playingVideo == null) {
            liveSequence = findChannels(liveGroup, liveStarred, "");
        }
        if (liveOverlay != null) liveOverlay.refresh(false);
        toast("Kanavalista päivitetty.");
    }

    private void openStartupScreen() {
        // The startup screen opens once at most: startupPending is cleared before the premium
        // check, even when nothing opens.
        if (!startupPending || intro != null || !isAccountForeground || isFinishing()) return;
        if (!startupAccountChecked) return;
        startupPending = false;
        if (!accountPremium() || viewingProfileReady) return;
        loadViewers(false, false);
    }

    private void homeSectionSettings() {
        // Copied because the set returned by SharedPreferences must not be modified.
        final Set<String> hidden = new HashSet<>(settings.getStringSet("hidden-home-sections",
                Collections.emptySet()));
        // The first section is always shown, so it is not offered here.
        final String[] labels = Arrays.copyOfRange(HOME_SECTION_LABELS, 1,
                HOME_SECTION_LABELS.length);
        final boolean[] visible = new boolean[labels.length];
        for (int index = 0; index < visible.length; index++) {
            visible[index] = !hidden.contains(HOME_SECTION_KEYS[index + 1]);
        }
        dialog().setTitle(tr("Näkyvät osiot"))
                .setMultiChoiceItems(ts(labels), visible, (dialog, index, checked) -> {
                    if (checked) hidden.remove(HOME_SECTION_KEYS[index + 1]);
                    else hidden.add(HOME_SECTION_KEYS[index + 1]);
                })
                .setPositiveButton(tr("Tallenna"), (dialog, which) -> {
                    // The hidden set is saved only on the positive button; cancelling discards the
                    // toggles.
                    settings.edit().putStringSet("hidden-home-sections", hidden).apply();
                    appearanceChanged();
                })
                .setNegativeButton(tr("Peruuta"), null).show();
    }

    private void showUpdateHistory() {
        final String[] versions = new String[UpdateHistory.VERSIONS.length];
        for (int index = 0; index < versions.length; index++) {
            versions[index] = "SolleTia " + UpdateHistory.VERSIONS[index];
        }
        dialog().setTitle(tr("Päivitysloki"))
                .setItems(versions, (dialog, index) -> dialog().setTitle(versions[index])
                        .setMessage(UpdateHistory.ENTRIES[index]["fi".equals(language)
                                ? 0 : 1])
                        .setNeutralButton(tr("Takaisin"), (back, button) ->
                                showUpdateHistory())
                        .setPositiveButton(tr("Sulje"), null)
                        .show())
                .setNegativeButton(tr("Sulje"), null)
                .show();
    }

    private void checkUpdates() { checkUpdates(false); }

    private void checkUpdates(boolean background) {
        // One flag guards both the check and the download. Background checks stay silent when
        // blocked.
        if (updateBusy) {
            if (!background) toast("Päivitys on kesken.");
            return;
        }
        updateBusy = true;
        if (!background) toast("Tarkistetaan päivityksiä…");
        workers.execute(() -> {
            try {
                final GitHubUpdates.Release release = GitHubUpdates.latest("example-dev/SolleTia",
                        installedPackage().versionName);
                ui.post(() -> {
                    // Cleared before the destroyed check so the flag never stays set after the
                    // activity goes away.
                    updateBusy = false;
                    if (isDestroyed()) return;
                    if (release == null) {
                        if (!background) message("Päivitykset", "Uusin versio on jo asennettu.");
                    } else {
                        dialog().setTitle(tr("Päivitys saatavilla") + " · " + release.version)
                                .setPositiveButton(tr("Lataa ja asenna"),
                                        (dialog, which) -> downloadUpdate(release))
                                .setNegativeButton(tr(background ? "Myöhemmin" : "Peruuta"), null)
                                .show();
                    }
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    updateBusy = false;
                    if (!background && !isDestroyed()) {
                        message("Päivitykset", updateError(failure, "Päivityksiä ei voitu tarkistaa."));
                    }
                });
            }
        });
    }

    private void downloadUpdate(GitHubUpdates.Release release) {
        // A second download request is ignored while any update work runs.
        if (updateBusy) return;
        updateBusy = true;
        toast("Ladataan päivitystä…");
        workers.execute(() -> {
            File target = UpdateFileProvider.file(this);
            try {
                GitHubUpdates.download(release, target);
                validateUpdate(target, release.version);
                ui.post(() -> {
                    updateBusy = false;
                    if (!isDestroyed()) startUpdateInstall();
                });
            } catch (Exception failure) {
                // A partial or rejected file is removed so it cannot be installed later.
                if (target.exists()) target.delete();
                ui.post(() -> {
                    updateBusy = false;
                    if (!isDestroyed()) {
                        message("Päivitykset", updateError(failure, "Päivitystä ei voitu ladata."));
                    }
                });
            }
        });
    }

    private String updateError(Exception exception, String fallback) {
        final String text = exception.getMessage();
        // Only messages known to AppText reach the user, for example the signature mismatch; any
        // other text is replaced by the fallback.
        return AppText.contains(text) ? text : fallback;
    }

    private PackageInfo installedPackage() throws PackageManager.NameNotFoundException {
        return getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    }

    private void validateUpdate(File file, String version) throws Exception {
        final PackageManager pm = getPackageManager();
        final PackageInfo installed = installedPackage();
        final PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        // The downloaded APK must be a newer build of this app signed with the same keys.
        if (archive == null || !getPackageName().equals(archive.packageName)
                || !version.equals(archive.versionName)
                || versionCode(archive) <= versionCode(installed)
                || archive.signatures == null || installed.signatures == null
                || !new HashSet<>(Arrays.asList(archive.signatures))
                .equals(new HashSet<>(Arrays.asList(installed.signatures)))) {
            throw new IOException("APK:n versio tai allekirjoitus ei täsmää.");
        }
    }

    private static long versionCode(PackageInfo info) {
        // From API 28 the long code includes the major part; older releases have only the int
        // field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private void startUpdateInstall() {
        try {
            // From API 26, installing needs the per-app unknown-sources permission. Without it the
            // user is sent to settings and the install is not started.
            if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
                dialog().setTitle(tr("Asennuslupa"))
                        .setMessage(tr("Salli sovellusten asennus SolleTia:stä ja palaa takaisin."))
                        .setPositiveButton(tr("Avaa asetukset"), (dialog, which) -> {
                            try {
                                startActivityForResult(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + getPackageName())), 52);
                            } catch (ActivityNotFoundException failure) {
                                toast("Avaa laitteen asennuslupa asetuksista.");
                            }
                        })
                        .setNegativeButton(tr("Peruuta"), null)
                        .show();
                return;
            }
            final Uri uri = UpdateFileProvider.uri(this);
            final Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also carried as ClipData so the read grant reaches the installer with the
            // intent.
            intent.setClipData(ClipData.newRawUri("SolleTia", uri));
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException failure) {
            message("Päivitykset", "Androidin asennusikkunaa ei voitu avata.");
        }
    }

    private void groupVisibility(boolean hidden) {
        if (!requirePremium()) return;
        final List<String> visibleGroups = new ArrayList<>();
        // Hidden mode lists only hidden groups; visible mode lists every group.
        for (final String name : allGroups) if (!hidden || hiddenGroups.contains(name)) {
            visibleGroups.add(name);
        }
        final String title = hidden ? "Piilotetut kanavaryhmät" : "Näkyvät kanavaryhmät";
        if (visibleGroups.isEmpty()) {
            message(title, hidden ? "Piilotettuja kanavaryhmiä ei ole." : "Kanavaryhmiä ei ole.");
            return;
        }
        // The source key is captured now and compared on save, so settings are never written under
        // another source. It is empty when there is no source.
        final String namespace = source == null ? "" : source.key();
        final AlertDialog.Builder builder = dialog().setTitle(tr(title));
        final LinearLayout content = column();
        content.setPadding(dp(16), dp(4), dp(16), 0);
        final LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(actions);
        final ListView list = new ListView(builder.getContext());
        list.setId(View.generateViewId());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(builder.getContext(),
                android.R.layout.simple_list_item_multiple_choice, visibleGroups));
        // Height is clamped to 105–300 dp. With a density of 1 and a 600 px root: 600 − 215 = 385,
        // capped to 300. A 250 px root gives 35, raised to 105.
        final int listHeight = Math.min(dp(300), Math.max(dp(105), root.getHeight() - dp(215)));
        content.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, listHeight));
        final Button selectAll = button("Valitse kaikki",
                () -> setGroupChecks(list, visibleGroups.size(), true));
        final Button clearAll = button("Tyhjennä valinnat",
                () -> setGroupChecks(list, visibleGroups.size(), false));
        actions.addView(selectAll, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(clearAll, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        selectAll.setNextFocusRightId(clearAll.getId());
        clearAll.setNextFocusLeftId(selectAll.getId());
        selectAll.setNextFocusDownId(list.getId());
        clearAll.setNextFocusDownId(list.getId());
        list.setNextFocusUpId(selectAll.getId());
        // Only visible mode pre-checks rows: those not hidden. Hidden mode starts with nothing
        // checked.
        for (int i = 0; !hidden && i < visibleGroups.size(); i++) {
            if (!hiddenGroups.contains(visibleGroups.get(i))) list.setItemChecked(i, true);
        }
        builder.setView(content)
                .setPositiveButton(tr(hidden ? "Palauta valitut" : "Tallenna"), (dialog, which) -> {
                    // Ignore the result if the source changed while the dialog was open.
                    if (source == null || !namespace.equals(source.key())
                            || !requirePremium()) return;
                    // Checked rows become visible. Unchecked rows become hidden in visible mode
                    // and stay hidden in hidden mode.
                    for (int i = 0; i < visibleGroups.size(); i++) {
                        if (list.isItemChecked(i)) hiddenGroups.remove(visibleGroups.get(i));
                        else if (!hidden) hiddenGroups.add(visibleGroups.get(i));
                    }
                    // A copy is stored so later edits of hiddenGroups do not change the set handed
                    // to the editor.
                    settings.edit().putStringSet("hidden." + namespace,
                            new HashSet<>(hiddenGroups)).apply();
                    syncAccountSetting("hidden." + namespace, new JSONArray(hiddenGroups));
                    applyHiddenGroups();
                })
                .setNegativeButton(tr("Peruuta"), null)
                .create().show();
        selectAll.requestFocus();
    }

    private void applyHiddenGroups() {
        // Selections that point into a now-hidden group are dropped before the lists refresh.
        if (hiddenGroups.contains(group)) group = null;
        if (previousLive != null && hiddenGroups.contains(previousLive.group)) previousLive = null;
        if (lastLive != null && hiddenGroups.contains(lastLive.group)) lastLive = null;
        updateSidebar();
        filter(false);
        if (liveOverlay != null) liveOverlay.groupsChanged();
        // The live group and sequence are adjusted only while live playback is open.
        if (playback != null && playingVideo == null) {
            if (hiddenGroups.contains(liveGroup)) liveGroup = null;
            liveSequence = findChannels(liveGroup, liveStarred, "");
        }
    }

    private void setGroupChecks(ListView list, int count, boolean checked) {
        // Choices are cleared, then all rows are re-checked when selecting. The adapter refresh
        // redraws the check marks.
        list.clearChoices();
        if (checked) for (int i = 0; i < count; i++) list.setItemChecked(i, true);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    private void fontMenu() {
        dialog().setTitle(tr("Fonttikoko"))
                .setSingleChoiceItems(ts("Pieni", "Normaali", "Suuri"), fontSize, this::_lambda$fontMenu$153)
                .setNegativeButton(tr("Takaisin"), null).create().show();
    }
}
