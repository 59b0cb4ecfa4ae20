/*
 * Shows the built-in probes of one category as a labeled list panel filled with settings from the
 * current session. updateView collects, in Probe enum order, one ProbeSettings for each non-GC
 * probe of the category, taking the session's stored entry or a fresh default when there is none.
 * ProbeEditor reports edits back through this view, and commitChanges ends any edit in progress.
 */
package com.zendeno.frontend.probes;

import com.zendeno.attach.AttachPaths;
import com.zendeno.config.Probe;
import com.zendeno.config.ProbeCategory;
import com.zendeno.config.ProbeListUtil;
import com.zendeno.config.probes.ProbeSettings;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.ProbeViewBase;
import com.zendeno.frontend.ui.ViewContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class ProbeView extends ProbeViewBase {
  /**
   * Read once when the class loads, so every category view shares this title.
   */
  public static final String TITLE = FrontendMessages.getMessage("built.in.probes.view.title");
  private ProbeListPanel probesPanel;
  private ProbeCategory category;

  public ProbeView(ViewContainer parent, ProbeCategory category) {
    super(parent);
    this.category = category;
    createProbeList();
    layoutView();
  }

  public ProbeCategory getCategory() {
    return category;
  }

  public String getViewTitle() {
    return TITLE;
  }

  public ProbeListPanel getProbeList() {
    return probesPanel;
  }

  public void updateView() {
    super.updateView();

    Map<String, ProbeSettings> probeSettingsMap = getSession().getSessionConf().getProbeSettingsMap();
    List<ProbeSettings> probeSettingsList = new ArrayList<>();
    for (Probe probe : Probe.values()) {
      if (probe.getGroup() == category && !probe.isGc()) {
        String name = probe.getKey();
        ProbeSettings probeSettings = probeSettingsMap.get(name);
        if (probeSettings == null) {
          // Fresh defaults are not put into the session map here; they exist only in the panel's
          // item list.
          probeSettings = new ProbeSettings(name);
        }
        probeSettingsList.add(probeSettings);
      }
    }
    probesPanel.setItems(probeSettingsList);
  }

  private void createProbeList() {
    probesPanel = new ProbeListPanel(this);
  }

  private void layoutView() {
    setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
    // The category name with a colon sits in the top row, and the list grows to fill the row below
    // it.
    add(new JLabel(category.getDisplayName() + ":"));
    add(probesPanel, "grow");

    // This literal equals ProbeEditor.PROBES_KEY but is written separately, so both must change
    // together.
    Dialogs.getGuiContext().register(this, "zendeno.probes");
  }

  protected boolean commitChanges() {
    // Ends any edit in progress in the list before reporting success; the method returns true in
    // every case.
    probesPanel.stopEditing();
    return true;
  }

  public List<String> getEntries() {
    // A copy of the inherited entries, together with the attach base directory, goes to
    // ProbeListUtil.addEntries, and its result is returned, so the superclass list itself is not
    // changed by that call.
    return ProbeListUtil.addEntries(new ArrayList<>(super.getEntries()), AttachPaths.getBaseDir());
  }
}
