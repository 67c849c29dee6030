/*
 * Bundles several unrelated ExoPlayer and ConstraintLayout callbacks into one class whose final
 * int kind, set once in the constructor, picks the branch each switching method takes. accept
 * turns kind into one of three DRM key events on an event dispatcher, the no-argument
 * createExtractors turns it into one extractor set, getConstructor into one of two extension
 * constructors, and getInterpolation into a ConstraintLayout interpolator. evaluate, fromBundle,
 * invoke and release ignore kind. Each switch sends any value it does not list to its default
 * branch, so an unexpected kind still returns a result rather than failing.
 */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

import androidx.constraintlayout.core.state.Interpolator;
import androidx.constraintlayout.core.state.Transition;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.amr.AmrExtractor;
import com.google.android.exoplayer2.extractor.flac.FlacExtractor;
import com.google.android.exoplayer2.extractor.flv.FlvExtractor;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.extractor.ogg.OggExtractor;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;
import com.google.android.exoplayer2.extractor.ts.Ac4Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.extractor.ts.PsExtractor;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.util.Consumer;
import com.google.android.exoplayer2.util.FlagSet;
import com.google.android.exoplayer2.util.ListenerSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public final class ExtractorDispatcher implements Interpolator, ListenerSet.IterationFinishedEvent, Bundleable.Creator, Consumer, DrmSessionManager.DrmSessionReference, ExtractorsFactory, Id3Decoder.FramePredicate {
    /**
     * Never reassigned after construction, so every call on one instance takes the same branch of
     * each switch.
     */
    public final int kind;

    public ExtractorDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object obj) {
        // Kind 9 reports keys removed and 10 keys loaded; every other value reports keys restored,
        // so kind 15, for example, ends in drmKeysRestored. The cast throws ClassCastException if
        // obj is not an EventDispatcher.
        switch (this.kind) {
            case 9:
                ((DrmSessionEventListener.EventDispatcher) obj).drmKeysRemoved();
                return;
            case 10:
                ((DrmSessionEventListener.EventDispatcher) obj).drmKeysLoaded();
                return;
            default:
                ((DrmSessionEventListener.EventDispatcher) obj).drmKeysRestored();
                return;
        }
    }

    @Override
    public final Extractor[] createExtractors() {
        // Kind 15 yields the default set from ExtractorFactories, and 16 to 28 each yield one
        // format's FACTORY output; 21 is not listed, so kind 21, like any unlisted value, falls to
        // the default and gets the TS extractors.
        switch (this.kind) {
            case 15:
                return ExtractorFactories.createDefaultExtractors();
            case 16:
                return AmrExtractor.FACTORY.createExtractors();
            case 17:
                return FlacExtractor.FACTORY.createExtractors();
            case 18:
                return FlvExtractor.FACTORY.createExtractors();
            case 19:
                return MatroskaExtractor.FACTORY.createExtractors();
            case 20:
                return Mp3Extractor.FACTORY.createExtractors();
            case 22:
                return FragmentedMp4Extractor.FACTORY.createExtractors();
            case 23:
                return Mp4Extractor.FACTORY.createExtractors();
            case 24:
                return OggExtractor.FACTORY.createExtractors();
            case 25:
                return Ac3Extractor.FACTORY.createExtractors();
            case 26:
                return Ac4Extractor.FACTORY.createExtractors();
            case 27:
                return AdtsExtractor.FACTORY.createExtractors();
            case 28:
                return PsExtractor.FACTORY.createExtractors();
            default:
                return TsExtractor.FACTORY.createExtractors();
        }
    }

    @Override
    public final Extractor[] createExtractors(Uri uri, Map map) {
        // Every branch makes the same call with this dispatcher, the URI and the response-header
        // map, so kind reaches ExtractorFactories.createExtractors only through the dispatcher
        // passed as its first argument.
        switch (this.kind) {
            case 15:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 16:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 17:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 18:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 19:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 20:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 22:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 23:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 24:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 25:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 26:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 27:
                return ExtractorFactories.createExtractors(this, uri, map);
            case 28:
                return ExtractorFactories.createExtractors(this, uri, map);
            default:
                return ExtractorFactories.createExtractors(this, uri, map);
        }
    }

    @Override
    public final boolean evaluate(int majorVersion, int id0, int id1, int id2, int id3) {
        // This method ignores kind.
        // Mp3Extractor's required-frame rule: COMM and MLLT frames, or COM and MLL in ID3 v2.2.
        return (id0 == 'C' && id1 == 'O' && id2 == 'M' && (id3 == 'M' || majorVersion == 2))
                || (id0 == 'M' && id1 == 'L' && id2 == 'L' && (id3 == 'T' || majorVersion == 2));
    }

    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        // Ignores kind: every instance restores AudioAttributes through its CREATOR, whatever
        // Bundleable type the caller expects.
        return AudioAttributes.CREATOR.fromBundle(bundle);
    }

    /**
     * Nothing here catches the declared reflection exceptions, so one thrown by either
     * ExtractorFactories lookup reaches the caller unchanged.
     */
    public final Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Only kind 13 takes the other constructor: the MIDI extension's, else the FLAC extension's.
        switch (this.kind) {
            case 13:
                return ExtractorFactories.getMidiExtractorConstructor();
            default:
                return ExtractorFactories.getFlacExtractorConstructor();
        }
    }

    @Override
    public final float getInterpolation(float value) {
        // Kinds 0 to 5 pass the same number to Transition.getInterpolator, and any other value,
        // negatives included, passes 6; kind 9, for example, uses getInterpolator(6, null). The
        // interpolator is looked up again on every call and only its result for value is returned.
        switch (this.kind) {
            case 0:
                return Transition.getInterpolator(0, null).getInterpolation(value);
            case 1:
                return Transition.getInterpolator(1, null).getInterpolation(value);
            case 2:
                return Transition.getInterpolator(2, null).getInterpolation(value);
            case 3:
                return Transition.getInterpolator(3, null).getInterpolation(value);
            case 4:
                return Transition.getInterpolator(4, null).getInterpolation(value);
            case 5:
                return Transition.getInterpolator(5, null).getInterpolation(value);
            default:
                return Transition.getInterpolator(6, null).getInterpolation(value);
        }
    }

    @Override
    public final void invoke(Object obj, FlagSet flagSet) {
        // This method ignores kind. Like the event of DefaultAnalyticsCollector's listener set before
        // a player is set, it does nothing.
    }

    @Override
    public final void release() {
        // Ignores kind and reads no instance state, so releasing any instance runs the same static
        // PlayerRelease.release().
        PlayerRelease.release();
    }
}
