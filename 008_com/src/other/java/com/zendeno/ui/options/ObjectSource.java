/*
 * Names the object sets a view can draw from, as a selectable option and as an Identifiable. getId
 * and getKey return the same key string, and fromKey turns such a string back into a constant.
 */
package com.zendeno.ui.options;

import com.common.ui.options.EnumOption;
import com.zendeno.core.comm.config.Identifiable;

public enum ObjectSource implements Identifiable, EnumOption<ObjectSource> {
  ALL_OBJECTS("All objects", "all"),
  RECORDED_OBJECTS("Recorded objects", "recorded"),
  HEAP_SNAPSHOT("Heap snapshot objects", "heapwalker");

  /**
   * A null key yields ALL_OBJECTS, and "recorded" yields RECORDED_OBJECTS through getId. An
   * unmatched key such as "x" yields null, so callers must handle null.
   */
  public static ObjectSource fromKey(String key) {
    if (key == null) {
      return ALL_OBJECTS;
    }

    for (ObjectSource objectSource : values()) {
      if (objectSource.getId().equals(key)) {
        return objectSource;
      }
    }
    
    return null;
  }

  private String label;
  private String key;

  /**
   * The arguments come label first, then key, the reverse of most option enums here.
   */
  ObjectSource(String label, String key) {
    this.label = label;
    this.key = key;
  }

  @Override
  public String getId() {
    return key;
  }

  @Override
  public String toString() {
    return label;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public ObjectSource[] getAllValues() {
    return values();
  }
}
