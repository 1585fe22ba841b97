/*
 * Unit of work offering commit, which may throw RTXException, rollback and dispose.
 */
package com.cyderex.rtx;

public interface Transaction {

  public abstract void commit() throws RTXException;

  public abstract void rollback();

  public abstract void dispose();

}
