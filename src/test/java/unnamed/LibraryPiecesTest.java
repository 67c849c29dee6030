/*
 * Covers small helpers in the unnamed package, each called directly without an activity. These are
 * public-suffix rule lookup over the bundled list and socket source and sink wrappers with a
 * timeout. They also include a suspend lambda base class's toString and arity, and
 * SliderChangeDispatcher. ExtractorDispatcher is built with an int that selects which behaviour it
 * shows: extractor sets, interpolation curves, DRM event delivery, a four-character predicate,
 * bundle decoding or extension loading.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.ContextThemeWrapper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.amr.AmrExtractor;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.material.slider.Slider;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * Splits a host on dots into UTF-8 byte arrays, one per label, the form findMatchedRule takes.
     */
    static byte[][] labels(String host) {
        String[] parts = host.split("\\.");
        byte[][] labels = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            labels[i] = parts[i].getBytes(StandardCharsets.UTF_8);
        }
        return labels;
    }

    @Test
    public void publicSuffixRulesFromTheBundledList() throws Exception {
        PublicSuffixDatabase db = new PublicSuffixDatabase();
        // After readTheList the latch count is 0, confirming the rule bytes are loaded before they
        // are read below.
        db.readTheList();
        assertEquals(0, db.readCompleted.getCount());
        byte[] rules = db.publicSuffixListBytes;
        assertEquals("co.uk", PublicSuffixDatabase.findMatchedRule(rules, labels("www.co.uk"), 1));
        assertEquals("uk", PublicSuffixDatabase.findMatchedRule(rules, labels("www.co.uk"), 2));
        // A wildcard label followed by "ck" matches the "*.ck" rule.
        assertEquals("*.ck", PublicSuffixDatabase.findMatchedRule(rules, new byte[][]{PublicSuffixDatabase.WILDCARD_BYTE, "ck".getBytes()}, 0));
        // Exceptions are looked up in their own byte list.
        assertEquals("city.kawasaki.jp", PublicSuffixDatabase.findMatchedRule(db.exceptionListBytes, labels("city.kawasaki.jp"), 0));
        assertNull(PublicSuffixDatabase.findMatchedRule(rules, labels("www.co.uk"), 0));
        // An unknown top-level label and a single-label host both match nothing.
        assertNull(PublicSuffixDatabase.findMatchedRule(rules, labels("example.zz"), 1));
        assertNull(PublicSuffixDatabase.findMatchedRule(rules, labels("a"), 0));
    }

    @Test
    public void socketStreamsReadWriteAndTimeOut() throws Exception {
        // Loopback listener on an ephemeral port with backlog 1; all three sockets are closed when
        // the try block ends.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(listener.getInetAddress(), listener.getLocalPort());
             Socket served = listener.accept()) {
            // Bytes written through the client's sink are read back from the served socket's
            // source.
            SocketSinkPair sink = SocketStreams.openSink(client);
            sink.sink.write("hello".getBytes(StandardCharsets.UTF_8));
            SocketSourcePair source = SocketStreams.openSource(served);
            byte[] read = new byte[5];
            assertEquals(5, source.source.read(read));
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), read);

            // With 100 ms set and no more data, a read throws InterruptedIOException "timeout".
            // The served socket is closed afterwards.
            source.timeout.timeout(100);
            try {
                source.source.read();
                fail("read should time out");
            } catch (InterruptedIOException expected) {
                assertEquals("timeout", expected.getMessage());
            }
            assertTrue(served.isClosed());
        }
        try {
            // A null socket is rejected with IllegalArgumentException rather than a
            // NullPointerException.
            SocketStreams.openSource(null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("socket == null", expected.getMessage());
        }
    }

    /**
     * Minimal concrete lambda with arity 1 whose bodies return their argument, so toString and
     * getArity can be checked.
     */
    static final class Sample extends LambdaImpl implements Function1<Object, Object> {
        Sample(Continuation<Object> completion) {
            super(1, completion);
        }

        @Override
        public Object invoke(Object value) {
            return value;
        }

        @Override
        protected Object invokeSuspend(Object result) {
            return result;
        }
    }

    @Test
    public void lambdaRendersAsLambdaWithoutCompletion() {
        Continuation<Object> completion = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
        // Without a completion it renders as its function type. With one it renders as
        // "Continuation at" plus the class name.
        assertEquals("Function1<java.lang.Object, java.lang.Object>", new Sample(null).toString());
        assertEquals("Continuation at " + Sample.class.getName(), new Sample(completion).toString());
        assertEquals(1, new Sample(null).getArity());
    }

    @Test
    public void extractorDispatcherPicksEachKindsExtractors() {
        // The int picks the extractor set: 16 puts AMR first, and 21 and 99 put TS first. 15 gives
        // more than ten extractors. With a ".mp3" URI, MP3 comes first.
        assertTrue(new ExtractorDispatcher(16).createExtractors()[0] instanceof AmrExtractor);
        assertTrue(new ExtractorDispatcher(21).createExtractors()[0] instanceof TsExtractor);
        assertTrue(new ExtractorDispatcher(99).createExtractors()[0] instanceof TsExtractor);
        assertTrue(new ExtractorDispatcher(15).createExtractors().length > 10);
        Extractor[] forUri = new ExtractorDispatcher(20).createExtractors(Uri.parse("http://127.0.0.1/a.mp3"), Collections.emptyMap());
        assertTrue(forUri[0] instanceof Mp3Extractor);
    }

    @Test
    public void extractorDispatcherCurves() {
        // As an interpolator, 3 is linear at 0.5, 1 lies below the diagonal and 2 above it. 4
        // reaches 1 at the end, and 7 dips below zero at 0.1.
        assertEquals(0.5f, new ExtractorDispatcher(3).getInterpolation(0.5f), 1e-6);
        assertTrue(new ExtractorDispatcher(1).getInterpolation(0.5f) < 0.5f);
        assertTrue(new ExtractorDispatcher(2).getInterpolation(0.5f) > 0.5f);
        assertEquals(1f, new ExtractorDispatcher(4).getInterpolation(1f), 1e-3);
        assertTrue(new ExtractorDispatcher(7).getInterpolation(0.1f) < 0f);
    }

    @Test
    public void extractorDispatcherDrmEventsPredicateAndBundle() throws Exception {
        List<String> events = new ArrayList<>();
        DrmSessionEventListener.EventDispatcher dispatcher = new DrmSessionEventListener.EventDispatcher();
        dispatcher.addEventListener(new Handler(Looper.getMainLooper()), new DrmSessionEventListener() {
            @Override
            public void onDrmKeysLoaded(int windowIndex, MediaSource.MediaPeriodId id) {
                events.add("loaded");
            }

            @Override
            public void onDrmKeysRemoved(int windowIndex, MediaSource.MediaPeriodId id) {
                events.add("removed");
            }

            @Override
            public void onDrmKeysRestored(int windowIndex, MediaSource.MediaPeriodId id) {
                events.add("restored");
            }
        });
        // As a DRM event consumer, 9 sends keys removed, 10 keys loaded and 0 keys restored,
        // recorded in call order.
        new ExtractorDispatcher(9).accept(dispatcher);
        new ExtractorDispatcher(10).accept(dispatcher);
        new ExtractorDispatcher(0).accept(dispatcher);
        assertEquals(List.of("removed", "loaded", "restored"), events);

        ExtractorDispatcher predicate = new ExtractorDispatcher(0);
        // The predicate accepts COMM with 3 or 2 as the first argument, and MLLT with 4. It
        // rejects COMX and TIT2 with 3.
        assertTrue(predicate.evaluate(3, 'C', 'O', 'M', 'M'));
        assertTrue(predicate.evaluate(2, 'C', 'O', 'M', 0));
        assertTrue(predicate.evaluate(4, 'M', 'L', 'L', 'T'));
        assertFalse(predicate.evaluate(3, 'C', 'O', 'M', 'X'));
        assertFalse(predicate.evaluate(3, 'T', 'I', 'T', '2'));

        // fromBundle rebuilds equal AudioAttributes from their bundle.
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(C.USAGE_ALARM).build();
        assertEquals(attributes, predicate.fromBundle(attributes.toBundle()));
        try {
            // Selector 13 throws ClassNotFoundException when the looked-up extension class is not
            // on the classpath.
            new ExtractorDispatcher(13).getConstructor();
            fail("no MIDI extension here");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void sliderListenerReceivesTheChange() {
        Slider slider = new Slider(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_MaterialComponents));
        List<Object> received = new ArrayList<>();
        // The listener receives the same slider, the value and the fromUser flag unchanged.
        SliderChangeDispatcher.dispatchValueChange((changed, value, fromUser) -> {
            received.add(changed);
            received.add(value);
            received.add(fromUser);
        }, slider, 0.25f, true);
        assertSame(slider, received.get(0));
        assertEquals(List.of(0.25f, true), received.subList(1, 3));
    }
}
