/*
 * Free-text editor for OBJECT filters. Any non-empty text is valid and is returned unchanged,
 * including text that is only whitespace.
 */
package com.zendeno.frontend.filter.range.value;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.filter.range.FilterType;

public class StringValueEditor extends ValueEditor {
    public StringValueEditor() {
        super(FilterType.OBJECT);
    }

    @Override
    protected Object getDefaultValue() {
        // A single space is the prototype value handed to the combo box.
        return " ";
    }

    public String getString() {
        return getText();
    }
    
    @Override
    public void validate() throws ValidationException {
        if (getText().length() == 0)
            throw new ValidationException(FrontendMessages.getMessage("enter.string.alert"), getComponent());
    }

    @Override
    public Object parseValue() {
        return getString();
    }
}
