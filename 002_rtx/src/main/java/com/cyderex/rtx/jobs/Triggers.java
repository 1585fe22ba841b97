package com.cyderex.rtx.jobs;

import org.dom4j.Element;

/**
 * Trigger descriptors.
 */
public final class Triggers {

  private Triggers() {}
  
  /**
   * Create a trigger descriptor for the given {@literal descr} XML element.
   * 
   * @param descr the XML element containing the trigger configuration.
   * 
   * @return the trigger descriptor.
   */
  public static Trigger createTrigger(Element descr) {
    // Only an element named exactly "SessionTrigger" yields a session trigger. Every other element
    // name, including unknown ones, falls back to a simple trigger.
    if("SessionTrigger".equals(descr.getName())) {
      return new SessionTrigger(descr);
    }
    return new SimpleTrigger(descr); 
  }
  
  /**
   * Base class for trigger descriptors. Holds trigger identifier and name.
   */
  public static class Trigger {
    /**
     * Trigger identifier.
     */
    public final String id;
    /**
     * Trigger name.
     */
    public final String name;
    
    Trigger(Element descr) {
      // valueOf yields "" for a missing attribute, so id and name are never null.
      id= descr.valueOf("@id");
      name= descr.valueOf("@name");
    }
    
    @Override
    public String toString() {
      // For example, name "job1" and id "t1" give "job1[id:t1]".
      return new StringBuilder().append(name).append("[id:").append(id).append("]").toString();
    }
  }

  /**
   * Trigger descriptor for a simple trigger.
   */
  public static class SimpleTrigger extends Trigger {
    SimpleTrigger(Element descr) {
      super(descr);
    }  
  }

  /**
   * Trigger descriptor for a session trigger. Holds trigger invocation
   * policy ({@link #policy}) and an indication about it being executed
   * synchronously ({@link #synchronous}).   
   */
  public static class SessionTrigger extends Trigger {
    /**
     * Invocation policy.
     */
    public final String policy;
    /**
     * Indicates if synchronous execution is indicated.
     */
    public final boolean synchronous;
    
    SessionTrigger(Element descr) {
      super(descr);
      policy= descr.valueOf("@policy");
      // True only for the exact lowercase "true". A missing attribute, "TRUE" or "yes" all give
      // false.
      synchronous= "true".equals(descr.valueOf("@synchronous"));
    }
    
    @Override
    public String toString() {
      return new StringBuilder().append(super.toString()).append("[policy:").append(policy).append("][syncExec:").append(synchronous).append("]").toString();
    }
  }
}
