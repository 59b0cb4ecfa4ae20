/*
 * Base for a single-field value input. A subclass supplies the text field, a width prototype,
 * validation and conversion, and the base wraps the field in an editable combo box whose list is a
 * history stored in user Preferences. The constructor calls createEditorComponent, getPrototype
 * and getHistoryKey before any subclass field initialiser runs, so these hooks may rely only on
 * the ValueType. Callers run validate and then takeValue, which also records the typed text in the
 * history.
 */
package com.zendeno.frontend.filter.value.editor;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.TreeCellRendererBase;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.FullWidthListComboBox;
import com.welneria.framework.gui.undo.UndoableTextField;
import com.welneria.framework.gui.HistoryListModel;
import com.install4j.api.Util;
import com.jidesoft.combobox.ListComboBox;
import com.jidesoft.combobox.ProcessKeyBinding;
import com.zendeno.frontend.filter.value.ValueType;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public abstract class ValueEditor<C, T extends JTextField> {

    /**
     * Set as the name of every editor's text field in the constructor.
     */
    public static final String COMPONENT_NAME = "valueEditor";

    private static final String HISTORY_NODE = "valuehistory";

    private ValueType type;
    private HistoryListModel history;
    private T editorField;
    private ListComboBox comboBox;

    /**
     * type is assigned first because subclass hooks read getValueType() during construction, for
     * example to pick the number formatter's value class.
     */
    protected ValueEditor(ValueType type) {
        this.type = type;
        editorField = createEditorComponent();
        editorField.setName(COMPONENT_NAME);
        comboBox = createComboBox(editorField);
    }

    public abstract C getValue2();

    public abstract void validate() throws ValueEditException;

    protected abstract T createEditorComponent();

    protected abstract Object getPrototype();

    /**
     * The value is read before the raw text is recorded, so the history keeps what was typed even
     * when getValue2 yields null.
     */
    public C takeValue() {
        C value = getValue2();
        history.addEntry(editorField.getText());
        return value;
    }

    public JComponent getComponent() {
        return comboBox;
    }

    protected T getEditorField() {
        return editorField;
    }

    public ValueType getValueType() {
        return type;
    }

    private ListComboBox createComboBox(final JTextField field) {
        history = new HistoryListModel(historyPreferences());
        // Overriding createTextField makes the combo box edit through the subclass field instead
        // of creating a field of its own.
        ListComboBox box = new FullWidthListComboBox(history) {
            protected JTextField createTextField() {
                return field;
            }
        };
        // On macOS the popup button is shrunk to 16 by 16 pixels with no margin.
        if (Util.isMacOS()) {
            Dimension size = new Dimension(16, 16);
            AbstractButton popupButton = box.getPopupButton();
            popupButton.setPreferredSize(size);
            popupButton.setMargin(SwingLafUtils.zeroInsets);
        }
        box.setPrototypeDisplayValue(getPrototype());
        // The action of the popup handler clears every stored history entry.
        TreeCellRendererBase.installPopupHandler(box, i -> history.clearEntries());
        return box;
    }

    private Preferences historyPreferences() {
        // The path is user root, then application name, then valuehistory, then the history key,
        // so an INTEGER editor stores its history under valuehistory/integer.
        return Preferences.userRoot().node(FrameworkApplication.getInstance().getApplicationName2()).node(HISTORY_NODE).node(getHistoryKey());
    }

    protected String getHistoryKey() {
        return type.toString();
    }

    public static class ValueTextField extends UndoableTextField implements ProcessKeyBinding {

        public ValueTextField() {
            setOpaque(false);
            putClientProperty("Synthetica.opaque", Boolean.valueOf(false));
        }

        @Override
        public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
            // only handle key bindings while the field is actually shown
            return isVisible() && (getSize().width > 0) && super.processKeyBinding(ks, e, condition, pressed); 
        }
        
    }

    public static class FormattedValueTextField extends JFormattedTextField implements ProcessKeyBinding {

        public FormattedValueTextField() {
            setOpaque(false);
            putClientProperty("Synthetica.opaque", Boolean.valueOf(false));
        }

        @Override
        public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
            // Same guard as ValueTextField: returning false reports the binding as unhandled, so a
            // hidden or zero-width field ignores the keystroke.
            return isVisible() && (getSize().width > 0) && super.processKeyBinding(ks, e, condition, pressed); 
        }
        
    }
}
