/*
 * Shared base for hot-spot views in this package. On construction it registers itself as a session
 * listener. It supplies a hot-spot filter panel as its bottom panel and takes its time settings
 * from the event bus. It reuses those time settings as its scaled settings and always reports
 * invocation mode.
 */
package com.zendeno.frontend.callsites;

import com.welneria.framework.gui.nodes.Node2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.frontend.calltree.legend.HotSpotFilterView;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.sections.common.hotspots.HotSpotBacktraceModel;
import com.zendeno.frontend.sections.common.hotspots.HotSpotViewBase;
import com.zendeno.view.settings.ScaledViewSettings;
import com.zendeno.view.settings.TimeViewSettings;

import javax.swing.Icon;

public abstract class ProfilerViewBase extends HotSpotViewBase {

	public ProfilerViewBase(AbstractSection section) {
		super(section);
		((FrontendContext) getFrontendContext()).getSessionListeners().register(this);
	}

	@Override
	protected ViewFilterPanel createBottomPanel() {
		return new HotSpotFilterView((FrontendContext) getFrontendContext());
	}

	@Override
	protected Node2 createHeader() {
		return this;
	}

	@Override
	public TimeViewSettings getTimeViewSettings() {
		return getEventBus().getTimeSettings();
	}

	@Override
	public boolean isInvocationMode() {
		return true;
	}

	@Override
	public ScaledViewSettings getScaledViewSettings() {
		return getTimeViewSettings();
	}

	@Override
	public Icon getNodeIcon(Object node) {
		if (node instanceof HotSpotBacktraceModel) {
			Icon icon = ((HotSpotBacktraceModel) node).getIcon();
			if (icon == NodeIcons.methodIcon || icon == NodeIcons.classIcon || icon == NodeIcons.packageIcon) {
				return super.getNodeIcon(node);
			} else {
				return icon;
			}
		} else {
			return super.getNodeIcon(node);
		}
	}

}
