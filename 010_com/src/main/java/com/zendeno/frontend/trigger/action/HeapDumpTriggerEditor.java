/*
 * Edits a heap dump trigger action: whether to run a full GC first, which reference types to
 * include, whether to select recorded objects, whether to calculate retained sizes, and how
 * primitive data is recorded. Save and load mirror each other. Four reference booleans on the
 * action map to a list of ReferenceType values in the selector, and each other field maps to one
 * checkbox or to the option group. The panel places the reference selector and the retained-size
 * checkbox under the full GC checkbox, indented and tied to it.
 */
package com.zendeno.frontend.trigger.action;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.LafMetrics;
import com.welneria.framework.gui.OptionGroup;
import com.zendeno.trigger.action.PrimitiveDataRecording;
import com.zendeno.trigger.action.TriggerHeapDumpAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class HeapDumpTriggerEditor extends ActionEditor {
    private JCheckBox fullGcCheckBox;
    private ReferenceTypeSelector referenceTypeSelector;
    private JCheckBox recordedObjectsCheckBox;
    private JCheckBox retainedSizesCheckBox;
    private OptionGroup<PrimitiveDataRecording> recordTypeGroup;

    public HeapDumpTriggerEditor(ActionSelector parent) {
        super(parent);
    }

    @Override
    protected void saveSettings() {
        super.saveSettings();
        TriggerHeapDumpAction action = getHeapDumpModel();
        action.setFullGc(fullGcCheckBox.isSelected());
        // Each reference type becomes its own boolean. A type absent from the list is stored as
        // false, so an empty selection clears all four.
        List<ReferenceType> referenceTypes = referenceTypeSelector.getSelectedTypes();
        action.setSoftReferences(referenceTypes.contains(ReferenceType.SOFT));
        action.setWeakReferences(referenceTypes.contains(ReferenceType.WEAK));
        action.setPhantomReferences(referenceTypes.contains(ReferenceType.PHANTOM));
        action.setFinalizerReferences(referenceTypes.contains(ReferenceType.FINALIZER));
        action.setSelectRecordedObjects(recordedObjectsCheckBox.isSelected());
        action.setCalculateRetainedSizes(retainedSizesCheckBox.isSelected());
        action.setPrimitiveDataRecording(recordTypeGroup.getSelected());
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        TriggerHeapDumpAction action = getHeapDumpModel();
        fullGcCheckBox.setSelected(action.isFullGc());
        // Rebuilt in a fixed order: soft, weak, phantom, finalizer. For example, an action with
        // soft and phantom set yields [SOFT, PHANTOM].
        ArrayList<ReferenceType> referenceTypes = new ArrayList<ReferenceType>();
        if (action.isSoftReferences()) referenceTypes.add(ReferenceType.SOFT);
        if (action.isWeakReferences()) referenceTypes.add(ReferenceType.WEAK);
        if (action.isPhantomReferences()) referenceTypes.add(ReferenceType.PHANTOM);
        if (action.isFinalizerReferences()) referenceTypes.add(ReferenceType.FINALIZER);
        referenceTypeSelector.setSelectedTypes(referenceTypes);
        recordedObjectsCheckBox.setSelected(action.isSelectRecordedObjects());
        retainedSizesCheckBox.setSelected(action.isCalculateRetainedSizes());
        recordTypeGroup.setSelected(action.getPrimitiveDataRecording());
    }

    private TriggerHeapDumpAction getHeapDumpModel() {
        return (TriggerHeapDumpAction)getItem();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        // Starts selected; loadSettings then overwrites it with the stored value.
        fullGcCheckBox = new JCheckBox(FrontendMessages.get("heap.dump.full.gc.checkbox"), true);
        referenceTypeSelector = new ReferenceTypeSelector(this);
        recordedObjectsCheckBox = new JCheckBox(FrontendMessages.get("select.recorded.objects.checkbox"));
        retainedSizesCheckBox = new JCheckBox(FrontendMessages.get("calculate.retained.sizes.checkbox"));
        recordTypeGroup = new OptionGroup<PrimitiveDataRecording>(PrimitiveDataRecording.values());
        // Option changes mark the editor modified through this listener.
        recordTypeGroup.addSelectionListener(this::markModified);

        registerComponent(fullGcCheckBox);
        registerComponent(referenceTypeSelector);
        registerComponent(recordedObjectsCheckBox);
        registerComponent(retainedSizesCheckBox);
    }

    @Override
    protected JComponent createPanel() {
        // Wraps after two columns with no gap between rows. Every component below spans both
        // columns, so each one takes its own row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]0"));
        registerComponent(panel);
        panel.add(recordedObjectsCheckBox, "spanx");
        panel.add(fullGcCheckBox, "spanx");
        // The left gap of one checkbox width plus one pixel indents the selector under the full GC
        // checkbox. The retained-size checkbox below uses the width alone.
        panel.add(GuiUtils.bindEnabled(referenceTypeSelector, fullGcCheckBox), "spanx, gapleft " + (LafMetrics.getCheckBoxWidth() + 1));
        panel.add(GuiUtils.bindEnabled(retainedSizesCheckBox, fullGcCheckBox), "spanx, gapleft " + (LafMetrics.getCheckBoxWidth()));
        // split keeps the caption and the option buttons added next on one row.
        panel.add(registerComponent(new JLabel(FrontendMessages.getMessage("record.primitive.data.label"))), "split");
        recordTypeGroup.addButtons(panel);
        return panel;
    }

}
