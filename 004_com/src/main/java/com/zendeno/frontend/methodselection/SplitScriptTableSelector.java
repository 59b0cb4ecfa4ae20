/*
 * Table selector for split-script entries. It creates empty SplitScriptEntry objects and uses a
 * SplitScriptEditor as its detail panel, taking read-only state from the SplitScriptsPanel it was
 * built with.
 */
package com.zendeno.frontend.methodselection;

import com.zendeno.backend.entries.Config;
import com.zendeno.backend.entries.SplitScriptEntry;
import com.zendeno.frontend.settings.panels.SplitScriptsPanel;

public class SplitScriptTableSelector extends TableMethodSelector {

	public SplitScriptTableSelector(SplitScriptsPanel owner) {
		// The panel acts as both session holder and owner component, and getScriptsOwner and
		// isReadOnly cast it back.
		super(owner, owner);
	}

	@Override
	protected EditableMethodPanel<SplitScriptEntry> createEditorPanel() {
		return new SplitScriptEditor(this);
	}

	protected SplitScriptEntry createScriptEntry() {
		return new SplitScriptEntry();
	}

	public SplitScriptsPanel getScriptsOwner() {
		return (SplitScriptsPanel) getOwnerComponent();
	}

	@Override
	public boolean isReadOnly() {
		return ((SplitScriptsPanel) getHolder()).isReadOnly();
	}

	@Override
	protected Config createEntry() {
		return createScriptEntry();
	}
}
