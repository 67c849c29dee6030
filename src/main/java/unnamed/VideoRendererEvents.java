/*
 * Offers static hooks for video renderer events whose bodies are all empty, so each call returns
 * at once without touching the listener or any argument; a null listener therefore throws nothing.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

public final class VideoRendererEvents {
    /**
     * The dropped-frame count and elapsed time are discarded, neither summed nor forwarded to the
     * listener.
     */
    public static void notifyDroppedFrames(VideoRendererEventListener videoRendererEventListener, int count, long elapsedMs) {
    }

    public static void notifyRenderedFirstFrame(VideoRendererEventListener videoRendererEventListener, Object output, long renderTimeMs) {
    }

    public static void notifyVideoCodecError(VideoRendererEventListener videoRendererEventListener, Exception exception) {
    }

    public static void notifyVideoDecoderInitialized(VideoRendererEventListener videoRendererEventListener, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    public static void notifyVideoDecoderReleased(VideoRendererEventListener videoRendererEventListener, String decoderName) {
    }

    public static void notifyVideoDisabled(VideoRendererEventListener videoRendererEventListener, DecoderCounters decoderCounters) {
    }

    public static void notifyVideoEnabled(VideoRendererEventListener videoRendererEventListener, DecoderCounters decoderCounters) {
    }

    public static void notifyVideoFrameProcessingOffset(VideoRendererEventListener videoRendererEventListener, long totalProcessingOffsetUs, int frameCount) {
    }

    /**
     * The reuse evaluation may be null, which is harmless here since the body reads nothing.
     */
    public static void notifyVideoInputFormatChanged(VideoRendererEventListener videoRendererEventListener, Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    /**
     * Like the newer overload it does nothing, so callers of either form see identical behavior.
     */
    @Deprecated
    public static void notifyVideoInputFormatChangedLegacy(VideoRendererEventListener videoRendererEventListener, Format format) {
    }

    /**
     * No size is stored, so nothing here can report the last video size later.
     */
    public static void notifyVideoSizeChanged(VideoRendererEventListener videoRendererEventListener, VideoSize videoSize) {
    }
}
