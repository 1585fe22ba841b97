/*
 * Creates CryptAlgorithm instances by class name through a no-argument constructor and caches one
 * per name, so later lookups share that instance; a blank name yields null, and any load or cast
 * failure is wrapped in RTXException.
 */
package com.cyderex.rtx.core;

import com.cyderex.rtx.CryptAlgorithm;
import com.cyderex.rtx.RTXException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CryptHelper {
	private static Map algorithmMap = new HashMap();
	
	public static synchronized CryptAlgorithm getCryptAlgorithm( String className ) throws RTXException{
		if(StringUtils.isBlank(className)){
			return null;
		}
		if(algorithmMap.containsKey(className)){
			return (CryptAlgorithm)algorithmMap.get(className);
		}
		try {
			Class algoClass = Class.forName(className);
			CryptAlgorithm algorithm = (CryptAlgorithm)algoClass.newInstance();
			algorithmMap.put(className, algorithm);
			return algorithm;
		} catch ( Throwable e ) {
			throw new RTXException( e );
		}
	}
}
