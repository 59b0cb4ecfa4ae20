package com.zendeno.core.analysis;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds heap object sets by key.
 */
public class ObjectSetRegistry {

   private Map<Object, HeapObjectSet> objectSets = new HashMap<>();

   public Map<Object, HeapObjectSet> getObjectSets() {
      return objectSets;
   }

}
