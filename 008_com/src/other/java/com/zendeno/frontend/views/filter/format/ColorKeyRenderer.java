/*
 * List renderer that draws each item as the colour of its ColorPalette, and marks its items as
 * selectable.
 */
package com.zendeno.frontend.views.filter.format;

import com.sylanex.ui.widgets.Renderers;
import com.zendeno.core.model.ColorPalette;

import java.awt.Color;

public class ColorKeyRenderer extends Renderers.ColorRenderer {
	@Override
	protected Color getColor(Object item) {
		return ((ColorPalette)item).getColor();
	}

	@Override
	protected boolean isSelectable() {
		return true;
	}

}
