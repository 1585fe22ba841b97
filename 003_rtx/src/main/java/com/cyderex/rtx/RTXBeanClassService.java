/*
 * Resolves a Class from a unit name and revision id, using the given packages, optional name
 * suffixes, parameter types and an initialize flag.
 */
package com.cyderex.rtx;

public interface RTXBeanClassService extends RTXService {
  public Class getClass(String unitName, String revId, String[] packages, Class[] parameterTypes,boolean initialize) throws ClassNotFoundException;
  public Class getClass(String unitName, String revId, String[] packages, String[] suffixes, Class[] parameterTypes,boolean initialize) throws ClassNotFoundException;
}
