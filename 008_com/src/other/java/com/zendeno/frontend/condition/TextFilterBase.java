/*
 * Builds a text condition input from an operator chooser that includes regular expressions, a
 * string editor bound to Enter, and an ignore-case check box. Subclasses arrange these through
 * layoutRow inside their own layoutComponents. They can also change the label text, the label
 * constraints, the column constraints and how components are added. toQuery combines the operator,
 * the committed text and the ignore-case flag into a text ValueCondition.
 */
package com.zendeno.frontend.condition;

import com.zendeno.core.comm.command.StringMatchType;
import com.zendeno.core.comm.request.filter.ValueCondition;
import com.zendeno.core.model.ReferenceStep;
import com.zendeno.frontend.condition.editor.StringEditor;
import com.zendeno.frontend.condition.editor.ValueException;
import com.sylanex.ui.widgets.SelectionComboBox;

import java.util.EnumSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Base class for text based condition filters.
 */
public abstract class TextFilterBase  extends FilterPanelBase {
    private static final EnumSet<StringMatchType> operators =
            EnumSet.of(StringMatchType.CONTAINS,
                       StringMatchType.STARTS_WITH,
                       StringMatchType.ENDS_WITH,
                       StringMatchType.EQUALS,
                       StringMatchType.REGEXP
            );

    private SelectionComboBox<StringMatchType> operatorSelector;
    private StringEditor textField;
    private JCheckBox ignoreCaseBox;

    public TextFilterBase(FilterChangeListener listener) {
        // true runs buildUi from this constructor, before any subclass field initializers run, so
        // subclass hooks called while building must not depend on subclass fields.
        super(listener, true);
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        operatorSelector = new SelectionComboBox<StringMatchType>(operators);
        textField = new StringEditor();
        bindEnterKey(textField.getComboBox());

        ignoreCaseBox = new JCheckBox("Ignore case");
        ignoreCaseBox.setMnemonic('i');
    }

    /**
     * Four columns, one for each component that layoutRow adds.
     */
    protected String getColumnConstraints() {
        return "[][][grow][]";
    }

    protected void layoutRow() {
        // getLabelSuffix supplies the MigLayout constraints of the label cell; the default adds
        // none.
        addComponent(new JLabel(getValueLabel() + " "), getLabelSuffix());
        addComponent(operatorSelector, "");
        addComponent(textField.getComboBox(), "growx");
        addComponent(ignoreCaseBox, "");
    }

    protected String getValueLabel() {
        return "String value";
    }

    protected String getLabelSuffix() {
        return "";
    }

    /**
     * Single point through which layoutRow adds its components, so a subclass can place them
     * elsewhere.
     */
    protected void addComponent(JComponent c, String constraints) {
            add(c, constraints);
    }

    @Override
    public void focusInput() {
        textField.getComboBox().requestFocus();
    }

    @Override
    public void applyInput() throws ValueException {
        textField.validate();
    }

    @Override
    public ValueCondition toQuery(int refCount,
            List<ReferenceStep> references)
    {
        return ValueCondition.forText(
                refCount,
                references,
                operatorSelector.getSelectedValue(),
                textField.commitValue(),
                ignoreCaseBox.isSelected()
        );
    }
}
