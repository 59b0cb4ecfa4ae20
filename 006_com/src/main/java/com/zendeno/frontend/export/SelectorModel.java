/*
 * Data that MethodSelector searches: package trees for ordinary and array types, a class lookup
 * for naming classes, and a selection-mode flag.
 */
package com.zendeno.frontend.export;

import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;

public interface SelectorModel {
  PackageNode getRoot();
  PackageNode getArrayRoot();
  ClassLookup getCurrentTypeInfo();
  boolean isSingleSelection();
}
