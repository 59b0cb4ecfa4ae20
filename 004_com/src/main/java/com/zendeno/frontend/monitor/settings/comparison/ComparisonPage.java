/*
 * Shared base of the tree comparison settings dialogs. It owns a percentage bar panel and a
 * common-call-stacks checkbox option, and asks subclasses for the settings object, both titles and
 * any extra rows. A changed flag is cleared each time the dialog is shown and set on save. After
 * the dialog closes, isChanged tells a caller whether the common-stacks option was switched.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.comparison.ComparisonSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.CheckBoxOption;

import javax.swing.JPanel;

public abstract class ComparisonPage extends AbstractSettingsDialog<CompareIcons> {
	private PercentageBarOption percentageBar;
	private CheckBoxOption commonStacks;
	/**
	 * Reflects only the common-stacks option, not the scale or percentage-bar settings.
	 */
	private boolean changed;

	protected ComparisonPage(CompareIcons frontend) {
		super(frontend);
		setAutoPack(false);
		initDialog();
	}

	abstract public ComparisonSettings getComparisonSettings();

	@Override
	public void setVisible(boolean b) {
		// Reset only when the dialog is shown, not when it is hidden, so the result of the last
		// save survives closing.
		if (b) {
			changed = false;
		}

		super.setVisible(b);
	}

	public boolean isChanged() {
		return changed;
	}

	abstract protected String getViewTitle();

	abstract protected String getDifferenceTitle();

	@Override
	protected boolean saveSettings() {
		ComparisonSettings settings = getComparisonSettings();
		percentageBar.saveToSettings();
		// remember whether the common call stack option was modified before storing it
		changed = commonStacks.isModified(settings);
		commonStacks.save(settings);
		return true;
	}

	@Override
	protected void loadSettings() {
		ComparisonSettings settings = getComparisonSettings();
		percentageBar.loadFromSettings();
		commonStacks.load(settings);
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		// The method reference lets the panel fetch the subclass's current settings object on each
		// use instead of holding one instance.
		percentageBar = new PercentageBarOption(this::getComparisonSettings);
		// The title comes from the subclass, so each view shows its own time or size differences
		// heading.
		commonStacks = new CheckBoxOption(getDifferenceTitle(), FrontendMessages.getMessage("only.show.common.call.stacks.checkbox"));
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		setTitle(getViewTitle());

		JPanel mainPanel = getMainPanel();
		// Subclass rows are added before the shared ones, so they appear at the top.
		addOptions(mainPanel);
		mainPanel.add(percentageBar);
		mainPanel.add(commonStacks);
	}

	/**
	 * Hook for subclass rows; the default adds nothing.
	 */
	protected void addOptions(JPanel mainPanel) {
		// empty
	}

	@Override
	public ComparisonConfig getSettings() {
		return getComparisonSettings();
	}
}
