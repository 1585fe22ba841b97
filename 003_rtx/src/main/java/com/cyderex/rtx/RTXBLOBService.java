/*
 * Runtime service for binary content kept as files: it hands out new and temporary files and maps
 * files to and from relative paths. It also writes or measures RTXBLOBData, either into a stream
 * or into a file.
 */
package com.cyderex.rtx;

import java.io.File;
import java.io.OutputStream;

public interface RTXBLOBService extends RTXService {
  public static final String RTX_KEY = "_blob";

  public File getNewFile(String contentType, String extension) throws RTXException;

  /**
   * Paired with getFile below, so a stored relative path can be turned back into a File.
   */
  public String getRelativePath(File blobFile);

  public File getFile(String relativePath);

  public File createTempFile(String name) throws RTXException;

  public void writeBLOB(RTXBLOBData blobData, OutputStream output) throws RTXException;

  public void writeBLOB(RTXBLOBData blobData, File file) throws RTXException;

  public long getLength(RTXBLOBData blobData) throws RTXException;
}
