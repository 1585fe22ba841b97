/*
 * Holds two shared string constants: a table key prefix and a lock suffix.
 */
package com.cyderex.rtx.vdb;

public interface VDBConstants {
  public static final String TABLE_KEY_PREFIX = "com.cyderex.rtx.vdb.TABLE.";
  
  public static final String LOCK_SUFFIX = ".LOCK";
}
