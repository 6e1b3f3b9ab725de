/*
 * Exercises ExoMediaPlayer end to end on Robolectric against small zero-filled temp files.
 * Recorder proxies log every callback, as its method name plus argument list, into one shared
 * list, and the tests filter that list by prefix to check which events arrived and in what order.
 * Private collaborators such as the event handler, bandwidth meter and load control are pulled out
 * by reflection, so their callbacks can be driven directly with chosen numbers. Mux and event
 * logging are checked through Robolectric's captured log output.
 */
package com.solvevan.android.exoplayerbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ExoMediaPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared by every recorder in one test; JUnit creates a new instance for each test, so the
     * list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void playsAFileAndTellsItsListeners() throws Exception {
        ExoMediaPlayer player = player(media("clip.mp4", 3000));
        player.prepare();
        player.setPlayWhenReady(true);
        player.seekTo(1500);
        player.setPlaybackSpeed(2f);
        player.setVolume(0.5f);

        assertEquals(1500, player.getCurrentPosition());
        // Preparing reports two states with playWhenReady false, then setPlayWhenReady(true)
        // reports the last state again with true.
        assertEquals(Arrays.asList("onStateChanged[false, 3]", "onStateChanged[false, 4]", "onStateChanged[true, 4]"),
                events("onStateChanged"));
        // The second argument of onLoadCompleted is the number of bytes loaded, which must equal
        // the 3000-byte file.
        assertEquals(Arrays.asList("3000"), events("onLoadCompleted").stream()
                .map(e -> e.split(", ")[1]).collect(Collectors.toList()));
        assertTrue(CookieHandler.getDefault() == field(player, "DEFAULT_COOKIE_MANAGER"));
        player.release();
        // A second release must not throw.
        player.release();
    }

    @Test
    public void aMissingFileReachesTheErrorListeners() throws Exception {
        ExoMediaPlayer player = player(new File(tmp.getRoot(), "missing.mp4").toURI().toString());
        player.prepare();

        // Track type -1 is C.TRACK_TYPE_UNKNOWN.
        assertEquals(1, events("onLoadError[-1, java.io.FileNotFoundException").size());
        assertEquals(1, events("onError[com.google.android.exoplayer2.ExoPlaybackException").size());
        assertEquals(Arrays.asList("onStateChanged[false, 3]", "onStateChanged[false, 1]"), events("onStateChanged"));
    }

    @Test
    public void refusesWhatItCannotPlay() throws Exception {
        ExoMediaPlayer dash = player(media("clip.mpd", 10));
        IllegalStateException error = assertThrows(IllegalStateException.class, dash::prepare);
        // init accepts a .mpd URL; it is rejected only when preparing.
        assertEquals("Unsupported type: 0", error.getMessage());

        ExoMediaPlayer noContext = new ExoMediaPlayer();
        noContext.init(media("other.mp4", 10));
        noContext.addListener(recorder(ExoMediaPlayer.Listener.class));
        // Without setContext, prepare fails with a NullPointerException before any listener is
        // called.
        assertThrows(NullPointerException.class, noContext::prepare);
        assertTrue(events.isEmpty());
    }

    @Test
    public void forwardsDecoderMetadataAndRendererEvents() throws Exception {
        ExoMediaPlayer player = player(media("clip.mp4", 10));
        player.setMetadataListener(recorder(ExoMediaPlayer.Id3MetadataListener.class));
        MediaEventHandler handler = (MediaEventHandler) field(player, "mEventHandler");
        // The EventTime is all zeros with a null timeline; the handler methods driven here do not
        // read it.
        EventTime time = new EventTime(0, null, 0, 0, 0);
        Format video = Format.createVideoContainerFormat(null, null, "video/avc", null, 800000, 1280, 720, 30f,
                null, 0);
        handler.onDecoderInputFormatChanged(time, C.TRACK_TYPE_VIDEO, video);
        handler.onDecoderInputFormatChanged(time, C.TRACK_TYPE_AUDIO,
                Format.createAudioContainerFormat(null, null, "audio/mp4a-latm", null, 128000, 2, 44100, null, 0, null));
        // TIT2 is ignored, so only the TXXX frame produces an event.
        handler.onMetadata(time, new Metadata(new TextInformationFrame("TIT2", null, "title"),
                new TextInformationFrame("TXXX", "cue", "42")));
        // Each renderer error yields two events, onError and then the cause-specific callback, so
        // events 3 to 8 come in pairs.
        handler.onPlayerError(time, ExoPlaybackException.createForRenderer(
                new DecoderInitializationException(video, null, false, -1), 0));
        handler.onPlayerError(time, ExoPlaybackException.createForRenderer(new MediaCodec.CryptoException(1, "key"), 0));
        handler.onPlayerError(time, ExoPlaybackException.createForRenderer(new IllegalStateException(), 0));

        // The static getters reflect the video format above, not the later audio one.
        assertEquals(800000, player.getCurrentVideoBitrate());
        assertEquals(1280, player.getVideoWidth());
        assertEquals(720, player.getVideoHeight());
        assertEquals(30f, player.getVideoFrameRate(), 0f);
        assertEquals(Arrays.asList("onVideoFormatChanged[video/avc, 800000, 1280, 720, 30.0]",
                "onAudioFormatChanged[audio/mp4a-latm, 128000, 2]", "onUserDefinedTextMetadata[cue, TXXX, 42]"),
                events.subList(0, 3));
        assertEquals(Arrays.asList("onError", "onDecoderInitializationError", "onError", "onCryptoError", "onError",
                "onRendererInitializationError"), events.subList(3, 9).stream().map(e -> e.split("\\[")[0])
                .collect(Collectors.toList()));
    }

    @Test
    public void muxLabelsTheStreamAndReportsPlayback() throws Exception {
        String[][] labels = {{"http://host/live.m3u8", "HLS"}, {"http://host/clip.mp4", "MP4"}, {"http://host/a.webm", "OTHER"}};
        for (String[] label : labels) {
            ExoMediaPlayer player = new ExoMediaPlayer();
            player.setContext(RuntimeEnvironment.getApplication());
            player.initWithMux(label[0], "key", "title");
            // For these three URLs the Mux content type is HLS, MP4 and OTHER respectively.
            assertEquals(label[1], player.mContentType);
        }
        ExoMediaPlayer player = new ExoMediaPlayer();
        player.setContext(RuntimeEnvironment.getApplication());
        player.initWithMux(media("clip.mp4", 10), "env-key", "My title");
        player.prepare();
        player.setPlayWhenReady(true);
        player.setPlayWhenReady(false);
        player.release();

        // The MuxStats log lines are the record of what was sent; the first word of each is the
        // event type.
        List<String> sent = ShadowLog.getLogsForTag("MuxStats").stream().map(l -> l.msg).collect(Collectors.toList());
        // Preparing with playWhenReady false sends nothing; true at ready sends play and then
        // playing; false sends pause; release closes the Mux client.
        assertEquals(Arrays.asList("play", "playing", "pause", "release"),
                sent.stream().map(m -> m.split(" ")[0]).collect(Collectors.toList()));
        // The playing line carries the key and title given to initWithMux and stream type 3 for
        // this MP4.
        assertTrue(sent.get(1).contains("key=env-key title=My title streamType=3"));
    }

    @Test
    public void bandwidthSamplesReachTheEstimateAndTheSpeedWatch() throws Exception {
        ExoMediaPlayer player = player(media("clip.mp4", 10));
        TVRBandwidthMeter meter = (TVRBandwidthMeter) field(player, "mBandwidthMeter");
        player.setMinimalNetworkSpeed(100000);
        transfer(meter, 5000, 1000);
        // 5000 bytes in 1000 ms gives 5000 * 8000 / 1000 = 40000 bits per second, which is under
        // the 100000 minimum, so one drop event fires.
        assertEquals(40000, player.getEstimatedBitrate());
        assertEquals(Arrays.asList("onNetworkSpeedDropped[100000, 40000]"), events("onNetworkSpeedDropped"));

        player.setMinimalNetworkSpeed(-1);
        // 1000 bytes in 1000 ms gives 8000; with the minimum at -1 no new drop event is raised, so
        // the count stays at one.
        transfer(meter, 1000, 1000);
        assertEquals(8000, player.getEstimatedBitrate());
        assertEquals(1, events("onNetworkSpeedDropped").size());
    }

    @Test
    public void bufferSettingsReachTheLoadControl() throws Exception {
        ExoMediaPlayer player = new ExoMediaPlayer();
        player.setContext(RuntimeEnvironment.getApplication());
        player.setMinBufferMs(1000);
        player.setMaxBufferMs(4000);
        player.setBufferForPlaybackMs(500);
        // 1500 here becomes a 1500000 µs threshold after a rebuffer, checked below.
        player.setBufferForPlaybackAfterRebufferUs(1500);
        player.init(media("clip.mp4", 10));
        LoadControl loadControl = (LoadControl) field(field(player, "mMediaPlayer"), "loadControl");

        // The start thresholds are 500 ms normally and 1500 ms after a rebuffer; each is met
        // exactly at the threshold and missed 1000 µs below it.
        assertFalse(loadControl.shouldStartPlayback(499000, 1f, false));
        assertTrue(loadControl.shouldStartPlayback(500000, 1f, false));
        assertFalse(loadControl.shouldStartPlayback(1499000, 1f, true));
        assertTrue(loadControl.shouldStartPlayback(1500000, 1f, true));
        // The order matters: between the 1000 ms minimum and the 4000 ms maximum, loading keeps
        // its previous answer, so 2000000 returns true after a below-minimum call and false after
        // the maximum was reached.
        assertTrue(loadControl.shouldContinueLoading(999000, 1f));
        assertTrue(loadControl.shouldContinueLoading(2000000, 1f));
        assertFalse(loadControl.shouldContinueLoading(4000000, 1f));
        assertFalse(loadControl.shouldContinueLoading(2000000, 1f));
    }

    @Test
    public void eventLoggingIsAddedOnlyWhenEnabled() throws Exception {
        player(media("quiet.mp4", 10)).prepare();
        // Event logging is off by default, so no EventLogger tag appears after a plain prepare.
        assertTrue(ShadowLog.getLogsForTag("EventLogger").isEmpty());

        ExoMediaPlayer player = new ExoMediaPlayer();
        player.setContext(RuntimeEnvironment.getApplication());
        player.setEnableEventLogging(true);
        player.init(media("clip.mp4", 10));
        player.prepare();
        assertFalse(ShadowLog.getLogsForTag("EventLogger").isEmpty());
    }

    /**
     * Builds an initialized player with recorders on the three main listener slots; the metadata
     * listener is left unset.
     */
    private ExoMediaPlayer player(String url) {
        ExoMediaPlayer player = new ExoMediaPlayer();
        player.setContext(RuntimeEnvironment.getApplication());
        player.init(url);
        player.addListener(recorder(ExoMediaPlayer.Listener.class));
        player.setInfoListener(recorder(ExoMediaPlayer.InfoListener.class));
        player.setInternalErrorListener(recorder(ExoMediaPlayer.InternalErrorListener.class));
        return player;
    }

    private String media(String name, int size) throws Exception {
        File file = tmp.newFile(name);
        // The content is all zeros; only the size matters, for example to the bytes-loaded count.
        Files.write(file.toPath(), new byte[size]);
        return file.toURI().toString();
    }

    /**
     * SystemClock.sleep advances Robolectric's simulated clock instead of waiting; idling the main
     * looper afterwards runs anything posted there before the assertions.
     */
    private static void transfer(TVRBandwidthMeter meter, int bytes, long durationMs) {
        meter.onTransferStart(null, null);
        meter.onBytesTransferred(null, bytes);
        SystemClock.sleep(durationMs);
        meter.onTransferEnd(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> events(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Every interface method is recorded and returns null, which suits the void callbacks used
        // here; a call with no arguments is recorded with null as its argument list.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            events.add(method.getName() + Arrays.toString(args));
            return null;
        });
    }

    private static Object field(Object target, String name) throws Exception {
        // Finds only fields declared by the runtime class itself, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
