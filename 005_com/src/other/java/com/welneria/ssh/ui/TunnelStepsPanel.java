package com.welneria.ssh.ui;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.tables.EditorPanel;
import com.welneria.framework.gui.tables.PropertyEditor;
import com.welneria.framework.gui.tables.ValidatingListPanel;
import com.welneria.framework.listener.XmlSettings;
import com.welneria.ssh.config.SshHostEntry;

import javax.swing.table.TableCellRenderer;

/** List panel for editing SSH host configs. */
public class TunnelStepsPanel extends ValidatingListPanel {

	/** Creates the list panel for SSH host configs.
	 * @param owner parent of the list */
	public TunnelStepsPanel(TunnelConfigPanel owner) {
		super(owner);
		this.owner5 = owner;
		// Auto-initialize is off, so initialization is called explicitly here after the owner is
		// stored.
		initialize();
	}

	/** Creates the list panel and edit panel. */
	@Override
	protected void createListPanel() {
		super.createListPanel();
		// A single editor page is shared by every entry in the list.
		hostsPanel = new SshConnectionPage(this);
	}

	/** Shows the configuration panel if it is not displayed.
	 * @see com.welneria.framework.gui.tables.ValidatingListPanel#onValidationStart() */
	@Override
	protected void onValidationStart() {
		super.onValidationStart();
		// Switches to the tunnel tab so that validation errors are visible.
		owner5.showTunnelConfigTab();
	}

	/** Reports a modification. */
	@Override
	public void modified() {
		owner5.getWizard().setModifiedFlag(true);
	}

	/** Indicates if the panel initializes as soon as it is added to the display.
	 * @return {@code true} to initialize after displaying the panel; {@code false} to explicitly call
	 *         {@link #initialize()} */
	@Override
	protected boolean isAutoInitialize() {
		return false;
	}

	/** Creates the table cell renderer. */
	@Override
	protected TableCellRenderer createCellRenderer() {
		return new SshHopRenderer();
	}

	/** Gets the appropriate editor panel.
	 * @param settings the entry to edit
	 * @return the SSH editor panel */
	protected PropertyEditor<SshHostEntry> getEditorPanel(SshHostEntry settings) {
		// The same page is returned whatever the settings are.
		return hostsPanel;
	}

	/** Gets the name of the item.
	 * @param plural {@code true} to show plural names
	 * @return the name of an item in the list */
	@Override
	public String getItemNoun(final boolean plural) {
		return plural ? "SSH tunnel steps" : "SSH tunnel step";
	}

	/** Gets the text to use as the "add" button.
	 * @return the action description */
	@Override
	protected String getAddActionText() {
		return Messages.getString("add.ssh.tunnel.step.action");
	}

	/** Gets the text to use in the tooltip on the "add" button.
	 * @return the tooltip */
	@Override
	protected String getAddActionDescription() {
		return Messages.getString("add.ssh.tunnel.step.description");
	}

	/** Gets the text to request when deleting items.
	 * @param count the number of items to delete
	 * @return the confirmation request */
	@Override
	protected String getDeleteItemsText(final int count) {
		return Messages.getString("delete.ssh.tunnel.steps.alert", count);
	}

	/** Responds to a push of the add button by adding a new host. */
	@Override
	protected void beforeEdit() {
		SshHostEntry newItem = new SshHostEntry();
		// A new step is given a detected key file before it is added and selected.
		newItem.detectKeyFile();
		addItem(newItem);
		selectItem(newItem);
		// Adding a step marks the wizard as modified, so cancelling will ask for confirmation.
		modified();
	}

	/** Creates a specific type of editor panel based on the requested settings.
	 * @param settings the settings to edit
	 * @return an appropriate panel for the settings. */
	@Override
	protected PropertyEditor getEditorPanel(XmlSettings settings) {
		return getEditorPanel((SshHostEntry)settings);
	}

	/** Gets a panel to edit a property within 'settings'.
	 * @param settings the settings to edit
	 * @return an editor panel for that property */
	@Override
	protected EditorPanel createChildEditor(final Object settings) {
		return getEditorPanel((SshHostEntry)settings);
	}

	/** Panel containing an editor and change listener */
	private SshConnectionPage hostsPanel;
	/** Panel directly owning the list panel (different level in hierarchy) */
	private TunnelConfigPanel owner5;
}
