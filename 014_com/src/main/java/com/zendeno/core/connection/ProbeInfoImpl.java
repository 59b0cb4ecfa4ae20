/*
 * Holds a probe id-to-description map and builds its inverse once at construction, keeping the
 * original iteration order in the reverse map.
 */
package com.zendeno.core.connection;

import com.zendeno.api.platform.data.ProbeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeInfoImpl implements ProbeInfo {
  private Map<Integer, String> idToDescription;
  private Map<String, Integer> descriptionToId;

  public ProbeInfoImpl(Map<Integer, String> idToDescription) {
    this.idToDescription = idToDescription;
    descriptionToId = new LinkedHashMap<>();
    for (Map.Entry<Integer, String> entry : idToDescription.entrySet()) {
      // If two ids share a description, the id seen later in iteration overwrites the earlier one
      // in the reverse map.
      descriptionToId.put(entry.getValue(), entry.getKey());
    }
  }

  @Override
  public Map<Integer, String> getIdToDescription() {
    return idToDescription;
  }

  @Override
  public Map<String, Integer> getDescriptionToId() {
    return descriptionToId;
  }
}
