/*
 * Heap walker view that owns one lazily built HeapWalkerPanel2 tab and listens for
 * ThreadStateEvent data from the action host. Each such event records whether the walker is
 * available and, when it reports a new heap snapshot, makes the panel load it. Session state is
 * saved only from a panel that already exists, while restoring is handed to the panel through
 * whenCreated.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.LazyComponent;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.comm.data.ThreadStateEvent;
import com.zendeno.core.comm.event.DataEvent;
import com.zendeno.core.comm.event.DataListener;
import com.zendeno.core.comm.lock.LockEventsSource;
import com.zendeno.core.model.SessionData;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ViewMode;
import com.zendeno.frontend.common.view.ViewModel;
import com.zendeno.frontend.heapsnapshot.HeapWalkerPanel2;

import javax.swing.Icon;

public class HeapWalkerView extends BaseView implements DataListener {
	public static final String TITLE = "Heap Walker";

	private static final String SETTINGS_KEY = "zendeno.heapWalker";
	private static final Icon SMALL_ICON = Dialogs.loadIcon("heapwalker_16.png");
	private static final Icon LARGE_ICON = Dialogs.loadIcon("heapwalker_32.png");

	private LazyComponent<HeapWalkerPanel2> panel;
	/**
	 * Overwritten by every ThreadStateEvent; it stays false until the first one arrives.
	 */
	private boolean walkerEnabled = false;

	public HeapWalkerView(FrontendContext c, ViewMode initialViewMode) {
		super(c, createModel(), initialViewMode);

		setTitle(TITLE);

		c.getActionHost().addDataListener(ThreadStateEvent.class, this);
	}

	@Override
	public void profilingDataAvailable(DataEvent d) {
		CommandResponse r = d.getData();

		if (r instanceof ThreadStateEvent) {
			updateFromData((ThreadStateEvent) r);
		}
	}

	@Override
	public Icon getIcon(boolean bigIcons) {
		return bigIcons ? LARGE_ICON : SMALL_ICON;
	}

	@Override
	public String getSettingsKey() {
		return SETTINGS_KEY;
	}

	public boolean isWalkerEnabled() {
		return walkerEnabled;
	}

	/**
	 * Static because it runs as an argument to the super constructor, before the instance is set
	 * up; the model is marked single-tab.
	 */
	private static ViewModel<FrontendContext> createModel() {
		HeapWalkerModel m = new HeapWalkerModel();
		m.setSingleTab(true);
		return m;
	}

	public HeapWalkerPanel2 getPanel() {
		return panel.get();
	}

	public void refresh() {
		getPanel().reload();
	}

	@Override
	public void saveState(SessionData settings) {
		// Skips saving if the panel was never created, leaving the session's heap walker settings
		// and history untouched.
		panel.ifCreated(p -> {
			settings.setHeapWalkerSettings(p.getSettings());
			settings.setHeapWalkerHistory(p.getHistory());
		});
	}

	@Override
	public void restoreState(SessionData settings, LockEventsSource lockSource) {
		panel.whenCreated(p -> p.restoreState(settings));
	}

	@Override
	protected void initComponents() {
		super.initComponents();

		panel = new LazyComponent<>(() -> {
			HeapWalkerPanel2 p = new HeapWalkerPanel2(this);
			return p;
		});
	}

	@Override
	protected void registerViews() {
		super.registerViews();

		addTab(new ViewTab(ViewType.HEAP_WALKER, panel));
	}

	private void updateFromData(ThreadStateEvent tse) {
		walkerEnabled = tse.isHeapWalkerAvailable();
		// panel.get() builds the panel if it does not exist yet, so a new snapshot creates it even
		// when the tab was never opened.
		if (tse.hasNewHeapSnapshot()) {
			panel.get().loadSnapshot();
		}
	}

	@Override
	public void refreshView() {
		getPanel().refreshView();
	}
}
