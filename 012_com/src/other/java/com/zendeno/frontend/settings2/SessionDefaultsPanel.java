/*
 * A settings page with three combo boxes for the defaults a new session receives: filter template,
 * profiling template and trigger set, each with a Manage button. onCreated fills the combos and
 * selects the current defaults, and isInputValid writes the selected ids back to JvmRegistry. Each
 * Manage button goes through actionPerformed to a chooser dialog built on first use; an accepted
 * list is stored and then reloaded into its combo. Shared state is reached through
 * AppServices.getInstance() on every access rather than held in fields.
 */
package com.zendeno.frontend.settings2;

import com.zendeno.frontend.FrontendUtil;
import com.app.common.ui.chooser.ChooserResult;
import com.A.A.B.chooser.DialogMode;
import com.A.A.B.chooser.EntryComboPanel;
import com.A.A.B.chooser.EntryNames;
import com.app.ui.LookAndFeelUtils;
import com.app.ui.MessageLabel;
import com.app.ui.ValidatingPanel;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.classpath.SessionInfoSettings;
import com.zendeno.frontend.cpusettings.ProfilingTemplateList;
import com.zendeno.frontend.cpusettings.TemplateCellRenderer;
import com.zendeno.frontend.filters.model.FilterTemplate;
import com.zendeno.frontend.filters.ui.FilterTemplatesPanel;
import com.zendeno.frontend.triggers.IdentifiedItem;
import com.zendeno.frontend.triggers.ui.TriggerSetHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SessionDefaultsPanel
    extends ValidatingPanel
    implements ActionListener
{
    /**
     * Help topic key registered on the panel.
     */
    private static final String SESSION_DEFAULTS_KEY = "zendeno.generalSettings.sessionDefaults";

    private EntryComboPanel<FilterTemplate>    filterTemplates;
    private EntryComboPanel<SessionInfoSettings> profilingTemplates;
    private EntryComboPanel<IdentifiedItem>     triggerSets;
    private JButton                     filterManageButton;
    private JButton                     profilingManageButton;
    private JButton                     triggerManageButton;
    private FilterTemplatesPanel        filterDialog;
    private ProfilingTemplateList profilingDialog;
    private TriggerSetHandler           triggerSetDialog;

    public SessionDefaultsPanel(GeneralSettingsDialog ownerDialog)
    {
        super(ownerDialog);
        // Order matters: layout and listener registration use the components that createComponents
        // makes.
        createComponents();
        layoutComponents();
        registerListeners();
    }

    /**
     * Creates no components or listeners, so the methods that touch the combos and buttons work
     * only on an instance built with the other constructor.
     */
    public SessionDefaultsPanel()
    {
        super(null);
    }

    public void actionPerformed(ActionEvent evt)
    {
        // Compares by identity with the three buttons; any other source is ignored.
        Object source = evt.getSource();
        if (source == filterManageButton) {
            manageFilters();
        } else if (source == profilingManageButton) {
            manageProfiling();
        } else if (source == triggerManageButton) {
            manageTriggers();
        }
    }

    protected void onCreated()
    {
        // Lists are reloaded first, then each combo is set to the entry found for its stored
        // default id; the profiling default is looked up through AppServices, the other two
        // through JvmRegistry.
        reloadFilterTemplates();
        reloadProfilingTemplates();
        reloadTriggers();
        AppServices appServices = AppServices.getInstance();
        JvmRegistry jvmRegistry = appServices.getJvmRegistry();
        filterTemplates.setSelected(jvmRegistry.findFilterTemplate(jvmRegistry.getDefaultFilterTemplateId()));
        profilingTemplates.setSelected(appServices.findProfilingTemplate(jvmRegistry
                                                      .getDefaultProfilingSettingsTemplateId()));
        triggerSets.setSelected(jvmRegistry.findTriggerSet(jvmRegistry.getDefaultTriggerSetId()));
    }

    private void reloadTriggers()
    {
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        triggerSets.setItems(jvmRegistry.getTriggerSets());
    }

    private void reloadProfilingTemplates()
    {
        // System templates come first, then user templates; only the user ones are passed to the
        // Manage dialog.
        List items = new ArrayList();
        items.addAll(AppServices.getInstance().getSystemTemplates());
        items.addAll(AppServices.getInstance().getUserTemplates());
        profilingTemplates.setItems(items);
    }

    private void reloadFilterTemplates()
    {
        filterTemplates.setItems(AppServices.getInstance().getJvmRegistry()
                                 .getFilterTemplates());
    }

    /**
     * Stores the three selected ids as the new registry defaults as a side effect and always
     * returns true.
     */
    public boolean isInputValid()
    {
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        jvmRegistry.setDefaultFilterTemplateId(EntryNames.idOf(filterTemplates.getSelected()));
        jvmRegistry.setDefaultProfilingSettingsTemplateId(EntryNames.idOf(profilingTemplates.getSelected()));
        jvmRegistry.setDefaultTriggerSetId(EntryNames.idOf(triggerSets.getSelected()));
        return true;
    }

    private void createComponents()
    {
        filterTemplates = new EntryComboPanel<FilterTemplate>(new FilterTemplateRenderer());
        // The filter and trigger combos allow an empty selection; the profiling combo does not.
        filterTemplates.setAllowNull(true);
        profilingTemplates = new EntryComboPanel<SessionInfoSettings>(new TemplateCellRenderer());
        triggerSets = new EntryComboPanel<IdentifiedItem>(new TriggerSetRenderer());
        triggerSets.setAllowNull(true);
        filterManageButton = new JButton("Manage");
        profilingManageButton = new JButton("Manage");
        triggerManageButton = new JButton("Manage");
    }

    private void layoutComponents()
    {
        // wrap puts each titled panel on its own row, and growx stretches it to the full width.
        setLayout(new MigLayout("insets 0, wrap, fillx"));
        add(createFilterPanel(), "growx");
        add(createProfilingPanel(), "growx");
        add(createTriggerPanel(), "growx");
        FrontendUtil.enableHelp(this, SESSION_DEFAULTS_KEY);
    }

    private JPanel createFilterPanel()
    {
        JPanel panel = LookAndFeelUtils.createTitledPanel("Filter Settings Defaults");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        panel.add(new MessageLabel("The method call recording filters of a new session will be "
                                   + "set to the following default filter template. You can save "
                                   + "your own filters templates on the \"Filter Settings\" tab of the "
                                   + "session settings.\n"), "growx");
        // split keeps the combo and button in one cell, and the shared size group "sgy button"
        // gives them equal height.
        panel.add(filterTemplates, "growx, split, sgy button");
        panel.add(filterManageButton, "sgy button");
        return panel;
    }

    private JPanel createProfilingPanel()
    {
        JPanel panel = LookAndFeelUtils.createTitledPanel("Profiling Settings Defaults");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        panel.add(new MessageLabel("The profiling settings of a new session will be set to "
                                   + "the following template. You can save your own templates on the "
                                   + "\"Profiling Settings\" tab of the session settings.\n"), "growx");
        panel.add(profilingTemplates, "growx, split, sgy button");
        panel.add(profilingManageButton, "sgy button");
        return panel;
    }

    private JPanel createTriggerPanel()
    {
        JPanel panel = LookAndFeelUtils.createTitledPanel("Trigger Settings Defaults");
        panel.setLayout(new MigLayout("insets 0, wrap, fillx"));
        panel.add(new MessageLabel("The triggers of a new session will be set to the following"
                                   + " default trigger set. You can save trigger sets on the \"Filter"
                                   + " Settings\" tab of the session settings.\n"), "growx");
        panel.add(triggerSets, "growx, split, sgy button");
        panel.add(triggerManageButton, "sgy button");
        return panel;
    }

    private void registerListeners()
    {
        filterManageButton.addActionListener(this);
        profilingManageButton.addActionListener(this);
        triggerManageButton.addActionListener(this);
    }

    private void manageFilters()
    {
        // Built on first use and reused for later clicks.
        if (filterDialog == null)
            filterDialog = new FilterTemplatesPanel(getOwnerDialog());
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        ChooserResult<List<FilterTemplate>> result
                               = filterDialog.choose(DialogMode.SHOW, jvmRegistry
                                                     .getFilterTemplates());
        // Cancelling, or closing without a selection, discards the edits; otherwise the returned
        // list replaces the registry's templates and the combo is refilled.
        boolean canceled = filterDialog.isCancelled() || !filterDialog.hasSelection();
        if (!canceled) {
            jvmRegistry.setFilterTemplates(result.getValue());
            reloadFilterTemplates();
        }
    }

    private void manageProfiling()
    {
        if (profilingDialog == null)
            profilingDialog = new ProfilingTemplateList(getOwnerDialog());
        AppServices appServices = AppServices.getInstance();
        ChooserResult<List<SessionInfoSettings>> result
                                  = profilingDialog.choose(DialogMode.SHOW,
                                                           appServices.getUserTemplates());
        // Only user templates are edited; the result goes to setSelectedProfilingTemplate and the
        // combo is rebuilt with the system templates back in front.
        boolean canceled = profilingDialog.isCancelled() || !profilingDialog.hasSelection();
        if (!canceled) {
            appServices.setSelectedProfilingTemplate(result.getValue());
            reloadProfilingTemplates();
        }
    }

    private void manageTriggers()
    {
        if (triggerSetDialog == null)
            triggerSetDialog = new TriggerSetHandler(getOwnerDialog());
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        ChooserResult<List<IdentifiedItem>> result
                                        = triggerSetDialog.choose(DialogMode.SHOW, jvmRegistry
                                                                  .getTriggerSets());
        // Same rule as for filters: an accepted list replaces the registry's trigger sets and the
        // combo is refilled.
        boolean canceled = triggerSetDialog.isCancelled() || !triggerSetDialog.hasSelection();
        if (!canceled) {
            jvmRegistry.setTriggerSets(result.getValue());
            reloadTriggers();
        }
    }
}
