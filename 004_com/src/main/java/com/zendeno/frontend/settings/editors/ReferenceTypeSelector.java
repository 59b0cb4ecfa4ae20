/*
 * Multi-selection panel whose choices are the four reference retention types, with SOFT selected
 * at the start. The static describeSelection builds the summary text for a selection and also
 * supplies this panel's own selection text. checkSelection can refuse an empty selection when a
 * subclass disallows it.
 */
package com.zendeno.frontend.settings.editors;

import com.welneria.framework.gui.MultiSelectionPanel;
import com.welneria.framework.gui.selection.renderer.RendererComponent;
import com.welneria.framework.util.ListFormatter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Selector that allows selecting the reference types to retain.
 */
public class ReferenceTypeSelector extends MultiSelectionPanel {
    /**
     * A non-empty list is joined by ListFormatter with an AND conjunction and followed by a space
     * and the references unit text; an empty list yields the strong-references-only message
     * instead.
     */
    public static String describeSelection(List<?> selection) {
        StringBuilder b = new StringBuilder();
        if (selection.size() > 0) {
            ListFormatter.appendList(selection, ListFormatter.Conjunction.AND, b);
            b.append(" ");
            b.append(FrontendMessages.getMessage("references.unit"));
        } else {
            b.append(FrontendMessages.getMessage("strong.references.only"));
        }
        return b.toString();
    }

    public ReferenceTypeSelector() {
        this(null);
    }

    public ReferenceTypeSelector(RendererComponent rendererComponent) {
        super(rendererComponent);

        // The choices are every ReferenceRetentionType constant, in declaration order.
        setChoices(Arrays.asList(ReferenceRetentionType.values()));
        List<ReferenceRetentionType> v = new ArrayList<>();
        v.add(ReferenceRetentionType.SOFT);
        setSelection(v);
    }

    @Override
    protected String getSelectionText(List selection) {
        return describeSelection(selection);
    }

    @Override
    protected String getLabelText() {
        return FrontendMessages.getMessage("retain.objects.held.by.label");
    }

    @SuppressWarnings({"unchecked"})
    protected ReferenceRetentionType toRetentionType(Object o) {
        return (ReferenceRetentionType) o;
    }

    @Override
    protected Object toValue(Object o) {
        return toRetentionType(o);
    }

    /**
     * Returns true here, so the empty-selection alert in checkSelection is reached only through an
     * override that returns false.
     */
    protected boolean allowsEmptySelection() {
        return true;
    }

    @Override
    protected boolean checkSelection() {
        if (!allowsEmptySelection() && getSelection().isEmpty()) {
            // The alert is queued on the event thread instead of being shown inside the check, and
            // false is returned without asking the superclass.
            EventQueue.invokeLater(() -> DialogUtil.showMessage(ReferenceTypeSelector.this,
                                                                FrontendMessages.getMessage("reference.type.selection.empty.alert"), null, 2));
            return false;
        }
        return super.checkSelection();
    }
}
