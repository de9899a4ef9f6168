package fi.solletia.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part in playing the test clip: an H.264 decoder whose frames go to the surface, an AAC
 * decoder giving 1024 samples of 16-bit mono silence a frame, and the display's surface.
 */
final class Screen {
    /** Registers the decoders; the player's cached decoder list is dropped now and again by {@link #reset}. */
    static void decoders() {
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        add(video, new CodecConfig(64 * 1024, 0, (in, out) -> {}),
                new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}, level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41));
        add(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 2),
                new CodecConfig(8192, 2048, (in, out) -> out.put(new byte[2048])), null,
                level(CodecProfileLevel.AACObjectLC, 0));
    }

    /** Drops the player's cached decoder list, so later tests see no decoders again (call in @After). */
    static void reset() {
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel pl = new CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        return pl;
    }

    private static void add(MediaFormat format, CodecConfig config, int[] colors, CodecProfileLevel level) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        ShadowMediaCodec.addDecoder(mime, config);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(mime).setIsEncoder(false)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false)
                        .setProfileLevels(new CodecProfileLevel[] {level}).setColorFormats(colors).build())
                .build());
    }

    /** Plays the display's part: each surface view's holder callbacks (the player's) get a surface. */
    static void show(Ui ui) {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() {
                return surface;
            }
        };
        show(ui.activity.getWindow().getDecorView(), holder);
    }

    private static void show(View view, SurfaceHolder holder) {
        if (view instanceof SurfaceView) {
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i), holder);
        }
    }
}
