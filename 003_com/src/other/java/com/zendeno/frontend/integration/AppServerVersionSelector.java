/*
 * Builds an options panel for one wizard list entry that, when the entry has more than one
 * version, offers a radio button per version, shows them indented below the entry, and writes the
 * chosen version back to the entry. askVersion makes the same choice on a text console and then
 * reuses the GUI path.
 */
package com.zendeno.frontend.integration;

import com.welneria.framework.gui.selector.entry.EntryOptionsPanel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.wizard.IntegrationConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class AppServerVersionSelector extends EntryOptionsPanel<WizardEntry> {
  /**
   * LinkedHashMap keeps the entry's version order, which fixes both the panel order and the
   * console option indexes; the map stays empty for entries with a single version.
   */
  private Map<IntegrationConfig, JRadioButton> radioButtons = new LinkedHashMap<>();

  public AppServerVersionSelector(WizardList list) {
    super(list);
  }

  @Override
  protected void buildButtons() {
    super.buildButtons();
    List<IntegrationConfig> versions = getEntry().getVersions();
    // With one version there are no buttons, so createOptionsComponent returns null and no options
    // area is shown.
    if (versions.size() > 1) {
      ButtonGroup bg = new ButtonGroup();
      for (IntegrationConfig version : versions) {
        // The initially checked button is the one whose version is identical, by reference, to the
        // entry's current selection.
        JRadioButton radioButton = registerComponent(new JRadioButton(version.getDisplayName(), getEntry().getSelectedVersion() == version));
        bg.add(radioButton);
        radioButtons.put(version, radioButton);
      }
    }
  }

  @Override
  protected JComponent createOptionsComponent() {
    if (radioButtons.isEmpty()) {
      return null;
    } else {
      JPanel appServerRadioPanel = registerComponent(new JPanel(new MigLayout("insets 0, wrap", "[]")));
      for (JRadioButton radioButton : radioButtons.values()) {
        appServerRadioPanel.add(radioButton, "gapleft 20");
      }
      return appServerRadioPanel;
    }
  }

  @Override
  public void applySelection() {
    super.applySelection();

    // The ButtonGroup allows at most one selected button; if none is selected, the entry's version
    // stays as it was.
    for (Map.Entry<IntegrationConfig, JRadioButton> entry : radioButtons.entrySet()) {
      if (entry.getValue().isSelected()) {
        getEntry().setSelectedVersion(entry.getKey());
      }
    }
  }

  public void askVersion(Console console) throws UserCanceledException {
    // Because buttons exist only for entries with more than one version, this is the same as
    // asking whether the entry has buttons at all.
    if (radioButtons.size() > 1) {
      List<JRadioButton> buttons = new ArrayList<>(radioButtons.values());
      String[] options = buttons.stream().map(AbstractButton::getText).toArray(String[]::new);
      int selectedIndex = console.askOption(FrontendMessages.getMessage("choose.appserver.version.console"),
              options, null, 0, false, true);
      // The console index matches the map's insertion order, so checking that button and calling
      // applySelection stores the chosen version exactly as a GUI click would.
      buttons.get(selectedIndex).setSelected(true);
      applySelection();
    }
  }
}
