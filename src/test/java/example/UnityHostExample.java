/*
 * Acts as a Unity host from a command-line test run. It encrypts and decrypts the given text
 * through the password plugin and prints both. It then drives the media player through prepare,
 * play, seek, pause and release, with printer proxies on its listeners. Values come from system
 * properties, and the Mux key and title default to empty strings.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solvevan.android.exoplayerbridge.ExoMediaPlayer;
import com.telrorex.passwordencryptionplugin.PluginClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import keystore.AndroidKeyStoreProvider;

/**
 * Plays the Unity game's part for both plugins (Unity itself is not available), on Robolectric:
 * mvn -q test -Dtest=UnityHostExample -Dexample.url=file:///tmp/clip.mp4 -Dexample.text=hunter2
 * [-Dexample.muxKey=KEY -Dexample.title=TITLE]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        String url = required("example.url");
        String text = required("example.text");
        // Sends Robolectric's log output to standard output, so the player's logged events show
        // alongside the printed callbacks.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        // Installed before the plugin is first called, as the tests also do.
        AndroidKeyStoreProvider.install();
        byte[] encrypted = PluginClass.CryptoBytes(context, text.getBytes(StandardCharsets.UTF_8));
        System.out.println("encrypted " + encrypted.length + " bytes: " + Base64.getEncoder().encodeToString(encrypted));
        byte[] decrypted = PluginClass.DecryptoBytes(context, encrypted);
        System.out.println("decrypted: " + new String(decrypted, StandardCharsets.UTF_8));

        ExoMediaPlayer player = new ExoMediaPlayer();
        player.setContext(context);
        player.setEnableEventLogging(true);
        player.initWithMux(url, System.getProperty("example.muxKey", ""), System.getProperty("example.title", ""));
        player.addListener(printer(ExoMediaPlayer.Listener.class));
        player.setInfoListener(printer(ExoMediaPlayer.InfoListener.class));
        player.setInternalErrorListener(printer(ExoMediaPlayer.InternalErrorListener.class));
        player.prepare();
        player.setPlayWhenReady(true);
        // Runs the callbacks queued on the main looper, so the line printed next reflects them.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("playWhenReady=" + player.getPlayWhenReady() + " position=" + player.getCurrentPosition()
                + " duration=" + player.getDuration() + " estimatedBitrate=" + player.getEstimatedBitrate()
                + " muxStreamType=" + player.mContentType);
        player.seekTo(1000);
        player.setPlayWhenReady(false);
        player.release();
    }

    private static String required(String property) {
        String value = System.getProperty(property);
        // An empty value counts as missing, so a property given with no value also fails.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing -D" + property);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T> T printer(Class<T> type) {
        // Prints each callback with its interface name and returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            System.out.println(type.getSimpleName() + "." + method.getName() + Arrays.toString(args));
            return null;
        });
    }
}
