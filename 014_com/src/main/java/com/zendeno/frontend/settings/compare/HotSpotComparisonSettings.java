/*
 * Builds a non-tabbed settings dialog for a hot-spot comparison view: a signature checkbox and a
 * DifferenceOptionsPanel, plus a scale panel, settings object and two titles that subclasses
 * supply. createComponents creates the widgets and buildLayout places them. loadFromConfig and
 * saveToConfig copy values between those widgets and whatever getHotspotsSettings returns.
 */
package com.zendeno.frontend.settings.compare;

import com.welneria.framework.gui.ComponentFactory;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.viewsettings.DifferenceOptionsPanel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.view.config.difference.HotspotsBaseSettings;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class HotSpotComparisonSettings extends NoticeComponent<AnalysisHost> {

  private JCheckBox alwaysShowSignature;
  private DifferenceOptionsPanel hotSpotsPanel;


  protected HotSpotComparisonSettings(AnalysisHost owner) {
    super(owner);
    setTabbed(false);
    initialize();
  }

	public abstract HotspotsBaseSettings getHotspotsSettings();

  protected abstract String getDifferencesTitle();

	protected abstract String getViewTitle();

  protected abstract JPanel createScalePanel();

	@Override
	protected void loadFromConfig() {
		// The settings object is fetched again on every load, so the dialog shows whatever object
		// the subclass returns at that moment.
		HotspotsBaseSettings settings = getHotspotsSettings();
		alwaysShowSignature.setSelected(settings.getAlwaysShowSignature());
		hotSpotsPanel.loadSettings(settings);
	}

	@Override
	protected boolean saveToConfig() {
		HotspotsBaseSettings settings = getHotspotsSettings();
		settings.setAlwaysShowSignature(alwaysShowSignature.isSelected());
		// Returns true unconditionally; neither the checkbox nor the panel can veto the save here.
		hotSpotsPanel.saveSettings(settings);
		return true;
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		alwaysShowSignature = new JCheckBox("Always show signature");
		// Calls the abstract getDifferencesTitle, so the subclass decides the panel heading, e.g.
		// "Time Differences" or "Size Differences".
		hotSpotsPanel = new DifferenceOptionsPanel(getDifferencesTitle(), "hot spots");
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
    setTitle(getViewTitle());
		JPanel panel = getMainPanel();
		// Panels stack in add order: the subclass scale panel first, then node description, then
		// the differences panel.
		panel.add(createScalePanel());
    panel.add(createNodeDescriptionPanel());
		panel.add(hotSpotsPanel);
	}

  private JPanel createNodeDescriptionPanel() {
    JPanel panel = createFormPanel("Node Description");
    ComponentFactory.addAlignedRow(alwaysShowSignature, panel, "If selected, method signatures are shown for all nodes." +
			" Deselect this option to show method signatures only if " +
			"two methods with the same name appear on the same level." +
			"<p>This option is only relevant for the \"methods\" aggregation level.</p>");
    return panel;
  }

	@Override
	public ViewSettingsBase getSettings() {
		return getHotspotsSettings();
	}
}
