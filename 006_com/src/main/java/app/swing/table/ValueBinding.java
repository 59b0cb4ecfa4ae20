package app.swing.table;

import java.beans.PropertyVetoException;

import javax.swing.JComponent;

import graph.transform.Converter;
import graph.transform.DefaultConverters;

/**
 * Keeps the value, the enabled state and the visible state of a cell spec.
 */
class ValueBinding extends BaseEditor implements TreeNode2 {

    /**
     * Null until a setter runs, unless the spec starts hidden, in which case the spec default is
     * taken.
     */
    private Object value;
    private boolean enabled;
    private boolean visible;
    private final Converter converter = DefaultConverters.getDefault();

    /**
     * The default value is only copied for a hidden spec; a visible one starts with a null value.
     */
    ValueBinding(CellSpec spec) {
        super(spec);
        if (!spec.isVisible()) {
            value = spec.getDefaultValue();
        }
        enabled = spec.isEnabled();
        visible = spec.isVisible();
    }

    /**
     * Returns the value.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Sets the value. This method fires a PropertyChangeEvent when
     * processing the update.
     *
     * <B>NOTE</B> : No event is fired if old and new value are equal.
     * @param       value new value to be set
     * @see         VetoableChangeListener
     */
    public void setValue(Object value) {
        // A string that does not fit the value type is converted first.
        if ((value instanceof String) && !isCompatibleType(value.getClass())) {
            try {
                // A string for a non-string type is parsed by the default converter; a string that
                // fails to parse is dropped without an event or error.
                value = converter.convert((String) value, spec.getValueType());
            } catch (Exception e) {
                return;
            }
        } else if ((value != null) && !isCompatibleType(value.getClass())) {
            // Any other value of the wrong type is rejected; null always passes this check.
            throw new IllegalArgumentException("argument type mismatch");
        }
        Object oldValue = this.value;
        if (Objects.differs(oldValue, value)) {
            try {
                // Listeners may veto before the field changes; a veto leaves the old value and
                // fires nothing more.
                fireVetoableChange(propertyName, oldValue, value);
            } catch (PropertyVetoException e) {
                return;
            }
            // The field changes only after the veto check, so the value change event sees the
            // stored value.
            this.value = value;
            fireValueChange(oldValue, this.value);
        }
        // Runs even when the value is equal or unchanged, so every accepted value leaves the
        // binding hidden.
        setVisible(false);
    }

    /**
     * This is just an alias for {@link #isEnabled()}
     */
    public boolean isEditable() {
        return isEnabled();
    }

    /**
     * Return <code>true</code> if the knob (component) is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enable state of the knob (component)
     * @param       value enable state
     */
    public void setEnabled(boolean value) {
        boolean oldValue = enabled;
        if (oldValue != value) {
            enabled = value;
            fireEnabledChange(oldValue, value);
        }
    }

    /**
     * Return <code>true</code> if the knob (component) is visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visibility of the editor.
     * @param       value visible state
     */
    public void setVisible(boolean value) {
        boolean oldValue = visible;
        if (oldValue != value) {
            visible = value;
            fireVisibleChange(oldValue, value);
        }
    }

    /**
     * This will always throw an exception.
     * @throws  UnsupportedOperationException This method is implemented for completeness only and should not be called
     */
    @Override
    public JComponent createComponent() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns <code>false</code>
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Returns <code>true</code>
     */
    public boolean isSelectable() {
        return true;
    }

    public String getDisplayName() {
        return spec.getName();
    }

    public Object resolveValue(String value) {
        return spec.evaluate(value);
    }

    /**
     * Checks if the given class fits the value type of the spec.
     * Primitive value types are compared by their wrapper classes.
     */
    boolean isCompatibleType(Class c) {
        // Without a value type every class is accepted.
        Class valueType = spec.getValueType();
        if (valueType != null) {
            if (valueType.isPrimitive()) {
                Class wrapper = null;
                if (boolean.class.equals(valueType)) {
                    // Wrapper classes are looked up once and cached in the static fields below.
                    wrapper = (booleanClass == null ? 
                        (booleanClass = loadClass("java.lang.Boolean")) : booleanClass);
                } else if (int.class.equals(valueType)) {
                    wrapper = (integerClass == null ? 
                        (integerClass = loadClass("java.lang.Integer")) : integerClass);
                } else if (double.class.equals(valueType)) {
                    wrapper = (doubleClass == null ? 
                        (doubleClass = loadClass("java.lang.Double")) : doubleClass);
                } else if (byte.class.equals(valueType)) {
                    wrapper = (byteClass == null ? 
                        (byteClass = loadClass("java.lang.Byte")) : byteClass);
                } else if (short.class.equals(valueType)) {
                    wrapper = (shortClass == null ? 
                        (shortClass = loadClass("java.lang.Short")) : shortClass);
                } else if (long.class.equals(valueType)) {
                    wrapper = (longClass == null ? 
                        (longClass = loadClass("java.lang.Long")) : longClass);
                } else if (float.class.equals(valueType)) {
                    wrapper = (floatClass == null ? 
                        (floatClass = loadClass("java.lang.Float")) : floatClass);
                } 
                // A primitive type not listed here, such as char, has no wrapper and falls through
                // to the plain check, which a boxed value never passes.
                if (wrapper != null) {
                    return wrapper.isAssignableFrom(c);
                }
            }
            return valueType.isAssignableFrom(c);
        }
        return true; // allow all
    }

    /**
     * A missing core class is reported as an error, not as an incompatible type.
     */
    static Class loadClass(String fqName) {
        try {
            return Class.forName(fqName);
        } catch (ClassNotFoundException e) {
            // if this class is missing, the jvm is invalid 
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class booleanClass;
    static Class integerClass;
    static Class doubleClass;
    static Class byteClass;
    static Class shortClass;
    static Class longClass;
    static Class floatClass;

    /**
     * Combo box specs get the enum binding so the value list is tracked.
     */
    static ValueBinding create(CellSpec spec) {
        return spec instanceof ComboBoxSpec 
            ? new EnumValueBinding((ComboBoxSpec) spec) 
            : new ValueBinding(spec);
    }

}
