/*
 * Metrics panel that places a bold title label above the wrapped content and, when shown, applies
 * an exportable content's item source to the data source.
 */
package com.zendeno.frontend.summaryview;

import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.ui.widgets.data.DataSource;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * Adds a JLabel on top of another view 
 * 
 */
public class TitledLabelPanel<F extends ProfilerWindow> extends MetricsPanelBase<F> {

	/**
	 * Has no initializer because initMetrics assigns it while the superclass constructor runs; an
	 * initializer would reset it to null afterwards.
	 */
	private JLabel titleLabel;

	public TitledLabelPanel(DataSource<F> header, AutoUpdatable<F> target, String name) {
		super(header, target);
		this.setTitle(name);
	}
	
	public void setTitle(String name) {
		titleLabel.setText(name);
		// The title is also set as the content component's name.
		getContent().setName(name);
	}
	
	@Override
	public void onShown() {
		super.onShown();
		
		AutoUpdatable content = getContent();
		if (content instanceof ExportableView) {
			((DataSource) getDataSource()).apply(((ExportableView)content).getItemSource());
		}
	}

	@Override
	protected void addExtras() {
		add(titleLabel, "wrap 5");
	}

	@Override
	protected void initMetrics() {
		super.initMetrics();
		titleLabel = new JLabel(" ");
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
	}
	
	
}
