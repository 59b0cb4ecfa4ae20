/*
 * Draws the rows of the invocation tree. A MethodNode whose time range is the PLACEHOLDER instance
 * gets a fixed icon and a subclass-supplied text, both chosen by whether the view's session is
 * active. Every other MethodNode gets the shared NodeIcon pointed at the node, styled text from
 * the node's toString, and then the configureNode hook. Values that are not MethodNodes keep
 * whatever the base renderer set.
 */
package com.zendeno.frontend.tree.invocation;

import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.data.TimeRange;
import com.zendeno.frontend.ProfileDataStore;
import com.zendeno.frontend.views.common.tree.BaseCellRenderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public abstract class AbstractNodeRenderer extends BaseCellRenderer {
   protected static final Icon activeIcon;
   protected static final Icon inactiveIcon;
   private InvocationTreeView view;
   /**
    * A single NodeIcon is reused for every row, and it is re-pointed at the current node before it
    * is installed as the icon.
    */
   private NodeIcon nodeRenderer;

   public AbstractNodeRenderer(InvocationTreeView view) {
      this.view = view;
      this.nodeRenderer = new NodeIcon(view);
   }

   protected InvocationTreeView getView() {
      return this.view;
   }

   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      if (value instanceof MethodNode) {
         MethodNode pcn = (MethodNode)value;
         // This is an identity comparison, so only the shared PLACEHOLDER instance counts, not an
         // equal range.
         if (pcn.getTimeRange() == TimeRange.PLACEHOLDER) {
            // placeholder row: icon and text depend on the session state
            Icon icon;
            String text;
            if (this.view.getSessionFrame().getSessionState().isActive()) {
               icon = activeIcon;
               text = this.getActiveText();
            } else {
               icon = inactiveIcon;
               text = this.getInactiveText();
            }

            this.setIcon(icon);
            this.setText(text);
         } else {
            this.nodeRenderer.setNode(pcn);
            this.setIcon(this.nodeRenderer);
            StyledLabelBuilder.setStyledText(this, value.toString());
            // Runs after the icon and text are set, so subclasses can adjust them; the default
            // below does nothing.
            this.configureNode(pcn);
         }
      }

      return this;
   }

   protected abstract String getActiveText();

   protected abstract String getInactiveText();

   protected void configureNode(MethodNode node) {
   }

   @Override
   protected int getMatchStart(TreeNode treeNode, String pattern) {
      MethodNode pcn = (MethodNode)treeNode;
      String methodText = pcn.getNodeText();
      // indexOf yields -1 when there is no match, and max turns that into 0.
      int start = Math.max(0, pattern.indexOf(methodText));
      return start;
   }

   static {
      activeIcon = ProfileDataStore.ACTIVE_ICON;
      inactiveIcon = ProfileDataStore.INACTIVE_ICON;
   }
}
