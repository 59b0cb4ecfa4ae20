/*
 * Panel that reports the baseline and baseline resize behavior of the component from getComponent,
 * so layouts align the panel by that component's baseline.
 */
package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JComponent;

public abstract class BaselineComponentWrapper extends AccessiblePanel
{
    protected abstract JComponent getComponent();

    @Override
    public int getBaseline(int width, int height)
    {
        JComponent component = getComponent();
        // The given width and height are ignored; the baseline is always computed at the wrapped
        // component's preferred size.
        return component.getBaseline(component.getPreferredSize().width, component.getPreferredSize().height);
    }
    
    @Override
    public Component.BaselineResizeBehavior getBaselineResizeBehavior()
    {
        return getComponent().getBaselineResizeBehavior();
    }
}
