/*
 * Holds a BLOB's content entirely in memory as a name plus a byte array. It has no attribute, key
 * values or transaction and is neither a database BLOB nor a file, so its content can be read only
 * through openFileInputStream.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXTransaction;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ByteArrayBLOBData implements RTXBLOBData, Serializable {

  private static final long serialVersionUID = 8170338606073259730L;

  private String name;

  private byte[] bytes;

  public ByteArrayBLOBData(String name, byte[] bytes) {
    this.name = name;
    this.bytes = bytes;
  }

  public String getAttributeId() {
    return null;
  }

  public Map getKeyValues() {
    return null;
  }

  public long getLength() throws RTXException {
    // A null array gives a length of -1 rather than 0.
    return bytes != null ? bytes.length : -1;
  }

  public boolean fileExists() throws RTXException {
    return false;
  }

  public String getName() {
    return name;
  }

  public void setFileName(String fileName) {
    name = fileName;
  }

  public String getExtension() {
    // Everything after the last dot of the name; empty if the name has no dot.
    return StringUtils.substringAfterLast(name, ".");
  }

  public boolean isDB() {
    return false;
  }

  public boolean isVirtual() {
    return false;
  }

  public InputStream openFileInputStream() throws RTXException {
    // Each call returns a new stream over the same array, so the content can be read more than
    // once; a null array gives no stream.
    return bytes != null ? new ByteArrayInputStream(bytes) : null;
  }

  public void setTransaction(Map operationContext) throws RTXException {
  }

  public RTXTransaction getTransaction() {
    return null;
  }
}
