/*
 * Session defaults page with four rows, each made of a combo of saved items and a Manage button:
 * filter templates, profiling templates, trigger sets and custom probe sets. onReset fills each
 * combo from the config store and selects the item whose id is stored as the default. isComplete
 * writes each combo's selection back as the new default id. Each Manage button opens a manager
 * dialog, created on first use, on the current list; only a changed list is stored and reloaded
 * into its combo.
 */
package com.zendeno.frontend.generalsettings;

import com.A.A.B.chooser.EntryNames;
import com.A.A.B.chooser.Identified;
import com.welneria.framework.chooser.ItemComboPanel;
import com.welneria.framework.gui.PagePanel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.templates.TemplateOperation;
import com.welneria.framework.templates.TemplateSaveResult;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.classchooser.FilterTemplateStore;
import com.zendeno.frontend.probes.CustomProbeSetActions;
import com.zendeno.frontend.profiling.TemplateManagerDialog;
import com.zendeno.frontend.triggers.TriggerSetListPanel;
import com.zendeno.session.ConfigStore;
import com.zendeno.settings.GeneralSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Page for the default filters, profiling settings, triggers and custom probes of new sessions.
 */
public class SessionDefaultsPanel extends PagePanel implements ActionListener {

    private static final String SESSION_DEFAULTS_KEY = "zendeno.generalSettings.sessionDefaults";

    /**
     * One combo per kind of default. Each combo's items come from the load methods, and its
     * selection is read in isComplete.
     */
    private ItemComboPanel filterBox, profilingBox, triggersBox, customProbesBox;
    /**
     * One Manage button per combo; actionPerformed tells the buttons apart by reference.
     */
    private JButton filtersButton, profilingButton, triggersButton, customProbesButton;

    /**
     * Manager dialogs start as null, are created on the first click of their button, and are
     * reused on later clicks.
     */
    private FilterTemplateStore filterDialog;
    private TemplateManagerDialog profilingDialog;
    private TriggerSetListPanel triggersDialog;
    private CustomProbeSetActions customProbesDialog;

    /**
     * Order matters: the components must exist before layoutPanel adds them and before
     * addListeners registers this panel on the buttons.
     */
    public SessionDefaultsPanel(GeneralSettingsDialog owner) {
        super(owner);

        createComponents();
        layoutPanel();
        addListeners();
    }

    /**
     * This constructor creates no combos, buttons or listeners.
     */
    public SessionDefaultsPanel() {
        super(null);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Sources are compared by identity, and an event from any other source is ignored.
        if (source == filtersButton) {
            showFilterDialog();
        } else if (source == profilingButton) {
            showProfilingDialog();
        }
        else if (source == triggersButton) {
            showTriggersDialog();
        }
        else if (source == customProbesButton) {
            showCustomProbesDialog();
        }
    }

    /**
     * Items are loaded before anything is selected so that the stored default is among the combo's
     * items. The profiling default is looked up on the config store itself, and the other three on
     * its options store.
     */
    protected void onReset() {
        loadFilters();
        loadProfilingSettings();
        loadTriggers();
        loadCustomProbes();

        ConfigStore configStore = ConfigStore.getInstance();
        GeneralSettings optionsStore = configStore.getOptionsStore();
        filterBox.setSelected(optionsStore.findFilterTemplate(optionsStore.getDefaultFilterTemplateId()));
        profilingBox.setSelected(configStore.findTemplate(optionsStore.getDefaultProfilingSettingsTemplateId()));
        triggersBox.setSelected(optionsStore.findTriggerSet(optionsStore.getDefaultTriggerSetId()));
        customProbesBox.setSelected(optionsStore.findCustomProbeSet(optionsStore.getDefaultCustomProbeSetId()));
    }

    private void loadTriggers() {
        triggersBox.setItems(ConfigStore.getInstance().getOptionsStore().getTriggerSets());
    }

    private void loadCustomProbes() {
        customProbesBox.setItems(ConfigStore.getInstance().getOptionsStore().getCustomProbeSets());
    }

    private void loadProfilingSettings() {
        // The custom templates are copied into a fresh list before that list is handed to the
        // combo.
        List unified = new ArrayList();
        unified.addAll(ConfigStore.getInstance().getCustomTemplates());
        profilingBox.setItems(unified);
    }

    /**
     * Writes all four selected ids to the options store as the new defaults, then always reports
     * the page as complete.
     */
    public boolean isComplete() {
        GeneralSettings optionsStore = ConfigStore.getInstance().getOptionsStore();

        // Each selection must be Identified or this cast throws; no selection stores an empty id.
        optionsStore.setDefaultFilterTemplateId(EntryNames.idOf((Identified)filterBox.getSelected()));
        optionsStore.setDefaultProfilingSettingsTemplateId(EntryNames.idOf((Identified)profilingBox.getSelected()));
        optionsStore.setDefaultTriggerSetId(EntryNames.idOf((Identified)triggersBox.getSelected()));
        optionsStore.setDefaultCustomProbeSetId(EntryNames.idOf((Identified)customProbesBox.getSelected()));

        return true;
    }

    private void createComponents() {
        // Each combo has its own renderer; the filter and probe renderers draw a placeholder with
        // its own icon for a null entry.
        filterBox = new ItemComboPanel(new DefaultExcludesRenderer());
        filterBox.setName("filters");
        profilingBox = new ItemComboPanel(new NoTemplateIcon());
        profilingBox.setName("profilingSettings");
        triggersBox = new ItemComboPanel(new TriggerListCellRenderer());
        triggersBox.setName("triggers");
        customProbesBox = new ItemComboPanel(new NoCustomProbesRenderer());
        customProbesBox.setName("customProbes");

        filtersButton = new JButton("Manage");
        profilingButton = new JButton("Manage");
        triggersButton = new JButton("Manage");
        customProbesButton = new JButton("Manage");
    }

    private void layoutPanel() {
        // wrap puts each titled panel on its own row, fillx stretches them across the width, and
        // the bottom inset of 80 leaves space below the last one.
        setLayout(new MigLayout("insets 0 0 80 0, wrap, fillx"));
        add(createFiltersPanel(), "growx");
        add(createProfilingPanel(), "growx");
        add(createTriggersPanel(), "growx");
        add(createCustomProbesPanel(), "growx");

        FrontendUtil.enableHelp(this, SESSION_DEFAULTS_KEY);
    }

    private JPanel createFiltersPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Filters");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));

        panel.add(new WrappingTextLabel("The method call recording filters of a new session will be set to the following " +
                "default filter template. You can save your own filters templates on the \"Filter Settings\" tab of the session settings.\n"), "growx");

        // split keeps the combo and its button on one row, and the shared sgy group gives them
        // equal height; the same pattern is used in each titled panel.
        panel.add(filterBox, "growx, split, sgy button");
        panel.add(filtersButton, "sgy button");

        return panel;
    }

    private JPanel createProfilingPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Profiling Settings");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));

        panel.add(new WrappingTextLabel("The profiling settings of a new session will be set to the following " +
                "template. You can save your own templates on the \"Profiling Settings\" tab of the session settings.\n"), "growx");

        panel.add(profilingBox, "growx, split, sgy button");
        panel.add(profilingButton, "sgy button");

        return panel;
    }

    private JPanel createTriggersPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Triggers");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));

        panel.add(new WrappingTextLabel("The triggers of a new session will be set to the following default trigger set. " +
                "You can save trigger sets on the \"Filter Settings\" tab of the session settings.\n"), "growx");

        panel.add(triggersBox, "growx, split, sgy button");
        panel.add(triggersButton, "sgy button");

        return panel;
    }

    private JPanel createCustomProbesPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Custom Probes");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));

        panel.add(new WrappingTextLabel("The custom probes of a new session will be set to the following " +
                "default custom probe set. You can save custom probe sets on the \"JEE & Probes\" tab of the session settings.\n"), "growx");

        panel.add(customProbesBox, "growx, split, sgy button");
        panel.add(customProbesButton, "sgy button");

        return panel;
    }

    private void addListeners() {
        filtersButton.addActionListener(this);
        profilingButton.addActionListener(this);
        triggersButton.addActionListener(this);
        customProbesButton.addActionListener(this);
    }

    private void showFilterDialog() {
        // Created on the first click and kept in a field so that later clicks reuse it.
        if (filterDialog == null)
            filterDialog = new FilterTemplateStore(getOwnerPage());

        GeneralSettings optionsStore = ConfigStore.getInstance().getOptionsStore();
        // The dialog opens on the current filter templates; its result holds the list as the
        // dialog left it.
        TemplateSaveResult result = filterDialog.showDialog(TemplateOperation.SHOW, optionsStore.getFilterTemplates());
        // The lists are replaced only when the dialog changed them; otherwise nothing changes.
        if (!result.getTemplates().equals(optionsStore.getFilterTemplates())) {
            // The new list is stored first, and loadFilters then reads it back from the options
            // store into the combo.
            optionsStore.setFilterTemplates(result.getTemplates());
            loadFilters();
        }
    }

    private void loadFilters() {
        filterBox.setItems(ConfigStore.getInstance().getOptionsStore().getFilterTemplates());
    }

    private void showProfilingDialog() {
        if (profilingDialog == null)
            profilingDialog = new TemplateManagerDialog(getOwnerPage());

        ConfigStore configStore = ConfigStore.getInstance();
        // Same flow as the filter dialog, except that the profiling templates live on the config
        // store itself rather than on its options store.
        TemplateSaveResult result = profilingDialog.showDialog(TemplateOperation.SHOW, configStore.getCustomTemplates());
        if (!result.getTemplates().equals(configStore.getCustomTemplates())) {
            configStore.setCustomTemplates(result.getTemplates());
            loadProfilingSettings();
        }
    }

    private void showTriggersDialog() {
        if (triggersDialog == null)
            triggersDialog = new TriggerSetListPanel(getOwnerPage());

        GeneralSettings optionsStore = ConfigStore.getInstance().getOptionsStore();
        // Same flow as the filter dialog, using the trigger sets of the options store; only a
        // changed list is stored and reloaded through loadTriggers.
        TemplateSaveResult result = triggersDialog.showDialog(TemplateOperation.SHOW, optionsStore.getTriggerSets());
        if (!result.getTemplates().equals(optionsStore.getTriggerSets())) {
            optionsStore.setTriggerSets(result.getTemplates());
            loadTriggers();
        }
    }

    private void showCustomProbesDialog() {
        if (customProbesDialog == null)
            customProbesDialog = new CustomProbeSetActions(getOwnerPage());

        GeneralSettings optionsStore = ConfigStore.getInstance().getOptionsStore();
        // Same flow for custom probe sets: when the returned list differs, it is stored and then
        // loaded into the combo through loadCustomProbes.
        TemplateSaveResult result = customProbesDialog.showDialog(TemplateOperation.SHOW, optionsStore.getCustomProbeSets());
        if (!result.getTemplates().equals(optionsStore.getCustomProbeSets())) {
            optionsStore.setCustomProbeSets(result.getTemplates());
            loadCustomProbes();
        }
    }
    
}
