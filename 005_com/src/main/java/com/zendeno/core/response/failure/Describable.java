package com.zendeno.core.response.failure;

import com.zendeno.core.base.FormatOptions;
import com.zendeno.core.snapshot.ClassDescLookup;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.snapshot.SnapshotLookup;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.Label;

import java.util.Map;

/**
 * An object that can be rendered by its renderer.
 */
public interface Describable {
  /**
   * This object determines the rendering.
   */
  ReferenceType getRenderer();

  long getEstimatedSize();

  long getRetainedSize();

  int getDepth();

  /**
   * Returns the styled name as built by the renderer.
   */
  default Label getNameWithStyle(ClassDescProvider snapshotProvider, SnapshotLookup lookup, FormatOptions formatOptions) {
    return getRenderer().describe(this, snapshotProvider, lookup, formatOptions);
  }

  /**
   * Adds the XML attributes of this object to the given map.
   */
  default void addXMLAttributes(Map<String, String> dst, ClassDescProvider snapshotProvider, SnapshotLookup lookup, FormatOptions formatOptions) {
    getRenderer().fillProperties(dst, this, snapshotProvider, lookup, formatOptions);
  }

  /**
   * Class descriptor of the defining class, as resolved by the renderer.
   */
  default ClassInfo getDefiningClassDesc(ClassDescLookup lookup) {
    return getRenderer().targetOf(this, lookup);
  }
}
