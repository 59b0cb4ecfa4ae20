/*
 * A settings panel for a heap-dump trigger action that copies values in both directions between
 * Swing controls and a TriggerHeapdump object. initRenderer creates the controls, isTransparent
 * lays them out, ensureBuilt loads the trigger's values into them, and updateColors writes the
 * controls back into the trigger. The fields are null until initRenderer has run, so the other
 * three methods depend on it running first. The reference-retention flags travel as a list of
 * ReferenceRetentionType values, so the four boolean properties are handled through one chooser
 * component.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.EnumButtonGroup;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ThemeColors;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.probe.action.PrimitiveDataMode;
import com.zendeno.probe.action.TriggerHeapdump;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The five control fields mirror the trigger's properties one to one, except the chooser, which
 * covers the four reference-retention flags together.
 */
public class HeapDumpPanel extends ActionPanel {
    private JCheckBox fullGcCheckBox;
    private RetentionTypeChooser selector;
    private JCheckBox selectRecordedBox;
    private JCheckBox retainedSizesBox;
    private EnumRadioButtonGroup<PrimitiveDataMode> valueSelector;

    public HeapDumpPanel(ActionTableModel model) {
        super(model);
    }

    @Override
    protected void updateColors() {
        super.updateColors();
        // The action held by the panel must be a TriggerHeapdump, or the cast in getSettings
        // fails.
        TriggerHeapdump trigger = getSettings();
        trigger.setFullGc(fullGcCheckBox.isSelected());
        // Each retention flag becomes true exactly when its type is in the chooser's selected
        // list; a type missing from the list clears the flag, so an empty list turns all four off.
        List<ReferenceRetentionType> list = selector.getSelectedTypes();
        trigger.setRetainSoftReferences(list.contains(ReferenceRetentionType.SOFT));
        trigger.setRetainWeakReferences(list.contains(ReferenceRetentionType.WEAK));
        trigger.setRetainPhantomReferences(list.contains(ReferenceRetentionType.PHANTOM));
        trigger.setRetainFinalizerReferences(list.contains(ReferenceRetentionType.FINALIZER));
        trigger.setOnlyRecordedObjects(selectRecordedBox.isSelected());
        trigger.setCalculateRetainedSizes(retainedSizesBox.isSelected());
        trigger.setPrimitiveData(valueSelector.getSelectedValue());
    }

    @Override
    protected void ensureBuilt() {
        super.ensureBuilt();
        TriggerHeapdump trigger = getSettings();
        fullGcCheckBox.setSelected(trigger.getFullGc());
        // The trigger's four booleans are rebuilt into a list, in the same order updateColors
        // reads them, and the list is then handed to the chooser; for example, soft and phantom
        // set gives [SOFT, PHANTOM].
        List<ReferenceRetentionType> list = new ArrayList<ReferenceRetentionType>();
        if (trigger.getRetainSoftReferences()) { list.add(ReferenceRetentionType.SOFT); }
        if (trigger.getRetainWeakReferences()) { list.add(ReferenceRetentionType.WEAK); }
        if (trigger.getRetainPhantomReferences()) { list.add(ReferenceRetentionType.PHANTOM); }
        if (trigger.getRetainFinalizerReferences()) { list.add(ReferenceRetentionType.FINALIZER); }
        selector.describeReferences(list);
        selectRecordedBox.setSelected(trigger.getOnlyRecordedObjects());
        retainedSizesBox.setSelected(trigger.getCalculateRetainedSizes());
        // The primitive-data mode is stored as an enum value and selected directly in the radio
        // group, with no conversion.
        valueSelector.setSelectedValue(trigger.getPrimitiveData());
    }

    private TriggerHeapdump getSettings() {
        return (TriggerHeapdump) getAction();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // The second constructor argument starts the box selected, but ensureBuilt later
        // overwrites it with the trigger's value.
        fullGcCheckBox = new JCheckBox(FrontendMessages.getMessage("heap.dump.full.gc.checkbox"), true);
        selector = new RetentionTypeChooser(this);
        selectRecordedBox = new JCheckBox(FrontendMessages.getMessage("select.recorded.objects.checkbox"));
        retainedSizesBox = new JCheckBox(FrontendMessages.getMessage("calculate.retained.sizes.checkbox"));
        // The radio group has one button for each PrimitiveDataMode constant.
        valueSelector = new EnumRadioButtonGroup<PrimitiveDataMode>(PrimitiveDataMode.values());
        // The radio group is not passed to registerComponent like the four other controls; it
        // reports changes through its own selection listener, which calls fireChanged.
        valueSelector.addSelectionListener((EnumButtonGroup.SelectionListener) HeapDumpPanel.this::fireChanged);
        registerComponent(fullGcCheckBox);
        registerComponent(selector);
        registerComponent(selectRecordedBox);
        registerComponent(retainedSizesBox);
    }

    @Override
    protected JComponent isTransparent() {
        // MigLayout with "wrap" puts each added component on its own row unless "split" is given,
        // and the "0" row gap packs the rows tightly.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][]", "[]0"));
        registerComponent(panel);
        panel.add(selectRecordedBox, "spanx");
        panel.add(fullGcCheckBox, "spanx");
        // The chooser and the retained-sizes box are each paired with the full-GC box through
        // bindEnabled, and the component that call returns is what gets added; the two get
        // different left gaps, INDENT + 1 and INDENT.
        panel.add(SwingLafUtils.bindEnabled(selector, fullGcCheckBox), "spanx, gapleft " + (ThemeColors.INDENT + 1));
        panel.add(SwingLafUtils.bindEnabled(retainedSizesBox, fullGcCheckBox), "spanx, gapleft " + ThemeColors.INDENT);
        // "split" keeps the label on the same row as the radio buttons that addToPanel adds next.
        panel.add(registerComponent(new JLabel(FrontendMessages.getMessage("record.primitive.data.label"))), "split");
        valueSelector.addToPanel(panel);
        return panel;
    }
}
