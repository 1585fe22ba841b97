/*
 * Describes a binary value held either in a database or as a file, parsed from or rendered to a
 * string reference. Values with a '?' after a file name are database-stored: the query part, kept
 * in info, carries the attribute id under attr and the remaining key values. Other values are file
 * paths kept whole in info, with the name taken after the last '/'. Length, file checks and
 * streams all resolve info through the manager's BLOB service.
 */
package com.cyderex.rtx.blob;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXTransaction;
import com.cyderex.rtx.core.ModelService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/*
 * BLOBData file can have three forms fileName.ext fileName.ext?attr=...
 * fileName.ext?attr=...&id1=...&id2=...
 */
public class BLOBData implements RTXBLOBData, Serializable {
  private static final long serialVersionUID = -849710486517065028L;

  /**
   * Query part for database values, or the full path for file values; null when built from an
   * empty string.
   */
  protected String info;
  protected String fileName;
  protected Map keyValues = new HashMap();
  protected String attrId;
  protected boolean dbStored = false;
  protected transient RTXManager mgr;
  protected long length = -1L;
  protected RTXTransaction transaction;

  /**
   * A '?' at index 0 or no '?' at all takes the path branch. Example: "a.png?attr=A1&id=7" gives
   * fileName a.png, attrId A1 and keyValues {id=7}; "docs/a.png" gives fileName a.png with info
   * unchanged.
   */
  @SuppressWarnings("unchecked")
  public BLOBData(String value, RTXManager mgr) throws RTXException {
    this.mgr = mgr;
    if ((value == null) || (value.equals(""))) {
      return;
    }
    int index = value.indexOf("?");
    if (index > 0) {
      try {
        this.fileName = value.substring(0, index);
        info = value.substring(index + 1);
        String[] tokens = StringUtils.split(info, "&");
        for (int i = 0; i < tokens.length; i++) {
          String name = StringUtils.substringBefore(tokens[i], "=");
          String parValue = StringUtils.substringAfter(tokens[i], "=");
          if ("attr".equals(name)) {
            this.attrId = parValue;
          } else {
            keyValues.put(name, parValue);
          }
        }
        dbStored = true;
      } catch (Exception e) {
        throw new RTXException("Unable to parse BLOB value: " + value);
      }
    } else {
      info = fileName = value;
      index = fileName.lastIndexOf("/");
      if (index >= 0) {
        fileName = fileName.substring(index + 1);
      }
    }
  }

  /**
   * Builds info from the parts so toString yields a parseable value; with no key values info is
   * "attr=A1&" with a trailing '&'.
   */
  public BLOBData(String fileName, String attrId, Map keyValues,
      RTXManager mgr) throws RTXException {
    this.fileName = fileName;
    this.attrId = attrId;
    this.keyValues = keyValues;
    this.mgr = mgr;
    dbStored = true;
    StringBuffer buf = new StringBuffer();
    buf.append("attr=").append(attrId).append("&");
    Iterator iter = keyValues.keySet().iterator();
    while (iter.hasNext()) {
      String attr = (String) iter.next();
      buf.append(attr).append("=").append(keyValues.get(attr));
      if (iter.hasNext()) {
        buf.append('&');
      }
    }
    this.info = buf.toString();
  }

  /**
   * -1 means unknown; the first lookup caches the service result, and a null info leaves -1.
   */
  public long getLength() throws RTXException {
    if (info != null) {
      if (length > -1L)
        return length;

      length = mgr.getBLOBService().getLength(this);
      return length;
    } else
      return length;
  }

  /**
   * Database values never count as existing files.
   */
  public boolean fileExists() throws RTXException {
    if (isDB()) {
      return false;
    }
    RTXBLOBService blobService = mgr.getBLOBService();
    File file = blobService.getFile(info);
    return (file != null && file.exists());
  }

  public String getName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getExtension() {
    return StringUtils.substringAfterLast(fileName, ".");
  }

  public boolean isDB() {
    return dbStored;
  }

  public boolean isVirtual() {
    return !dbStored && (StringUtils.contains(info, "/virtual/"));
  }

  /**
   * Database values are written to a temp file whose stream deletes it when closed; either branch
   * returns null when no file exists and records its size as length.
   */
  public InputStream openFileInputStream() throws RTXException {
    if (info == null) {
      return null;
    }
    RTXBLOBService blobService = mgr.getBLOBService();
    if (dbStored) {
      File tempFile = blobService.createTempFile(fileName);
      blobService.writeBLOB(this, tempFile);
      if (!tempFile.exists()) {
        return null;
      }
      length = tempFile.length();
      try {
        return new DeleteOnCloseFileInputStream(tempFile);
      } catch (Throwable t) {
        throw new RTXException("An exception occurred opening an input stream to the temporary file '" + tempFile + "'", t);
      }
    } else {
      FileInputStream in = null;
      try {
        File file = blobService.getFile(info);
        if (!file.exists()) {
          return null;
        }
        length = file.length();
        in = new FileInputStream(file);
        return in;
      } catch (Throwable t) {
        throw new RTXException("An exception occurred opening an input stream to the file '" + info + "'", t);
      }
    }
  }

  /**
   * Database values render as fileName?info, the form the string constructor parses back.
   */
  public String toString() {
    if (dbStored) {
      return fileName + "?" + info;
    } else {
      return info;
    }
  }

  public String getAttributeId() {	  
    return attrId;
  }

  public Map getKeyValues() {
    return keyValues;
  }

  /**
   * Picks the transaction stored for the database that owns the attribute's entity; a null context
   * or file value leaves the field unchanged.
   */
  public void setTransaction(Map operationContext) throws RTXException {
    if (operationContext != null && isDB()) {
      ModelService ms = mgr.getModelService();
      String dbId = ms.getDatabaseId(ms.getEntityId(attrId));
      transaction = (RTXTransaction) operationContext.get("com.cyderex.rtx.TRANSACTION." + dbId + ".hibernate");
    }
  }

  public RTXTransaction getTransaction() {
    return transaction;
  }
}
