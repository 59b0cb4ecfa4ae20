/*
 * Session settings page for custom probes, with an embedded section and an injected section. The
 * embedded section has an enable checkbox, and its three sub-options are tied to that checkbox
 * through enableWith; the injected section has one independent payload-annotation checkbox. Each
 * section opens with an HTML blurb whose "example" link shows a sample folder under the install
 * directory and whose "help" link passes the section's key to showHelp. load copies the session's
 * embedded-probe config and the injected flag into the boxes, and save writes them back, recording
 * each change first.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.LayoutConstants;
import com.install4j.api.Util;
import com.zendeno.agent.probe.custom.EmbeddedProbeSettings;
import com.zendeno.attach.InstallLocation;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.probe.ProbeConfig;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.tags.Messages;
import com.zendeno.frontend.tags.PanelContext;

import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import net.miginfocom.swing.MigLayout;

public class CustomProbesPanel extends ConfigPanel {
  public static final String FOLDER_SETTING = "zendeno.customProbes.$folder$";
  public static final String INJECTED_PROBES_KEY = "zendeno.customProbes.injectedProbes";
  public static final String EMBEDDED_PROBES_KEY = "zendeno.customProbes.embeddedProbes";
  public static final String TITLE = Messages.get("custom.probes.view.title");
  private JCheckBox embeddedEnabledBox;
  private JCheckBox recordSingleEventsBox;
  private JCheckBox annotatePayloadsBox;
  private JCheckBox callTreeSplittingBox;
  private JCheckBox injectedAnnotateBox;

  public CustomProbesPanel(PanelContext context) {
    super(context);
    // The checkboxes must exist before initLayout adds them to the section panels; reversing these
    // calls would pass null components to add.
    initCheckBoxes();
    initLayout();
  }

  @Override
  public String getTitle() {
    return TITLE;
  }

  private void initCheckBoxes() {
    embeddedEnabledBox = new JCheckBox(Messages.get("enabled.checkbox"));
    // Each embedded sub-option is tied to embeddedEnabledBox through enableWith.
    recordSingleEventsBox =
        ComponentUtil.enableWith(
            new JCheckBox(Messages.get("record.single.events.checkbox")), embeddedEnabledBox);
    annotatePayloadsBox =
        ComponentUtil.enableWith(
            new JCheckBox(Messages.get("annotate.payloads.in.call.tree.checkbox")),
            embeddedEnabledBox);
    callTreeSplittingBox =
        ComponentUtil.enableWith(
            new JCheckBox(Messages.get("enable.call.tree.splitting.checkbox")),
            embeddedEnabledBox);
    // Not tied to embeddedEnabledBox, because injected payload annotation is independent of the
    // embedded probe switch.
    injectedAnnotateBox =
        new JCheckBox(Messages.get("annotate.payloads.in.call.tree.checkbox"));
  }

  private void initLayout() {
    // A single growing column with wrap, so each section fills the width on its own row.
    setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    add(createEmbeddedPanel(), "growx");
    add(createInjectedPanel(), "growx");
    DialogUtil.getInstance().bindFolder(this, FOLDER_SETTING);
  }

  private JPanel createEmbeddedPanel() {
    JPanel panel = ComponentUtil.createTitledPanel(Messages.get("embedded.probes.title"));
    panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    panel.add(
        createHyperlinkLabel(
            Messages.get(
                "custom.probes.embedded",
                "Embedded probes are part of the monitored software component. They may be present in the containers or libraries that are used by the profiled application.<p>To get started with your own embedded probe, look at a <a href=\"example\">simple example</a> or read the <a href=\"help\">documentation</a>.</p>"),
            "embedded",
            EMBEDDED_PROBES_KEY),
        "growx");
    // "newline para" starts the checkbox on a new row with a paragraph gap below the blurb;
    // because of wrap, the indented sub-options that follow each get their own row.
    panel.add(embeddedEnabledBox, "newline para");
    panel.add(recordSingleEventsBox, "gapleft " + LayoutConstants.INDENT);
    panel.add(annotatePayloadsBox, "gapleft " + LayoutConstants.INDENT);
    panel.add(callTreeSplittingBox, "gapleft " + LayoutConstants.INDENT);
    return panel;
  }

  private JPanel createInjectedPanel() {
    JPanel panel = ComponentUtil.createTitledPanel(Messages.get("injected.probes.title"));
    panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
    panel.add(
        createHyperlinkLabel(
            Messages.get(
                "custom.probes.injected",
                "With injected probes, you can monitor third party software components. You have to tell the profiling agent about the location of injected probes.<p>To get started with your own injected probe, look at a <a href=\"example\">simple example</a> or read the <a href=\"help\">documentation</a>.</p>"),
            "injected",
            INJECTED_PROBES_KEY),
        "growx");
    panel.add(injectedAnnotateBox, "newline para");
    return panel;
  }

  /**
   * kind and settingKey are captured per pane, so one handler serves both sections: kind picks the
   * sample folder and settingKey the help topic.
   */
  private HtmlPane createHyperlinkLabel(String str, final String kind, final String settingKey) {
    HtmlPane label = new HtmlPane(str);
    label.addHyperlinkListener(
        event -> {
          // Only ACTIVATED events are handled; ENTERED and EXITED hover events are ignored.
          if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            handleHyperlink(kind, settingKey, event);
          }
        });
    return label;
  }

  private void handleHyperlink(String kind, String settingKey, HyperlinkEvent event) {
    // Dispatches on the link's href text; any href other than "example" or "help" does nothing.
    switch (event.getDescription()) {
      case "example":
        // For example, kind "injected" resolves to api/samples/simple-injected-probe under the
        // install directory.
        Util.showPath(new File(InstallLocation.getInstallDir(), "api/samples/simple-" + kind + "-probe").getPath());
        break;
      case "help":
        DialogUtil.getInstance().showHelp(settingKey);
        break;
    }
  }

  @Override
  protected boolean save() {
    SessionConfig config = getSessionConfig();
    ProbeConfig embeddedSettings = getEmbeddedProbeSettings();
    EmbeddedProbeSettings embeddedConfig = getEmbeddedProbeConfig();
    recordChange(embeddedEnabledBox.isSelected(), embeddedSettings.isEnabled());
    embeddedSettings.setEnabled(embeddedEnabledBox.isSelected());
    recordChange(recordSingleEventsBox.isSelected(), embeddedSettings.isRecordSingleEvents());
    embeddedSettings.setRecordSingleEvents(recordSingleEventsBox.isSelected());
    recordChange(annotatePayloadsBox.isSelected(), embeddedSettings.isAnnotatePayloads());
    embeddedSettings.setAnnotatePayloads(annotatePayloadsBox.isSelected());
    recordChange(callTreeSplittingBox.isSelected(), embeddedConfig.isCallTreeSplitting());
    embeddedConfig.setCallTreeSplitting(callTreeSplittingBox.isSelected());
    recordChange(injectedAnnotateBox.isSelected(), config.isAnnotateInjectedPayloads());
    config.setAnnotateInjectedPayloads(injectedAnnotateBox.isSelected());
    return true;
  }

  @Override
  public void load() {
    // super.load runs first, then the boxes are filled from configs looked up anew on this call.
    super.load();
    SessionConfig config = getSessionConfig();
    ProbeConfig embeddedSettings = getEmbeddedProbeSettings();
    EmbeddedProbeSettings embeddedConfig = getEmbeddedProbeConfig();
    embeddedEnabledBox.setSelected(embeddedSettings.isEnabled());
    recordSingleEventsBox.setSelected(embeddedSettings.isRecordSingleEvents());
    annotatePayloadsBox.setSelected(embeddedSettings.isAnnotatePayloads());
    callTreeSplittingBox.setSelected(embeddedConfig.isCallTreeSplitting());
    injectedAnnotateBox.setSelected(config.isAnnotateInjectedPayloads());
  }

  /**
   * If that probe's settings are another type, this cast throws ClassCastException.
   */
  private EmbeddedProbeSettings getEmbeddedProbeConfig() {
    return (EmbeddedProbeSettings) getEmbeddedProbeSettings().getSettings();
  }

  /**
   * Looked up by the fixed id "builtin.EmbeddedProbe" on every call rather than cached, so it
   * reads the current session config.
   */
  private ProbeConfig getEmbeddedProbeSettings() {
    return getSessionConfig().getProbeConfig("builtin.EmbeddedProbe");
  }
}
