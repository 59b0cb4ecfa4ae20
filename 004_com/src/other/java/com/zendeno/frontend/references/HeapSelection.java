/*
 * Holds the target heap item of a reference query together with at most one of a path filter, a
 * referrer field or a weak-reference flag, depending on which constructor is used.
 */
package com.zendeno.frontend.references;

import com.zendeno.core.events.FieldDescriptor;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.ReferencePath;

public class HeapSelection {
  private HeapItem target;
  private FieldDescriptor referrer;
  private ReferencePath filter;
  private boolean includeWeak;

  public HeapSelection(HeapItem target) {
    this(target, (ReferencePath) null);
  }

  public HeapSelection(HeapItem target, ReferencePath filter) {
    this.target = target;
    this.filter = filter;
  }

  public HeapSelection(HeapItem target, FieldDescriptor referrer) {
    this.target = target;
    this.referrer = referrer;
  }

  public HeapSelection(HeapItem target, boolean includeWeak) {
    this(target);
    this.includeWeak = includeWeak;
  }

  public HeapItem getTarget() {
    return target;
  }

  public boolean isIncludeWeak() {
    return includeWeak;
  }

  public ReferencePath getFilter() {
    return filter;
  }

  public FieldDescriptor getReferrer() {
    return referrer;
  }

  /**
   * Ignores referrer and includeWeak, so a selection with only a referrer and a null target counts
   * as empty.
   */
  public boolean isEmpty() {
    return target == null && filter == null;
  }
}
