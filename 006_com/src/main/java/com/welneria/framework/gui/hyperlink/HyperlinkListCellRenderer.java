/*
 * Renders list cells as styled labels. For each cell, a subclass fills a shared builder, and the
 * builder then configures this renderer.
 */
package com.welneria.framework.gui.hyperlink;

import com.welneria.framework.platform.SystemUtil;
import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class HyperlinkListCellRenderer extends StyledListCellRenderer
{

    private StyledLabelBuilder builder = new StyledLabelBuilder();
    private ListCellRenderer defaultRenderer = new DefaultListCellRenderer();

    protected abstract void customizeBuilder ( StyledLabelBuilder builder, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus );

    @Override
    public Component getListCellRendererComponent ( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Color settings are ignored only for selected real rows; index -1 is excluded.
        setIgnoreColorSettings(isSelected && index > -1);
        // On macOS the styled result is discarded, and a plain DefaultListCellRenderer shows the
        // label's text without styling.
        return !SystemUtil.isMacOs() ? c : defaultRenderer.getListCellRendererComponent(list, getText(), index, isSelected, cellHasFocus);
    }

    @Override protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // The old style ranges and builder content are cleared first, so nothing from the
        // previously rendered cell carries over into this one.
        clearStyleRanges();
        builder.clear();
        customizeBuilder(builder, list, value, index, isSelected, cellHasFocus);
        builder.configure(this);
    }
	
	/**
	 * Returns the specified color if the component is enabled, or null if the
	 * component is disabled.
	 */
	protected Color enabledColor(Color color) {
		return isEnabled() ? color : null;
	}
}
