/*
 * Shows the class tracker's current object scope and liveness mode, and lets the user pick, add
 * and remove tracked classes or packages through a combo box. refreshView fills the combo from the
 * session's ClassTrackerSettings. Adding or removing an entry then updates both the combo and the
 * settings list, saves the configuration asynchronously and asks the view to prune its entries.
 * Any action on the combo also triggers pruning. The constructor creates the components before
 * layoutComponents and addListeners run, because both of those use them.
 */
package com.zendeno.frontend.classtracker;

import com.welneria.framework.gui.ComboBoxBase;
import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.DialogUtils;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.chooser.ClassSelectorWindow;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.view.ClassTrackerSettings;
import com.zendeno.view.config.option.ObjectSource;
import com.zendeno.view.Selection;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TrackerSelectionPanel extends JPanel
  implements ActionListener
{
  /**
   * Component name given to the combo box, so it can be looked up by name.
   */
  public static final String CLASS_FEEDS_DROP_DOWN = "classFeedsDropDown";
  private ClassTrackerView view;
  private JLabel objectsLabel;
  private JLabel livenessLabel;
  private ComboBoxBase<Selection> classCombo;
  private JButton addButton;
  private JButton removeButton;
  private ClassSelectorWindow addDialog;

  public TrackerSelectionPanel(ClassTrackerView view)
  {
    this.view = view;

    createComponents();
    layoutComponents();

    addListeners();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == this.addButton) {
      addClass();
    }
    else if (source == this.removeButton) {
      removeClass();
    }
    else if (source == this.classCombo) {
      onLivenessChanged();
    }
  }

  public void setSelectedFeed(Selection feed)
  {
    this.classCombo.setSelectedItem(feed);
  }

  public Selection getSelectedFeed() {
    return (Selection)this.classCombo.getSelectedItem();
  }

  public void refreshView() {
    ClassTrackerSettings config = getFeeds();

    ObjectSource mode = config.getObjectScope();
    this.objectsLabel.setText(mode.toString());

    // The liveness mode applies only to recorded objects, so its label is hidden for other scopes;
    // hidemode 3 in the layout makes the hidden row take no space.
    boolean visible = mode == ObjectSource.RECORDED_OBJECTS;
    this.livenessLabel.setVisible(visible);
    this.livenessLabel.setText(config.getLivenessType().toString());

    List feeds = config.getSelections();
    // DefaultComboBoxModel copies the array into its own list, so the combo and the settings list
    // stay separate and later edits must update both.
    this.classCombo.setModel(new DefaultComboBoxModel<>(feeds.toArray(new Selection[feeds.size()])));
    updateRemoveButton();

    this.view.pruneEntries();
  }

  private ClassTrackerSettings getFeeds() {
    return ((SessionFrame)this.view.getSessionFrame()).getSessionConf().getClassTrackerSettings();
  }

  private void createComponents() {
    this.objectsLabel = new JLabel(" ");
    this.livenessLabel = new JLabel(" ");
    Font b = this.objectsLabel.getFont().deriveFont(Font.BOLD);
    this.objectsLabel.setFont(b);
    this.livenessLabel.setFont(b);

    this.classCombo = SwingLafUtils.applyComboBoxStyle(new ComboBoxBase<Selection>());
    this.classCombo.setRenderer(new FeedCellRenderer());
    this.classCombo.setName("classFeedsDropDown");

    this.addButton = new JButton(IconLoader.addIcon);
    this.addButton.setToolTipText("Add a new class or package to track");
    ToolbarAction.applyButtonSize(false, this.addButton);

    this.removeButton = new JButton(IconLoader.removeIcon);
    this.removeButton.setToolTipText("Remove the currently tracked class or package");
    ToolbarAction.applyButtonSize(false, this.removeButton);

    // The combo is still empty at this point, so the remove button starts disabled until
    // refreshView or addClass fills it.
    updateRemoveButton();
  }

  private void layoutComponents() {
    // Sets up three columns: captions, a growing value column, and a last column where both
    // buttons share one cell that spans all rows and is aligned to the bottom.
    setLayout(new MigLayout(SwingLafUtils.getSidelessInsets(SwingLafUtils.Edge.TOP) + ", hidemode 3", "[]unrel[grow][]", "[][]"));

    add(new JLabel("Objects:"));
    add(this.objectsLabel, "h " + Dimens.COMBO_HEIGHT);
    add(this.addButton, "spany, split, aligny bottom");
    add(this.removeButton, "gapleft 0, aligny bottom");
    add(SwingLafUtils.bindVisible(new JLabel("Liveness mode:"), this.livenessLabel), "newline");
    add(this.livenessLabel);
    add(new JLabel("Show:"), "newline");
    add(this.classCombo, "growx, split");
  }

  private void addListeners() {
    this.addButton.addActionListener(this);
    this.removeButton.addActionListener(this);
    this.classCombo.addActionListener(this);
  }

  private void addClass() {
    // The selector window is created on first use and reused afterwards.
    if (this.addDialog == null) {
      this.addDialog = new ClassSelectorWindow(this.view.getSessionFrame(), ((SessionFrame)this.view.getSessionFrame()).getMainPanel());
    }
    this.addDialog.setVisible2(true);
    // The result is read as soon as setVisible2 returns; a cancelled window leaves the combo and
    // the settings untouched.
    if (this.addDialog.isCancelled())
      return;
    Selection selection = ClassOrPackageAddDialog.createSelection(this.addDialog.getSelection(), ((SessionFrame)this.view.getSessionFrame()).getMainPanel());

    this.classCombo.addItem(selection);
    this.classCombo.setSelectedItem(selection);
    updateRemoveButton();

    getFeeds().getSelections().add(selection);
    ProfilerConfig.getInstance().saveAsync();
    this.view.pruneEntries();
  }

  private void removeClass() {
    // at least one tracked entry has to remain
    if (this.classCombo.getItemCount() == 1)
    {
      return;
    }
    // Only a NO answer stops the removal; any other result goes ahead with it.
    if (DialogUtils.showEnumOption(this.view.getOwnerComponent(), "Confirm delete", "Really delete the graph for the current selection?", YesNo.YES, YesNo.NO, 3) == YesNo.NO)
    {
      return;
    }

    // The shown item is removed from the combo first, and then the same object is removed from the
    // settings list, so removal depends on both lists holding equal objects.
    Selection trackedClass = (Selection)this.classCombo.getSelectedItem();
    this.classCombo.removeItem(trackedClass);
    updateRemoveButton();

    getFeeds().getSelections().remove(trackedClass);
    ProfilerConfig.getInstance().saveAsync();
    this.view.pruneEntries();
  }

  private void onLivenessChanged() {
    this.view.pruneEntries();
  }

  private void updateRemoveButton() {
    this.removeButton.setEnabled(this.classCombo.getItemCount() > 1);
  }

  /**
   * Selects the first entry whose name exactly equals the given class name. If none matches, it
   * logs to standard error and returns false without changing the selection.
   */
  public boolean selectClass(String className) {
    int n = this.classCombo.getItemCount();
    for (int i = 0; i < n; i++) {
      if (this.classCombo.getItemAt(i).getName().equals(className)) {
        this.classCombo.setSelectedIndex(i);
        return true;
      }
    }

    System.err.println("The class \"" + className + "\" was not tracked in this snapshot.");
    return false;
  }
}
