/*
 * Property table that remembers which categories and PropertyItem rows were expanded or collapsed
 * and reapplies that state in expandCategories. It also tracks the current editor component and
 * ends editing when focus moves elsewhere in the window's content pane. A tree expansion listener
 * stores states in expansionStates under keys from expansionKey, and expandCategories walks the
 * rows, recursing through expandChildren and setExpandedState. startCellEditing installs a
 * permanent-focus-owner listener that editingStopped and editingCanceled remove. Boolean editors
 * and renderers are registered statically, text field editors are restyled and the value column is
 * recolored.
 */
package com.welneria.framework.gui.property2;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.tree3.RowPath;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Adds features to PropertyTable, like:
 * <br>&bull;&nbsp;keep track of categories user has expanded
 * <br>&bull;&nbsp;get editor component which has focus
 */
public class EnhancedPropertyTable extends PropertyTable {

    /**
     * Registers in the JIDE managers' default context, so this affects every table using that
     * context; the editor is created per request through the constructor reference, while one
     * renderer instance is shared.
     */
    private static void registerTypeEditorAndRenderer(Class type) {
        CellEditorManager.registerEditor(type, CenteredCheckBoxEditor::new, EditorContext.DEFAULT_CONTEXT);
        CellRendererManager.registerRenderer(type, new CenteredCheckBoxRenderer(), EditorContext.DEFAULT_CONTEXT);
    }

    static {
        // Register check box editor and renderer for boolean values
        registerTypeEditorAndRenderer(boolean.class);
        // Primitive and boxed boolean properties both get the centered check box.
        registerTypeEditorAndRenderer(Boolean.class);
    }

    /**
     * expansion key of each expandable row -> whether it is expanded
     */
    private Map<String, Boolean> expansionStates = new HashMap<>();
    /**
     * Extra properties per category name, filled by callers through getPropertiesByName;
     * expandChildren gives them the same expansion treatment as the category's own children.
     */
    private Map<String, List<Property>> propertiesByName = new HashMap<>();

    /**
     * When true, the inactive selection background is used while the table has no focus and is not editing
     */
    private boolean inactiveSelectionEnabled;

    /**
     * Returns the argument so the call can be chained.
     */
    public static <T extends JTextField> T applyTextFieldStyle(T textField) {
        return SwingUtils.flattenTextFieldBorder(textField);
    }

    /**
     * The listener active during the current edit; it is removed before a new one is added and
     * when editing ends, so at most one is registered.
     */
    private PropertyChangeListener focusOwnerListener;

    /**
     * Held weakly, so getEditorComponent returns null once the editor component has been garbage
     * collected.
     */
    private WeakReference<JComponent> editorComponentRef;

    public EnhancedPropertyTable() {
        setMarginBackground(new LazyUiManagerColor("Panel.background"));
        // Rows are 3 pixels taller than the default height.
        setRowHeight(getRowHeight() + 3);
        setShowTreeLines(false);
        setDisabledForeground(new LazyUiManagerColor("TextField.inactiveForeground"));
        setGridColor(ThemeColors.GRID_COLOR);
        // Stores every user expansion and collapse, so later expandCategories calls can restore
        // them.
        addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                recordExpansion(event, Boolean.TRUE);
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
                recordExpansion(event, Boolean.FALSE);
            }
        });
    }

    public JComponent getEditorComponent() {
        return editorComponentRef != null ? editorComponentRef.get() : null;
    }

    protected TableCellRenderer createPropertyCellRenderer() {
        return new ExpandablePropertyCellRenderer();
    }

    public void expandAll() {
        expandCategories(null);
    }

    /**
     * Expands categories according to their recorded expansion state. Categories without a recorded state are expanded
     * unless they are listed in nameList. All other rows get their recorded expansion state, or are expanded by default.
     *
     * @param nameList list to not expand
     */
    public void expandCategories(String[] nameList) {
        int row = 0;
        int endRow = getRowCount();
        List<Property> categories = new ArrayList<>();
        // Categories are only collected during the walk and expanded afterwards, so no rows are
        // inserted inside the range being visited. Example: with states {A=false} and nameList
        // {B}, A and B stay collapsed while C, with no record, is expanded.
        while (row < endRow) {
            Property property = getPropertyAt(row);
            if (property.isCategoryRow()) {
                String name = property.getName();
                Boolean expansionState = expansionStates.get(name);
                if (expansionState != null) {
                    if (expansionState) {
                        // Postpone expanding
                        categories.add(property);
                    }
                } else {
                    // State unknown - expand unless specified in nameList
                    if (nameList == null || !containsName(nameList, name)) {
                        // Postpone expanding
                        categories.add(property);
                    }
                }
                // Apply the expansion state to the children of the category
                expandChildren(property);
            } else {
                // Apply the expansion state to the property and its children
                setExpandedState(property);
            }
            ++row;
        }

        // Expand the collected categories after all rows have been visited
        for (Row category : categories) {
            // The row index is looked up again because expanding earlier categories shifts later
            // rows.
            expandRow(getRowIndex(category), true);
        }
        clearSelection();
    }

    private void expandChildren(Property parentProperty) {
        if (parentProperty.hasChildren()) {
            for (Property property : (List<Property>) (List) parentProperty.getChildren()) {
                setExpandedState(property);
            }
        }
        // Properties registered under this category's name in propertiesByName get the same state
        // as its children.
        List<Property> properties = propertiesByName.get(parentProperty.getName());
        if (properties != null) {
            for (Property property : properties) {
                setExpandedState(property);
            }
        }
    }

    private void setExpandedState(Property property) {
        if (property instanceof PropertyItem) {
            // A PropertyItem takes its recorded state, or expanded when none is stored; any other
            // property is always expanded, and the recursion below applies this to the whole
            // subtree.
            property.setExpanded(Objects.requireNonNullElse(expansionStates.get(expansionKey(property)), true));
        } else {
            property.setExpanded(true);
        }
        expandChildren(property);
    }

    private boolean containsName(String[] nameList, String name) {
        for (String aName : nameList) {
            // A null entry in nameList never matches.
            if (name.equals(aName)) {
                return true;
            }
        }
        return false;
    }

    private void recordExpansion(TreeExpansionEvent event, Boolean isExpanded) {
        // The event path ends at the toggled row, whose current index is used to fetch its
        // property.
        Row row = (Row) event.getPath().getLastPathComponent();
        int rowIndex = getRowIndex(row);
        Property property = getPropertyAt(rowIndex);
        if (property.isCategoryRow() || property instanceof PropertyItem) {
            String key = expansionKey(property);
            // Empty keys are not stored; for a PropertyItem that happens when no Property lies on
            // its row path.
            if (key.length() > 0) {
                expansionStates.put(key, isExpanded);
            }
        }
    }

    /**
     * For a PropertyItem, returns the names of its property rows along the row path, each followed by '/'. Otherwise
     * returns the name of the property.
     */
    private String expansionKey(Property property) {
        if (property instanceof PropertyItem) {
            // Example: a row path through properties named General and Font gives the key
            // "General/Font/".
            StringBuilder sb = new StringBuilder();
            RowPath ancestors = RowPath.of(property);
            for (ExpandableRow each : ancestors.getRows()) {
                if (each instanceof Property) {
                    sb.append(((Property) each).getName());
                    sb.append('/');
                }
            }
            return sb.toString();
        }
        return property.getName();
    }

    public Map<String, List<Property>> getPropertiesByName() {
        return propertiesByName;
    }

    /**
     * Searches the rows in order and returns the first whose name matches; no match throws
     * IllegalArgumentException.
     */
    public int indexOfProperty(String name) {
        for (int i = 0; i < getRowCount(); i++) {
            Property property = (Property) getPropertyAt(i);
            if (property.getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Property " + name + " not found");
    }

    public String getDeepestChildName(String parentName) {
        // Follows the last child at each level: for A with children B and C, where C has child D,
        // the result is D; descent stops when the last child is not a Property.
        Property parentProperty = findProperty(parentName);
        return lastLeafName(parentProperty);
    }

    private String lastLeafName(Property property) {
        if (property.hasChildren()) {
            Object o = property.getChildAt(property.getChildrenCount() - 1);
            if (o instanceof Property) {
                return lastLeafName((Property) o);
            }
        }
        return property.getName();
    }

    public Property findProperty(String name) {
        for (int i = 0; i < getRowCount(); i++) {
            Property property = (Property) getPropertyAt(i);
            if (property.getName().equals(name)) {
                return property;
            }
        }
        throw new IllegalArgumentException("Property " + name + " not found");
    }

    protected Property getPropertyAt(int row) {
        return (Property) getRowAt(row);
    }

    /**
     * Wraps the renderer of the value column so that its colors are updated for the selection state.
     */
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Model column 1 is the value column; a new wrapper is made on each call that recolors the
        // component for the selection state after the original renderer has prepared it.
        TableCellRenderer renderer = super.getCellRenderer(row, column);
        final int modelColumn = convertColumnIndexToModel(column);
        // value column
        if (modelColumn == 1) {
            return (table, value, selected, focused, row1, column1) -> {
                Component component = renderer.getTableCellRendererComponent(table, value, selected, focused, row1, column1);
                TableUtils.updateRendererColors(component, table, selected);
                return component;
            };
        }
        return renderer;
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        TableCellEditor editor = super.getCellEditor(row, column);
        if (editor instanceof TextFieldCellEditor) {
            // The text field is restyled each time the editor is requested.
            applyTextFieldStyle(((TextFieldCellEditor) editor).getTextField());
        }
        return editor;
    }

    @Override
    public Color getSelectionBackground() {
        // The inactive color applies only while the flag is on, as ExpandablePropertyCellRenderer
        // sets it during rendering, and the table is neither focused nor editing.
        if (inactiveSelectionEnabled && !hasFocus() && !isEditing()) {
            return new LazyUiManagerColor("Table.selectionInactiveBackground");
        }
        return super.getSelectionBackground();
    }

    public void setInactiveSelectionEnabled(boolean inactiveSelectionEnabled) {
        this.inactiveSelectionEnabled = inactiveSelectionEnabled;
    }

    @Override
    protected boolean startCellEditing(CellEditor editor, int row, int column) {
        final boolean result = super.startCellEditing(editor, row, column);
        if (result) {
            // stop editing when the focus moves to another component of the content pane
            removeFocusListener();
            final Component[] components = getRootPane().getContentPane().getComponents();
            focusOwnerListener = event -> {
                Component permanentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
                if (permanentFocusOwner != null) {
                    // Editing stops only when permanent focus leaves the table for a component
                    // inside the content pane; focus moving to another window or to a component
                    // outside the content pane keeps the edit open.
                    if (isEditing() && !SwingUtilities.isDescendingFrom(permanentFocusOwner, EnhancedPropertyTable.this)) {
                        if (isInside(permanentFocusOwner, components)) {
                            TableCellEditor cellEditor = getCellEditor();
                            if (cellEditor != null) {
                                cellEditor.stopCellEditing();
                                repaintEditor();
                            }
                        }
                    }
                }
            };
            // Only permanent focus changes are observed, so temporary focus changes such as
            // showing a menu do not end editing.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusOwnerListener);
        }
        return result;
    }

    private boolean isInside(Component permanentFocusOwner, Component[] components) {
        boolean f = false;
        for (Component c : components) {
            if (SwingUtilities.isDescendingFrom(permanentFocusOwner, c)) {
                f = true;
                break;
            }
        }
        return f;
    }

    @Override
    public void editingStopped(ChangeEvent e) {
        // The focus listener is removed first so it cannot act on a finished edit, and the
        // selected rows are repainted so they lose the editing-row colors.
        removeFocusListener();
        repaintEditor();
        super.editingStopped(e);
    }

    @Override
    public void editingCanceled(ChangeEvent e) {
        removeFocusListener();
        repaintEditor();
        super.editingCanceled(e);
    }

    private void repaintEditor() {
        TableUtils.repaintSelectedRows(EnhancedPropertyTable.this);
    }

    private void removeFocusListener() {
        if (focusOwnerListener != null) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(focusOwnerListener);
            focusOwnerListener = null;
        }
    }

    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        Component editorComponent = super.prepareEditor(editor, row, column);
        if (editorComponent instanceof JComponent) {
            // Only JComponent editors are tracked; any other editor leaves the previous reference
            // in place.
            this.editorComponentRef = new WeakReference<>((JComponent) editorComponent);
        }
        return editorComponent;
    }

    /**
     * Finds the property of the table model whose name path equals the name path of the supplied property.
     *
     * @return "equivalent" Property in current PropertyTable to the one supplied, or Property itself if none are found
     */
    public Property findEquivalentProperty(Property property) {
        // Compares name paths from the property up to its last Property ancestor, for example
        // [Size, Font, General]; when nothing matches, the argument itself is returned.
        List<String> path = pathOf(property);
        for (Property each : (List<Property>) (List) getPropertyTableModel().getProperties()) {
            if (path.equals(pathOf(each))) {
                return each;
            }
        }
        return property;
    }

    /**
     * @return names of the property and its ancestor properties, starting with the property itself
     */
    private List<String> pathOf(Property property) {
        List<String> path = new ArrayList<>();
        // The walk stops at the first parent that is not a Property.
        while (property != null) {
            path.add(property.getName());
            Expandable parent = property.getParent();
            if (parent instanceof Property) {
                property = (Property) parent;
            } else {
                property = null;
            }
        }
        return path;
    }
}
