/*
 * Shows a balloon tip while the mouse is over one component and hides it on exit. The tip's
 * content is asked from the ComponentSource each time a tip is shown, and nothing appears if the
 * source returns null. The tip is placed at the component's left inset, plus half the icon width
 * for a label with an icon. refresh, or setting a new source, rebuilds the tip only while one is
 * visible.
 */
package com.welneria.framework.gui.balloon;

import com.jidesoft.tooltip.BalloonTip;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

class BalloonTipHandler extends MouseAdapter
{
    private ComponentSource source;
    private JComponent component;
    private BalloonTip tip;

    public BalloonTipHandler(ComponentSource source, JComponent component)
    {
        this.source = source;
        this.component = component;
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        showTip();
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        hideTip();
    }

    private void showTip()
    {
        // A tip already showing is kept, so repeated enter events don't stack tips.
        if (tip == null)
        {
            JComponent content = source.createComponent();
            if (content != null)
            {
                tip = new StyledBalloonTip(content);
                // Example: a left inset of 2 and a 16-pixel icon give an x offset of 10, passed to
                // show with y 0.
                int sideOffset = 0;
                Insets insets = component.getInsets();
                if (insets != null)
                {
                    sideOffset += insets.left;
                }
                if (component instanceof JLabel)
                {
                    Icon icon = ((JLabel) component).getIcon();
                    if (icon != null)
                    {
                        sideOffset += icon.getIconWidth() / 2;
                    }
                }
                tip.show(component, sideOffset, 0);
            }
        }
    }

    final void hideTip()
    {
        if (tip != null)
        {
            tip.hide();
            // Dropping the reference lets the next mouse entry build a fresh tip from the current
            // source.
            tip = null;
        }
    }

    public void setSource(ComponentSource source)
    {
        this.source = source;
        refresh();
    }

    public void refresh()
    {
        if (tip != null)
        {
            hideTip();
            showTip();
        }
    }
}
