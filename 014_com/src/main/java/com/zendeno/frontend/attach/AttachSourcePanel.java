/*
 * Builds the session-start panel where the user chooses between attaching on this computer or on
 * another one, with one mode panel per AttachSource stacked in a CardLayout under a radio
 * selector. The constructor must create the mode panels first, then lay them out, then wire the
 * selector so that each change re-runs showSelectedMode. Settings, source type, availability,
 * validity and attach target are all forwarded to the panel of the currently selected mode. The
 * panel also acts as AttachHost and error reporter for its mode panels, which each receive it when
 * created.
 */
package com.zendeno.frontend.attach;

import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session2.ErrorReporter;
import com.zendeno.frontend.session.SessionStartPanel;
import com.zendeno.frontend.session.SessionStartType;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionConfigHolder;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AttachSourcePanel extends SessionStartPanel implements ErrorReporter, AttachHost {
	private SessionConfigHolder settings;
	/**
	 * When false, the layout drops its outer insets.
	 */
	private boolean embedded;

	private RadioButtonGroup<AttachSource> modeSelector;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	/**
	 * Keyed by enum constant; each card in cardPanel is registered under the constant's name.
	 */
	private EnumMap<AttachSource, AttachModePanel> modePanels;

	public AttachSourcePanel(ProfilerWindow profilerWindow, ActionListener listener, SessionConfigHolder settings, boolean embedded) {
		super(profilerWindow, listener);
		this.settings = settings;
		this.embedded = embedded;

		// initLayout and showSelectedMode read modePanels, so initModes has to run first.
		initModes();
		initLayout();
		initListeners();
	}

	public SessionConfigHolder getSettings() {
		return settings;
	}

	/**
	 * Warns the user, then moves focus to the component whose input caused the error.
	 */
	public void showError(String text, JComponent comp) {
		IconLoader.showMessage(this, text, null, JOptionPane.WARNING_MESSAGE);
		comp.requestFocus();
	}

	private void initModes()
	{
		modeSelector = new RadioButtonGroup<AttachSource>(AttachSource.values());
		modePanels = new EnumMap<AttachSource, AttachModePanel>(AttachSource.class);

		for (AttachSource attachMode : AttachSource.values())
		{
			AttachModePanel modePanel = attachMode.createPanel(this);
			modePanels.put(attachMode, modePanel);
		}
	}

	private void initLayout()
	{
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		for (Map.Entry<AttachSource, AttachModePanel> entry : modePanels.entrySet())
		{
			// Using name() as the card key lets showSelectedMode switch cards with
			// selectedMode.name().
			cardPanel.add(entry.getValue(), entry.getKey().name());
		}

		setLayout(new MigLayout(embedded ? "" : ", insets 0", "[grow]", "[nogrid][grow]"));
		modeSelector.addTo(this);
		add(cardPanel, "newline, grow");

		// Shows the card for whatever the selector starts with, before any listener is attached.
		showSelectedMode();
	}

	private void showSelectedMode()
	{
		AttachSource selectedMode = modeSelector.getSelected();
		cardLayout.show(cardPanel, selectedMode.name());
		for (Map.Entry<AttachSource, AttachModePanel> entry : modePanels.entrySet())
		{
			// Only the selected mode is told it is showing, and only while this panel is on
			// screen; every other mode gets false, which by default triggers its refresh.
			entry.getValue().setShowing(isShowing() && (entry.getKey() == selectedMode));
		}

		// Activation is left alone while hidden, so hidden modes are not made active.
		if (isShowing())
			setActive(true);
		// Refreshes the current mode and clears the busy state after each switch.
		setBusy(false);
	}

	public void setButtonPanel(JPanel buttonPanel)
	{
		super.setButtonPanel(buttonPanel);
		// Every mode panel gets the button panel, including those not currently shown.
		for (AttachModePanel modePanel : modePanels.values())
			modePanel.setContainer(buttonPanel);
	}

	public void setActive(boolean b)
	{
		super.setActive(b);

		for (Map.Entry<AttachSource, AttachModePanel> entry : modePanels.entrySet())
		{
			// A mode is active only when this panel is being activated and that mode is the
			// selected one, so at most one mode is active at a time.
			boolean containerVisible = b && modeSelector.isSelected(entry.getKey());
			entry.getValue().setActive(containerVisible);
		}
	}

	public SessionConfig createSettings() {
		return currentMode().createSettings();
	}

	private void initListeners() {
		modeSelector.addActionListener(evt -> showSelectedMode());
	}

	public SessionStartType getSourceType() {
		return currentMode().getSourceType();
	}

	public void setBusy(boolean busy)
	{
		// The current mode is refreshed before the base class applies the busy flag.
		currentMode().refresh();
		super.setBusy(busy);
	}

	protected boolean isAvailable()
	{
		return currentMode().isAvailable();
	}

	/**
	 * Unlike showSelectedMode, this reaches only the current mode; the other modes are not
	 * updated.
	 */
	public void setShowing(boolean showing)
	{
		currentMode().setShowing(showing);
	}

	public boolean isInputValid()
	{
		return currentMode().isInputValid();
	}

	public JvmDescriptor getAttachTarget()
	{
		return currentMode().getAttachTarget();
	}

	/**
	 * initModes creates a panel for every constant, so any selected constant has a panel here.
	 */
	private AttachModePanel currentMode() {
		return modePanels.get(modeSelector.getSelected());
	}

	/**
	 * Each constant builds its own mode panel in createPanel, and toString returns its display
	 * label.
	 */
	public static enum AttachSource {
		LOCAL("On this computer") {
			@Override
			public AttachModePanel createPanel(AttachSourcePanel sourcePanel) {
				return new LocalAttachPanel(sourcePanel);
			}
		},
		REMOTE("On another computer") {
			@Override
			public AttachModePanel createPanel(AttachSourcePanel sourcePanel) {
				return new RemoteAttachPanel(sourcePanel);
			}
		};

		private String label;

		private AttachSource(String label) {
			this.label = label;
		}

		public abstract AttachModePanel createPanel(AttachSourcePanel sourcePanel);

		public String toString() {
			return label;
		}
	}
}
