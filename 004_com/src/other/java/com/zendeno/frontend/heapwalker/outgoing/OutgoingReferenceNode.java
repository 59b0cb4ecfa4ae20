/*
 * A reference row in the outgoing tree. The label is built from its reference path, and the target
 * class record is resolved from the path's item and referent. In ordering, ungrouped rows come
 * before grouped ones, and grouped rows sort by descending cached value before falling back to the
 * base comparison.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.events.DisplayName;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.HeapObjectSource;
import com.zendeno.core.events.ReferencePath;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.heapwalker.model.ViewContext;

public class OutgoingReferenceNode extends ReferenceNodeBase {

  public static final DisplayName TRANSITIVE_REFERENCE_NAME =
      new DisplayName("[transitive reference]");

  public OutgoingReferenceNode(HeapItem item, ReferencePath path, ViewContext context) {
    super(item, path, context);
  }

  @Override
  public DisplayName getDisplayName() {
    // The type is never included, and the shortName flag follows the show-declaring-class setting.
    return getLabel(false, usesNameStyle());
  }

  public DisplayName getLabel(boolean includeType, boolean shortName) {
    ReferencePath path = getPath();
    HeapItem item = path.getItem();
    FrameContext frameContext =
        ((MainWindow) getViewContext().getController().getHeapWalkerView().getOwnerWindow())
            .getFrameContext();
    // Three cases. No item with an unknown source gives the fixed transitive label. A plain path,
    // a missing item or an instance-of-class source gives the referent's styled name. Otherwise
    // the item names the referent itself.
    if (item == null && path.getSource() == HeapObjectSource.UNKNOWN) {
      return TRANSITIVE_REFERENCE_NAME;
    } else if (path.isPlain()
        || item == null
        || path.getSource() == HeapObjectSource.INSTANCE_OF_CLASS) {
      return path.getReferent()
          .getNameWithStyle(
              frameContext.getNameStyle(),
              frameContext.getHighlightStyle(),
              frameContext.getDetailStyle());
    } else {
      return item.typeName(path.getReferent(), includeType, shortName);
    }
  }

  @Override
  public ClassRecord getTarget() {
    ReferencePath path = getPath();
    // The path must have an item; resolve is called on it without a null check.
    return path.getItem().resolve(path.getReferent());
  }

  @Override
  public int compareWith(ReferenceNodeBase other) {
    if (isGrouped() || other.isGrouped()) {
      if (!other.isGrouped()) {
        return 1;
      }

      if (!isGrouped()) {
        return -1;
      }

      // diff is other minus this, so the larger cached value sorts first. If this holds 4 and the
      // other holds 10, the result is 1 and this row goes after the other.
      long diff = other.getHeapItem().getCachedValue() - getHeapItem().getCachedValue();

      if (diff != 0) {
        return diff > 0 ? 1 : -1;
      }
    }
    return super.compareWith(other);
  }

  @Override
  protected boolean isIncluded(HeapItem item) {
    // An item is included if it has instances, if it is a primitive array while transitive
    // references are allowed, or if it has at least one non-stripped entry.
    return item.hasInstances()
        || (allowsTransitive() && item.getType().isPrimitiveArray())
        || item.countNonStripped() > 0;
  }

  /**
   * Returns true here. Subclasses can override this to drop primitive arrays from inclusion.
   */
  protected boolean allowsTransitive() {
    return true;
  }

  @Override
  public String getTypeName() {
    return "outgoing";
  }

  private boolean usesNameStyle() {
    return getSettings().getHeapWalkerSettings().isShowDeclaringClass();
  }

  @Override
  public int compareTo(Object o) {
    return compareWith((ReferenceNodeBase) o);
  }
}
