/*
 * Read-only description of a job: id, name, initial job unit id and scheduler id.
 */
package com.cyderex.rtx;

public interface RTXJobModel {

  public String getId();
  public String getName();
  public String getInitJobUnitId();
  public String getSchedulerId();
}
