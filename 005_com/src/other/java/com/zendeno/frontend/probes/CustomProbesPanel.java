/*
 * Settings page for custom probes, split into an embedded section and an injected section. Each
 * section has an HTML explanation whose "example" and "help" links either open a sample folder or
 * show a help topic. onActivate fills the checkboxes from the session configuration. Embedded
 * flags come from the probe config stored under "builtin.EmbeddedProbe" and from its
 * EmbeddedProbeSettings payload. The injected flag is read from the session config itself.
 * applySettings writes the same five values back in the same split.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.install4j.api.Util;
import com.zendeno.agent.probe.custom.EmbeddedProbeSettings;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.b.probe.ProbeConfig;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.settings.SessionConfig2;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class CustomProbesPanel extends SettingsView {
    /**
     * The three key strings are handed to Dialogs: FOLDER_KEY to registerFolder, and the probe
     * keys to showHelp as help keys.
     */
    public final static String FOLDER_KEY = "zendeno.customProbes.$folder$";
    public final static String INJECTED_PROBES_KEY = "zendeno.customProbes.injectedProbes";
    public final static String EMBEDDED_PROBES_KEY = "zendeno.customProbes.embeddedProbes";
    /**
     * Resolved once, when the class loads, and returned unchanged by getTitle.
     */
    public final static String title = MessageBundle.getMessage("custom.probes.view.title");

    private JCheckBox enabledCheckBox;
    private JCheckBox recordSingleEventsCheckBox;
    private JCheckBox annotatePayloadsCheckBox;
    private JCheckBox splitCallTreeCheckBox;
    private JCheckBox injectedAnnotatePayloadsCheckBox;

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * createCheckBoxes must run before layoutPanels, because the layout adds these fields to
     * panels and they would still be null otherwise.
     */
    public CustomProbesPanel(SettingsHost settingsHost) {
        super(settingsHost);
        createCheckBoxes();
        layoutPanels();
    }

    private void createCheckBoxes() {
        enabledCheckBox = new JCheckBox(MessageBundle.getMessage("enabled.checkbox"));

        // The three embedded option boxes are passed through bindToToggleEnabled together with
        // enabledCheckBox, so they are tied to the enable box.
        recordSingleEventsCheckBox = SwingUtils.bindToToggleEnabled(new JCheckBox(MessageBundle.getMessage("record.single.events.checkbox")), enabledCheckBox);

        annotatePayloadsCheckBox = SwingUtils.bindToToggleEnabled(new JCheckBox(MessageBundle.getMessage("annotate.payloads.in.call.tree.checkbox")), enabledCheckBox);

        splitCallTreeCheckBox = SwingUtils.bindToToggleEnabled(new JCheckBox(MessageBundle.getMessage("enable.call.tree.splitting.checkbox")), enabledCheckBox);

        // Uses the same message key as annotatePayloadsCheckBox, but it is not bound to
        // enabledCheckBox, so it stays apart from the embedded enable toggle.
        injectedAnnotatePayloadsCheckBox = new JCheckBox(MessageBundle.getMessage("annotate.payloads.in.call.tree.checkbox"));

    }

    private void layoutPanels() {
        // One growing column with wrap, so each section gets its own full-width row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        add(createEmbeddedPanel(), "growx");
        add(createInjectedPanel(), "growx");

        Dialogs.getInstance().registerFolder(this, FOLDER_KEY);
    }

    private JPanel createEmbeddedPanel() {
        JPanel embeddedPanel = SwingUtils.createTitledPanel(MessageBundle.getMessage("embedded.probes.title"));
        embeddedPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        embeddedPanel.add(
            createHyperlinkLabel(
                MessageBundle.getHtml("custom.probes.embedded",
                    "Embedded probes are part of the monitored software component. They may be present in the containers or libraries that are used by the profiled application." +
                        "<p>To get started with your own embedded probe, look at a <a href=\"example\">simple example</a> or read the <a href=\"help\">documentation</a>.</p>"
                ),
                "embedded",
                EMBEDDED_PROBES_KEY
            ),
            "growx"
        );
        embeddedPanel.add(enabledCheckBox, "newline para");
        embeddedPanel.add(recordSingleEventsCheckBox, "gapleft " + ThemeColors.gap);
        embeddedPanel.add(annotatePayloadsCheckBox, "gapleft " + ThemeColors.gap);
        embeddedPanel.add(splitCallTreeCheckBox, "gapleft " + ThemeColors.gap);
        return embeddedPanel;
    }

    private JPanel createInjectedPanel() {
        JPanel injectedPanel = SwingUtils.createTitledPanel(MessageBundle.getMessage("injected.probes.title"));
        injectedPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        injectedPanel.add(
            createHyperlinkLabel(
                MessageBundle.getHtml("custom.probes.injected",
                    "With injected probes, you can monitor third party software components. You have to tell the profiling agent about the location of injected probes." +
                        "<p>To get started with your own injected probe, look at a <a href=\"example\">simple example</a> or read the <a href=\"help\">documentation</a>.</p>"
                ),
                "injected",
                INJECTED_PROBES_KEY
            ),
            "growx"
        );
        injectedPanel.add(injectedAnnotatePayloadsCheckBox, "newline para");
        return injectedPanel;
    }

    /**
     * prefix selects the sample folder and helpKey selects the help topic, so both sections can
     * share one handler.
     */
    private HtmlLabel createHyperlinkLabel(String html, final String prefix, final String helpKey) {
        HtmlLabel htmlLabel = new HtmlLabel(html);
        htmlLabel.addHyperlinkListener((e) -> {
            // Only ACTIVATED events (clicks) are handled; hover enter and exit events are ignored.
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                handleHyperlink(prefix, helpKey, e);
            }
        });
        return htmlLabel;
    }

    /**
     * Switches on the href of the clicked link. For example, prefix "injected" with "example"
     * opens <distDir>/api/samples/simple-injected-probe. Any other href falls through and does
     * nothing.
     */
    private void handleHyperlink(final String prefix, final String helpKey, HyperlinkEvent e) {
        switch (e.getDescription()) {
            case "example":
                File sampleDir = new File(ProfilerPaths.getDistDir(), "api/samples/simple-" + prefix + "-probe");
                Util.showPath(sampleDir.getPath());
                break;
            case "help":
                Dialogs.getInstance().showHelp(helpKey);
                break;
        }
    }

    @Override
    protected boolean applySettings() {
        // Each flag is passed to applyFlag with its stored value before the setter overwrites it,
        // so applyFlag sees the old value. The method always returns true.
        SessionConfig2 sc = getSessionConf2();
        ProbeConfig probeConfig = getEmbeddedProbeSettings();
        EmbeddedProbeSettings embeddedConfig = getEmbeddedProbeConfig();

        applyFlag(enabledCheckBox.isSelected(), probeConfig.isEnabled());
        probeConfig.setEnabled(enabledCheckBox.isSelected());

        applyFlag(recordSingleEventsCheckBox.isSelected(), probeConfig.isRecordEvents());
        probeConfig.setRecordEvents(recordSingleEventsCheckBox.isSelected());

        applyFlag(annotatePayloadsCheckBox.isSelected(), probeConfig.isAnnotatePayloads());
        probeConfig.setAnnotatePayloads(annotatePayloadsCheckBox.isSelected());

        applyFlag(splitCallTreeCheckBox.isSelected(), embeddedConfig.isSplitCallTree());
        embeddedConfig.setSplitCallTree(splitCallTreeCheckBox.isSelected());

        // The injected payload flag belongs to the session config, not to the embedded probe
        // config.
        applyFlag(injectedAnnotatePayloadsCheckBox.isSelected(), sc.isInjectedAnnotatePayloads());
        sc.setInjectedAnnotatePayloads(injectedAnnotatePayloadsCheckBox.isSelected());

        return true;
    }

    @Override
    public void onActivate() {
        // The boxes are reloaded on every activation, so edits that were never applied are
        // replaced by the stored values.
        super.onActivate();
        SessionConfig2 sc = getSessionConf2();
        ProbeConfig probeConfig = getEmbeddedProbeSettings();
        EmbeddedProbeSettings embeddedConfig = getEmbeddedProbeConfig();

        enabledCheckBox.setSelected(probeConfig.isEnabled());
        recordSingleEventsCheckBox.setSelected(probeConfig.isRecordEvents());
        annotatePayloadsCheckBox.setSelected(probeConfig.isAnnotatePayloads());

        splitCallTreeCheckBox.setSelected(embeddedConfig.isSplitCallTree());

        injectedAnnotatePayloadsCheckBox.setSelected(sc.isInjectedAnnotatePayloads());
    }

    /**
     * Casts the payload of the same probe config that getEmbeddedProbeSettings looks up. The
     * payload must be EmbeddedProbeSettings.
     */
    private EmbeddedProbeSettings getEmbeddedProbeConfig() {
        return (EmbeddedProbeSettings) getEmbeddedProbeSettings().getConfiguration();
    }

    private ProbeConfig getEmbeddedProbeSettings() {
        return getSessionConf2().getProbeConfig("builtin.EmbeddedProbe");
    }

}
