package com.cyderex.rtx.core;

import com.cyderex.rtx.CryptAlgorithm;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Cifratura delle password con DES3 (Data Encryption Standard a triplice
 * chiave), che necessita di una chiave di 24 byte.
 * I byte cifrati vengono restituiti direttamente come stringa.
 */
public class DESCryptImplementation implements CryptAlgorithm{
	
	// placeholder: 24-byte DESede key to be supplied
	private static final byte[] stringKey = new byte[24];
	
	public String encrypt(String clearTextString) {
		String cryptedString = null;
        try {          
        	
        	DESedeKeySpec desKeySpec = new DESedeKeySpec(stringKey);
        	SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        	SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			Cipher desCipher = Cipher.getInstance("DESede");
			desCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			cryptedString =  new String(desCipher.doFinal(clearTextString.getBytes()));

        } catch (Exception e) {
        }
        return cryptedString;
	}

}
