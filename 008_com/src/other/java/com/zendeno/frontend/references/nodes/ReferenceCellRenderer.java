/*
 * Tree cell renderer for reference trees. It sends string-value nodes to an ObjectNodeRenderer and
 * graph nodes to an ObjectCellRenderer, and draws everything else itself. For reference nodes it
 * fills one shared IconSet with a state icon plus an optional root or class icon, and builds
 * styled text from the sort key, an optional grey address and an escaped label. Set list mode
 * before painting, because it replaces the state icon for every reference node.
 */
package com.zendeno.frontend.references.nodes;

import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.E.A.treeview.CallTreeIcons;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.zendeno.frontend.views.heapwalker.references.display.graph.GraphNode;
import com.zendeno.frontend.objecttree.view.ObjectNodeRenderer;
import com.sylanex.widgets.IconSet;
import com.welneria.framework.text.TextUtils;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;

public class ReferenceCellRenderer extends StyledTreeCellRenderer
{
  public ReferenceCellRenderer(HeapWalkerView heapWalker, ReferenceMenuOwner settings)
  {
    this.heapWalker = heapWalker;
    this.settings = settings;
    
    // One IconSet serves as the leaf, open and closed icon. customizeStyledLabel refills it for
    // each cell, so every node shows whatever icons were placed last.
    iconSet = new IconSet();
    iconSet.getIcons().add(defaultIcon);
    
    nodeRenderer = new ObjectNodeRenderer();
    objectRenderer = new ObjectCellRenderer(heapWalker, settings);

    setLeafIcon(iconSet);
    setOpenIcon(iconSet);
    setClosedIcon(iconSet);
    
    // add the nodeRenderer to every new parent of this renderer
    addHierarchyListener(new HierarchyListener()
    {
      // On each parent change, nodeRenderer is added to the new parent container as well.
      // objectRenderer is not added.
      public void hierarchyChanged(HierarchyEvent e)
      {
        if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)
          e.getChangedParent().add(nodeRenderer);
      }
    });
  }
  
  public void setListMode(boolean listMode)
  {
    this.listMode = listMode;
  }
  
  /**
   * Picks the renderer by value type. objectRenderer casts the value to ReferenceNode2, so any
   * GraphNode that reaches it must be one.
   */
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                boolean leaf, int row, boolean hasFocus)
  {
    if (value instanceof StringValueNode)
    {
      return nodeRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }
    else if (value instanceof GraphNode)
      return objectRenderer.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    else
      return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
  }

  protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                      boolean hasFocus)
  {
    // The list is cleared first because the same IconSet is shared by all rows.
    List<Icon> icons = iconSet.getIcons();
    icons.clear();

    if (value instanceof ReferenceNode)
    {
      ReferenceNode node = (ReferenceNode) value;
      // The first icon follows a fixed priority: list mode, then expanded, then shared, then the
      // default. For example, a node that is both expanded and shared gets equivalentAncestorIcon.
      if (listMode)
        icons.add(listIcon);
      else if (node.isExpanded())
        icons.add(equivalentAncestorIcon);
      else if (node.isShared())
        icons.add(singlePathIcon);
      else
        icons.add(defaultIcon);

      ContextualPath reference = node.getReference();
      HeapItemDump referrer = reference.getContext();
      StringBuilder txt = new StringBuilder();
      txt.append(node.getKey().getSortKey());
      // A second icon is added only if the reference has a target (root icon) or the referrer is a
      // ClassInfo (class icon). For example, a shared node with a ClassInfo referrer and no target
      // shows [singlePathIcon, referenceIcon].
      if (reference.hasTarget())
        icons.add(rootIcon);
      else if (referrer instanceof ClassInfo)
        icons.add(referenceIcon);

      // The grey address is shown only when the referrer exists, the reference has no target, and
      // the settings ask for addresses.
      if (referrer != null && !reference.hasTarget() && settings.showAddress())
      {
        txt.append(" {");
        txt.append(heapWalker.getObjectAddress(referrer));
        txt.append(":f:(128,128,128)}");
      }
      
      if (referrer != null)
      {
        String objectLabel = heapWalker.getObjectLabel(referrer);
        if (objectLabel != null)
        {
          txt.append(" [");
          txt.append(TextUtils.escape(objectLabel));
          txt.append("]");
        }
      }

      // Old style ranges are cleared just before the new text is set, so no styling from the
      // previous row is left behind.
      clearStyleRanges();
      StyledLabelBuilder.setStyledText(this, txt.toString());
    }
    else
      super.customizeStyledLabel(tree, value, selected, expanded, leaf, row, hasFocus);
  }

  private static final Icon defaultIcon = GuiHelper.loadIcon("incoming_default_16.png");
  private static final Icon singlePathIcon = GuiHelper.loadIcon("incoming_single_path_16.png");
  private static final Icon equivalentAncestorIcon = GuiHelper.loadIcon("incoming_equivalent_ancestor_16.png");
  private static final Icon listIcon = GuiHelper.loadIcon("incoming_list_16.png");
  private static final Icon rootIcon = GuiHelper.loadIcon("root_16.png");
  private static final Icon referenceIcon = CallTreeIcons.CALL_CLASS;

  private IconSet iconSet;
  private HeapWalkerView heapWalker;
  private ReferenceMenuOwner settings;
  
  private ObjectNodeRenderer nodeRenderer;
  private ObjectCellRenderer objectRenderer;
  
  private boolean listMode = false;
}
