package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel that combines a primary component, that can grow and shrink, with
 * another secondary one, that generally doesn't grow.
 */
public class PairedComponentPanel extends JPanel implements ComponentUtil.CompositeComponent {

    private JComponent primary;
    private JComponent secondary;

    /**
     * Sets up the panel.
     *
     * @param primary The primary component, to grow and shrink.
     * @param secondary The secondary component.
     */
    public PairedComponentPanel(JComponent primary, JComponent secondary) {
        this.primary = primary;
        this.secondary = secondary;
        this.setOpaque(false);
        this.setFocusable(false);
        // A 1-pixel horizontal gap separates the two components.
        this.setLayout(new BorderLayout(1, 0));
        this.add(primary, BorderLayout.CENTER);
        // The secondary component is fixed at its own preferred width and the primary's preferred
        // height, so BorderLayout gives all extra space to the primary. This changes the sizes on
        // the secondary component passed in.
        Dimension d = secondary.getPreferredSize();
        d.height = primary.getPreferredSize().height;
        secondary.setPreferredSize(d);
        secondary.setMaximumSize(d);
        secondary.setMinimumSize(d);
        this.add(secondary, BorderLayout.EAST);
    }

    @Override
    public void requestFocus() {
        primary.requestFocus();
    }

    @Override
    public Collection<JComponent> getSubComponents() {
        return Arrays.asList(primary, secondary);
    }

    protected JComponent getPrimaryComponent() {
        return primary;
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        primary.setEnabled(b);
        secondary.setEnabled(b);
    }
}
