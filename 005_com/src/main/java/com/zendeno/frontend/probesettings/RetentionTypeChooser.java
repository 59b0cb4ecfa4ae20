/*
 * Selection chooser over the ReferenceRetentionType constants that starts with only SOFT selected.
 * describeReferences turns a selection into one line of text and also serves as this chooser's
 * describeSelection. convertValue casts each selected value to ReferenceRetentionType.
 * validateInput rejects an empty selection only when allowsEmptySelection returns false, which in
 * this class it never does.
 */
package com.zendeno.frontend.probesettings;

import com.welneria.framework.gui.SelectionChooser;
import com.welneria.framework.gui.tables.TransparentPanel;
import com.welneria.framework.util.ListFormatter;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RetentionTypeChooser extends SelectionChooser {

    public static String describeReferences( List<?> retentionTypes ) {
        StringBuilder builder = new StringBuilder();
        // A non-empty list is joined with an AND conjunction and followed by the references unit;
        // an empty list gives the strong-references-only text instead. A null list throws
        // NullPointerException.
        if (retentionTypes.size() > 0) {
            ListFormatter.appendList(retentionTypes, ListFormatter.Conjunction.AND, builder);
            builder.append(" ");
            builder.append(FrontendMessages.getMessage("references.unit"));
        } else {
            builder.append(FrontendMessages.getMessage("strong.references.only"));
        }
        return builder.toString();
    }

    public RetentionTypeChooser() {
        this(null);
    }

    public RetentionTypeChooser( final TransparentPanel transparentPanel ) {
        super(transparentPanel);
        setAvailableValues(Arrays.asList(ReferenceRetentionType.values()));
        List<ReferenceRetentionType> selectedValues = new ArrayList<ReferenceRetentionType>();
        selectedValues.add(ReferenceRetentionType.SOFT);
        setSelectedValues(selectedValues);
    }

    @Override
    protected String describeSelection( List selectedReferenceTypes ) {
        return describeReferences(selectedReferenceTypes);
    }

    @Override
    protected String getLabel() {
        return FrontendMessages.getMessage("retain.objects.held.by.label");
    }

    protected ReferenceRetentionType toRetentionType( Object selectedValue ) {
        return (ReferenceRetentionType)selectedValue;
    }

    protected boolean allowsEmptySelection() {
        return true;
    }

    @Override
    protected boolean validateInput() {
        if (!allowsEmptySelection() && getSelectedValues().isEmpty()) {
            // The alert is posted to the event queue rather than shown inline, and the method
            // returns false at once so the input is refused.
            EventQueue.invokeLater(() -> DialogUtil.showMessage(RetentionTypeChooser.this,
                    FrontendMessages.getMessage("reference.type.selection.empty.alert"), null, 2));
            return false;
        }
        return super.validateInput();
    }

    @Override
    protected Object convertValue( Object selectedValue ) {
        return toRetentionType(selectedValue);
    }
}
