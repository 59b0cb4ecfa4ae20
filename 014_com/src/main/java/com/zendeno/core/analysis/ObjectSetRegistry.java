/*
 * Keeps a map from arbitrary keys to DataPool instances, and the getter hands out the live map
 * itself.
 */
package com.zendeno.core.analysis;
import com.zendeno.core.engine.DataPool;

import java.util.HashMap;
import java.util.Map;

public class ObjectSetRegistry {

   private Map<Object, DataPool> objectSets = new HashMap<>();

   public Map<Object, DataPool> getObjectSets() {
      return objectSets;
   }

}
