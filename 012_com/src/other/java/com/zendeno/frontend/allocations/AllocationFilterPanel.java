/*
 * Chooses the class filter for an allocation comparison page: two radio buttons switch between all
 * classes and one class or package picked in the inherited choosers. The first chooser is treated
 * as the class panel and the second as the package panel, both cast to UiCallbacks. While the
 * all-classes button is selected, both filter getters return ClassFilter.ALL; otherwise they defer
 * to the superclass values. Filters from a chooser or from an id string are resolved against the
 * call-tree nodes of a target chooser, which also has its selection set or cleared along the way.
 */
package com.zendeno.frontend.allocations;

import com.zendeno.core.comm.filter.ClassFilter;
import com.zendeno.core.comm.calltree.BaseNode;
import com.zendeno.core.comm.calltree.ClassNode;
import com.zendeno.core.comm.calltree.MethodNode;
import com.zendeno.core.comm.calltree.PathNode;
import com.zendeno.core.comm.messages.ContextHolder;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.frontend.aggregation.UiCallbacks;
import com.zendeno.frontend.comparison2.ComparisonSelectionPage;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ValidationCheck;
import com.zendeno.frontend.detail.ValueEditor;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class AllocationFilterPanel extends ComparisonSelectionPage {
    private JRadioButton allClassesButton;
    private JRadioButton selectedClassButton;
    private ButtonGroup buttonGroup2;

    public AllocationFilterPanel(AllocationComparisonStep frame, boolean extraParam) {
        super(frame, extraParam);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only the two radio buttons are handled here; every other event source goes to the
        // superclass handler.
        if (source == allClassesButton || source == selectedClassButton) {
            updateSecondEnabled();
        } else {
            super.actionPerformed(e);
        }
    }

    public ClassFilter currentFilter() {
        // The all-classes mode overrides whatever the first chooser currently holds.
        if (allClassesButton.isSelected()) {
            return ClassFilter.ALL;
        }
        return (ClassFilter)super.getFirstValue();
    }

    public ClassFilter currentSelectionFilter() {
        if (allClassesButton.isSelected()) {
            return ClassFilter.ALL;
        }
        // Same rule as currentFilter, applied to the second chooser's value.
        return (ClassFilter)super.getSecondValue();
    }

    protected String getSnapshotLabel(boolean isFirst) {
        return isFirst ? "classes" : "class";
    }

    protected String getItemName(boolean plural) {
        return plural ? "classes or packages" : "class or package";
    }

    protected ClassFilter createFilter() {
        // Names are resolved with the first chooser's class map, but nodes are looked up and
        // selected in the second chooser, so the second chooser is made to mirror the first
        // filter.
        return resolveFilter(currentFilter(), getClassPanel(), getPackagePanel());
    }

    protected ClassFilter getNullFilter() {
        return null;
    }

    protected ValueEditor<ClassFilter> createChooser() {
        // The chooser starts with null callbacks; createFilterResult installs a FilterContext
        // later.
        return new UiCallbacks(null);
    }

    protected void initComponents() {
        super.initComponents();
        // Starts selected, so both filter getters return ClassFilter.ALL until the user picks the
        // other button.
        allClassesButton = new JRadioButton("Allocations cumulated for all classes", true);
        selectedClassButton = new JRadioButton("Allocations for a selected class or package:", false);
        // The group makes the two buttons mutually exclusive.
        buttonGroup2 = new ButtonGroup();
        buttonGroup2.add(allClassesButton);
        buttonGroup2.add(selectedClassButton);

    }

    protected void addListeners() {
        super.addListeners();
        // Both buttons report to this page, so their clicks reach actionPerformed.
        allClassesButton.addActionListener(this);
        selectedClassButton.addActionListener(this);
    }

    protected void addExtraRows(GridBagConstraints c) {
        super.addExtraRows(c);
        // NONE keeps the radio buttons at their preferred width; the zero top inset places the
        // second button directly under the first before the inset goes back to 5.
        c.fill = GridBagConstraints.NONE;
        add(allClassesButton, c);
        c.gridy++;
        c.insets.top = 0;
        add(selectedClassButton, c);
        c.insets.top = 5;

        // Leaves the constraints on the next free row with horizontal fill restored.
        ++c.gridy;
        c.fill = GridBagConstraints.HORIZONTAL;
    }

    protected int getIndent() {
        return INDENT;
    }

    protected void updateSecondEnabled() {
        // The choosers are enabled only in selected-class mode, and the superclass enabling logic
        // runs only in that mode.
        boolean isSelected = selectedClassButton.isSelected();
        setChoosersEnabled(isSelected);
        if (isSelected) {
            super.updateSecondEnabled();
        }
    }

    protected void onSameFileSelected() {
        // Switches to selected-class mode and then refreshes which choosers are enabled.
        selectedClassButton.setSelected(true);
        updateSecondEnabled();
    }

    public boolean hasDistinctSelection() {
        // The all-classes mode always counts as a distinct selection.
        return allClassesButton.isSelected() || super.hasDistinctSelection();
    }

    protected ClassFilter createFilterResult(ContextHolder holder, ValueEditor<ClassFilter> chooser) {
        // The class map is read from the chooser's old callbacks before they are replaced by a
        // FilterContext built from the holder. Item names are therefore resolved with the previous
        // map, while nodes are searched under the new context.
        UiCallbacks panel = (UiCallbacks)chooser;
        ClassFilter filter = panel.getFilter();
        Map<Long, ClassInfo> classMap = null;
        if (panel.getCallbacks() != null) {
            classMap = panel.getCallbacks().getClassMap();
        }

        panel.setCallbacks(new FilterContext(holder.getPathNode(), holder.getClassMap()));

        ClassFilter result = resolveFilterSpec(filter, classMap, panel);

        // a disabled chooser yields no filter
        if (chooser.getComponent().isEnabled()) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Only the first chooser drives the radio buttons: a null id selects all classes, any other id
     * selects class mode. An id ending in ".*" becomes a pattern filter without that suffix, so
     * "java.awt.*" gives pattern "java.awt"; any other id becomes a single HeapItem carrying that
     * name.
     */
    protected boolean applyValue(String id, ValueEditor chooser) {
        UiCallbacks choser = (UiCallbacks)chooser;
        if (choser == getFirstChooser()) {
            if (id == null) {
                allClassesButton.setSelected(true);
            } else {
                selectedClassButton.setSelected(true);
            }
        }
        if (id == null) {
            choser.clearSelection();
        } else {
            ClassFilter filter;
            if (id.endsWith(".*")) {
                String pattern = id.substring(0, id.length() - 2);
                filter = new ClassFilter(pattern);
            } else {
                HeapItem item = new HeapItem();
                item.setName(id);
                filter = new ClassFilter(new HeapItem[]{item}, null);
            }
            choser.setFilter(filter);
        }
        // Always reports success, whatever the id.
        return true;
    }

    protected void appendHelp(StringBuffer buffer) {
        buffer.append(" Specify a package with a wildcard, like 'java.awt.*'.");
    }

    protected boolean validateSelection(ValidationCheck check, ComparisonWizard dialog) {
        // The checks short-circuit, so the first failing panel sets the message and focus, and the
        // superclass check runs only if both panels pass.
        return checkSelection(getClassPanel(), check) &&
               checkSelection(getPackagePanel(), check) &&
               super.validateSelection(check, dialog);
    }

    private boolean checkSelection(UiCallbacks panel, ValidationCheck check) {
        // A disabled panel passes even when it is empty.
        if (panel.isEnabled()) {
            if (panel.isEmpty()) {
                check.setMessage("Please select a class or package.");
                check.setFocusComponent(panel);
                return false;
            }
        }
        return true;
    }

    /**
     * The class map comes from source, while node lookup and selection happen in target.
     */
    private ClassFilter resolveFilter(ClassFilter filter, UiCallbacks source, UiCallbacks target) {
        Map<Long,ClassInfo> classMap = null;
        if (source.getCallbacks() != null) {
            classMap = source.getCallbacks().getClassMap();
        }

        return resolveFilterSpec(filter, classMap, target);
    }

    /**
     * Returns null for a null filter, and also for a filter that has neither items nor a pattern.
     */
    private ClassFilter resolveFilterSpec(ClassFilter filter, Map<Long, ClassInfo> classMap, UiCallbacks target) {
        if (filter == null) {
            return null;
        }
        if (filter.hasItems()) {
            HeapItem[] heapItems;
            // Only the first item is examined. A class id of 0 keeps the items unchanged;
            // otherwise that item's name is looked up as a node in the target.
            if (filter.getItems()[0].getClassId().longValue() == 0L) {
                heapItems = filter.getItems();
            } else {
                // look up the first item by name among the nodes of the target chooser
                String className = filter.getItems()[0].getName(classMap);
                BaseNode baseNode = target.findNode(className);

                // A MethodNode yields one INSTANCE_OF_CLASS item per ClassInfo from getMethods. A
                // ClassNode yields its own info. Anything else, including a null lookup result,
                // clears the target and gives null.
                if (baseNode instanceof MethodNode) {
                    MethodNode methodNode = (MethodNode)baseNode;
                    ClassInfo[] methods = methodNode.getMethods();
                    heapItems = new HeapItem[methods.length];
                    for (int i = 0; i < methods.length; i++) {
                        ClassInfo info = methods[i];

                        heapItems[i] = new HeapItem(HeapItemType.INSTANCE_OF_CLASS, info.getId());
                    }
                } else if (baseNode instanceof ClassNode) {
                    heapItems = new HeapItem[]{((ClassNode)baseNode).getInfo()};
                } else {
                    target.clearSelection();
                    return null;
                }
            }
            // The result is built with the target's own class map and then selected in the target.
            ClassFilter resultFilter = new ClassFilter(heapItems, target.getCallbacks().getClassMap());
            target.selectFilter(resultFilter, false);
            return resultFilter;
        } else if (filter.isPattern()) {
            // A pattern filter is returned unchanged only if the target accepts the selection;
            // otherwise the target is cleared.
            if (target.selectFilter(new ClassFilter(filter.getPattern()), false)) {
                return filter;
            } else {
                target.clearSelection();
                return null;
            }
        } else {
            return null;
        }
    }

    protected boolean hasValue() {
        // True when both choosers are empty or hold equal values of the same class. Heap item
        // arrays are compared by the name of their first item, each resolved with its own
        // chooser's class map, and strings are compared with equals. Any other type, or only one
        // empty chooser, gives false.
        Object first = getFirstChooser().getValue();
        Object second = getSecondChooser().getValue();

        if (first == null && second == null) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }

        if (first.getClass() != second.getClass()) {
            return false;
        }

        if (first instanceof HeapItem[]) {
            HeapItem[] heapItems1 = (HeapItem[])first;
            HeapItem[] heapItems2 = (HeapItem[])second;

            String name1 = heapItems1[0].getName(getClassPanel().getCallbacks().getClassMap());
            String name2 = heapItems2[0].getName(getPackagePanel().getCallbacks().getClassMap());
            return name1.equals(name2);
        }
        if (first instanceof String) {
            return first.equals(second);
        }
        return false;
    }

    private UiCallbacks getPackagePanel() {
        return (UiCallbacks)getSecondChooser();
    }

    private UiCallbacks getClassPanel() {
        return (UiCallbacks)getFirstChooser();
    }

    /**
     * Both value getters route superclass requests through the radio-button-aware filter getters.
     */
    public Object getSecondValue() {
        return currentSelectionFilter();
    }

    public Object getFirstValue() {
        return currentFilter();
    }

    protected Object createResult(Object holder, ValueEditor chooser) {
        // The cast requires a ContextHolder; any other holder type throws ClassCastException.
        return createFilterResult((ContextHolder)holder, chooser);
    }

    protected Object getDefaultValue() {
        return getNullFilter();
    }

    protected Object getSameValue() {
        return createFilter();
    }

    /**
     * Holds a path node and class map, handed to a chooser as its callbacks so later lookups use
     * that snapshot's data.
     */
    private static class FilterContext implements UiCallbacks.ToolbarCallbacks {
        private PathNode classInfo;
        private Map<Long, ClassInfo> classMap;

        public FilterContext(PathNode classInfo, Map<Long, ClassInfo> classMap) {
            this.classInfo = classInfo;
            this.classMap = classMap;
        }

        public PathNode getClassInfo() {
            return classInfo;
        }

        public Map<Long, ClassInfo> getClassMap() {
            return classMap;
        }
    }
}
