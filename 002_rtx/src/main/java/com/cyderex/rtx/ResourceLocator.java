/*
 * Opens resources as input streams, by path alone or scoped to a named application.
 */
package com.cyderex.rtx;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceLocator {

  public abstract InputStream getInputStream(String resource)
      throws IOException;

  public abstract InputStream getAppResource(String appICName, String resource)
      throws IOException;

}
