/*
 * Supplies a balloon tip's content; BalloonTipHandler calls it on each show.
 */
package com.welneria.framework.gui.balloon;

import javax.swing.JComponent;

public interface ComponentSource
{
    JComponent createComponent();
}
