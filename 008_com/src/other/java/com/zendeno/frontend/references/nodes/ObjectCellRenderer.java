/*
 * Tree cell renderer for nodes that hold one heap object. Each cell shows the object's reference
 * label, then optionally its address in grey when the settings ask for it, then its heap-walker
 * label in brackets if one exists, always with the object icon.
 */
package com.zendeno.frontend.references.nodes;

import com.jidesoft.swing.StyledLabelBuilder;
import com.jidesoft.tree.StyledTreeCellRenderer;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.heap.walker.HeapWalkerView;
import com.welneria.framework.text.TextUtils;

import javax.swing.Icon;
import javax.swing.JTree;

public class ObjectCellRenderer extends StyledTreeCellRenderer
{
  public ObjectCellRenderer(HeapWalkerView heapWalker, ReferenceMenuOwner settings)
  {
    this.heapWalker = heapWalker;
    this.settings = settings;
  }

  protected void customizeStyledLabel(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                      boolean hasFocus)
  {
    // Style ranges from the previous cell would otherwise carry over, because one renderer
    // instance paints every row.
    clearStyleRanges();

    // Every value must be a ReferenceNode2 whose heap object is non-null, or the cast or the
    // getReferenceLabel call fails.
    ReferenceNode2 objectNode = (ReferenceNode2) value;
    HeapItemDump object = objectNode.getHeapObject();
    StringBuilder txt = new StringBuilder();
    // The two leading spaces indent the text away from the icon.
    txt.append("  ");
    txt.append(object.getReferenceLabel(true));
    // The address is wrapped in styled markup so it paints grey. For example, the output becomes
    // "label {addr:f:(128,128,128)}".
    if (settings.showAddress())
    {
      txt.append(" {");
      txt.append(heapWalker.getObjectAddress(object));
      txt.append(":f:(128,128,128)}");
    }
    
    String objectLabel = heapWalker.getObjectLabel(object);
    if (objectLabel != null)
    {
      txt.append(" [");
      // The label is escaped so that braces or other markup characters in it show as literal text
      // and are not read as styles.
      txt.append(TextUtils.escape(objectLabel));
      txt.append("]");
    }
    
    StyledLabelBuilder.setStyledText(this, txt.toString());
    setIcon(objectIcon);
  }
  
  private static final Icon objectIcon = GuiHelper.loadIcon("object_16.png");

  private HeapWalkerView heapWalker;
  private ReferenceMenuOwner settings;
}
