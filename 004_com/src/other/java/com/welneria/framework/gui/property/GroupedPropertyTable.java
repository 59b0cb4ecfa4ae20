/*
 * Shows grouped properties in a table that remembers which category and value rows were expanded
 * or collapsed, keyed by name or by path. It reapplies those states when expandRows runs. It
 * installs CategoryAwareCellRenderer, registers the boolean editors and renderers once per class
 * load, pads text field editors and recolours model column 1. While a cell is being edited, a
 * listener on the keyboard focus manager stops the edit when permanent focus moves to another
 * component in the same content pane. editingStopped and editingCanceled remove that listener
 * again.
 */
package com.welneria.framework.gui.property;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.tree.PropertyRows;
import com.install4j.api.Util;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TextFieldCellEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

@SuppressWarnings("unchecked")
public class GroupedPropertyTable extends PropertyTable {

   /**
    * Set by CategoryAwareCellRenderer around each render; getSelectionBackground reads it.
    */
   private boolean unfocusedSelection;
   /**
    * Registered with the keyboard focus manager only from a successful startCellEditing until
    * editing ends. startCellEditing removes any earlier listener first, so this table never has
    * two registered.
    */
   private PropertyChangeListener focusListener;
   /**
    * Weak, so remembering the last prepared editor here does not keep it reachable.
    */
   private WeakReference<JComponent> editorComponent;
   private static final Insets fieldInsets;
   private boolean categorized;

   static {
      // The primitive and boxed boolean types get the same choice of editor and renderer, both in
      // the default editor context.
      registerEditorsAndRenderers(Boolean.TYPE);
      registerEditorsAndRenderers(Boolean.class);
      fieldInsets = JBUI.insets(0, 3, 0, 3);
   }

   private static void registerEditorsAndRenderers(Class boolType) {
      // On macOS the plain check box editor and renderer are used; elsewhere the reflective editor
      // and the padded renderer are used. The editor is registered as a factory, so each request
      // builds a new one, while the single renderer instance is shared.
      CellEditorManager.registerEditor(boolType, () -> Util.isMacOS() ? new BooleanCheckBoxCellEditor() :
         new ReflectiveBooleanCellEditor(),
                                       EditorContext.DEFAULT_CONTEXT);
      CellRendererManager.registerRenderer(boolType,
                                           Util.isMacOS() ? new BooleanCheckBoxCellRenderer() :
                                              new PaddedBooleanCellRenderer(),
                                           EditorContext.DEFAULT_CONTEXT);
   }

   public static <T extends JTextField> T applyFieldInsets(T field) {
      return GuiUtils.styleTextFieldWithInsets(field, fieldInsets);
   }

   /**
    * Maps category names, and value-row paths built by expansionKey, to their last expanded state.
    * recordExpansion fills it and expandRows reads it.
    */
   private Map<String, Boolean> expandedStates = new HashMap<>();
   /**
    * Extra children per category name, which expandChildRows visits in addition to a property's
    * own children. Callers fill it through getChildPropertyMap.
    */
   private Map<String, List<Property>> childPropertyMap = new HashMap<>();

   public JComponent getEditorComponent() {
      return editorComponent != null ? editorComponent.get() : null;
   }

   public GroupedPropertyTable(boolean categorized) {
      this.categorized = categorized;

      setMarginBackground(UIManager.getColor("Panel.background"));

      if (Util.isMacOS()) {
         setRowHeight(getRowHeight() + 5);
      }
      else if (GuiUtils.isDarkLookAndFeel()) {
         setRowHeight(getRowHeight() + 2);
      }
      if (GuiUtils.isDarkLookAndFeel()) {
         setShowTreeLines(false);
         setDisabledForeground(UIUtil.getInactiveTextColor());
      }
      setGridColor(UiConstants.panelBackground);

      // Every expand and collapse of a row is passed to recordExpansion, so expandRows can restore
      // the state later.
      addTreeExpansionListener(new TreeExpansionListener() {
         @Override
         public void treeExpanded(TreeExpansionEvent event) {
            recordExpansion(event, true);
         }

         @Override
         public void treeCollapsed(TreeExpansionEvent event) {
            recordExpansion(event, false);
         }
      });
   }

   public boolean isCategorized() {
      return categorized;
   }

   @Override
   protected TableCellRenderer createPropertyCellRenderer() {
      return new CategoryAwareCellRenderer();
   }

   public void expandAll() {
      expandRows(null);
   }

   /**
    * A category row expands if its stored state is true. With no stored state, it expands unless
    * its name is in forceCollapsed. For example, forceCollapsed {"Advanced"} leaves a
    * never-toggled "Advanced" category collapsed, but a stored true still expands it. Non-category
    * rows and every descendant get their expanded flag from a stored state, or true if none is
    * stored.
    */
   public void expandRows(String[] forceCollapsed) {
      int propertyCount = getRowCount();
      List<Row> rowsToExpand = new ArrayList<>();
      // Rows to expand are collected first, and each index is looked up again when the row is
      // expanded, because every expansion can shift the indices of later rows.
      for (int row = 0; row < propertyCount; row++) {
         Property prop = getRowProperty(row);
         if (prop.isCategoryRow()) {
            String key = prop.getName();
            Boolean expanded = expandedStates.get(key);
            if (expanded != null) {
               if (expanded) {
                  rowsToExpand.add(prop);
               }
            }
            else if (forceCollapsed == null ||
                     !containsName(forceCollapsed, key)) {
               rowsToExpand.add(prop);
            }
            expandChildRows(prop);
         }
         else {
            applyExpansionState(prop);
         }
      }
      for (Row row : rowsToExpand) {
         expandRow(getRowIndex(row), true);
      }
      clearSelection();
   }

   /**
    * Together with applyExpansionState, this walks the property's own children and any extra
    * children registered under its name, recursing through the whole subtree.
    */
   private void expandChildRows(Property prop) {
      if (prop.hasChildren()) {
         for (Property child : (List<Property>)prop.getChildren()) {
            applyExpansionState(child);
         }
      }
      List<Property> dynamicChildren = childPropertyMap.get(prop.getName());
      if (dynamicChildren != null) {
         for (Property child : dynamicChildren) {
            applyExpansionState(child);
         }
      }
   }

   private void applyExpansionState(Property prop) {
      // Only value rows consult a stored state here; any other row reaching this method is set
      // expanded.
      if (prop instanceof ValueProperty) {
         Boolean expanded = expandedStates.get(expansionKey(prop));
         if (expanded != null) {
            prop.setExpanded(expanded);
         }
         else {
            prop.setExpanded(true);
         }
      }
      else {
         prop.setExpanded(true);
      }
      expandChildRows(prop);
   }

   private boolean containsName(String[] collection,
                                String value) {
      for (String next  : collection) {
         if (value.equals(next)) {
            return true;
         }
      }
      return false;
   }

   private void recordExpansion(TreeExpansionEvent event,
                                Boolean expanded) {
      TreePath path = event.getPath();
      Row pathComp  = (Row)
         path.getLastPathComponent();
      Property prop = getRowProperty(getRowIndex(pathComp));
      // Only category and value rows are recorded. An empty key, which a value row yields when its
      // path holds no Property, is not stored.
      if (prop.isCategoryRow() || prop instanceof ValueProperty) {
         String key = expansionKey(prop);
         if (key.length() > 0) {
            expandedStates.put(key, expanded);
         }
      }
   }

   /**
    * For a value row, the key is the name of each Property on the row's path followed by '/'; for
    * example, a path giving properties named Build then Options yields "Build/Options/". Other
    * rows use their plain name, so both kinds share one map.
    */
   private String expansionKey(Property prop) {
      if (prop instanceof ValueProperty) {
         StringBuilder builder = new StringBuilder();
         for (ExpandableRow row : PropertyRows.forRow(prop).getPath()) {
            if (row instanceof Property) {
               builder.append(((Property)row).getName()).append('/');
            }
         }
         return builder.toString();
      }
      return prop.getName();
   }

   public Map<String, List<Property>> getChildPropertyMap() {
      return childPropertyMap;
   }

   /**
    * Linear search by exact name, where the first matching row wins; it throws
    * IllegalArgumentException when no row matches.
    */
   public int indexOfProperty(String leafName) {
      for (int row = 0; row < getRowCount(); row++) {
         if (getRowProperty(row).getName().equals(leafName)) {
            return row;
         }
      }
      throw new IllegalArgumentException("Property " + leafName + " not found");
   }

   public String getLeafName(String propertyName) {
      return findLeafName(getProperty(propertyName));
   }

   /**
    * Follows the last child at each level for as long as it is a Property and returns the name
    * where the walk stops. For example, A whose last child B has no children yields "B".
    */
   private String findLeafName(Property prop) {
      if (prop.hasChildren()) {
         Object child = prop.getChildAt(prop.getChildrenCount() - 1);
         if (child instanceof Property) {
            return findLeafName((Property)child);
         }
      }
      return prop.getName();
   }

   public Property getProperty(String propertyName) {
      for (int row = 0; row < getRowCount(); row++) {
         Property property = getRowProperty(row);
         if (property.getName().equals(propertyName)) {
            return property;
         }
      }
      throw new IllegalArgumentException("Property " + propertyName + " not found");
   }

   protected Property getRowProperty(int row) {
      return (Property)getRowAt(row);
   }

   @Override
   public TableCellRenderer getCellRenderer(int row, int column) {

      final TableCellRenderer renderer = super.getCellRenderer(row, column);
      // Only the model's column 1, at whatever view position it now sits, gets a wrapper that
      // reapplies the table cell colours after the delegate renders. A new wrapper is created on
      // each call.
      if (convertColumnIndexToModel(column) == 1) {
         return (table, value, isSelected, hasFocus, row1, column1) -> {
            Component component = renderer.getTableCellRendererComponent(table,
                                                                      value,
                                                                      isSelected,
                                                                      hasFocus,
                                                                      row1,
                                                                      column1);
            TableUtils.configureCellColors(component,
                                        table,
                                        isSelected);

            return component;
         };
      }
      return renderer;
   }

   @Override
   public TableCellEditor getCellEditor(int row, int column) {
      TableCellEditor editor = super.getCellEditor(row, column);
      // The shared field insets are applied each time a text editor is fetched.
      if (editor instanceof TextFieldCellEditor) {
         TextFieldCellEditor textEditor = (TextFieldCellEditor)editor;
         applyFieldInsets(textEditor.getTextField());
      }
      return editor;
   }

   @Override
   public Color getSelectionBackground() {
      // The unfocused selection background is used only when the renderer has set the flag, the
      // table has neither focus nor an active edit, and a dark look and feel is active.
      if (unfocusedSelection && !hasFocus() && !isEditing() && GuiUtils.isDarkLookAndFeel()) {
         return UIUtil.getTableSelectionBackground(false);
      } else {
         return super.getSelectionBackground();
      }
   }

   public void setUnfocusedSelection(boolean unfocusedSelection) {
      this.unfocusedSelection = unfocusedSelection;
   }

   @Override
   protected boolean startCellEditing(CellEditor cellEditor,
                                      int row,
                                      int column) {
      // The focus listener is installed only when editing actually started, and any earlier
      // listener is removed first.
      boolean result = super.startCellEditing(cellEditor, row, column);
      if (result) {
         removeFocusOwnerListener();
         // Content pane children are captured once, when editing starts, and the table must be
         // inside a root pane at that point. A later focus move stops the edit only if it lands
         // inside one of these children and outside this table, so focus that goes elsewhere
         // leaves the edit running.
         final Component[] frameComponents =
            getRootPane().getContentPane().getComponents();
         focusListener = e -> {
            Component newFocusOwner = KeyboardFocusManager.
               getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            // A focus change that leaves no permanent focus owner is ignored.
            if (newFocusOwner == null) {
               return;
            }
            if (isEditing() &&
                !SwingUtilities.isDescendingFrom(newFocusOwner,
                                                 GroupedPropertyTable.this) &&
                isWithinAny(newFocusOwner, frameComponents)){
               TableCellEditor editor = getCellEditor();
               if (editor != null) {
                  // If the editor accepts its value, it notifies the table, whose editingStopped
                  // then removes this listener.
                  editor.stopCellEditing();
                  refreshEditorFocus();
               }
            }
         };
         KeyboardFocusManager.getCurrentKeyboardFocusManager().
            addPropertyChangeListener("permanentFocusOwner", focusListener);
      }
      return result;
   }

   private boolean isWithinAny(Component component,
                               Component[] possibleParents) {
      for (Component possibleParent : possibleParents) {
         if (SwingUtilities.isDescendingFrom(component, possibleParent)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public void editingStopped(ChangeEvent changeEvent) {
      // The listener goes before the superclass ends the edit, and the selected rows are redrawn
      // because the selection colour depends on isEditing.
      removeFocusOwnerListener();
      refreshEditorFocus();
      super.editingStopped(changeEvent);
   }

   @Override
   public void editingCanceled(ChangeEvent changeEvent) {
      removeFocusOwnerListener();
      refreshEditorFocus();
      super.editingCanceled(changeEvent);
   }

   private void refreshEditorFocus() {
      TableUtils.repaintSelectedRows(this);
   }

   private void removeFocusOwnerListener() {
      if (focusListener != null) {
         KeyboardFocusManager.getCurrentKeyboardFocusManager().
            removePropertyChangeListener(focusListener);
         focusListener = null;
      }
   }

   @Override
   public Component prepareEditor(TableCellEditor editor,
                                  int row,
                                  int column) {
      Component result = super.prepareEditor(editor, row, column);
      if (result instanceof JComponent) {
         // Only JComponent editors are remembered. getEditorComponent returns null before any
         // editor was prepared or once this one has been collected.
         editorComponent = new WeakReference<>((JComponent)result);
      }
      return result;
   }
}
