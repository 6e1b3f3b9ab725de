/*
 * Checks the plugin's keystore-backed encryption round trip and its error answers on Robolectric,
 * with a fresh keystore provider installed before each test.
 */
package com.telrorex.passwordencryptionplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class PluginClassTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installEmptyKeystore() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void encryptsAndDecryptsWithTheStoredPair() {
        byte[] text = "hunter2".getBytes(StandardCharsets.UTF_8);
        // Encrypting the same text twice gives two different 256-byte outputs, yet both decrypt to
        // the original.
        byte[] first = PluginClass.CryptoBytes(context, text);
        byte[] second = PluginClass.CryptoBytes(context, text);

        assertEquals(256, first.length);
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(text, PluginClass.DecryptoBytes(context, first));
        assertArrayEquals(text, PluginClass.DecryptoBytes(context, second));
    }

    @Test
    public void answersItsOwnErrors() {
        // Before any encryption in this test, decrypting 256 zero bytes returns a single zero byte
        // rather than throwing; after CryptoBytes has run, the same kind of input throws instead.
        assertArrayEquals(new byte[1], PluginClass.DecryptoBytes(context, new byte[256]));
        RuntimeException tooLong = assertThrows(RuntimeException.class,
                () -> PluginClass.CryptoBytes(context, new byte[246]));
        assertEquals("Encryption failed.", tooLong.getMessage());
        byte[] encrypted = PluginClass.CryptoBytes(context, new byte[245]);
        RuntimeException corrupted = assertThrows(RuntimeException.class,
                () -> PluginClass.DecryptoBytes(context, new byte[encrypted.length]));
        assertEquals("Decryption failed.", corrupted.getMessage());
    }
}
