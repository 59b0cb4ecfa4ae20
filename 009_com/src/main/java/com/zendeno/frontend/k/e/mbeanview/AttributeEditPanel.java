/*
 * Builds one input row per operation parameter and reads the edited values back as typed objects.
 * Boolean parameters get a check box and date parameters get a date combo box. All other
 * parameters get a text field, paired with a Guava Converter chosen from the parameter's open
 * type. Each widget is wrapped in a ValueEditor and stored in a map keyed by its parameter.
 * getValues walks the parameter list in order and collects each editor's value. It stops at the
 * first failure, focusing that editor and throwing a ConversionException.
 */
package com.zendeno.frontend.k.e.mbeanview;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.InfoHint;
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
import com.zendeno.frontend.views.mbean.mbeanview.converters.ArrayConverter;
import com.zendeno.frontend.views.mbean.mbeanview.converters.BigDecimalConverter;
import com.zendeno.frontend.views.mbean.mbeanview.converters.BigIntegerConverter;
import com.zendeno.frontend.views.mbean.mbeanview.converters.ByteConverter;
import com.zendeno.frontend.views.mbean.mbeanview.converters.CharacterConverter;
import com.zendeno.frontend.views.mbean.mbeanview.converters.ObjectNameConverter;
import com.zendeno.mbean.ConversionException;
import com.zendeno.mbean.model.OpenTypes;
import com.zendeno.mbean.model.ParameterSignature;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.ArrayType;
import javax.management.openmbean.SimpleType;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class AttributeEditPanel extends JPanel {

    /**
     * Components are named with this prefix plus the parameter index. For example, parameter 2's
     * field becomes "edit_2".
     */
    public static final String EDIT_PREFIX = "edit_";
    /**
     * Inserted after EDIT_PREFIX for null check boxes. For example, parameter 2's null box becomes
     * "edit_n_2".
     */
    public static final String NULL_PREFIX = "n_";

    /**
     * MigLayout constraint appended to every input component so all fields share a 300 pixel
     * width.
     */
    private static final String FIELD_WIDTH = ", w 300";

    private List<ParameterSignature> parameters;
    /**
     * Holds an entry only for parameters that got a usable editor. getValues falls back to the
     * parameter's own value for the others.
     */
    private Map<ParameterSignature, ValueEditor> editors = new HashMap<>();

    public AttributeEditPanel(List<ParameterSignature> parameters) {
        this.parameters = parameters;
        // Two columns: names go in the first column, and the input widgets go in the second, which
        // takes the extra width.
        setLayout(new MigLayout("insets 0", "[][grow]"));

        // The running index is the parameter's position in the list. It is used only to build
        // component names.
        int i = 0;
        for (ParameterSignature parameter : parameters) {
            addEditor(parameter, i++);
        }
    }

    /**
     * Returns one value per parameter, in parameter order. Editor values come first-come,
     * first-converted. If one fails, later parameters are never read.
     */
    public List<Object> getValues() throws ConversionException {
        List<Object> values = new ArrayList<>();
        for (ParameterSignature parameter : parameters) {
            ValueEditor valueEditor = editors.get(parameter);
            if (valueEditor != null) {
                try {
                    values.add(valueEditor.getValue());
                }
                catch (Exception e) {
                    // Moves keyboard focus to the failing input before throwing, so the user lands
                    // on the bad field.
                    valueEditor.focus();

                    // A ConversionException passes through unchanged, keeping its own message and
                    // cause.
                    if (e instanceof ConversionException) {
                        throw e;
                    }

                    // Any other exception is rewrapped using only its message.
                    throw new ConversionException(e.getMessage());
                }
            }
            else {
                // parameters without an editor keep their original value
                values.add(parameter.getValue());
            }
        }

        return values;
    }

    private void addEditor(ParameterSignature parameter, int index) {
        // Boolean parameters get a check box, dates get a date combo box, and every other type
        // goes to the text path.
        if (parameter.isType(SimpleType.BOOLEAN)) {
            addBooleanEditor(parameter, index);
        }
        else if (parameter.isType(SimpleType.DATE)) {
            addDateEditor(parameter, index);
        }
        else {
            addTextEditor(parameter, index);
        }
    }

    private void addBooleanEditor(ParameterSignature parameter, int index) {
        Boolean value = (Boolean)parameter.getValue();
        // A null Boolean is shown unchecked, so CheckBoxEditor later returns false rather than
        // null.
        JCheckBox checkBox = new JCheckBox(parameter.getName(), value != null ? value : false);
        // The parameter name is the check box's own text. "newline, skip" starts a new row and
        // leaves the label column empty so the box lines up with the other fields.
        add(checkBox, "newline, skip, growx" + FIELD_WIDTH);
        editors.put(parameter, new CheckBoxEditor(checkBox));

        nameComponent(checkBox, index);
    }

    private void addDateEditor(ParameterSignature parameter, int index) {
        addLabel(parameter);

        DateComboBox comboBox = new DateComboBox();
        comboBox.setTimeDisplayed(true);
        // Shows both date and time in the locale's LONG style.
        comboBox.setFormat(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG));
        comboBox.setDate((Date)parameter.getValue());
        add(comboBox, "growx" + FIELD_WIDTH);
        editors.put(parameter, new DateEditor(comboBox));

        nameComponent(comboBox, index);
    }

    /**
     * The converter is looked up first because it decides both the initial text and whether array
     * hints are added.
     */
    private void addTextEditor(ParameterSignature parameter, int index) {
        addLabel(parameter);

        Converter<String, ?> converter = createConverter(parameter);

        // "split" lets the hint icon and the null check box share the text field's cell instead of
        // wrapping to a new row.
        boolean split = converter instanceof ArrayConverter || parameter.isNullable();
        // The current value is rendered through the converter's reverse direction. For example, an
        // Integer 42 becomes "42".
        JTextField textField = new JTextField(formatValue(parameter, converter));
        add(textField, "growx" + FIELD_WIDTH + (split ? ", split" : ""));

        if (converter instanceof ArrayConverter) {
            ArrayConverter arrayConverter = (ArrayConverter)converter;
            Class componentType = arrayConverter.getComponentType();

            StringBuilder hintBuilder = new StringBuilder();
            // Primitives.unwrap turns a wrapper such as Integer into int for the hint text.
            // Non-wrapper types such as String are left as they are.
            hintBuilder.append(FrontendMessages.getMessage("value.is.array.of.0.values", Primitives.unwrap(componentType).getName()));

            // Only String arrays get the extra note about quoting empty strings.
            if (componentType == String.class) {
                hintBuilder.append(EdtRunner.htmlBreak() + FrontendMessages.getMessage("quote.empty.strings"));
            }

            hintBuilder.append(EdtRunner.paragraphBreak());

            hintBuilder.append(FrontendMessages.getMessage("empty.values.are.null.values"));

            InfoHint arrayHint = new InfoHint(hintBuilder.toString(), textField);
            add(arrayHint);
        }

        JCheckBox nullCheckBox = null;
        if (parameter.isNullable()) {
            // Starts checked when the current value is null. TextEditor then returns null
            // regardless of the field's text.
            nullCheckBox = new JCheckBox("null", parameter.getValue() == null);

            EdtRunner.bindToCheckBox(textField, nullCheckBox, true);

            add(nullCheckBox);
            nameComponent(nullCheckBox, NULL_PREFIX, index);
        }

        if (converter instanceof ArrayConverter) {
            // The separator hint goes on its own row below the field, skipping the label column
            // and spanning the rest.
            JLabel label = new JLabel(FrontendMessages.getMessage("use.0.to.separate.array.elements", ";"));
            add(EdtRunner.styleAsHint(label), "newline, skip, spanx");
        }

        // When createConverter returned null, the text field is shown but no editor is registered.
        // getValues then returns that parameter's original value.
        if (converter != null) {
            editors.put(parameter, new TextEditor(textField, converter, nullCheckBox, parameter.getSignature()));
        }

        nameComponent(textField, index);
    }

    private void nameComponent(JComponent c, int index) {
        nameComponent(c, "", index);
    }

    /**
     * Builds names such as "edit_0", or "edit_n_0" when the prefix is NULL_PREFIX, so both
     * components for one parameter can be found by index.
     */
    private void nameComponent(JComponent c, String prefix, int index) {
        c.setName(EDIT_PREFIX + prefix + index);
    }

    private void addLabel(ParameterSignature parameter) {
        JLabel nameLabel = new JLabel(parameter.getName());
        add(nameLabel, "newline");
    }

    private String formatValue(ParameterSignature parameter, Converter<String, ?> converter) {
        Object value = parameter.getValue();

        if (converter != null) {
            // The cast to the raw Converter lets an arbitrary Object be passed to the reverse
            // direction. A wildcard-typed converter would not accept it.
            return (String)((Converter)converter).reverse().convert(value);
        }

        // Only reached when no converter exists. The value is shown via toString, and a null value
        // gives a null text.
        return value != null ? value.toString() : null;
    }

    /**
     * The first matching open type wins. Each numeric, character, big-number and ObjectName type
     * maps to its own string converter, and STRING maps to identity. Supported arrays get an
     * ArrayConverter. Anything else returns null.
     */
    private Converter<String, ?> createConverter(ParameterSignature parameter) {
        if (parameter.isType(SimpleType.INTEGER)) {
            return Ints.stringConverter();
        }

        if (parameter.isType(SimpleType.LONG)) {
            return Longs.stringConverter();
        }

        if (parameter.isType(SimpleType.FLOAT)) {
            return Floats.stringConverter();
        }

        if (parameter.isType(SimpleType.DOUBLE)) {
            return Doubles.stringConverter();
        }

        if (parameter.isType(SimpleType.SHORT)) {
            return Shorts.stringConverter();
        }

        if (parameter.isType(SimpleType.BYTE)) {
            return ByteConverter.instance();
        }

        if (parameter.isType(SimpleType.CHARACTER)) {
            return CharacterConverter.instance();
        }

        if (parameter.isType(SimpleType.BIGINTEGER)) {
            return BigIntegerConverter.instance();
        }

        if (parameter.isType(SimpleType.BIGDECIMAL)) {
            return BigDecimalConverter.instance();
        }

        if (parameter.isType(SimpleType.OBJECTNAME)) {
            return ObjectNameConverter.instance();
        }

        if (parameter.isType(SimpleType.STRING)) {
            return Converter.identity();
        }

        // Arrays are checked last, and only array types that OpenTypes reports as supported get a
        // converter.
        if (parameter.getOpenType() instanceof ArrayType) {
            ArrayType<?> arrayType = (ArrayType<?>)parameter.getOpenType();
            if (OpenTypes.isSupported(arrayType)) {
                try {
                    // The element type is loaded from the element open type's class name. The
                    // second argument is true for arrays of wrapper elements and false for
                    // primitive arrays.
                    Class<?> componentType = Class.forName(arrayType.getElementOpenType().getTypeName());
                    return new ArrayConverter(componentType, !arrayType.isPrimitiveArray());
                }
                catch (ClassNotFoundException e) {
                    // If the class cannot be found, the stack trace is printed and the code falls
                    // through to null, so the parameter gets no editor.
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Reads one parameter's current input and can return focus to it. getValues uses focus to
     * point at a value that failed.
     */
    private static abstract class ValueEditor {

        public abstract Object getValue();

        public abstract void focus();
    }

    private static class CheckBoxEditor extends ValueEditor {

        private JCheckBox checkBox;

        public CheckBoxEditor(JCheckBox checkBox) {
            this.checkBox = checkBox;
        }

        @Override
        public Object getValue() {
            // Autoboxed from isSelected, so this value is never null.
            return checkBox.isSelected();
        }

        @Override
        public void focus() {
            checkBox.requestFocus();
        }
    }

    private static class DateEditor extends ValueEditor {

        private DateComboBox dateBox;

        public DateEditor(DateComboBox dateBox) {
            this.dateBox = dateBox;
        }

        @Override
        public Object getValue() {
            // Returns whatever Date the combo box currently holds, without further conversion.
            return dateBox.getDate();
        }

        @Override
        public void focus() {
            dateBox.requestFocus();
        }
    }

    /**
     * Converts a text field through its Converter. An optional null check box overrides the text,
     * and the signature is used only in error messages.
     */
    private static class TextEditor extends ValueEditor {

        private JTextField field;
        private Converter<String, ?> converter;
        private JCheckBox nullBox;
        private String signature;

        public TextEditor(JTextField field, Converter<String, ?> converter, JCheckBox nullBox, String signature) {
            this.field = field;
            this.converter = converter;
            this.nullBox = nullBox;
            this.signature = signature;
        }

        @Override
        public Object getValue() {
            // The null check box takes priority: when it is ticked, the text is not parsed at all.
            if (nullBox != null && nullBox.isSelected()) {
                return null;
            }

            // Surrounding whitespace is dropped before conversion. For example, "  42 " reaches
            // the Ints converter as "42".
            String value = field.getText().trim();

            try {
                Object obj = converter.convert(value);
                return obj;
            }
            catch (Exception e) {
                StringBuilder message = new StringBuilder();
                // Signatures starting with "[" are array descriptors, so they are turned into a
                // readable form for the message.
                String valueSignature = signature.startsWith("[") ? SignatureParser.getVerbose(signature) : signature;
                message.append("Could not convert \"" + value + "\" to " + valueSignature);
                // A "Reason" section is added only when the underlying exception has a non-empty
                // message.
                if (!e.getMessage().isEmpty()) {
                    message.append("\n\nReason: " + e.getMessage());
                }

                // The original exception is kept as the cause.
                throw new ConversionException(message.toString(), e);
            }
        }

        @Override
        public void focus() {
            field.requestFocus();
        }
    }
}
