/*
 * Lets the user pick a profiling settings template for the session config of a
 * TemplateSettingsPage, customize that config in ProfilingSettingsDialog, or save it as a custom
 * template. Picking a template in the combo copies it into the SessionConfig and stores its key as
 * the template id; customizing clears the id. After each change, the description, an HTML overview
 * of key settings and the overhead note are rebuilt from the SessionConfig. loadTemplates rebuilds
 * the combo model from ProfilerConfig and reselects the current template with ignoreSelection set,
 * so a reload is not reported as a user change.
 */
package com.zendeno.frontend.profilingsettings;

import com.welneria.framework.selection.DialogAction;
import com.welneria.framework.selection.SelectionResult;
import com.welneria.framework.gui.CellFocusHandler;
import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;
import com.zendeno.settings.SessionDescription;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.frontend.actions.SaveAction;
import com.zendeno.frontend.session.OverheadPanel;
import com.zendeno.frontend.session.SessionAwarePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class ProfilingSettingsPanel extends SessionAwarePanel implements ActionListener
{
    public static final String CUSTOMIZE_NAME = "customize";

    /**
     * Typed reference to the owning page, used for its session config, windows, content model and
     * dialog parent.
     */
    private TemplateSettingsPage page2;

    private JButton saveButton;
    private JButton customizeButton;
    private ComboBoxBase<Object> templateCombo;
    private PlainTextArea descriptionArea;
    private HtmlTextPane overviewArea;
    private OverheadPanel overheadNote;

    private ProfilingSettingsTemplateList saveDialog;
    /**
     * True only while loadTemplates sets the combo selection, so that onTemplateChanged skips
     * notifyChanged.
     */
    private boolean ignoreSelection;


    public ProfilingSettingsPanel(TemplateSettingsPage page)
    {
        super(page);
        this.page2 = page;
        createWidgets();
        layoutComponents();
        addListeners();
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // One listener serves all three sources and dispatches by the identity of the event
        // source.
        Object src = event.getSource();
        if (src == customizeButton)
            editSettings();
        else if (src == saveButton)
            saveAsTemplate();
        else if (src == templateCombo)
            onTemplateChanged();
    }

    protected String getTitle()
    {
        return "Profiling Settings";
    }

    @Override
    protected boolean applyChanges()
    {
        // There is nothing to copy here, because the SessionConfig is updated directly whenever a
        // template is chosen, customized or saved.
        return true;
    }

    @Override
    protected void refresh()
    {
        super.refresh();

        // Reloading the combo also triggers onTemplateChanged, which refreshes the description,
        // overview and overhead note.
        loadTemplates();
    }

    private void createWidgets()
    {
        saveButton = new JButton("Save As Template", SaveAction.saveSmallIcon);
        saveButton.setName("save");
        CellFocusHandler.install(saveButton);

        customizeButton = new JButton("Customize Profiling Settings", TemplateCellRenderer.CUSTOM_ICON);
        customizeButton.setName(CUSTOMIZE_NAME);
        CellFocusHandler.install(customizeButton);

        templateCombo = new ComboBoxBase<Object>();
        templateCombo.setName("templates");
        // The shared renderer marks system and custom templates with different icons.
        templateCombo.setRenderer(new TemplateCellRenderer());

        descriptionArea = new PlainTextArea();
        descriptionArea.setMinimumSize(new Dimension(0, 0));

        overviewArea = new HtmlTextPane();
        overviewArea.setMinimumSize(new Dimension(0, 0));

        overheadNote = new OverheadPanel()
        {
            @Override
            protected String getSubtitle()
            {
                return "The overhead is calculated for the selected profiling settings. " +
                        "In addition, the active recordings add their own overhead.";
            }
        };
    }

    private void layoutComponents()
    {
        // The fifth row holds the overview panel and is the only row that grows vertically; the
        // description row gets a fixed height of 150.
        setLayout(new MigLayout("insets 0, fillx", "[]", "[][][][][grow][]"));

        add(new JLabel("Select a profiling settings template:"), "wrap");
        // sgy button puts the combo and both buttons in one vertical size group, so they get equal
        // height. wmin 0 stops a long template name from widening the panel.
        add(templateCombo, "growx, sgy button, wmin 0, wrap");
        // gapleft push on the first button and gapright push on the second centre the split pair.
        add(customizeButton, "split 2, sgy button, gapleft push");
        add(saveButton, "sgy button, gapright push, wrap");
        add(createTextPanel("Description", descriptionArea), "grow, height 150, wrap");
        add(createTextPanel("Overview of Important Settings", overviewArea), "grow, wrap");
        add(overheadNote, "growx");
    }

    private JPanel createTextPanel(String title, JTextComponent descriptionArea)
    {
        JPanel panel = new JPanel(new BorderLayout());
        SwingLafUtils.setTitledBorder(panel, title);
        // Wrapping the text in ScrollableTextPanel makes it follow the viewport width, so it
        // scrolls only vertically.
        JScrollPane scroll = new JScrollPane(new ScrollableTextPanel(descriptionArea));
        scroll.setBorder(null);
        // The viewport takes the panel's background, so the space below short text matches the
        // titled panel.
        scroll.getViewport().setBackground(panel.getBackground());
        panel.add(scroll, BorderLayout.CENTER);
        return panel;
    }

    private void addListeners()
    {
        saveButton.addActionListener(this);
        customizeButton.addActionListener(this);
        templateCombo.addActionListener(this);
    }

    private void editSettings()
    {
        // The settings dialog is parented to the page while the page is visible, and to the page's
        // parent window otherwise.
        ProfilingSettingsDialog settingsDialog = ProfilingSettingsDialog.getInstance(
                page2.isVisible() ? page2 : page2.getParentWindow(),
                page2.getContentModel());

        SessionConfig sessionConf = page2.getSessionConf();
        settingsDialog.setSessionConf(sessionConf);
        settingsDialog.setVisible(true);
        // Only an accepted, not cancelled, dialog changes anything; otherwise the combo and notes
        // stay as they were.
        if (settingsDialog.isCancelled() || !settingsDialog.isAccepted())
            return;

        // The edited settings no longer match a stored template, so the id is cleared before the
        // combo is reloaded.
        sessionConf.setTemplateId("");
        loadTemplates();
        updateOverheadNote();
        updateOverview();
        notifyChanged();
    }

    private void updateOverheadNote()
    {
        overheadNote.update(page2.getSessionConf(), null);
    }

    private void onTemplateChanged()
    {
        // Requires the model installed by loadTemplates, because the cast is made without a check.
        ProfilingSettingsTemplateComboModel model = (ProfilingSettingsTemplateComboModel) templateCombo.getModel();
        descriptionArea.setText(model.getSelectionDescription());

        SessionConfig sessionConf = page2.getSessionConf();
        Object item = model.getSelectedItem();
        // Only a SessionDescription carries settings. Any other selected item, such as the
        // "[Customized Settings]" string, leaves the config untouched and just clears the id.
        if (item instanceof SessionDescription)
        {
            SessionDescription sessionDesc = (SessionDescription) item;
            sessionDesc.applyTo(sessionConf);
            sessionConf.setTemplateId(sessionDesc.getKey());
        } else
        {
            sessionConf.setTemplateId("");
        }
        // Selections made by loadTemplates are not user changes, but the overhead note and
        // overview are still refreshed for them.
        if (!ignoreSelection)
            notifyChanged();
        updateOverheadNote();
        updateOverview();
    }

    private void updateOverview()
    {
        SessionConfig s = page2.getSessionConf();
        // Each appendRow adds one label cell and one bold value cell, for example "Record
        // allocation times:" followed by a bold "No".
        StringBuilder sb = new StringBuilder("<table cellspacing=3 cellpadding=0>");
        appendRow("Method call recording", describeMethodCalls(s), sb);
        // Auto-tuning is listed only when the instrumentation type is dynamic instrumentation.
        if (s.getInstrumentationType() == MethodRecordingType.DYNAMIC_INSTRUMENTATION)
            appendRow("Auto-tuning", toYesNo(s.isAutoTuneInstrumentation()), sb);
        appendRow("CPU time measurement", describeCpuTime(s), sb);
        appendRow("Java EE awareness", describeJavaEE(s), sb);
        appendRow("Allocation call stack recording", describeAllocationStacks(s), sb);
        appendRow("Record allocation times", toYesNo(s.isChronoHeap()), sb);
        sb.append("</table>");
        overviewArea.setText(sb.toString());
    }

    private String toYesNo(boolean b)
    {
        return b ? "Yes" : "No";
    }

    private String describeAllocationStacks(SessionConfig s)
    {
        return s.getAllocTreeRecordingType().toString();
    }

    private String describeJavaEE(SessionConfig s)
    {
        // Collects enabled Java EE features into a comma-separated list. With component detection
        // off, the builder stays empty and "disabled" is returned.
        StringBuilder b = new StringBuilder();
        if (s.isComponentDetection())
        {
            appendSeparator(b);
            b.append("Java EE Component detection");
        }
        if (b.length() == 0)
            b.append("disabled");
        return b.toString();
    }

    private void appendSeparator(StringBuilder b)
    {
        // A separator is added only between entries, never before the first.
        if (b.length() > 0)
            b.append(", ");
    }

    private String describeCpuTime(SessionConfig s)
    {
        return s.getTimeType().toString();
    }

    private String describeMethodCalls(SessionConfig s)
    {
        // Gives "Disabled" when CPU profiling is off. Otherwise it gives the recording type's
        // toString, plus " with line number resolution" only for dynamic instrumentation with line
        // numbers on.
        StringBuilder b = new StringBuilder();
        if (s.isDisableCPUProfiling())
        {
            b.append("Disabled");
        } else
        {
            MethodRecordingType instrType = s.getInstrumentationType();
            b.append(instrType);
            if (instrType == MethodRecordingType.DYNAMIC_INSTRUMENTATION && s.isLineNumbers())
                b.append(" with line number resolution");
        }
        return b.toString();
    }

    private void appendRow(String title, String value, StringBuilder sb)
    {
        sb.append("<tr><td>");
        sb.append(title);
        // The title cell ends with two non-breaking spaces, which keep a gap between label and
        // value.
        sb.append(":&nbsp;&nbsp;</td><td><b>");
        sb.append(value);
        sb.append("</b></tr>");
    }

    private void loadTemplates()
    {
        SessionConfig sessionConf = page2.getSessionConf();
        ProfilerConfig profilerConfig = ProfilerConfig.getInstance();
        // A fresh model is built on every call from the system and custom template lists, so
        // changes to either list show up in the combo.
        templateCombo.setModel(new ProfilingSettingsTemplateComboModel(profilerConfig.getTemplates(), profilerConfig.getCustomTemplates()));
        // When there is no template session, selection falls back to the "[Customized Settings]"
        // string.
        SessionDescription desc = sessionConf.getTemplateSession();
        // setSelectedItem fires an action event that reaches onTemplateChanged while the flag is
        // set, so notifyChanged is skipped for it.
        ignoreSelection = true;
        if (desc == null)
            templateCombo.setSelectedItem("[Customized Settings]");
        else
            templateCombo.setSelectedItem(desc);
        ignoreSelection = false;
    }

    private void saveAsTemplate()
    {
        // The save dialog is created on first use and reused for later saves.
        if (saveDialog == null)
            saveDialog = new ProfilingSettingsTemplateList(page2.getDialogParent());
        ProfilerConfig profilerConfig = ProfilerConfig.getInstance();
        SelectionResult<SessionDescription> result = saveDialog.showDialog(DialogAction.SAVE, profilerConfig.getCustomTemplates());
        // The dialog may change the custom template list even when nothing is chosen; in that case
        // its items replace the stored list.
        if (saveDialog.isModified())
            profilerConfig.setCustomTemplates(result.getItems());
        if (!result.isEmpty())
        {
            SessionDescription desc;
            // A new template is created when nothing existing was picked, or when the typed name
            // differs from the picked template's description. For example, picking "Fast" and
            // typing "Fast2" adds a new template "Fast2"; keeping "Fast" reuses the existing one.
            if (result.getItem() == null || !result.getItem().getDescription().equals(result.getName()))
            {
                desc = new SessionDescription();
                desc.setSystem(false);
                desc.setDescription(result.getName());
                profilerConfig.getCustomTemplates().add(desc);
            } else
            {
                desc = result.getItem();
            }
            SessionConfig sessionConf = page2.getSessionConf();
            // The chosen template and the session config are tied through applyDescription, and
            // the template's key becomes the session's template id.
            sessionConf.applyDescription(desc);
            sessionConf.setTemplateId(desc.getKey());
        }
        // The combo is reloaded and a change is reported only if the list was modified or a
        // template was chosen.
        if (saveDialog.isModified() || !result.isEmpty())
        {
            loadTemplates();
            notifyChanged();
        }
    }

    /**
     * Rebuilds the combo from the current session config; TemplateSettingsPage calls this on
     * cancel.
     */
    public void reset()
    {
        loadTemplates();
    }

    /**
     * Hosts a text component so that it tracks the viewport width but keeps its own preferred
     * height, giving vertical scrolling only. Unit and block increments come from the text
     * component.
     */
    private class ScrollableTextPanel extends JPanel implements Scrollable
    {
        private JTextComponent textComponent;

        public ScrollableTextPanel(JTextComponent textComponent)
        {
            super(new BorderLayout());
            this.textComponent = textComponent;
            add(textComponent, BorderLayout.CENTER);
        }

        @Override
        public boolean getScrollableTracksViewportHeight()
        {
            return false;
        }

        @Override
        public boolean getScrollableTracksViewportWidth()
        {
            return true;
        }

        @Override
        public Dimension getPreferredScrollableViewportSize()
        {
            return textComponent.getPreferredSize();
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            return textComponent.getScrollableBlockIncrement(visibleRect, orientation, direction);
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            return textComponent.getScrollableUnitIncrement(visibleRect, orientation, direction);
        }
    }
}
