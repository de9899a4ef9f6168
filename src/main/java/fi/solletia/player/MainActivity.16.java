package fi.solletia.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.effect.Brightness;
import androidx.media3.effect.Contrast;
import androidx.media3.effect.HslAdjustment;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.SubtitleView;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.UUID;

public final class MainActivity extends Activity {
   private static final String[] PICTURE_MODES = {"Neutraali", "Uutiset", "Peli", "Elokuva", "Hue-v\u00e4ris\u00e4vy"};
   /**
    * Must stay sorted ascending, because pictureAdjustment looks values up with binarySearch.
    */
   private static final int[] PICTURE_ADJUSTMENTS = {-20, -10, -5, 0, 5, 10, 20};
   private SharedPreferences settings;
   private SharedPreferences transportPreferences;
   private final Handler ui = new Handler(Looper.getMainLooper());
   private final List<Catalog.Channel> visible = new ArrayList<>();
   private Catalog.Playlist catalog = new Catalog.Playlist();
   private Catalog.Source source;
   private String group;
   private StreamVariants.Variant quality;
   private Catalog.Channel playing;
   private ExoPlayer media;
   private FrameLayout root;
   private LinearLayout home;
   private ListView list;
   private Button pause;
   private Button sources;
   private LinearLayout playback;
   private boolean pictureEffectsSuppressed;
   private boolean pictureEffectsActive;
   private boolean mediaReady;
   private final LruCache<String, Boolean> languageTransports = new LruCache<>(1024);
   private boolean rememberedAlternate;
   private boolean useAlternateTransport;
   private Catalog.Channel languageCheckedChannel;
   private int originalLanguageMatches = -1;
   private final Set<String> hiddenGroups = new HashSet<>();
   private boolean videoComplete;
   private Catalog.Channel previousLive;
   private String liveGroup;
   private Runnable languageCheck;
   private List<Catalog.Channel> liveSequence = Collections.emptyList();
   private boolean liveStarred;
   private View controls;
   private View lastHomeFocus;
   private LiveOverlay liveOverlay;
   private Button nextEpisode;
   private VideoCatalog.Item nextVideo;
   private boolean playbackBackArmed;
   private AlertDialog playbackDialog;
   private boolean playbackFailed;
   private TextView playbackProgramme;
   private SurfaceView playbackSurface;
   private VideoCatalog.Item playingVideo;
   private PreviewFade previewFade;
   private TextView previewFeedback;
   private boolean previewing;
   private boolean rebuildAfterPlayback;
   private boolean resumeVideo;
   private int retryCount;
   private View screenBlank;
   private ProgressBar seekProgress;
   private long sleepAt;
   private SubtitleView timedCaption;
   private VideoBrowse videoBrowse;
   private float videoRatio;
   private int wakeKey = 0;

   private Catalog.Channel matchingChannel(Catalog.Channel channel) {
      if (channel != null) {
         for (Catalog.Channel candidate : this.catalog.channels) {
            // Channels are matched by id in the current catalog, skipping hidden groups. The first
            // match wins.
            if (channel.id.equals(candidate.id) && !this.hiddenGroups.contains(candidate.group)) {
               return candidate;
            }
         }
      }

      return null;
   }

   private void playbackOptions() {
      String[] options = this.playingVideo == null
         ? this.ts("\u00c4\u00e4ni", "Tekstitys", "Kuvanlaatu", "Toistotiedot", "Uniajastin", "Viimeksi katsottu kanava", "Pimenn\u00e4 kuva", "Kuvan sovitus", "Kuvas\u00e4\u00e4d\u00f6t")
         : this.ts("\u00c4\u00e4ni", "Tekstitys", "Kuvanlaatu", "Toistotiedot", "Uniajastin", "Kuvan sovitus", "Kuvas\u00e4\u00e4d\u00f6t");
      this.dialog()
         .setTitle(this.tr("Valinnat"))
         .setItems(
            options,
            (dialog, which) -> {
               // The indexes follow the option list. For videos the list is shorter, so slots 5
               // and 6 mean fit and picture, and 7 and 8 are reached only for live channels.
               switch (which) {
                  case 0:
                     this.chooseTrack(false);
                     break;
                  case 1:
                     this.chooseTrack(true);
                     break;
                  case 2:
                     this.qualityMenu();
                     break;
                  case 3:
                     this.playbackInformation();
                     break;
                  case 4:
                     this.timerMenu();
                     break;
                  case 5:
                     // Videos have no live channel history, so this slot opens the fit menu instead.
                     if (this.playingVideo != null) {
                        this.videoFitMenu();
                     } else if (this.previousLive == null) {
                        this.toast("Edellist\u00e4 katsottua kanavaa ei ole.");
                     } else {
                        // If the previous channel is not in the current sequence, the sequence is
                        // rebuilt from its group so it contains the channel being tuned.
                        if (!this.liveSequence.contains(this.previousLive)) {
                           this.liveGroup = this.previousLive.group;
                           this.liveStarred = false;
                           this.liveSequence = this.findChannels(this.liveGroup, false, "");
                        }

                        this.tuneLive(this.previousLive);
                     }
                     break;
                  case 6:
                     if (this.playingVideo == null) {
                        this.blankScreen();
                     } else {
                        this.pictureMenu();
                     }
                     break;
                  case 7:
                     this.videoFitMenu();
                     break;
                  case 8:
                     this.pictureMenu();
                     break;
               }
            }
         )
         .setNegativeButton(this.tr("Sulje"), null)
         .show();
   }

   private void pictureMenu() {
      this.settingsPage(
         "Kuvas\u00e4\u00e4d\u00f6t",
         new String[]{"Kuvatila", "Kirkkaus", "Kontrasti"},
         this::pictureModeMenu,
         () -> this.pictureAdjustment("Kirkkaus", "video-brightness"),
         () -> this.pictureAdjustment("Kontrasti", "video-contrast")
      );
   }

   private void pictureModeMenu() {
      int checked = this.settings.getInt("picture-mode", 0);
      this.dialog()
         .setTitle(this.tr("Kuvatila"))
         .setSingleChoiceItems(
            this.ts(PICTURE_MODES),
            checked,
            (dialog, which) -> {
               this.settings.edit().putInt("picture-mode", which).apply();
               dialog.dismiss();
               // Clearing suppression lets the restart below try the effects again.
               this.pictureEffectsSuppressed = false;
               this.restartPicturePlayer();
            }
         )
         .setNegativeButton(this.tr("Takaisin"), null)
         .show();
   }

   private void pictureAdjustment(String titleText, String key) {
      String[] labels = new String[PICTURE_ADJUSTMENTS.length];

      for (int i = 0; i < labels.length; i++) {
         // Produces labels such as "-10 %", "0 %" and "+5 %".
         labels[i] = (PICTURE_ADJUSTMENTS[i] > 0 ? "+" : "") + PICTURE_ADJUSTMENTS[i] + " %";
      }

      int value = this.settings.getInt(key, 0);
      // A stored value not in the table gives a negative index, and then no item is shown as
      // checked.
      int checked = Arrays.binarySearch(PICTURE_ADJUSTMENTS, value);
      this.dialog()
         .setTitle(this.tr(titleText))
         .setSingleChoiceItems(
            labels,
            checked,
            (dialog, which) -> {
               this.settings.edit().putInt(key, PICTURE_ADJUSTMENTS[which]).apply();
               dialog.dismiss();
               this.pictureEffectsSuppressed = false;
               this.restartPicturePlayer();
            }
         )
         .setNegativeButton(this.tr("Takaisin"), null)
         .show();
   }

   private void configurePictureEffects() {
      // Reset first so the flag stays false when effects are suppressed or none are needed.
      this.pictureEffectsActive = false;
      if (!this.pictureEffectsSuppressed) {
         int mode = this.settings.getInt("picture-mode", 0);
         int brightness = this.settings.getInt("video-brightness", 0);
         int contrast = this.settings.getInt("video-contrast", 0);
         int hue = 0;
         int saturation = 0;
         // Each picture mode adds its own preset on top of the user's adjustments.
         if (mode == 1) {
            // Example: the "Uutiset" preset with a stored brightness of +5 gives 8, which becomes
            // Brightness(0.08).
            brightness += 3;
            contrast += 7;
         } else if (mode == 2) {
            contrast += 5;
            saturation = 9;
         } else if (mode == 3) {
            brightness -= 4;
            contrast += 5;
            saturation = -6;
         } else if (mode == 4) {
            hue = 18;
            saturation = 12;
         }

         List<Effect> effects = new ArrayList<>();
         if (brightness != 0) {
            // Settings are percentages, so -20 becomes -0.2.
            effects.add(new Brightness((float)brightness / 100.0F));
         }

         if (contrast != 0) {
            effects.add(new Contrast((float)contrast / 100.0F));
         }

         if (hue != 0 || saturation != 0) {
            // Hue and saturation are passed as they are, not divided by 100.
            effects.add(new HslAdjustment.Builder().adjustHue((float)hue).adjustSaturation((float)saturation).build());
         }

         if (!effects.isEmpty()) {
            try {
               this.media.setVideoEffects(effects);
               this.pictureEffectsActive = true;
            } catch (LinkageError | RuntimeException e) {
               this.pictureEffectsSuppressed = true;
               this.toast("Kuvas\u00e4\u00e4d\u00f6t ohitettiin t\u00e4ll\u00e4 laitteella.");
            }
         }
      }
   }

   private void restartPicturePlayer() {
      Catalog.Channel channel = this.playing;
      if (channel != null && this.playback != null) {
         // closePlayback clears the fullscreen state, the armed controls and both videos, so they
         // are saved before it runs.
         boolean fullscreen = this.previewing;
         boolean movieControlsVisible = this.playbackBackArmed;
         VideoCatalog.Item video = this.playingVideo;
         VideoCatalog.Item next = this.nextVideo;
         this.closePlayback();
         this.playingVideo = video;
         this.nextVideo = next;
         // closePlayback saves the video position first, so a video continues where it was instead
         // of starting over.
         this.resumeVideo = video != null;
         this.showUnlocked(channel, fullscreen);
         // Restored after showUnlocked so the saved value is the one in effect afterwards.
         this.playbackBackArmed = movieControlsVisible;
      }
   }

   private void videoFitMenu() {
      this.dialog()
         .setTitle(this.tr("Kuvan sovitus"))
         .setSingleChoiceItems(
            this.ts("Sovita ruutuun", "Venyt\u00e4", "Rajaa t\u00e4yteen ruutuun", "4:3", "16:9"),
            this.settings.getInt("video-fit", 0),
            (dialog, which) -> {
               this.settings.edit().putInt("video-fit", which).apply();
               if (this.playbackSurface != null) {
                  ((View)this.playbackSurface.getParent()).requestLayout();
               }

               dialog.dismiss();
            }
         )
         .setNegativeButton(this.tr("Sulje"), null)
         .show();
   }

   private void blankScreen() {
      if (this.playback != null && this.screenBlank == null) {
         // Auto-hide is stopped while the screen is blanked.
         this.ui.removeCallbacks(this.hideControls);
         FrameLayout content = (FrameLayout)this.playback.getChildAt(0);
         this.screenBlank = new View(this);
         // Opaque black (0xFF000000).
         this.screenBlank.setBackgroundColor(-16777216);
         // Focusable so key input lands on the blank view and a click brings the picture back.
         this.screenBlank.setFocusable(true);
         this.screenBlank.setOnClickListener(clicked -> this.restoreScreen());
         // -1 is MATCH_PARENT in both directions.
         content.addView(this.screenBlank, new FrameLayout.LayoutParams(-1, -1));
         this.screenBlank.requestFocus();
      }
   }

   private void restoreScreen() {
      if (this.screenBlank != null) {
         ((ViewGroup)this.screenBlank.getParent()).removeView(this.screenBlank);
         this.screenBlank = null;
         this.showControls();
      }
   }

   private void showControls() {
      if (!this.previewing && this.controls != null && this.liveOverlay == null && this.screenBlank == null) {
         boolean wasHidden = this.controls.getVisibility() != View.VISIBLE;
         this.controls.setVisibility(View.VISIBLE);
         // Focus moves to the toggle only when the controls appear or after a failure, so it does
         // not jump while the user navigates.
         if (wasHidden || this.playbackFailed) {
            this.pause.requestFocus();
         }

         this.queueHideControls();
      }
   }

   private void queueHideControls() {
      this.ui.removeCallbacks(this.hideControls);
      this.ui.postDelayed(this.hideControls, 7000L);
   }

   private final Runnable hideControls = () -> {
      // Controls stay up while paused, failed, previewing or while the overlay is open.
      if (!this.previewing && this.liveOverlay == null && this.controls != null && this.media != null && this.media.isPlaying() && !this.playbackFailed) {
         this.playbackBackArmed = false;
         // 8 is View.GONE.
         this.controls.setVisibility(8);
         this.playback.requestFocus();
      }
   };

   private void closePlayback() {
      // Pending language checks and trial state are cleared even when no playback view exists.
      this.clearLanguageCheck();
      this.originalLanguageMatches = -1;
      if (this.playback != null) {
         this.saveVideoPosition();
         this.cancelReconnect();
         if (this.liveOverlay != null) {
            this.liveOverlay.releaseSearch();
         }

         this.liveOverlay = null;
         this.screenBlank = null;
         this.wakeKey = 0;
         if (this.playbackDialog != null) {
            this.playbackDialog.dismiss();
         }

         this.ui.removeCallbacks(this.hideControls);
         ExoPlayer old = this.media;
         // The field is cleared before release, so code that checks this.media sees no player.
         this.media = null;
         this.mediaReady = false;
         this.playing = null;
         if (old != null) {
            old.release();
         }

         this.releasePlaybackLease();
         this.videoRatio = 0.0F;
         this.root.removeView(this.playback);
         this.playback = null;
         this.previewing = false;
         this.playbackBackArmed = false;
         this.updateGroupPane();
         this.controls = null;
         this.timedCaption = null;
         this.playbackProgramme = null;
         this.previewFeedback = null;
         this.previewFade = null;
         this.seekProgress = null;
         this.playingVideo = null;
         this.nextVideo = null;
         this.nextEpisode = null;
         this.sleepAt = 0L;
         // 128 is FLAG_KEEP_SCREEN_ON.
         this.getWindow().clearFlags(128);
         if (this.videoBrowse != null) {
            this.videoBrowse.panel.setVisibility(View.VISIBLE);
            this.videoBrowse.showDetails();
            if (this.videoBrowse.watchedFocus != null && this.videoBrowse.watchedFocus.isShown()) {
               this.videoBrowse.watchedFocus.requestFocus();
            } else {
               this.videoBrowse.focusResults();
            }
         } else if (this.rebuildAfterPlayback) {
            this.rebuildAfterPlayback = false;
            this.buildHome();
         } else {
            this.home.setVisibility(View.VISIBLE);
            if (this.lastHomeFocus != null && this.lastHomeFocus.isShown()) {
               this.lastHomeFocus.requestFocus();
            } else if (!this.visible.isEmpty()) {
               this.list.requestFocus();
            } else {
               this.sources.requestFocus();
            }

            // The remembered focus is used once only.
            this.lastHomeFocus = null;
         }
      }
   }

   private void updatePlaybackToggle(boolean canContinue, String label) {
      // When playback can continue the button shows the play icon, and otherwise the pause icon.
      int icon = canContinue ? R.drawable.player_play : R.drawable.player_pause;
      Drawable drawable = this.getDrawable(icon);
      drawable.setTintList(this.pause.getTextColors());
      this.pause.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
      this.pause.setContentDescription(this.tr(label));
   }

   private void togglePlayback() {
      if (this.playing != null && this.canStartPlayback(this.playing)) {
         if (this.playbackFailed) {
            // A manual retry after failure resets the retry counter, and a finished video starts
            // again from the beginning.
            this.retryCount = 0;
            this.resumeVideo = this.playingVideo != null && !this.videoComplete;
            this.startChannel(this.playing);
         } else if (this.media != null) {
            if (this.media.getPlayWhenReady()) {
               this.media.pause();
               this.updatePlaybackToggle(true, "Jatka");
            } else {
               this.media.play();
               this.updatePlaybackToggle(false, "Tauko");
               this.queueHideControls();
            }
         }
      }
   }

   private static int positionMillis(long value) {
      // Negative values become 0 and anything above Integer.MAX_VALUE milliseconds (about 24.8
      // days) is capped.
      return (int)Math.max(0L, Math.min(value, 2147483647L));
   }

   private String trackPreference(String key) {
      String language = this.settings.getString(key, "");
      // Both an empty value and "off" mean no preference and give null.
      return !language.isEmpty() && !language.equals("off") ? language : null;
   }

   private int requestedLanguages() {
      boolean wantsAudio = this.trackPreference("preferred-audio-language") != null;
      boolean wantsSubtitles = this.trackPreference("preferred-subtitle-language") != null;
      // Uses the same bit layout as matchingLanguages: 1 for audio, 2 for subtitles.
      return (wantsAudio ? 1 : 0) | (wantsSubtitles ? 2 : 0);
   }

   private void clearLanguageCheck() {
      if (this.languageCheck != null) {
         this.ui.removeCallbacks(this.languageCheck);
      }

      this.languageCheck = null;
   }

   private int matchingLanguages() {
      String audioLanguage = this.trackPreference("preferred-audio-language");
      String subtitleLanguage = this.trackPreference("preferred-subtitle-language");
      int matches = 0;

      for (Tracks.Group group : this.media.getCurrentTracks().getGroups()) {
         String requested = null;
         // Media3 track types are 1 for audio and 3 for text. Other groups are ignored.
         if (group.getType() == 1) {
            requested = audioLanguage;
         } else if (group.getType() == 3) {
            requested = subtitleLanguage;
         }

         if (requested != null) {
            for (int i = 0; i < group.length; i++) {
               Format format = group.getTrackFormat(i);
               if (group.isTrackSupported(i) && format.language != null && matchesTrackLanguage(requested, format.language)) {
                  matches |= group.getType() == 1 ? 1 : 2;
                  // One supported match is enough to set the bit for that type. Further groups of
                  // the same type only OR the same bit again.
                  break;
               }
            }
         }
      }

      return matches;
   }

   private static boolean matchesTrackLanguage(String requested, String reported) {
      Locale locale = Locale.forLanguageTag(requested);
      // Reported tags such as "en_US" use underscores, which forLanguageTag does not parse as a
      // separator.
      String normalizedReported = reported.replace('_', '-');
      String language = Locale.forLanguageTag(normalizedReported).getLanguage();

      try {
         // A two-letter preference can meet a three-letter reported code. For example, "fi"
         // matches "fin" through getISO3Language.
         return requested.equals(language) || locale.getISO3Language().equals(language);
      } catch (MissingResourceException e) {
         // getISO3Language throws when the locale has no three-letter code, so only the exact
         // comparison is left.
         return requested.equals(language);
      }
   }

   // Compares the tracks of the current stream with the preferred languages and, if they fall short,
   // tries the other transport once and keeps whichever one matches better.
   private void checkLanguages() {
      // This is the posted runnable that has just run, so it is cleared before any restart can
      // post a new one.
      this.languageCheck = null;
      if (this.media != null && this.mediaReady && this.canTryAlternateTransport()) {
         int matches = this.matchingLanguages();
         // A value of zero or more means the alternate transport is on trial and this is its
         // result. A value of -1 means no trial is pending.
         if (this.originalLanguageMatches >= 0) {
            // Bit 1 is audio and bit 2 is subtitles. The alternate is kept only if it matches
            // everything the original matched and more: original 1 with alternate 3 keeps it, but
            // original 1 with alternate 2 or 1 goes back.
            if (matches != this.originalLanguageMatches && (matches & this.originalLanguageMatches) == this.originalLanguageMatches) {
               this.originalLanguageMatches = -1;
               this.rememberTransport(true);
            } else {
               this.restoreOriginalTransport();
            }
         } else if (this.languageCheckedChannel != this.playing && !this.useAlternateTransport) {
            this.languageCheckedChannel = this.playing;
            int requested = this.requestedLanguages();
            // With no language preference both values are 0, so the default transport is
            // remembered without a retry.
            if (matches == requested) {
               this.rememberTransport(false);
            } else {
               // This saves the original stream's score so the alternate can be judged against it
               // on the next check.
               this.originalLanguageMatches = matches;
               this.useAlternateTransport = true;
               this.startChannel(this.playing);
            }
         }
      }
   }

   private boolean restoreOriginalTransport() {
      if (this.originalLanguageMatches >= 0 && this.playing != null) {
         this.originalLanguageMatches = -1;
         this.useAlternateTransport = false;
         this.startChannel(this.playing);
         return true;
      } else {
         return false;
      }
   }

   private boolean retryDefaultTransport() {
      if (this.rememberedAlternate && this.playing != null) {
         String key = this.languageTransportKey(this.playing);
         // The memory cache and the stored preference are both dropped, so the default transport
         // is used again.
         this.languageTransports.remove(key);
         this.transportPreferences.edit().remove(key).apply();
         this.rememberedAlternate = false;
         this.useAlternateTransport = false;
         this.startChannel(this.playing);
         return true;
      } else {
         return false;
      }
   }

   private void rememberTransport(boolean alternate) {
      String key = this.languageTransportKey(this.playing);
      this.languageTransports.put(key, alternate);
      // Writes only when the stored value is missing or different, which avoids rewriting
      // preferences on every tune.
      if (!this.transportPreferences.contains(key) || this.transportPreferences.getBoolean(key, false) != alternate) {
         SharedPreferences.Editor edit = this.transportPreferences.edit();
         // At 2048 stored keys the whole file is cleared before adding the new one, rather than
         // evicting single entries.
         if (this.transportPreferences.getAll().size() >= 2048) {
            edit.clear();
         }

         edit.putBoolean(key, alternate).apply();
      }
   }

   private String languageTransportKey(Catalog.Channel channel) {
      String base = this.source.key() + "|" + channel.id + "|" + channel.url + "|" + this.trackPreference("preferred-audio-language") + "|" + this.trackPreference("preferred-subtitle-language");
      // A name-based UUID gives every key the same fixed length whatever the URL. Because the
      // language preferences are part of the key, changing them starts a fresh decision.
      return UUID.nameUUIDFromBytes(base.getBytes(StandardCharsets.UTF_8)).toString();
   }

   // Swaps the stream between HLS (.m3u8) and MPEG-TS (.ts) when the alternate transport is in use.
   private String transportUrl(Catalog.Channel channel) {
      if (!this.useAlternateTransport) {
         return channel.url;
      } else {
         // The caller only enables the alternate transport for URLs ending in ".ts" or ".m3u8". So
         // "live/1.m3u8" drops five characters and becomes "live/1.ts", and "live/1.ts" drops
         // three and becomes "live/1.m3u8".
         return channel.url.endsWith(".m3u8") ? channel.url.substring(0, channel.url.length() - 5) + ".ts" : channel.url.substring(0, channel.url.length() - 3) + ".m3u8";
      }
   }

   /**
    * Transport switching applies only to live channels from an "xtream" source whose URL has one
    * of the two swappable endings.
    */
   private boolean canTryAlternateTransport() {
      return this.playing != null
         && this.playingVideo == null
         && this.source != null
         && this.source.kind.equals("xtream")
         && (this.playing.url.endsWith(".ts") || this.playing.url.endsWith(".m3u8"));
   }

   private void applyVideoQuality() {
      // Type 2 is video. Earlier overrides and limits are cleared so each call starts from no
      // constraint.
      TrackSelectionParameters.Builder parameters = this.media
         .getTrackSelectionParameters()
         .buildUpon()
         .clearOverridesOfType(2)
         .clearVideoSizeConstraints()
         .setMinVideoFrameRate(0)
         .setMaxVideoFrameRate(Integer.MAX_VALUE)
         .setMaxVideoBitrate(this.settings.getInt("max-video-bitrate", 0) != 0 ? this.settings.getInt("max-video-bitrate", 0) : Integer.MAX_VALUE);
      if (this.quality != null && this.quality.width > 0 && this.quality.height > 0) {
         // Equal minimum and maximum pin the exact resolution of the chosen variant.
         parameters.setMinVideoSize(this.quality.width, this.quality.height).setMaxVideoSize(this.quality.width, this.quality.height);
         if (!this.quality.fps.isEmpty()) {
            int fps = Math.round(Float.parseFloat(this.quality.fps));
            // Allows one frame of tolerance, so "29.97" rounds to 30 and accepts 29 to 31.
            parameters.setMinVideoFrameRate(Math.max(0, fps - 1)).setMaxVideoFrameRate(fps + 1);
         }
      }

      this.media.setTrackSelectionParameters(parameters.build());
   }
}
