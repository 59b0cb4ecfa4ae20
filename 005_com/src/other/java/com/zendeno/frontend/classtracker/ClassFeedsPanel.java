/*
 * Shows the class tracker's current object scope, liveness mode and tracked selections above the
 * chart, and lets the user add, remove and switch selections. The selections live in the session's
 * ClassTrackerSettings. Add and remove change both the drop-down and that list, save the
 * configuration asynchronously and then call the view's refreshCounts, which prunes and redraws
 * the chart series. Switching the drop-down only redraws. refresh rebuilds the whole panel from
 * the settings and is the way to resync after the settings change elsewhere.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.GenericComboBox;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNoChoice;
import com.zendeno.cli.CommandLine;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.classselect.ClassSelectionFrame;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.settings.ClassTrackerSettings;
import com.zendeno.settings.ClassTrackerSettings.TrackerSelection;
import com.zendeno.config.ConfigManager;
import com.zendeno.views.options.ObjectScope;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ClassFeedsPanel extends JPanel implements ActionListener {
  public static final String DROP_DOWN_NAME = "classFeedsDropDown";

  private ClassTrackerView view;
  private JLabel objectsLabel, livenessLabel;
  private GenericComboBox<TrackerSelection> feedsDropDown;
  private JButton addButton, removeButton;
  private ClassSelectionFrame addClassDialog;

  /**
   * Components must exist before they are laid out and wired to listeners, hence this order.
   */
  public ClassFeedsPanel(ClassTrackerView view) {
    this.view = view;
    createComponents();
    layoutComponents();
    registerListeners();
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    // One listener serves all three controls and tells them apart by event source.
    Object src = evt.getSource();
    if (src == addButton) {
      addClass();
    }
    else if (src == removeButton) {
      removeClass();
    }
    else if (src == feedsDropDown) {
      onSelectionChanged();
    }
  }

  public void setSelectedFeed(TrackerSelection selection) {
    feedsDropDown.setSelectedItem(selection);
  }

  public TrackerSelection getSelectedFeed() {
    return (TrackerSelection) feedsDropDown.getSelectedItem();
  }

  public void refresh() {
    ClassTrackerSettings settings = getSessionConf();
    ObjectScope scope = settings.getObjectScope();
    objectsLabel.setText(scope.toString());
    // Liveness only applies to recorded objects, so its label is hidden for other scopes; hidemode
    // 3 in the layout also frees its space.
    boolean isRecorded = scope == ObjectScope.RECORDED_OBJECTS;
    livenessLabel.setVisible(isRecorded);
    livenessLabel.setText(settings.getLiveness().toString());

    List<TrackerSelection> feeds = settings.getSelections();
    // The model gets a copy of the list as an array, so later changes to the settings list do not
    // show here until the next refresh; addClass and removeClass therefore update both sides.
    feedsDropDown.setModel(new DefaultComboBoxModel<TrackerSelection>(feeds.toArray(new TrackerSelection[0])));
    updateButtons();

    // refreshCounts reads the drop-down's selected item, so it must come after the new model is
    // set.
    view.refreshCounts();
    updateButtons();
  }

  private ClassTrackerSettings getSessionConf() {
    return view.getTrackerSettings();
  }

  private void createComponents() {
    objectsLabel = SwingLafUtils.emphasize(new JLabel(" "));
    livenessLabel = SwingLafUtils.emphasize(new JLabel(" "));

    feedsDropDown = new GenericComboBox<>();
    feedsDropDown.setRenderer(new ClassFeedRenderer());
    feedsDropDown.setName(DROP_DOWN_NAME);

    addButton = new JButton(CommonIcons.addIcon);
    addButton.setToolTipText(Messages2.getMessage("add.class.to.track.action"));
    ToolbarAction.applySize(false, addButton);

    removeButton = new JButton(CommonIcons.removeIcon);
    removeButton.setToolTipText(Messages2.getMessage("remove.tracked.class.action"));
    ToolbarAction.applySize(false, removeButton);

    // Sets an initial enabled state before any selections are loaded; refresh sets it again once
    // the drop-down is filled.
    updateButtons();
  }

  private void layoutComponents() {
    // hidemode 3 so the hidden liveness label takes no space
    setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP) + ", hidemode 3",
                            "[]unrel[grow][]",
                            "[][]"));

    // Row one holds the objects caption and value. The buttons span all rows in one split cell,
    // aligned to the bottom with no gap between them, so they sit beside the drop-down.
    add(new JLabel(Messages2.getMessage("objects.label")));
    add(objectsLabel, "h " + ThemeColors.comboBoxHeight);
    add(addButton, "spany, split, aligny bottom");
    add(removeButton, "gapleft 0, aligny bottom");

    add(SwingUtils.bindState((Component) new JLabel(Messages2.getMessage("liveness.mode.label")), (JComponent) livenessLabel), "newline");
    add(livenessLabel);

    // Row three pairs the show caption with the drop-down, which takes the remaining width.
    add(new JLabel(FrontendMessages.getMessage("show.label")), "newline");
    add(feedsDropDown, "growx, split");
  }

  private void registerListeners() {
    addButton.addActionListener(this);
    removeButton.addActionListener(this);
    feedsDropDown.addActionListener(this);
  }

  private void addClass() {
    // The selection frame is built once, with the session panel as class source and the recording
    // flag as it was at that moment, and it is reused for later adds.
    if (addClassDialog == null) {
      addClassDialog = new ClassSelectionFrame(view.getFrontend(),
                                               ((FrontendContext) view.getFrontend()).getSessionPanel(),
                                               ((FrontendContext) view.getFrontend()).getSessionPanel().isRecording());
    }
    addClassDialog.setDialogVisible(true);
    if (addClassDialog.isCancelled()) return;

    ClassFilter filter = addClassDialog.getSelection();
    // The session panel serves as the class lookup when a pattern is resolved to a name.
    TrackerSelection item = ClassFeedChooser.createFeed(filter, ((FrontendContext) view.getFrontend()).getSessionPanel());

    // The item goes into the drop-down and the settings list separately, because the drop-down
    // holds its own copy of the selections.
    feedsDropDown.addItem(item);
    feedsDropDown.setSelectedItem(item);
    updateButtons();

    ClassTrackerSettings sessionConf = getSessionConf();
    sessionConf.getSelections().add(item);
    ConfigManager.getInstance().saveAsync();

    view.refreshCounts();
  }

  private void removeClass() {
    // At least one selection always stays, matching the remove button being disabled at one item.
    if (feedsDropDown.getItemCount() == 1) return;

    if (DialogUtil.showEnumDialog(view.getOwnerWindow(), FrontendMessages.getMessage("confirm.delete.alert"),
                               Messages2.getMessage("confirm.delete.class.tracker.message"),
                               YesNoChoice.YES, YesNoChoice.NO, 3) == YesNoChoice.NO) return;

    TrackerSelection selection = (TrackerSelection) feedsDropDown.getSelectedItem();
    feedsDropDown.removeItem(selection);
    updateButtons();

    ClassTrackerSettings sessionConf = getSessionConf();
    sessionConf.getSelections().remove(selection);
    ConfigManager.getInstance().saveAsync();

    view.refreshCounts();
  }

  private void onSelectionChanged() {
    view.refreshCounts();
  }

  private void updateButtons() {
    // While the event bus is busy both buttons are off; remove also needs more than one item, so
    // the last selection cannot be removed.
    boolean isBusy = ((FrontendContext) view.getFrontend()).getEventBus().isBusy();
    addButton.setEnabled(!isBusy);
    removeButton.setEnabled(!isBusy && feedsDropDown.getItemCount() > 1);
  }

  public boolean selectClass(String className) {
    // Matches the first item whose name equals className exactly. When nothing matches, it prints
    // an error to the command line and returns false, which makes ClassTrackerView.applyProperties
    // fail.
    int countClasses = feedsDropDown.getItemCount();
    for (int i = 0; i < countClasses; i++) {
      TrackerSelection feed = feedsDropDown.getItemAt(i);
      if (feed.getName().equals(className)) {
        feedsDropDown.setSelectedIndex(i);
        return true;
      }
    }

    CommandLine.printError(Messages2.getMessage("class.0.not.tracked.console", new Object[]{className}));
    return false;
  }

}
