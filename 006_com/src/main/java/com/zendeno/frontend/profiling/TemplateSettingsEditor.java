/*
 * Editor panel where a profiling settings template is chosen, customized or saved, showing a
 * description, an HTML overview of key settings and an overhead estimate for the owner dialog's
 * session. Selecting a template copies it into that session and sets the template id; the
 * customize button opens the cached profiling settings dialog on the same session, and the save
 * button stores the session into a custom template through a manager dialog. reloadTemplates
 * rebuilds the list from the configuration store, and its programmatic selection fires the combo's
 * action event and so runs onTemplateSelected. Two flags are shared: changed tells the owner
 * dialog that the session was altered, and updatingCombo stops reloads from marking the page
 * dirty.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.actions.SaveSnapshotAction;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.session.DescribedItem;
import com.welneria.framework.templates.TemplateOperation;
import com.welneria.framework.templates.TemplateSaveResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class TemplateSettingsEditor extends AbstractOptionPanel implements ActionListener {

    private static final String settingsKey = "zendeno.sessions.profiling.settings";

    private JButton saveAsButton;

    private JButton customizeButton;

    private JComboBox templateCombo;

    private com.zendeno.frontend.settings.OverheadPanel overheadPanel;

    private WrappingTextLabel descriptionArea;

    private DetailLabel overviewArea;

    private TemplateSettingsDialog owner;

    private TemplateManagerDialog saveDialog;

    /**
     * Set by a template selection and by a modified customization, cleared at the end of onReset,
     * and read by the owner dialog's onShown.
     */
    private boolean changed;

    /**
     * True only inside reloadTemplates while the selection is being set, so onTemplateSelected
     * then skips markPageDirty.
     */
    private boolean updatingCombo;

    /**
     * Listeners are registered last, after the buttons and the combo exist.
     */
    public TemplateSettingsEditor(TemplateSettingsDialog ownerDialog) {
        super(ownerDialog);
        owner = ownerDialog;
        createComponents();
        layoutComponents();
        registerListeners();
    }

    /**
     * Dispatches on the event source; combo events come both from user choices and from
     * setSelectedItem calls.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == customizeButton) {
            openCustomizeDialog();
        } else if (source == saveAsButton) {
            saveAsTemplate();
        } else if (source == templateCombo) {
            onTemplateSelected();
        }
    }

    public boolean isChanged() {
        return changed;
    }

    protected String getSettingsKey() {
        return settingsKey;
    }

    protected String getTitle() {
        return "Profiling Settings";
    }

    @Override
    protected boolean computeEnabled() {
        return true;
    }

    /**
     * When reloadTemplates selects an entry, that runs onTemplateSelected and sets changed, so the
     * flag is cleared only afterwards; reversing the two steps would leave it true after the
     * reset.
     */
    @Override
    protected void onReset() {
        super.onReset();
        reloadTemplates();

        changed = false;
    }

    private void createComponents() {
        saveAsButton = new JButton("Save As Template", SaveSnapshotAction.smallIcon);
        // save
        saveAsButton.setName("save");
        customizeButton = new JButton("Customize Profiling Settings", TemplateCellRenderer.customIcon);
        // customize
        customizeButton.setName("customize");
        templateCombo = new JComboBox();
        // templates
        templateCombo.setName("templates");
        templateCombo.setRenderer(new TemplateCellRenderer());
        descriptionArea = new WrappingTextLabel();
        // A zero minimum size lets the layout shrink the text areas below their preferred size.
        descriptionArea.setMinimumSize(new Dimension(0, 0));
        overviewArea = new DetailLabel();
        overviewArea.setMinimumSize(new Dimension(0, 0));
        // Same-package subclass with its own title text.
        overheadPanel = new OverheadPanel(this);
    }

    private void layoutComponents() {
        // Six rows: label, combo, buttons, description, overview and overhead, where only the
        // fifth, the overview, grows. The sgy button group gives the combo and both buttons one
        // height, and the push gaps centre the two buttons.
        setLayout(new MigLayout("insets 0, fillx", "[]", "[][][][][grow][]"));

        add(new JLabel("Select a profiling settings template:"), "wrap");
        add(templateCombo, "growx, sgy button, wmin 0, wrap");
        add(customizeButton, "split 2, sgy button, gapleft push");
        add(saveAsButton, "sgy button, gapright push, wrap");

        add(createTitledPanel("Description", descriptionArea), "grow, height 150, wrap");
        add(createTitledPanel("Overview of Important Settings", overviewArea), "grow, wrap");

        add(overheadPanel, "growx");

        FrontendUtil.enableHelp(this, settingsKey);
    }

    /**
     * Puts the text in a ScrollableTextPanel inside a borderless scroll pane whose viewport takes
     * the titled panel's background, so the text scrolls vertically inside the titled border.
     */
    private JPanel createTitledPanel(String title, JTextComponent textComponent) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));

        JScrollPane scrollPane = new JScrollPane(new ScrollableTextPanel(this, textComponent));
        scrollPane.setBorder(null);
        scrollPane.getViewport().setBackground(panel.getBackground());
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    private void registerListeners() {
        saveAsButton.addActionListener(this);
        customizeButton.addActionListener(this);
        templateCombo.addActionListener(this);
    }

    private void openCustomizeDialog() {
        // The cached dialog is looked up by window: this dialog while it is visible, otherwise its
        // parent window. It is handed this editor's current session.
        ProfilingSettingsDialog dialog = ProfilingSettingsDialog.getInstance(owner.isVisible() ? owner : owner.getParentWindow(), owner.getSettings());
        com.zendeno.session.Session session2 = owner.getSession2(); // current session
        dialog.setSession(session2);
        dialog.setVisible(true);

        // The result is read after setVisible returns, and the editor acts only when the dialog
        // was not confirmed but reports modifications; the session then no longer matches a
        // template, so its id is cleared before the list is rebuilt.
        if (!dialog.isConfirmed() && dialog.isModified()) {
            session2.setTemplateId("");
            changed = true;
            reloadTemplates();
            refreshOverhead();
            refreshOverview(); // 满足自定义的选项之后更新概述信息
            markPageDirty();
        }
    }

    public void refresh() {
        reloadTemplates();
    }

    private void refreshOverhead() {
        overheadPanel.updateOverhead(owner.getSession2(), null);
    }

    private void onTemplateSelected() {
        // The cast holds because reloadTemplates is the only place in this class that installs a
        // model, and it always installs a TemplateComboBoxModel.
        TemplateComboBoxModel model = (TemplateComboBoxModel) templateCombo.getModel();
        descriptionArea.setText(model.getSelectedDescription());

        Session session2 = owner.getSession2();
        Object selectedItem = model.getSelectedItem();
        // A template selection overwrites the session's settings with the template's and records
        // its id, so picking a system template replaces any earlier customization.
        if (selectedItem instanceof DescribedItem) {
            DescribedItem template = (DescribedItem) selectedItem;
            template.copyTo(session2);
            session2.setTemplateId(template.getId());
        } else { // "[Customized Settings]"
            session2.setTemplateId(""); // This will reset template id
        }
        // skip while the combo model is being reloaded
        if (!updatingCombo)
            markPageDirty();
        changed = true;
        refreshOverhead();
        refreshOverview(); // 选中 template 之后更新概述信息
    }

    /**
     * Rebuilds the overview from the current session as an HTML table with one row per setting;
     * the auto-tuning row appears only for dynamic instrumentation.
     */
    private void refreshOverview() {
        Session session2 = owner.getSession2();

        StringBuilder htmlBuilder = new StringBuilder("<table cellspacing=3 cellpadding=0>");

        appendRow("Method call recording", describeMethodRecording(session2), htmlBuilder);
        if (session2.getInstrumentationType() == RecordingType.DYNAMIC_INSTRUMENTATION) {
            appendRow("Auto-tuning", yesNo(session2.isAutoTuneInstrumentation()), htmlBuilder);
        }

        appendRow("CPU time measurement", describeCpuTime(session2), htmlBuilder);
        appendRow("Java EE awareness", describeJavaEe(session2), htmlBuilder);
        appendRow("Allocation call stack recording", formatAllocationStacks(session2), htmlBuilder);
        appendRow("Record allocation times", yesNo(session2.isChronoHeap()), htmlBuilder);
        appendRow("Keep VM alive", yesNo(session2.isVmCannotExit()), htmlBuilder);

        htmlBuilder.append("</table>");
        overviewArea.setText(htmlBuilder.toString());
    }

    private String yesNo(boolean b) {
        return b ? "Yes" : "No";
    }

    private String formatAllocationStacks(Session session2) {
        return session2.getAllocTreeRecordingType().toString();
    }

    /**
     * Yields "Java EE Component detection" when component detection is on and "disabled"
     * otherwise, since the builder starts empty and the separator adds nothing to an empty
     * builder.
     */
    private String describeJavaEe(Session session2) {
        StringBuilder builder = new StringBuilder();
        if (session2.isComponentDetection()) {
            appendSeparator(builder);
            builder.append("Java EE Component detection");
        }
        if (builder.length() == 0) {
            builder.append("disabled");
        }
        return builder.toString();
    }

    /**
     * Adds a comma only between items, so the first item gets no leading separator.
     */
    private void appendSeparator(StringBuilder builder) {
        if (builder.length() > 0) {
            builder.append(", ");
        }
    }

    private String describeCpuTime(Session session2) {
        return session2.getTimeType().toString();
    }

    /**
     * Returns Disabled when CPU profiling is off; otherwise it returns the recording type's text,
     * with the line-number suffix added only for dynamic instrumentation with line numbers on.
     */
    private String describeMethodRecording(Session session2) {
        StringBuilder s = new StringBuilder();
        if (session2.isDisableCpuProfiling()) {
            s.append("Disabled");
        } else {
            RecordingType type = session2.getInstrumentationType();
            s.append(type);
            if (type == RecordingType.DYNAMIC_INSTRUMENTATION && session2.isLineNumbers()) {
                s.append(" with line number resolution");
            }
        }
        return s.toString();
    }

    /**
     * Appends one table row with the subject and its value in bold; for example, Keep VM alive and
     * No give <tr><td>Keep VM alive:&nbsp;&nbsp;</td><td><b>No</b></tr>.
     */
    private void appendRow(String subject, String description, StringBuilder builder) {
        builder.append("<tr><td>");
        builder.append(subject);
        builder.append(":&nbsp;&nbsp;</td><td><b>");
        builder.append(description);
        builder.append("</b></tr>");
    }

    /**
     * Installs a fresh model from the store's system and custom lists and selects the session's
     * template, or the customized label when the session has none.
     */
    private void reloadTemplates() {
        Session session2 = owner.getSession2(); // current session
        ConfigStore store = ConfigStore.getInstance();
        templateCombo.setModel(new TemplateComboBoxModel(store.getTemplates(), store.getCustomTemplates()));
        DescribedItem selectedTemplate = session2.getTemplate();

        // Set after setModel and only around the selection, so the action event fired by
        // setSelectedItem updates the session and the views without marking the page dirty.
        updatingCombo = true;
        if (selectedTemplate == null) {
            templateCombo.setSelectedItem(TemplateComboBoxModel.CUSTOMIZED_LABEL);
        } else {
            templateCombo.setSelectedItem(selectedTemplate);
        }
        updatingCombo = false;
    }

    /**
     * The manager dialog is created once and reused. A confirmed dialog replaces the store's
     * custom list; a result that is not cancelled saves the session into a template, creating a
     * new custom template unless an existing one was selected under the same name. For example,
     * selecting Fast and entering Fast2 creates a new template Fast2 and leaves Fast unchanged.
     */
    private void saveAsTemplate() {
        if (saveDialog == null) {
            saveDialog = new TemplateManagerDialog(owner.getOwnerWindow());
        }

        ConfigStore store = ConfigStore.getInstance();
        TemplateSaveResult result =
                saveDialog.showDialog(TemplateOperation.SAVE, store.getCustomTemplates());
        if (saveDialog.isConfirmed()) {
            store.setCustomTemplates(result.getTemplates());
        }

        if (!result.isCancelled()) {
            DescribedItem selectedTemplate = (DescribedItem) result.getSelected();
            String templateName = result.getName();

            DescribedItem template;
            if (selectedTemplate == null ||
                    !((DescribedItem) result.getSelected()).getName().equals(templateName)) {
                template = new DescribedItem();
                template.resetIdFromDefault();
                template.setName(templateName);
                store.getCustomTemplates().add(template);
            } else {
                template = selectedTemplate;
            }

            Session session2 = owner.getSession2();
            // Session values are copied into the template, and the session then refers to it by
            // id.
            session2.copyTo(template);
            session2.setTemplateId(template.getId());
        }

        // The list is rebuilt and the page marked dirty if either the custom list or a template
        // changed.
        if (saveDialog.isConfirmed() || !result.isCancelled()) {
            reloadTemplates();
            markPageDirty();
        }
    }

}
