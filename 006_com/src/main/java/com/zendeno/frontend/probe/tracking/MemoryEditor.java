/*
 * Edits a heap-dump action's four options: removing unreferenced objects (stored as the full-GC
 * flag), selecting recorded objects, recording primitive data, and calculating retained sizes.
 * initCellRenderer creates and registers the checkboxes, build loads them from the action, and
 * commit stores them back before delegating to the superclass. updateRetainedState enables the
 * retained-size box only while removal is selected. It runs after loading and, through
 * OverheadToggleListener, on each action event of the removal box.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.action.TriggerHeapdumpAction;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MemoryEditor extends ActionPanel {

  private JCheckBox removeUnreferencedBox;
  private JCheckBox selectObjectsBox;
  private JCheckBox recordPrimitivesBox;
  private JCheckBox calculateRetainedBox;

  public MemoryEditor(ActionEditor editor) {
    super(editor);
  }

  @Override
  public void commit() {
    // The retained-size flag is stored as its box shows even when the box is disabled, so
    // unchecking removal keeps the earlier retained-size choice.
    TriggerHeapdumpAction be = getMemory();
    be.setFullGc(removeUnreferencedBox.isSelected());
    be.setOnlyRecordedObjects(selectObjectsBox.isSelected());
    be.setRecordPrimitiveData(recordPrimitivesBox.isSelected());
    be.setCalculateRetainedSizes(calculateRetainedBox.isSelected());
    super.commit();
  }

  @Override
  protected void build() {
    super.build();
    TriggerHeapdumpAction be = getMemory();
    removeUnreferencedBox.setSelected(be.isFullGc());
    selectObjectsBox.setSelected(be.isOnlyRecordedObjects());
    recordPrimitivesBox.setSelected(be.isRecordPrimitiveData());
    calculateRetainedBox.setSelected(be.isCalculateRetainedSizes());
    updateRetainedState();
  }

  private TriggerHeapdumpAction getMemory() {
    return (TriggerHeapdumpAction)getAction();
  }

  @Override
  protected void initCellRenderer() {
    super.initCellRenderer();
    removeUnreferencedBox = new JCheckBox("Remove unreferenced and weakly referenced objects");
    selectObjectsBox = new JCheckBox("Select recorded objects");
    recordPrimitivesBox = new JCheckBox("Record primitive data");
    calculateRetainedBox = new JCheckBox("Calculate retained sizes");
    register(removeUnreferencedBox);
    register(selectObjectsBox);
    register(recordPrimitivesBox);
    register(calculateRetainedBox);
  }

  @Override
  protected void addFocusBehavior() {
    super.addFocusBehavior();
    removeUnreferencedBox.addActionListener(new OverheadToggleListener(this));
  }

  // retained sizes can only be calculated when unreferenced objects are removed
  final void updateRetainedState() {
    calculateRetainedBox.setEnabled(removeUnreferencedBox.isSelected());
  }

  @Override
  protected JComponent createExtraComponent() {
    // The select-objects box sits on top, and the three overhead options go into a titled
    // sub-panel below it.
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[]", "[]4[]4[]0[]0[]"));
    register(panel);
    panel.add(selectObjectsBox);
    panel.add(createOverheadPanel());
    return panel;
  }

  private JComponent createOverheadPanel() {
    JPanel panel = createTitledPanel("Overhead Options", new MigLayout("insets 0, wrap", "[grow]", "[]0[]0[]"));
    panel.add(removeUnreferencedBox);
    panel.add(calculateRetainedBox);
    panel.add(recordPrimitivesBox);
    return panel;
  }
}
