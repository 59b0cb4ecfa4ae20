/*
 * Provides the options page shown before a heap snapshot, with three checkboxes and an indented
 * note under each. buildComponents creates the widgets, and addListeners and createContentPanel
 * wire them up and place them. Each setActive(true) syncs the page with the main frame's menu bar
 * modes and the memory view before delegating to the superclass. The selectionChanged flag decides
 * whether the "select recorded" box keeps its value or follows the memory view's record-primitives
 * flag when the page is activated.
 */
package com.zendeno.frontend.heapwalker;

import com.app.ui.MessageLabel;
import com.app.ui.TreeValidatingPanel;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.view.MemoryView;
import com.zendeno.frontend.tables.OptionPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class HeapWalkerOptions extends OptionPanel {
  private static final String OPTIONS_KEY = "zendeno.views.heapwalker.options";
  private static final int DEFAULT_HEIGHT = -1;
  private static final int PREFERRED_WIDTH = 430;
  private JCheckBox selectRecordedCheckBox;
  private MessageLabel selectRecordedNote;
  private JCheckBox removeWeakCheckBox;
  private MessageLabel removeWeakNote;
  private JCheckBox recordPrimitivesCheckBox;
  private MessageLabel recordPrimitivesNote;
  /**
   * When true, setActive leaves the select-recorded checkbox as it is instead of overwriting it.
   */
  private boolean selectionChanged = false;
  private MessageLabel unreferencedNote;

  public HeapWalkerOptions(FrontendFrame mainFrame) {
    super(mainFrame, "Heap Walker Options");
  }

  /**
   * These getters read the checkboxes directly, so buildComponents must have run first.
   */
  public boolean isRemoveWeakSelected() {
    return removeWeakCheckBox.isSelected();
  }

  public boolean isSelectRecordedSelected() {
    return selectRecordedCheckBox.isSelected();
  }

  public boolean isRecordPrimitiveSelected() {
    return recordPrimitivesCheckBox.isSelected();
  }

  /**
   * Setting the box from code marks the selection as changed, so the next activation keeps this
   * value.
   */
  public void setSelectRecordedSelected(boolean b) {
    selectRecordedCheckBox.setSelected(b);
    selectionChanged = true;
  }

  protected int getDefaultHeight() {
    return DEFAULT_HEIGHT;
  }

  private boolean isFullReferenceMode() {
    return getMainFrame().getMenuBarHolder().isFullReferenceMode();
  }

  private boolean isPrimitiveRecordingAllowed() {
    return getMainFrame().getMenuBarHolder().isPrimitiveRecordingAllowed();
  }

  protected int getDefaultWidth() {
    return PREFERRED_WIDTH;
  }

  protected void buildComponents() {
    super.buildComponents();

    selectRecordedCheckBox = new JCheckBox("Select recorded objects", true);
    selectRecordedNote = new MessageLabel();
    selectRecordedNote.setText("Initially, the heap walker will show only those objects that have been recorded in the " +
                               "dynamic memory view section.");

    // The label starts empty, and updateTexts fills it according to the reference mode.
    removeWeakCheckBox = new JCheckBox("", true);
    removeWeakNote = new MessageLabel();
    removeWeakNote.setText("All objects that are completely unreferenced, objects that are only referenced " +
                           "through soft, weak or phantom references as well as objects that are queued for finalization " +
                           "will be removed from the heap snapshot.");

    recordPrimitivesCheckBox = new JCheckBox("Record primitive data", true);
    recordPrimitivesNote = new MessageLabel();
    recordPrimitivesNote.setText("You can choose not to record primitive data of objects in order to save memory.");

    unreferencedNote = new MessageLabel();
    unreferencedNote.setText("\nNote: Unreferenced objects are not shown by the heap walker. " +
                                  "The dynamic memory views can therefore show higher instance counts.");

    // The texts depend on the menu bar's full-reference mode, so they are filled here and again on
    // every activation.
    updateTexts();
  }

  /**
   * In full reference mode the option also removes completely unreferenced objects, so the label
   * and note mention them. Otherwise they name only soft, weak or phantom referenced objects and
   * objects queued for finalization.
   */
  private void updateTexts() {
    if (isFullReferenceMode()) {
      removeWeakCheckBox.setText("Remove unreferenced and weakly referenced objects");
      removeWeakNote.setText("All objects that are completely unreferenced, objects that are only referenced " +
                             "through soft, weak or phantom references as well as objects that are queued for finalization " +
                             "will be removed from the heap snapshot.");
    } else {
      removeWeakCheckBox.setText("Remove weakly referenced objects");
      removeWeakNote.setText("All objects that are only referenced through soft, weak or phantom references as well as objects " +
                             "that are queued for finalization will be removed from the heap snapshot.");
    }
  }

  protected void addListeners() {
    super.addListeners();

    selectRecordedCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Recomputed on each click by comparing the box with the memory view's record-primitives
        // flag. When the two agree, the next activation may overwrite the box again.
        selectionChanged = selectRecordedCheckBox.isSelected() != isRecordPrimitives();
      }
    });
  }

  protected JComponent createContentPanel() {
    JPanel panel = new TreeValidatingPanel(new GridBagLayout());
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets.bottom = 3;
    gridBagConstraints.insets.top = 5;
    panel.add(selectRecordedCheckBox, gridBagConstraints);
    // The checkboxes go into rows 0, 2 and 4, which leaves the odd rows free for their notes.
    gridBagConstraints.gridy += 2;
    panel.add(removeWeakCheckBox, gridBagConstraints);
    gridBagConstraints.gridy += 2;
    panel.add(recordPrimitivesCheckBox, gridBagConstraints);

    // Steps back from row 4 to row 1, so each note lands directly under its checkbox in rows 1, 3
    // and 5, indented by INDENT.
    gridBagConstraints.gridy -= 3;
    gridBagConstraints.insets.top = 3;
    gridBagConstraints.insets.left += INDENT;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    panel.add(selectRecordedNote, gridBagConstraints);
    gridBagConstraints.gridy += 2;
    panel.add(removeWeakNote, gridBagConstraints);
    gridBagConstraints.gridy += 2;
    panel.add(recordPrimitivesNote, gridBagConstraints);

    // Row 6 holds the unreferenced-objects note, back at the original left inset and with no
    // vertical insets.
    gridBagConstraints.gridy++;

    gridBagConstraints.insets.left -= INDENT;
    gridBagConstraints.insets.top = gridBagConstraints.insets.bottom = 0;
    panel.add(unreferencedNote, gridBagConstraints);

    // A blank panel in row 7 takes all spare horizontal and vertical weight, which keeps the rows
    // above packed at the top-left.
    gridBagConstraints.gridy++;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.weighty = 1;
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.gridx = 0;
    panel.add(new JPanel(), gridBagConstraints);
    return panel;
  }

  public void setActive(boolean b) {
    if (b) {
      // Unless the selection was marked as changed, the select-recorded box follows the memory
      // view's record-primitives flag each time the page is shown.
      if (!selectionChanged)
        selectRecordedCheckBox.setSelected(isRecordPrimitives());

      boolean fullReferenceMode = isFullReferenceMode();
      // Primitive recording is offered when full reference mode is on or the menu bar allows it.
      // Otherwise both the checkbox and its note are hidden.
      recordPrimitivesCheckBox.setVisible(fullReferenceMode || isPrimitiveRecordingAllowed());
      recordPrimitivesNote.setVisible(fullReferenceMode || isPrimitiveRecordingAllowed());

      unreferencedNote.setVisible(fullReferenceMode);
      unreferencedNote.setVisible(!fullReferenceMode);

      // Texts and visibility are updated before refreshLayout, so the layout is computed on the
      // final content.
      updateTexts();
      refreshLayout();
      restoreSelection();
      loadSettings();
    }

    super.setActive(b);
  }

  protected String getSubtitle() {
    return "Select the options for the snapshot:";
  }

  protected String getSettingsKey() {
    return OPTIONS_KEY;
  }

  /**
   * Finds the MemoryView in the main panel and reads the record-primitives flag from its actions
   * panel.
   */
  private boolean isRecordPrimitives() {
    MemoryView memoryTableView = (MemoryView) getMainFrame().getMainPanel().findView(MemoryView.class);
    return memoryTableView.getActionsPanel().isRecordPrimitives();
  }
}
