/*
 * Value binding for a combo box spec that also holds the list of allowed values and keeps it in
 * step with the spec in both directions. The reset and refreshFromSource methods take the list
 * from the spec, while refresh and a bound setValues write it back. Its visible flag is forced on
 * whenever the current value is missing from the list.
 */
package app.swing.table;

final class EnumValueBinding
    extends ValueBinding implements EnumValues {

    EnumValueBinding(ComboBoxSpec spec) {
        super(spec);
        valueList = new ValueList(spec.getValues());
        new WeakPropertyListener(this);
    }

    public void setVisible(boolean value) {
        super.setVisible(value || (valueList.indexOf(getValue()) < 0));
    }

    public void refresh() {
        // When the lists differ, the spec gets the local list with the current value and the
        // visible and enabled state, in place of the normal refresh.
        if (Objects.differs(getValues(), ((EnumValues) spec).getValues())) {
            ((ComboBoxSpec) spec).setValues(getValues(), getValue());
            spec.setVisible(isVisible());
            spec.setEnabled(isEnabled());
        } else {
            super.refresh();
        }
    }

    public void reset() {
        Object[] values = ((EnumValues) spec).getValues();
        if (Objects.differs(getValues(), values)) {
            setValues(values);
        }
        super.reset();
    }

    public void refreshFromSource() {
        Object[] values = ((ComboBoxSpec) spec).fetchValues();
        if (Objects.differs(getValues(), values)) {
            setValues(values);
        }
        super.refreshFromSource();
    }

    public Object[] getValues() {
        return valueList.getValues();
    }

    public void setValues(Object[] values) {
        Object oldValue = getValue();
        Object[] oldValues = valueList.getValues();
        if (Objects.differs(oldValues, values)) {
            valueList.setValues(values);
            firePropertyChange(ENUM_PROPERTY, oldValues, values);
            // The list is written back only when bound and different, so a list that came from the
            // spec is not pushed to it again.
            if (isBound() && Objects.differs(values, ((EnumValues) spec).getValues())) {
                ((ComboBoxSpec) spec).setValues(values, oldValue);
            }
            // Example: with old value B and new list A, C the index is -1, so the binding turns
            // visible; with list A, B it turns hidden.
            setVisible(valueList.indexOf(oldValue) < 0);
        }
    }

    /**
     * Overrides superclass to always return true
     */
    boolean isCompatibleType(Class c) {
        return true;
    }

    private ValueList valueList;

    public static final String ENUM_PROPERTY = "enum";
}
