/*
 * Supplies the list of SOAP header definitions that an implementer holds.
 */
package com.cyderex.rtx.ws;

import java.util.List;

public interface SoapPartProvider
{
  List<SoapHeader> getSoapHeaders();
}
