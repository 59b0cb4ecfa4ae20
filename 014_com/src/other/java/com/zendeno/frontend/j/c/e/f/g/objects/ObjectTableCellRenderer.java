/*
 * Table renderer for object models. It builds a styled string from the type or display name, an
 * optional gray overhead part and an optional note in brackets. The string is kept so getPlainText
 * can return it without markup. Values that are not models use the default rendering.
 */
package com.zendeno.frontend.j.c.e.f.g.objects;

import com.welneria.framework.gui.PlainTextSupport;
import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;

import java.awt.Component;

import javax.swing.JTable;

public class ObjectTableCellRenderer extends HighlightTableCellRenderer implements PlainTextSupport.Renderer
{
	private AbstractTreeView owner;
	/**
	 * Styled text of the last rendered model cell. It is null for other cells.
	 */
	private String text;

	public ObjectTableCellRenderer(AbstractTreeView owner)
	{
		this.owner = owner;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Reset on every call, so getPlainText does not return text left over from an earlier
		// model cell.
		text = null;
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	@Override
	protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (value instanceof BaseTreeModel) {
			StringBuilder sb = new StringBuilder();

			BaseTreeModel n = (BaseTreeModel) value;
			if (n.getKind() == HeapObjectType.CLASS) {
				// Class objects show their type name, and instances show their display name.
				sb.append(n.getClassData().getTypeName());
			} else {
				sb.append(n.getDisplayName());
			}

			// Overhead is shown in gray after the name
			if (owner.getSnapshotInfo().isOverheadEnabled() && owner.isSelectable(n)) {
				sb.append(" {")
						.append(owner.getContext().formatOverhead(n))
						.append(":f:(128,128,128)}");
			}

			// A note is escaped before it is appended. For example, a note "x" adds " [x]" after
			// the name.
			String note = owner.getSession().lookupNote(n);
			if (note != null) {
				sb.append(" [").append(StyledLabelUtil.escape(note)).append("]");
			}

			clearStyleRanges();
			text = sb.toString();
			StyledLabelUtil.render(this, text);
		} else {
			// Non-model values leave text null, so getPlainText falls back to getText().
			super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
		}
	}

	@Override
	public String getPlainText()
	{
		// Strips the style markup from the stored text.
		return text != null ? StyledLabelUtil.toPlainText(text) : getText();
	}
}
