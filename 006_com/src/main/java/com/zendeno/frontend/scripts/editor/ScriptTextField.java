package com.zendeno.frontend.scripts.editor;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * The one-line script view of a ScriptFieldPanel: it asks for zero width, so the field only takes
 * the space the layout grants it however long the script's first line is.
 */
class ScriptTextField extends JTextField {
    final ScriptFieldPanel owner;

    ScriptTextField(ScriptFieldPanel owner) {
        this.owner = owner;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        dim.width = 0;
        return dim;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension dim = super.getMinimumSize();
        dim.width = 0;
        return dim;
    }
}
