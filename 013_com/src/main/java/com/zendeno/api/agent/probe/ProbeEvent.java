/*
 * A probe event that takes extra data and returns an event, so calls can be chained.
 */
package com.zendeno.api.agent.probe;

public interface ProbeEvent {
  ProbeEvent additionalData(Object[] additionalData);

  int getControlObjectId();

}
