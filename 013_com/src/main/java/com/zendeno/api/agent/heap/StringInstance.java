package com.zendeno.api.agent.heap;

/**
 * API interface for Java Strings
 * 
 *
 */
public interface StringInstance extends Instance {
  /** 
   * Returns the value of this String
   * 
   * @return the value of this String
   */
  String value();
}
