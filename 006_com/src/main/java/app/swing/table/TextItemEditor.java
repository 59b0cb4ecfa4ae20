/*
 * Base for editors whose value is edited as text in a JTextComponent. The committed text is kept
 * in the text field and converted to a value by parseValue and back by convertToText, both using
 * one Converter. Typed text is committed through applyText, either on Ctrl+Enter
 * (EnterKeyListener) or on a permanent focus loss (onFocusLost); setValue takes the opposite route
 * and also rewrites the component. applyText parses the old and new text and lets vetoable
 * listeners object before it stores the text and fires the value change; on failure it restores
 * the component's text.
 */
package app.swing.table;

import java.awt.event.FocusEvent;
import java.beans.PropertyVetoException;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import graph.transform.Converter;
import graph.transform.DefaultConverters;

abstract class TextItemEditor extends BaseEditor {

    public static final String CONVERTER_PROPERTY;
    public static final String DOCUMENT_PROPERTY;
    protected JTextComponent textComponent;
    /**
     * Cleared in the constructor; while it is set, focus loss no longer commits the text.
     */
    protected boolean modified;
    /**
     * The last committed text, which can differ from what the component currently shows.
     */
    String text;
    Converter converter = null;
    private final DocumentListener documentListener;
    /**
     * Lazily cached Object class, used as the value type when converting null.
     */
    static Class objectClass;

    static {
        CONVERTER_PROPERTY = "converter";
        DOCUMENT_PROPERTY = "document";
    }

    protected TextItemEditor(CellSpec spec, Map dominoes, JTextComponent textComponent) {
        super(spec);
        int mode = CellSpec.modeCounter;
        if (dominoes != null) {
            // The converter comes from the dominoes map first, then from the spec attribute;
            // otherwise the default converter is used.
            Object obj = dominoes.get(StringBasedOptionItem.converterKey);
            if (obj instanceof Converter) {
                this.converter = (Converter) obj;
            }
        }
        if (this.converter == null) {
            Object obj1 = spec.getAttribute(StringBasedOptionItem.converterKey);
            if (obj1 instanceof Converter) {
                this.converter = (Converter) obj1;
                if (mode != 0) {
                    this.converter = DefaultConverters.getDefault();
                }
            } else {
                this.converter = DefaultConverters.getDefault();
            }
        }
        boolean selectTextOnFocus;
        if (dominoes != null) {
            // When a map is given, a missing key reads as false.
            selectTextOnFocus = Boolean.TRUE.equals(dominoes.get("ItemEditor.selectTextOnFocusGained"));
            if (mode != 0) {
                selectTextOnFocus = Boolean.TRUE.equals(spec.getAttribute("ItemEditor.selectTextOnFocusGained"));
            }
        } else {
            selectTextOnFocus = Boolean.TRUE.equals(spec.getAttribute("ItemEditor.selectTextOnFocusGained"));
        }
        this.textComponent = textComponent;
        this.textComponent.addKeyListener(new EnterKeyListener(this, textComponent));
        focusListeners: {
            if (selectTextOnFocus) {
                SelectAllOnFocusListener focusListener = new SelectAllOnFocusListener(this);
                this.textComponent.addFocusListener(focusListener);
                this.textComponent.addMouseListener(focusListener);
                if (mode == 0) {
                    // SelectAllOnFocusListener already forwards focus loss, so adding
                    // FocusLostListener as well would handle it twice.
                    break focusListeners;
                }
            }
            this.textComponent.addFocusListener(new FocusLostListener(this));
        }
        // The true flag writes the default's text into the component. On this first call the old
        // text is null, so the converter's fromText must accept null.
        applyText(convertToText(spec.getDefaultValue()), true);
        modified = false;
        setEditable(spec.isEditable());
        setEnabled(spec.isEnabled());
        documentListener = new DocumentChangeListener(this);
        // Added after the initial text is written, so the document listener does not see the
        // constructor's own setText.
        this.textComponent.getDocument().addDocumentListener(documentListener);
    }

    public Object getValue() {
        // Parses the committed text rather than the component's current contents, so text that has
        // been typed but not committed is not part of the value.
        return parseValue(text);
    }

    public void setValue(Object value) {
        applyText(convertToText(value), true);
    }

    public Document getDocument() {
        return textComponent.getDocument();
    }

    public void setDocument(Document document) {
        // The listener moves with the document, and the component's text is copied into the new
        // document.
        Document oldDocument = textComponent.getDocument();
        if (Objects.differs(oldDocument, document)) {
            oldDocument.removeDocumentListener(documentListener);
            String currentText = textComponent.getText();
            textComponent.setDocument(document);
            firePropertyChange(DOCUMENT_PROPERTY, oldDocument, document);
            textComponent.setText(currentText);
            document.addDocumentListener(documentListener);
        }
    }

    public boolean isEnabled() {
        return textComponent.isEnabled();
    }

    public void setEnabled(boolean flag) {
        boolean wasEnabled = textComponent.isEnabled();
        if (wasEnabled != flag) {
            textComponent.setEnabled(flag);
            fireEnabledChanged(wasEnabled, flag);
        }
    }

    public boolean isModified() {
        return modified;
    }

    public JComponent getComponent() {
        return textComponent;
    }

    public Converter getConverter() {
        return converter;
    }

    public void setConverter(Converter converter) {
        Converter oldConverter = this.converter;
        if (Objects.differs(oldConverter, converter)) {
            this.converter = converter;
            firePropertyChange(CONVERTER_PROPERTY, oldConverter, converter);
        }
    }

    /**
     * z says whether to write the text into the component; callers pass false when the text came
     * from the component.
     */
    void applyText(String string, boolean z) {
        String oldText = this.text;
        if (Objects.differs(oldText, string)) {
            Object oldValue = null;
            Object newValue = null;
            try {
                oldValue = parseValue(oldText);
                newValue = parseValue(string);
            } catch (Exception e) {
                // With IntegerConverter, committing "abc" throws NumberFormatException in
                // parseValue, so the component is reset to the old text and nothing is fired.
                textComponent.setText(oldText);
                return;
            }
            try {
                fireVetoableChange(vetoSource, oldValue, newValue);
            } catch (PropertyVetoException ex) {
                textComponent.setText(oldText);
                return;
            }
            text = string;
            if (z) {
                textComponent.setText(text);
            }
            fireValueChanged(oldValue, newValue);
        }
    }

    private String convertToText(Object object) {
        if (object instanceof String) {
            return (String) object;
        }
        Converter converter;
        if (this.converter != null) {
            converter = this.converter;
        } else {
            converter = DefaultConverters.getDefault();
        }
        Class valueType;
        if (object != null) {
            valueType = object.getClass();
        } else if (TextItemEditor.objectClass == null) {
            valueType = loadClass("java.lang.Object");
            TextItemEditor.objectClass = valueType;
        } else {
            valueType = TextItemEditor.objectClass;
        }
        return converter.toText(object, valueType);
    }

    private Object parseValue(String string) {
        Converter converter;
        if (this.converter != null) {
            converter = this.converter;
        } else {
            converter = DefaultConverters.getDefault();
        }
        // The target type comes from ValueProvider.getValueClass(), not from the value being
        // edited.
        return converter.fromText(string, ValueProvider.getValueClass());
    }

    private void onFocusLost(FocusEvent event) {
        // Temporary losses, such as focus moving to another window, are ignored.
        if (!isModified() && !event.isTemporary()) {
            applyText(textComponent.getText(), false);
        }
        // Runs on every focus loss and moves the caret to the start, even when nothing is
        // committed.
        textComponent.setCaretPosition(0);
    }

    /**
     * Reads the row count from the rows attribute. The pop-up rows attribute replaces it when the
     * map flags a pop-up and that attribute is set, and a missing or non-Integer result gives 5.
     * For example, rows 3 and pop-up rows 10 give 10 in a pop-up and 3 otherwise.
     */
    static int readFirstInt(CellSpec cellSpec, Map dominoes) {
        Object value = cellSpec.getAttribute(StringOptionItem.rowsKey);
        if (dominoes != null && isTrue(dominoes.get(TableEditorFactory.asPopUpKey))) {
            Object popUpValue = cellSpec.getAttribute(StringOptionItem.popUpRowsKey);
            if (popUpValue != null) {
                value = popUpValue;
            }
        }
        int intValue;
        if (value instanceof Integer) {
            intValue = (Integer) value;
        } else {
            intValue = 5;
        }
        return intValue;
    }

    /**
     * Same lookup as readFirstInt, using the columns and pop-up columns attributes and also
     * defaulting to 5.
     */
    static int readSecondInt(CellSpec cellSpec, Map dominoes) {
        Object value = cellSpec.getAttribute(StringOptionItem.columnsKey);
        if (dominoes != null && isTrue(dominoes.get(TableEditorFactory.asPopUpKey))) {
            Object popUpValue = cellSpec.getAttribute(StringOptionItem.popUpColumnsKey);
            if (popUpValue != null) {
                value = popUpValue;
            }
        }
        int intValue;
        if (value instanceof Integer) {
            intValue = (Integer) value;
        } else {
            intValue = 5;
        }
        return intValue;
    }

    /**
     * Only a Boolean true counts; the String "true" and null both give false.
     */
    private static boolean isTrue(Object value) {
        boolean bool;
        try {
            if (value == null) {
                bool = false;
            } else if (value instanceof Boolean) {
                bool = (Boolean) value;
            } else {
                bool = false;
            }
        } catch (Exception e) {
            System.err.println("WARNING: YUtil.getBool cannot convert to boolean");
            bool = false;
        }
        return bool;
    }

    /**
     * Static bridge that lets the focus listeners reach the private onFocusLost.
     */
    static void handleFocusLost(TextItemEditor textItemEditor, FocusEvent event) {
        textItemEditor.onFocusLost(event);
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
