package com.welneria.framework.gui.treemap;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Mouse interaction of a {@link TreeMapComponent}; the component registers its handler as mouse
 * and mouse motion listener.
 */
public interface TreeMapHandler extends MouseListener, MouseMotionListener {
}
