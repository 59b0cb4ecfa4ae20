/*
 * Combo box whose value is a GroupingOptions built from two check boxes, one for class loader
 * grouping and one for class grouping. loadOptions creates both boxes and attaches the combo's
 * action listener to each, and onPopupCreated lays them out with explanatory text. currentSetting
 * reads the boxes into a new GroupingOptions, and applySetting writes a selected value back, which
 * keeps the value and the box states in step. The initial value is GroupingOptions.NONE.
 */
package com.zendeno.frontend.dominator;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.ObjectComboBox;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public class GroupingOptionsPanel extends ObjectComboBox {

    /**
     * Component names for the combo box and its two check boxes, assigned in the constructor and
     * in loadOptions.
     */
    public static final String BIGGEST_OBJECTS_GROUPING = "biggestObjectsGrouping";
    public static final String CLASS_LOADERS_GROUPING = "classLoadersGrouping";
    public static final String CLASSES_GROUPING = "classesGrouping";
    private JCheckBox classLoaderBox;
    private JCheckBox classBox;

    public GroupingOptionsPanel() {
        initComponents();
        setName(BIGGEST_OBJECTS_GROUPING);
    }

    protected GroupingOptions defaultSetting() {
        return GroupingOptions.NONE;
    }

    @Override
    protected Class<GroupingOptions> getValueType() {
        return GroupingOptions.class;
    }

    @Override
    protected String getOptionKey() {
        return GroupingOptions.BOTH.toString();
    }

    protected GroupingOptions currentSetting() {
        // Reads both boxes on every call, so the value reflects their state at that moment. The
        // first argument is the class loader flag and the second the class flag.
        return new GroupingOptions(classLoaderBox.isSelected(), classBox.isSelected());
    }

    protected void applySetting(GroupingOptions setting) {
        classLoaderBox.setSelected(setting.isGroupByClassLoader());
        classBox.setSelected(setting.isGroupByClass());
    }

    @Override
    protected void loadOptions() {
        ActionListener listener = createActionListener();

        classLoaderBox = new JCheckBox("Group by class loader");
        classLoaderBox.setName(CLASS_LOADERS_GROUPING);
        classLoaderBox.addActionListener(listener);
        classBox = new JCheckBox("Group by class");
        classBox.setName(CLASSES_GROUPING);
        classBox.addActionListener(listener);
    }

    @Override
    protected void onPopupCreated(ComboOptionPanel popupPanel) {
        // "wrap" with two column constraints, one growing and one plain, puts each check box on a
        // row with its help group.
        popupPanel.setLayout(new MigLayout("wrap", "[grow][]"));
        popupPanel.addOption(classLoaderBox);
        popupPanel.addOption(classBox);

        popupPanel.add(classLoaderBox);
        // Each help group is tied to its check box through the component array.
        popupPanel.add(new ComponentGroup("At the top level, class loader nodes group the biggest objects." +
                " No class loader grouping is performed in the dominator tree.<p>" +
                "Note that the top-level class loaders nodes do not imply that there are dominant references to the" +
                " child nodes, they just partition the set of biggest objects.</p>", new JComponent[]{classLoaderBox}));

        popupPanel.add(classBox);
        popupPanel.add(new ComponentGroup("Both the biggest objects at the top level as well as all levels " +
                "in the dominator tree are grouped and cumulated with respect to the class names. " +
                "Only classes and no single objects are shown.", new JComponent[]{classBox}));
    }

    @Override
    protected void onValueSelected(Object newValue) {
        applySetting((GroupingOptions) newValue);
    }

    @Override
    protected Object getOptionValue() {
        return currentSetting();
    }

    @Override
    protected Object getInitialValue() {
        return defaultSetting();
    }
}
