/*
 * Action editor for HeapDumpSettings. init creates the controls and registers them with the
 * editor, createPanel lays them out, and load and save move values between the controls and the
 * model. The model's four reference booleans appear as one ReferenceTypeSelector, so load turns
 * them into a list of selected types and save turns that list back into four flags. The reference
 * type selector and the retained size option are enabled only while the full GC box is checked.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.EnumButtonGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LayoutConstants;
import com.zendeno.backend.trigger.action.HeapDumpSettings;
import com.zendeno.backend.trigger.action.PrimitiveDataType;
import com.zendeno.frontend.FrontendMessages;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapDumpSettingsPanel extends ActionEditor {

  private JCheckBox fullGcCheckBox;
  private ReferenceTypeSelector referenceTypes;
  private JCheckBox selectRecordedCheckBox;
  private JCheckBox calculateRetainedCheckBox;
  private EnumButtonGroup<PrimitiveDataType> primitiveDataSelector;

  public HeapDumpSettingsPanel(ActionTableModel model) {
    super(model);
  }

  @Override
  protected void save() {
    super.save();

    HeapDumpSettings model = getHeapDumpSettings();
    model.setFullGc(fullGcCheckBox.isSelected());
    // Each flag becomes true exactly when its type is in the list; a type missing from the list
    // clears its flag.
    List<ReferenceRetentionType> selectedTypes = referenceTypes.getSelectedTypes();
    model.setSoftReferences(selectedTypes.contains(ReferenceRetentionType.SOFT));
    model.setWeakReferences(selectedTypes.contains(ReferenceRetentionType.WEAK));
    model.setPhantomReferences(selectedTypes.contains(ReferenceRetentionType.PHANTOM));
    model.setFinalizerReferences(selectedTypes.contains(ReferenceRetentionType.FINALIZER));
    model.setSelectRecorded(selectRecordedCheckBox.isSelected());
    model.setCalculateRetained(calculateRetainedCheckBox.isSelected());
    model.setPrimitiveData(primitiveDataSelector.getSelectedValue());
  }

  @Override
  protected void load() {
    super.load();

    HeapDumpSettings model = getHeapDumpSettings();
    fullGcCheckBox.setSelected(model.isFullGc());

    // Built in SOFT, WEAK, PHANTOM, FINALIZER order; for example, soft and phantom set to true
    // give [SOFT, PHANTOM].
    List<ReferenceRetentionType> selectedTypes = new ArrayList<ReferenceRetentionType>();
    if (model.isSoftReferences()) {
      selectedTypes.add(ReferenceRetentionType.SOFT);
    }
    if (model.isWeakReferences()) {
      selectedTypes.add(ReferenceRetentionType.WEAK);
    }
    if (model.isPhantomReferences()) {
      selectedTypes.add(ReferenceRetentionType.PHANTOM);
    }
    if (model.isFinalizerReferences()) {
      selectedTypes.add(ReferenceRetentionType.FINALIZER);
    }
    referenceTypes.setSelectedTypes(selectedTypes);

    selectRecordedCheckBox.setSelected(model.isSelectRecorded());
    calculateRetainedCheckBox.setSelected(model.isCalculateRetained());
    primitiveDataSelector.setSelectedValue(model.getPrimitiveData());
  }

  private HeapDumpSettings getHeapDumpSettings() {
    // The cast requires the editor's model to be a HeapDumpSettings; any other type throws
    // ClassCastException.
    return (HeapDumpSettings)getModel();
  }

  @Override
  protected void init() {
    super.init();

    // Full GC starts checked until load sets it from the model.
    fullGcCheckBox = new JCheckBox(FrontendMessages.getMessage("heap.dump.full.gc.checkbox"), true);
    referenceTypes = new ReferenceTypeSelector(this);
    selectRecordedCheckBox = new JCheckBox(FrontendMessages.getMessage("select.recorded.objects.checkbox"));
    calculateRetainedCheckBox = new JCheckBox(FrontendMessages.getMessage("calculate.retained.sizes.checkbox"));
    primitiveDataSelector = new EnumButtonGroup<>(PrimitiveDataType.values());
    // The group's buttons are registered one by one, just like the check boxes below.
    primitiveDataSelector.forEachButton(this::register);

    register(fullGcCheckBox);
    register(referenceTypes);
    register(selectRecordedCheckBox);
    register(calculateRetainedCheckBox);
  }

  @Override
  protected JComponent createPanel() {
    // Uses the fields created in init, so init must have run first. The layout has two columns
    // with wrap, and "spanx" makes each check box row span both columns.
    JPanel result = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]0"));
    addOptions(result);
    result.add(selectRecordedCheckBox, "spanx");
    result.add(fullGcCheckBox, "spanx");
    result.add(SwingLafUtils.bindEnabled(referenceTypes, fullGcCheckBox), "spanx, gapleft " + (LayoutConstants.CHECKBOX_INDENT + 1));
    result.add(SwingLafUtils.bindEnabled(calculateRetainedCheckBox, fullGcCheckBox), "spanx, gapleft " + (LayoutConstants.CHECKBOX_INDENT + 0));

    // "split" keeps the label and the buttons that addTo appends after it on one row.
    result.add(register(new JLabel(FrontendMessages.getMessage("record.primitive.data.label"))), "split");
    primitiveDataSelector.addTo(result);

    return result;
  }

}
