/*
 * View named GcFlags that sets a localized title, attaches the flags icon, and builds a
 * GcFlagsPanel for each view context; its name constant is private, unlike the public ones in
 * GarbageCollectionView and GcSummaryView.
 */
package com.zendeno.frontend.views.probes.gc.view;

import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.views.probes.ProbeViewContext;
import com.zendeno.frontend.views.probes.ViewPanel;
import com.zendeno.frontend.views.probes.base.BaseView;
import com.zendeno.frontend.views.probes.gc.flags.GcFlagsPanel;

/**
 * 
 * View to display GC-related flags
 */
public class GcFlagsView extends BaseView {
	
	/**
	 * Loaded once per class and shared by every GcFlagsView.
	 */
	private static final ActionIcon icon = Dialogs.loadActionIcon("flags.svg");
	private static final String viewName = "GcFlags";
	
	/**
	 * Constructor
	 */
	public GcFlagsView(ProbeDescriptor context) {
		super(context, viewName);
		setTitle(ProbeMessages.getString("gc.flags.view.title"));
		icon.attachTo(this);
	}

	@Override
	public ViewPanel createPanel(ProbeViewContext viewContext) {
		return new GcFlagsPanel(viewContext);
	}
}
