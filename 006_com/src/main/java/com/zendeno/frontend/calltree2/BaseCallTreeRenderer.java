/*
 * Renders call tree rows. The empty data node shows a placeholder whose icon and text depend on
 * whether the session is connected; any other CallTreeNode gets a bar icon and styled text. When a
 * subclass supplies a hint, the row also gets a help icon on the right. A hinted row is returned
 * as one shared RendererPanel holding this label and the hint label. getHintAt re-renders a path
 * so that panel can answer a tooltip request.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.core.model.CallNode2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.tree.AnnotationTreeCellRenderer;
import com.zendeno.frontend.tree.TooltipProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public abstract class BaseCallTreeRenderer extends AnnotationTreeCellRenderer {
  
  protected static final Icon activeIcon = SnapshotView.expectingIcon;
  protected static final Icon inactiveIcon = SnapshotView.detachedIcon;
  
  private AbstractCallTreeView treePanel;
  private CallTreeNodeBars iconRenderer;
  private RendererPanel panel;
  /**
   * Package-private because RendererPanel reads the current hint from it when a tooltip is
   * requested.
   */
  NodeHintLabel hintLabel;
  
  public BaseCallTreeRenderer(AbstractCallTreeView treePanel) {
    this.treePanel = treePanel;
    this.iconRenderer = new CallTreeNodeBars(treePanel);
    this.panel = new RendererPanel(this);
    panel.setOpaque(false);
    hintLabel = new NodeHintLabel();
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
      int row, boolean hasFocus) {
    // The panel is reused for every row and may still hold this label and the hint icon from an
    // earlier hinted row; clearing it first means a plain row returns the bare label, not one
    // still parented in the panel.
    if (panel.getComponentCount() > 0) {
      panel.removeAll();
    }
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

    if (value instanceof CallTreeNode) {
      CallTreeNode node = (CallTreeNode)value;
      if (node.getCallNode() == CallNode2.emptyData) {
        Icon icon;
        String text;
        // The placeholder reflects the live session: connected shows the active icon and the
        // subclass's active text, otherwise the inactive pair.
        if (((FrontendFrame)treePanel.getSession()).getSessionControl().isConnected()) {
          icon = activeIcon;
          text = getActiveText();
        } else {
          icon = inactiveIcon;
          text = getInactiveText();
        }
        setIcon(icon);
        setText(text);
      } else {
        // One bar icon object serves all rows; it is rebound to the node being painted before
        // being set as this label's icon.
        iconRenderer.setNode(node);
        setIcon(iconRenderer);
        StyledLabelUtil.applyStyledText(this, toText(value), node);
        // Runs after the styled text is applied and before the hint lookup, so a subclass can
        // adjust the label for this node first.
        prepare(node);
        String hint = getHint(node);
        // Only rows with a hint are wrapped in the panel with the help icon; all others
        // return the label itself.
        if (hint != null) {
          hintLabel.setHint(hint);
          panel.add(this, BorderLayout.CENTER);
          panel.add(hintLabel, BorderLayout.EAST);
          return panel;
        }
      }
    }
    
    return this;
  }
  
  protected String toText(Object value) {
    return value.toString();
  }
  
  @Override
  protected int getMatchOffset(TreeNode treeNode, String text) {
    CallTreeNode ctn = (CallTreeNode)treeNode;
    // For the text "foo.Bar.run()" and the short text "run()", the offset is 8; if the short text
    // is absent, indexOf gives -1, which is clamped to 0.
    int pos = text.indexOf(ctn.getShortText());
    return Math.max(0, pos);
  }
  
  protected abstract String getActiveText();
  
  protected abstract String getInactiveText();
  
  protected void prepare(CallTreeNode node) {
  }

  /**
   * The help text shown behind the label of the node's row; none by default, so rows are plain
   * labels unless a subclass has something to explain.
   */
  protected String getHint(CallTreeNode node) {
    return null;
  }

  protected AbstractCallTreeView getOwner() {
    return treePanel;
  }
  
  public String getHintAt(TreePath treePath, Rectangle rectangle, MouseEvent mouseEvent) {
    // Renders the node at the path's end with fixed flags and row 0, since only the resulting
    // component matters. A hinted node yields the RendererPanel, which returns the hint when the
    // mouse is past the label. A result that is no TooltipProvider gives null.
    Component comp = getTreeCellRendererComponent(treePanel.getTree(), treePath.getLastPathComponent(),
        false, false, false, 0, false);
    if (comp instanceof TooltipProvider) {
      return ((TooltipProvider)comp).getTooltipText(mouseEvent, rectangle);
    }
    return null;
  }
}
