/*
 * Lets the user pick another session configuration and a set of settings categories, which
 * SessionSettingsDialog then copies into the session being edited. createButtons creates the
 * components, getScaledSavedBounds lays them out and addListeners wires the select buttons. The
 * checkboxes live in an EnumMap keyed by category, and both getSelectedCategories and
 * updateButtons read it. Each showing refills the session selector from the owning dialog, and
 * applySize hands over to the superclass only when a source session and at least one category are
 * chosen.
 */
package com.zendeno.frontend.panels;

import com.zendeno.frontend.FrontendMessages;

import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SettingsCategory;

import java.awt.Component;
import java.util.EnumMap;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CopySettingsDialog extends AbstractDialog
{
  private SessionSelector sourceSelector;
  /**
   * EnumMap iterates in enum declaration order, so the checkboxes are laid out and read in that
   * order, not in the order of generalCategories.
   */
  private EnumMap<SettingsCategory, JCheckBox> categoryChecks = new EnumMap<>(SettingsCategory.class);
  private JButton selectAllButton;
  private JButton selectNoneButton;
  /**
   * Owning dialog, queried on every showing for its current session configuration.
   */
  private SessionSettingsDialog settingsDialog;

  public CopySettingsDialog(SessionSettingsDialog settingsDialog)
  {
    super(settingsDialog);
    this.settingsDialog = settingsDialog;
    initialize2();
  }

  public SessionConfig2 getCredentials()
  {
    return sourceSelector.getSelectedSession();
  }

  public Set<SettingsCategory> getSelectedCategories()
  {
    // Keeps the keys of the ticked checkboxes. The set is empty when nothing is ticked, which
    // applySize rejects.
    return categoryChecks.entrySet().stream()
      .map(ent -> ent.getValue().isSelected() ? ent.getKey() : null)
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());
  }

  @Override
  protected String createTitle()
  {
    return FrontendMessages.getMessage("copy.settings.from.session.title");
  }

  @Override
  protected int getBaseWidth()
  {
    return 500;
  }

  @Override
  protected int getBaseHeight()
  {
    return -1;
  }

  @Override
  protected void createButtons()
  {
    super.createButtons();
    sourceSelector = new SessionSelector();
    // Only the general categories get a checkbox, so only those can be copied. Each item listener
    // refreshes the select buttons, including when the select all or none actions change a box,
    // because setSelected fires an item event when the state changes.
    for(SettingsCategory cat: SettingsCategory.generalCategories) {
      JCheckBox check = new JCheckBox(cat.toString());
      check.addItemListener(event -> updateButtons());
      categoryChecks.put(cat, check);
    }
    selectAllButton = new JButton(Messages2.getString("select.all.action"));
    selectNoneButton = new JButton(Messages2.getString("select.none.action"));
  }

  @Override
  protected void buildLayout()
  {
    super.buildLayout();
    getOkButton().setText(Messages2.getString("copy.action"));
    // updateButtons needs the buttons built in createButtons. Calling it here sets their first
    // enabled state: with no box ticked, select all is enabled and select none is disabled.
    updateButtons();
  }

  @Override
  protected void addListeners()
  {
    super.addListeners();
    selectAllButton.addActionListener(event -> {
      for(JCheckBox check: categoryChecks.values()) {
        check.setSelected(true);
      }
    });
    selectNoneButton.addActionListener(event -> {
      for(JCheckBox check: categoryChecks.values()) {
        check.setSelected(false);
      }
    });
  }

  @Override
  public void setVisible(boolean bln)
  {
    if(bln) {
      // Refreshes the selector before each showing so it matches the owning dialog's session
      // configuration at that moment.
      sourceSelector.setSessions(settingsDialog.getSessionConf());
    }
    super.setVisible(bln);
  }

  @Override
  protected JComponent getScaledSavedBounds()
  {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
    panel.add(createSourcePanel());
    panel.add(createCategoriesPanel());
    return panel;
  }

  private JPanel createSourcePanel()
  {
    JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]"));
    SwingUtils.setTitledBorder(panel, FrontendMessages.getMessage("source.session.configuration.title"));
    panel.add(sourceSelector, "growx");
    return panel;
  }

  private Component createCategoriesPanel()
  {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]"));
    SwingUtils.setTitledBorderWithHelp(panel, FrontendMessages.getMessage("settings.categories.title"), FrontendMessages.getHtml("copy.session.categories", "Only session settings from the selected categories will be copied. You can check the tabs with the same name in the session settings dialog to see which session settings are included."));
    for(JCheckBox check: categoryChecks.values()) {
      panel.add(check);
    }
    // Starts a new row after an unrelated gap and splits the cell so both select buttons share it.
    panel.add(selectAllButton, "newline unrel, split 2");
    panel.add(selectNoneButton);
    panel.add(new HtmlLabel(FrontendMessages.getHtml("copy.session.overwrite.warning", "<b>Warning:</b> All modifications of the target session configuration will be lost.")), "newline 2*para, growx");
    return panel;
  }

  @Override
  protected void applySize()
  {
    // Checks run in order: a missing source session comes first and moves focus to the selector,
    // then an empty category set. Only when both pass does the superclass applySize run.
    if(getCredentials() == null) {
      sourceSelector.requestFocus();
      DialogUtil.showMessage(this, FrontendMessages.getMessage("no.session.selected.alert"), FrontendMessages.getMessage("no.session.selected.copy.message"), 2);
    }
    else if(getSelectedCategories().isEmpty()) {
      DialogUtil.showMessage(this, FrontendMessages.getMessage("no.session.categories.selected.alert"), FrontendMessages.getMessage("no.session.categories.selected.message"), 2);
    }
    else {
      super.applySize();
    }
  }

  private void updateButtons()
  {
    // Select all stays enabled while any box is unticked, and select none while any box is ticked.
    // With some boxes ticked and some not, both are enabled.
    selectAllButton.setEnabled(categoryChecks.values().stream().anyMatch(c -> !c.isSelected()));
    selectNoneButton.setEnabled(categoryChecks.values().stream().anyMatch(AbstractButton::isSelected));
  }
}
