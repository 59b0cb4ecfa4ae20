/*
 * Decides by dynamic id whether path elements are accepted or excluded.
 */
package com.zendeno.frontend.references;

public interface PathFilter {
  boolean accepts(int dynamicId);

  boolean isExcluded(int dynamicId);

  boolean isEnabled();
}
