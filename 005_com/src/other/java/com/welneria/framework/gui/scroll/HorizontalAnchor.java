/*
 * Each constant gives a ScrollPanel horizontal offset: zero for LEFT, half the viewport width for
 * CENTER.
 */
package com.welneria.framework.gui.scroll;

public enum HorizontalAnchor {
	LEFT {
		@Override
		public int computeOffset(ScrollPanel pane) {
			return 0;
		}
	},
	
	CENTER {
		@Override
		public int computeOffset(ScrollPanel pane) {
			return pane.getViewport().getWidth() / 2;
		}
	};
	
	public abstract int computeOffset(ScrollPanel pane);
}
