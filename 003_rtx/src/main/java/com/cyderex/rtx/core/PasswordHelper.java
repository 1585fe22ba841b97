/*
 * Static helpers that Base64-decode stored values and that create and check salted PBKDF2 password
 * hashes. A hash string is the Base64 salt followed directly by the Base64 hash, with no
 * separator, so verifyPbkdf2Hash splits it at a fixed offset.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class PasswordHelper {

    private static final int PBKDF2_ITERATIONS = 10000;
    /**
     * The length is in bits: 256 bits give a 32-byte hash, which encodes to 44 Base64 characters.
     */
    private static final int PBKDF2_KEY_LENGTH = 256;
    
    public static final String PBKDF2_WITH_HMAC_SHA1_ALGORITHM = "PBKDF2WithHmacSHA1";
    public static final String PBKDF2_WITH_HMAC_SHA512_ALGORITHM = "PBKDF2WithHmacSHA512";

    /**
     * Base64-decodes the ASCII bytes of the input and reads the decoded bytes as ISO-8859-1. The
     * service is used only to log an encoding failure and may be null.
     */
    public static final String decrypt(String encrypted, RTXService service) throws RTXException {

        String newValue = "";

        try {
            final String ASCII = "ASCII";
            final String LATIN_1 = "ISO-8859-1";

            newValue = new String(
                    Base64.decodeBase64(
                            new String(encrypted.getBytes(ASCII)).getBytes(LATIN_1)),
                    LATIN_1);

        } catch (UnsupportedEncodingException e) {
            if (service != null) {
                service.logError("Unable to decrypt password", e);
            }
            throw new RTXException(e);
        }

        return newValue;
    }
    
    public static String getPbkdf2Hash(String str, String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException {
        // Blank input is returned unchanged, so null stays null and no salt is generated.
        if (StringUtils.isBlank(str)) {
            return str;
        }
        // 36 bytes is a multiple of 3, so the salt encodes to exactly 48 Base64 characters with no
        // padding; verifyPbkdf2Hash relies on this length.
        byte[] salt = new byte[36];
        new SecureRandom().nextBytes(salt);
        byte[] hash = doGetPbkdf2Hash(str, salt, algorithm);
        StringBuffer sb = new StringBuffer();
        sb.append(new String(Base64.encodeBase64(salt), "ASCII"));
        sb.append(new String(Base64.encodeBase64(hash), "ASCII"));
        return sb.toString();
    }
    
    public static boolean verifyPbkdf2Hash(String str, String saltAndHash, String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (StringUtils.isBlank(str)) {
            // A blank password matches only a blank stored value.
            return StringUtils.isBlank(saltAndHash);
        }
        // The first 48 characters are the salt and the rest, 44 characters for a 256-bit key, is
        // the hash. Both must be derived with the same algorithm for the comparison to match.
        byte[] salt = Base64.decodeBase64(saltAndHash.substring(0, 48));
        byte[] expectedHash = Base64.decodeBase64(saltAndHash.substring(48));
        byte[] hash = doGetPbkdf2Hash(str, salt, algorithm);
        return Arrays.equals(expectedHash, hash);
    }
    
    private static byte[] doGetPbkdf2Hash(String str, byte[] salt, String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
        // The iteration count and key length are fixed here, so every hash made and checked
        // through this class uses the same parameters.
        PBEKeySpec spec = new PBEKeySpec(str.toCharArray(), salt, PBKDF2_ITERATIONS, PBKDF2_KEY_LENGTH);
        SecretKey key = skf.generateSecret(spec);
        return key.getEncoded();
    }
}
