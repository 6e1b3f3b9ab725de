/*
 * Encrypts and decrypts byte arrays with one RSA key pair held in the Android keystore under a
 * fixed alias. CryptoBytes opens the keystore, creates the pair on its first call if the alias is
 * absent, and encrypts with the public key. DecryptoBytes looks up the private key under the same
 * alias and decrypts with the same cipher settings, so it only reverses data that CryptoBytes
 * produced with that stored pair.
 */
package com.telrorex.passwordencryptionplugin;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class PluginClass{

    /**
     * Both methods share this alias. If it changes, the existing pair is no longer found and
     * earlier ciphertext cannot be decrypted.
     */
    static String KEY_STORE_ALIAS = "AMGPrefs";
    static String KEY_PROVIDER = "AndroidKeyStore";
    static String KEY_STORE_ALGORITHM = "RSA";

    /**
     * With PKCS#1 v1.5 padding, input can be at most the modulus length in bytes minus 11, and the
     * output is always one modulus long. Random padding makes repeated encryptions of the same
     * input differ.
     */
    static String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    public static byte[] CryptoBytes(Context context, byte[] data) {
        byte[] encryptedBytes = new byte[1];

        // Create new valid Start and End dates
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid from now until the same moment 100 calendar years later. The
        // spec is built on every call but is used only when the pair must be generated.
        end.add(Calendar.YEAR, 100);

        // Build the KeyPairGeneratorSpec object
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(KEY_STORE_ALIAS) // Alias for the RSA key pair
                .setSerialNumber(BigInteger.valueOf(100000))
                .setSubject(new X500Principal(String.format("CN=%s", KEY_STORE_ALIAS)))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyStore keyStore = null; // Access the Android keystore
        try {
            Cipher cipher;
            PublicKey publicKey = null;

            cipher = Cipher.getInstance(CIPHER_ALGORITHM); // Get a cipher instance

            try {
                keyStore = KeyStore.getInstance(KEY_PROVIDER);
                // The keystore must be loaded before any alias query. The Android keystore takes
                // no input stream, hence null.
                keyStore.load(null);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException("I/O Exception");
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                throw new RuntimeException("Security Exception");
            }

            // Later calls reuse the public key from the stored certificate instead of generating a
            // new pair, which would replace the key under the alias.
            if (keyStore.containsAlias(KEY_STORE_ALIAS)) {
                // Get the cert from the android keystore
                Certificate cert = keyStore.getCertificate(KEY_STORE_ALIAS);
                // Get the public key from the cert
                publicKey = cert.getPublicKey();
            } else {
                KeyPairGenerator generator = null;
                try {
                    // Generation errors return null rather than throwing, so callers see two
                    // different failure forms.
                    generator = KeyPairGenerator.getInstance(KEY_STORE_ALGORITHM, KEY_PROVIDER);
                    generator.initialize(spec);
                    KeyPair keyPair = generator.generateKeyPair();
                    publicKey = keyPair.getPublic();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return null;
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                    return null;
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // doFinal throws if the data exceeds the padding limit. The outer catch turns that
            // into a RuntimeException.
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encryptedBytes = cipher.doFinal(data);

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Encryption failed.");
        }
        return encryptedBytes;
    }

    public static byte[] DecryptoBytes(Context context, byte[] data) {
        // This single zero byte is returned when no key exists under the alias.
        byte[] decryptedBytes = new byte[1];

        KeyStore keyStore = null; // Access the Android keystore
        try {
            keyStore = KeyStore.getInstance(KEY_PROVIDER);
            keyStore.load(null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("I/O Exception");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Security Exception");
        }

        // Get the key from the android keystore

        PrivateKey privateKey = null;
        try {
            // The key is read with no password. The cast expects the entry to be the private half
            // of the pair.
            if (keyStore.containsAlias(KEY_STORE_ALIAS))
                privateKey = (PrivateKey)keyStore.getKey(KEY_STORE_ALIAS, null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable Public Key.");
        }

        if(privateKey != null){
            try {
                Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                // The data must be a full RSA block from CryptoBytes. Wrong length or bad padding
                // ends in the RuntimeException below.
                return cipher.doFinal(data);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                throw new RuntimeException("Decryption failed.");
            }
        }
        return decryptedBytes;
    }

}
