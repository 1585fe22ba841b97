/*
 * Exposes an existing file on disk as a BLOB. The length and the absolute path are captured once
 * in the constructor, while the existence check and each opened stream use the live file.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class ExternalBLOBData extends BLOBData implements Serializable {

  private static final long serialVersionUID = 5498072868055556001L;

  /**
   * Reference to the file descriptor
   */
  private File file;

  /**
   * Creates a BLOB for the given file, named after the file.
   */
  public ExternalBLOBData(File file, RTXManager mgr) throws RTXException {
    // The file must not be null, because its name is read before the other constructor runs.
    this(file.getName(), file, mgr);
  }

  /**
   * Creates a BLOB for the given file with the given name.
   */
  public ExternalBLOBData(String name, File file, RTXManager mgr)
      throws RTXException {
    super(name, mgr);
    this.file = file;
    // Snapshot of the size at construction; getLength keeps returning this value even if the file
    // later changes.
    this.length = file.length();
    // The inherited info field holds the file's absolute path.
    this.info = file.getAbsolutePath();
  }

  public boolean fileExists() throws RTXException {
    return (file != null)?file.exists():false;
  }

  public String getExtension() {
    // Taken from the file's name rather than the BLOB name, so the two can differ when a separate
    // name was passed in.
    return StringUtils.substringAfterLast(file.getName(), ".");
  }

  public long getLength() throws RTXException {
    return length;
  }

  public boolean isDB() {
    return false;
  }

  public boolean isVirtual() {
    return false;
  }

  public InputStream openFileInputStream() throws RTXException {
    if (file != null) {
      try {
        // Each call opens a new stream, and the caller must close it.
        return new FileInputStream(file);
      } catch (Throwable e) {
        throw new RTXException(
            "Unable to open an input stream to the file: '" + getName() + "'");
      }
    }
    return null;
  }

  /**
   * @return the file
   */
  public File getFile() {
    return file;
  }

}
