package com.zendeno.frontend.heapwalker.views.chrono;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.common.base.timeline.AbstractStrip;
import com.zendeno.frontend.heap.views.ChronoView;

/**
 * A strip whose renderer menu gets the host's action source on the right.
 */
public class BookmarkStrip extends AbstractStrip {
	private ChronoView.Host host;

	public BookmarkStrip(ChronoView.Host host) {
		super(host, false);
		this.host = host;
		// configureRenderer dereferences host, so host must be set before anything can call it.
		initialize();
	}

	@Override
	protected void configureRenderer(MenuBuilder menuBuilder) {
		super.configureRenderer(menuBuilder);
		menuBuilder.add(host.getActionSource(), MenuBuilder.PRIORITY_LOW);
	}
}
