/*
 * Extends the generic probe editor with URL splitting options for HTTP server probes: a splitting
 * box, a radio group that picks how splits are resolved, a script editor button for each script
 * choice, and a full-URL box for events. Enabling is chained: the probe's enable box controls the
 * splitting box, the splitting box controls the radio buttons, and each script radio button
 * controls its edit button. Script editor dialogs are created on first use, one per resolution,
 * and then reused; if a dialog reports a change and was not cancelled, the probes view is
 * reloaded. load and save copy a ServletProbeConfig to and from the controls.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ButtonSupport;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpHint;
import com.welneria.framework.gui.PersistentFrame;
import com.welneria.framework.gui.UiConstants;
import com.zendeno.agent.probe.servlet.ServletProbeConfig;
import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.backend.ProbeType;
import com.zendeno.backend.settings.ProbeSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.probes.scripts.ScriptEditorDialog;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HttpServerProbePanel extends ProbeEditorPanel {

    public static final String EDIT_SERVLET_BUTTON = "editServletScriptsButton";
    public static final String EDIT_GENERIC_BUTTON = "editGenericScriptsButton";
    public static final String FULL_QUERY_NAME = "fullQueryForEventsCheckBox";
    public static final String URL_SPLITTING_NAME = "urlSplittingCheckBox";

    private JCheckBox fullQueryBox;
    private EnumRadioButtonGroup<SplitResolution> scriptTypeGroup;
    private JCheckBox urlSplittingBox;
    /**
     * Filled by openScriptEditor and never cleared in this class, so each resolution keeps the
     * dialog, and the owner window, it was first created with.
     */
    private Map<SplitResolution, ScriptEditorDialog> scriptEditors = new HashMap<>();

    public HttpServerProbePanel(ProbeType probeType, ProbeTable probesView) {
        super(probeType, probesView);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        fullQueryBox = register(new JCheckBox(FrontendMessages.getMessage("full.urls.in.events.checkbox")));
        fullQueryBox.setName(FULL_QUERY_NAME);
        urlSplittingBox = register(new JCheckBox(FrontendMessages.getMessage("url.splitting.in.call.tree.checkbox")));
        urlSplittingBox.setName(URL_SPLITTING_NAME);

        scriptTypeGroup = register(new EnumRadioButtonGroup<>(SplitResolution.values()));
        // Every button in the group gets the framework's radio button setup.
        for (JRadioButton button : scriptTypeGroup.getButtons()) {
            ButtonSupport.configureRadioButton(button);
        }
    }

    @Override
    protected String getColumnConstraints() {
        // Three columns: the splitting box, the radio buttons, and a growing column for the edit
        // button and its hint.
        return "[][][grow]";
    }

    @Override
    protected JComponent createPanel() {
        JPanel panel = (JPanel) super.createPanel();

        // The PATH radio shares the splitting box's row; each script radio starts a new row below
        // it.
        panel.add(bindToCheckBox(urlSplittingBox), "newline, gapleft " + UiConstants.checkBoxWidth);
        panel.add(bindToUrlSplitting(scriptTypeGroup.getButton(SplitResolution.PATH)));

        addScriptRow(panel, SplitResolution.SCRIPT_SERVLET, EDIT_SERVLET_BUTTON, FrontendMessages.getMessage("http.server.probe.settings.servlet.description"));
        addScriptRow(panel, SplitResolution.SCRIPT_GENERIC, EDIT_GENERIC_BUTTON, FrontendMessages.getMessage("http.server.probe.settings.netty.description"));
        return panel;
    }

    /**
     * "skip" leaves the first column empty so the radio lines up under PATH, and "split 2" puts
     * the edit button and its help hint in one cell. The listener captures splitResolution, so
     * each button opens the editor for its own resolution.
     */
    private void addScriptRow(JPanel panel, SplitResolution splitResolution, String buttonName, String label) {
        JButton editButton = register(new JButton(FrontendMessages.getMessage("edit.scripts.action")));
        editButton.setName(buttonName);
        ButtonSupport.configureButton(editButton);
        editButton.addActionListener(event -> openScriptEditor(splitResolution));
        JRadioButton button = scriptTypeGroup.getButton(splitResolution);
        panel.add(bindToUrlSplitting(button), "newline, skip");
        panel.add(bindToRadio(editButton, splitResolution), "split 2");
        panel.add(new HelpHint(label + FrontendMessages.buildHtml("http.server.probe.url.splitting",
                "<p>For a discussion on URL splitting, see the <a href=\"{0}\">help topic on probes</a>.</p>").format("zendeno.probes"), button, editButton));
    }

    @Override
    protected void addExtraControls(JPanel panel) {
        super.addExtraControls(panel);
        // Indented by two check box widths, a level below the other options, and bound to the
        // record-events box.
        panel.add(GuiUtils.bindEnabled(fullQueryBox, getRecordEventsCheckBox()), getRowConstraints() + ", spanx, gapleft " + 2*UiConstants.checkBoxWidth);
    }

    /**
     * Typed to return C, so the call can wrap the argument passed to panel.add.
     */
    private <C extends JComponent> C bindToRadio(C component, SplitResolution splitResolution) {
        return GuiUtils.bindEnabled(component, scriptTypeGroup.getButton(splitResolution));
    }

    private <C extends JComponent> C bindToUrlSplitting(C component) {
        return GuiUtils.bindEnabled(component, urlSplittingBox);
    }

    @Override
    protected void load() {
        super.load();
        ServletProbeConfig probe = getProbe();
        urlSplittingBox.setSelected(probe.getSplitEnabled());
        fullQueryBox.setSelected(probe.getFullQuery());
        scriptTypeGroup.setSelectedValue(probe.getSplitResolution());
    }

    @Override
    public void save() {
        super.save();
        ServletProbeConfig probe = getProbe();
        ProbesView probesView = getProbesView();
        probesView.trackChange(urlSplittingBox.isSelected(), probe.getSplitEnabled());
        probe.setSplitEnabled(urlSplittingBox.isSelected());
        probesView.trackChange(fullQueryBox.isSelected(), probe.getFullQuery());
        probe.setFullQuery(fullQueryBox.isSelected());
        probesView.trackChange(scriptTypeGroup.getSelectedValue(), probe.getSplitResolution());
        probe.setSplitResolution(scriptTypeGroup.getSelectedValue());

        // keep the servlet resolver option in line with the servlet script choice
        getSettings().getOption(ServletProbeConfig.getResolverKey(SplitResolution.SCRIPT_SERVLET)).setValue(scriptTypeGroup.isSelected(SplitResolution.SCRIPT_SERVLET));
    }

    private ServletProbeConfig getProbe() {
        return (ServletProbeConfig) getSettings().getConfig();
    }

    private void openScriptEditor(SplitResolution splitResolution) {
        // The owner is used only when no dialog exists yet for this resolution.
        Window owner = PersistentFrame.getActiveWindow();
        ScriptEditorDialog scriptEditor = scriptEditors.computeIfAbsent(splitResolution,
                s -> new ScriptEditorDialog(s, owner, (ProbeTable) getProbeTable()));

        ProbeSettings probeSettings = getSettings();
        // Before the dialog is shown, it receives the resolver option for this resolution and that
        // option's current value for the session config.
        scriptEditor.init(
                probeSettings.getOption(ServletProbeConfig.getResolverKey(splitResolution)),
                probeSettings.getOptionValue(ServletProbeConfig.getResolverKey(splitResolution), getProbesView().getSessionConfig())
        );
        scriptEditor.setVisible(true);

        // Once setVisible returns, the view is reloaded only if the dialog was not cancelled and
        // reports a modification.
        if (!scriptEditor.wasCancelled() && scriptEditor.isModified()) {
            getProbesView().reload();
        }
    }

}
