/*
 * Pairs a CategoryPropertyTable with an HTML description area. The constructor can lock the
 * split-pane divider when isDividerFixed returns true. The description area opens activated
 * hyperlinks and is limited to three lines. Once it is placed in a viewport, its scroll pane
 * becomes transparent. Every description is forced into HTML before it is shown.
 */
package com.welneria.framework.gui.property;

import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.api.Util;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.swing.JideSplitPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.HierarchyEvent;

import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.HyperlinkEvent;

public class DescriptionPropertyPane extends PropertyPane {

	private HtmlTextPane descriptionArea;

	public DescriptionPropertyPane(CategoryPropertyTable table) {
		super(table, 0);
		// isDividerFixed is called from the constructor, so an override runs before the subclass's
		// own fields are initialized.
		if (isDividerFixed()) {
			//Should be JideSplitPane
			JideSplitPane splitPane = (JideSplitPane)_descriptionPanel.getParent();
			//We don't want the user to move it.
			splitPane.setDragResizable(false);
			// The divider gets the default cursor so that it no longer shows a resize cursor.
			splitPane.getDividerAt(0).setCursor(Cursor.getDefaultCursor());
		}
	}

	protected boolean isDividerFixed() {
		return false;
	}

    /**
     * Returns false when the active editor refuses to stop, for example on an invalid value.
     * Returns true when no edit is in progress.
     */
    public boolean commitPendingEdit() {
        CellEditor cellEditor = getPropertyTable().getCellEditor();
        if (cellEditor != null) {
            return cellEditor.stopCellEditing();
        }
        return true;
    }

	@Override
	protected Component createPropertyTablePanel(PropertyTable table) {
		JScrollPane scrollPane = (JScrollPane)super.createPropertyTablePanel(table);
		SwingLafUtils.whiteScrollViewport(scrollPane);
		return scrollPane;
	}

	protected JComponent createDescriptionArea() {
		descriptionArea = new HtmlTextPane();
		descriptionArea.addHyperlinkListener(e-> {
			if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
				Util.showUrl(e.getURL());
			}
		});
		descriptionArea.setMaxLines(3);
		//Make the scroll pane around the description area transparent.
		descriptionArea.addHierarchyListener( (HierarchyEvent e)-> {
			// Only parent changes matter, and only when the new parent is a viewport that shows
			// this area.
			if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
				Component parent = e.getChangedParent();
				if (parent instanceof JViewport && ((JViewport)parent).getView() == descriptionArea) {
					JScrollPane scrollPane = (JScrollPane)parent.getParent();
					scrollPane.setOpaque(false);
					((JViewport)parent).setOpaque(false);
					// In categorized mode with the Windows XP theme, the scroll pane takes the
					// dark background unless that background is black.
					if (((CategoryPropertyTable)getPropertyTable()).isCategorized() && SwingLafUtils.hasWindowsXpTheme()) {
						Color bg = SwingLafUtils.getDarkBackground();
						if (!bg.equals(Color.BLACK)) {
							scrollPane.setBackground(bg);
						}
					}
				}
			}

		});
		return descriptionArea;
	}

	@Override
	protected void updateDescription(String title, String description) {
		// Prefixing the tag makes the pane treat plain text as HTML; for example, "Size in bytes"
		// becomes "<html>Size in bytes".
		if (!description.startsWith("<html>")) {
			description = "<html>" + description;
		}
	    super.updateDescription(title, description);
	}

}
