/*
 * View named GcConfig that sets a localized title, reuses the shared configure icon from Icons,
 * and creates a GcConfigPanel for the view context it receives.
 */
package com.zendeno.frontend.views.probes.gc.view;

import com.welneria.framework.gui.Icons;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.views.probes.ProbeViewContext;
import com.zendeno.frontend.views.probes.ViewPanel;
import com.zendeno.frontend.views.probes.base.BaseView;
import com.zendeno.frontend.views.probes.gc.info.GcConfigPanel;

/**
 * 
 * View to display the GC configuration.
 */
public class GcConfigView extends BaseView {
	
	private static final String viewName = "GcConfig";
	
	/**
	 * Constructor
	 */
	public GcConfigView(ProbeDescriptor context) {
		super(context, viewName);
		setTitle(ProbeMessages.getString("gc.config.view.title"));
		Icons.configureIcon.attachTo(this);
	}

	@Override
	public ViewPanel createPanel(ProbeViewContext viewContext) {
		// Returns a fresh panel per call, bound to the given view context rather than the
		// descriptor passed at construction.
		return new GcConfigPanel(viewContext);
	}
}
