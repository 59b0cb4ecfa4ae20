/*
 * Builds a JIDE check-box list combo that caches views of its model and wraps its popup chooser
 * with select-all and select-none links, localized OK and Cancel labels and a popup-menu border.
 * setModel adds the combo as a list data listener of the model. Model additions, removals and
 * content changes then clear the cached selected-object list, and setSelectedItem clears it too.
 * getSelectedObjectList, getAllIndices and getAllObjects build their results from the model on
 * first use and return the stored result after that. createListChooserPanel creates the chooser
 * panel, forwards its list setup to this combo's setupList and embeds its button panel in the
 * panel from createSelectionPanel.
 */
package com.welneria.framework.gui.property2;

import com.welneria.framework.gui.HyperlinkButton;
import com.welneria.framework.gui.Messages2;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.combobox.CheckBoxListChooserPanel;
import com.jidesoft.combobox.CheckBoxListExComboBox;
import com.jidesoft.combobox.MultiSelectListChooserPanel;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.CheckBoxList;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;

import net.miginfocom.swing.MigLayout;

/**
 * A combo box that allows you to select multiple objects from a list. The getSelectedItem() returns an Object[]
 */
public class CheckBoxListCombo<T> extends CheckBoxListExComboBox {
    /**
     * Wraps the component in a panel with links that select all or no items of the specified list.
     */
    public static JPanel createSelectionPanel(CheckBoxList list, JComponent component) {
        // One growing column with 6 pixel insets on every side: the two links share the first row
        // pushed to the right, and the wrapped component takes a new row spanning and filling the
        // width.
        JPanel p = new JPanel(new MigLayout("insets 6 6 6 6", "[grow]"));
        // The links act directly on the passed CheckBoxList, so it must be the list shown inside
        // the wrapped component.
        p.add(new HyperlinkButton(Messages2.getString("select.all.action"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                list.selectAll();
            }
        }),"split, gapleft push");
        p.add(new HyperlinkButton(Messages2.getString("select.none.action"), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                list.selectNone();
            }
        }),"split");
        p.add(component,"newline, spanx, growx");
        return p;
    }

    /**
     * Cached list view of the selected objects; null means getSelectedObjectList must rebuild it
     * from getSelectedObjects.
     */
    private List<T> cachedSelectedObjects;
    /**
     * Cached array 0..size-1 built from the model size, used by selectAllIndices and
     * isAllSelected.
     */
    private int[] cachedSelectedIndices;
    /**
     * Cached copy of the model's elements in model order, returned by getAllObjects.
     */
    private Object[] cachedAllObjects;

    /**
     * The array becomes a DefaultComboBoxModel; valueType is the array class the base combo uses
     * for its value, for example String[].class.
     */
    public CheckBoxListCombo(T[] objects, Class<T[]> valueType) {
        this(new DefaultComboBoxModel<T>(objects), valueType);
    }

    public CheckBoxListCombo(ComboBoxModel<T> model, Class<T[]> valueType) {
        super(model, valueType);
    }

    @Override
    public void intervalAdded(ListDataEvent e) {
        // The base combo handles the event first, then the cached selected-object list is dropped
        // so the next read reflects the changed model.
        super.intervalAdded(e);
        clearSelectionCache();
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
        super.intervalRemoved(e);
        clearSelectionCache();
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
        super.contentsChanged(e);
        clearSelectionCache();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setModel(ComboBoxModel model) {
        super.setModel(model);
        ComboBoxModel oldModel = getModel();
        if (oldModel != null) {
            oldModel.removeListDataListener(this);
        }
        // Registering here routes model events to intervalAdded, intervalRemoved and
        // contentsChanged, which keep the selection cache in step.
        model.addListDataListener(this);
    }

    /**
     * Applies this combo box's list setup to the list of the chooser panel.
     */
    private void onSetupList(JList list) {
        setupList(list);
    }

    private void clearSelectionCache() {
        cachedSelectedObjects = null;
    }

    protected MultiSelectListChooserPanel createListChooserPanel(final ComboBoxModel model, final Class<?> valueType, final ConverterContext converterContext) {
        // The relabeled OK and Cancel actions are handed to the chooser panel, so its buttons show
        // the localized names.
        return new CheckBoxListChooserPanel(model, valueType, converterContext, getDialogOKAction(), getDialogCancelAction()) {
            @Override
            protected void setupList(JList list) {
                // The base list setup runs first, then this combo's own setupList is applied to
                // the same list.
                super.setupList(list);
                onSetupList(list);
            }

            @Override
            public Component createButtonPanel(int orientation) {
                // The button panel loses its border and takes the panel background so it blends
                // into the selection panel that now wraps it.
                JPanel p = (JPanel) super.createButtonPanel(orientation);
                p.setBorder(null);
                p.setBackground(new LazyUiManagerColor("Panel.background"));
                return createSelectionPanel((CheckBoxList) (_list), p);
            }
        };
    }

    @Override
    public Action getDialogOKAction() {
        Action action = super.getDialogOKAction();
        // "Name" is the key of Action.NAME, so this sets the button text; it is reapplied on every
        // call.
        action.putValue("Name", Messages2.getString("ok.action"));
        return action;
    }

    @Override
    public Action getDialogCancelAction() {
        Action action = super.getDialogCancelAction();
        action.putValue("Name", Messages2.getString("cancel.action"));
        return action;
    }

    @Override
    public T[] getSelectedObjects() {
        return (T[]) super.getSelectedObjects();
    }

    public List<T> getSelectedObjectList() {
        if (cachedSelectedObjects != null) {
            return cachedSelectedObjects;
        }
        // Arrays.asList returns a fixed-size view backed by the selected array, so callers cannot
        // add or remove entries; it stays cached until a model event or setSelectedItem clears it.
        cachedSelectedObjects = Arrays.asList(getSelectedObjects());
        return cachedSelectedObjects;
    }

    @Override
    public void setSelectedItem(Object anObject, boolean notify) {
        // The cache is cleared before delegating, so listeners notified by the base call read the
        // new selection.
        cachedSelectedObjects = null;
        super.setSelectedItem(anObject, notify);
    }

    public void selectAllIndices() {
        setSelectedIndices(getAllIndices());
    }

    /**
     * For a model of size 3 this returns {0, 1, 2}; an empty model gives an empty array.
     */
    private int[] getAllIndices() {
        if (cachedSelectedIndices != null) {
            return cachedSelectedIndices;
        }
        int size = getModel().getSize();
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        cachedSelectedIndices = result;
        return result;
    }

    public Object[] getAllObjects() {
        if (cachedAllObjects != null) {
            return cachedAllObjects;
        }
        ComboBoxModel model = getModel();
        int size = model.getSize();
        Object[] objects = new Object[size];
        for (int i = 0; i < size; ++i) {
            objects[i] = model.getElementAt(i);
        }
        cachedAllObjects = objects;
        return objects;
    }

    public boolean isAllSelected() {
        // Negative entries are dropped before the ordered comparison: with three items {0, 1, 2}
        // counts as all selected, while {0, 2} does not.
        return Arrays.equals(Arrays.stream(getSelectedIndices()).filter(i->i >= 0).toArray(), getAllIndices());
    }

    @Override
    public void customizePopup(JidePopup popup, PopupPanel popupPanel) {
        super.customizePopup(popup, popupPanel);
        // The popup panel takes the look and feel's popup menu border.
        popupPanel.setBorder(UIManager.getBorder("PopupMenu.border"));
    }

}
