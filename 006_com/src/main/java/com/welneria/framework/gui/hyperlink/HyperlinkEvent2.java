/*
 * Carries a hyperlink click: the component as event source, a handler-specific value describing
 * where the click landed, and the clicked Hyperlink.
 */
package com.welneria.framework.gui.hyperlink;

import java.util.EventObject;

import javax.swing.JComponent;

public class HyperlinkEvent2 extends EventObject {

    private Object value;
    private Hyperlink hyperlink;

    public HyperlinkEvent2 ( final JComponent component,
                            final Object value,
                            final Hyperlink hyperlink) {
        super(component);
        this.value = value;
        this.hyperlink = hyperlink;
    }

    public JComponent getComponent () {
        return (JComponent)super.getSource();
    }

    public Hyperlink getHyperlink () {
        return hyperlink;
    }

    public Object getValue () {
        return value;
    }

    @Override public String toString () {
        return "StyledLabelHyperlinkEvent{" +
               "hyperlink=" + hyperlink +
               '}';
    }

    /**
     * Returns the same object as the inherited source; it only routes through the JComponent-typed
     * getter.
     */
    @Override public Object getSource () {
        return getComponent();
    }
}
