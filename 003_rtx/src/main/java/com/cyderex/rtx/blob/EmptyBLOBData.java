/*
 * Represents a BLOB with no content: length zero, no input stream, an empty name, extension and
 * string form, and an empty key map. The setters ignore their input, so an instance never changes.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXTransaction;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class EmptyBLOBData implements RTXBLOBData, Serializable {

  private static final long serialVersionUID = 2830285814236515113L;

  /**
   * The manager argument is accepted but not used.
   */
  public EmptyBLOBData(RTXManager mgr) {
  }

  public long getLength() throws RTXException {
    return 0;
  }

  public boolean fileExists() throws RTXException {
    return false;
  }

  public InputStream openFileInputStream() throws RTXException {
    // A null stream makes BLOBService.writeBLOB copy nothing, so writing this BLOB produces no
    // output.
    return null;
  }

  public String getName() {
    return "";
  }

  public String getExtension() {
    return "";
  }

  public String getAttributeId() {
    return null;
  }

  public Map getKeyValues() {
    return MapUtils.EMPTY_MAP;
  }

  public RTXTransaction getTransaction() {
    return null;
  }

  public boolean isDB() {
    return false;
  }

  public boolean isVirtual() {
    return false;
  }

  public void setFileName(String fileName) {
  }

  public void setTransaction(Map operationContext) throws RTXException {
  }

  public String toString() {
    return "";
  }
}
