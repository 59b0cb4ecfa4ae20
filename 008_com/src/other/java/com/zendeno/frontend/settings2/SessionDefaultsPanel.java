/*
 * Settings page that chooses the default filter template, profiling settings template, trigger set
 * and custom probe set for new sessions. Each of the four areas has an ItemSelector filled from
 * AnalysisCache and a Manage button that opens a dialog to edit that list. A confirmed edit writes
 * the new list back and refills the selector. loadSettings fills all four selectors and then
 * selects the stored defaults looked up by id, while saveSettings stores the name of each selected
 * item as the new default id. The no-argument constructor builds no components, so loading, saving
 * and button handling need an instance made with the dialog constructor.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.dialogs.filters.templates.FilterSelectionDialog;
import com.zendeno.frontend.dialogs.profiling.ProfilingSettingsDialog;
import com.zendeno.frontend.settings.probes.CustomProbeSetListPanel;
import com.zendeno.frontend.triggers.TriggerSetManager;
import com.zendeno.model.AnalysisCache;
import com.zendeno.model.ProfilingSettings;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.filter.FilterSet;
import com.zendeno.model.probes.CustomProbeSet;
import com.zendeno.trigger.TriggerGroup;
import com.zendeno.frontend.GuiHelper;
import com.sylanex.ui.choice.DialogAction;
import com.sylanex.ui.choice.Identifiers;
import com.sylanex.ui.choice.ItemSelector;
import com.sylanex.ui.choice.SelectionResult;
import com.sylanex.ui.widgets.InfoPane;
import com.sylanex.widgets.ScreenUtils;
import com.sylanex.ui.widgets.SettingsPanelBase;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SessionDefaultsPanel extends SettingsPanelBase implements ActionListener
{
	private static final String HELP_ID = "zendeno.generalSettings.sessionDefaults";

	private ItemSelector<FilterSet> filtersSelector;
	private ItemSelector<ProfilingSettings> profilingSelector;
	private ItemSelector<TriggerGroup> triggersSelector;
	private ItemSelector<CustomProbeSet> probesSelector;
	private JButton filtersButton;
	private JButton profilingButton;
	private JButton triggersButton;
	private JButton probesButton;
	private FilterSelectionDialog filtersDialog;
	private ProfilingSettingsDialog profilingDialog;
	private TriggerSetManager triggersDialog;
	private CustomProbeSetListPanel probesDialog;
	
	/**
	 * Selectors and buttons must exist before layoutUI places them and addListeners registers on
	 * the buttons.
	 */
	public SessionDefaultsPanel(GeneralSettingsDialog settingsDialog)
	{
		super(settingsDialog);
		createSelectors();
		layoutUI();
		addListeners();
	}

	public SessionDefaultsPanel() {
		super(null);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// All four buttons carry the same "Manage" text, so they are told apart by object
		// identity.
		Object source = e.getSource();
		if (source == filtersButton) {
			onFiltersManage();
		} else if (source == profilingButton) {
			onProfilingManage();
		} else if (source == triggersButton) {
			onTriggersManage();
		} else if (source == probesButton) {
			onProbesManage();
		}
	}

	@Override
	protected void loadSettings()
	{
		// The four lists are filled before the stored defaults are selected from them. The
		// profiling template is looked up through AnalysisCache itself, matching where its list
		// comes from, while the other three go through the general settings.
		loadFilters();
		loadProfilingSettings();
		loadTriggers();
		loadProbes();
		AnalysisCache cache = AnalysisCache.getInstance();
		GeneralSettings generalSettings = cache.getGeneralSettings();
		
		filtersSelector.setSelected(generalSettings.findFilterTemplate(generalSettings.getDefaultFilterTemplateId()));
		profilingSelector.setSelected(cache.findProfilingSettingsTemplate(generalSettings.getDefaultProfilingSettingsTemplateId()));
		triggersSelector.setSelected(generalSettings.findTriggerSet(generalSettings.getDefaultTriggerSetId()));
		probesSelector.setSelected(generalSettings.findCustomProbeSet(generalSettings.getDefaultCustomProbeSetId()));
	}

	private void loadTriggers() {
		triggersSelector.setItems(AnalysisCache.getInstance().getGeneralSettings().getTriggerSets());
    }
	
	private void loadProbes() {
		probesSelector.setItems(AnalysisCache.getInstance().getGeneralSettings().getCustomProbeSets());
    }

	private void loadProfilingSettings()
    {
		// Profiling templates are read from AnalysisCache rather than its general settings and
		// copied into a new list before being handed to the selector.
		java.util.List<ProfilingSettings> templates = new ArrayList<ProfilingSettings>();
		templates.addAll(AnalysisCache.getInstance().getProfilingSettingsTemplates());
    	profilingSelector.setItems(templates);
    }

	private void loadFilters() {
		filtersSelector.setItems(AnalysisCache.getInstance().getGeneralSettings().getFilterTemplates());
    }

	@Override
	public boolean saveSettings()
	{
		GeneralSettings generalSettings = AnalysisCache.getInstance().getGeneralSettings();
		// Identifiers.nameOf turns each selection into the id that loadSettings later resolves
		// back through the find methods. The method always returns true, so saving never fails
		// here.
		generalSettings.setDefaultFilterTemplateId(Identifiers.nameOf(filtersSelector.getSelected()));
		generalSettings.setDefaultProfilingSettingsTemplateId(Identifiers.nameOf(profilingSelector.getSelected()));
		generalSettings.setDefaultTriggerSetId(Identifiers.nameOf(triggersSelector.getSelected()));
		generalSettings.setDefaultCustomProbeSetId(Identifiers.nameOf(probesSelector.getSelected()));
		return true;
	}

	private void createSelectors()
    {
		// Each selector gets a renderer for its own item type and a distinct component name.
		filtersSelector = new ItemSelector<FilterSet>(new DefaultExcludesCellRenderer());
		filtersSelector.setName("filters");

		profilingSelector = new ItemSelector<ProfilingSettings>(new TemplateCellRenderer());
		profilingSelector.setName("profilingSettings");

		triggersSelector = new ItemSelector<TriggerGroup>(new TriggersCellRenderer());
		triggersSelector.setName("triggers");

		probesSelector = new ItemSelector<CustomProbeSet>(new CustomProbesCellRenderer());
		probesSelector.setName("customProbes");

		filtersButton = new JButton("Manage");
		profilingButton = new JButton("Manage");
		triggersButton = new JButton("Manage");
		probesButton = new JButton("Manage");
    }

	private void layoutUI() 
	{
		// wrap puts each section on its own row, fillx with growx stretches the sections to full
		// width, and the bottom inset leaves 80 pixels free below them.
		setLayout(new MigLayout("insets 0 0 80 0, wrap, fillx"));
		add(createFiltersSection(), "growx");
		add(createProfilingSection(), "growx");
		add(createTriggersSection(), "growx");
		add(createProbesSection(), "growx");
		GuiHelper.enableHelp(this, HELP_ID);
	}

	private JPanel createFiltersSection()
    {
	    JPanel panel = ScreenUtils.createTitledPanel("Filters");
		panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
		panel.add(new InfoPane("The method call recording filters of a new session will be set to the " +
				"following default filter template. You can save your own filters templates on the " +
				"\"Filter Settings\" tab of the session settings.\n"), "growx");
		// split puts the selector and its button in one cell, and the shared sgy group gives both
		// the same height.
		panel.add(filtersSelector, "growx, split, sgy button");
		panel.add(filtersButton, "sgy button");
		return panel;
    }

	private JPanel createProfilingSection()
    {
	    JPanel panel = ScreenUtils.createTitledPanel("Profiling Settings");
		panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
		panel.add(new InfoPane("The profiling settings of a new session will be set to the following template. " +
				"You can save your own templates on the \"Profiling Settings\" tab of the session settings.\n"), "growx");
		panel.add(profilingSelector, "growx, split, sgy button");
		panel.add(profilingButton, "sgy button");
		return panel;
    }

	private JPanel createTriggersSection()
    {
	    JPanel panel = ScreenUtils.createTitledPanel("Triggers");
		panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
		panel.add(new InfoPane("The triggers of a new session will be set to the following default trigger set. " +
				"You can save trigger sets on the \"Filter Settings\" tab of the session settings.\n"), "growx");
		panel.add(triggersSelector, "growx, split, sgy button");
		panel.add(triggersButton, "sgy button");
		return panel;
    }

	private JPanel createProbesSection()
    {
	    JPanel panel = ScreenUtils.createTitledPanel("Custom Probes");
		panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
		panel.add(new InfoPane("The custom probes of a new session will be set to the following default custom probe set. " +
				"You can save custom probe sets on the \"JEE & Probes\" tab of the session settings.\n"), "growx");
		panel.add(probesSelector, "growx, split, sgy button");
		panel.add(probesButton, "sgy button");
		return panel;
    }

	private void addListeners() {
	    filtersButton.addActionListener(this);
	    profilingButton.addActionListener(this);
	    triggersButton.addActionListener(this);
	    probesButton.addActionListener(this);
    }

	private void onFiltersManage()
    {
		// The dialog is created on first use and reused for later clicks.
		if (filtersDialog == null) {
			filtersDialog = new FilterSelectionDialog(getOwnerDialog());
		}
		
		GeneralSettings generalSettings = AnalysisCache.getInstance().getGeneralSettings();

		SelectionResult result = filtersDialog.show(DialogAction.SHOW, generalSettings.getFilterTemplates());
		// The stored list is replaced and the selector refilled only when the dialog was neither
		// cancelled nor left unconfirmed.
		if (!filtersDialog.isCancelled() && filtersDialog.isConfirmed())
		{
			generalSettings.setFilterTemplates(result.getValue());
			loadFilters();
		}
    }

	/**
	 * Same flow as the filters case, except that templates are read from and written to
	 * AnalysisCache directly.
	 */
	private void onProfilingManage()
    {
		if (profilingDialog == null) {
			profilingDialog = new ProfilingSettingsDialog(getOwnerDialog());
		}

		AnalysisCache cache = AnalysisCache.getInstance();
		
		SelectionResult result = profilingDialog.show(DialogAction.SHOW, cache.getProfilingSettingsTemplates());
		if (!profilingDialog.isCancelled() && profilingDialog.isConfirmed())
		{
			cache.setProfilingSettingsTemplates(result.getValue());
			loadProfilingSettings();
		}
    }

	/**
	 * Same flow as the filters case, for the trigger sets in the general settings.
	 */
	private void onTriggersManage()
    {
		if (triggersDialog == null) {
			triggersDialog = new TriggerSetManager(getOwnerDialog());
		}
		
		GeneralSettings generalSettings = AnalysisCache.getInstance().getGeneralSettings();

		SelectionResult result = triggersDialog.show(DialogAction.SHOW, generalSettings.getTriggerSets());
		if (!triggersDialog.isCancelled() && triggersDialog.isConfirmed())
		{
			generalSettings.setTriggerSets(result.getValue());
			loadTriggers();
		}
    }

	/**
	 * Same flow as the filters case, for the custom probe sets in the general settings.
	 */
	private void onProbesManage()
    {
		if (probesDialog == null) {
			probesDialog = new CustomProbeSetListPanel(getOwnerDialog());
		}
		
		GeneralSettings generalSettings = AnalysisCache.getInstance().getGeneralSettings();

		SelectionResult result = probesDialog.show(DialogAction.SHOW, generalSettings.getCustomProbeSets());
		if (!probesDialog.isCancelled() && probesDialog.isConfirmed())
		{
			generalSettings.setCustomProbeSets(result.getValue());
			loadProbes();
		}
    }
}
