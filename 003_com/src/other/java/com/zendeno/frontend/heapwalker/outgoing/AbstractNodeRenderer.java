/*
 * Renders the rows of the heap walker's reference trees as multi-column labels. Root nodes and
 * reference cell items go to dedicated renderers. Reference nodes fill a reused per-column text
 * array with the label text, the icon and the detail line, and the LabelColumns base draws that
 * array. Subclasses choose which column holds the text, icon and details, and whether names are
 * compact. Each render clears the cached detail text and stores the returned component, so
 * getPlainText and collectNodeTags always describe the most recently rendered row.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.welneria.framework.gui.LabelColumns;
import com.welneria.framework.gui.OverlayIcon;
import com.welneria.framework.gui.StyledLabelUtil;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.heap.HeapObject;
import com.zendeno.frontend.ui.view.tree.legend.LegendBuilder;
import com.zendeno.frontend.ui.view.tree.legend.LegendEntry;
import com.zendeno.frontend.ui.view.tree.legend.LegendProvider;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.ObjectAnnotator;
import com.zendeno.frontend.heapwalker.references.Icons;
import com.zendeno.frontend.heapwalker.graph.ReferenceCellItem;
import com.zendeno.frontend.heapwalker.menus.ObjectRenderer;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class AbstractNodeRenderer extends LabelColumns.Renderer
                                   implements LabelColumns.TextProvider, LegendProvider
{
   protected final static OverlayIcon defaultIcon = Icons.DEFAULT;
   /**
    * Shown for pinned nodes; leafIcon is shown for highlighted nodes that are not pinned.
    */
   protected final static OverlayIcon cycleIcon = defaultIcon.withOverlay(Icons.PINNED);
   private final static OverlayIcon leafIcon = defaultIcon.withOverlay(Icons.HIGHLIGHTED);

   private ObjectAnnotator annotator;
   private ReferenceListener options;
   private String[] columnTexts;
   private ObjectRenderer objectRenderer;
   private ReferenceItemRenderer referenceRenderer;
   /**
    * The component returned by the last render; collectNodeTags compares it with this renderer to
    * tell own rows from delegated ones.
    */
   private Component lastComponent;
   /**
    * Raw styled detail text of the last reference node rendered by this class; it is null after a
    * delegated row, and getPlainText then falls back to the detail label.
    */
   private String cachedText;

   protected AbstractNodeRenderer(ObjectAnnotator annotator, ReferenceListener options, int columnCount)
   {
      super(columnCount);
      this.annotator = annotator;
      this.options = options;
      columnTexts = new String[columnCount];
      objectRenderer = new ObjectRenderer();
      referenceRenderer = new ReferenceItemRenderer(annotator, options);
      // The icon column shows only an icon, so its text is cleared.
      getLabels()[getIconColumn()].setText("");
      // The standard tree icons are removed because the node icon is drawn in the icon column
      // instead.
      setLeafIcon((Icon)null);
      setOpenIcon((Icon)null);
      setClosedIcon((Icon)null);

      // Whenever this renderer gets a new parent, the nested object renderer is added to that same
      // parent.
      addHierarchyListener(event -> {
         if( (event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0 )
            event.getChangedParent().add(objectRenderer);
      });
   }

   protected Component getLastComponent()
   {
      return lastComponent;
   }

   protected abstract int getTextColumn();
   protected abstract int getIconColumn();
   protected abstract int getDetailColumn();

   protected abstract boolean isCompact();

   public ObjectAnnotator getAnnotator()
   {
      return annotator;
   }

   @Override
   public String getPlainText()
   {
      if( cachedText != null )
      {
         return StyledLabelUtil.toPlainText(cachedText);
      }
      else
      {
         return getTextLabel().getText();
      }
   }

   @Override
   public JLabel getTextLabel()
   {
      return getLabels()[getDetailColumn()];
   }

   protected String[] getColumnTexts()
   {
      return columnTexts;
   }

   @Override
   public final Component getTreeCellRendererComponent(JTree tree, Object value,
                                                       boolean selected, boolean expanded,
                                                       boolean leaf, int row, boolean hasFocus)
   {
      // Cleared before each render so a delegated row never reports the detail text of an earlier
      // row.
      cachedText = null;
      lastComponent = renderComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      return lastComponent;
   }

   protected Component renderComponent(JTree tree, Object value,
                                       boolean selected, boolean expanded,
                                       boolean leaf, int row, boolean hasFocus)
   {
      if( value instanceof RootNode )
      {
         return objectRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      }
      else if( value instanceof ReferenceCellItem )
      {
         return referenceRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      }
      else
      {
         if( value instanceof AbstractReferenceNode )
         {
            updateNode((AbstractReferenceNode)value);
         }

         // The base draws columnTexts rather than the value; a value that is not a reference node
         // leaves the array exactly as the previous row filled it.
         return super.getTreeCellRendererComponent(tree, columnTexts, selected, expanded, leaf, row, hasFocus);
      }
   }

   protected void updateNode(AbstractReferenceNode node)
   {
      updateText(node);
      updateIcon(node);
      updateDetails(node);
   }

   private void updateText(AbstractReferenceNode node)
   {
      // Every AbstractReferenceNode that reaches here must be a TransitiveReferenceNode, otherwise
      // the cast throws ClassCastException.
      TransitiveReferenceNode transitiveNode = (TransitiveReferenceNode)node;
      String text = transitiveNode.getLabel(isCompact(), isSizeShown()).getStyledText();

      // Guarantees a trailing separator, for example "next" becomes "next " while "next " stays
      // unchanged.
      if( !text.endsWith(" ") )
         text += " ";

      columnTexts[getTextColumn()] = text;
   }

   private void updateIcon(AbstractReferenceNode node)
   {
      getLabels()[getIconColumn()].setIcon(chooseIcon(node));
   }

   protected Icon chooseIcon(AbstractReferenceNode node)
   {
      // Pinned takes precedence over highlighted, so a node that is both gets cycleIcon.
      if( node.isPinned() )
         return cycleIcon;
      else if( node.isHighlighted() )
         return leafIcon;
      else
         return defaultIcon;
   }

   private void updateDetails(AbstractReferenceNode node)
   {
      HeapObject object = node.getObject();
      StringBuilder builder = new StringBuilder();
      appendObject(object, builder);
      // The unformatted styled text is kept so getPlainText can strip the markup later; the
      // formatted form goes into the detail column.
      cachedText = builder.toString();
      columnTexts[getDetailColumn()] = StyledLabelUtil.format(cachedText);
   }

   private void appendObject(HeapObject object, StringBuilder builder)
   {
      // A leading space is added only while the icon column is visible.
      if( getLabels()[getIconColumn()].isVisible() )
         builder.append(" ");

      if( object == null )
      {
         builder.append("null");
      }
      else
      {
         appendObjectLine(object, builder);
      }
   }

   protected void appendObjectLine(HeapObject object, StringBuilder builder)
   {
      builder.append(object.getDisplayName(isCompact()));

      appendRetained(object, builder);

      // Annotation text is escaped so it cannot inject label markup; it is omitted when the
      // annotator returns null.
      String annotation = annotator.getAnnotation(object);
      if( annotation != null )
      {
         builder.append(" [");
         builder.append(StyledLabelUtil.escape(annotation));
         builder.append("]");
      }
   }

   protected void appendRetained(HeapObject object, StringBuilder builder)
   {
      if( options.isShowingRetained() )
      {
         builder.append(" {");
         builder.append(annotator.getRetainedText(object));
         // Styled-label markup inside the braces applies to the retained text, giving "
         // {<retained>...}" after the display name.
         builder.append(":f:(128,128,128)");
         builder.append("}");
      }
   }

   private boolean isSizeShown()
   {
      // Reads the global preferences, not the options listener passed to the constructor.
      return ConfigManager.getInstance().getPreferences().getDisplaySettings().isShowSize();
   }

   @Override
   public void addLegend(LegendBuilder legend)
   {
      legend.add(LegendEntry.of(leafIcon, HeapWalkerMessages.getString("legend.reference.cycle"),
                                IncomingCellRenderer.LEGEND_GROUP));
   }

   @Override
   public void collectNodeTags(DefaultMutableTreeNode node, Set<Object> set)
   {
      // For its own rows the tag is the icon-column icon, added only when it is not null; for a
      // delegated JLabel row the label's icon is added even if it is null.
      if( lastComponent == this )
      {
         Icon icon = getLabels()[getIconColumn()].getIcon();
         if( icon != null )
            set.add(icon);
      }
      else if( lastComponent instanceof JLabel )
      {
         set.add(((JLabel)lastComponent).getIcon());
      }
   }
}
