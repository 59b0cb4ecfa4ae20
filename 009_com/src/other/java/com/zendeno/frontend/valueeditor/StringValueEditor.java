/*
 * Editor for a plain string. The value is the field text exactly as typed, and validate rejects
 * only empty text.
 */
package com.zendeno.frontend.valueeditor;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.views.heapwalker.panels.references.filter.FilterTarget;

public class StringValueEditor extends ValueEditor<String> {

    public StringValueEditor() {
        super(FilterTarget.OBJECT);
    }
    
    @Override
    protected Object getDefaultValue() {
        return " ";
    }

    public String parseValue() {
        return getText();
    }

    @Override
    public void validate() throws ValueException {
        // Whitespace counts as content, so a single space passes.
        if(getText().isEmpty()) {
            throw new ValueException(HeapWalkerMessages.getString("enter.string.alert"), getEditorComponent2());
        }
    }

    @Override
    public String getValue() {
        return parseValue();
    }

}
