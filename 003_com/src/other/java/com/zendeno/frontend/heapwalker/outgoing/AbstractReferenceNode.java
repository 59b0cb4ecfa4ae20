/*
 * A tree node for an object that is reached through one reference. It keeps the reference, the
 * snapshot context and per-node display flags (highlighted, expanded, pinned, direct), and builds
 * its label lazily through the subclass's createLabel. Nodes sort by reference kind first and then
 * by label. When exported, they add the reference kind and name to the base object attributes.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.NodeLabel;
import com.zendeno.core.heap.ObjectReference;
import com.zendeno.core.heap.ReferenceKind;
import com.zendeno.frontend.views.heapwalker.snapshot.SnapshotContext;

import java.util.Map;

import javax.swing.tree.TreeNode;

public abstract class AbstractReferenceNode extends AbstractObjectNode
                                            implements Comparable
{
   public static final String REFERENCE_TYPE_KEY = "referenceType";
   public static final String REFERENCE_NAME_KEY = "referenceName";

   private ObjectReference reference;
   private SnapshotContext context;
   private boolean highlighted;
   private boolean expanded;
   private boolean pinned = false;
   private NodeLabel label;
   private boolean direct;

   protected AbstractReferenceNode(HeapObject object, ObjectReference reference, SnapshotContext context)
   {
      // The base constructor runs before reference and context are assigned, so any override it
      // calls sees a null reference.
      super(object, context.getSnapshot().getViewComponent());
      this.reference = reference;
      this.context = context;
   }

   protected abstract NodeLabel createLabel();

   public int compareReference(AbstractReferenceNode other)
   {
      // Kind order decides first; only references of equal kind are compared by their labels.
      int kindResult = reference.getKind().compareTo(other.reference.getKind());
      if( kindResult != 0 )
         return kindResult;
      else
         return getLabel().compareTo(other.getLabel());
   }

   public NodeLabel getLabel()
   {
      // The label is created once and cached until refreshLabel discards it.
      if( label == null )
         label = createLabel();
      return label;
   }

   protected void refreshLabel()
   {
      label = null;
      getLabel();
   }

   public ObjectReference getReference()
   {
      return reference;
   }

   public boolean isHighlighted()
   {
      return highlighted;
   }

   public void setHighlighted(boolean highlighted)
   {
      this.highlighted = highlighted;
   }

   public boolean isExpanded()
   {
      return expanded;
   }

   public void setExpanded(boolean expanded)
   {
      this.expanded = expanded;
   }

   public boolean isPinned()
   {
      return pinned;
   }

   public void setPinned(boolean pinned)
   {
      this.pinned = pinned;
   }

   public boolean isSameReference(AbstractReferenceNode other)
   {
      // Direct nodes match on equal references alone; all other nodes must also wrap the same
      // object.
      return (direct || sameObjectAs(other)) && reference.equals(other.reference);
   }

   public boolean isDirect()
   {
      return direct;
   }

   public void setDirect(boolean direct)
   {
      this.direct = direct;
   }

   @Override
   protected SnapshotContext getContext()
   {
      return context;
   }

   public boolean isReferencedBy(HeapObject object)
   {
      // A null object is never treated as a referrer.
      if (object == null)
      {
         return false;
      }

      TreeNode parent = getParent();
      // The walk goes up through consecutive reference-node ancestors and stops at the first
      // ancestor of any other type.
      while( parent instanceof AbstractReferenceNode )
      {
         AbstractReferenceNode parentNode = (AbstractReferenceNode)parent;
         if( parentNode.getObject().equals(object) )
            return true;
         parent = parent.getParent();
      }
      return false;
   }

   @Override
   public void putAttributes(Map<String, String> map)
   {
      super.putAttributes(map);
      putReferenceInfo(map);
   }

   protected void putReferenceInfo(Map<String, String> map)
   {
      ReferenceKind referenceKind = getReference().getKind();
      String type = referenceKind.toString();
      map.put(REFERENCE_TYPE_KEY, type);
      String name = getLabel().getPlainText();
      // The name is written only when it differs from the kind text or the kind is always named;
      // if the plain label equals the kind string, only referenceType is exported.
      if( !name.equals(type) || referenceKind.isAlwaysNamed() )
         map.put(REFERENCE_NAME_KEY, name);
   }

   @Override
   public int compareTo(Object other)
   {
      // The argument must be an AbstractReferenceNode, otherwise the cast throws
      // ClassCastException.
      return compareReference((AbstractReferenceNode)other);
   }
}
