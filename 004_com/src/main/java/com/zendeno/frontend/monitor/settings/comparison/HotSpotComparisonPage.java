/*
 * Shared base of the hot spot comparison settings dialogs. It builds a signature checkbox and a
 * common-hot-spots checkbox option, and loads and saves them through the HotSpotDiffSettings
 * object the subclass returns. The layout places a subclass-supplied scale row, then a node
 * description section, then the checkbox option. Subclasses add the scale control and its storage
 * around calls to these methods.
 */
package com.zendeno.frontend.monitor.settings.comparison;

import com.welneria.framework.gui.PanelFactory;
import com.zendeno.backend.settings.ComparisonConfig;
import com.zendeno.backend.settings.comparison.HotSpotDiffSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.CompareIcons;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.CallTreeSettingsPanel;
import com.zendeno.frontend.monitor.settings.CheckBoxOption;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class HotSpotComparisonPage extends AbstractSettingsDialog<CompareIcons> {
	private JCheckBox alwaysShowSignature;
	private CheckBoxOption commonHotSpots;

	protected HotSpotComparisonPage(CompareIcons frontend) {
		super(frontend);
		setAutoPack(false);
		initDialog();
	}

	abstract public HotSpotDiffSettings getHotSpotSettings();

	abstract protected String getDifferenceTitle();

	abstract protected String getViewTitle();

	abstract protected JPanel getScalePanel();

	@Override
	protected void loadSettings() {
		final HotSpotDiffSettings settings = getHotSpotSettings();
		alwaysShowSignature.setSelected(settings.isAlwaysShowSignature());
		// The checkbox option reads its own state from the same settings object.
		commonHotSpots.load(settings);
	}

	@Override
	protected boolean saveSettings() {
		final HotSpotDiffSettings settings = getHotSpotSettings();
		settings.setAlwaysShowSignature(alwaysShowSignature.isSelected());
		commonHotSpots.save(settings);

		// Always accepts; unlike the tree comparison base, this page keeps no changed flag.
		return true;
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		alwaysShowSignature = new JCheckBox(FrontendMessages.getMessage("always.show.signature.checkbox"));
		// Its title comes from the abstract getDifferenceTitle, so time-based pages show a time
		// heading and the allocation page a size heading.
		commonHotSpots = new CheckBoxOption(getDifferenceTitle(), FrontendMessages.getMessage("only.show.common.hot.spots.checkbox"));
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();

		setTitle(getViewTitle());

		JPanel mainPanel = getMainPanel();
		// getScalePanel wraps a combo box that a subclass created in its createComponents, so it
		// depends on that hook having run first.
		mainPanel.add(getScalePanel());
		mainPanel.add(createDescriptionPanel());
		mainPanel.add(commonHotSpots);
	}

	private JPanel createDescriptionPanel() {
		final JPanel panel = createSectionPanel(FrontendMessages.getMessage("node.description.title"));
		// The help text is shared with the call tree settings panel.
		PanelFactory.addCheckBoxWithHelp(alwaysShowSignature, panel, CallTreeSettingsPanel.ALWAYS_SHOW_SIGNATURE_HELP);
		return panel;
	}

	@Override
	public ComparisonConfig getSettings() {
		return getHotSpotSettings();
	}
}
