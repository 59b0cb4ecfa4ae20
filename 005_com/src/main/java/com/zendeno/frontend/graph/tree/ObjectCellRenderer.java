/*
 * Renders a heap item as one styled tree label: the item's description, an optional grey object
 * id, an optional bracketed user label, and an icon chosen from the item's kind.
 * getTreeCellRendererComponent clears the cached markup before the superclass renders, and
 * customizeStyledLabel rebuilds it. getDisplayName therefore reports the plain text of the cell
 * rendered last, or the label text when no markup was built.
 */
package com.zendeno.frontend.graph.tree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.StyledTreeCellRenderer;
import com.welneria.framework.gui.TreeUtils;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.Sourced;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.biggestobjects.BiggestObjectsRenderer;
import com.zendeno.frontend.heapwalker.tree.InstanceNodeView;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;

public class ObjectCellRenderer extends StyledTreeCellRenderer implements TreeUtils.DisplayNameSource {
   private static final Icon objectIcon = DialogUtil.getIcon("object_16.png");
   private DescriptionContext context;
   private Selectable options;
   /**
    * Markup of the last customized cell; null until customizeStyledLabel runs for the current
    * cell.
    */
   private String styledText;
   /**
    * When true, class items show the class-group icon instead of the class-object icon.
    */
   private boolean alternateIcons = false;

   public ObjectCellRenderer(DescriptionContext context, Selectable options) {
      this.context = context;
      this.options = options;
   }

   public void setAlternateIcons(boolean alternateIcons) {
      this.alternateIcons = alternateIcons;
   }

   @Override
   public String getDisplayName() {
      return this.styledText != null ? StyledLabelUtil.stripStyles(this.styledText) : this.getText();
   }

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      // Reset first so that a render which never reaches customizeStyledLabel cannot report the
      // previous cell's name.
      this.styledText = null;
      return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
   }

   @Override
   protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
      this.clearStyleRanges();
      // The value must be a TreeNodeBase, otherwise this cast throws.
      HeapItem item = ((TreeNodeBase)value).getObject();
      StringBuilder builder = new StringBuilder();
      builder.append("  ");
      builder.append(item.getDescription(true));
      // With description D, id 7 and label L the markup is "  D {7:f:(128,128,128)} [L]", and the
      // id is drawn in grey.
      if (this.options.isSelectable()) {
         builder.append(" {");
         builder.append(this.context.getObjectId(item));
         builder.append(":f:(128,128,128)}");
      }

      String label = this.context.getLabel(item);
      if (label != null) {
         builder.append(" [");
         // Escaped so that characters in the user label are not read as style markup.
         builder.append(StyledLabelUtil.escape(label));
         builder.append("]");
      }

      this.styledText = builder.toString();
      StyledLabelUtil.applyStyledText(this, this.styledText);
      this.setIcon(this.iconFor(item));
   }

   private Icon iconFor(HeapItem item) {
      // Local is tested before static, so an item that is both gets the class loader icon.
      if (item instanceof Sourced) {
         Sourced sourced = (Sourced)item;
         if (sourced.isLocal()) {
            return BiggestObjectsRenderer.classLoaderIcon;
         }

         if (sourced.isStatic()) {
            return InstanceNodeView.classObjectIcon;
         }
      }

      if (item.getType() == HeapObjectType.CLASS) {
         return this.alternateIcons ? BiggestObjectsRenderer.classGroupIcon : InstanceNodeView.classObjectIcon;
      } else {
         return objectIcon;
      }
   }
}
