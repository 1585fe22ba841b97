package com.cyderex.rtx;

import java.io.IOException;
import java.io.InputStream;

/**
 * A RTXResourceLocator provides an InputStream for an identified locator.
 */
public interface RTXResourceLocator {

	/**
	 * Returns the InputStream for the given locator
	 * 
	 * @param locator
	 * @return the InputStream for the given locator
	 * @throws IOException
	 */
	InputStream getInputStream(String locator) throws IOException;

}
