/*
 * Builds one button per enum constant, adds each to a Swing ButtonGroup, and maps both ways
 * between constants and buttons so callers can select, query and lay out buttons by key. The
 * constructor creates every button through the subclass factory, gives it an action that sets its
 * text and selects only the first, and records it in buttonsByKey and keysByModel in constant
 * order. The addTo and addAllTo methods place buttons into a container with layout constraint
 * strings, wrapping a button with its label in a ComponentGroup when the constant implements
 * Labeled. Most other methods forward to the inherited buttons list or to ButtonGroup selection by
 * model.
 */
package com.welneria.framework.gui;

import com.welneria.framework.util.Labeled;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JToggleButton;

public abstract class EnumButtonGroup<E extends Enum<E>, T extends AbstractButton> extends ButtonGroup {
    /**
     * Insertion-ordered, so getButtons returns buttons in the order of the constants passed in.
     */
    private Map<E, T> buttonsByKey = new LinkedHashMap<>();
    /**
     * Keyed by ButtonModel because ButtonGroup reports its selection as a model; getSelectedKey
     * and keyOf look keys up here.
     */
    private Map<ButtonModel, E> keysByModel = new LinkedHashMap<>();
    /**
     * Defaults to the identity, returning each button unchanged.
     */
    private ComponentAdjuster adjuster = c -> c;
    /**
     * When null, addButtonTo joins its built-in constraint instead.
     */
    private String layoutPrefix;

    public interface ComponentAdjuster {
        public JComponent adjust(JComponent component);
    }

    @SuppressWarnings("unchecked")
    public EnumButtonGroup(E[] e) {
        for (E entry: e) {
            T b = createButton();
            b.setName(entry.name());
            AbstractAction action = new AbstractAction() {
                {
                    putValue(Action.NAME, getButtonName(entry));
                    // the first button starts out selected
                    putValue(Action.SELECTED_KEY, Boolean.valueOf(buttonsByKey.isEmpty()));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                }
            };
            // setAction carries the name and selected state to the button; add then lets
            // ButtonGroup keep at most one selected.
            b.setAction(action);
            add(b);
            buttonsByKey.put(entry, b);
            keysByModel.put(b.getModel(), entry);
        }
    }

    public void setAdjuster(ComponentAdjuster adjuster) {
        this.adjuster = adjuster;
    }

    public void setLayoutPrefix(String layoutPrefix) {
        this.layoutPrefix = layoutPrefix;
    }

    protected String getButtonName(E entry) {
        return entry.toString();
    }

    protected abstract Class<? extends T> getButtonClass();

    protected abstract T createButton();

    public Collection<T> getButtons() {
        return buttonsByKey.values();
    }

    public T getButton(E key) {
        return buttonsByKey.get(key);
    }

    /**
     * ButtonGroup.setSelected with false leaves the selection unchanged. A key that was never
     * added or was removed gives a null button here and fails.
     */
    public void setButtonSelected(T b, boolean selected) {
        setSelected(b.getModel(), selected);
    }

    public boolean isButtonSelected(T b) {
        return isSelected(b.getModel());
    }

    public void selectKey(E name) {
        setButtonSelected(buttonsByKey.get(name), true);
    }

    public boolean isKeySelected(E name) {
        return isButtonSelected(buttonsByKey.get(name));
    }

    /**
     * Null when nothing is selected, since getSelection is then null and no model maps to null.
     */
    public E getSelectedKey() {
        return (E) keysByModel.get(getSelection());
    }

    public void addTo(JComponent component, E name) {
        addTo(component, name, null);
    }

    @SuppressWarnings("unchecked")
    public void addTo(JComponent component, E name, String constraint) {
        addButtonTo(getButton(name), component, constraint, true);
    }

    public void addAllTo(JComponent component) {
        addAllTo(component, null, null, null);
    }

    public void addAllTo(JComponent component, String constraint) {
        addAllTo(component, constraint, constraint, constraint);
    }

    public void addAllTo(JComponent component, String first, String last) {
        addAllTo(component, first, null, last);
    }

    /**
     * Constraints go by position in the inherited buttons list: index 0 gets first, the last index
     * gets last and the rest get middle; a single button gets only first, and only index 0 is
     * passed as first to addButtonTo.
     */
    public void addAllTo(JComponent component, String first, String middle, String last) {
        for (int i = 0; i < buttons.size(); i++) {
            AbstractButton b = buttons.get(i);
            String contraint;
            if (i == 0)
                contraint = first;
            else if (i == buttons.size() - 1)
                contraint = last;
            else
                contraint = middle;
            addButtonTo(b, component, contraint, i == 0);
        }
    }

    // a constraint of the form "button|label" is split between the button and its label group
    private void addButtonTo(AbstractButton button, JComponent component, String constraint, boolean first) {
        // The constant is found through the button's model, so buttons taken from the group list
        // still get their label.
        @SuppressWarnings("unchecked")
        E entry = (E) keysByModel.get(button.getModel());
        // Whatever the adjuster returns is what gets added and wrapped with the label.
        JComponent adjustedField = adjuster.adjust(getButtonClass().cast(button));
        String label = labelOf(entry);
        if (label != null) {
            String labelConstraint;
            String fieldConstraint;
            // Without a bar, one constraint goes to the button on the first call and to the label
            // group otherwise. Example: first and "wrap" gives the button "wrap," followed by the
            // prefix and gives the group "".
            if (constraint == null) {
                labelConstraint = "";
                fieldConstraint = "";
            } else {
                String[] parts = splitLabel(constraint);
                if (parts.length == 1) {
                    if (first) {
                        labelConstraint = constraint;
                        fieldConstraint = "";
                    } else {
                        labelConstraint = "";
                        fieldConstraint = constraint;
                    }
                } else {
                    labelConstraint = parts[0];
                    fieldConstraint = parts[1];
                }
            }

            // Without a layoutPrefix the default joined here names the enum class, so it is the
            // same for every button of one enum type.
            component.add(adjustedField, joinConstraint(labelConstraint, layoutPrefix != null ? layoutPrefix : "split 2, sgx " + getKeyClass().getName()));
            ComponentGroup group = new ComponentGroup(label, adjustedField);
            component.add(SwingLafUtils.bindEnabledAndVisible(group, button), fieldConstraint);
        } else {
            // Unlabelled buttons take both halves joined by a comma. Example: "a|b" becomes "a,b".
            if (constraint != null && constraint.contains("|"))
                constraint = Arrays.stream(splitLabel(constraint)).collect(Collectors.joining(","));

            component.add(adjustedField, constraint);
        }
    }

    private String[] splitLabel(String constraint) {
        // The limit of 2 splits only at the first bar, so "a|b|c" gives "a" and "b|c".
        return constraint.split("\\|", 2);
    }

    private String labelOf(E entry) {
        return entry instanceof Labeled ? ((Labeled) entry).getLabel() : null;
    }

    /**
     * A null or empty constraint returns the prefix alone, so no leading comma is produced.
     */
    private String joinConstraint(String constraint, String layoutPrefix2) {
        if (constraint == null || constraint.isEmpty())
            return layoutPrefix2;
        return constraint + "," + layoutPrefix2;
    }

    public void addActionListenerToAll(ActionListener listener) {
        for (AbstractButton button : buttons) {
            button.addActionListener(listener);
        }
    }

    public void addItemListenerToAll(ItemListener listener) {
        for (AbstractButton button : buttons) {
            button.addItemListener(listener);
        }
    }

    public void removeActionListenerFromAll(ActionListener listener) {
        for (AbstractButton button : buttons) {
            button.removeActionListener(listener);
        }
    }

    /**
     * castButton needs a non-null source; contains adds that check before calling here.
     */
    public boolean containsButton(Object eventSource) {
        AbstractButton button = castButton(eventSource);
        return buttons.contains(button);
    }

    @SuppressWarnings("unchecked")
    public E keyOf(Object eventSource) {
        AbstractButton button = castButton(eventSource);
        if (button == null)
            return null;
        return (E) keysByModel.get(button.getModel());
    }

    @SuppressWarnings("unchecked")
    private T castButton(Object eventSource) {
        // A source of any other type yields null, which the callers treat as not in the group.
        if (getButtonClass().isAssignableFrom(eventSource.getClass()))
            return (T) getButtonClass().cast(eventSource);
        return null;
    }

    public T getSelectedButton() {
        E key = getSelectedKey();
        return key == null ? null : buttonsByKey.get(key);
    }

    /**
     * True only when the button is both selected and enabled; an unknown key fails on the null
     * button.
     */
    public boolean isKeyActive(E key) {
        T b = getButton(key);
        return b.isSelected() && b.isEnabled();
    }

    /**
     * Removes the key from both maps and the group; an unknown key is ignored. If the removed
     * button was selected, the group is left without a selection.
     */
    public void removeKey(E key) {
        T b = buttonsByKey.remove(key);
        if (b != null) {
            keysByModel.remove(b.getModel());
            remove(b);
        }
    }

    public void setButtonsVisible(boolean visible) {
        for (AbstractButton button : buttons) {
            button.setVisible(visible);
        }
    }

    public void setButtonsEnabled(boolean enabled) {
        for (AbstractButton button : buttons) {
            button.setEnabled(enabled);
        }
    }

    public void setKeyEnabled(E key, boolean enabled) {
        getButton(key).setEnabled(enabled);
    }

    /**
     * Selects through the button itself so the group deselects the others; an empty group fails
     * here.
     */
    public void selectFirst() {
        buttons.get(0).setSelected(true);
    }

    public void bindToggle(JToggleButton toggle) {
        for (AbstractButton button : buttons) {
            SwingLafUtils.bindToggleInverted(button, toggle);
        }
    }

    /**
     * Null-safe form of containsButton; the methods below it are aliases of earlier ones.
     */
    public boolean contains(Object eventSource) {
        return eventSource != null && containsButton(eventSource);
    }

    public E getSelected() {
        return getSelectedKey();
    }

    public void select(E key) {
        selectKey(key);
    }

    public void addActionListener(ActionListener listener) {
        addActionListenerToAll(listener);
    }

    public void addButtonsTo(JComponent component) {
        addAllTo(component);
    }

    public void setGroupEnabled(boolean enabled) {
        setButtonsEnabled(enabled);
    }

    /**
     * Leaves no button of the group selected.
     */
    public void resetSelection() {
        clearSelection();
    }

    /**
     * Taken from the first remaining key, so at least one key must be left; getDeclaringClass
     * gives the enum type even for constants with bodies.
     */
    public Class<E> getKeyClass() {
        return ((E) keysByModel.values().iterator().next()).getDeclaringClass();
    }
}
