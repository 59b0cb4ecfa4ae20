/*
 * A tree node for one outgoing reference from a heap object to its target. Its label comes from
 * either the reference descriptor or the target object, and the transitive flag is read from the
 * tree view options. Sorting puts non-object references first, then object references from largest
 * to smallest, and leaves ties to the base comparison.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.Reference;
import com.zendeno.core.heap.StyledName;
import com.zendeno.core.heap.ValueType;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.heapwalker.ui.context.HeapWalkerContext;

public class OutgoingReferenceNode extends AbstractOutgoingNode
{
  /**
   * A single shared name is returned for every reference with no target and an unknown value type.
   */
  public static final StyledName TRANSITIVE_REFERENCE = new StyledName("[transitive reference]");

  public OutgoingReferenceNode(HeapObject object, Reference reference, HeapWalkerContext hwPanel)
  {
    super(object, reference, hwPanel);
  }

  @Override
  public StyledName getDisplayName()
  {
    return describe(false, usesTransitiveRefs());
  }

  public StyledName describe(boolean includeTypeName, boolean showAsTransitive)
  {
    Reference reference = getReference();
    HeapObject object = reference.getTarget();

    SessionPanel session = ((FrontendContext) getOwnerModel().getView().getPanel().getFrontendContext()).getSessionPanel();

    // This check must come first: after it, a null target falls through to the descriptor-based
    // name, so the final line only runs with a non-null object.
    if (object == null && reference.getValueType() == ValueType.UNKNOWN)
    {
      return TRANSITIVE_REFERENCE;
    }

    if (reference.isSynthetic() || object == null || reference.getValueType() == ValueType.INSTANCE_OF_CLASS)
    {
      return reference.getDescriptor().getNameWithStyle(session.getClassNameFormat(), session.getDisplayOptions(), session.getSnapshotHistory());
    }

    return object.describeReference(reference.getDescriptor(), includeTypeName, showAsTransitive);
  }

  @Override
  public MethodInfo getTargetObject()
  {
    Reference reference = getReference();
    HeapObject object = reference.getTarget();

    return object.resolve(reference.getDescriptor());
  }

  @Override
  public int compareNodes(AbstractOutgoingNode node)
  {
    // If only one side is an object reference, the non-object side sorts first. If both are, the
    // larger object sorts first.
    if (isObjectReference() || node.isObjectReference())
    {
      if (!node.isObjectReference()) return 1;
      if (!isObjectReference()) return -1;

      // Example: this object is 40 bytes and the other is 100, so the difference is 60 and the
      // method returns 1, placing this node after the other.
      long compareValue = node.getObject().getSize() - getObject().getSize();
      if (compareValue != 0) return compareValue > 0 ? 1 : -1;
    }

    return super.compareNodes(node);
  }

  @Override
  protected boolean hasChildren(HeapObject object)
  {
    // A node is expandable when its object has references, has a positive reference count, or is a
    // primitive array and transitive references are allowed.
    return object.hasReferences() || allowsTransitive() && object.getKind().isPrimitiveArray() || object.getReferenceCount() > 0;
  }

  /**
   * A subclass can override this to stop primitive arrays counting as expandable.
   */
  protected boolean allowsTransitive()
  {
    return true;
  }

  @Override
  public String getTypeName()
  {
    return "outgoing";
  }

  private boolean usesTransitiveRefs()
  {
    return getTreeView().getOptions().isShowTransitive();
  }

  @Override
  public int compareTo(Object o)
  {
    // Any argument that is not an AbstractOutgoingNode throws ClassCastException here.
    return compareNodes((AbstractOutgoingNode) o);
  }

}
