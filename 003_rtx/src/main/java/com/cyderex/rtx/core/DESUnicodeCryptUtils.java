/*
 * Encrypts and decrypts strings with Triple DES under one fixed key, converting text to and from
 * UTF-8 and ciphertext to and from Base64. The key and both Cipher objects are built once in the
 * static initializer and shared by every call. For that reason encrypt and decrypt are
 * synchronized: a Cipher holds state between init and doFinal. If setup fails, the class cannot be
 * initialised, because each checked exception is rethrown as RuntimeException.
 */
package com.cyderex.rtx.core;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Cifratura e decifratura delle password con DES3 (Data Encryption Standard
 * a triplice chiave), che necessita di una chiave di 24 byte. I testi sono
 * trattati in UTF-8 e i dati cifrati sono codificati in Base64.
 */
public class DESUnicodeCryptUtils {

    // placeholder: 24-byte DESede key to be supplied
    private static final byte[] STRING_KEY = new byte[24];

    /**
     * Each is initialised once and reused; doFinal returns a cipher to its post-init state, so it
     * can serve the next call.
     */
    private static final Cipher ENCRYPT_CIPHER;
    private static final Cipher DECRYPT_CIPHER;

    static {
	try {
	    final SecretKey secretKey = getSecretKey();
	    ENCRYPT_CIPHER = getCipher(Cipher.ENCRYPT_MODE, secretKey);
	    DECRYPT_CIPHER = getCipher(Cipher.DECRYPT_MODE, secretKey);

	} catch (NoSuchPaddingException e) {
	    throw new RuntimeException(e);
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(e);
	} catch (InvalidKeyException e) {
	    throw new RuntimeException(e);
	} catch (InvalidKeySpecException e) {
	    throw new RuntimeException(e);
	}

    }

    public static synchronized String encrypt(String clearString) {
	String cryptedString = null;
	try {
	    final byte[] clearBytes = clearString.getBytes("UTF-8");
	    final byte[] cryptedBytes = ENCRYPT_CIPHER.doFinal(clearBytes);
	    final byte[] cryptedBytesBase64 = Base64.encodeBase64(cryptedBytes);
	    cryptedString = new String(cryptedBytesBase64);
	} catch (Exception e) {
	}
	return cryptedString;
    }

    /**
     * Reverses encrypt by Base64-decoding, decrypting and then reading the bytes as UTF-8; any
     * failure, such as bad Base64 or bad padding, leaves the result null.
     */
    public static synchronized String decrypt(final String cryptedString) {
	String clearString = null;
	try {
	    final byte[] cryptedBytesBase64 = cryptedString.getBytes("UTF-8");
	    final byte[] cryptedBytes = Base64.decodeBase64(cryptedBytesBase64);
	    byte[] clearBytes = DECRYPT_CIPHER.doFinal(cryptedBytes);
	    clearString = new String(clearBytes, "UTF-8");

	} catch (Exception e) {
	}
	return clearString;

    }

    private static Cipher getCipher(int opmode, final SecretKey secretKey)
	    throws InvalidKeyException, NoSuchAlgorithmException,
	    InvalidKeySpecException, NoSuchPaddingException {

	final Cipher desCipher = Cipher.getInstance("DESede");
	desCipher.init(opmode, secretKey);
	return desCipher;

    }

    private static SecretKey getSecretKey() throws InvalidKeyException,
	    NoSuchAlgorithmException, InvalidKeySpecException {

	final DESedeKeySpec desKeySpec = new DESedeKeySpec(STRING_KEY);

	final SecretKeyFactory keyFactory = SecretKeyFactory
		.getInstance("DESede");
	return keyFactory.generateSecret(desKeySpec);

    }

}
