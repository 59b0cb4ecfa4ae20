/*
 * Edits a TriggerHeapdump action: full GC, four reference retention flags through a
 * ReferenceTypeSelector, recorded objects only, primitive data and retained sizes. createRenderer
 * builds and registers the controls, buildContent loads them from the action, and
 * applySelectionColors writes them back. The layout enables the retention selector and the
 * retained sizes box only while the full GC box is checked.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.trigger.action.TriggerHeapdump;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Renderer/editor for {@link TriggerHeapdump}.
 */
public class TriggerHeapDumpPanel extends ActionPanel {
    /**
     * Created selected, but buildContent always overwrites that with the stored value.
     */
    private JCheckBox fullGcBox;
    private ReferenceTypeSelector retentionSelector;
    private JCheckBox selectRecordedBox;
    private JCheckBox primitiveDataBox;
    private JCheckBox retainedSizeBox;

    public TriggerHeapDumpPanel(ActionListPanel owner) {
        super(owner);
    }
    
    @Override
    protected void applySelectionColors() {
        super.applySelectionColors();
        
        TriggerHeapdump trigger = getTriggerHeapdump();
        trigger.setFullGc(fullGcBox.isSelected());
        
        // Each retention flag becomes true only when its strength is in the list. For example, a
        // selection of WEAK and FINALIZER gives soft false, weak true, phantom false and finalizer
        // true.
        List<ReferenceStrength> refs = retentionSelector.getSelectedReferences();
        trigger.setRetainSoftReferences(refs.contains(ReferenceStrength.SOFT));
        trigger.setRetainWeakReferences(refs.contains(ReferenceStrength.WEAK));
        trigger.setRetainPhantomReferences(refs.contains(ReferenceStrength.PHANTOM));
        trigger.setRetainFinalizerReferences(refs.contains(ReferenceStrength.FINALIZER));
        
        trigger.setOnlyRecordedObjects(selectRecordedBox.isSelected());
        trigger.setRecordPrimitiveData(primitiveDataBox.isSelected());
        // Read even while the box is disabled because full GC is off, so its last state is still
        // saved.
        trigger.setCalculateRetainedSizes(retainedSizeBox.isSelected());
    }

    @Override
    protected void buildContent() {
        super.buildContent();
        
        TriggerHeapdump trigger = getTriggerHeapdump();
        fullGcBox.setSelected(trigger.isFullGc());
        
        // Rebuilt in the fixed order SOFT, WEAK, PHANTOM, FINALIZER; the list is empty when no
        // flag is set.
        List<ReferenceStrength> references = new ArrayList<>();
        if (trigger.isRetainSoftReferences()) {
            references.add(ReferenceStrength.SOFT);
        }
        if (trigger.isRetainWeakReferences()) {
            references.add(ReferenceStrength.WEAK);
        }
        if (trigger.isRetainPhantomReferences()) {
            references.add(ReferenceStrength.PHANTOM);
        }
        if (trigger.isRetainFinalizerReferences()) {
            references.add(ReferenceStrength.FINALIZER);
        }
        retentionSelector.setSelectedReferences(references);

        selectRecordedBox.setSelected(trigger.isOnlyRecordedObjects());
        primitiveDataBox.setSelected(trigger.isRecordPrimitiveData());
        retainedSizeBox.setSelected(trigger.isCalculateRetainedSizes());
    }

    private TriggerHeapdump getTriggerHeapdump() {
        return (TriggerHeapdump)getValue();
    }

    @Override
    protected void createRenderer() {
        super.createRenderer();
        
        fullGcBox = new JCheckBox("Perform full GC in heap dump", true);
        retentionSelector = new ReferenceTypeSelector(this);
        selectRecordedBox = new JCheckBox("Select recorded objects");
        primitiveDataBox = new JCheckBox("Record primitive data");
        retainedSizeBox = new JCheckBox("Calculate retained sizes");
        
        registerControl(fullGcBox);
        registerControl(retentionSelector);
        registerControl(selectRecordedBox);
        registerControl(primitiveDataBox);
        registerControl(retainedSizeBox);
    }
    
    @Override
    protected JComponent isSkinEnabled() {
        // With "wrap" and one "spanx" component per add, each control gets its own row across both
        // columns, with zero gap between rows.
        JPanel panel = new JPanel(new MigLayout(
                "insets 0, wrap",
                "[][]",
                "[]0"
        ));
        initPanel(panel);

        panel.add(selectRecordedBox, "spanx");
        panel.add(primitiveDataBox, "spanx");
        panel.add(fullGcBox, "spanx");
        // bindEnabled ties the selector's enabled state to fullGcBox; its gap is Dimens.indent +
        // 1, one more than the retained sizes box below.
        panel.add(SwingLafUtils.bindEnabled(retentionSelector, fullGcBox), "spanx, gapleft " + (Dimens.indent + 1));
        panel.add(SwingLafUtils.bindEnabled(retainedSizeBox, fullGcBox), "spanx, gapleft " + Dimens.indent);
        
        return panel;
    }
}
