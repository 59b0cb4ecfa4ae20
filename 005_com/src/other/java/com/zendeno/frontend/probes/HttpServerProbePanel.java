/*
 * Settings panel for URL splitting in the HTTP server probe. One checkbox turns splitting on.
 * Under it sit the PATH option and two script options, SCRIPT_SERVLET and SCRIPT_GENERIC, and each
 * script option has an edit button that opens a ScriptEditorDialog for that type. A further
 * checkbox keeps full URLs for events. ensureBuilt and commit move the flags and the split type
 * between the controls and UrlSplitSettings. commit also marks which script list is active, and a
 * confirmed script edit marks the settings model as modified.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.PropagationHelper;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.hbase.httpserver.UrlSplitSettings;
import com.zendeno.agent.probe.hbase.httpserver.UrlSplitType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.probes.scriptedit.ScriptEditorDialog;
import com.zendeno.settings.Probe2;
import com.zendeno.b.probe.ProbeConfig;

import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HttpServerProbePanel extends ProbePanel {
    /**
     * Component names set on the edit buttons and checkboxes through setName.
     */
    public final static String editServletScriptsButton = "editServletScriptsButton";
    public final static String editGenericScriptsButton = "editGenericScriptsButton";
    public final static String fullQueryForEventsCheckBox = "fullQueryForEventsCheckBox";
    public final static String urlSplittingCheckBox = "urlSplittingCheckBox";

    private JCheckBox fullUrlsCheckBox;
    private EnumRadioButtonGroup<UrlSplitType> urlSplittingSelector;
    private JCheckBox urlSplittingCheckBox2;
    /**
     * One editor dialog per split type. It is created on first use and reused after that.
     */
    private Map<UrlSplitType, ScriptEditorDialog> scriptCache = new HashMap<>();

    public HttpServerProbePanel(Probe2 probeItem, ProbeTableView view) {
        super(probeItem, view);
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        fullUrlsCheckBox = addComponent(new JCheckBox(FrontendMessages.getMessage("full.urls.in.events.checkbox")));
        fullUrlsCheckBox.setName(fullQueryForEventsCheckBox);
        urlSplittingCheckBox2 = addComponent(new JCheckBox(FrontendMessages.getMessage("url.splitting.in.call.tree.checkbox")));
        urlSplittingCheckBox2.setName(urlSplittingCheckBox);
        urlSplittingSelector = addComponent(new EnumRadioButtonGroup<>(UrlSplitType.values()));
        // Every button of the split-type group is registered with PropagationHelper, including
        // those that isTransparent does not place.
        for (JRadioButton b : urlSplittingSelector.getButtons()) {
            PropagationHelper.registerRadioButton(b);
        }
    }

    @Override
    protected String getColumnLayout() {
        return "[][][grow]";
    }

    @Override
    protected JComponent isTransparent() {
        JPanel panel = (JPanel) super.isTransparent();
        panel.add(
            bindEnabledState(urlSplittingCheckBox2),
            "newline, gapleft " + ThemeColors.gap
        );
        // The PATH option sits on the same row as the splitting checkbox and is enabled through
        // it.
        JRadioButton urlSplittingOption = urlSplittingSelector.getButton(UrlSplitType.PATH);
        panel.add(bindToSplittingCheckBox(urlSplittingOption));
        addScriptButton(panel, UrlSplitType.SCRIPT_SERVLET, editServletScriptsButton, FrontendMessages.getMessage("http.server.probe.settings.servlet.description"));
        addScriptButton(panel, UrlSplitType.SCRIPT_GENERIC, editGenericScriptsButton, FrontendMessages.getMessage("http.server.probe.settings.netty.description"));
        return panel;
    }

    /**
     * Adds one script row. The radio button depends on the splitting checkbox, and the edit button
     * depends on that radio button. The help label joins the description with a link to the probes
     * help topic.
     */
    private void addScriptButton(JPanel panel, UrlSplitType urlSplitType, String componentName, String description) {
        JButton editScriptsButton = addComponent(new JButton(FrontendMessages.getMessage("edit.scripts.action")));
        editScriptsButton.setName(componentName);
        PropagationHelper.registerButton(editScriptsButton);
        editScriptsButton.addActionListener(e -> editScripts(urlSplitType));
        JRadioButton urlSplittingScriptServletOption = urlSplittingSelector.getButton(urlSplitType);
        // skip leaves the first column empty, so the option lines up under the PATH option.
        panel.add(bindToSplittingCheckBox(urlSplittingScriptServletOption), "newline, skip");
        panel.add(bindToSplitType(editScriptsButton, urlSplitType), "split 2");
        panel.add(new HelpLabel(
            description +
                FrontendMessages.buildHtml(
                    "http.server.probe.url.splitting",
                    "<p>For a discussion on URL splitting, see the <a href=\"{0}\">help topic on probes</a>.</p>"
                ).format("zendeno.probes"),
            urlSplittingScriptServletOption,
            editScriptsButton
        ));
    }

    @Override
    protected void addExtraRows(JPanel panel) {
        super.addExtraRows(panel);
        panel.add(SwingLafUtils.bindEnabled(fullUrlsCheckBox, updateColors()), "newline, spanx, gapleft " + 2 * ThemeColors.gap);
    }

    /**
     * Ties the component's enabled state to the radio button for forType through bindEnabled.
     */
    private <C extends JComponent> C bindToSplitType(C component, UrlSplitType forType) {
        return SwingLafUtils.bindEnabled(component, urlSplittingSelector.getButton(forType));
    }

    private <C extends JComponent> C bindToSplittingCheckBox(C component) {
        return SwingLafUtils.bindEnabled(component, urlSplittingCheckBox2);
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        UrlSplitSettings sc = getUrlSplitConfig();
        urlSplittingCheckBox2.setSelected(sc.isUrlSplitting());
        fullUrlsCheckBox.setSelected(sc.isFullUrls());
        urlSplittingSelector.setSelectedValue(sc.getSplitType());
    }

    @Override
    public void commit() {
        super.commit();
        UrlSplitSettings sc = getUrlSplitConfig();
        BuiltInProbesPanel s = getSettingsModel();
        // Each value goes to applyFlag or applyValue with the old stored value before its setter
        // replaces it.
        s.applyFlag(urlSplittingCheckBox2.isSelected(), sc.isUrlSplitting());
        sc.setUrlSplitting(urlSplittingCheckBox2.isSelected());

        s.applyFlag(fullUrlsCheckBox.isSelected(), sc.isFullUrls());
        sc.setFullUrls(fullUrlsCheckBox.isSelected());

        s.applyValue(urlSplittingSelector.getSelectedValue(), sc.getSplitType());
        sc.setSplitType(urlSplittingSelector.getSelectedValue());
        // Both script types are written on every commit, so the type that is not selected is reset
        // too.
        applyUrlSplitScript(UrlSplitType.SCRIPT_SERVLET);
        applyUrlSplitScript(UrlSplitType.SCRIPT_GENERIC);
    }

    private void applyUrlSplitScript(UrlSplitType urlSplitType) {
        // Sets the script list of the type to whether that type is selected. For example, with
        // SCRIPT_GENERIC selected, the servlet list gets false and the generic list gets true.
        getProbeConfig().getScriptListConfig(UrlSplitSettings.keyFor(urlSplitType)).setValue(urlSplittingSelector.isSelected(urlSplitType));
    }

    private UrlSplitSettings getUrlSplitConfig() {
        return (UrlSplitSettings) getProbeConfig().getConfiguration();
    }

    private void editScripts(UrlSplitType urlSplitType) {
        // The owner is used only when the dialog for this type is first created; later calls reuse
        // the cached dialog with its first owner.
        Window owner = BaseFrame.getActiveWindow();
        ScriptEditorDialog dialog = scriptCache.computeIfAbsent(urlSplitType, (windowType) ->
            new ScriptEditorDialog(urlSplitType, owner, (ProbeTableView) getTableView())
        );
        ProbeConfig probeConfig = getProbeConfig();
        // Scripts are reloaded on every open, from the list and from the resolved config for the
        // type's key.
        dialog.loadScripts(probeConfig.getScriptListConfig(UrlSplitSettings.keyFor(urlSplitType)), probeConfig.resolveConfig(UrlSplitSettings.keyFor(urlSplitType), getSettingsModel()));
        dialog.setVisible(true);
        // The model is marked modified only for a dialog that was both not cancelled and
        // confirmed.
        if (!dialog.isCancelled() && dialog.isConfirmed()) {
            getSettingsModel().markModified();
        }
    }
}
