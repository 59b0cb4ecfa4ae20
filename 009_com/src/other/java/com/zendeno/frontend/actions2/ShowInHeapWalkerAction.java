package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.sections.HeapWalkerView;
import com.zendeno.frontend.sections.heapwalker.HeapWalker;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.liveness2.ObjectViewHost;
import com.zendeno.frontend.liveness2.ObjectViewProvider;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Opens the heap walker for the currently selected object or list of objects.
 */
public class ShowInHeapWalkerAction extends ButtonSpec {

	private static final Icon snapshotSmallIcon = Resources.getIcon("snapshot_selection_16.png");
	private static final Icon snapshotLargeIcon = Resources.getIcon("snapshot_selection_24.png");

	private ViewPanel<MainFrame> target;

	/**
	 * Creates the action.
	 *
	 * @param target View to execute this action in
	 */
	public ShowInHeapWalkerAction(ViewPanel<MainFrame> target) {
		this.target = target;
		this.setActionName(Messages2.getMessage("show.in.heap.walker.action"));
		this.putValue("ShortDescription", Messages2.getMessage("show.in.heap.walker.description"));
		this.putValue("SmallIcon", snapshotSmallIcon);
		this.putValue("largeIcon", snapshotLargeIcon);
		this.setToolbarText(Messages2.getMessage("show.in.heap.walker.toolbar"));
		this.setEnabled(false);
	}

	/**
	 * Opens the heap walker. If the current view is an ObjectViewProvider, its ObjectViewHost is retrieved and shown.
	 * If the current view is an ObjectViewHost, it is shown directly. Otherwise the heap walker is opened empty.
	 *
	 * @param e Action event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Runs before the heap walker is looked up so that the view's dock state is current.
		target.onDockChanged();

		// Assumes the frame always registers a HeapWalkerView section.
		HeapWalkerView heapWalkerView = target.getFrame().getSections().get(HeapWalkerView.class);
		HeapWalker byTypeHeapWalker = heapWalkerView.getWalker();

		if(target instanceof ObjectViewProvider) {
			ObjectViewProvider objectViewProvider = (ObjectViewProvider) target;
			ObjectViewHost objectViewHost = objectViewProvider.getObjectViewHost();
			// A provider without a host opens nothing, not even an empty heap walker.
			if(objectViewHost != null) {
				showSnapshot(byTypeHeapWalker, objectViewHost);
			}
		}
		else if(target instanceof ObjectViewHost) {
			ObjectViewHost objectViewHost = (ObjectViewHost) target;
			showSnapshot(byTypeHeapWalker, objectViewHost);
		}
		else {
			// Views that are neither a provider nor a host still open the heap walker, but empty.
			byTypeHeapWalker.openEmpty();
		}
	}

	/**
	 * Shows the objects of the view in the heap walker if the view has objects.
	 *
	 * @param byType heap walker to open
	 * @param type view whose objects are shown
	 */
	private void showSnapshot(HeapWalker byType, ObjectViewHost type) {
		// Views without objects do nothing instead of opening an empty walker.
		if(type.hasObjects()) {
			byType.openObjects(type);
		}
	}

	/**
	 * Enables the button only when the heap walker is available for the current session.
	 */
	@Override
	public void setEnabled(boolean newEnabled) {
		// This runs on every enable, including the one in the constructor, so target must already
		// be set.
		SessionController session = target.getFrame().getSessionController();
		// Disabling always passes through. When not connected, the requested value stands
		// unchanged.
		if(newEnabled && session.isConnected()) {
			if(session.isLiveSession()) {
				// In a live session, enabling is allowed only if the session reports the heap
				// walker as available.
				newEnabled = session.getSession().isHeapWalkerAvailable();
			}
		}

		super.setEnabled(newEnabled);
	}

}
