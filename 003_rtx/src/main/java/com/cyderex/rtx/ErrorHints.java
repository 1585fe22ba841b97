/*
 * Exposes the list of hint entries attached to an error; RTXException implements it.
 */
package com.cyderex.rtx;

import java.util.List;

public interface ErrorHints {
  List getHints();
}
