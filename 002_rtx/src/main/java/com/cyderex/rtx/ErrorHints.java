package com.cyderex.rtx;

import java.util.List;

/**
 * Interface to be implemented from all exceptions and errors that hints to
 * solve the problem
 */
public interface ErrorHints {

  /**
   * Never null in RTXException, which returns an empty list when no hint was added.
   */
  public List<String> getHints();

}
