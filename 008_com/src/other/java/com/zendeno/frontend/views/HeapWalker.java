/*
 * Top-level view wrapping a HeapWalkerView. The availability policy is forced to report the view
 * as available. When a sample is taken, three flags (object set active, retained sizes, primitive
 * data) are copied from the content into the settings. When a sample is saved, the settings are
 * handed back to the content. Before a start, an active object set makes the content ask to
 * confirm discarding it.
 */
package com.zendeno.frontend.views;

import com.zendeno.core.statistics.AnalysisSettings;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.actions.ViewSwitchAction;
import com.zendeno.frontend.export.BaseView;
import com.zendeno.frontend.export.TableRowSource;
import com.zendeno.frontend.heap.walker.HeapWalkerView;

import java.awt.BorderLayout;

public class HeapWalker extends AbstractView {

	private static final String VIEW_ID = "zendeno.views.heapwalker";
	private HeapWalkerView content;

	/**
	 * Forces availability on, so the view's tab does not depend on recorded data.
	 */
	private static TableRowSource<MainWindow> createTabModel() {
		ViewAvailabilityPolicy model = new ViewAvailabilityPolicy();
		model.setForceAvailable(true);
		return model;
	}

	public HeapWalker(MainWindow ownerWindow, ViewSwitchAction action) {
		super(ownerWindow, action, createTabModel());
		initialize();
	}

	@Override
	public String getViewName() {
		return VIEW_ID;
	}

	public HeapWalkerView getContent() {
		return content;
	}

	public void reload() {
		content.reloadContent();
	}

	@Override
	public void onSample(AnalysisSettings settings) {
		settings.setObjectSetActive(content.isObjectSetActive());
		settings.setRetainedSizes(content.isRetainedSizes());
		settings.setPrimitiveData(content.isPrimitiveData());
	}

	@Override
	public void onSampleSaved(AnalysisSettings settings) {
		content.applySnapshotSettings(settings);
	}

	@Override
	public void onStart() {
		if (content.isObjectSetActive()) {
			content.confirmDiscard();
		}
	}

	@Override
	protected void initComponents() {
		super.initComponents();
		// The content is created after the superclass components and before buildLayout, which
		// adds it and places its built view content in the centre of the content panel.
		this.content = new HeapWalkerView(this);
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();
		addContent(content);
		BaseView.ViewContent b = content.getViewContent();
		b.build();
		getContentPanel().add(b, BorderLayout.CENTER);
	}

	@Override
	protected boolean isDockable() {
		return false;
	}
}
