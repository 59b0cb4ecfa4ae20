/*
 * Shows a dialog for the owner window's session with summaries of its profiling template, filter
 * rules and enabled triggers, Edit buttons that open a settings editor on a chosen tab, and two
 * checkboxes for recording CPU data and allocations on startup. Each time the dialog is shown, the
 * checkbox states are copied from the session's CPU configuration, handed to the PerformancePanel
 * through saveStartupOptions, and the three summaries are rebuilt. Every checkbox click hands the
 * new pair of values to that panel again. Cancelling writes the checkbox states back into the
 * session and saves it.
 */
package com.zendeno.frontend.classpath;

import com.app.ui.OkCancelDialog;
import com.app.ui.StyledTextPanel;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.frontend.SessionWindow;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.triggers.Trigger;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for editing a session's startup recording options and opening its profiling, filter
 * and trigger settings.
 */
public class StartupDialog extends OkCancelDialog {
    private static final String STARTUP_DIALOG_KEY = "zendeno.sessions.startupDialog";
    private static final int DIALOG_WIDTH = 500;

    /**
     * Supplies the parent frame and the session that every load, save and summary refresh reads;
     * it is assigned only in the constructor.
     */
    private SessionWindow owner;

    private StyledTextPanel profilingSettingsLabel;
    private JButton profilingEditButton;
    private StyledTextPanel filterSettingsLabel;
    private JButton filterEditButton;
    private StyledTextPanel triggerSettingsLabel;
    private JButton triggerEditButton;
    /**
     * Panel shown below the two bordered panels; it receives the session and the current checkbox
     * values on each saveStartupOptions call.
     */
    private PerformancePanel saveAction;
    private JCheckBox recordCpuCheckBox;
    private JCheckBox recordAllocCheckBox;

    public StartupDialog(SessionWindow owner) {
        super(owner.getFrame());
        this.owner = owner;

        // The widget fields stay null until createButtons runs, so it comes first; addListeners
        // later registers this dialog on those same widgets.
        createButtons();
        installEscapeBinding();
        layoutDialog();
        addListeners();
    }

    @Override
    protected String getHelpKey() {
        return STARTUP_DIALOG_KEY;
    }

    @Override
    protected String getDialogTitle() {
        return "Session Startup";
    }

    /**
     * Edit buttons go to openEditor with the name of the tab to show, either checkbox goes to
     * saveStartupOptions, and any other source, such as the inherited dialog buttons, goes to the
     * superclass handler.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == profilingEditButton) {
            openEditor("profiling");
        } else if (source == filterEditButton) {
            openEditor("filters");
        } else if (source == triggerEditButton) {
            openEditor("triggers");
        } else if (source == recordAllocCheckBox || source == recordCpuCheckBox) {
            saveStartupOptions();
        } else {
            super.actionPerformed(e);
        }
    }

    public void setVisible(boolean b) {
        if (b) {
            // Reloading before each showing makes the checkboxes and summaries reflect the session
            // as it is now, not as it was left by an earlier opening.
            loadStartupOptions();
        }
        
        super.setVisible(b);
    }
    
    @Override
    protected int getPreferredWidth() {
        return DIALOG_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return -1;
    }

    @Override
    protected void createButtons() {
        super.createButtons();

        profilingSettingsLabel = new StyledTextPanel();
        profilingEditButton = new JButton("Edit");
        filterSettingsLabel = new StyledTextPanel();
        filterEditButton = new JButton("Edit");
        triggerSettingsLabel = new StyledTextPanel();
        triggerEditButton = new JButton("Edit");
        saveAction = new PerformancePanel();
        recordCpuCheckBox = new JCheckBox("Record CPU data on startup");
        recordAllocCheckBox = new JCheckBox("Record allocations on startup");
    }

    @Override
    protected JComponent createContentComponent() {
        // One fill column that wraps after each component, so the settings panel, startup panel
        // and performance panel stack vertically at full width.
        JPanel content = new JPanel(new MigLayout("insets 5, fillx, wrap", "[fill, grow]", "[][][]"));
        content.add(createSettingsPanel());
        content.add(createStartupPanel());
        content.add(saveAction);

        return content;
    }

    private Component createSettingsPanel() {
        // Three columns: the caption, the summary text that takes the spare width, and the Edit
        // button; addSettingRow ends each row with wrap.
        JPanel result = new JPanel(new MigLayout("", "[][fill, grow][]", ""));
        result.setBorder(BorderFactory.createTitledBorder("Settings"));
        addSettingRow("Profiling settings:", profilingSettingsLabel, profilingEditButton, result);
        addSettingRow("Filter settings:", filterSettingsLabel, filterEditButton, result);
        addSettingRow("Trigger settings:", triggerSettingsLabel, triggerEditButton, result);

        return result;
    }

    private void addSettingRow(String title, StyledTextPanel settingsLabel, JButton editButton, JPanel result) {
        result.add(new JLabel(title));
        result.add(settingsLabel);
        result.add(editButton, "wrap");
    }

    private JPanel createStartupPanel() {
        JPanel result = new JPanel(new GridBagLayout());
        result.setBorder(BorderFactory.createTitledBorder("Startup"));
        // One constraints object is reused and only gridy changes, so the CPU checkbox sits on row
        // 0 and the allocation checkbox on row 1, both left-aligned in a column that takes extra
        // width.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        result.add(recordCpuCheckBox, constraints);
        constraints.gridy++;
        result.add(recordAllocCheckBox, constraints);

        return result;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        profilingEditButton.addActionListener(this);
        filterEditButton.addActionListener(this);
        triggerEditButton.addActionListener(this);
        recordAllocCheckBox.addActionListener(this);
        recordCpuCheckBox.addActionListener(this);
    }

    protected void onActivated() {
        super.onActivated();

        getOkButton().requestFocus();
    }

    @Override
    protected void onCancel() {
        // Cancelling still stores both checkbox states in the session's CPU configuration and
        // saves the session before the superclass handles the cancel.
        SessionConfig2 session = owner.getSession();
        ProfilingSettings cpuConfig = session.getCpuConfig();
        cpuConfig.setRecordCpuOnStartup(recordCpuCheckBox.isSelected());
        cpuConfig.setRecordAllocOnStartup(recordAllocCheckBox.isSelected());
        session.saveSession();
        super.onCancel();
    }

    private void openEditor(String tab) {
        // Points the editor instance at this window's session and the requested tab before showing
        // it; its confirmed and changed flags are read after setVisible returns.
        SessionSettingsDialog editor = SessionSettingsDialog.getInstance(this, owner);
        editor.setSession(owner.getSession());
        editor.setInitialTab(tab);
        editor.setVisible(true);

        if (!editor.isConfirmed() && editor.isChanged()) {
            editor.commit();
            saveStartupOptions();
            refreshLabels();
        }
    }

    private void saveStartupOptions() {
        // Builds a fresh map of both checkbox states, for example recordCpuOnStartup true and
        // recordAllocOnStartup false when only CPU is ticked, and passes it with the session to
        // the performance panel; the session is not saved here.
        Map<String, Object> updatedValues = new HashMap<String, Object>();
        updatedValues.put("recordCpuOnStartup", recordCpuCheckBox.isSelected());
        updatedValues.put("recordAllocOnStartup", recordAllocCheckBox.isSelected());
        saveAction.update(owner.getSession(), updatedValues);
    }

    private void refreshLabels() {
        SessionConfig2 session = owner.getSession();
        updateProfilingLabel(session);
        updateFilterLabel(session);
        updateTriggerLabel(session);
    }

    private void updateProfilingLabel(SessionConfig2 session) {
        String templateId = session.getTemplateId();
        ProfilingTemplate template = null;
        // An empty template id skips the lookup; both that case and a lookup returning null show
        // the customized text, and only a found template shows its name in italic markup.
        if (templateId.length() > 0) {
            template = AppServices.getInstance().findTemplate(templateId);
        }
        if (template != null) {
            profilingSettingsLabel.setText("Template: {" + template.getName() + ":italic}");
        } else {
            profilingSettingsLabel.setText("[Customized profiling settings]");
        }
    }

    private void updateFilterLabel(SessionConfig2 session) {
        // Disabled filters win over the rule count; otherwise the top-level rule count picks the
        // text, so 0 gives the no-rules message, 1 gives {1:bold} filter rule and 3 gives {3:bold}
        // filter rules.
        if (session.getCpuConfig().isFiltersDisabled()) {
            filterSettingsLabel.setText("Filters have been disabled for sampling");
        } else {
            int size = session.getFilters().getRules().size();
            if (size == 0) {
                filterSettingsLabel.setText("No filter rules for method call recording defined");
            } else {
                filterSettingsLabel.setText("{" + size + ":bold} filter rule" + (size == 1 ? "" : "s") + " for method call recording");
            }
        }
    }

    private void updateTriggerLabel(SessionConfig2 session) {
        List<Trigger> triggers = session.getTriggers().getTriggerList();
        // Only enabled triggers count: three triggers with two enabled show {2:bold} active
        // triggers, while an empty list or one with none enabled shows the no-active message.
        int size = 0;
        for (Trigger trigger : triggers) {
            if (trigger.isEnabled()) {
                size++;
            }
        }
        if (size > 0) {
            triggerSettingsLabel.setText("{" + size + ":bold} active triggers");
        } else {
            triggerSettingsLabel.setText("No active triggers");
        }
    }

    private void loadStartupOptions() {
        SessionConfig2 session = owner.getSession();
        ProfilingSettings parent = session.getCpuConfig();
        // setSelected does not fire action events, so these calls never reach actionPerformed;
        // saveStartupOptions is called explicitly to pass the loaded values to the performance
        // panel.
        recordCpuCheckBox.setSelected(parent.isRecordCpuOnStartup());
        recordAllocCheckBox.setSelected(parent.isRecordAllocOnStartup());
        saveStartupOptions();
        refreshLabels();
    }
}
