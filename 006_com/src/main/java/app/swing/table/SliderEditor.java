/*
 * Edits a Number through a JSlider and a JTextField placed side by side in one panel, built over
 * either an EditorModel or EditorKeys. A ValueBinding2 chosen by the constructor moves values
 * between the slider, the text field and this editor. Value changes pass through a vetoable change
 * before they are stored and announced. Static accessors hand the private widgets, handlers and
 * lookups to the binding and listener classes in this package.
 */
package app.swing.table;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyVetoException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

class SliderEditor extends BaseEditor {


    /**
     * Eight tenths of the label font size, rounded to a whole number.
     */
    private static final float fontSize = (float)Math.rint(ColorUtil.fontSize("Label.font") * 0.8);
    /**
     * Event kinds passed to ValueBinding2.updateFromEvent, matching its cases 0 and 1 and its
     * default branch.
     */
    private static final byte eventDrag = 0;
    private static final byte eventCommit = 1;
    private static final byte eventSet = 2;

    private final ValueBinding2 binding;

    private final EditorEnvironment resources;
    private final JSlider slider;
    private final JPanel panel;
    private final JTextField textField;

    private final Map properties;
    private final FocusHandler focusHandler;
    private final SliderChangeListener sliderListener;

    private boolean editing;
    private Number value;

    static Class numberType;
    static Class objectType;
    static Class stringType;


    public static DialogContent createFromModel(
    EditorModel model, Map properties, EditorEnvironment lookup) {
        return new SliderEditor(model, properties, lookup);
    }


    public static DialogContent createFromKeys(
    EditorKeys keys, Map properties, EditorEnvironment lookup) {
        return new SliderEditor(keys, properties, lookup);
    }


    private SliderEditor(EditorModel model, Map properties, EditorEnvironment lookup) {
        super(model);
        resources = lookup;
        binding = new ModelValueBinding(this, model);
        panel = new JPanel(new GridBagLayout());
        textField = new JTextField(4);
        slider = new JSlider();

        this.properties = properties;
        // properties is assigned before this check because isSelectTextOnFocus reads it first.
        focusHandler = (!isSelectTextOnFocus()) ?
            new FocusHandler(this) : new SelectAllFocusHandler(this);
        // Both listeners are muted while buildUi sets the initial slider value, editing state and
        // enabled state, so that setup does not feed back through them. They are turned on
        // afterwards.
        focusHandler.setListening(false);
        sliderListener = new SliderChangeListener(this);
        sliderListener.setListening(false);

        buildUi();

        focusHandler.setListening(true);
        sliderListener.setListening(true);
    }


    private SliderEditor(EditorKeys keys, Map properties, EditorEnvironment lookup) {
        super(keys);
        resources = lookup;
        binding = new KeysValueBinding(this, keys);
        panel = new JPanel(new GridBagLayout());
        textField = new JTextField(4);
        slider = new JSlider();

        this.properties = properties;
        focusHandler = (!isSelectTextOnFocus()) ?
            new FocusHandler(this) : new SelectAllFocusHandler(this);
        focusHandler.setListening(false);
        sliderListener = new SliderChangeListener(this);
        sliderListener.setListening(false);

        buildUi();

        focusHandler.setListening(true);
        sliderListener.setListening(true);
    }


    public Object getValue() {
        return value;
    }


    public void setValue(Object candidate) {
        Number previous = value;
        // Nothing happens when the candidate does not differ from the current value.
        if (Objects.differs(previous, candidate)) {
            try {
                fireVetoableChange(valueProperty, previous, candidate);
            }
            catch (PropertyVetoException e) {
                // On a veto the widgets are pushed back to the previous value, and value itself
                // stays unchanged.
                binding.updateFromEvent(previous, eventSet);
                return;
            }
            value = (Number)candidate;
            // The set kind selects the binding's default branch, which, unlike the drag and commit
            // kinds, does not call setValue or setEditing.
            binding.updateFromEvent(value, eventSet);
            fireValueChanged(previous, candidate);
        }
    }


    public boolean isEditorEnabled() {
        return panel.isEnabled();
    }


    public void setEditorEnabled(boolean candidate) {
        boolean previous = isEditorEnabled();
        if (previous != candidate) {
            panel.setEnabled(candidate);
            slider.setEnabled(candidate);
            Color clr = ColorUtil.colorOf((candidate) ?
                "Label.foreground" : "Label.disabledForeground");
            // Slider labels are separate components held in the label table, so each one is
            // recolored to match the enabled state.
            Dictionary dict = slider.getLabelTable();
            if (dict != null) {
                for (Enumeration en = dict.keys();en.hasMoreElements();) {
                    Object o = dict.get(en.nextElement());
                    if (o instanceof JComponent) {
                        ((JComponent)o).setForeground(clr);
                    }
                }
            }
            textField.setEnabled(candidate);
            fireEnabledChanged(previous, candidate);
        }
    }


    public boolean isEditing() {
        return editing;
    }


    public void setEditing(boolean candidate) {
        boolean previous = isEditing();
        if (previous != candidate) {
            editing = candidate;
            if (editing) {
                // Starting an edit clears the text field and gives it the editing background;
                // ending one restores the normal or inactive background according to the enabled
                // state.
                textField.setBackground(ColorUtil.editingBackground());
                textField.setText("");
            }
            else {
                textField.setBackground((isEditorEnabled()) ?
                    ColorUtil.colorOf("TextField.background") :
                    ColorUtil.colorOf("TextField.inactiveBackground"));
            }
            fireEditingChanged(previous, candidate);
        }
    }


    public JComponent getComponent() {
        return panel;
    }


    private boolean isSelectTextOnFocus() {
        // A non-null properties map decides alone; otherwise the model property is read. Anything
        // but Boolean.TRUE counts as off.
        if (properties != null)
            return Boolean.TRUE.equals(
                properties.get("ItemEditor.selectTextOnFocusGained"));
        return Boolean.TRUE.equals(
            model.getProperty("ItemEditor.selectTextOnFocusGained"));
    }


    private void buildUi() {
        // One handler object serves as the focus, key and mouse listener of the text field.
        textField.addFocusListener(focusHandler);
        textField.addKeyListener(focusHandler);
        textField.addMouseListener(focusHandler);
        slider.setPaintLabels(true);
        // Minor ticks of 1 with snapping keep the slider on whole-number steps.
        slider.setMinorTickSpacing(1);
        slider.setSnapToTicks(true);
        slider.addChangeListener(sliderListener);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = c.HORIZONTAL;
        c.weightx = 0.5;
        panel.add(slider, c);
        // These constraints leave gridx at its default, which places the text field after the
        // slider in the same row. Both cells get equal weight.
        c = new GridBagConstraints();
        c.insets.left = 10;
        c.gridy = 0;
        c.fill = c.HORIZONTAL;
        c.weightx = 0.5;
        panel.add(textField, c);
        // The model's value seeds value and the slider before the editing and enabled states are
        // copied from the model.
        value = (Number)model.getValue();
        binding.setSliderValue(value);
        setEditing(model.isEditing());
        setEditorEnabled(model.isEnabled());
        sizeComponents();
    }


    private void sizeComponents() {
        Dimension dim = textField.getPreferredSize();
        // Only widths change: the text field may grow to 500 pixels and the slider prefers 100,
        // each keeping its preferred height.
        dim.width = 500;
        textField.setMaximumSize(dim);
        dim = slider.getPreferredSize();
        dim.width = 100;
        slider.setPreferredSize(dim);
    }


    private static Locale fetchLocale(CellSpec pojo) {
        Locale result = null;
        result = (Locale)pojo.get(EditorKeys.LOCALE);
        return result;
    }


// If the resources are available, look up the prefixed key
// with them; otherwise return the original key.
    private String buildBundleKey(String key) {
        // Example: prefix "app", name "speed" and key "label" give "app.speed.label". With no
        // prefix the result is "speed.label", and with neither prefix nor name only "label" is
        // looked up.
        StringBuffer buf = new StringBuffer(100);
        String prefix = (String)model.getProperty(CellSpec.PREFIX);
        if ((prefix == null) || (prefix.length() == 0)) {
            buf.append(model.getName());
            if (buf.length() > 0) {
                buf.append('.');
            }
        }
        else {
            buf.append(prefix).append('.');
            buf.append(model.getName());
            // The dot check avoids a double dot when the name is empty and the buffer already ends
            // with the prefix's dot.
            if (buf.charAt(buf.length() - 1) != '.') {
                buf.append('.');
            }
        }
        if (resources != null) {
            buf.append(key);
            return resources.localize(buf.toString());
        }
        return key;
    }

    static JSlider getSlider(SliderEditor editor) {
        return editor.slider;
    }

    static FocusHandler getFocusHandler(SliderEditor editor) {
        return editor.focusHandler;
    }

    /**
     * A missing class becomes a NoClassDefFoundError carrying the original message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static JTextField getTextField(SliderEditor editor) {
        return editor.textField;
    }

    static SliderChangeListener getSliderListener(SliderEditor editor) {
        return editor.sliderListener;
    }

    static float getFontSize() {
        return fontSize;
    }

    static Map getProperties(SliderEditor editor) {
        return editor.properties;
    }

    static String localizeKey(SliderEditor editor, String key) {
        return editor.buildBundleKey(key);
    }

    static Locale getLocale(CellSpec spec) {
        return fetchLocale(spec);
    }

    static ValueBinding2 getBinding(SliderEditor editor) {
        return editor.binding;
    }
}
