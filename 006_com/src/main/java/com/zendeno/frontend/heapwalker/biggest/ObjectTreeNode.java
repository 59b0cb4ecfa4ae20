/*
 * Tree node for one heap object in the biggest-objects tree and tree map, tied to the model it
 * belongs to. When that model shows sizes, the node's area starts at the object's retained size
 * and its depth is set when it gets a parent. Adding the first child trims the parent's shallow
 * size off the parent's area. The node also builds its short and HTML labels, and it decides
 * whether it can collapse from its depth relative to the root the view currently shows.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.treemap.DepthValue;
import com.welneria.framework.gui.treemap.NodeMetrics;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.export.ValueFormatter;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.welneria.framework.gui.treemap.TreeMapNode;
import com.zendeno.frontend.tree.objects.ObjectNode;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ObjectTreeNode extends ObjectNode {

  private ObjectTreeModel model;
  
  public ObjectTreeNode(HeapItemDump obj, ObjectTreeModel model) {
    super(obj);
    this.model = model;
    // A null object is the synthetic root from ObjectTreeModel.createRootNode, which gets no size.
    if (obj != null && hasModel())
      getMetrics().size = obj.getRetainedOffset();
  }

  public ObjectTreeModel getModel() {
    return model;
  }
  
  @Override
  protected boolean canAddPlaceholder(HeapItemDump obj) {
    return obj.hasOutgoingReferences();
  }
  
  @Override
  public void setParent(MutableTreeNode parent) {
    super.setParent(parent);
    if (hasModel()) {
      // Depth counts edges from the root: the root is 0 and its children are 1.
      getMetrics().depth = new DepthValue(getPath().length-1);
      // the first child takes the parent's own size out of the parent's area
      if (parent != null && parent.isLeaf()) {
        // E.g. a parent retaining 1000 bytes with a 24-byte shallow size ends with an area of 976.
        ObjectTreeNode parentNode = (ObjectTreeNode) getParent();
        HeapItemDump obj = parentNode.getObject();
        if (obj != null)
          parentNode.getMetrics().size -= (double) obj.getShallowSize();
      }
    }
  }

  protected boolean hasModel() {
    return model != null && model.isShowSizes();  
  }
  
  public boolean isCollapsible() {
    // Collapsible when the children are still an unloaded placeholder or the node is 25 or more
    // levels below the current root.
    return hasPlaceholderChild() ||
           getRelativeDepth() >= 25;
  }
  
  private int getRelativeDepth() {
    try {
      NodeMetrics nm = getMetrics();
      // Falls back to 0 when depth is unset or reading it fails, after printing the node's path.
      if (nm.depth == null)
        return 0;
      return (int) nm.depth.getValue() - getRootDepth();
    } catch (Exception e) {
      System.err.println(new TreePath(getPath()));
      e.printStackTrace();
      return 0;
    }
  }

  /**
   * Depth of the root the view currently shows (the drill-down root of the tree map), 0 when none.
   */
  private int getRootDepth() {
    TreeMapNode root = getTreeData().treePanel.getCurrentRoot();
    if (root == null || root.getMetrics().depth == null)
      return 0;
    return (int) root.getMetrics().depth.getValue();
  }

  private BiggestObjectsView getTreeData() {
    return (BiggestObjectsView) model.getConfig();
  }

  @Override
  public String getShortName() {
    String name = getClassName();
    // E.g. "java.util.HashMap" becomes "HashMap"; a name without a dot is returned unchanged.
    int dot = name.lastIndexOf('.');
    if (dot > -1)
      name = name.substring(dot + 1);
    return name;
  }
  
  @Override
  public String getHtmlLabel() {
    StringBuilder buf = new StringBuilder("<html><b>");
    buf.append(getClassName());
    buf.append("</b><br>");
    BiggestObjectsView view = getTreeData();
    HeapItemDump instance = getObject();
    if (view.getSettings2().isShowObjectIds()) {
      buf.append("<br>Object ID: ");
      buf.append(view.getHeapWalker().describe(instance));
    }
    ValueFormatter.appendValue(buf, instance.getRetainedOffset(), CallTree.SIZE, view.getSettings2().getUnit());
    String percent = getRetainedPercent();
    if (percent.length() > 0) {
      buf.append(" (");
      buf.append(percent);
      buf.append("%)");
    }
    buf.append("<br>Depth: ");
    try {
      buf.append((int) getMetrics().depth.getValue());
    }
    catch (Exception ex) {
      System.err.println(new TreePath(getPath()));
      ex.printStackTrace();
    }
    buf.append(" levels");
    return buf.toString();
  }
  
  @Override
  protected AbstractSelectionPanel viewContext() {
    return getTreeData().getHeapWalker();
  }
  
  @Override
  public TreeModel createModel() {
    return getModel();
  }
}
