/*
 * Draws history tree rows. Signature nodes get bold text when they match the dialog's
 * selectedScript and an open-folder icon when they are empty, while entry rows get the script
 * icon.
 */
package com.zendeno.frontend.scripthistory.ui;

import com.welneria.editor.AbstractScriptDialog;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.tree2.ItemNode;
import com.welneria.framework.gui.tree2.IconCellRenderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;

class HistoryCellRenderer extends IconCellRenderer
{
	private Font boldFont;
	private Font plainFont;
	final HistoryDialog dialog;
	
	HistoryCellRenderer(HistoryDialog dialog) {
		super(dialog);
		this.dialog = dialog;
	}
	
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

		// The fonts are derived once from the first rendered font, and the setFont(plainFont) call
		// on every pass resets the reused component.
		if(plainFont == null) {
			plainFont = getFont();
			boldFont = plainFont.deriveFont(Font.BOLD);
		}
		setFont(plainFont);
		// Signature nodes are ItemNodes that are not HistoryNodes.
		if (value instanceof ItemNode && !(value instanceof HistoryNode)) {
			if (dialog.selectedScript != null && dialog.selectedScript.getSignature().equals(value.toString())) {
				setFont(boldFont);
			}
			if (leaf) {
				setIcon(IconLoader.folderOpenIcon16);
			}
		} else if (leaf) {
			setLeafIcon(AbstractScriptDialog.SMALL_ICON);
		}
		return this;
	}
}
