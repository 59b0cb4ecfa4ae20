/*
 * Settings section for custom probes, with two titled parts. The embedded part edits the built-in
 * embedded probe's ProbeConfig (enabled, record events, annotate payloads) and the splitting flag
 * on its SplitConfig definition. The injected part edits one flag on the SessionConfig itself.
 * reload copies these values into the check boxes, and applyChanges writes them back, reporting
 * each change first. Both parts carry an HTML info text whose links open a sample folder or a help
 * page.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.api.Util;
import com.zendeno.agent.probe.embedded.SplitConfig;
import com.zendeno.attach.AttachPaths;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.settings.SessionConfig;
import com.zendeno.probe.config.ProbeConfig;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class CustomProbesPanel extends SessionAwarePanel {
    /**
     * The panel is registered with the icon loader under this key; the other two keys select help
     * pages from the info links.
     */
    public static final String FOLDER_KEY = "zendeno.customProbes.$folder$";
    public static final String INJECTED_PROBES_KEY = "zendeno.customProbes.injectedProbes";
    public static final String EMBEDDED_PROBES_KEY = "zendeno.customProbes.embeddedProbes";

    private JCheckBox enabledBox;
    private JCheckBox recordEventsBox;
    private JCheckBox annotatePayloadsBox;
    private JCheckBox callTreeSplitBox;
    private JCheckBox injectedAnnotateBox;

    public CustomProbesPanel(ProbeSettingsPage profilerSettingsDialog) {
        super(profilerSettingsDialog);
        // The check boxes are created first because the sections built next add them.
        createCheckBoxes();
        findSessionDialog();
    }

    private void createCheckBoxes() {
        enabledBox = new JCheckBox("Enabled");
        // The three embedded sub-options have their enabled state tied to the Enabled box; the
        // injected box stands alone.
        recordEventsBox = SwingLafUtils.bindEnabled(new JCheckBox("Record single events"), enabledBox);
        annotatePayloadsBox = SwingLafUtils.bindEnabled(new JCheckBox("Annotate payloads in call tree"), enabledBox);
        callTreeSplitBox = SwingLafUtils.bindEnabled(new JCheckBox("Enable call tree splitting"), enabledBox);
        injectedAnnotateBox = new JCheckBox("Annotate payloads in call tree");
    }

    private void findSessionDialog() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        add(createEmbeddedSection(), "growx");
        add(createInjectedSection(), "growx");
        IconLoader.getInstance().registerListener(this, FOLDER_KEY);
    }

    private JPanel createEmbeddedSection() {
        JPanel section = SwingLafUtils.createTitledPanel("Embedded Probes");
        section.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        HtmlTextPane info = createInfoLabel("Embedded probes are part of the monitored software component. " +
                "They may be present in the containers or libraries that are used by the profiled application.",
                "embedded",
                EMBEDDED_PROBES_KEY);

        section.add(info, "growx");
        // Puts the Enabled box on a new row with a paragraph gap above it, and the sub-options
        // follow indented.
        section.add(enabledBox, "newline para");
        section.add(recordEventsBox, "gapleft " + Dimens.GAP_LEFT);
        section.add(annotatePayloadsBox, "gapleft " + Dimens.GAP_LEFT);
        section.add(callTreeSplitBox, "gapleft " + Dimens.GAP_LEFT);
        return section;
    }

    private JPanel createInjectedSection() {
        JPanel section = SwingLafUtils.createTitledPanel("Injected Probes");
        section.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        HtmlTextPane info = createInfoLabel("With injected probes, you can monitor third party software components. " +
                "You have to tell the profiling agent about the location of injected probes.",
                "injected",
                INJECTED_PROBES_KEY);

        section.add(info, "growx");
        section.add(injectedAnnotateBox, "newline para");
        return section;
    }

    /**
     * The link word appears in the text and names the sample folder: "embedded" opens
     * api/samples/simple-embedded-probe under the distribution directory. The key selects the help
     * page, and any other href is ignored.
     */
    private HtmlTextPane createInfoLabel(String description, final String link, final String key) {
        final HtmlTextPane infoLabel = new HtmlTextPane("<html>" +
                description + "<br><br>" +
                "To get started with your own " + link + " probe, look at a " +
                "<a href=\"example\">simple example</a> or read the <a href=\"help\">documentation</a>.");

        infoLabel.addHyperlinkListener(hle -> {
            if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String description1 = hle.getDescription();
                switch (description1) {
                    case "example":
                        Util.showPath(new File(AttachPaths.getDistDir(), "api/samples/simple-" + link + "-probe").getPath());
                        break;
                    case "help":
                        IconLoader.getInstance().showHelp(key);
                        break;
                }
            }
        });

        return infoLabel;
    }

    @Override
    protected boolean applyChanges() {
        // Each block reports the new and old values before the setter overwrites the old value.
        // Every value is read from the session configuration on each call, and the method always
        // returns true.
        SessionConfig sessionConf = getSessionConf2();
        ProbeConfig probeConf = getEmbeddedProbeConf();
        SplitConfig customProbe = getEmbeddedProbe();
        {
            recordChange(enabledBox.isSelected(), probeConf.isEnabled());
            probeConf.setEnabled(enabledBox.isSelected());
        }
        {
            recordChange(recordEventsBox.isSelected(), probeConf.isRecordEvents());
            probeConf.setRecordEvents(recordEventsBox.isSelected());
        }
        {
            recordChange(annotatePayloadsBox.isSelected(), probeConf.isAnnotatePayloads());
            probeConf.setAnnotatePayloads(annotatePayloadsBox.isSelected());
        }
        {
            // Splitting is stored on the probe definition, not on the ProbeConfig.
            recordChange(callTreeSplitBox.isSelected(), customProbe.isSplitting());
            customProbe.setSplitting(callTreeSplitBox.isSelected());
        }
        {
            // The injected option is a session-wide setting, stored on the SessionConfig.
            recordChange(injectedAnnotateBox.isSelected(), sessionConf.isAnnotateCustomPayloads());
            sessionConf.setAnnotateCustomPayloads(injectedAnnotateBox.isSelected());
        }
        return true;
    }

    @Override
    protected void reload() {
        // The base reload runs first; then the boxes are set from the same three objects that
        // applyChanges writes to.
        super.reload();

        SessionConfig sessionConf = getSessionConf2();
        ProbeConfig probeConf = getEmbeddedProbeConf();
        SplitConfig customProbe = getEmbeddedProbe();

        enabledBox.setSelected(probeConf.isEnabled());
        recordEventsBox.setSelected(probeConf.isRecordEvents());
        annotatePayloadsBox.setSelected(probeConf.isAnnotatePayloads());
        callTreeSplitBox.setSelected(customProbe.isSplitting());
        injectedAnnotateBox.setSelected(sessionConf.isAnnotateCustomPayloads());
    }

    private SplitConfig getEmbeddedProbe() {
        // Assumes the embedded probe's definition is a SplitConfig; any other type throws
        // ClassCastException.
        return (SplitConfig) getEmbeddedProbeConf().getProbeDefinition();
    }

    private ProbeConfig getEmbeddedProbeConf() {
        // Looked up by fixed name on each call, from the page's current session configuration.
        return getSessionConf2().getProbe("builtin.EmbeddedProbe");
    }

    private SessionConfig getSessionConf2() {
        return getPage().getSessionConf();
    }

}
