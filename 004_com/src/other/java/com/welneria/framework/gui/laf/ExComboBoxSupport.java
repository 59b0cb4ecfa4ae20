/*
 * Static helpers shared by combo box UIs that support JIDE ExComboBox. Editor, renderer and popup
 * are all created the same way: a class name registered in UIManager under the component's class
 * ID is instantiated by reflection with the wrapped default and the combo box. JIDE's default
 * wrapper is used when that yields nothing. Other helpers shrink size and insets inside tables,
 * create and show or hide the arrow button, open the popup on the down key and manage the property
 * listener.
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

public class ExComboBoxSupport {

    public static Dimension adjustDimension(Dimension dim, JComponent c) {
        if (isInTable(c)) {
            // Changes the passed Dimension in place and returns it; only the height is touched.
            dim.height = 15;
        }
        return dim;
    }

    public static Insets adjustInsets(Insets i, JComponent c) {
        if (isInTable(c)) {
            // Empty insets inside a table let the box fill the cell.
            return JBUI.emptyInsets();
        } else {
            return i;
        }
    }

    private static boolean isInTable(JComponent c) {
        // True for any JTable ancestor, for example when the combo box is a cell editor.
        return SwingUtilities.getAncestorOfClass(JTable.class, c) != null;
    }

    public static void removeBasicFocusListeners(Component editor) {
        for (FocusListener fl : editor.getFocusListeners()) {
            // Matches by class name, so nested classes of BasicComboBoxUI, whose names contain it,
            // are removed as well; all other listeners stay.
            if (fl.getClass().getName().contains("BasicComboBoxUI")) {
                editor.removeFocusListener(fl);
            }
        }
    }

    private static ComboBoxEditor createCustomEditor(ComboBoxEditor editor, ExComboBox exComboBox) {
        // The UIManager value must be a String naming a class with a (ComboBoxEditor, ExComboBox)
        // constructor. A missing entry, a non-String value or a result that isn't a ComboBoxEditor
        // gives null.
        Object comboBoxDelegateString = UIManager.getDefaults().get(exComboBox.getUIComboBoxEditorClassID());
        if (comboBoxDelegateString instanceof String) {
            Object obj = ReflectionUtils.createInstance((String) comboBoxDelegateString,
                    new Class[]{ComboBoxEditor.class, ExComboBox.class}, new Object[]{editor, exComboBox});
            if (obj instanceof ComboBoxEditor) {
                return (ComboBoxEditor) obj;
            }
        }
        return null;
    }

    static ComboBoxEditor createEditor(ComboBoxEditor editor, ExComboBox exComboBox) {
        ComboBoxEditor delegate = createCustomEditor(editor, exComboBox);
        if (delegate != null) {
            return delegate;
        } else {
            // Default: JIDE's editor wrapping the look and feel's own editor.
            return new ExComboBoxEditor(editor, exComboBox);
        }
    }

    private static ListCellRenderer createCustomRenderer(ListCellRenderer renderer, ExComboBox exComboBox) {
        // Same lookup as for the editor, but the class needs a (ListCellRenderer, ExComboBox)
        // constructor.
        Object editorDelegateString = UIManager.getDefaults().get(exComboBox.getUIComboBoxRendererClassID());
        if (editorDelegateString instanceof String) {
            Object obj = ReflectionUtils.createInstance((String) editorDelegateString,
                    new Class[]{ListCellRenderer.class, ExComboBox.class}, new Object[]{renderer, exComboBox});
            if (obj instanceof ListCellRenderer) {
                return (ListCellRenderer) obj;
            }
        }
        return null;
    }

    public static ListCellRenderer createRenderer(ListCellRenderer renderer, ExComboBox exComboBox) {
        ListCellRenderer delegate = createCustomRenderer(renderer, exComboBox);
        if (delegate != null) {
            return delegate;
        } else {
            return new ExComboBoxRenderer(renderer, exComboBox);
        }
    }

    private static ComboPopup createCustomPopup(ExComboBox exComboBox) {
        Object comboBoxDelegateString = UIManager.getDefaults().get(exComboBox.getUIComboBoxPopupClassID());
        if (comboBoxDelegateString instanceof String) {
            // The popup class is built from the combo box alone, passed as a JComboBox.
            Object obj = ReflectionUtils.createInstance((String) comboBoxDelegateString, new Class[]{JComboBox.class}, new Object[]{exComboBox});
            if (obj instanceof ComboPopup) {
                return (ComboPopup) obj;
            }
        }
        return null;
    }

    static ComboPopup createPopup(ExComboBox exComboBox) {
        ComboPopup delegate = createCustomPopup(exComboBox);
        if (delegate != null) {
            return delegate;
        } else {
            return new ExComboBoxPopup(exComboBox);
        }
    }

    /**
     * Shows the popup of the combo box when its down key behaviour asks for it.
     *
     * @return true if the popup was shown
     */
    public static boolean showPopupOnDown(ExComboBox exComboBox) {
        // A null exComboBox returns false, so plain combo boxes keep the normal down-key
        // selection. Otherwise a down-key behavior of 1 or a negative model size opens the popup.
        if (exComboBox != null && (exComboBox.getDownKeyBehavior() == 1
                || exComboBox.getModel().getSize() < 0)) {
            exComboBox.showPopup();
            return true;
        } else {
            return false;
        }
    }

    public static JButton createArrowButton(ExComboBox exComboBox, JComboBox comboBox, JButton button) {
        if (exComboBox != null) {
            // A JButton supplied by the ExComboBox replaces the default arrow button and takes its
            // visibility from isButtonVisible; other button types fall through to the default.
            AbstractButton buttonComponent = exComboBox.createButtonComponent();
            if (buttonComponent instanceof JButton) {
                buttonComponent.setVisible(exComboBox.isButtonVisible());
                return (JButton) buttonComponent;
            }
        }
        // Copies the default button's doNotCancelPopup client property onto the combo box.
        comboBox.putClientProperty("doNotCancelPopup", button.getClientProperty("doNotCancelPopup"));

        // On a plain combo box (null exComboBox) the default button ends up hidden.
        button.setVisible(exComboBox != null && exComboBox.isButtonVisible());
        return button;
    }

    public static void updateButtonVisibility(PropertyChangeEvent e, JButton button, ExComboBox exComboBox) {
        // Other property changes are ignored.
        if ("buttonVisible".equals(e.getPropertyName())) {
            button.setVisible(exComboBox.isButtonVisible());
        }
    }

    public static void removePropertyListener(ExComboBox exComboBox, PropertyChangeListener listener) {
        if (exComboBox != null) {
            exComboBox.removePropertyChangeListener(listener);
        }
    }

    public static ExComboBox attachPropertyListener(JComponent c, PropertyChangeListener listener) {
        // Returns the ExComboBox for the UI to keep. Any other component gets no listener and
        // returns null.
        if (c instanceof ExComboBox) {
            ExComboBox exComboBox = (ExComboBox) c;
            exComboBox.addPropertyChangeListener(listener);
            return exComboBox;
        } else {
            return null;
        }
    }
}
