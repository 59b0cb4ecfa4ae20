package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JComponent;

/**
 * A bar containing a center component that takes up the remaining space,
 * a trailing component and an optional leading component.
 *
 */
public class ComponentBar extends ComponentPanel implements HeaderTooltip.ComponentGroup {

    private JComponent centerComponent;
    private JComponent leadingComponent;
    private JComponent trailingComponent;

    /**
     * Constructs a new instance.
     *
     * @param centerComponent JComponent The center component to display.  Cannot be null.
     * @param trailingComponent JComponent The trailing component to display.  Cannot be null.
     */
    public ComponentBar(JComponent centerComponent, JComponent trailingComponent) {
        this(centerComponent, trailingComponent, null);
    }

    /**
     * Constructs a new instance.
     *
     * @param centerComponent JComponent The center component to display.  Cannot be null.
     * @param trailingComponent JComponent The trailing component to display.  Cannot be null.
     * @param leadingComponent JComponent The leading component to display.  May be null.
     */
    public ComponentBar(JComponent centerComponent, JComponent trailingComponent, JComponent leadingComponent) {
        super();
        this.centerComponent = centerComponent;
        this.trailingComponent = trailingComponent;
        this.leadingComponent = leadingComponent;
        this.setOpaque(false);
        this.setFocusable(false);
        // A 1-pixel horizontal gap separates the regions; the center region takes all the
        // remaining width.
        this.setLayout(new BorderLayout(1, 0));
        if (this.leadingComponent != null) {
            this.add(this.leadingComponent, BorderLayout.WEST);
        }
        this.add(this.centerComponent, BorderLayout.CENTER);
        // The trailing component is fixed to the center component's preferred height, so both line
        // up in the row. This changes the trailing component's own size settings.
        Dimension d = trailingComponent.getPreferredSize();
        d.height = this.centerComponent.getPreferredSize().height;
        trailingComponent.setPreferredSize(d);
        trailingComponent.setMaximumSize(d);
        trailingComponent.setMinimumSize(d);
        this.add(trailingComponent, BorderLayout.EAST);
    }

    @Override
    public void requestFocus() {
        // Focus goes straight to the center component, because the bar itself is not focusable.
        this.centerComponent.requestFocus();
    }

    @Override
    public Collection<JComponent> getGroupedComponents() {
        if (this.leadingComponent != null) {
            // The leading component is listed last, after center and trailing, and is included
            // only when it exists.
            return Arrays.asList(this.centerComponent, this.trailingComponent, this.leadingComponent);
        } else {
            return Arrays.asList(this.centerComponent, this.trailingComponent);
        }
    }

    @Override
    protected JComponent getCenterComponent() {
        return this.centerComponent;
    }

    @Override
    public void setEnabled(boolean b) {
        // Enabling or disabling the bar also enables or disables every child component, because
        // child components do not follow their parent's enabled state on their own.
        super.setEnabled(b);
        this.centerComponent.setEnabled(b);
        this.trailingComponent.setEnabled(b);
        if (this.leadingComponent != null) {
            this.leadingComponent.setEnabled(b);
        }
    }
}
