/*
 * Tree view of the references going out of a selected heap object. initActions creates the
 * restrict, snippet, path and detail actions. initComponents builds a filter menu button from the
 * restrict and snippet actions. When children are added, the object's fields or array elements are
 * read from the current snapshot and attached before the superclass adds its own children.
 * Selection changes turn the actions on or off and pass the selected node to the path and detail
 * actions. The toolbar methods keep the filter button's visibility and enabled state in step with
 * the rest of the toolbar.
 */
package com.zendeno.frontend.references.nodes;

import com.sylanex.widgets.MenuButton;
import com.zendeno.core.comm.message.Direction;
import com.zendeno.core.model.ContextualPath;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.ReferenceKind;
import com.zendeno.frontend.E.A.treeview.AbstractPopupMenuBuilder;
import com.zendeno.frontend.views.heapwalker.references.display.nodes.actions.CodeSnippetAction;
import com.zendeno.frontend.views.heapwalker.references.display.nodes.actions.DetailAction;
import com.zendeno.frontend.views.heapwalker.references.display.nodes.actions.FindPathAction;
import com.zendeno.frontend.views.heapwalker.references.display.nodes.actions.RestrictSelectionAction;
import com.zendeno.frontend.heap.views.ReferencesView;
import com.zendeno.frontend.references.ReferenceViewBase;
import com.sylanex.widgets.ComponentBoxes;
import com.welneria.framework.gui.DefaultPopupMenu;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class OutgoingReferencesView extends AbstractReferenceTreeView
{
  public OutgoingReferencesView(ReferencesView controller)
  {
    super(controller);
  }
  
  public String getTreeId()
  {
    return TREE_ID;
  }
  
  public FindPathAction getPathAction()
  {
    return pathAction;
  }
  
  public DetailAction getDetailAction()
  {
    return detailAction;
  }
  
  public RestrictSelectionAction getRestrictAction()
  {
    return restrictAction;
  }

  public CodeSnippetAction getSnippetAction()
  {
    return snippetAction;
  }
  
  protected Direction getDirection()
  {
    return Direction.OUTGOING;
  }

  /**
   * Despite its name, this returns the provider that supplies outgoing child counts.
   */
  protected OutgoingElementsProvider createNodeRenderer()
  {
    return new OutgoingElementsProvider(this);
  }
  
  /**
   * Each child is an ObjectNode that pairs the target object with the path leading to it.
   */
  protected ReferenceNode createNode(ContextualPath reference, HeapItemDump object)
  {
    return new ObjectNode(object, reference, getOwner());
  }
  
  public String getDirectionName()
  {
    return DIRECTION_NAME;
  }
  
  public TreeCellRenderer createTreeCellRenderer()
  {
    return new ReferenceTreeCellRenderer(getSettings(), getController());
  }
  
  protected void initActions()
  {
    super.initActions();
    
    // The restrict and snippet actions start disabled and are turned on only by onSelectionChanged
    // when exactly one suitable node is selected.
    restrictAction = new RestrictSelectionAction(this);
    restrictAction.setEnabled(false);
    snippetAction = new CodeSnippetAction(this);
    snippetAction.setEnabled(false);
    pathAction = new FindPathAction(this);
    detailAction = new DetailAction(this);
  }
  
  protected void initComponents()
  {
    super.initComponents();
    
    // createFilterMenu wraps restrictAction and snippetAction, so initActions must already have
    // run before this line.
    filterButton = new MenuButton("Apply filter ...", MenuButton.STYLE, createFilterMenu());
    ComponentBoxes.configure(filterButton);
    filterButton.setHorizontalTextPosition(SwingConstants.LEFT);
  }

  private JPopupMenu createFilterMenu()
  {
    JPopupMenu menu = new DefaultPopupMenu();
    // The item's text and icon are overridden after it is bound to the action, so the menu shows
    // this wording and no icon, while its enabled state still follows the action.
    JMenuItem restrictItem = new JMenuItem(restrictAction);
    restrictItem.setText("By restricting the selected value");
    restrictItem.setIcon(null);
    menu.add(restrictItem);
    JMenuItem snippetItem = new JMenuItem(snippetAction);
    snippetItem.setText("With a code snippet");
    snippetItem.setIcon(null);
    menu.add(snippetItem);
    return menu;
  }
  
  protected AbstractPopupMenuBuilder createNodeActions()
  {
    return new OutgoingActionsVisitor(this);
  }
  
  /**
   * filterButton exists only after initComponents, so this method and the other toolbar methods
   * must not be called before it.
   */
  public void setToolbarVisible(boolean visible)
  {
    super.setToolbarVisible(visible);
    filterButton.setVisible(visible);
  }
  
  public void addToToolbar(Box toolbar)
  {
    // The filter button is added before the superclass's toolbar items, so it appears first.
    toolbar.add(filterButton);
    super.addToToolbar(toolbar);
  }
  
  public void setToolbarEnabled(boolean enabled)
  {
    super.setToolbarEnabled(enabled);
    filterButton.setEnabled(enabled);
  }
  
  /**
   * Field and element children are added first, then the superclass adds its own children using
   * the max and restrictTo limits.
   */
  protected void addChildren(ReferenceNode2 node, int max, int restrictTo)
  {
    addReferenceChildren(node);
    super.addChildren(node, max, restrictTo);
  }

  /**
   * Chooses children by the object's type. An instance gets its instance fields, a class gets its
   * static fields, and an array gets one child per element. A null object or any other type adds
   * nothing. Each field keeps its position i in the full list, so values.get(i) stays aligned even
   * when hidden fields are skipped. For example, with fields [a, hidden b, c], children are added
   * for a at 0 and c at 2.
   */
  private void addReferenceChildren(ReferenceNode2 referenceNode)
  {
    HeapItemDump referrer = referenceNode.getHeapObject();
    if (referrer != null)
    {
      if (referrer.getType() == TypeTag.INSTANCE_OF_CLASS)
      {
        // Fields and data are read from the snapshot's copy of the object, found by its id, not
        // from referrer itself.
        HeapItemDump obj = findObject(referrer);
        ArrayList<FieldInfo> fields = obj.getClassDesc().getInstanceFields();
        ArrayList<Object> values = obj.getData();
        for (int i = 0; i < fields.size(); i++)
        {
          FieldInfo field = fields.get(i);
          if (field.isHidden()) continue;
          referenceNode.addChild(new FieldReference(field, i, values.get(i), obj, ReferenceKind.INSTANCE_FIELD));
        }
      }
      else if (referrer.getType() == TypeTag.CONCRETE_CLASS)
      {
        HeapItemDump obj = findObject(referrer);
        ArrayList<FieldInfo> staticFields = obj.getClassDesc().getStaticFields();
        ArrayList<Object> staticValues = obj.getData();
        for (int i = 0; i < staticFields.size(); i++)
        {
          FieldInfo field = staticFields.get(i);
          if (field.isHidden()) continue;
          referenceNode.addChild(new FieldReference(field, i, staticValues.get(i), obj, ReferenceKind.STATIC_FIELD));
        }
      }
      else if (referrer.getType().isArray())
      {
        HeapItemDump obj = findObject(referrer);
        ArrayList<Object> elements = obj.getData();
        
        for (int i = 0; i < elements.size(); i++)
        {
          Object elem = elements.get(i);
          // String elements become StringValueNodes. Every other element is wrapped with its index
          // as a PrimitiveArrayElement.
          if (elem instanceof String)
            referenceNode.addChild(new StringValueNode((String) elem));
          else
            referenceNode.addChild(new PrimitiveArrayElement(i, elem));
        }
      }
    }
  }
  
  /**
   * Depends on the settings having a heap source with a loaded snapshot.
   */
  private HeapItemDump findObject(HeapItemDump ref)
  {
    // look the object up by its id in the current snapshot
    return getSettings().getHeapSource().getSnapshot().getObjectById(ref.getObjectId());
  }
  
  /**
   * With exactly one node selected, isLeaf is true when the node has a non-null getNode().
   * Restrict is then on if isLeaf is true or the node has a referrer. Snippet is on only if isLeaf
   * is false and the node has a referrer, and the selection action is on only when isLeaf is
   * false. For example, a node with no getNode() but with a referrer turns on restrict, snippet
   * and the selection action. Zero or several selected nodes turn off restrict and snippet, but
   * leave the path and detail actions with their last selection.
   */
  protected void onSelectionChanged(List<ReferenceViewBase> selectedNodes, boolean isAdjusting, TreePath[] selectionPaths)
  {
    super.onSelectionChanged(selectedNodes, isAdjusting, selectionPaths);
    
    if (selectedNodes.size() == 1)
    {
      ReferenceViewBase node = selectedNodes.get(0);
      boolean isLeaf = node.getNode() != null;

      restrictAction.setEnabled(isLeaf || (node.getReferrer() != null));
      snippetAction.setEnabled(!isLeaf && (node.getReferrer() != null));
      
      pathAction.setSelection(node);
      detailAction.setSelection(node);
      
      getSelectionAction().setEnabled(!isLeaf);
    }
    else
    {
      restrictAction.setEnabled(false);
      snippetAction.setEnabled(false);
    }
  }
  
  public TreePath[] getSelectedPaths()
  {
    return getTree().getSelectionPaths();
  }
  
  private MenuButton filterButton;
  private CodeSnippetAction snippetAction;
  private RestrictSelectionAction restrictAction;
  private DetailAction detailAction;
  private FindPathAction pathAction;
  /**
   * Returned by getTreeId to identify this tree.
   */
  public static final String TREE_ID = "zendeno.views.heapwalker.references.treeOutgoing";
  private static final String DIRECTION_NAME = "outgoing";
}
