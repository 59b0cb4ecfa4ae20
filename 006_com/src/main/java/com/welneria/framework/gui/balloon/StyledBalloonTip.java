/*
 * Balloon tip whose outline is a fresh BalloonArrowShape with its defaults, so the arrow points
 * down.
 */
package com.welneria.framework.gui.balloon;

import com.jidesoft.tooltip.BalloonTip;

import java.awt.Component;

public class StyledBalloonTip extends BalloonTip
{
    public StyledBalloonTip(Component content)
    {
        super(content);

        setBalloonShape(new BalloonArrowShape());

        // no drop shadow
        setShadowStyle(null);
    }
}
