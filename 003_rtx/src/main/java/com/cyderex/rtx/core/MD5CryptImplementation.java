/*
 * Hashes text with MD5 over its UTF-8 bytes and returns the digest in hex, one Integer.toHexString
 * piece per byte. Any exception, including the one a null input causes, makes encrypt return null.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.CryptAlgorithm;

import java.security.MessageDigest;

/**
 * Simple encryption algorithm based on MD5 cryptography
 */
 public class MD5CryptImplementation implements CryptAlgorithm {

  /** Creates a new instance of MD5CryptImplementation */
  public MD5CryptImplementation() {
  }

  public String encrypt(String clearTextString) {
    String cryptedString = null;  
    try{
    	MessageDigest digest;
        digest = MessageDigest.getInstance("MD5");
        digest.reset();
        digest.update(clearTextString.getBytes("UTF-8"));
        byte[] cryptedBytes = digest.digest();
        StringBuffer buf = new StringBuffer();
        for (int i=0; i < cryptedBytes.length; i++) {
                // Masking with 0xFF turns the signed byte into 0-255, so negative bytes do not
                // print with an ffffff prefix.
                buf.append(Integer.toHexString(0xFF & cryptedBytes[i]));
        }
        cryptedString = buf.toString();
    } catch (Exception exc){
    }
    return(cryptedString);    
  }


}
