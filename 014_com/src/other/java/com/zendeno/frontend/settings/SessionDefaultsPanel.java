/*
 * Preferences tab that chooses the default filter template, profiling settings template, trigger
 * set and script probe set for new sessions. Each kind has a ComboPanel chooser and a Manage
 * button. loadSettings fills each chooser from ProfilerConfig and selects the item whose id is
 * stored as the default, and saveSettings stores the key of each current selection. A Manage
 * button opens a lazily created editor on the current list; only a confirmed change is written
 * back to the settings and reloaded into the chooser.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SettingsPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.selection.ComboPanel;
import com.welneria.framework.selection.DialogAction;
import com.welneria.framework.selection.Keyed;
import com.welneria.framework.selection.NameUtil;
import com.welneria.framework.selection.SelectionResult;
import com.zendeno.frontend.filterselector.FilterTemplateChooser;
import com.zendeno.frontend.probes.ScriptProbeSetController;
import com.zendeno.frontend.profilingsettings.ProfilingSettingsTemplateList;
import com.zendeno.frontend.trigger.TriggerSetListModel;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionDescription;
import com.zendeno.export.AppSettings;
import com.zendeno.filter.NamedFilterList;
import com.zendeno.probe.config.NamedScriptProbeGroup;
import com.zendeno.trigger.TriggerGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SessionDefaultsPanel extends SettingsPanel implements ActionListener {
    /**
     * These four names are given to the choosers through setName in createComponents.
     */
    public static final String SCRIPT_PROBES = "scriptProbes";
    public static final String FILTERS = "filters";
    public static final String PROFILING_SETTINGS = "profilingSettings";
    public static final String TRIGGERS = "triggers";
    private ComboPanel<NamedFilterList> filtersChooser;
    private ComboPanel<SessionDescription> profilingChooser;
    private ComboPanel<TriggerGroup> triggersChooser;
    private ComboPanel<NamedScriptProbeGroup> scriptProbesChooser;
    private JButton filtersButton;
    private JButton profilingButton;
    private JButton triggersButton;
    private JButton scriptProbesButton;
    /**
     * Each editor is created on the first Manage click for its kind and reused for later clicks.
     */
    private FilterTemplateChooser filtersEditor;
    private ProfilingSettingsTemplateList profilingEditor;
    private TriggerSetListModel triggersEditor;
    private ScriptProbeSetController scriptProbesEditor;

    public SessionDefaultsPanel(PreferencesDialog dialog) {
        super(dialog);
        this.createComponents();
        this.layoutPanels();
        this.addListeners();
    }

    /**
     * Builds no components, so every chooser, button and editor field stays null.
     */
    public SessionDefaultsPanel() {
        super(null);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Dispatches on the identity of the source; this listener is registered only on the four
        // Manage buttons.
        Object source = event.getSource();
        if (source == this.filtersButton) {
            this.editFilters();
        } else if (source == this.profilingButton) {
            this.editProfilingSettings();
        } else if (source == this.triggersButton) {
            this.editTriggers();
        } else if (source == this.scriptProbesButton) {
            this.editScriptProbes();
        }

    }

    @Override
    public void loadSettings() {
        // The item lists are refreshed first, so each chooser already holds the current list when
        // its stored default is selected below.
        this.refreshFilters();
        this.refreshProfilingSettings();
        this.refreshTriggers();
        this.refreshScriptProbes();
        ProfilerConfig config = ProfilerConfig.getInstance();
        AppSettings settings = config.getSettingsStore();
        // Each stored default id is resolved to its object: filter, trigger and script probe ids
        // through the settings store, and the profiling template id through ProfilerConfig itself.
        this.filtersChooser.setSelectedItem(settings.findFilterTemplate(settings.getDefaultFilterTemplateId()));
        this.profilingChooser.setSelectedItem(config.findTemplate(settings.getDefaultProfilingSettingsTemplateId()));
        this.triggersChooser.setSelectedItem(settings.findTriggerSet(settings.getDefaultTriggerSetId()));
        this.scriptProbesChooser.setSelectedItem(settings.findScriptProbeSet(settings.getDefaultScriptProbeSetId()));
    }

    private void refreshTriggers() {
        this.triggersChooser.setItems(ProfilerConfig.getInstance().getSettingsStore().getTriggerSets());
    }

    private void refreshScriptProbes() {
        this.scriptProbesChooser.setItems(ProfilerConfig.getInstance().getSettingsStore().getScriptProbeSets());
    }

    private void refreshProfilingSettings() {
        // The templates are copied into a new ArrayList before they are handed to the chooser.
        this.profilingChooser.setItems(new ArrayList(ProfilerConfig.getInstance().getCustomTemplates()));
    }

    private void refreshFilters() {
        this.filtersChooser.setItems(ProfilerConfig.getInstance().getSettingsStore().getFilterTemplates());
    }

    @Override
    public boolean saveSettings() {
        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        // Each selection is cast to Keyed, and NameUtil.keyOf turns it into the id stored as the
        // session default.
        settings.setDefaultFilterTemplateId(NameUtil.keyOf((Keyed) this.filtersChooser.getSelectedItem()));
        settings.setDefaultProfilingSettingsTemplateId(NameUtil.keyOf((Keyed) this.profilingChooser.getSelectedItem()));
        settings.setDefaultTriggerSetId(NameUtil.keyOf((Keyed) this.triggersChooser.getSelectedItem()));
        settings.setDefaultScriptProbeSetId(NameUtil.keyOf((Keyed) this.scriptProbesChooser.getSelectedItem()));
        // No check here can fail, so saving always reports success.
        return true;
    }

    private void createComponents() {
        // Each chooser gets its own renderer; the filter renderer shows a null entry as the
        // default excludes.
        this.filtersChooser = new ComboPanel<>(new DefaultExcludesCellRenderer());
        this.filtersChooser.setName("filters");
        this.profilingChooser = new ComboPanel<>(new NoTemplateRenderer());
        this.profilingChooser.setName("profilingSettings");
        this.triggersChooser = new ComboPanel<>(new TriggerRenderer());
        this.triggersChooser.setName("triggers");
        this.scriptProbesChooser = new ComboPanel<>(new ScriptProbeRenderer());
        this.scriptProbesChooser.setName("scriptProbes");
        this.filtersButton = new JButton("Manage");
        this.profilingButton = new JButton("Manage");
        this.triggersButton = new JButton("Manage");
        this.scriptProbesButton = new JButton("Manage");
    }

    private void layoutPanels() {
        // The bottom inset of 80 leaves space below the last panel, and wrap puts each titled
        // panel on its own row.
        this.setLayout(new MigLayout("insets 0 0 80 0, wrap, fillx"));
        this.add(this.createFiltersPanel(), "growx");
        this.add(this.createProfilingPanel(), "growx");
        this.add(this.createTriggersPanel(), "growx");
        this.add(this.createScriptProbesPanel(), "growx");
    }

    private JPanel createFiltersPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Filters");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        panel.add(new PlainTextArea("The method call recording filters of a new session will be set to the following default filter template. You can save your own filters templates on the \"Filter Settings\" tab of the session settings.\n"), "growx");
        // split keeps the chooser and its Manage button in one cell, and the shared sgy group
        // gives both the same height.
        panel.add(this.filtersChooser, "growx, split, sgy button");
        panel.add(this.filtersButton, "sgy button");
        return panel;
    }

    private JPanel createProfilingPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Profiling Settings");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        panel.add(new PlainTextArea("The profiling settings of a new session will be set to the following template. You can save your own templates on the \"Profiling Settings\" tab of the session settings.\n"), "growx");
        panel.add(this.profilingChooser, "growx, split, sgy button");
        panel.add(this.profilingButton, "sgy button");
        return panel;
    }

    private JPanel createTriggersPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Triggers");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        panel.add(new PlainTextArea("The triggers of a new session will be set to the following default trigger set. You can save trigger sets on the \"Filter Settings\" tab of the session settings.\n"), "growx");
        panel.add(this.triggersChooser, "growx, split, sgy button");
        panel.add(this.triggersButton, "sgy button");
        return panel;
    }

    private JPanel createScriptProbesPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Script Probes");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        panel.add(new PlainTextArea("The script probes of a new session will be set to the following default script probe set. You can save script probe sets on the \"JEE & Probes\" tab of the session settings.\n"), "growx");
        panel.add(this.scriptProbesChooser, "growx, split, sgy button");
        panel.add(this.scriptProbesButton, "sgy button");
        return panel;
    }

    private void addListeners() {
        this.filtersButton.addActionListener(this);
        this.profilingButton.addActionListener(this);
        this.triggersButton.addActionListener(this);
        this.scriptProbesButton.addActionListener(this);
    }

    /**
     * Same pattern as the other three edit methods: build the editor once, show it on the current
     * list, and write back only when the edit was neither canceled nor left unchanged.
     */
    private void editFilters() {
        if (this.filtersEditor == null) {
            this.filtersEditor = new FilterTemplateChooser(this.getParentWindow());
        }

        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        SelectionResult result = this.filtersEditor.showEditor(DialogAction.SHOW, settings.getFilterTemplates());
        // Both checks are needed: a canceled editor, or one with no changes, leaves the stored
        // templates and the chooser as they were.
        if (!this.filtersEditor.isCanceled() && this.filtersEditor.isChanged()) {
            settings.setFilterTemplates(result.getItems());
            // Reloads the chooser so that added or removed templates appear at once; the stored
            // default id is not changed here.
            this.refreshFilters();
        }

    }

    private void editProfilingSettings() {
        if (this.profilingEditor == null) {
            this.profilingEditor = new ProfilingSettingsTemplateList(this.getParentWindow());
        }

        ProfilerConfig config = ProfilerConfig.getInstance();
        // Profiling templates are kept on ProfilerConfig rather than in the settings store, unlike
        // the other three lists.
        SelectionResult result = this.profilingEditor.showEditor(DialogAction.SHOW, config.getCustomTemplates());
        if (!this.profilingEditor.isCanceled() && this.profilingEditor.isChanged()) {
            config.setCustomTemplates(result.getItems());
            this.refreshProfilingSettings();
        }

    }

    private void editTriggers() {
        if (this.triggersEditor == null) {
            this.triggersEditor = new TriggerSetListModel(this.getParentWindow());
        }

        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        SelectionResult result = this.triggersEditor.showEditor(DialogAction.SHOW, settings.getTriggerSets());
        // Trigger sets follow the same write-back rule: only an edit that was confirmed and
        // changed replaces the stored sets.
        if (!this.triggersEditor.isCanceled() && this.triggersEditor.isChanged()) {
            settings.setTriggerSets(result.getItems());
            this.refreshTriggers();
        }

    }

    private void editScriptProbes() {
        if (this.scriptProbesEditor == null) {
            this.scriptProbesEditor = new ScriptProbeSetController(this.getParentWindow());
        }

        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        SelectionResult result = this.scriptProbesEditor.showEditor(DialogAction.SHOW, settings.getScriptProbeSets());
        // Script probe sets are replaced and the chooser reloaded only when the editor was
        // confirmed with changes.
        if (!this.scriptProbesEditor.isCanceled() && this.scriptProbesEditor.isChanged()) {
            settings.setScriptProbeSets(result.getItems());
            this.refreshScriptProbes();
        }

    }
}
