/*
 * Payload record holding an open event descriptor for process stream events, with a fixed type
 * code.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

class ProcessPayloadInfo extends BasePayloadInfo {

  ProcessPayloadInfo(Object payloadData) {
    super(payloadData);
  }

  @Override
  public int getType() {
    return -12;
  }

}
