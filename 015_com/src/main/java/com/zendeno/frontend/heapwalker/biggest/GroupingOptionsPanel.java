/*
 * Options panel that edits a GroupingOptions value through two check boxes: one for class-loader
 * grouping and one for class grouping. Both boxes are created in createComponents and wired to the
 * inherited change listener, so a click on either one is reported to the base panel. setValue,
 * getCurrentValue and getDefaultValue convert between the base class's Object values and
 * GroupingOptions. The value is stored under the key taken from GroupingOptions.PROPERTY.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.ExplanationLabel;
import com.welneria.framework.gui.OptionsPanel;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public class GroupingOptionsPanel extends OptionsPanel {
    /**
     * Component names assigned with setName to the panel and to its two check boxes.
     */
    public static final String BIGGEST_OBJECTS_GROUPING = "biggestObjectsGrouping";
    public static final String CLASS_LOADERS_GROUPING = "classLoadersGrouping";
    public static final String CLASSES_GROUPING = "classesGrouping";

    private JCheckBox classLoaderBox;
    private JCheckBox classBox;

    public GroupingOptionsPanel() {
        initPanel();
        setName(BIGGEST_OBJECTS_GROUPING);
    }

    protected GroupingOptions defaultOptions() {
        return GroupingOptions.DEFAULT;
    }

    @Override
    protected Class<GroupingOptions> getOptionsClass() {
        return GroupingOptions.class;
    }

    @Override
    protected String getStorageKey() {
        return GroupingOptions.PROPERTY.toString();
    }

    /**
     * Reads both boxes independently, so both flags can be true at once; nothing here makes the
     * two options exclusive.
     */
    protected GroupingOptions currentOptions() {
        return new GroupingOptions(classLoaderBox.isSelected(),
                classBox.isSelected());
    }

    protected void setOptions(GroupingOptions options) {
        classLoaderBox.setSelected(options.isGroupByClassLoader());
        classBox.setSelected(options.isGroupByClass());
    }

    @Override
    protected void createComponents() {
        // One shared listener, so toggling either box triggers the same change handling in the
        // base panel.
        ActionListener listener = getChangeListener();
        classLoaderBox = new JCheckBox("Group by class loader");
        classLoaderBox.setName(CLASS_LOADERS_GROUPING);
        classLoaderBox.addActionListener(listener);
        classBox = new JCheckBox("Group by class");
        classBox.setName(CLASSES_GROUPING);
        classBox.addActionListener(listener);
    }

    @Override
    protected void layoutComponents(OptionsPanel.ContentPanel panel) {
        // With "wrap" and two column constraints, MigLayout places each check box and its
        // explanation label on one row, box in the growing column, then starts a new row.
        panel.setLayout(new MigLayout("wrap", "[grow][]"));
        panel.registerComponent(classLoaderBox);
        panel.registerComponent(classBox);
        panel.add(classLoaderBox);
        panel.add(new ExplanationLabel("At the top level, class loader nodes group the biggest objects. No class loader grouping is performed in the dominator tree." +
                        "<p>Note that the top-level class loaders nodes do not imply that there are dominant references to the" +
                        " child nodes, they just partition the set of biggest objects.</p>",
                new JComponent[]{classLoaderBox}));

        panel.add(classBox);
        panel.add(new ExplanationLabel("Both the biggest objects at the top level as well as all levels in the dominator tree" +
                        " are grouped and cumulated with respect to the class names. Only classes and no single objects are shown.",
                new JComponent[]{classBox}));
    }

    /**
     * The cast means any value that is not a GroupingOptions throws ClassCastException here.
     */
    @Override
    protected void setValue(Object value) {
        setOptions((GroupingOptions) value);
    }

    @Override
    protected Object getCurrentValue() {
        return currentOptions();
    }

    @Override
    protected Object getDefaultValue() {
        return defaultOptions();
    }
}
