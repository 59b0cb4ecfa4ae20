/*
 * Builds a settings page with two titled sections, one for embedded probes and one for injected
 * probes, each headed by an HTML text whose "example" and "help" links show a sample directory or
 * open a help topic. The constructor creates the check boxes first, then lays them out and
 * registers the page's folder key. load copies the embedded probe's settings, its
 * EmbeddedProbeSettings config and the session's injected-annotate flag into the boxes.
 * isNewSession writes them back in the same way and passes each new/old pair to trackChange. Both
 * methods look up the embedded probe through the session's "builtin.EmbeddedProbe" probe settings
 * on every call.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.UiConstants;
import com.install4j.api.Util;
import com.zendeno.agent.probe.custom.EmbeddedProbeSettings;
import com.zendeno.attach.AgentJar;
import com.zendeno.backend.SessionConfig;
import com.zendeno.backend.settings.ProbeSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.settings.SettingsPanel;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class CustomProbesPanel extends SettingsPanel {

    /**
     * FOLDER_KEY is handed to registerFolder once the layout is built; the other two keys are the
     * help topics that the "help" link of each section opens.
     */
    public static final String FOLDER_KEY = "zendeno.customProbes.$folder$";
    public static final String INJECTED_KEY = "zendeno.customProbes.injectedProbes";
    public static final String EMBEDDED_KEY = "zendeno.customProbes.embeddedProbes";

    /**
     * The first four boxes edit the embedded probe; the last one edits a flag on the session
     * itself, although it uses the same label text as annotatePayloadsCheckBox.
     */
    private JCheckBox enabledCheckBox;
    private JCheckBox recordSingleEventsCheckBox;
    private JCheckBox annotatePayloadsCheckBox;
    private JCheckBox callTreeSplittingCheckBox;
    private JCheckBox injectedAnnotateCheckBox;

    public static final String TITLE = FrontendMessages.getMessage("custom.probes.view.title");

    public CustomProbesPanel(SettingsHost settingsHost) {
        super(settingsHost);
        // Must run before layoutPanels, which adds these fields to panels; while the fields are
        // still null, Container.add would throw a NullPointerException.
        createCheckBoxes();
        layoutPanels();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    private void createCheckBoxes() {
        enabledCheckBox = new JCheckBox(FrontendMessages.getMessage("enabled.checkbox"));
        // The three option boxes are bound to enabledCheckBox through GuiUtils.bindEnabled; the
        // injected box further down has no such master box.
        recordSingleEventsCheckBox = GuiUtils.bindEnabled(new JCheckBox(FrontendMessages.getMessage("record.single.events.checkbox")), enabledCheckBox);
        annotatePayloadsCheckBox = GuiUtils.bindEnabled(new JCheckBox(FrontendMessages.getMessage("annotate.payloads.in.call.tree.checkbox")), enabledCheckBox);
        callTreeSplittingCheckBox = GuiUtils.bindEnabled(new JCheckBox(FrontendMessages.getMessage("enable.call.tree.splitting.checkbox")), enabledCheckBox);

        injectedAnnotateCheckBox = new JCheckBox(FrontendMessages.getMessage("annotate.payloads.in.call.tree.checkbox"));
    }

    private void layoutPanels() {
        // One growing column with wrap, so each section fills a full-width row of its own.
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        add(createEmbeddedPanel(), "growx");
        add(createInjectedPanel(), "growx");
        
        // Called only after both sections have been added.
        FrontendUi.getUiSettings().registerFolder(this, FOLDER_KEY);
    }

    private JPanel createEmbeddedPanel() {
        JPanel embeddedPanel = GuiUtils.createPanel(FrontendMessages.getMessage("embedded.probes.title"));
        embeddedPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        // The name "embedded" selects the sample directory and EMBEDDED_KEY the help topic, see
        // handleLink.
        embeddedPanel.add(createHyperlinkLabel(FrontendMessages.getHtml("custom.probes.embedded", 
                "Embedded probes are part of the monitored software component. They may be present in the containers " +
                "or libraries that are used by the profiled application.<p>" +
                "To get started with your own embedded probe, look at a <a href=\"example\">simple example</a> or " +
                "read the <a href=\"help\">documentation</a>.</p>"), "embedded", EMBEDDED_KEY), "growx");
        
        // "newline para" starts the boxes below the text after a paragraph gap; the three
        // dependent boxes are then indented by one check box width so they sit under the master
        // box.
        embeddedPanel.add(enabledCheckBox, "newline para");
        embeddedPanel.add(recordSingleEventsCheckBox, "gapleft " + UiConstants.checkBoxWidth);
        embeddedPanel.add(annotatePayloadsCheckBox, "gapleft " + UiConstants.checkBoxWidth);
        embeddedPanel.add(callTreeSplittingCheckBox, "gapleft " + UiConstants.checkBoxWidth);
        return embeddedPanel;
    }
    
    private JPanel createInjectedPanel() {
        JPanel injectedPanel = GuiUtils.createPanel(FrontendMessages.getMessage("injected.probes.title"));
        injectedPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        injectedPanel.add(createHyperlinkLabel(FrontendMessages.getHtml("custom.probes.injected",
                "With injected probes, you can monitor third party software components. " +
                "You have to tell the profiling agent about the location of injected probes.<p>" +
                "To get started with your own injected probe, look at a <a href=\"example\">simple example</a> " +
                "or read the <a href=\"help\">documentation</a>.</p>"), "injected", INJECTED_KEY), "growx");
        injectedPanel.add(injectedAnnotateCheckBox, "newline para");
        return injectedPanel;
    }
    
    /**
     * Only ACTIVATED link events are acted on, so ENTERED and EXITED events from hovering do
     * nothing; name and key are captured for handleLink.
     */
    private HtmlLabel createHyperlinkLabel(String text, String name, String key) {
        HtmlLabel contentLabel = new HtmlLabel(text);

        contentLabel.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                handleLink(name, key, e);
            }
        });
        return contentLabel;
    }

    /**
     * Dispatches on the link's href. For example, "example" with name "injected" shows <agent
     * directory>/api/samples/simple-injected-probe, and "help" opens the topic for key; any other
     * href matches no case and is ignored.
     */
    private void handleLink(String name, String key, HyperlinkEvent e) {
        switch (e.getDescription()) {
        case "example":
            Util.showPath(new File(AgentJar.getAgentDirectory(), "api/samples/simple-" + name + "-probe").getPath());
            break;
        case "help":
            FrontendUi.getUiSettings().openHelpTopic(key);
            break;
        }
    }

    @Override
    protected boolean isNewSession() {
        SessionConfig session = getSessionSettings();
        ProbeSettings embeddedSettings = getEmbeddedProbeSettings();
        EmbeddedProbeSettings embeddedProbe = getEmbeddedProbe();

        trackChange(enabledCheckBox.isSelected(), embeddedSettings.isEnabled());
        embeddedSettings.setEnabled(enabledCheckBox.isSelected());
        trackChange(recordSingleEventsCheckBox.isSelected(), embeddedSettings.isRecordSingleEvents());
        embeddedSettings.setRecordSingleEvents(recordSingleEventsCheckBox.isSelected());
        trackChange(annotatePayloadsCheckBox.isSelected(), embeddedSettings.isAnnotatePayloads());
        embeddedSettings.setAnnotatePayloads(annotatePayloadsCheckBox.isSelected());
        trackChange(callTreeSplittingCheckBox.isSelected(), embeddedProbe.getCallTreeSplitting());
        embeddedProbe.setCallTreeSplitting(callTreeSplittingCheckBox.isSelected());

        // The injected flag is kept on SessionConfig directly, not on a probe's settings.
        trackChange(injectedAnnotateCheckBox.isSelected(), session.isInjectedAnnotate());
        session.setInjectedAnnotate(injectedAnnotateCheckBox.isSelected());
        return true;
    }

    @Override
    public void load() {
        // The superclass load runs first; the boxes then take their state from the same three
        // objects that isNewSession writes to.
        super.load();
        SessionConfig session = getSessionSettings();
        ProbeSettings embeddedSettings = getEmbeddedProbeSettings();
        EmbeddedProbeSettings embeddedProbe = getEmbeddedProbe();

        enabledCheckBox.setSelected(embeddedSettings.isEnabled());
        recordSingleEventsCheckBox.setSelected(embeddedSettings.isRecordSingleEvents());
        annotatePayloadsCheckBox.setSelected(embeddedSettings.isAnnotatePayloads());
        callTreeSplittingCheckBox.setSelected(embeddedProbe.getCallTreeSplitting());

        injectedAnnotateCheckBox.setSelected(session.isInjectedAnnotate());
    }

    /**
     * Casts the embedded probe's config, so a config of any other type ends in a
     * ClassCastException.
     */
    private EmbeddedProbeSettings getEmbeddedProbe() {
        return (EmbeddedProbeSettings) getEmbeddedProbeSettings().getConfig();
    }

    /**
     * Nothing is cached in a field: each call asks getSessionSettings again.
     */
    private ProbeSettings getEmbeddedProbeSettings() {
        return getSessionSettings().getProbeSettings("builtin.EmbeddedProbe");
    }
    
}
