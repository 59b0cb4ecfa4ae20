package com.zendeno.api.agent.interceptor;

/**
 * An object payload contains a description and associated data with
 * an interception. Payload objects are obtained by the
 * <code>Interceptor#createPayloadInfo()</code> methods.
 *
 */
public interface PayloadInfo {

  /**
   * Gets the description for this payload object.
   *
   * @return a textual description of the payload
   */
  public String getDescription();


  /**
   * Modifies the description for this payload object.
   *
   * @param description  a new textual description of the payload
   */
  public void setDescription(String description);


  /**
   * Gets the memento for this payload object.
   *
   * @return the memento object
   */
  public Object getMemento();


  /**
   * Modifies the memento for this payload object.
   *
   * @param memento               the memento object
   */
  public void setMemento(Object memento);


  /**
   * Adds this payload object to the current call tree and/or the current
   * method timeline.
   *
   * @param addToCallTree        <code>true</code> if a call tree node
   *                             should be added for this call
   * @param addToMethodTimeline  <code>true</code> if a span should be added to the
   *                             current method timeline
   */
  public void addToCallTree(boolean addToCallTree, boolean addToMethodTimeline);


  /**
   * Calculates the time for this payload.
   */
  public void calculateTime();
}
