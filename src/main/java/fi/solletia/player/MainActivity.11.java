package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work runs on two pooled threads, and every result is posted back to the UI handler
 * before it touches views or fields.
 */
public final class MainActivity extends Activity {

    private static final Typeface BODY_FONT = Typeface.create("sans-serif", Typeface.NORMAL);
    private long guideShiftMillis;
    private ListView list;
    private LinearLayout playback;
    private VideoCatalog.Item playingVideo;
    private SharedPreferences settings;
    private Catalog.Source source;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    private Catalog.Playlist catalog = new Catalog.Playlist();
    private Catalog.Guide guide = new Catalog.Guide();
    private final Set<String> hiddenGroups = new HashSet<>();

    private static final class ProgrammeMatch {
        final Catalog.Channel channel;
        final Catalog.Programme programme;

        ProgrammeMatch(Catalog.Channel channel, Catalog.Programme programme) {
            this.channel = channel;
            this.programme = programme;
        }
    }

    /**
     * Dialogs are held weakly, so a closed dialog drops out of these sets once it is garbage
     * collected and is never kept alive by them.
     */
    private final Set<AlertDialog> premiumLists =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<AlertDialog> premiumContent =
            Collections.newSetFromMap(new WeakHashMap<>());
    private String language = "en";

    /**
     * The lockout deadline is stored in settings, so it also holds if the activity is recreated
     * during the 30-second wait.
     */
    private void askParentalPin(Runnable onUnlocked) {
        long waitUntil = settings.getLong("parental-wait", 0L);
        if (waitUntil > System.currentTimeMillis()) {
            toast("Liian monta yritystä. Kokeile 30 sekunnin kuluttua.");
            return;
        }
        LinearLayout form = form();
        EditText pin = pinField(form, "PIN-koodi");
        AlertDialog dialog = dialog().setTitle(tr("Lapsilukko"))
                .setView(form)
                .setPositiveButton(tr("Avaa"), null)
                .setNegativeButton(tr("Peruuta"), null)
                .create();
        showForm(dialog, form, pin);
        // Replacing the button's click listener means a wrong PIN keeps the dialog open; it closes
        // only through the dismiss() calls below.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(unused -> {
            String saved = settings.getString("parental-pin", "");
            if (!ChannelPin.matches(pin.getText().toString(), saved)) {
                int attempts = settings.getInt("parental-attempts", 0) + 1;
                // The fifth wrong PIN starts the wait and clears the counter, so a new round of
                // five attempts begins once the wait ends.
                if (attempts >= 5) {
                    settings.edit().remove("parental-attempts")
                            .putLong("parental-wait",
                                    System.currentTimeMillis() + 30_000L)
                            .apply();
                    dialog.dismiss();
                    toast("Liian monta yritystä. Kokeile 30 sekunnin kuluttua.");
                } else {
                    settings.edit().putInt("parental-attempts", attempts).apply();
                    pin.setText("");
                    pin.setError(tr("Väärä PIN-koodi."));
                }
                return;
            }
            // A correct PIN clears both the counter and any leftover deadline before the unlocked
            // action runs.
            settings.edit().remove("parental-attempts")
                    .remove("parental-wait")
                    .apply();
            dialog.dismiss();
            onUnlocked.run();
        });
    }

    private void programmeSearch() {
        if (!requirePremium()) return;
        LinearLayout form = form();
        EditText title = field(form, "Ohjelman nimi", "", InputType.TYPE_CLASS_TEXT);
        AlertDialog dialog = dialog().setTitle(tr("Hae ohjelman nimellä"))
                .setView(form)
                .setPositiveButton(tr("Hae"), null)
                .setNegativeButton(tr("Peruuta"), null)
                .create();
        showForm(dialog, form, title);
        premiumContent.add(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(unused -> {
            // Premium is checked again on click because the dialog can stay open after premium
            // access changes.
            if (!requirePremium()) return;
            // The query is lower-cased with the root locale, like each title, so matching does not
            // depend on the device language.
            String query = title.getText().toString().trim().toLowerCase(Locale.ROOT);
            if (query.isEmpty()) return;
            dialog.dismiss();
            findProgrammes(query);
        });
    }

    private void findProgrammes(String query) {
        // The UI-thread snapshot makes the worker immune to catalogue/settings changes.
        Catalog.Guide guide = this.guide;
        Catalog.Playlist catalog = this.catalog;
        Catalog.Source source = this.source;
        String guideSourceKey = source == null ? null : source.key();
        Set<String> hiddenGroups = new HashSet<>(this.hiddenGroups);
        long shift = guideShiftMillis;
        // Guide times are on the guide's own clock. With a one-hour shift (3_600_000), "now" is
        // compared one hour earlier, and the shift is added back when times are shown.
        long shiftedNow = System.currentTimeMillis() - shift;
        workers.execute(() -> {
            Comparator<ProgrammeMatch> distance =
                    Comparator.comparingLong(m -> Math.abs(m.programme.start - shiftedNow));
            // Keep only the nearest matches while scanning the whole catalogue.
            PriorityQueue<ProgrammeMatch> nearest = new PriorityQueue<>(
                    60, distance.reversed());
            for (Catalog.Channel channel : catalog.channels) {
                if (hiddenGroups.contains(channel.group)) continue;
                for (Catalog.Programme programme :
                        mappedGuide(guide, guideSourceKey, channel)) {
                    // Skip programmes that ended more than a week ago.
                    if (programme.stop < shiftedNow - 604_800_000L
                            || !programme.title.toLowerCase(Locale.ROOT).contains(query)) {
                        continue;
                    }
                    if (nearest.size() >= 60) {
                        long candidate = Math.abs(programme.start - shiftedNow);
                        long farthest = Math.abs(nearest.peek().programme.start - shiftedNow);
                        // A candidate no nearer than the farthest kept match is dropped, so on
                        // equal distance the earlier match wins.
                        if (candidate >= farthest) continue;
                        nearest.poll();
                    }
                    nearest.add(new ProgrammeMatch(channel, programme));
                }
            }
            List<ProgrammeMatch> matches = new ArrayList<>(nearest);
            // The queue holds no useful order when iterated, so the list is sorted nearest first.
            matches.sort(distance);
            ui.post(() -> {
                // Results are dropped if the activity is gone, the catalogue was replaced during
                // the scan, or premium access ended.
                if (isDestroyed() || catalog != this.catalog || !premium()) return;
                if (matches.isEmpty()) {
                    message("Hae ohjelman nimellä", "Ohjelmia ei löytynyt.");
                    return;
                }
                String[] labels = new String[matches.size()];
                DateFormat dateTime =
                        new SimpleDateFormat("EEE d.M. HH:mm",
                                Locale.forLanguageTag(this.language));
                for (int i = 0; i < labels.length; i++) {
                    ProgrammeMatch match = matches.get(i);
                    labels[i] = dateTime.format(new Date(match.programme.start + shift))
                            + " · " + match.channel.name + "\n"
                            + match.programme.title;
                }
                dialog().setTitle(tr("Hae ohjelman nimellä"))
                        .setItems(labels, (selected, which) -> {
                            ProgrammeMatch match = matches.get(which);
                            // The catalogue and premium are checked again at the moment of choice
                            // because the list can stay open.
                            if (catalog != this.catalog || !requirePremium()) return;
                            long nowAfterSelect =
                                    System.currentTimeMillis() - shift;
                            boolean current = match.programme.start <= nowAfterSelect
                                    && match.programme.stop > nowAfterSelect;
                            if (!current) {
                                // Programmes not airing now only show their details.
                                message(match.programme.title, match.channel.name + "\n"
                                        + dateTime.format(new Date(match.programme.start + shift))
                                        + "–" + time(match.programme.stop + shift));
                                return;
                            }
                            // Choosing a live programme does nothing while a video is playing.
                            if (playback == null) showPlayback(match.channel);
                            else if (playingVideo == null) tuneLive(match.channel);
                        })
                        .setNegativeButton(tr("Sulje"), null)
                        .show();
            });
        });
    }

    private void sourceMenu() {
        List<String> options = new ArrayList<>();
        options.add(tr("Xtream-tunnukset"));
        options.add(tr("M3U-linkki"));
        options.add(tr("Tuo M3U-tiedosto"));
        options.add(tr("Tuo kotiverkosta"));
        if (source != null) options.add(tr("Päivitä kanavat"));
        // The indexes below follow the order options are added; index 4 exists only when a source
        // is set.
        AlertDialog dialog = premiumOptions(dialog().setTitle(tr("Kanavalähde")),
                options.toArray(new String[0]), 1, (d, which) -> {
            if (which == 0) sourceForm(true, null);
            else if (which == 1) sourceForm(false, null);
            else if (which == 2) pickFile();
            else if (which == 3) networkPlaylistForm();
            else if (which == 4 && source != null) loadSource(source);
        }).setNegativeButton(tr("Sulje"), null).show();
        premiumLists.add(dialog);
    }

    private LinearLayout form() {
        LinearLayout form = new LinearLayout(dialog().getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(22), dp(5), dp(22), dp(3));
        return form;
    }

    private EditText field(LinearLayout form, String hint, String value, int inputType) {
        EditText field = new EditText(form.getContext());
        field.setId(View.generateViewId());
        field.setHint(tr(hint));
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setText(value);
        // Only fields whose context is this activity get the scaled size; fields built on a dialog
        // context use a fixed 16.
        field.setTextSize(form.getContext() == this ? scale(16) : 16f);
        field.setTypeface(BODY_FONT);
        field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Hide the keyboard once focus has left every text field.
        field.setOnFocusChangeListener((view, gained) -> {
            if (!gained) {
                // The check is posted so it runs after focus has moved on, when findFocus() shows
                // the new owner.
                view.post(() -> {
                    if (!(view.getRootView().findFocus() instanceof EditText)) {
                        hideKeyboard(view);
                    }
                });
            }
        });
        form.addView(field, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    private void sourceForm(boolean xtream, Catalog.Source existing) {
        // Only Xtream sources need premium; M3U links stay available without it.
        if (xtream && !requirePremium()) return;
        LinearLayout form = form();
        EditText displayName = field(form, "Soittolistan nimi",
                existing == null ? "" : profileName(existing), InputType.TYPE_CLASS_TEXT);
        EditText address = field(form, xtream ? "Palvelinosoite (https://…)"
                : "M3U-linkki (https://…)", existing == null ? "" : existing.address,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = xtream ? field(form, "Käyttäjätunnus",
                existing == null ? "" : existing.user,
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : null;
        EditText password = xtream ? field(form, "Salasana",
                existing == null ? "" : existing.password,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD) : null;
        CheckBox ts = new CheckBox(form.getContext());
        ts.setText(tr("Suosi MPEG-TS-toistoa (oletus HLS)"));
        ts.setChecked(existing != null && existing.extension.equals("ts"));
        if (xtream) form.addView(ts);

        AlertDialog dialog = dialog().setTitle(tr(xtream ? "Xtream-tunnukset"
                        : "M3U-soittolista"))
                .setView(scrollable(form))
                .setPositiveButton(tr("Lataa kanavat"), null)
                .setNegativeButton(tr("Peruuta"), null).create();
        showForm(dialog, form, xtream ? password : address);
        if (xtream) premiumContent.add(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(unused -> {
            if (xtream && !requirePremium()) return;
            try {
                String profile = displayName.getText().toString().trim();
                if (profile.isEmpty()) {
                    displayName.setError(tr("Anna soittolistalle nimi."));
                    return;
                }
                String checkedAddress = address.getText().toString().trim();
                // Both validators throw IOException on a bad address, and its message is shown as
                // a toast.
                checkedAddress = xtream ? Catalog.serverAddress(checkedAddress)
                        : Catalog.checkedUrl(checkedAddress);
                String username = xtream ? user.getText().toString().trim() : "";
                // The password is used exactly as typed, spaces included; the other fields are
                // trimmed.
                String pass = xtream ? password.getText().toString() : "";
                if (xtream && (username.isEmpty() || pass.isEmpty())) {
                    toast("Täytä käyttäjätunnus ja salasana.");
                    return;
                }
                hideKeyboard(form);
                dialog.dismiss();
                loadSource(new Catalog.Source(xtream ? "xtream" : "m3u",
                        checkedAddress, username, pass,
                        ts.isChecked() ? "ts" : "m3u8", profile,
                        existing == null ? newProfileId() : existing.key()));
            } catch (IOException rejected) {
                toast(rejected.getMessage());
            }
        });
    }

    private void networkPlaylistForm() {
        LinearLayout form = form();
        EditText address = field(form, "Verkkojaon osoite (PC/Jaettu)",
                settings.getString("smb-address", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText user = field(form, "Käyttäjätunnus", "", InputType.TYPE_CLASS_TEXT);
        EditText password = field(form, "Salasana", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        AlertDialog dialog = dialog().setTitle(tr("Tuo kotiverkosta")).setView(form)
                .setPositiveButton(tr("Avaa"), null)
                .setNegativeButton(tr("Peruuta"), null).create();
        showForm(dialog, form, address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(unused -> {
            try {
                String checked = address.getText().toString().trim();
                // The constructor can reject the address with an IOException, shown on the address
                // field.
                NetworkPlaylists playlists = new NetworkPlaylists(checked,
                        user.getText().toString().trim(), password.getText().toString());
                // Only the address is remembered to prefill the form next time.
                settings.edit().putString("smb-address", checked).apply();
                hideKeyboard(form);
                dialog.dismiss();
                browseNetwork(playlists, "");
            } catch (IOException rejected) {
                address.setError(tr(rejected.getMessage()));
            }
        });
    }

    private void browseNetwork(NetworkPlaylists playlists, String path) {
        AlertDialog progress = dialog()
                .setMessage(tr("Avataan verkkokansiota…"))
                .create();
        progress.show();
        workers.execute(() -> {
            try {
                List<NetworkPlaylists.Entry> entries = playlists.list(path);
                ui.post(() -> {
                    // If the user closed the progress dialog, the listing is discarded.
                    if (isDestroyed() || !progress.isShowing()) return;
                    progress.dismiss();
                    String[] labels = new String[entries.size()];
                    for (int i = 0; i < labels.length; i++) {
                        NetworkPlaylists.Entry entry = entries.get(i);
                        labels[i] = (entry.directory ? "▸  " : "") + entry.name;
                    }
                    AlertDialog.Builder chooser = dialog()
                            .setTitle(tr("Tuo kotiverkosta"))
                            .setNegativeButton(tr("Sulje"), null);
                    if (!path.isEmpty()) {
                        // Paths end with '/', so the search starts before the trailing slash.
                        // "a/b/" gives parent "a/"; "a/" gives "" (the share root).
                        int elementEnd = path.lastIndexOf('/', path.length() - 2);
                        String parent = path.substring(0, elementEnd + 1);
                        chooser.setNeutralButton(tr("Takaisin"), (opened, which) ->
                                browseNetwork(playlists, parent));
                    }
                    if (entries.isEmpty()) {
                        chooser.setMessage(tr("Kansiossa ei ole M3U-tiedostoja."));
                    } else {
                        chooser.setItems(labels, (opened, which) -> {
                            NetworkPlaylists.Entry entry = entries.get(which);
                            if (!entry.directory) {
                                // The .m3u or .m3u8 suffix is removed case-insensitively to
                                // suggest a profile name.
                                nameProfile(entry.name.replaceFirst(
                                                "(?i)\\.m3u8?$", ""),
                                        selected -> importNetworkPlaylist(
                                                playlists, path, entry.name, selected));
                                return;
                            }
                            try {
                                browseNetwork(playlists,
                                        playlists.child(path, entry.name));
                            } catch (IOException rejected) {
                                toast(rejected.getMessage());
                            }
                        });
                    }
                    chooser.show();
                });
            } catch (Exception | LinkageError failure) {
                ui.post(() -> {
                    if (isDestroyed() || !progress.isShowing()) return;
                    progress.dismiss();
                    message("Tuo kotiverkosta",
                            "Verkkojakoa ei voitu avata. Tarkista osoite, tunnukset ja kansio-oikeudet.");
                });
            }
        });
    }

    private void importNetworkPlaylist(NetworkPlaylists playlists, String directory,
                                       String entry, String profile) {
        // The stored file name and the profile key are separate random IDs.
        String stored = "playlist-" + newProfileId() + ".m3u";
        File destination = new File(getFilesDir(), stored);
        workers.execute(() -> {
            try {
                playlists.copy(directory, entry, destination);
                ui.post(() -> {
                    if (isDestroyed()) {
                        // The copy finished after the activity was destroyed, so the file is
                        // removed because nothing will load it.
                        destination.delete();
                        return;
                    }
                    loadSource(new Catalog.Source("file", stored, "", "", "",
                            profile, newProfileId()));
                });
            } catch (Exception | LinkageError failure) {
                // A partial copy is deleted before the failure is reported.
                destination.delete();
                ui.post(() -> {
                    if (isDestroyed()) return;
                    message("Tuo kotiverkosta", "Soittolistaa ei voitu tuoda.");
                });
            }
        });
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Request code 51 is the one onActivityResult treats as a picked playlist.
            startActivityForResult(intent, 51);
        } catch (ActivityNotFoundException unsupported) {
            try {
                // Devices without a document picker fall back to ACTION_GET_CONTENT with the same
                // request code.
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 51);
            } catch (ActivityNotFoundException alsoUnsupported) {
                message("Tiedostovalitsin puuttuu", "Tällä laitteella voit lisätä soittolistan M3U-linkkinä.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 52 returns from the install-permission screen; the install resumes only if
        // permission is now granted and the update file is still there.
        if (requestCode == 52) {
            // Resume the update install once package installs are allowed.
            if (Build.VERSION.SDK_INT >= 26
                    && getPackageManager().canRequestPackageInstalls()
                    && UpdateFileProvider.file(this).isFile())
                startUpdateInstall();
            return;
        }
        if (requestCode != 51 || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // Each import gets a new random file name, so earlier imports are never overwritten.
        String copiedName = "playlist-" + UUID.randomUUID() + ".m3u";
        try {
            getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) { /* Persistent access is optional. */ }
        String suggested = "";
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String candidate = cursor.getString(0);
                // Example: "Kanavat.M3U8" becomes "Kanavat"; a missing display name leaves the
                // suggestion empty.
                suggested = candidate == null ? "" : candidate.replaceFirst(
                        "(?i)\\.m3u8?$", "");
            }
        } catch (RuntimeException ignored) { /* The suggested name stays empty. */ }
        // The picked URI travels with the source so the content can be copied into copiedName when
        // it loads.
        nameProfile(suggested, profile -> loadSource(new Catalog.Source("file",
                copiedName, "", "", "", profile, newProfileId()), uri));
    }

    private static String newProfileId() {
        return UUID.randomUUID().toString();
    }

    private void loadSource(Catalog.Source pending) {
        loadSource(pending, null);
    }

    /**
     * A null URI means there is no picked document to copy in.
     */
    private void loadSource(Catalog.Source pending, Uri replaceableImport) {
        loadSource(pending, replaceableImport, null);
    }

}
