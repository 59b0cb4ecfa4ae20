/*
 * Renders table cells holding heap items as styled text. The label is the class display name for
 * concrete classes and the class name otherwise. It may be followed by a grey object ID and a
 * bracketed comment from the view's settings. Any other value falls back to the base renderer.
 */
package com.zendeno.frontend.objecttree.view;

import com.sylanex.gui.widgets.StyledTextUtil;
import com.sylanex.gui.widgets.table.StyledTableRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.data.TypeTag;
import com.zendeno.core.model.HeapItemDump;

import javax.swing.JTable;

public class ObjectTableCellRenderer extends StyledTableRenderer
{
	private AbstractObjectTreeView owner;

	public ObjectTableCellRenderer(AbstractObjectTreeView owner)
	{
		this.owner = owner;
	}

	@Override
	protected void customizeStyledLabel(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column)
	{
		if (value instanceof HeapItemDump)
		{
			StringBuilder sb = new StringBuilder();
			HeapItemDump item = (HeapItemDump) value;
			if (item.getType() == TypeTag.CONCRETE_CLASS)
				sb.append(item.getClassDesc().getDisplayName());
			else
				sb.append(item.getClassName());
			if(owner.getSnapshot().isShowObjectIds()) {
				sb.append(" {");
				sb.append(owner.getOwner().describeObject(item));
				// The {text:f:(128,128,128)} markup gives the ID a grey foreground of RGB
				// 128,128,128.
				sb.append(":f:(128,128,128)}");
			}
			String comment = owner.getSettings().getComment(item);
			if (comment != null)
			{
				sb.append(" [");
				// Escaping keeps braces or other markup characters in a user comment from being
				// read as styles.
				sb.append(StyledTextUtil.escape(comment));
				sb.append("]");
			}
			// Style ranges from the previously rendered cell are cleared before the new text is
			// applied.
			clearStyleRanges();
			StyledLabelBuilder.setStyledText(this, sb.toString());
		}
		else
			super.customizeStyledLabel(table, value, selected, hasFocus, row, column);
	}
}
