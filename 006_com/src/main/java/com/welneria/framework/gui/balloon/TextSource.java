/*
 * Builds a new JIDE styled label from the stored text on every call, so each shown tip gets its
 * own component.
 */
package com.welneria.framework.gui.balloon;

import com.jidesoft.swing.StyledLabelBuilder;

import javax.swing.JComponent;

final class TextSource implements ComponentSource
{
    final String text;

    TextSource(String text)
    {
        this.text = text;
    }

    @Override
    public JComponent createComponent()
    {
        return StyledLabelBuilder.createStyledLabel(text);
    }
}
