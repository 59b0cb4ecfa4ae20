package com.welneria.ssh.ui;

import com.welneria.framework.gui.tables.EditListPanel;
import com.welneria.framework.gui.tables.PropertyEditor;
import com.welneria.ssh.config.SshHostEntry;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/** Page for editing an SSH connection. */
public class SshConnectionPage extends PropertyEditor<SshHostEntry> {

	/** Creates the SSH connection page.
	 * @param owner the table with a list of hops */
	public SshConnectionPage(EditListPanel<SshHostEntry> owner) {
		super(owner);
		// Every field change in the host panel refreshes the owning table row.
		sshPanel = new SshHostPanel(this, this::refreshTable);
		setLayout(new BorderLayout());
		add(sshPanel, BorderLayout.CENTER);
	}

	/** Creates the UI component to display within the tree row. */
	@Override
	protected JComponent createRendererComponent() {
		JPanel panel = makeWrapperTransparent(new JPanel(new MigLayout("insets 5 3 3 3", "[grow]")));
		panel.add(sshPanel, "growx");
		return panel;
	}

	/** Ensures that the user interface is initialized before use.
	 * @see com.welneria.framework.gui.tables.PropertyEditor#ensureBuilt() */
	@Override
	protected void ensureBuilt() {
		super.ensureBuilt();
		// The panel is filled from the edited entry each time the editor is built.
		sshPanel.loadSettings(getValue());
	}

	/** Saves the panel's values into the edited entry.
	 * @see com.welneria.framework.gui.tables.PropertyEditor#updateColors() */
	@Override
	protected void updateColors() {
		super.updateColors();
		// The panel's values are written back into the edited entry whenever colors are updated.
		sshPanel.saveSettings(getValue());
	}

	/** Focuses on a field when the dialog is opened.
	 * @param property name of the property */
	@Override
	public void setTitle(final String property) {
		// The property name is used to pick which field gets focus, not as a window title.
		sshPanel.focusField(property);
	}

	/** Panel for editing an SSH host configuration */
	private SshHostPanel sshPanel;
}
