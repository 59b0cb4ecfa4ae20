/*
 * Holds static helpers that let a combo-box UI work with the third-party ExComboBox. They shrink
 * boxes placed inside a table and strip the basic UI's focus listeners. They build the editor,
 * renderer and popup, preferring a class named in the UI defaults under the box's class ID and
 * falling back to the stock ExComboBox parts. They also create the arrow button and keep its
 * visibility tied to the box's "buttonVisible" property. addBoxListener and removeBoxListener are
 * meant to be called as a pair: the box returned by the first call is what the UI later passes to
 * the second.
 */
package com.welneria.framework.gui.laf;

import com.intellij.util.ui.JBUI;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.plaf.basic.ExComboBoxEditor;
import com.jidesoft.plaf.basic.ExComboBoxPopup;
import com.jidesoft.plaf.basic.ExComboBoxRenderer;
import com.jidesoft.utils.ReflectionUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.ComboPopup;

public class ComboBoxHelper {


    /**
     * The passed Dimension is changed in place and then returned. Inside a table its height
     * becomes 15; otherwise it is returned unchanged.
     */
    public static Dimension fixHeightInTable(Dimension preferredSize, JComponent box) {
        if (isInTable(box)) {
            preferredSize.height = 15;
        }
        return preferredSize;
    }

    /**
     * Inside a table all margins are dropped so the box fits the cell. Elsewhere the given insets
     * are returned as they are.
     */
    public static Insets adjustInsetsForTable(Insets margin, JComponent box) {
        if (isInTable(box)) {
            return JBUI.emptyInsets();
        } else {
            return margin;
        }
    }

    /**
     * The box counts as in a table if any ancestor, at any depth, is a JTable.
     */
    private static boolean isInTable(final JComponent editor) {
        return SwingUtilities.getAncestorOfClass(JTable.class, editor) != null;
    }

    public static void removeComboBoxFocusListeners(Component jideComboBox) {
        // listeners are matched by class name
        for (FocusListener focusListener : jideComboBox.getFocusListeners()) {
            // Every listener whose class name contains the text is removed, which includes nested
            // or anonymous classes declared inside any class with that name.
            if (focusListener.getClass().getName().contains("BasicComboBoxUI")) {
                jideComboBox.removeFocusListener(focusListener);
            }
        }
    }

//===========================================================================================
// custom classes may be registered in the UI defaults under the box's class IDs

    private static ComboBoxEditor createCustomEditor(ComboBoxEditor comboBoxEditor, ExComboBox exComboBox) {
        // A custom part is built only when the default under this ID is a String. That string is
        // used as a class name, and the class needs a (ComboBoxEditor, ExComboBox) constructor.
        // Any other value, or an instance of the wrong type, yields null.
        Object custom = UIManager.getDefaults().get(exComboBox.getUIComboBoxEditorClassID());
        if (custom instanceof String) {
            Object shit = ReflectionUtils.createInstance((String) custom,
                    new Class[]{ComboBoxEditor.class, ExComboBox.class},
                    new Object[]{comboBoxEditor, exComboBox});
            if (shit instanceof ComboBoxEditor) {
                return (ComboBoxEditor) shit;
            }
        }
        return null;
    }

    /**
     * If no usable custom editor is registered, this falls back to the stock ExComboBoxEditor
     * wrapping the given editor.
     */
    static ComboBoxEditor createEditor(ComboBoxEditor comboBoxEditor, ExComboBox exComboBox) {
        ComboBoxEditor editor = createCustomEditor(comboBoxEditor, exComboBox);
        if (editor != null) {
            return editor;
        } else {
            return new ExComboBoxEditor(comboBoxEditor, exComboBox);
        }
    }

    private static ListCellRenderer createCustomRenderer(ListCellRenderer listCellRenderer, ExComboBox exComboBox) {
        // This works like the editor lookup, but the class needs a (ListCellRenderer, ExComboBox)
        // constructor.
        Object custom = UIManager.getDefaults().get(exComboBox.getUIComboBoxRendererClassID());
        if (custom instanceof String) {
            Object shit = ReflectionUtils.createInstance(((String)custom), new Class[]{ListCellRenderer.class, ExComboBox.class}, new Object[]{listCellRenderer, exComboBox});
            if (shit instanceof  ListCellRenderer) {
                return (ListCellRenderer) shit;
            }
        }
        return null;
    }

    /**
     * If no usable custom renderer is registered, this falls back to the stock ExComboBoxRenderer.
     */
    public static ListCellRenderer createRenderer(ListCellRenderer listCellRenderer, ExComboBox exComboBox) {
        ListCellRenderer listCellRenderer1 = createCustomRenderer(listCellRenderer, exComboBox);
        if (listCellRenderer1 != null) {
            return listCellRenderer1;
        } else {
            return new ExComboBoxRenderer(listCellRenderer, exComboBox);
        }
    }

    private static ComboPopup createCustomPopup(ExComboBox box) {
        // The custom popup class needs a single-argument constructor that takes a JComboBox; the
        // ExComboBox is passed in that role.
        Object custom = UIManager.getDefaults().get(box.getUIComboBoxPopupClassID());
        if (custom instanceof String) {
            Object shit = ReflectionUtils.createInstance((String) custom,
                    new Class[]{JComboBox.class},
                    new Object[]{box});
            if (shit instanceof ComboPopup) {
                return (ComboPopup) shit;
            }
        }
        return null;
    }

    /**
     * If no usable custom popup is registered, this falls back to the stock ExComboBoxPopup.
     */
    static ComboPopup createPopup(ExComboBox box) {
        ComboPopup popup = createCustomPopup(box);
        if (popup != null) {
            return popup;
        } else {
            return new ExComboBoxPopup(box);
        }
    }

    public static boolean showPopupOnDownKey(ExComboBox exComboBox) {
        // The popup opens only when the box's down-key behaviour equals 1 or the model reports a
        // negative size. A null box always gives false. The returned boolean tells the caller
        // whether the key was handled here.
        if (exComboBox != null && (exComboBox.getDownKeyBehavior() == 1 || exComboBox.getModel().getSize() < 0)) {
            exComboBox.showPopup();
            return true;
        } else {
            return false;
        }

    }

    public static JButton createArrowButton(ExComboBox comboBox, JComboBox superBox, JButton originalButton) {
        if (comboBox != null) {
            // The ExComboBox's own button is used only when it is a JButton, and its visibility is
            // set from the box's setting.
            AbstractButton b = comboBox.createButtonComponent();
            if (b instanceof JButton) {
                b.setVisible(comboBox.isButtonVisible());
                return (JButton) b;
            }
        }
        // Otherwise the original button is kept, and its "doNotCancelPopup" client property is
        // copied onto the combo box. When no ExComboBox is given, the original button is hidden.
        superBox.putClientProperty("doNotCancelPopup", originalButton.getClientProperty("doNotCancelPopup"));
        originalButton.setVisible(comboBox != null && comboBox.isButtonVisible());
        return originalButton;
    }

    public static void updateButtonVisibility(PropertyChangeEvent e, JButton arrowButton, ExComboBox box) {
        // Only changes to "buttonVisible" affect the arrow; every other property change is
        // ignored.
        if ("buttonVisible".equals(e.getPropertyName())) {
            arrowButton.setVisible(box.isButtonVisible());
        }
    }

    public static void removeBoxListener(ExComboBox box, PropertyChangeListener listener) {
        // A null box, which is what addBoxListener returns for a plain component, is simply
        // skipped.
        if (box != null) {
            box.removePropertyChangeListener(listener);
        }
    }

    /**
     * The listener is attached only when the component is an ExComboBox. The box is returned so
     * the caller can later pass it to removeBoxListener.
     */
    public static ExComboBox addBoxListener(JComponent componentUi, PropertyChangeListener listener) {
        if (componentUi instanceof ExComboBox) {
            ExComboBox box = (ExComboBox) componentUi;
            box.addPropertyChangeListener(listener);
            return box;
        } else {
            return null;
        }
    }

}
