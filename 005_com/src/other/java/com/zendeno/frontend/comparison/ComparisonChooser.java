/*
 * Lists the available comparison controllers as radio buttons, each optionally followed by its
 * description, and reports which one the user picked. Each button stores its controller as a
 * client property under COMPARISON_KEY, so select and selectedItem map between buttons and
 * controllers by scanning the button group. applyAll initializes every controller and registers it
 * with the export application.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.ComparisonExportApplication;
import com.zendeno.frontend.snapshots.SnapshotMessages;

import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Page that allows choosing between multiple types of comparison to perform.
 */
public class ComparisonChooser extends ComparisonStep {
  private static final String PAGE_ID = "chooseComparison";

  /**
   * Client property key linking a radio button to its controller; lookups compare controllers by
   * identity.
   */
  private static final Object COMPARISON_KEY = "comparison";

  private List<ComparisonController> comparisons;

  private ButtonGroup buttonGroup;

  private String title;
  private String note;

  public ComparisonChooser(ComparisonWizard wizard, List<ComparisonController> comparisons, String note, String title) {
    super(wizard, PAGE_ID);

    this.comparisons = comparisons;
    this.note = note;
    this.title = title;

    initStep();
  }

  /**
   * Selects a specific comparison. If not called, the first one will be selected.
   */
  public void select(ComparisonController comparison) {
    AbstractButton button = buttonFor(comparison);
    if (button != null) {
      button.setSelected(true);
    }
  }

  /**
   * Returns the button whose stored controller is the same instance, or null, in which case select
   * leaves the selection unchanged.
   */
  private AbstractButton buttonFor(ComparisonController comparison) {
    Enumeration buttons = buttonGroup.getElements();
    while (buttons.hasMoreElements()) {
      AbstractButton button = (AbstractButton) buttons.nextElement();
      if (button.getClientProperty(COMPARISON_KEY) == comparison) {
        return button;
      }
    }
    return null;
  }

  /**
   * Returns the selected button's controller, or null when no button is selected.
   */
  public ComparisonController selectedItem() {
    Enumeration buttons = buttonGroup.getElements();
    while (buttons.hasMoreElements()) {
      AbstractButton button = (AbstractButton) buttons.nextElement();
      if (button.isSelected()) {
        return (ComparisonController) button.getClientProperty(COMPARISON_KEY);
      }
    }
    return null;
  }

  /**
   * Finds a typed comparison of the specified class.
   */
  public <T extends ComparisonController> T find(Class<T> type) {
    for (ComparisonController comparison : comparisons) {
      // Matches the exact runtime class, so an instance of a subclass of type is not returned.
      if (comparison.getClass() == type) {
        return type.cast(comparison);
      }
    }
    return null;
  }

  public void applyAll() {
    for (ComparisonController comparison : comparisons) {
      // Each controller is initialized before it is handed to the export application.
      comparison.initialize();
      ComparisonExportApplication.addComparison(comparison);
    }
  }

  @Override
  protected String getDescription() {
    return title;
  }

  @Override
  public String getStepTitle() {
    return null;
  }

  @Override
  protected void buildUi() {
    super.buildUi();
    // The button group is created here, before createPanel adds buttons to it, and the standard
    // header is hidden.
    buttonGroup = new ButtonGroup();
    headerComponent.setVisible(false);
  }

  @Override
  public JPanel createPanel() {
    // Adds one row spec per comparison, plus an extra row with an unrelated gap for each
    // description. For example, two comparisons with only the first described give "[][]unrel[]"
    // between the heading and the final row.
    StringBuilder buf = new StringBuilder();
    for (ComparisonController comparison : comparisons) {
      buf.append("[]");
      if (comparison.getDescription() != null) {
        buf.append("[]unrel");
      }
    }

    JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow]",
            "[]para" + buf + "[]"));
    panel.add(new JLabel(SnapshotMessages.getString("choose.from.comparisons.label")));

    // Only the first button starts selected, because single turns false once that button is made.
    boolean single = true;
    for (ComparisonController comparison : comparisons) {
      JRadioButton button = new JRadioButton(comparison.getLabel(), single);
      button.setName(comparison.getId());
      button.putClientProperty(COMPARISON_KEY, comparison);
      panel.add(button);
      buttonGroup.add(button);
      single = false;

      String description = comparison.getDescription();
      if (description != null) {
        // The description is indented by GAP and passed together with its button to
        // SwingUtils.bindState.
        panel.add(SwingUtils.bindState(new MessageLabel(description), button), "growx, gapleft " + GAP);
      }
    }

    if (note != null) {
      // An optional note ends the panel, ten units below the last row.
      panel.add(new MessageLabel(note), "growx, gaptop 10");
    }

    return panel;
  }
}
