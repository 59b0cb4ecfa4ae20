/*
 * Base for typed value editors: each subclass supplies a text field, and this class makes it the
 * editor of a history combo box. The history persists in Java Preferences under the application
 * name, a fixed node and a per-type key. The constructor stores the type first, then calls the
 * subclass hooks for the field, default value and history key, so those hooks run before any
 * subclass constructor body. Callers validate first and then call commitValue, which returns the
 * parsed value and records the raw text as recent history.
 */
package com.zendeno.frontend.condition.editor;

import com.install4j.api.Util;
import com.jidesoft.combobox.ListComboBox;
import com.jidesoft.combobox.ProcessKeyBinding;
import com.zendeno.frontend.condition.ValueType;
import com.welneria.framework.AppContext;
import com.sylanex.widgets.ComboBoxUtils;
import com.sylanex.widgets.HistoryComboBox;
import com.sylanex.widgets.PreferredHistoryModel;
import com.sylanex.widgets.ScreenUtils;
import com.sylanex.widgets.text.StyledTextField;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public abstract class ValueEditor<V,T extends JTextField> {
    private static final String HISTORY_NODE = "valuehistory";
    
    public static class OpaqueFormattedTextField extends JFormattedTextField implements ProcessKeyBinding {
        public OpaqueFormattedTextField() {
            // Turns off opacity both through Swing and through the Synthetica look-and-feel client
            // property, so the parent's background shows through.
            setOpaque(false);
            putClientProperty("Synthetica.opaque", false);
        }
        
        // only handle key bindings while the field is visible and has a width
        @Override
        public boolean processKeyBinding(KeyStroke ks,
                                         KeyEvent e,
                                         int condition,
                                         boolean pressed) {
            return isVisible()
                && getSize().width > 0
                && super.processKeyBinding(ks, e, condition, pressed);
        }
    }
    
    public static class OpaqueTextField extends StyledTextField implements ProcessKeyBinding {
        public OpaqueTextField() {
            // Same transparency setup as the formatted field, for the styled text field.
            setOpaque(false);
            putClientProperty("Synthetica.opaque", false);
        }
        
        // only handle key bindings while the field is visible and has a width
        @Override
        public boolean processKeyBinding(KeyStroke ks,
                                         KeyEvent e,
                                         int condition,
                                         boolean pressed) {
            return isVisible()
                && getSize().width > 0
                && super.processKeyBinding(ks, e, condition, pressed);
        }
    }
    
    private ValueType type;
    /**
     * Assigned inside createHistoryComboBox during construction, not directly in the constructor.
     */
    private PreferredHistoryModel history;
    private T editor;
    private ListComboBox comboBox;

    protected ValueEditor(ValueType type) {
        // Must come first: createTextComponent, getDefaultValue and getHistoryKey in subclasses
        // read getType.
        this.type = type;
        editor = createTextComponent();
        editor.setName("valueEditor");
        comboBox = createHistoryComboBox(editor);
    }

    public V commitValue() {
        V value = getCurrentValue();
        // The stored history entry is the typed text, not the parsed value; getCurrentValue runs
        // first.
        history.addRecent(editor.getText());
        return value;
    }
    
    public abstract V getCurrentValue();
    public abstract void validate() throws ValueException;
    protected abstract T createTextComponent();
    protected abstract Object getDefaultValue();
    
    public JComponent getComboBox() {
        return comboBox;
    }

    protected T getTextComponent() {
        return editor;
    }
    
    public ValueType getType() {
        return type;
    }

    private ListComboBox createHistoryComboBox(final JTextField editor) {
        // The model is created before the combo box, because the combo box is built from it and
        // the select listener saves it.
        history = new PreferredHistoryModel(getHistoryPreferences());
        ListComboBox combo = new HistoryComboBox(history) {
            // Hands the subclass's field to the combo box as its editor, so typing edits the same
            // component that getTextComponent returns.
            protected JTextField createTextField() {
                return editor;
            }
        };

        if (Util.isMacOS()) {
            // On macOS the popup button is held to 16 by 16 pixels with a fixed margin.
            Dimension size = new Dimension(16, 16); 
            AbstractButton button = combo.getPopupButton();
            button.setPreferredSize(size);
            button.setMargin(ScreenUtils.POPUP_BUTTON_MARGIN);
        }

        // The prototype sets the combo box's width: numeric editors pass a MIN_VALUE and the
        // character editor passes 'M', while string and array editors pass null.
        combo.setPrototypeDisplayValue(getDefaultValue());
        ComboBoxUtils.addIndexListener(combo, new ComboBoxUtils.IndexListener() {
            @Override
            public void onSelect(int index) {
                // History is written to preferences when an entry is selected from the list.
                history.saveToPreferences();
            }
        });
        return combo;
    }

    private Preferences getHistoryPreferences() {
        // For example, the node path is the application name, then "valuehistory", then the key
        // from getHistoryKey.
        return Preferences.userRoot().node(AppContext.getInstance().getAppName())
                                     .node(HISTORY_NODE)
                                     .node(getHistoryKey());
    }
    
    protected String getHistoryKey() {
        // The default key is the type's name; subclasses may change it, as ArrayEditor does by
        // adding "Array".
        return type.toString();
    }
}
