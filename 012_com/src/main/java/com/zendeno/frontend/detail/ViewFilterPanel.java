/*
 * Shows an editable combo box of text filters for a view model, with a reset button and an
 * optional button driven by the model's getGcAction. Filter history, the applied filter and the
 * combo selection live in a FilterState kept per model in a static weak map, so every panel built
 * for one model shares them. Choosing or typing a filter runs applyFilter, which records new text
 * at the top of the history and passes it to the model's menu bar holder. The reset button works
 * by selecting the empty string, which goes through the same path.
 */
package com.zendeno.frontend.detail;

import com.zendeno.frontend.ViewModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.WeakHashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * View filter panel.  This contains a combo box with options and a reset button that
 * clears the selected filter.
 */
public class ViewFilterPanel extends JPanel implements ActionListener {
  // --- FIELDS ---------------------------------------

  private static WeakHashMap<ViewModel, FilterState> filterStates = new WeakHashMap<ViewModel, FilterState>();

  private ViewModel model;
  private JComboBox filterCombo;
  private JButton resetButton;
  private JButton globalButton;
  private JComponent focusTarget;
  private boolean globalVisible;

  // --- STATIC SETTERS ----------------------------------------

  public static void resetFilters(ViewModel model) {
    // A FilterState exists only after a panel has been constructed for this model.
    FilterState filterState = filterStates.get(model);
    filterState.reset();
  }

  // --- CONSTRUSCTORS ---------------------------------------

  public ViewFilterPanel(ViewModel model, JComponent focusTarget, boolean globalVisible) {
    this.model = model;
    this.focusTarget = focusTarget;
    this.globalVisible = globalVisible;

    // Only the first panel for a model creates its state. Later panels reuse it and so share one
    // combo model.
    if (!filterStates.containsKey(model)) {
      filterStates.put(model, new FilterState());
    }

    createComponents();
    layoutComponents();
    addListeners();
  }

  // --- PUBLIC METHODS ---------------------------------------

  public void actionPerformed(ActionEvent e) {
    // Events fired while FilterState.reset changes the shared selection are ignored, so a reset
    // does not reach applyFilter.
    if (FilterState.isUpdating(currentState())) {
      return;
    }

    Object source = e.getSource();
    if (source == resetButton) {
      // Selecting the empty string fires the combo's own action event. That event lands in the
      // branch below and applies the empty filter.
      filterCombo.setSelectedItem("");
    } else if (source == filterCombo) {
      applyFilter();
      // Focus moves to the target only while the panel is on screen.
      if (isShowing()) {
        focusTarget.requestFocus();
      }
    }
  }

  private FilterState currentState() {
    return filterStates.get(model);
  }

  public void setGlobalVisible(boolean globalVisible) {
    globalButton.setVisible(globalVisible);
  }

  // --- PRIVATE METHODS ---------------------------------------

  private void createComponents() {
    // The combo is built on the shared options model, so its items and selection follow the state
    // kept for this view model.
    filterCombo = new JComboBox(FilterState.getOptions(currentState()));
    filterCombo.setEditable(true);
    resetButton = new JButton("Reset View Filters");
    // The button takes its behavior from the model's action, but its text is replaced and its
    // tooltip and icon are removed.
    globalButton = new JButton(model.getGcAction());
    globalButton.setText("Show Global Filters");
    globalButton.setToolTipText(null);
    globalButton.setIcon(null);
    globalButton.setVisible(globalVisible);
  }

  private void layoutComponents() {
    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    // Each cell gets 3 pixels at the top, left and bottom and none on the right. The last button
    // instead gets 3 on the right and none on the left.
    gbc.insets = new Insets(3, 3, 3, 0);
    gbc.gridx = GridBagConstraints.RELATIVE;

    gbc.anchor = GridBagConstraints.WEST;
    add(new JLabel("View Filters: "), gbc);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    add(filterCombo, gbc);

    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    add(resetButton, gbc);

    gbc.insets.left = 0;
    gbc.insets.right = 3;
    add(globalButton, gbc);
  }

  private void addListeners() {
    filterCombo.addActionListener(this);
    resetButton.addActionListener(this);
  }

  private void applyFilter() {
    // This local shadows the model field, so the view model is reached through this.model below.
    DefaultComboBoxModel model = FilterState.getOptions(currentState());
    int numRows = model.getSize();

    String text = (String) filterCombo.getSelectedItem();
    if (text == null) {
      return;
    }

    text = text.trim();
    // Re-selecting the filter that is already applied does nothing, so repeated action events for
    // the same text are dropped.
    if (FilterState.getAppliedFilter(currentState()).equals(text)) {
      return; // nothing to do
    }

    boolean found = false;
    for (int i = 0; i < numRows; i++) {
      if (model.getElementAt(i).equals(text)) {
        found = true;
        break;
      }
    }

    // Example: with "foo" applied, typing " bar " trims to "bar". It is not listed yet, so it is
    // inserted at index 0, recorded and passed to applyTextFilter. Empty text is applied but never
    // added to the list.
    if (!found && text.length() > 0) {
      model.insertElementAt(text, 0);
    }

    FilterState.setAppliedFilter(currentState(), text);
    this.model.getMenuBarHolder().applyTextFilter(text);
  }

  // --- INNER CLASSES ---------------------------------------

  private static class FilterState {
    /**
     * The combo model shared by all panels of one view model, holding past filters with the newest
     * first.
     */
    private DefaultComboBoxModel options = new DefaultComboBoxModel();
    private String appliedFilter = "";
    private boolean updating = false;

    public void reset() {
      // The flag is raised while the selection changes so that each panel's actionPerformed
      // ignores the events this fires.
      updating = true;
      options.setSelectedItem("");
      appliedFilter = "";
      updating = false;
    }

    /**
     * The static accessors take the state instance as an argument. setAppliedFilter returns the
     * value it stored.
     */
    static boolean isUpdating(FilterState variable) {
      return variable.updating;
    }

    static DefaultComboBoxModel getOptions(FilterState variable) {
      return variable.options;
    }

    static String getAppliedFilter(FilterState variable) {
      return variable.appliedFilter;
    }

    static String setAppliedFilter(FilterState variable, String appliedFilter) {
      variable.appliedFilter = appliedFilter;
      return appliedFilter;
    }
  }
}
