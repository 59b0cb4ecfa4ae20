package com.zendeno.frontend.methodselection;

import java.awt.Component;

import com.welneria.framework.gui.masterdetail.panels.ContentElement;
import com.zendeno.backend.entries.Config;

/**
 * Method selector whose entries report a flag that the caller sets, with no detail editor.
 */
public class ToggleMethodSelector extends MethodActionBase {

	private boolean flag;

	public ToggleMethodSelector(SessionConfigHolder sessionHolder, Component owner, boolean defaultVisible, boolean showEntries,
			MethodActionBase.EntryListener listener) {
		super(sessionHolder, owner, defaultVisible, showEntries, listener);
	}

	/**
	 * Set the flag returned by {@link #isFlagged()}.
	 * 
	 * @param flag the flag for installed entries.
	 */
	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	@Override
	protected boolean isFlagged() {
		return flag;
	}

	/**
	 * Returns no editor for the entry.
	 * 
	 * @param entry the entry for which to create an editor panel.
	 * @return the entry editor.
	 */
	protected ContentElement<Config> createEntryComponent(Config entry) {
		return null;
	}

	@Override
	protected Config createEntry() {
		return new Config();
	}

	@Override
	protected ContentElement createEditor(Object entry) {
		return createEntryComponent((Config) entry);
	}
}
