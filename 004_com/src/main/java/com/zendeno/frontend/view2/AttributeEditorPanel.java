/*
 * Builds a form with one input per ValueEditSpec and turns what the user enters back into typed
 * values. Each spec gets a component chosen by its open type: a check box for booleans, a date box
 * for dates, and otherwise a text field with a string converter. Editors are kept in a map keyed
 * by spec. getValues walks the specs in their original order, so the result list lines up with the
 * input list, and a spec without an editor keeps its initial value. Components are named from a
 * prefix and the spec's zero-based index.
 */
package com.zendeno.frontend.view2;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.InfoLabel;
import com.google.common.base.Converter;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Primitives;
import com.google.common.primitives.Shorts;
import com.jidesoft.combobox.DateComboBox;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.views.mbeans.panel.converters.ArrayConverter;
import com.zendeno.frontend.views.mbeans.panel.converters.BigDecimalConverter;
import com.zendeno.frontend.views.mbeans.panel.converters.BigIntegerConverter;
import com.zendeno.frontend.views.mbeans.panel.converters.ByteConverter;
import com.zendeno.frontend.views.mbeans.panel.converters.CharConverter;
import com.zendeno.frontend.views.mbeans.panel.converters.ObjectNameConverter;
import com.zendeno.mbeanutil.OpenTypes;
import com.zendeno.mbeanutil.ValueEditException;
import com.zendeno.mbeanutil.ValueEditSpec;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AttributeEditorPanel extends JPanel {
    /**
     * A name is this prefix, then an optional NULL_PREFIX, then the index. For example, the third
     * spec's text field is "edit_2" and its null check box is "edit_n_2".
     */
    public static final String EDIT_PREFIX = "edit_";
    public static final String NULL_PREFIX = "n_";
    private final static String WIDTH_CONSTRAINT = ", w 300";
    private List<ValueEditSpec> properties;
    /**
     * Specs whose type has no converter get no entry. Two specs that are equal share one key, and
     * the later editor replaces the earlier one.
     */
    private Map<ValueEditSpec, ValueEditor> editors = new HashMap<>();

    public AttributeEditorPanel(List<ValueEditSpec> properties) {
        this.properties = properties;
        this.setLayout(new MigLayout("insets 0", "[][grow]"));
        int nProperties = 0;
        for (ValueEditSpec property : properties) {
            this.addProperty(property, nProperties++);
        }
    }

    /**
     * Returns exactly one value per spec. The first editor that fails gets focus and its error is
     * thrown as a ValueEditException, so no partial list is ever returned.
     */
    public List<Object> getValues() throws ValueEditException {
        List<Object> values = new ArrayList<>();
        for (ValueEditSpec property : this.properties) {
            ValueEditor editor = this.editors.get(property);
            if (editor != null) {
                try {
                    values.add(editor.getValue());
                } catch (Exception e) {
                    // Focus moves to the bad input before the exception leaves, so the user can
                    // see which field failed.
                    editor.focus();
                    if (e instanceof ValueEditException) {
                        throw e;
                    }
                    // Any other exception is wrapped using only its message text.
                    throw new ValueEditException(e.getMessage());
                }
            } else {
                // No editor means no converter was found, so the original value is passed through
                // unchanged.
                values.add(property.getInitialValue());
            }
        }
        return values;
    }

    /**
     * Only booleans and dates get their own kind of component. Every other type, including types
     * with no converter, gets a text field.
     */
    private void addProperty(ValueEditSpec property, int nProperty) {
        if (property.matchesSimpleType(SimpleType.BOOLEAN)) {
            this.addBooleanEditor(property, nProperty);
        } else if (property.matchesSimpleType(SimpleType.DATE)) {
            this.addDateEditor(property, nProperty);
        } else {
            this.addTextEditor(property, nProperty);
        }
    }

    private void addBooleanEditor(ValueEditSpec property, int nProperty) {
        Boolean value = (Boolean) property.getInitialValue();
        // A null initial value shows as unchecked. Because the editor returns isSelected, a
        // boolean editor never yields null.
        JCheckBox checkBox = new JCheckBox(property.getCaption(), value != null ? value.booleanValue() : false);
        // "skip" leaves the label column empty, since the check box shows its own caption.
        this.add(checkBox, "newline, skip, growx, w 300");
        this.editors.put(property, new CheckBoxEditor(checkBox));
        this.nameComponent(checkBox, nProperty);
    }

    private void addDateEditor(ValueEditSpec property, int nProperty) {
        this.addLabel(property);
        DateComboBox dateBox = new DateComboBox();
        dateBox.setTimeDisplayed(true);
        // The value 1 is DateFormat.LONG, used for both the date style and the time style.
        dateBox.setFormat(DateFormat.getDateTimeInstance(1, 1));
        dateBox.setDate((Date) property.getInitialValue());
        this.add(dateBox, "growx, w 300");
        this.editors.put(property, new DateEditor(dateBox));
        this.nameComponent(dateBox, nProperty);
    }

    private void addTextEditor(ValueEditSpec property, int nProperty) {
        this.addLabel(property);
        // May be null for unsupported types. In that case the field shows toString of the initial
        // value and no editor is registered, so getValues returns the initial value unchanged.
        Converter<String, ?> converter = this.createConverter(property);
        // Arrays get an info label and nullable values a null check box in the same cell
        boolean needsSplit = converter instanceof ArrayConverter || property.isNonPrimitive();
        String widthConstraint = ", w 300";
        if (needsSplit) {
            // "split" keeps the array info label or the null check box in the same cell as the
            // text field.
            widthConstraint = widthConstraint + ", split";
        }
        // Formatting runs the converter in reverse, so the initial value appears in the same
        // syntax the converter later parses.
        JTextField textField = new JTextField(this.formatValue(property, converter));
        this.add(textField, "growx" + widthConstraint);
        if (converter instanceof ArrayConverter) {
            Class<?> elementType = ((ArrayConverter) converter).getElementType();
            String info = "";
            // Only arrays of String get the extra hint about quoting empty strings.
            if (elementType == String.class) {
                info = GuiUtils.lineBreak() + FrontendMessages.getMessage("quote.empty.strings");
            }
            // Primitives.unwrap turns, for example, java.lang.Integer into "int" for the message.
            this.add(new InfoLabel(FrontendMessages.getMessage("value.is.array.of.0.values", new Object[]{Primitives.unwrap(elementType).getName()}) + info + GuiUtils.paragraphBreak() + FrontendMessages.getMessage("empty.values.are.null.values"), new JComponent[]{textField}));
        }
        JCheckBox nullCheckBox = null;
        if (property.isNonPrimitive()) {
            // Starts checked when the initial value is null. Primitive types never get this box,
            // so their text editor cannot return null.
            nullCheckBox = new JCheckBox("null", property.getInitialValue() == null);
            GuiUtils.bindToToggleWithOffset(textField, nullCheckBox, true);
            this.add(nullCheckBox);
            this.nameComponent(nullCheckBox, NULL_PREFIX, nProperty);
        }
        if (converter instanceof ArrayConverter) {
            // Puts the separator hint on its own row under the field, skipping the label column.
            this.add(GuiUtils.withSmallFont(new JLabel(FrontendMessages.getMessage("use.0.to.separate.array.elements", new Object[]{";"}))), "newline, skip, spanx");
        }
        if (converter != null) {
            // The null check box is passed in only for non-primitive types. The type name is kept
            // for error messages.
            this.editors.put(property, new TextEditor(textField, converter, nullCheckBox, property.getTypeName()));
        }
        this.nameComponent(textField, nProperty);
    }

    private void nameComponent(JComponent component, int nProperty) {
        this.nameComponent(component, "", nProperty);
    }

    private void nameComponent(JComponent component, String prefix, int nProperty) {
        component.setName(EDIT_PREFIX + prefix + nProperty);
    }

    private void addLabel(ValueEditSpec property) {
        this.add(new JLabel(property.getCaption()), "newline");
    }

    /**
     * Example: Integer 42 through Ints.stringConverter().reverse() gives "42". Guava's own
     * converters map null to null, which leaves the field empty.
     */
    private String formatValue(ValueEditSpec property, Converter<String, ?> converter) {
        Object value = property.getInitialValue();
        if (converter != null) {
            return (String) ((Converter) converter.reverse()).convert(value);
        }
        return value != null ? value.toString() : null;
    }

    /**
     * Simple types are tested in a fixed order and the first match wins. Arrays get an
     * ArrayConverter only when OpenTypes accepts the array type. Every other type returns null.
     */
    private Converter<String, ?> createConverter(ValueEditSpec property) {
        if (property.matchesSimpleType(SimpleType.INTEGER)) {
            return Ints.stringConverter();
        }
        if (property.matchesSimpleType(SimpleType.LONG)) {
            return Longs.stringConverter();
        }
        if (property.matchesSimpleType(SimpleType.FLOAT)) {
            return Floats.stringConverter();
        }
        if (property.matchesSimpleType(SimpleType.DOUBLE)) {
            return Doubles.stringConverter();
        }
        if (property.matchesSimpleType(SimpleType.SHORT)) {
            return Shorts.stringConverter();
        }
        if (property.matchesSimpleType(SimpleType.BYTE)) {
            return ByteConverter.getInstance();
        }
        if (property.matchesSimpleType(SimpleType.CHARACTER)) {
            return CharConverter.getInstance();
        }
        if (property.matchesSimpleType(SimpleType.BIGINTEGER)) {
            return BigIntegerConverter.getInstance();
        }
        if (property.matchesSimpleType(SimpleType.BIGDECIMAL)) {
            return BigDecimalConverter.getInstance();
        }
        if (property.matchesSimpleType(SimpleType.OBJECTNAME)) {
            return ObjectNameConverter.getInstance();
        }
        if (property.matchesSimpleType(SimpleType.STRING)) {
            // Strings pass through unchanged, but TextEditor trims them first, so leading and
            // trailing spaces are lost.
            return Converter.identity();
        }
        OpenType<?> openType = property.getOpenType();
        if (openType instanceof ArrayType) {
            ArrayType<?> arrayType = (ArrayType<?>) openType;
            if (OpenTypes.isSupportedArrayType(arrayType)) {
                try {
                    // The element open type's name is a class name, such as java.lang.Integer.
                    // This holds for primitive arrays too, because their element open type is the
                    // wrapper SimpleType.
                    Class<?> elementType = Class.forName(arrayType.getElementOpenType().getTypeName());
                    // The second argument is true when the elements are objects rather than
                    // primitives.
                    return new ArrayConverter(elementType, !arrayType.isPrimitiveArray());
                } catch (ClassNotFoundException e) {
                    // Falls through to null, so the property gets a text field but no editor.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Common contract of the three editors: return the current typed value, and move focus to the
     * input component when a value is rejected.
     */
    private static abstract class ValueEditor {
        private ValueEditor() {
        }

        public abstract Object getValue();

        public abstract void focus();
    }

    private static class CheckBoxEditor extends ValueEditor {
        private JCheckBox checkBox;

        public CheckBoxEditor(JCheckBox checkBox) {
            super();
            this.checkBox = checkBox;
        }

        @Override
        public Object getValue() {
            // Autoboxed, so this is never null.
            return this.checkBox.isSelected();
        }

        @Override
        public void focus() {
            this.checkBox.requestFocus();
        }
    }

    private static class DateEditor extends ValueEditor {
        private DateComboBox dateBox;

        public DateEditor(DateComboBox dateBox) {
            super();
            this.dateBox = dateBox;
        }

        @Override
        public Object getValue() {
            return this.dateBox.getDate();
        }

        @Override
        public void focus() {
            this.dateBox.requestFocus();
        }
    }

    private static class TextEditor extends ValueEditor {
        private JTextField textField;
        private Converter<String, ?> converter;
        private JCheckBox checkBox;
        private String typeName;

        public TextEditor(JTextField textField, Converter<String, ?> converter, JCheckBox checkBox, String typeName) {
            super();
            this.textField = textField;
            this.converter = converter;
            this.checkBox = checkBox;
            this.typeName = typeName;
        }

        @Override
        public Object getValue() {
            // A checked null box wins over any text in the field.
            if (this.checkBox != null && this.checkBox.isSelected()) {
                return null;
            }
            // Example: "  42 " with the integer converter gives 42. An empty field fails integer
            // parsing and is reported like any other bad input.
            String text = this.textField.getText().trim();
            try {
                return ((Converter) this.converter).convert(text);
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                // Array type names are JVM signatures starting with "[", and SignatureParser turns
                // them into a readable form for the message.
                String readableTypeName = this.typeName.startsWith("[") ? SignatureParser.getVerbose(this.typeName) : this.typeName;
                sb.append("Could not convert \"").append(text).append("\" to ").append(readableTypeName);
                // The cause's message is added after a blank line only when it has text.
                if (!e.getMessage().isEmpty()) {
                    sb.append("\n\nReason: ").append(e.getMessage());
                }
                // The original exception is kept as the cause.
                throw new ValueEditException(sb.toString(), e);
            }
        }

        @Override
        public void focus() {
            this.textField.requestFocus();
        }
    }
}
