/*
 * Indexing exception that records an int cause type next to the usual message and cause, so
 * callers can branch on the kind of failure.
 */
package com.cyderex.rtx;

public class RTXLuceneIndexingException extends RTXException {

  private static final long serialVersionUID = 1238514454503356700L;

  /**
   * Cause type codes; the constructors accept any int, so these values are a convention and not a
   * checked range.
   */
  public final static int GENERIC = 0;
  public final static int INVALID_MODE = 1;
  public final static int INCREMENTAL_MODE_NO_INDEX = 2;

  /**
   * Set by each of the three constructors, with no setter afterwards.
   */
  private int causeType;
  
  public RTXLuceneIndexingException(int causeType, Throwable cause) {
    super(cause);
    this.causeType = causeType;
  }

  public RTXLuceneIndexingException(int causeType, String message) {
    super(message);
    this.causeType = causeType;
  }

  public RTXLuceneIndexingException(int causeType, String message, Throwable cause) {
    super(message, cause);
    this.causeType = causeType;
  }
  
  public int getCauseType() {
    return causeType;
  }
}
