/*
 * Static registry that gives each component at most one BalloonTipHandler, added as its mouse
 * listener. setText wraps the text in a TextSource, and setSource installs a handler or swaps its
 * source. A null text or source removes the handler and hides any visible tip.
 */
package com.welneria.framework.gui.balloon;

import java.util.WeakHashMap;

import javax.swing.JComponent;

public class BalloonTips
{
    // weak keys, so registered components can still be garbage collected
    private static WeakHashMap tips = new WeakHashMap();

    public static void setText(JComponent component, String text)
    {
        ComponentSource source = text == null ? null : new TextSource(text);
        setSource(component, source);
    }

    public static void setSource(JComponent component, ComponentSource source)
    {
        if (source == null)
        {
            clear(component);
        }
        else
        {
            // An existing handler is reused, so these methods never add a second mouse listener to
            // a component.
            BalloonTipHandler tip = (BalloonTipHandler) tips.get(component);
            if (tip != null)
            {
                tip.setSource(source);
            }
            else
            {
                tip = new BalloonTipHandler(source, component);
                component.addMouseListener(tip);
                tips.put(component, tip);
            }
        }
    }

    public static void refresh(JComponent component)
    {
        BalloonTipHandler tip = (BalloonTipHandler) tips.get(component);
        if (tip != null)
        {
            tip.refresh();
        }
    }

    public static void clear(JComponent component)
    {
        BalloonTipHandler tip = (BalloonTipHandler) tips.remove(component);
        if (tip != null)
        {
            component.removeMouseListener(tip);
            tip.hideTip();
        }
    }

    private BalloonTips()
    {

    }
}
