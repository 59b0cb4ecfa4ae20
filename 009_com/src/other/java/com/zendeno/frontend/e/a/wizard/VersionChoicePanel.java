/*
 * Detail panel for one ServerChoice that offers its IntegrationType versions as radio buttons, but
 * only when there are two or more. createComponents builds the buttons, buildPanel lays them out,
 * and applySelection copies the checked one back into the ServerChoice. askVersion makes the same
 * choice on a console.
 */
package com.zendeno.frontend.e.a.wizard;

import com.welneria.framework.gui.table.detail.DetailPanel;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.integration.appserver.IntegrationType;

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

public class VersionChoicePanel extends DetailPanel<ServerChoice> {
  /**
   * We need a LinkedHashMap to maintain the order.
   */
  private Map<IntegrationType,JRadioButton> radioByChoice = new LinkedHashMap<>();

  public VersionChoicePanel(ChoiceTable choiceTable) {
    super(choiceTable);
  }

  @Override
  protected void createComponents() {
    super.createComponents();
    final List<IntegrationType> choices = getItem().getChoices();
    // An entry with a single type gets no buttons and leaves the map empty, so buildPanel returns
    // null.
    if (choices.size() > 1) {
      ButtonGroup buttonGroup = new ButtonGroup();
      for (IntegrationType choice : choices) {
        // A button starts checked when its type is the entry's current selection, compared by
        // identity; the ButtonGroup keeps at most one button checked.
        final JRadioButton button = decorate(new JRadioButton(choice.getName(), getItem().getSelected() == choice));
        buttonGroup.add(button);
        radioByChoice.put(choice, button);
      }
    }
  }

  @Override
  protected JComponent buildPanel() {
    if (radioByChoice.isEmpty()) {
      return null;
    }
    JPanel panel = decorate(new JPanel(new MigLayout("insets 0, wrap", "[]")));
    for (JRadioButton button : radioByChoice.values()) {
      panel.add(button, "gapleft 20");
    }
    return panel;
  }

  @Override
  public void applySelection() {
    super.applySelection();
    // The checked button's type becomes the entry's selection; if no button is checked, the
    // selection stays as it was.
    for (Map.Entry<IntegrationType,JRadioButton> entry : radioByChoice.entrySet()) {
      if (entry.getValue().isSelected()) {
        getItem().setSelected(entry.getKey());
      }
    }
  }

  public void askVersion(Console console) throws UserCanceledException {
    // The option names follow map order, so the answer indexes the same button: for JBoss, answer
    // 1 checks the jboss79 button, and applySelection stores that type.
    if (radioByChoice.size() > 1) {
      List<JRadioButton> buttons = new ArrayList<>(radioByChoice.values());
      String[] names = buttons.stream().map(AbstractButton::getText).toArray(String[]::new);
      int answer = console.askOption(FrontendMessages.getMessage("choose.appserver.version.console"), names, null, 0, false, true);
      buttons.get(answer).setSelected(true);
      applySelection();
    }
  }

}
