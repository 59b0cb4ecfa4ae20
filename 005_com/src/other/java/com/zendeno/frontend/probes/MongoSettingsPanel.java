/*
 * Edits one MongoDB probe option, whether primitive query data is kept for events, with a help
 * label beside the checkbox. ensureBuilt loads the checkbox from the probe's MongoProbeSettings,
 * and commit writes it back.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.agent.probe.settings.mongodb.MongoProbeSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.settings.Probe2;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MongoSettingsPanel extends ProbePanel {
  private JCheckBox keepPrimitiveCheckBox;

  public MongoSettingsPanel(Probe2 probe, ProbeTableView probesTable) {
    super(probe, probesTable);
  }

  @Override
  protected void initRenderer() {
    super.initRenderer();

    keepPrimitiveCheckBox = registerComponent(new JCheckBox(FrontendMessages.getMessage("keep.primitive.data.for.events.checkbox")));
  }

  @Override
  protected JComponent createPanel() {
    JPanel pnl = (JPanel) super.createPanel();

    // "split 2" puts exactly two components, this checkbox and the help label added next, into one
    // cell of a new row.
    pnl.add(bindEnabledState(keepPrimitiveCheckBox), "newline, spanx, split 2, gapleft " + ThemeColors.INDENT);
    // The component array links the help text to the checkbox.
    pnl.add(new HelpLabel(FrontendMessages.getHtml("mongo.probe.settings.keep.primitive.data",
                                                "By default, the MongoDB probe removes primitive data from JSON objects " +
                                                "that are used in queries and replaces them with question marks in the hot spots " +
                                                "view. This is necessary to be able to group similar queries and reduce memory consumption. " +
                                                "For debugging purposes, you can choose to keep primitive data in the events view. " +
                                                "This option adds memory overhead."), new JComponent[]{keepPrimitiveCheckBox}));

    return pnl;
  }

  @Override
  protected void ensureBuilt() {
    super.ensureBuilt();

    keepPrimitiveCheckBox.setSelected(getSettings().isKeepPrimitiveData());
  }

  @Override
  public void commit() {
    super.commit();
    MongoProbeSettings mongoSettings = getSettings();

    // Passes the new box state and the still-stored value, so it runs before setKeepPrimitiveData
    // replaces the stored one. For example, unticking a kept setting passes (false, true).
    getSettingsModel().recordChange(keepPrimitiveCheckBox.isSelected(), mongoSettings.isKeepPrimitiveData());
    mongoSettings.setKeepPrimitiveData(keepPrimitiveCheckBox.isSelected());
  }

  private MongoProbeSettings getSettings() {
    return (MongoProbeSettings) getProbe().getProbeSettings();
  }
}
