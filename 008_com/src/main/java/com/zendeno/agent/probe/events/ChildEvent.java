package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.util.TimeAdjuster;

import java.io.DataInput;
import java.io.IOException;

/**
 * Secondary event of a parent event, made from a secondary payload. The start time field holds
 * the payload type, and the control object id is always 0.
 */
public class ChildEvent extends BaseProbeEvent {

  public ChildEvent(int type, BasePayloadInfo payloadInfo) {
    super(type);
    startTime = payloadInfo.getType();
    callTreeId = (int) payloadInfo.getCallTreeId();
    threadId = payloadInfo.getThreadId();
    duration = payloadInfo.getTime(4);
    descriptor = (Descriptor) payloadInfo.getDescriptor();
  }

  public ChildEvent(DataInput input, TimeAdjuster timeAdjuster, NamedDescriptorLookup table,
                    MetaDataImpl info, int collectorFlags) throws IOException {
    // The type byte comes first, as write puts it before the fields.
    type = input.readByte();
    readFields(input, timeAdjuster, table, info, collectorFlags);
  }

  public int getPayloadType() {
    return (int) startTime;
  }

  public int getControlObjectId() {
    return 0;
  }
}
