package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.net.nsd.NsdManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public final class MainActivity extends Activity {
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final ExecutorService workers = Executors.newFixedThreadPool(2);

	private SharedPreferences settings;
	private Catalog.Source source;
	private Catalog.Playlist catalog = new Catalog.Playlist();
	private Set<String> favorites = new HashSet<>();
	private String search = "";
	private String group;
	private boolean favoritesOnly;
	private final List<String> favoriteOrder = new ArrayList<>();
	private final List<Catalog.Channel> visible = new ArrayList<>();
	private ChannelRows rows;
	private ListView list;
	private Catalog.Channel selected;
	private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", new Locale("fi", "FI"));
	private final Map<String, String> selectedByGroup = new HashMap<>();
	private String language = "en";
	private Palette palette;
	private LinearLayout playback;
	private boolean sunshinePairing;
	private Dialog sunshinePreview;
	private final ChannelLogos channelLogos = new ChannelLogos();
	private long guideShiftMillis;
	/**
	 * Weak keys let dismissed dialogs be collected without being removed from this set.
	 */
	private final Set<AlertDialog> premiumContent = Collections.newSetFromMap(new WeakHashMap<>());
	private final Map<Catalog.Channel, ChannelCleanup.Name> cloneNames = new IdentityHashMap<>();

	/**
	 * cloneNames is keyed by object identity, so equal channels from a reloaded catalog get their
	 * own cached names.
	 */
	private List<Catalog.Channel> cleanChannelResults(List<Catalog.Channel> channels, boolean favoritesOnly) {
		// Clones are grouped by group, lock state and base name; favourites rank higher.
		Set<String> hidden = source == null ? Collections.emptySet()
				: settings.getStringSet(lockSetKey(), Collections.<String>emptySet());
		return ChannelCleanup.deduplicate(channels, channel -> {
			// The rank lambda reads cloneNames without filling it, so it depends on this key
			// lambda having already run for the same channel.
			ChannelCleanup.Name name = cloneNames.computeIfAbsent(channel,
					value -> ChannelCleanup.identify(value.name));
			return channel.group + '\n' + hidden.contains(channel.id) + '\n' + name.base;
		}, channel -> cloneNames.get(channel).rank + (favorites.contains(channel.id) ? 100 : 0));
	}

	private void filter(boolean focusList) {
		visible.clear();
		visible.addAll(findChannels(group, favoritesOnly, search));

		// A selection that is still visible wins. Otherwise, when not searching, the id remembered
		// for this group is used, and failing that the first row.
		int restoredIndex = visible.indexOf(selected);
		if (restoredIndex < 0 && !visible.isEmpty()) {
			restoredIndex = 0;
			if (search.isEmpty()) {
				String savedId = selectedByGroup.get(selectionGroup());
				for (int i = 0; savedId != null && i < visible.size(); i++) {
					if (savedId.equals(visible.get(i).id)) {
						restoredIndex = i;
						break;
					}
				}
			}
			selected = visible.get(restoredIndex);
		}
		// On an empty result restoredIndex stays -1, so the list is neither focused nor scrolled.
		if (visible.isEmpty()) selected = null;
		rows.notifyDataSetChanged();

		if (restoredIndex >= 0) {
			if (focusList) list.requestFocus();
			list.setSelection(restoredIndex);
		}
		updateSummary();
		updatePreviewProgramme();
	}

	private String programmeLine(Catalog.Channel channel, long now, boolean preferNext) {
		if (!premium()) return "";
		Catalog.Programme[] pair = channelProgrammes(channel, now);
		Catalog.Programme current = pair[0];
		Catalog.Programme next = pair[1];
		String line = current == null ? ""
				: tr("Nyt") + " · " + time(current.start + guideShiftMillis) + "  " + tr(current.title);
		// Without a current programme the next one is shown even when preferNext is false.
		if ((preferNext || line.isEmpty()) && next != null) {
			if (!line.isEmpty()) line += "\n";
			line += tr("Seuraavaksi") + " · " + time(next.start + guideShiftMillis) + "  " + tr(next.title);
		}
		return line.isEmpty() ? tr("Ei ohjelmatietoja") : line;
	}

	/**
	 * The guide is stored in schedule time, so the wall clock is shifted back by guideShiftMillis
	 * before searching and every displayed time is shifted forward again.
	 */
	private Catalog.Programme[] channelProgrammes(Catalog.Channel channel, long now) {
		now -= guideShiftMillis;
		List<Catalog.Programme> schedule = programmeEntries(channel, now);
		// Binary search for the first programme that starts after now.
		int next = 0;
		int high = schedule.size();
		// Finds the first programme starting strictly after now. With starts 10:00, 11:00 and
		// 12:00 and now 11:30, next ends at 2, so 11:00 is the current candidate and 12:00 is
		// next.
		while (next < high) {
			int middle = (next + high) >>> 1;
			if (schedule.get(middle).start <= now) next = middle + 1;
			else high = middle;
		}
		Catalog.Programme current = next > 0 ? schedule.get(next - 1) : null;
		// A gap between programmes leaves no current programme, even though an earlier one exists.
		if (current != null && current.stop <= now) current = null;
		return new Catalog.Programme[] { current, next < schedule.size() ? schedule.get(next) : null };
	}

	private String programmeCell(Catalog.Programme programme) {
		if (programme == null) return "—";
		return time(programme.start + guideShiftMillis) + "–"
				+ time(programme.stop + guideShiftMillis) + "  " + programme.title;
	}

	private String time(long millis) {
		return clock.format(new Date(millis));
	}

	private void showSchedule(Catalog.Channel channel) {
		if (channel == null || !requirePremium()) return;
		long now = System.currentTimeMillis();
		List<String> lines = new ArrayList<>();
		for (Catalog.Programme programme : programmeEntries(channel, now - guideShiftMillis)) {
			// Ended programmes are skipped and at most 35 lines are kept. The loop uses continue,
			// so it still walks the whole schedule.
			if (programme.stop + guideShiftMillis <= now || lines.size() >= 35) continue;
			lines.add(new SimpleDateFormat("EEE d.M.", Locale.forLanguageTag(language))
					.format(new Date(programme.start + guideShiftMillis)) + "  "
					+ time(programme.start + guideShiftMillis) + "–"
					+ time(programme.stop + guideShiftMillis) + "  " + tr(programme.title));
		}
		AlertDialog.Builder builder = dialog().setTitle(channel.name)
				.setNegativeButton(tr("Sulje"), null);
		if (lines.isEmpty()) builder.setMessage(tr("Tälle kanavalle ei löytynyt ohjelmatietoja."));
		else builder.setItems(lines.toArray(new String[0]), null);
		AlertDialog dialog = builder.show();
		premiumContent.add(dialog);
		if (playback != null && dialog.getWindow() != null) {
			WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
			dialog.getWindow().setBackgroundDrawable(shape(palette.overlay(220), 14));
			// During playback the dialog is not dimmed, so the video stays visible behind its
			// translucent background.
			attrs.dimAmount = 0;
			dialog.getWindow().setAttributes(attrs);
		}

	}

	private void toggleFavorite() {
		if (selected == null || source == null) return;
		// favorites and favoriteOrder change together, so every starred id keeps a place in the
		// saved order.
		if (favorites.remove(selected.id)) favoriteOrder.remove(selected.id);
		else { favorites.add(selected.id); favoriteOrder.add(selected.id); }
		saveFavoriteOrder();
		filter(false);
	}

	private void saveFavoriteOrder() {
		// Requires a non-null source, because both keys are scoped to the source.
		String starsKey = viewerKey("stars." + source.key());
		String orderKey = viewerKey("star.order." + source.key());
		String order = new JSONArray(favoriteOrder).toString();
		settings.edit().putStringSet(starsKey, new HashSet<>(favorites))
				.putString(orderKey, order).apply();
		syncViewer(starsKey, new JSONArray(favorites));
		syncViewer(orderKey, order);
	}

	private void reorderFavorites() {
		if (selected == null || !favoritesOnly) return;
		List<Catalog.Channel> favorites = findChannels(null, true, "");
		int index = favorites.indexOf(selected);
		if (index < 0) return;
		// Pins the channel shown in the dialog title, since the field may change before an option
		// is picked.
		Catalog.Channel selected = this.selected;
		dialog().setTitle(selected.name).setItems(ts("Siirrä ylös", "Siirrä alas"), (dialogInterface, option) -> {
			// The catalog may have been replaced while the dialog was open.
			if (source == null || !catalog.channels.contains(selected)) return;
			// index and favorites were captured when the dialog opened; moving past either end
			// does nothing.
			int target = index + (option == 0 ? -1 : 1);
			if (target < 0 || target >= favorites.size()) return;
			Collections.swap(favorites, index, target);
			List<String> ordered = new ArrayList<>();
			for (Catalog.Channel channel : favorites) ordered.add(channel.id);
			// Favourite ids missing from the current catalog are appended after the reordered
			// ones, so switching catalogs does not drop them.
			Set<String> seen = new HashSet<>(ordered);
			for (String id : favoriteOrder) if (seen.add(id)) ordered.add(id);
			favoriteOrder.clear();
			favoriteOrder.addAll(ordered);
			saveFavoriteOrder();
			filter(true);
		}).setNegativeButton(tr("Sulje"), null).show();
	}

	private View bindGuideRow(Catalog.Channel channel, View row, boolean live) {
		LinearLayout layout = (LinearLayout) row;
		if (layout == null) {
			layout = new LinearLayout(MainActivity.this);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.addView(new ChannelName(live), new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.55f));
			// The cell count is fixed when the row is created: one cell for live rows or without
			// premium, otherwise separate now and next cells. Recycled rows keep that layout.
			int programmeCells = live || !premium() ? 1 : 2;
			for (int cell = 0; cell < programmeCells; cell++) {
				TextView programme = channelRow();
				programme.setDuplicateParentStateEnabled(true);
				if (live) programme.setBackground(liveRowBackground());
				programme.setTextSize(scale(13));
				programme.setMinHeight(dp(live ? 42 : 32));
				programme.setSingleLine(!live);
				if (live) programme.setMaxLines(2);
				programme.setEllipsize(TextUtils.TruncateAt.END);
				layout.addView(programme, new LinearLayout.LayoutParams(
						0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
		}
		ChannelName name = (ChannelName) layout.getChildAt(0);
		name.title.setText((locked(channel) ? "🔒  " : "") + (favorites.contains(channel.id) ? "★  " : "")
				+ tr(channel.name));
		channelLogos.bind(name.logo, channel);
		updateGuideCells(layout, channel);
		return layout;
	}

	private void updateGuideCells(LinearLayout layout, Catalog.Channel channel) {
		if (layout.getChildCount() < 2) return;
		TextView programmes = (TextView) layout.getChildAt(1);
		programmes.setVisibility(premium() ? View.VISIBLE : View.GONE);
		long now = System.currentTimeMillis();
		// Three children means the two-cell layout; with two children the single cell holds the
		// combined programme line.
		if (layout.getChildCount() == 3) {
			layout.getChildAt(2).setVisibility(premium() ? View.VISIBLE : View.GONE);
			if (!premium()) return;
			Catalog.Programme[] pair = channelProgrammes(channel, now);
			programmes.setText(programmeCell(pair[0]));
			((TextView) layout.getChildAt(2)).setText(programmeCell(pair[1]));
		} else {
			programmes.setText(programmeLine(channel, now, false));
		}
	}

	private void refreshGuideRows(ListView guide, List<Catalog.Channel> channels) {
		// Visible children are mapped to list positions from the first visible position. Positions
		// past the end of channels are skipped.
		int first = guide.getFirstVisiblePosition();
		if (first < 0) return;
		for (int i = 0; i < guide.getChildCount(); i++) {
			int position = first + i;
			if (position >= channels.size()) break;
			View row = guide.getChildAt(i);
			if (row instanceof LinearLayout) updateGuideCells((LinearLayout) row, channels.get(position));
		}
	}

	private StateListDrawable liveRowBackground() {
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first matching state set, so the empty catch-all set has to
		// be added last. Selection only highlights while the window has focus.
		background.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_window_focused },
				shape(palette.accent, 6));
		background.addState(new int[] { android.R.attr.state_pressed }, shape(palette.accent, 6));
		background.addState(new int[0], shape(0x00000000, 6));
		return background;
	}

	private TextView channelRow() {
		TextView row = label("", 16, palette.fg);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(dp(12), 0, dp(8), 0);
		row.setSingleLine(true);
		row.setEllipsize(TextUtils.TruncateAt.END);
		row.setMinHeight(dp(42));
		int[][] states = { { android.R.attr.state_selected, android.R.attr.state_window_focused },
				{ android.R.attr.state_pressed }, new int[0] };
		// Selected and pressed rows draw the palette's ink on the accent colour.
		row.setTextColor(new ColorStateList(states, new int[] { palette.ink, palette.ink, palette.fg }));
		StateListDrawable background = new StateListDrawable();
		background.addState(states[0], shape(palette.accent, 8));
		background.addState(states[1], shape(palette.accent, 8));
		background.addState(states[2], shape(glassTheme() ? 0x505E7C9A : palette.bg, 8));
		row.setBackground(background);
		return row;
	}

	/**
	 * Builds a dialog themed after the current palette, in the chosen language and font scale.
	 */
	private AlertDialog.Builder dialog() {
		// Works on a copy so the activity's own configuration keeps its locale and font scale. If
		// scale(100) returns 125, fonts grow by 1.25×.
		Configuration configuration = new Configuration(getResources().getConfiguration());
		configuration.setLocale(Locale.forLanguageTag(language));
		configuration.fontScale *= scale(100) / 100f;
		// Two exact background colours map to their own dialog styles. Any other palette gets the
		// dark style when white contrasts more with the background than black.
		int style = glassTheme() ? R.style.SolleTiaGlassDialog
				: palette.bg == 0xFF25180F ? R.style.SolleTiaPixelDialog
				: palette.bg == 0xFF16132C ? R.style.SolleTiaRetroDialog
				: Palette.contrast(palette.bg, 0xFFFFFFFF) > Palette.contrast(palette.bg, 0xFF000000)
				? R.style.SolleTiaDarkDialog : android.R.style.Theme_Material_Light_Dialog_Alert;
		ContextThemeWrapper themed = new ContextThemeWrapper(this, style);
		themed.applyOverrideConfiguration(configuration);
		return new AlertDialog.Builder(themed);
	}

	private void message(String title, String body) {
		dialog().setTitle(tr(title)).setMessage(tr(body)).setPositiveButton("OK", null).show();
	}

	private void toast(String message) {
		Toast.makeText(this, tr(message), Toast.LENGTH_LONG).show();
	}

	private void pcStreamingMenu() {
		if (!requirePremium()) return;
		if (sunshinePairing) { toast("Sunshine-paritus on käynnissä."); return; }
		String lastHost = settings.getString("sunshine-host", "");
		LinearLayout menu = column();
		menu.setPadding(dp(16), dp(8), dp(16), dp(8));
		TextView searching = new TextView(this);
		searching.setTextColor(palette.fg); searching.setText(tr("Etsitään tietokoneita…"));
		menu.addView(searching);
		if (!lastHost.isEmpty()) menu.addView(button(tr("Tallennettu tietokone") + " · " +
				lastHost, () -> openSunshineApps(lastHost)));
		LinearLayout found = column();
		menu.addView(found);
		// Created before the quality and IP buttons because their actions dismiss it.
		AlertDialog dialog = dialog().setTitle(tr("PC-striimaus")).setView(scrollable(menu))
				.setNegativeButton(tr("Sulje"), null).create();
		SunshineQuality quality = sunshineQuality();
		menu.addView(button(tr("Kuvanlaatu") + " · " + tr(quality.label), () -> {
			dialog.dismiss(); sunshineQualityMenu();
		}));
		menu.addView(button("Syötä IP-osoite", () -> {
			dialog.dismiss(); pcStreamingPair(lastHost);
		}));
		NsdManager manager = (NsdManager) getSystemService(NSD_SERVICE);
		Set<String> hosts = new HashSet<>();
		// Seeded with the saved host so discovery does not list it a second time.
		if (!lastHost.isEmpty()) hosts.add(lastHost);
		SunshineDiscovery discovery = new SunshineDiscovery(manager, ui, (name, host) -> {
			if (!hosts.add(host)) return;
			found.addView(button(name + " · " + host, () -> {
				dialog.dismiss();
				// Without a saved host a discovered computer is paired first; otherwise its
				// application list is opened directly.
				if (lastHost.isEmpty()) pcStreamingPair(host); else openSunshineApps(host);
			}));
		}, () -> searching.setText(tr(found.getChildCount() == 0 && lastHost.isEmpty()
				? "Tietokoneita ei löytynyt." : "Valitse tietokone")));
		premiumContent.add(dialog);
		// Discovery is stopped however the dialog closes. The listener is set before discovery
		// starts.
		dialog.setOnDismissListener(ignored -> discovery.stop());
		dialog.show();
		discovery.start();
	}

	private SunshineQuality sunshineQuality() {
		return SunshineQuality.saved(settings.getString("sunshine-quality",
				SunshineQuality.SHARP.name()));
	}

	private void sunshineQualityMenu() {
		if (!requirePremium()) return;
		SunshineQuality[] values = SunshineQuality.values();
		String[] labels = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			labels[i] = tr(values[i].label) + " · " + values[i].details();
		}
		dialog().setTitle(tr("Kuvanlaatu")).setSingleChoiceItems(labels,
				sunshineQuality().ordinal(), (dialog, which) -> {
					settings.edit().putString("sunshine-quality", values[which].name()).apply();
					dialog.dismiss();
					// Choosing a quality and going back both reopen the PC streaming menu.
					pcStreamingMenu();
				}).setNegativeButton(tr("Takaisin"), (dialog, ignored) -> pcStreamingMenu()).show();
	}

	private void openSunshineApps(String host) {
		if (!requirePremium()) return;
		AlertDialog loading = dialog().setTitle(tr("PC-striimaus"))
				.setMessage(tr("Haetaan Sunshinen sovelluksia…"))
				.setNegativeButton(tr("Sulje"), null).show();
		workers.execute(() -> {
			List<SunshinePairing.App> apps = null;
			try {
				apps = SunshinePairing.applications(host,
						settings.getString("sunshine-client-id", ""), settings);
				// The host is remembered only after its application list loads.
				settings.edit().putString("sunshine-host", host).apply();
			} catch (Exception failure) {
				Log.d("SolleTia", "Sunshine application list failed", failure);
			}
			List<SunshinePairing.App> loaded = apps;
			ui.post(() -> {
				// Does nothing if the user closed the loading dialog or the activity is gone.
				// Premium is checked again after the background request.
				if (!loading.isShowing() || isDestroyed()) return;
				loading.dismiss();
				if (!premium()) return;
				if (loaded == null) {
					dialog().setTitle(tr("PC-striimaus"))
							.setMessage(tr("Sunshinen sovelluslistaa ei saatu."))
							.setPositiveButton(tr("Parita"), (dialog, which) ->
									pcStreamingPair(host))
							.setNegativeButton(tr("Sulje"), null).show();
					return;
				}
				if (loaded.isEmpty()) {
					message("PC-striimaus", "Sunshine ei ilmoittanut sovelluksia.");
					return;
				}
				String[] names = new String[loaded.size()];
				for (int i = 0; i < names.length; i++) names[i] = loaded.get(i).title;
				dialog().setTitle(tr("Sunshinen käynnistystesti"))
						.setItems(names, (dialog, which) ->
								showSunshinePreview(host, loaded.get(which)))
						.setNegativeButton(tr("Sulje"), null).show();
			});
		});
	}

	private void showSunshinePreview(String host, SunshinePairing.App application) {
		// Retried with the same arguments once a viewing profile is active.
		if (!requireViewingProfile(() -> showSunshinePreview(host, application))) return;
		// Only one Sunshine preview at a time; any current playback is closed before a playback
		// lease is requested.
		if (!requirePremium() || sunshinePreview != null) return;
		closePlayback();
		withPlaybackLease(() -> {
			if (requirePremium()) openSunshinePlayback(host, application);
		}, () -> {});
	}

}
