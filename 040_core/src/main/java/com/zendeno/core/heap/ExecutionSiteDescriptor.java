/*
 * Parses method names that start with "C1:" into a call site id, a call site method id and a
 * tracking type; any field missing from the name stays 0.
 */
package com.zendeno.core.heap;

import com.zendeno.core.model.MethodRef;

import java.util.StringTokenizer;

public class ExecutionSiteDescriptor {
  private int callSiteId = 0;
  private long callSiteMethodId = 0;
  private int trackingType = 0;

  public static ExecutionSiteDescriptor fromMethodName(MethodRef method) {
    String methodName = method.getMethodName();
    if (!methodName.startsWith("C1:")) {
      return null;
    } else {
      return parse(methodName);
    }
  }

  /**
   * Skips the first three characters without checking them, then reads colon-separated tokens: the
   * first two in base 36, the third in base 10. Example: "C1:a:1z:2" gives callSiteId 10,
   * callSiteMethodId 71 (1*36+35) and trackingType 2.
   */
  public static ExecutionSiteDescriptor parse(String s) {
    StringTokenizer tokenizer = new StringTokenizer(s.substring(3), ":");
    ExecutionSiteDescriptor descriptor = new ExecutionSiteDescriptor();
    if (tokenizer.hasMoreTokens()) {
      descriptor.callSiteId = Integer.parseInt(tokenizer.nextToken(), 36);
    }
    if (tokenizer.hasMoreTokens()) {
      descriptor.callSiteMethodId = Long.parseLong(tokenizer.nextToken(), 36);
    }
    if (tokenizer.hasMoreTokens()) {
      descriptor.trackingType = Integer.parseInt(tokenizer.nextToken());
    }
    return descriptor;
  }

  private ExecutionSiteDescriptor() {
  }

  public int getCallSiteId() {
    return callSiteId;
  }

  public long getCallSiteMethodId() {
    return callSiteMethodId;
  }

  public int getTrackingType() {
    return trackingType;
  }

  public String toString() {
    return "ExecutionSiteDescriptor{" +
        "callSiteId=" + callSiteId +
        ", callSiteMethodId=" + callSiteMethodId +
        ", trackingType=" + trackingType +
        '}';
  }
}
