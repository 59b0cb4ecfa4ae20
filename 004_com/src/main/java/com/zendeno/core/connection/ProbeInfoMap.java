/*
 * Wraps a probe id-to-description map and builds the reverse description-to-id map once, at
 * construction, so both lookup directions are served by plain map reads.
 */
package com.zendeno.core.connection;

import com.zendeno.api.platform.data.ProbeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeInfoMap
  implements ProbeInfo
{
  private Map<Integer, String> idToDescription;
  private Map<String, Integer> descriptionToId;

  public ProbeInfoMap(Map<Integer, String> idToDescription)
  {
    // Kept by reference, so later changes to it are not reflected in the reverse map.
    this.idToDescription = idToDescription;
    this.descriptionToId = new LinkedHashMap();
    for (Map.Entry entry : this.idToDescription.entrySet()) {
      // If two ids share a description, the id met later in iteration overwrites the earlier one.
      this.descriptionToId.put((String)entry.getValue(), (Integer)entry.getKey());
    }
  }

  @Override
  public Map<Integer, String> getIdToDescription()
  {
    return this.idToDescription;
  }

  @Override
  public Map<String, Integer> getDescriptionToId()
  {
    return this.descriptionToId;
  }
}
