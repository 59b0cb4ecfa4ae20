/*
 * Single-method interface giving access to a map from long keys to MethodRef values.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.model.MethodRef;

import java.util.Map;

public interface NodeMapSource {
	Map<Long, MethodRef> getNodeMap();
}
