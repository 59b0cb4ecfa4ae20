/*
 * Edit panel for one SshHostEntry inside the tunnel steps list, wrapping an SshHostPanel.
 * loadValues copies the current value into the form. applySelectionColors copies the form back
 * into the value. Every field edit calls fireModified through the listener passed to the host
 * panel. setCaption does not show text; it passes the string to the host panel as a field key to
 * focus.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.listedit.EditList;
import com.welneria.framework.gui.listedit.ValueCellPanel;
import com.zendeno.ssh.SshHostEntry;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SshHostPage extends ValueCellPanel<SshHostEntry> {
	//-----------------------------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Class data
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Instance data
	//-----------------------------------------------------------------------------------------------------------------

	private SshHostPanel hostPanel = new SshHostPanel(this, this::fireModified);

	//-----------------------------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------------------------

	public SshHostPage(EditList<SshHostEntry> editList) {
		// The edit list given here is passed to the base class, which supplies the value being
		// edited.
		super(editList);

		setLayout(new BorderLayout());

		// The host panel fills the whole page through BorderLayout.CENTER.
		add(hostPanel, BorderLayout.CENTER);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Inner classes
	//-----------------------------------------------------------------------------------------------------------------

	//-----------------------------------------------------------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	protected JComponent createContent() {
		// The content panel is styled, uses small insets and one growing column, and the host
		// panel stretches across it.
		JPanel panel = styleComponent(new JPanel(new MigLayout("insets 5 3 3 3", "[grow]", "[]")));
		panel.add(hostPanel, "growx");
		return panel;
	}

	@Override
	protected void loadValues() {
		super.loadValues();

		// loadFrom sets the host panel's loading flag, so filling the fields does not call
		// fireModified.
		hostPanel.loadFrom(getValue());
	}

	@Override
	protected void applySelectionColors() {
		super.applySelectionColors();

		// After the base colours are applied, the current field values are written into the edited
		// entry.
		hostPanel.saveTo(getValue());
	}

	@Override
	public void setCaption(String caption) {
		// Keys "hostName", "port", "userName" and "keyFile" focus the matching field; any other
		// string does nothing.
		hostPanel.focusField(caption);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// SwingUtilities wrappers
	//-----------------------------------------------------------------------------------------------------------------

}
