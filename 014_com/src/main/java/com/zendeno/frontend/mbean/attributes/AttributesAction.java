/*
 * Tab action for the attributes view: it registers under the attributes key with a display name
 * and a small icon, and builds its panel as an MBeanAttributesPanel from the tab context.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.mbean.tabs.MBeanTab;
import com.zendeno.frontend.views.mbean.tabs.MBeanTabContext;
import com.zendeno.frontend.widgets.AutoUpdatable;

import javax.swing.Action;

public class AttributesAction extends MBeanTab
{
	public static final String ATTRIBUTES_KEY = "attributes";
	/**
	 * The icon is loaded once per class and shared by every instance.
	 */
	private static final Object ICON = IconLoader.load("mbean_attributes_16.png");

	public AttributesAction(MBeanTabContext context) {
		super(context, ATTRIBUTES_KEY);
		putValue(Action.NAME, "Attributes");
		putValue(Action.SMALL_ICON, ICON);
	}

	protected MBeanAttributesPanel createModel() {
		return new MBeanAttributesPanel(getContext());
	}

	@Override
	protected AutoUpdatable createPanel() {
		return createModel();
	}
}
