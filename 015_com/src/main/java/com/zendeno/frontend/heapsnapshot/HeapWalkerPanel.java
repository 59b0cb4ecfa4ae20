package com.zendeno.frontend.heapsnapshot;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.common.gui.panels.FramePanel;

/**
 * Base class for panels that belong to a heap walker frame.
 */
public class HeapWalkerPanel extends FramePanel<FrontendContext> {

	public HeapWalkerPanel(HeapWalkerFrame frame) {
		super(frame);
	}

	/**
	 * The cast holds because the constructor only accepts a HeapWalkerFrame as parent.
	 */
	public HeapWalkerFrame getView() {
		return (HeapWalkerFrame) getParentFrame();
	}

}
