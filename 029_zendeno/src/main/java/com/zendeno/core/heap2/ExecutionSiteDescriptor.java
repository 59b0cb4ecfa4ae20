/*
 * Parses a colon-separated descriptor string into a call site id, an optional remote instance id,
 * a call site method id and a tracking type. Equality and hashing cover all four fields.
 */
package com.zendeno.core.heap2;

import java.util.StringTokenizer;

public class ExecutionSiteDescriptor {

  /**
   * Recreates a {@linkplain ExecutionSiteDescriptor} from a {@linkplain FrameRef}.
   *
   * @param site the {@linkplain FrameRef}
   * @return an {@linkplain ExecutionSiteDescriptor} or null, if <code>site</code> has no method name
   */
  public static ExecutionSiteDescriptor fromSource(FrameRef site) {
    if(site.hasMethodName()) {
      return parse(site.getMethodName());
    }
    return null;
  }

  /**
   * Recreates a {@linkplain ExecutionSiteDescriptor} from its string representation.
   *
   * @param repr the string representation
   * @return an {@linkplain ExecutionSiteDescriptor}
   */
  public static ExecutionSiteDescriptor parse(String repr) {
    boolean isRemoteEventDescriptor = repr.startsWith("R1:");
    // The first three characters are always dropped as a prefix, whether or not they are "R1:", so
    // a string shorter than three characters throws. Any fields missing from the end keep their
    // zero defaults.
    StringTokenizer tok = new StringTokenizer(repr.substring(3), ":");
    ExecutionSiteDescriptor descriptor = new ExecutionSiteDescriptor();
    if(tok.hasMoreTokens()) {
      // The ids are base 36; for example the token "z" gives 35 and "10" gives 36.
      descriptor.callSiteId = Integer.parseInt(tok.nextToken(), 36);
    }
    if (isRemoteEventDescriptor) {
      // The remote instance id is read only after an "R1:" prefix, so in any other string the
      // second token becomes the method id.
      if (tok.hasMoreTokens()) {
        descriptor.remoteInstanceId = Long.parseLong(tok.nextToken(), 36);
      }
    }
    if(tok.hasMoreTokens()) {
      descriptor.callSiteMethodId = Long.parseLong(tok.nextToken(), 36);
    }
    if(tok.hasMoreTokens())
    {
      // Unlike the ids, the tracking type is parsed in base 10.
      descriptor.trackingType = Integer.parseInt(tok.nextToken());
    }
    return descriptor;
  }

  private int callSiteId = 0;
  private long callSiteMethodId = 0L;
  private int trackingType = 0;
  private long remoteInstanceId = 0L;

  private ExecutionSiteDescriptor() {
  }

  /**
   * Returns the call site id.
   *
   * @return the call site id
   */
  public int getCallSiteId() {
    return callSiteId;
  }

  public long getRemoteInstanceId() {
	  return remoteInstanceId;
  }

  public long getCallSiteMethodId() {
    return callSiteMethodId;
  }

  public int getTrackingType() {
    return trackingType;
  }

  @Override
  public boolean equals(Object o) {
    if(this == o) {
      return true;
    }
    if(o == null || getClass() != o.getClass()) {
      return false;
    }

    ExecutionSiteDescriptor that = (ExecutionSiteDescriptor)o;

    if(callSiteId != that.callSiteId) {
      return false;
    }
    if(callSiteMethodId != that.callSiteMethodId) {
      return false;
    }
    if (remoteInstanceId != that.remoteInstanceId) {
      return false;
    }
    if(trackingType != that.trackingType) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same four fields that equals compares, so equal descriptors hash equally.
    int result = callSiteId;
    result = 31 * result + Long.hashCode(callSiteMethodId);
    result = 31 * result + trackingType;
    result = 31 * result + Long.hashCode(remoteInstanceId);
    return result;
  }

  @Override
  public String toString() {
    return "ExecutionSiteDescriptor{"
      + "callSiteId=" + callSiteId
      + ", callSiteMethodId=" + callSiteMethodId
      + ", trackingType=" + trackingType
      + ", remoteInstanceId=" + remoteInstanceId
      + '}';
  }
}
