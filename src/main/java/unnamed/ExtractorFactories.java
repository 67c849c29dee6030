package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * The extractor sets and extension constructors that ExtractorDispatcher hands out.
 */
public final class ExtractorFactories {

    public static Extractor[] createDefaultExtractors() {
        // Each call builds a new set of extractor instances.
        return new DefaultExtractorsFactory().createExtractors();
    }

    /**
     * A factory's extractors for a URI and response headers: like ExtractorsFactory's default, the
     * factory's own set, whatever the URI.
     */
    public static Extractor[] createExtractors(ExtractorsFactory factory, Uri uri, Map map) {
        return factory.createExtractors();
    }

    /**
     * The FLAC extension's extractor constructor, or null when its native library is not there.
     */
    public static Constructor<? extends Extractor> getFlacExtractorConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Reflection keeps the FLAC extension optional; without it ClassNotFoundException reaches
        // the caller. A null result counts as unavailable.
        boolean available = Boolean.TRUE.equals(Class.forName("com.google.android.exoplayer2.ext.flac.FlacLibrary").getMethod("isAvailable").invoke(null));
        if (!available) {
            return null;
        }
        // The constructor taking the extractor's int flags.
        return Class.forName("com.google.android.exoplayer2.ext.flac.FlacExtractor").asSubclass(Extractor.class).getConstructor(int.class);
    }

    public static Constructor<? extends Extractor> getMidiExtractorConstructor() throws ClassNotFoundException, NoSuchMethodException {
        // No availability check here; a missing class surfaces as ClassNotFoundException.
        return Class.forName("com.google.android.exoplayer2.decoder.midi.MidiExtractor").asSubclass(Extractor.class).getConstructor();
    }
}
