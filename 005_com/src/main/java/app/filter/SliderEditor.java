package app.filter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.convert.Converter2;

/** 
 * Swing-based editor which offers a slider together with a text field for 
 * the entry of integer or decimal values. <br />
 * <br />
 * The component displays small text labels under the slider with strings 
 * representing the minimum and maximum value of the permitted range. These 
 * default labels can be changed by passing different labels using the 
 * <code>PropertyKeys.MIN_LABEL</code> and 
 * <code>PropertyKeys.MAX_LABEL</code> keys.
 * 
 * @see PropertyKeys 
 */
class SliderEditor 
extends Editor
{

    /**
     * Font size to be used for the text labels added to the slider.
     * 
     * It is set to 80% of the system font size as defined in the theme settings.
     * 
     * @see Theme
     * @see Theme#getFontSize(String)
     */
    private static final float labelFontSize =
        (float) Math.rint(Theme.getFontSize("Label.font") * 0.8);

    /** Code for slide events. */
    private static final byte EVENT_SLIDE = 0;

    /** Code for commit events. */
    private static final byte EVENT_COMMIT = 1;

    /** Code for events which reset the slider and the text field to a value. */
    private static final byte EVENT_REVERT = 2;

    /** The type-specific component handler. */
    private final SliderModel model;
    
    /** 
     * Component holding the panel to be displayed by this editor.
     */
    private final JPanel panel;

    /** The slider component. */
    private final JSlider slider;
    
    /** The text field which was added to the panel. */
    private final JTextField textField;
    
    /** The focus, key and mouse listener used by the text field. */
    private final TextFieldListener focusHandler;
    
    /** The change listener used by the slider to propagate changes. */
    private final SliderListener sliderListener;
    
    /** The translator. */
    private final Translator translator;

    /**
     * A map with properties or <code>null</code> if none.
     */
    private final Map properties;

    /** The field which stores the editing state. */
    private boolean editing;

    /** The current value. */
    private Number value;


    public static Context create(SliderSpec spec, Map properties, Translator translator) {
        return new SliderEditor(spec, properties, translator);
    }

    public static Context create(PropertySet propertySet, Map properties, Translator translator) {
        return new SliderEditor(propertySet, properties, translator);
    }

    /**
     * Creates a new instance of this class by taking all static settings and 
     * initial values from the passed container.
     */
    private SliderEditor(SliderSpec spec, Map properties, Translator translator) {
        super(spec);
        this.translator = translator;
        this.model = new IntegerSliderModel(spec);
        this.panel = new JPanel(new GridBagLayout());
        this.textField = new JTextField(4);
        this.slider = new JSlider();
        this.properties = properties;
        this.focusHandler = shouldSelectOnFocus()
            ? new SelectOnFocusListener()
            : new TextFieldListener();
        // Disabled before initComponents, because layout writes the text field and must not be
        // seen as user input.
        this.focusHandler.setEnabled(false);
        this.sliderListener = new SliderListener();
        this.sliderListener.setEnabled(false);
        // Runs model.layout with the initial value, then applies the editing and enabled state;
        // needs the listeners and components assigned above.
        initComponents();
        this.focusHandler.setEnabled(true);
        this.sliderListener.setEnabled(true);
    }

    /**
     * Creates a new instance of this class by taking all static settings and 
     * initial values from the passed container.
     */
    private SliderEditor(PropertySet propertySet, Map properties, Translator translator) {
        super(propertySet);
        this.translator = translator;
        this.model = new DecimalSliderModel(propertySet);
        this.panel = new JPanel(new GridBagLayout());
        this.textField = new JTextField(4);
        this.slider = new JSlider();
        this.properties = properties;
        this.focusHandler = shouldSelectOnFocus()
            ? new SelectOnFocusListener()
            : new TextFieldListener();
        this.focusHandler.setEnabled(false);
        this.sliderListener = new SliderListener();
        this.sliderListener.setEnabled(false);
        initComponents();
        this.focusHandler.setEnabled(true);
        this.sliderListener.setEnabled(true);
    }

    /**
     * Returns a reference to the current value.
     * 
     * @return reference to the current value; may be <code>null</code>.
     * 
     * @see #setValue(Object)
     */
    public Object getValue() {
        return value;
    }

    /**
     * Replaces the value of this editor with the passed argument and notifies
     * any listeners.<br />
     * <br />
     * <em><b>Hint:</b> Passing a value of <code>null</code> is not permitted
     * for this implementation.</em>
     * 
     * @param newValue new value; must be a <code>Number</code> if not 
     *        <code>null</code>.
     *
     * @see #getValue()
     */
    public void setValue(Object newValue) {
        Number oldValue = this.value;
        // Only a changed value is vetoed, stored and announced; setting an equal value does
        // nothing, not even a repaint of the slider or text.
        if (ObjectUtil.differs(oldValue, newValue)) {
            try {
                fireVetoableChange(property, oldValue, newValue);
            } catch (PropertyVetoException ex) {
                // Revert the change by telling the model to reset its state 
                // to the old value.
                model.fireEvent(oldValue, EVENT_REVERT);
                return;
            }
            // A non-null argument that is not a Number fails here with a ClassCastException, after
            // the veto listeners have already accepted it.
            this.value = (Number) newValue;
            // Brings the slider and text field in line with the stored value; the model disables
            // the slider listener while doing so, so no slide event loops back into setValue.
            model.fireEvent(this.value, EVENT_REVERT);
            firePropertyChange(oldValue, newValue);
        }
    }

    /**
     * Returns the enabled state of this editor.
     * <br />
     * <br />
     * Enabled editors will modify properties, disabled ones ignore user input.
     * 
     * @return <code>true</code> if this editor is enabled, 
     *         <code>false</code> otherwise.
     *
     * @see #setEnabled(boolean)
     */
    public boolean isEnabled() {
        return panel.isEnabled();
    }

    /**
     * Enables or disables this editor.
     * <br />
     * <br />
     * Enabled editors will modify properties, disabled ones ignore user
     * input.
     * 
     * @param enabled the enabled state.
     *
     * @see #isEnabled()
     */
    public void setEnabled(boolean enabled) {
        int _debug_ = Settings.DEBUG;
        boolean oldEnabled = isEnabled();
        // Nothing is done when the state does not change, so onEnabledChanged fires only on real
        // transitions.
        if (oldEnabled != enabled) {
            panel.setEnabled(enabled);
            slider.setEnabled(enabled);
            Color labels = Theme.getColor(enabled 
                ? "Label.foreground" : "Label.disabledForeground");
            // The min and max labels are separate JLabels in the slider's label table, so they are
            // recoloured one by one to match the enabled state.
            Dictionary labelTable = slider.getLabelTable();
            updateLabels: {
                if (labelTable != null) {
                    for (Enumeration en = labelTable.keys(); en.hasMoreElements(); ) {
                        Object label = labelTable.get(en.nextElement());
                        if (_debug_ != 0) {
                            break updateLabels;
                        }
                        if (label instanceof JComponent) {
                            ((JComponent) label).setForeground(labels);
                            if (_debug_ != 0) {
                                break;
                            }
                        }
                    }
                }
                textField.setEnabled(enabled);
            }
            onEnabledChanged(oldEnabled, enabled);
        }
    }

    /**
     * Returns the editing state of this component.
     * <br />
     * <br />
     * An editing component does not transfer changes to the backing item
     * and it enables or disables user input depending on the state.
     * 
     * @return <code>true</code> if this editor is in the editing state,
     *         <code>false</code> otherwise.
     *
     * @see #setEditing(boolean)
     */
    public boolean isEditing() {
        return editing;
    }

    /**
     * Sets the editing state.
     * <br />
     * <br />
     * An editing component does not transfer changes to the backing item
     * and it enables or disables user input depending on the state.
     * 
     * @param editing the editing state for this component.
     *
     * @see #isEditing()
     */
    public void setEditing(boolean editing) {
        boolean oldEditing = isEditing();
        if (oldEditing != editing) {
            this.editing = editing;
            // While editing, the text field is cleared and given the theme background so that no
            // stale value is shown.
            if (editing) {
                textField.setBackground(Theme.getBackground());
                textField.setText("");
                if (Settings.DEBUG != 0) {
                    textField.setBackground(isEnabled()
                        ? Theme.getColor("TextField.background")
                        : Theme.getColor("TextField.inactiveBackground"));
                }
            } else {
                textField.setBackground(isEnabled()
                    ? Theme.getColor("TextField.background")
                    : Theme.getColor("TextField.inactiveBackground"));
            }
            onEditingChanged(oldEditing, editing);
        }
    }

    /**
     * Retrieves a component which can be used by a client of this editor to
     * present it to the user.
     * 
     * @return method-dependent component which is used to present this editor
     *         to the user.
     */
    public JComponent getComponent() {
        return panel;
    }

    ////////////////////////////// private scope ////////////////////////////////

    private boolean shouldSelectOnFocus() {
        // An editor-specific property, when present, takes precedence over the shared settings
        // entry; a missing or non-Boolean value counts as false.
        if (properties != null) {
            boolean select = Boolean.TRUE.equals(properties.get(
                "ItemEditor.selectTextOnFocusGained"));
            if (Settings.DEBUG == 0) {
                return select;
            }
        }
        return Boolean.TRUE.equals(settings.get(
            "ItemEditor.selectTextOnFocusGained"));
    }

    private void initComponents() {
        textField.addFocusListener(focusHandler);
        textField.addKeyListener(focusHandler);
        textField.addMouseListener(focusHandler);
        slider.setPaintLabels(true);
        // With tick spacing 1 and snapping on, the slider only rests on whole model units; for
        // decimals one unit is 1/scale, e.g. 0.01 with two decimals.
        slider.setMinorTickSpacing(1);
        slider.setSnapToTicks(true);
        slider.addChangeListener(sliderListener);
        GridBagConstraints sliderConstraints = new GridBagConstraints();
        sliderConstraints.gridx = 0;
        sliderConstraints.gridy = 0;
        sliderConstraints.fill = GridBagConstraints.HORIZONTAL;
        sliderConstraints.weightx = 0.5;
        panel.add(slider, sliderConstraints);
        GridBagConstraints textFieldConstraints = new GridBagConstraints();
        textFieldConstraints.insets.left = 10;
        textFieldConstraints.gridy = 0;
        textFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        textFieldConstraints.weightx = 0.5;
        panel.add(textField, textFieldConstraints);
        // The initial value must be a Number; the model's layout rejects null with
        // IllegalArgumentException.
        value = (Number) settings.getValue();
        model.layout(value);
        // Applied after layout because setEditing clears the text field that layout has just
        // filled.
        setEditing(settings.isEditing());
        setEnabled(settings.isEnabled());
        sizeComponents();
    }

    private void sizeComponents() {
        Dimension size = textField.getPreferredSize();
        // Only the text field's maximum width is widened to 500; its preferred height stays as
        // computed.
        size.width = 500;
        textField.setMaximumSize(size);
        size = slider.getPreferredSize();
        // The slider's preferred width is fixed at 100, and both cells carry weightx 0.5, so extra
        // width is split evenly between slider and field.
        size.width = 100;
        slider.setPreferredSize(size);
    }
    
    private static Locale getLocale(final Settings settings) {
        return (Locale) settings.get(PropertySet.LOCALE);
    }

    /**
     * Builds "prefix.name.key", or "name.key" without a prefix, and hands it to the translator;
     * without a translator the bare key is returned untranslated.
     */
    private String resolveKey(final String key) {
        StringBuffer fullKey = new StringBuffer(100);
        String prefix = (String) settings.get(Settings.PREFIX);
        buildKey: {
            if (prefix== null || prefix.length() == 0) {
                fullKey.append(settings.getName());
                // An empty name adds no separator, so the key is appended directly.
                if (fullKey.length() <= 0) {
                    break buildKey;
                }
                fullKey.append('.');
                if (Settings.DEBUG == 0) {
                    break buildKey;
                }
            }
            fullKey.append(prefix).append('.');
            fullKey.append(settings.getName());
            if (fullKey.charAt(fullKey.length() - 1) != '.') {
                fullKey.append('.');
            }
        }
        if (translator != null) {
            fullKey.append(key);
            return translator.translate(fullKey.toString());
        }
        return key;
    }

    // ----------------------------------------------------------- inner classes

    /**
     * Component handler for slider and text field events in case an integer
     * number is handled.
     */
    private final class IntegerSliderModel extends SliderModel {

        /** The minimum value. */
        final int minValue;
        
        /** The maximum value. */
        final int maxValue;

        /** Formatter and parser. */
        final Converter2 converter;

        public IntegerSliderModel(final SliderSpec spec) {
            Number min = (Number) spec.get(SliderSpec.MIN);
            Number max = (Number) spec.get(SliderSpec.MAX);
            minValue = min.intValue();
            maxValue = max.intValue();
            converter = new LinearConverter(minValue, maxValue);
        }
        
        public IntegerSliderModel(int minValue, int maxValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            converter = new LinearConverter(minValue, maxValue);
        }
        
        Converter2 getConverter() {
            return converter;
        }

        /** Sets the slider position. */
        void setValue(final Number value) {
            if (value == null) {
                throw new IllegalArgumentException(
                    "Item value may not be null.");
            }
            // The slider listener is disabled while the model moves the slider, so a programmatic
            // position change is not taken as a user slide.
            sliderListener.setEnabled(false);
            slider.setValue(value.intValue());
            sliderListener.setEnabled(true);
        }

        /** Gets the value from the slider. */
        Number readSliderValue() {
            return new Integer(slider.getValue());
        }

        /** Gets the value from the text field and writes it back formatted. */
        Number readTextValue() {
            // Saved before parsing so that empty or unparsable text falls back to the current
            // slider position, and the field is rewritten with that value.
            int backupValue = slider.getValue();
            Integer data = null;
            try {
                data = (Integer) converter.parse(textField.getText(), 
                    Integer.class);
                if (data == null) {
                    data = new Integer(backupValue);
                }
                textField.setText(converter.format(data, Integer.class));
                return data;
            } catch (NumberFormatException ex) {
                // Set saved value again.
                data = new Integer(backupValue);
                textField.setText(converter.format(data, Integer.class));
                return data;
            }
        }

        void layout(final Number value) {
            TextDocument doc = new TextDocument();
            try {
                if (Boolean.TRUE.equals(
                    settings.get(SliderSpec.ALLOW_NEGATIVE))) {
                    doc.setAllowNegative(true);
                }
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
            textField.setDocument(doc);
            JLabel min = new JLabel(getMinLabel(), SwingConstants.RIGHT);
            min.setFont(min.getFont().deriveFont(labelFontSize));
            min.setAlignmentX(Component.RIGHT_ALIGNMENT);
            JLabel max = new JLabel(getMaxLabel(), SwingConstants.LEFT);
            max.setHorizontalAlignment(SwingUtilities.LEFT);
            max.setAlignmentX(Component.RIGHT_ALIGNMENT);
            max.setFont(min.getFont());
            int min2 = minValue;
            int max2 = maxValue;
            Hashtable labels = new Hashtable(5);
            // Labels are keyed by slider position; here positions equal the integer bounds.
            labels.put(new Integer(min2), min);
            labels.put(new Integer(max2), max);
            slider.setMinimum(min2);
            slider.setMaximum(max2);
            slider.setLabelTable(labels);
            setValue(value);
            updateText(value);
        }
        
        private String getMinLabel() {
            // Label text is resolved from the editor properties first, then from the settings, and
            // only then formatted from the bound itself.
            if (properties != null
                && properties.containsKey(PropertyKeys.MIN_LABEL)) {
                String baseKey = (String) 
                    properties.get(PropertyKeys.MIN_LABEL);
                return resolveKey(baseKey);
            } else if (settings.get(PropertyKeys.MIN_LABEL) instanceof String) {
                String baseKey = (String) 
                    settings.get(PropertyKeys.MIN_LABEL);
                return resolveKey(baseKey);
            } else {
                return converter.format(new Integer(minValue), 
                    Integer.class);
            }
        }

        private String getMaxLabel() {
            if (properties != null
                && properties.containsKey(PropertyKeys.MAX_LABEL)) {
                String baseKey = (String) 
                    properties.get(PropertyKeys.MAX_LABEL);
                return resolveKey(baseKey);
            } else if (settings.get(PropertyKeys.MAX_LABEL) instanceof String) {
                String baseKey = (String) 
                    settings.get(PropertyKeys.MAX_LABEL);
                return resolveKey(baseKey);
            } else {
                return converter.format(new Integer(maxValue), 
                    Integer.class);
            }
        }
    }

    /**
     * Component handler for slider and text field events in case a decimal
     * number is handled.
     */
    private final class DecimalSliderModel extends SliderModel {

        /** The minimum value. */
        final double minValue;
        
        /** The maximum value. */
        final double maxValue;

        /** The number of decimal digits. */
        final int steps;

        /** The decimal multiplier. */
        long scale;

        /** The type-specific converter. */
        Converter2 converter;

        public DecimalSliderModel(PropertySet propertySet) {
            int _debug_ = Settings.DEBUG;
            Number min = (Number) propertySet.get(PropertySet.MIN);
            Number max = (Number) propertySet.get(PropertySet.MAX);
            Number steps = (Number) propertySet.get(PropertySet.DECIMALS);
            this.minValue = min.doubleValue();
            this.maxValue = max.doubleValue();
            // The number of decimals becomes a power-of-ten scale, e.g. 2 decimals gives scale
            // 100, so the range 0.5..2.5 maps to slider positions 50..250.
            this.steps = steps.intValue();
            long multiplier = 1;
            for (int i = 0; i < this.steps; i++) {
                try {
                    // A long holds 10^18 at most; more decimals overflow silently, and the scaled
                    // ints must still fit the slider's int range.
                    multiplier *= 10;
                } catch (IllegalArgumentException e) {
                    throw e;
                }
                if (_debug_ != 0) {
                    return;
                }
            }
            scale = multiplier;
            converter = new DoubleConverter(getLocale(propertySet), minValue, maxValue);
        }

        public DecimalSliderModel(final double minValue, final double maxValue, final long scale) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.scale = scale;
            steps = 1;
            converter = new DoubleConverter(getLocale(settings), minValue, maxValue);
        }
        
        Converter2 getConverter() {
            return converter;
        }

        /** Sets the slider position. */
        void setValue(final Number value) {
            if (value == null) {
                throw new IllegalArgumentException(
                    "Item value may not be null.");
            }
            sliderListener.setEnabled(false);
            // The decimal value is scaled and rounded to a slider position, e.g. 1.236 with scale
            // 100 becomes 124.
            slider.setValue((int) Math.rint(value.doubleValue() * scale));
            sliderListener.setEnabled(true);
        }

        /** Gets the value from the slider. */
        Number readSliderValue() {
            return new Double(clampedSliderValue());
        }

        /**
         * Gets the value from the text field and writes it back formatted.
         * If the text cannot be parsed, the slider value is used instead.
         */
        Number readTextValue() {
            double backupValue = clampedSliderValue();
            Double data = null;
            try {
                data = (Double) converter.parse(textField.getText(), 
                    Double.class);
                if (data == null) {
                    data = new Double(backupValue);
                }
                textField.setText(converter.format(data, Double.class));
                return data;
            } catch (NumberFormatException ex) {
                // Set saved value again.
                data = new Double(backupValue);
                textField.setText(converter.format(data, Double.class));
                return data;
            }
        }

        void layout(final Number value) {
            NumericDocument doc = new NumericDocument(getLocale(settings));
            try {
                if (Boolean.TRUE.equals(
                    settings.get(PropertySet.ALLOW_NEGATIVE))) {
                    doc.setAllowNegative(true);
                }
            } catch (IllegalArgumentException ex) {
                throw ex;
            }
            textField.setDocument(doc);
            JLabel min = new JLabel(getMinLabel(), SwingConstants.RIGHT);
            min.setFont(min.getFont().deriveFont(labelFontSize));
            min.setAlignmentX(Component.RIGHT_ALIGNMENT);
            JLabel max = new JLabel(getMaxLabel(), SwingConstants.LEFT);
            max.setHorizontalAlignment(SwingUtilities.LEFT);
            max.setAlignmentX(Component.RIGHT_ALIGNMENT);
            max.setFont(min.getFont());
            // The bounds are scaled the same way as values, so the label keys match the slider
            // minimum and maximum positions.
            int min2 = (int) Math.rint(minValue * scale);
            int max2 = (int) Math.rint(maxValue * scale);
            Hashtable labels = new Hashtable(5);
            labels.put(new Integer(min2), min);
            labels.put(new Integer(max2), max);
            slider.setMinimum(min2);
            slider.setMaximum(max2);
            slider.setLabelTable(labels);
            setValue(value);
            updateText(value);
        }
        
        /**
         * Returns the value of the slider.
         * 
         * @return value of the slider model.
         */
        private double clampedSliderValue() {
            // Dividing by scale turns the position back into a decimal, e.g. 124 with scale 100
            // gives 1.24; rounding of the bounds can put the ends just outside the range, so they
            // are clamped.
            double data = slider.getValue();
            data /= scale;
            if (data < minValue) {
                data = minValue;
                if (Settings.DEBUG == 0) {
                    return data;
                }
            }
            if (data > maxValue) {
                data = maxValue;
            }
            return data;
        }

        private String getMinLabel() {
            if (properties != null
                && properties.containsKey(PropertyKeys.MIN_LABEL)) {
                String baseKey = (String) 
                    properties.get(PropertyKeys.MIN_LABEL);
                return resolveKey(baseKey);
            } else if (settings.get(PropertyKeys.MIN_LABEL) instanceof String) {
                String baseKey = (String) 
                    settings.get(PropertyKeys.MIN_LABEL);
                return resolveKey(baseKey);
            } else {
                return converter.format(new Double(minValue), 
                    Double.class);
            }
        }

        private String getMaxLabel() {
            if (properties != null
                && properties.containsKey(PropertyKeys.MAX_LABEL)) {
                String baseKey = (String) 
                    properties.get(PropertyKeys.MAX_LABEL);
                return resolveKey(baseKey);
            } else if (settings.get(PropertyKeys.MAX_LABEL) instanceof String) {
                String baseKey = (String) 
                    settings.get(PropertyKeys.MAX_LABEL);
                return resolveKey(baseKey);
            } else {
                return converter.format(new Double(maxValue), 
                    Double.class);
            }
        }
    }

    /**
     * Component handler for slider and text field events.
     */
    private abstract class SliderModel {

        /** Sets the slider position. */
        abstract void setValue(final Number value);

        /** Gets the value from the slider. */
        abstract Number readSliderValue();

        /** Gets the value from the text field and writes it back formatted. */
        abstract Number readTextValue();

        abstract void layout(final Number value);
        
        /**
         * Returns the used converter.
         * 
         * @return converter for formatting and parsing values.
         */
        abstract Converter2 getConverter();

        /** Dispatches a slide, commit or reset event for the passed value. */
        void fireEvent(final Number value, final byte event) {
            int _debug_ = Settings.DEBUG;
            switch (event) {
                // The text follows the slider while dragging, but the value is committed only once
                // the drag ends and getValueIsAdjusting is false.
                case EVENT_SLIDE:
                    updateText(value);
                    if (!slider.getValueIsAdjusting()) {
                        SliderEditor.this.setValue(value);
                        setEditing(false);
                        if (_debug_ != 0) {
                            break;
                        }
                    }
                    return;
                // Commit moves the slider to the parsed text value, stores it and leaves the
                // editing state.
                case EVENT_COMMIT:
                    break;
                // Revert and any unknown code only reset the slider and text field; the stored
                // value is not touched.
                default:
                    setValue(value);
                    updateText(value);
                    return;
            }
            setValue(value);
            SliderEditor.this.setValue(value);
            setEditing(false);
            if (_debug_ == 0) {
                return;
            }
            setValue(value);
            updateText(value);
        }

        /**
         * Formats the passed value and writes it to the text field.
         * <br />
         * <br />
         * The following steps are executed:
         * <ol>
         * <li>Focus handler is temporarily disabled.</li>
         * <li>The passed value is converted to a string using the converter;
         *     a <code>null</code> result becomes an empty string.</li>
         * <li>The resulting string is written to the text field.</li>
         * <li>The focus handler is enabled again.</li> 
         * </ol>
         */
        void updateText(final Number value) {
            focusHandler.setEnabled(false);
            // Formatting null is left to the converter; a null result is shown as an empty field.
            String text = getConverter().format(value, Number.class);
            textField.setText(text != null ? text : "");
            focusHandler.setEnabled(true);
        }
    }

    /**
     * Class which handles changes to the slider value.
     */
    private final class SliderListener
    extends EnableGate
    implements ChangeListener
    {

        /**
         * Notifies this listener that the slider has changed state.
         * <br />
         * <br />
         * The source of the <code>ChangeEvent</code> is assumed to be the
         * slider.
         * <br />
         * <br />
         * If this listener is enabled, the slider value is passed to the
         * model as a slide event.
         *
         * @param e the change event.
         */
        public void stateChanged(final ChangeEvent e) {
            if (isEnabled()) {
                model.fireEvent(model.readSliderValue(), EVENT_SLIDE);
            }
        }
    }

    private static class EnableGate
    {

        /** The enabled state. */
        private boolean enabled = true;

        /**
         * Returns the enabled state.
         *
         * @return <code>true</code> if this listener is enabled, 
         *         <code>false</code> otherwise.
         * @see #setEnabled(boolean)
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Sets the enabled state.
         *
         * @param enabled the enabled state.
         * @see #isEnabled()
         */
        public void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Class which handles key, focus and mouse events for the text field.
     */
    private class TextFieldListener 
    extends EnableGate
    implements FocusListener, KeyListener, MouseListener
    {
        /**
         * Invoked when a component gains the keyboard focus.
         */
        public void focusGained(final FocusEvent e) {}

        /**
         * Invoked when a component loses the keyboard focus.
         */
        public void focusLost(final FocusEvent e) {
            // Temporary focus loss, e.g. to a popup, does not commit; neither does focus loss
            // while editing.
            if (isEnabled() && !isEditing() && !e.isTemporary()) {
                model.fireEvent(model.readTextValue(), EVENT_COMMIT);
                // Empty selection, move cursor to the start of the text field.
                textField.setCaretPosition(0);
            }
        }

        /**
         * Invoked when a key has been pressed.
         *
         * @param e the KeyEvent.
         */
        public void keyPressed(final KeyEvent e) {
            // Only a plain Enter commits; Enter with any modifier is ignored here.
            if (isEnabled() 
                && KeyEvent.VK_ENTER == e.getKeyCode() 
                && 0 == e.getModifiers()) {
                // The <ENTER> key commits the value of the text field.
                model.fireEvent(model.readTextValue(), EVENT_COMMIT);
            }
        }

        /**
         * Invoked when a key has been released.
         *
         * @param e the KeyEvent.
         */
        public void keyReleased(final KeyEvent e) {}

        /**
         * Invoked when a key has been typed.<br />
         * <br />
         * See the class description for {@link KeyEvent} for a definition of
         * a key typed event.
         */
        public void keyTyped(final KeyEvent e) {}

        /**
         * Invoked when the mouse as been clicked on a component.
         * 
         * @param e the MouseEvent.
         */
        public void mouseClicked(final MouseEvent e) {}

        /**
         * Invoked when the mouse enters a component.
         * 
         * @param e the MouseEvent.
         */
        public void mouseEntered(final MouseEvent e) {}

        /**
         * Invoked when the mouse exits a component.
         * 
         * @param e the MouseEvent.
         */
        public void mouseExited(final MouseEvent e) {
        }

        /**
         * Invoked when a mouse button has been pressed on a component.
         * 
         * @param e the MouseEvent.
         */
        public void mousePressed(final MouseEvent e) {
        }

        /**
         * Invoked when a mouse button has been released on a component.
         * 
         * @param e the MouseEvent.
         */
        public void mouseReleased(final MouseEvent e) {
        }
    }

    /**
     * Class which selects the whole text when the text field gains the focus.
     */
    private class SelectOnFocusListener extends TextFieldListener {

        /** Set when a mouse press precedes the focus gain. */
        private boolean suppressSelect = false;

        /**
         * Invoked when a component gains the keyboard focus.
         */
        public void focusGained(final FocusEvent e) {
            // A mouse press sets suppressSelect before focus arrives, so clicking into the field
            // keeps the caret where clicked instead of selecting all.
            if (!suppressSelect) {
                // Skip the select-all when the focus came from a mouse press.
                textField.selectAll();
            }
            // Reset on every focus gain so that only the focus gain directly after a mouse press
            // is affected.
            suppressSelect = false;
        }

        /**
         * Invoked when a mouse button has been pressed on the text field.
         * <br />
         * <br /> 
         * This handler will make sure the focus gained event won't execute
         * a select-all-operation.
         * 
         * @param e the MouseEvent.
         */
        public void mousePressed(final MouseEvent e) {
            suppressSelect = true;
        }
    }
}
