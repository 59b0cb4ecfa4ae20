/*
 * List editor for a probe's method groups, with adding, renaming and deleting driven by dialogs.
 * onActivate adds a named group after rejecting blank and duplicate names, and onReset renames the
 * single selected group; both mark the probe editor dirty through onReload. onDelete and
 * updateState keep at least one group in the list.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.OptionDialogs;
import com.welneria.framework.gui.list.selection.JListView;
import com.welneria.framework.gui.quicksearch.HighlightRenderer;
import com.welneria.framework.gui.quicksearch.SearchListCellRenderer;
import com.zendeno.probe.MethodGroup;
import com.zendeno.frontend.FrontendUtil;

import java.util.List;

public class MethodGroupListEditor extends JListView {
	private MethodGroupsPage page;

	public MethodGroupListEditor(MethodGroupsPage page) {
		super(page);
		this.page = page;
	}

	@Override
	protected HighlightRenderer createRenderer() {
		return new SearchListCellRenderer();
	}

	@Override
	protected String getEditButtonLabel() {
		return "Rename";
	}

	@Override
	protected boolean hasEditSection() {
		return true;
	}

	@Override
	public void onActivate() {
		MethodGroup newGroup = new MethodGroup();
		String answer = (String) OptionDialogs.showInputDialog(this,
				"Please enter a name for the method group:                                           ",
				"Add Method Group", -1, IconLoader.editIcon32, null, "");
		// A null answer returns without adding a group or marking the editor dirty.
		if (answer == null) {
			return;
		}
		// Names are trimmed before checking and storing, so " a " and "a" count as the same name.
		answer = answer.trim();
		if (answer.isEmpty()) {
			FrontendUtil.showMessage(this, "The name of a method group cannot be empty", 2);
			return;
		}
		// The comparison is exact and case-sensitive, so "Read" and "read" can both exist.
		if (hasGroupNamed(answer)) {
			FrontendUtil.showMessage(this, "A method group with this name already exists", 2);
			return;
		}
		newGroup.setName(answer);
		addItem(newGroup);
		selectItem(newGroup);
		onReload();
	}

	private boolean hasGroupNamed(String name) {
		// Linear scan over the current items, cast on the assumption that the list holds only
		// MethodGroup objects.
		for (MethodGroup g : (List<MethodGroup>) getItemsView()) {
			if (g.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onReset() {
		MethodGroup selected = (MethodGroup) getSingleSelectedItem();
		if (selected == null) {
			return;
		}
		String answer = (String) OptionDialogs.showInputDialog(
				this,
				"Please enter a name for the selected method group:                                           ",
				"Rename Method Group", -1, IconLoader.editIcon32, null, selected
						.getName());
		// The answer is applied as entered and the row at the group's index is reported changed; a
		// null answer leaves the name as it was.
		if (answer != null) {
			selected.setName(answer);
			notifyItemChanged(getItemsView().indexOf(selected));
		}
		// Reached after a cancelled rename too, so the editor is marked dirty in that case as
		// well.
		onReload();
	}

	@Override
	public String getItemLabel(boolean plural) {
		return plural ? "method groups" : "method group";
	}

	@Override
	public void onReload() {
		page.getProbeEditor().setDirty(true);
	}

	@Override
	protected void onDelete() {
		// Refuses when every item is selected, e.g. 3 groups with all 3 selected, so deleting can
		// never empty the list.
		if (getItemCount() == getSelectedIndices().length) {
			FrontendUtil.showMessage(this, "There must be at least one method group.", 2);
			return;
		}
		super.onDelete();
	}

	@Override
	protected void updateState() {
		super.updateState();
		// True when more than one group exists, whatever is selected; with exactly one group the
		// delete section is disabled.
		boolean groupSelected = getItemCount() > 1;
		getDeleteSection().setEnabled(groupSelected);
	}
}
