/*
 * Builds a multi-choice selector over every ReferenceStrength value, starting with SOFT selected.
 * describeReferences turns the selection into an English phrase. An optional label component
 * serves as the parent. An empty selection is accepted unless a subclass overrides allowsEmpty to
 * return false. In that case validation fails and a warning is shown later on the event queue.
 */
package com.zendeno.frontend.actionconfig;

import com.welneria.framework.gui.MultiChoiceSelector;
import com.zendeno.frontend.IconLoader;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ReferenceTypeSelector extends MultiChoiceSelector {
    private JComponent component;

    /**
     * Items are joined with ", " and the last one with " and ", and " references" is appended. For
     * example [] gives "strong references only", [soft] gives "soft references", and [soft, weak,
     * phantom] gives "soft, weak and phantom references".
     */
    public static String describeReferences(List<?> values) {
        StringBuilder sb = new StringBuilder();
        int n = values.size();
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                // A separator goes in only once text is present, so the first item never gets one.
                if (sb.length() > 0) {
                    if (i == n - 1) {
                        sb.append(" and ");
                    } else {
                        sb.append(", ");
                    }
                }
                sb.append(values.get(i).toString());
            }
            sb.append(" references");
        } else {
            sb.append("strong references only");
        }
        return sb.toString();
    }

    /**
     * With a null label component, hasParentComponent reports false.
     */
    public ReferenceTypeSelector() { this(null); }

    public ReferenceTypeSelector(JComponent labelComponent) {
        this.component = labelComponent;
        setAllValues(Arrays.asList(ReferenceStrength.values()));
        // The default selection is SOFT alone.
        List<ReferenceStrength> selected = new ArrayList<ReferenceStrength>();
        selected.add(ReferenceStrength.SOFT);
        setSelectedValues(selected);
    }

    @Override
    protected String getSelectionText(List values) {
        return describeReferences(values);
    }

    @Override
    protected String getLabelText() {
        return "Retain objects held by";
    }

    protected ReferenceStrength asReferenceType(Object o) {
        return (ReferenceStrength) o;
    }

    @Override
    protected boolean hasParentComponent() {
        return component != null;
    }

    @Override
    protected JComponent getParentComponent() {
        return component;
    }

    protected boolean allowsEmpty() {
        return true;
    }

    @Override
    protected boolean isInputValid() {
        // The base class check runs only when this empty-selection rule passes.
        if (!allowsEmpty() && getSelectedValues().isEmpty()) {
            // The message is queued with invokeLater instead of being shown inline, and false is
            // returned at once.
            EventQueue.invokeLater(() -> IconLoader.showMessage(ReferenceTypeSelector.this, "The reference type selection cannot be empty.", null, JOptionPane.WARNING_MESSAGE));
            return false;
        }
        return super.isInputValid();
    }

    @Override
    protected Object convertValue(Object value) {
        // Selected values are cast to ReferenceStrength, so any other object throws
        // ClassCastException.
        return asReferenceType(value);
    }
}
