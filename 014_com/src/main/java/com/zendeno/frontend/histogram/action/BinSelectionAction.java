/*
 * Toolbar action named after a GraphType that sets that type on its chart when performed; getBin
 * exposes the type so callers can match actions to types.
 */
package com.zendeno.frontend.histogram.action;

import java.awt.event.ActionEvent;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.chart.selection.BaseGraphView;
import com.zendeno.view.config.option.GraphType;

public class BinSelectionAction extends ToolbarAction {
	private BaseGraphView<?, ?> chart;
	private GraphType bin;

	public BinSelectionAction(BaseGraphView<?, ?> chart, GraphType bin) {
		this.chart = chart;
		this.bin = bin;
		// Both the menu name and the tooltip come from the type's toString.
		String name = bin.toString();
		putValue(NAME, name);
		putValue(SHORT_DESCRIPTION, name);
	}

	public GraphType getBin() {
		return bin;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		chart.setGraphType(bin);
	}
}
