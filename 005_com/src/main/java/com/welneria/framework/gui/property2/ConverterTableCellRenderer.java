/*
 * Renders table cells as a single unwrapped line: wrapping is switched off, any text set is cut to
 * its first line through TextUtil.firstLine, and when a converter is set it turns the value into
 * text in place of the base renderer's conversion.
 */
package com.welneria.framework.gui.property2;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.grid.MultilineTableCellRenderer;

/**
 * Shows only the first line of the text, optionally using a converter to set the text.
 */
public class ConverterTableCellRenderer extends MultilineTableCellRenderer {

    private ObjectConverter converter;

    @Override
    protected void adjustUI() {
        super.adjustUI();
        // Wrapping is turned off after the base adjustment so it is not turned back on.
        setLineWrap(false);
    }

    @Override
    public void setText(String text) {
        if (text != null) {
            text = TextUtil.firstLine(text);
        }
        super.setText(text);
    }

    public void setConverter(ObjectConverter converter) {
        this.converter = converter;
    }

    @Override
    protected void setValue(Object value) {
        if (this.converter != null) {
            ConverterContext currentContext = getConverterContext();
            // With no converter context of its own the default context is used; the text still
            // passes through setText, so only its first line shows.
            setText(converter.toString(value, currentContext != null ? currentContext : ConverterContext.DEFAULT_CONTEXT));
        } else {
            super.setValue(value);
        }
    }
}
