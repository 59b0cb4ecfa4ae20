/*
 * Marks agent-serializable requests that also report the aggregation level they apply to.
 */
package com.zendeno.core.recording;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.agent.io.AgentSerializable;

public interface ProfileRequest extends AgentSerializable {
    AggregationLevel getContext();
}
