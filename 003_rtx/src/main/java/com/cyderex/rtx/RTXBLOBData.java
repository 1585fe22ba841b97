/*
 * Describes a binary large object: its name, extension and length, a stream over its content, and
 * whether it is virtual or kept in a database. The attribute id, key values and transaction tie it
 * to a persisted record.
 */
package com.cyderex.rtx;

import java.io.InputStream;
import java.util.Map;

public interface RTXBLOBData {
  public InputStream openFileInputStream() throws RTXException;
  public String getName();
  public void setFileName(String fileName);
  public String getExtension();
  public long getLength() throws RTXException;
  public boolean isVirtual();
  public boolean isDB();
  public boolean fileExists() throws RTXException;
  public String toString();

  public String getAttributeId();
  public Map getKeyValues();
  /**
   * Takes a transaction context map; getTransaction then returns the RTXTransaction tied to this
   * data.
   */
  public void setTransaction(Map transactionContext) throws RTXException;
  public RTXTransaction getTransaction();
}
