/*
 * Base for table selectors whose entries carry scripts. One editor panel, made once in the
 * constructor, is the detail editor for every entry. Adds go through handleRowSelected, which
 * refreshes that editor after a successful add. The table renderer dims the icon of any entry
 * whose script is disabled.
 */
package com.zendeno.frontend.methodselection;

import com.welneria.framework.gui.ImageIcons;
import com.welneria.framework.gui.masterdetail.panels.ContentElement;
import com.zendeno.backend.entries.Config;
import com.zendeno.backend.entries.ScriptEntry;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.table.TableCellRenderer;

public abstract class TableMethodSelector<E extends ScriptEntry> extends MethodActionBase {

	private EditableMethodPanel<E> editorPanel;

	public TableMethodSelector(SessionConfigHolder sessionHolder, Component owner) {
		// Always a table, never draggable, with no entry listener.
		super(sessionHolder, owner, true, false, null);
		// Called from the constructor, so a subclass override runs before that subclass's own
		// field initialisers.
		this.editorPanel = createEditorPanel();
	}

	/**
	 * Return the panel that edits the selected entry.
	 * 
	 * @return the panel that edits the selected entry.
	 */
	protected abstract EditableMethodPanel<E> createEditorPanel();

	protected ContentElement<E> getEntryEditor(E entry) {
		// The entry argument is ignored; the one shared panel is returned for every entry.
		return editorPanel;
	}

	public boolean handleRowSelected(E entry) {

		// Goes to the superclass addEntry, because this class's override routes back here.
		boolean handled = super.addEntry(entry);

		// The editor is refreshed only after a successful add; the detail component must be an
		// EditableMethodPanel or the cast fails.
		if (handled) {
			((EditableMethodPanel<?>) getSplitPane().getDetailComponent()).refreshEditor();
		}

		return handled;
	}

	@Override
	protected TableCellRenderer createRenderer() {
		return new TableEntryRenderer();
	}

	@Override
	protected boolean isFlagged() {
		return true;
	}

	private static class TableEntryRenderer extends MethodActionBase.EntryRenderer {

		@Override
		protected Icon getEntryIcon(Config entry) {
			Icon result = super.getEntryIcon(entry);
			// A null entry keeps the base icon; otherwise a disabled script swaps in the disabled
			// variant of that icon.
			if (entry != null) {
				ScriptEntry cast = (ScriptEntry) entry;
				if (!cast.getScript().isEnabled()) {
					result = ImageIcons.getDisabledIcon(result, this);
				}
			}

			return result;
		}

		@Override
		protected boolean showsDetails() {
			return false;
		}
	}

	@Override
	public boolean addEntry(Config entry) {
		// The cast to E is checked only against ScriptEntry, the erasure of E.
		return handleRowSelected((E) entry);
	}

	@Override
	protected ContentElement createEditor(Object entry) {
		return getEntryEditor((E) entry);
	}
}
