package com.cyderex.rtx.core;

import com.cyderex.rtx.CryptAlgorithm;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Cifratura delle password con DES3 (Data Encryption Standard a triplice
 * chiave), che necessita di una chiave di 24 byte.
 * Il testo in chiaro viene convertito in UTF-8 e il risultato cifrato
 * viene codificato in Base64.
 */
public class DES3UnicodeCryptImplementation implements CryptAlgorithm{
	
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
			
			byte[] clearText = clearTextString.getBytes("UTF-8");
			byte[] cryptedBytes = desCipher.doFinal(clearText);
			
			cryptedString =  new String(Base64.encodeBase64(cryptedBytes));

        } catch (Exception e) {
        }
        return cryptedString;
	}

}
