/*
 * Read-only table that shows the chooser page's wizard entries with their icons. Each entry is
 * edited by a GenericServerPage, and runWizard runs the selected editor's console flow.
 */
package com.zendeno.frontend.integration.wizard;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.welneria.framework.gui.tables.EditorPanel;
import com.welneria.framework.gui.tables.ReadOnlyListPanel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class WizardTablePanel extends ReadOnlyListPanel {
	public WizardTablePanel(WizardChooserPage page) {
		super(page);
		// Reads page.wizards, so the page must have built its list before this constructor runs.
		setItems(page.wizards);
	}

	@Override
	protected TableCellRenderer createCellRenderer() {
		return new WizardTableRenderer();
	}

	/**
	 * Ignores the entry, so every row gets the same kind of editor page.
	 */
	protected EditorPanel<WizardEntry> createPage(WizardEntry entry) {
		return new GenericServerPage(this);
	}

	public void runWizard(Console console) throws UserCanceledException {
		clearSelection();
		// Does nothing when there is no selected editor or when it is not a GenericServerPage.
		EditorPanel selectedEditor = getTable().getSelectedEditor();
		if (selectedEditor instanceof GenericServerPage) {
			((GenericServerPage) selectedEditor).runWizard(console);
		}
	}

	private static class WizardTableRenderer extends StyledTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		                                               int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// The superclass sets the text and selection colors; an icon is added only for a
			// non-null entry.
			WizardEntry wizardEntry = (WizardEntry) value;
			if (wizardEntry != null) {
				setIcon(wizardEntry.getIcon());
			}
			return this;
		}
	}

	@Override
	protected EditorPanel createEditor(Object o) {
		return createPage((WizardEntry) o);
	}
}
