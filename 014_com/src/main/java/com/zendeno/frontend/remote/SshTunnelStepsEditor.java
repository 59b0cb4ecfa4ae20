/*
 * List editor for the hops of a multi-hop tunnel, holding SshHostEntry items whose order cannot be
 * changed. Rows are drawn by SshStepRenderer. Every item is edited in one shared SshHostPage,
 * because getItemPanel returns the same instance for each entry. Changes mark the wizard dirty
 * through the owning SshTunnelConfigPanel, and an invalid entry brings that page back into view.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.listedit.ValidatingList;
import com.welneria.framework.gui.listedit.ValueCellPanel;
import com.zendeno.ssh.SshHostEntry;

import javax.swing.table.TableCellRenderer;

/**
 * Editable list of the SSH tunnel steps.
 */
public class SshTunnelStepsEditor extends ValidatingList<SshHostEntry> {
	//-----------------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Class data
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Instance data
	//-----------------------------------------------------------------------------------------------------------------

	private SshTunnelConfigPanel owner;
	/**
	 * One edit panel shared by all items, created in createComponents.
	 */
	private SshHostPage hostPage;

	//-----------------------------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------------------------

	public SshTunnelStepsEditor(SshTunnelConfigPanel owner) {
		super(owner);
		this.owner = owner;

		initializeList();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Inner classes
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	protected void createComponents() {
		super.createComponents();
		// The host page receives this editor as its edit list.
		hostPage = new SshHostPage(this);
	}

	@Override
	protected void onInvalidEntry() {
		// After the base handling, the steps page is shown, so an invalid entry found from another
		// page is visible.
		super.onInvalidEntry();
		owner.showSteps();    // Jump to ourselves
	}

	@Override
	public void modified() {
		// Replaces the base behaviour without calling super. It only sets the wizard's dirty flag,
		// which later makes cancel ask for confirmation.
		owner.getConnectionPanel().setDirty(true);
	}

	@Override
	protected boolean isReorderable() {
		// Users cannot reorder steps, so items stay in the order they were appended.
		return false;
	}

	@Override
	protected TableCellRenderer createRenderer() {
		return new SshStepRenderer();
	}

	@Override
	protected ValueCellPanel<SshHostEntry> getItemPanel(SshHostEntry item) {
		// The item argument is ignored; the shared host page is loaded with whichever entry is
		// current.
		return hostPage;
	}

	@Override
	public String getItemLabel(boolean first) {
		// Returns the plural form when first is true and the singular otherwise.
		return first ? "SSH tunnel steps" : "SSH tunnel step";
	}

	@Override
	protected void addItem() {
		SshHostEntry entry = new SshHostEntry();
		// detectDefaultKey runs on the new entry before it is appended and shown.
		entry.detectDefaultKey();
		appendItem(entry);
		// The new entry is selected so the host page shows it, then modified marks the wizard
		// dirty.
		selectItem(entry);
		modified();
	}

	//-----------------------------------------------------------------------------------------------------------------
	// SwingUtilities wrappers
	//-----------------------------------------------------------------------------------------------------------------

}
