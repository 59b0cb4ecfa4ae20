package com.welneria.framework.gui;

import com.jidesoft.grid.QuickFilterField;

/**
 * The application's quick filter field: a text field whose text filters a list as it is typed,
 * drawn like the other text fields.
 */
public class FilterField extends QuickFilterField {

    public FilterField() {
        TextFieldStyler.installHintLabel(this, _hintLabel);
    }
}
