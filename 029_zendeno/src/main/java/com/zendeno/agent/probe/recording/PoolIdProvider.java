/*
 * Maps a name to an additional data pool id; NONE returns 0 for every name.
 */
package com.zendeno.agent.probe.recording;

public interface PoolIdProvider {

  PoolIdProvider NONE = name -> 0;

  int getAdditionalDataPoolId(String name);
}
