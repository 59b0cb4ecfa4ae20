/*
 * List view of the stored sessions inside an OpenSessionPanel, with added copy and start actions,
 * editing through the parent panel and a renderer that shows session-type icons. Deletions and
 * copies are written to ConfigStore at once. Reordering only sets a flag, which saveIfChanged
 * checks when the dialog is hidden. Selection changes reach the parent through updateState, which
 * drives the dialog's Open button, and activating a row fires the parent's action.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.filedialog.NameUtils;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.list.selection.JListView;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.startcenter.actions.CopyAction;
import com.zendeno.frontend.startcenter.actions.StartAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import java.awt.Component;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JList;

public class SessionListPanel extends JListView {
	private static final Dimension PREFERRED_SIZE = new Dimension(300, 210);

	private CopyAction editActions;
	private StartAction secondaryActions;
	/**
	 * Set only by the sort up and sort down handlers and cleared by setItems, so it marks unsaved
	 * reordering rather than a new selection.
	 */
	private boolean selectionChanged = false;

	public SessionListPanel(OpenSessionPanel p) {
		super(p);
		setPreferredSize(PREFERRED_SIZE);
	}

	@Override
	public void setItems(List data) {
		super.setItems(data);
		selectionChanged = false;
	}

	public void saveIfChanged() {
		if (selectionChanged) {
			saveSessionList();
		}
	}

	public Session getSelectedSession() {
		int[] selectionRows = getSelectedIndices();
		// Exactly one selected row yields that session; no selection or several selected rows give
		// null.
		if (selectionRows.length == 1) {
			return (Session) getItemsView().get(selectionRows[0]);
		} else {
			return null;
		}
	}

	@Override
	protected void updateState() {
		super.updateState();
		boolean hasSelection = getSelectedIndices().length == 1;
		editActions.setEnabled(hasSelection);
		secondaryActions.setEnabled(hasSelection);
		// false means the parent fires the open-enabled property only when the computed value
		// differs from the last one it sent.
		getParentEditor().updateOpenEnabled(false);
	}

	@Override
	public String getItemLabel(boolean multiple) {
		return multiple ? "sessions" : "session";
	}

	@Override
	protected void initActions() {
		super.initActions();
		editActions = new CopyAction(this);
		secondaryActions = new StartAction(this);
	}

	@Override
	protected void registerActions() {
		super.registerActions();
		KeyBindings2.bindAccelerator(1, this, editActions);
	}

	@Override
	protected void populateToolbar(ButtonBarBuilder builder) {
		super.populateToolbar(builder);
		builder.addAction(editActions, ButtonBarBuilder.PRIORITY_HIGH);
	}

	@Override
	protected void buildMenuItems(MenuBuilder builder) {
		builder.addAction(getEditSection(), MenuBuilder.PRIORITY_NORMAL);
		builder.addAction(editActions, MenuBuilder.PRIORITY_NORMAL);
		builder.addAction(getDeleteSection(), MenuBuilder.PRIORITY_NORMAL);
		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		builder.addAction(getSortSection(), MenuBuilder.PRIORITY_NORMAL);
		builder.addAction(getReorderSection(), MenuBuilder.PRIORITY_NORMAL);
		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
		builder.addAction(secondaryActions, MenuBuilder.PRIORITY_NORMAL);
	}

	@Override
	protected HighlightRenderer createRenderer() {
		// Sessions by name with their type icon; a null entry shows "session deleted".
		return new SearchListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The cell is opaque only when selected, so unselected rows show the list
				// background.
				setOpaque(isSelected);
				Session session = (Session) value;
				super.getListCellRendererComponent(list, session == null ? "session deleted" : session.getName(), index,
						isSelected, cellHasFocus);
				// The icon is loaded from the connection type on every render, and nothing is set
				// here when that type has no icon name.
				if (session != null && session.getConnectionType().getIcon() != null) {
					setIcon(FrontendUtil.loadImage(session.getConnectionType().getIcon()));
				}
				return this;
			}
		};
	}

	@Override
	protected boolean hasAddSection() {
		return false;
	}

	@Override
	protected boolean hasEditSection() {
		return true;
	}

	@Override
	protected void removeSelectedItems() {
		// Deletions are written to the configuration immediately.
		super.removeSelectedItems();
		saveSessionList();
	}

	@Override
	protected void onReset() {
		int selectionRow[] = getSelectedIndices();
		// Editing needs exactly one selected session; otherwise nothing happens.
		if (selectionRow.length != 1) {
			return;
		} else {
			Session session = (Session) getItemsView().get(selectionRow[0]);
			selectItem(session);
			getParentEditor().editSession(session);
			// Scrolls back to the row that was edited.
			scrollToIndex(selectionRow[0]);
			return;
		}
	}

	@Override
	protected void onSortUp() {
		selectionChanged = true;
		super.onSortUp();
	}

	@Override
	protected void onSortDown() {
		selectionChanged = true;
		super.onSortDown();
	}

	@Override
	protected void activateSelection() {
		// Activating a row with exactly one session selected fires the parent's action, which
		// makes the open dialog close.
		if (getSelectedIndices().length == 1) {
			editSelected();
		}
	}

	public void editSelected() {
		getParentEditor().fireAction();
	}

	public void copySelectedSession() {
		int[] selectionRow = getSelectedIndices();
		if (selectionRow.length != 1) {
			return;
		}
		Session sessionToBeCopied = (Session) getItemsView().get(selectionRow[0]);
		Session newSession = new Session();
		newSession.resetIdFromDefault();
		// the copy keeps its own freshly generated id
		String oldThumbnailId = newSession.getId();
		newSession.loadFromXml(sessionToBeCopied.toXmlString());
		newSession.setId(oldThumbnailId);
		// The new name is "Copy of " plus the original name, made unique against the names in the
		// current items view, so an existing "Copy of Demo" is not reused.
		NameUtils.makeUniqueName("Copy of " + newSession.getName(), newSession, getItemsView());
		addItem(newSession);
		selectItem(newSession);
		// The copy is added, selected and saved in one step.
		saveSessionList();
		return;
	}

	private void saveSessionList() {
		ConfigStore configStore = ConfigStore.getInstance();
		// The whole current list, in list order, replaces the stored sessions.
		configStore.setSessions(getItems());
		configStore.saveDefault();
	}

	private OpenSessionPanel getParentEditor() {
		// The cast holds while the view's target is the OpenSessionPanel passed to the
		// constructor.
		return (OpenSessionPanel) getTarget();
	}
}
