/*
 * Abstract tree cell renderer for reference trees that sends each node to one of three renderers:
 * text leaves go to a cutoff renderer, graph object nodes go to an ObjectCellRenderer, and all
 * other values go to this multi-column label renderer. For a ReferenceNode it first refills
 * labels2, putting the reference text in the text column, the described target in the label column
 * and an icon in the icon column. Subclasses choose those column indexes and decide whether counts
 * are shown. The component returned last is remembered so that getDisplayName and collectNodes
 * describe the most recently rendered row.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.TreeUtils;
import com.zendeno.core.model.HeapItem;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tree.legend.LegendAwareRenderer;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.treelegend.LegendEntry;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.walker.views.graph.canvas.GraphObjectNode;
import com.zendeno.frontend.heapwalker.tree.CutoffTreeCellRenderer;
import com.zendeno.config.ConfigManager;

import java.awt.Component;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class NodeCellRenderer extends TreeUtils.MultiLabelCellRenderer implements TreeUtils.DisplayNameSource, LegendAwareRenderer {
   protected static final Icon outgoingIcon = DialogUtil.getIcon("outgoing_single_16.png");
   protected static final Icon outgoingDominantIcon = DialogUtil.getIcon("outgoing_single_dominant_16.png");
   private static final Icon outgoingEquivalentAncestorIcon = DialogUtil.getIcon("outgoing_single_equivalent_ancestor_16.png");
   private DescriptionContext context;
   private Selectable options;
   /**
    * Per-column strings handed to the superclass as the cell value; only the text and label
    * columns are rewritten for each node.
    */
   private String[] labels2;
   private CutoffTreeCellRenderer childNode;
   private ObjectCellRenderer objectRenderer;
   /**
    * Component returned by the most recent render, which may be this renderer or one of the two
    * delegates.
    */
   private Component currentComponent;
   /**
    * Markup of the last ReferenceNode's label column; null when the last cell went to a delegate
    * or was not a ReferenceNode.
    */
   private String styledText;

   protected NodeCellRenderer(DescriptionContext context, Selectable options, int columnCount) {
      super(columnCount);
      this.context = context;
      this.options = options;
      this.labels2 = new String[columnCount];
      this.childNode = new CutoffTreeCellRenderer();
      this.objectRenderer = new ObjectCellRenderer(context, options);
      // The icon column carries only an icon, and the default leaf and folder icons are cleared so
      // that they do not compete with it.
      this.getLabels()[this.getIconColumn()].setText("");
      this.setLeafNodeIcon((Icon)null);
      this.setExpandedNodeIcon((Icon)null);
      this.setCollapsedNodeIcon((Icon)null);
      this.addHierarchyListener((event) -> {
         // parent changed: the cutoff renderer has to live in the same container
         if ((event.getChangeFlags() & 1L) != 0L) {
            event.getChangedParent().add(this.childNode);
         }

      });
   }

   protected Component getCurrentComponent() {
      return this.currentComponent;
   }

   protected abstract int getTextColumn();

   protected abstract int getIconColumn();

   protected abstract int getLabelColumn();

   protected abstract boolean isShowingCounts();

   public DescriptionContext getContext() {
      return this.context;
   }

   @Override
   public String getDisplayName() {
      return this.styledText != null ? StyledLabelUtil.stripStyles(this.styledText) : this.getTextLabel().getText();
   }

   @Override
   public JLabel getTextLabel() {
      return this.getLabels()[this.getLabelColumn()];
   }

   protected String[] getLabels2() {
      return this.labels2;
   }

   @Override
   public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      // Cleared before each render so that getDisplayName falls back to the text label when the
      // cell is not a ReferenceNode.
      this.styledText = null;
      return this.currentComponent = this.renderComponent(tree, value, selected, expanded, leaf, row, hasFocus);
   }

   protected Component renderComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      if (value instanceof TextLeafNode) {
         // Text leaves and graph object nodes are checked first, so only other values reach the
         // multi-label path.
         return this.childNode.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      } else if (value instanceof GraphObjectNode) {
         return this.objectRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      } else {
         if (value instanceof ReferenceNode) {
            this.updateNode((ReferenceNode)value);
         }

         // The superclass receives labels2 instead of the node, so the columns it shows are
         // whatever updateNode last wrote.
         return super.getTreeCellRendererComponent(tree, this.labels2, selected, expanded, leaf, row, hasFocus);
      }
   }

   protected void updateNode(ReferenceNode node) {
      // The order is text, then icon, then styled text; the styled step reads the icon label's
      // visibility, not the icon that was just set.
      this.updateText(node);
      this.updateIcon(node);
      this.updateStyledText(node);
   }

   private void updateText(ReferenceNode node) {
      // The node must be an OutgoingReferenceNode, as the cast requires. A trailing space is kept
      // or added: "next" becomes "next " while "next " stays as it is.
      String text = ((OutgoingReferenceNode)node).buildLabel(this.isShowingCounts(), this.isRetainedSizeShown()).getStyledText();
      this.labels2[this.getTextColumn()] = text.endsWith(" ") ? text : text + " ";
   }

   private void updateIcon(ReferenceNode node) {
      this.getLabels()[this.getIconColumn()].setIcon(this.getNodeIcon(node));
   }

   protected Icon getNodeIcon(ReferenceNode node) {
      // Highlighting takes precedence over marking, so a node that is both highlighted and marked
      // gets the dominant icon.
      if (node.isHighlighted()) {
         return outgoingDominantIcon;
      } else {
         return node.isMarked() ? outgoingEquivalentAncestorIcon : outgoingIcon;
      }
   }

   private void updateStyledText(ReferenceNode node) {
      HeapItem item = node.getObject();
      StringBuilder builder = new StringBuilder();
      this.appendValue(item, builder);
      this.styledText = builder.toString();
      this.labels2[this.getLabelColumn()] = StyledLabelUtil.toLabelText(this.styledText);
   }

   private void appendValue(HeapItem item, StringBuilder builder) {
      // A leading space separates the text from a visible icon, and a null target prints "null".
      if (this.getLabels()[this.getIconColumn()].isVisible()) {
         builder.append(" ");
      }

      if (item == null) {
         builder.append("null");
      } else {
         this.appendLabel(item, builder);
      }
   }

   protected void appendLabel(HeapItem item, StringBuilder builder) {
      // Appends the description, then the subclass details, then the user label in brackets,
      // escaped so that it cannot inject style markup.
      builder.append(item.getDescription(this.isShowingCounts()));
      this.appendDetails(item, builder);
      String label = this.context.getLabel(item);
      if (label != null) {
         builder.append(" [");
         builder.append(StyledLabelUtil.escape(label));
         builder.append("]");
      }

   }

   protected void appendDetails(HeapItem item, StringBuilder builder) {
      if (this.options.isSelectable()) {
         builder.append(" {");
         builder.append(this.context.getObjectId(item));
         builder.append(":f:(128,128,128)}");
      }

   }

   private boolean isRetainedSizeShown() {
      // Read from the global configuration on every node update, so a change to this setting
      // applies to the next cell that is rendered.
      return ConfigManager.getInstance().getProbeConfig().getClassesViewSettings().isShowRetainedSize();
   }

   @Override
   public void addLegendEntries(LegendSection legend) {
      // Only the reference-cycle icon is listed; the two other reference icons are not added here.
      legend.addEntry(LegendEntry.ofIcon(outgoingEquivalentAncestorIcon, HeapWalkerMessages.getString("legend.reference.cycle"), LegendCategory.REFERENCES));
   }

   @Override
   public void collectNodes(DefaultMutableTreeNode node, Set<Object> set) {
      // When the multi-label path rendered last, the icon-column icon is collected if it is set.
      // When a delegate rendered last, its label icon is added even if it is null.
      if (this.currentComponent == this) {
         Icon icon = this.getLabels()[this.getIconColumn()].getIcon();
         if (icon != null) {
            set.add(icon);
         }
      } else if (this.currentComponent instanceof JLabel) {
         set.add(((JLabel)this.currentComponent).getIcon());
      }

   }
}
