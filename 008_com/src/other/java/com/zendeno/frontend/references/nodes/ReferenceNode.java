/*
 * Abstract tree node that ties a heap object to the ContextualPath through which it is reached.
 * Nodes sort by reference kind and then by a sortable key, which each subclass builds once in
 * createKey and which is then cached. Renderers read the expanded and shared flags to pick icons,
 * and putAttributes exports the kind and, when needed, the key label as XML attributes.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.core.model.SortableLabel;
import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;

import java.util.Map;

import javax.swing.tree.TreeNode;

public abstract class ReferenceNode extends ReferenceNode2 implements Comparable<ReferenceNode>
{
  protected ReferenceNode(HeapItemDump object, ContextualPath reference, AbstractSelectionPanel model)
  {
    super(object);
    this.referenceInfo = reference;
    this.formatter = model;
  }
  
  protected abstract SortableLabel createKey();
  
  /**
   * Orders nodes by reference kind first and by key only when the kinds are equal. For example,
   * two nodes of the same kind are ordered by comparing their keys.
   */
  public int compareTo(ReferenceNode other)
  {
    int cmp = referenceInfo.getKind().compareTo(other.referenceInfo.getKind());
    if (cmp != 0) return cmp;
    return getKey().compareTo(other.getKey());
  }
  
  public SortableLabel getKey()
  {
    // The key is built once and cached, so later changes to the data behind it are not reflected.
    if (keyCache == null)
      keyCache = createKey();
    return keyCache;
  }
  
  public ContextualPath getReference()
  {
    return referenceInfo;
  }
  
  public boolean isExpanded()
  {
    return expanded;
  }
  
  public void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
  }
  
  public boolean isShared()
  {
    return shared;
  }
  
  public void setShared(boolean shared)
  {
    this.shared = shared;
  }
  
  public boolean isHidden()
  {
    return hidden;
  }
  
  public void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }
  
  /**
   * Two nodes count as the same reference only if isSameObject holds and their paths are equal.
   */
  public boolean isSameReference(ReferenceNode other)
  {
    return isSameObject(other) && this.referenceInfo.equals(other.referenceInfo);
  }
  
  protected AbstractSelectionPanel getModel()
  {
    return formatter;
  }
  
  /**
   * Walks up the parents only while they are ReferenceNodes, so the search stops at the first
   * parent of another type. This node itself is not checked, and a null object gives false. Each
   * ancestor's heap object must be non-null, or equals throws.
   */
  public boolean hasAncestorWithObject(HeapItemDump object)
  {
    if (object == null) return false;
    
    TreeNode parent = getParent();
    while (parent instanceof ReferenceNode)
    {
      ReferenceNode refNode = (ReferenceNode) parent;
      if (refNode.getHeapObject().equals(object))
        return true;
      
      parent = parent.getParent();
    }
    
    return false;
  }

  protected boolean isExpandableNode()
  {
    return false;
  }
  
  public void putAttributes(Map<String, String> map)
  {
    super.putAttributes(map);
    ReferenceKind kind = getReference().getKind();
    String refKindStr = kind.toString();
    map.put(REFERENCE_TYPE_KEY, refKindStr);
    String key = getKey().getLabel();
    // The name is written only if it differs from the kind's text or the kind requires a name. For
    // example, a label equal to kind.toString() for a kind that needs no name writes only the type
    // attribute.
    if (!key.equals(refKindStr) || kind.needsName())
      map.put(REFERENCE_NAME_KEY, key);
  }

  private ContextualPath referenceInfo;
  private AbstractSelectionPanel formatter;
  private boolean expanded;
  private boolean shared;
  private boolean hidden = false;
  private SortableLabel keyCache;
  
  public static final String REFERENCE_TYPE_KEY = "referenceType";
  public static final String REFERENCE_NAME_KEY = "referenceName";
}
