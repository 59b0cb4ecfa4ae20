/*
 * View that registers itself with BaseView under the name GarbageCollection, sets a localized
 * title, attaches a shared icon, and builds a GcOverviewPanel for each view context it is asked
 * for.
 */
package com.zendeno.frontend.views.probes.gc.view;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.views.probes.ProbeViewContext;
import com.zendeno.frontend.views.probes.ViewPanel;
import com.zendeno.frontend.views.probes.base.BaseView;
import com.zendeno.frontend.views.probes.gc.overview.GcOverviewPanel;

/**
 * 
 * Garbage Collection View
 */
public class GarbageCollectionView extends BaseView {
	/**
	 * Static, so the icon is loaded once and attached to every instance.
	 */
	private static final ActionIcon icon = Dialogs.loadActionIcon("garbage_collection.svg");
	public static final String viewName = "GarbageCollection";
	
	/**
	 * Constructor
	 */
	public GarbageCollectionView(ProbeDescriptor context) {
		super(context, viewName);
		setTitle(ProbeMessages.getString("garbage.collections.view.title"));
		icon.attachTo(this);
	}

	@Override
	public ViewPanel createPanel(ProbeViewContext viewContext) {
		// Creates a new panel on every call; nothing is cached here.
		return new GcOverviewPanel(viewContext);
	}

}
