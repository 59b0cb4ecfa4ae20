/*
 * Action that opens the attributes view for an MBean. It is registered under the name "attributes"
 * with a localized label and a small icon. It creates a new ValueView for the current MBean view
 * whenever the superclass asks for a view.
 */
package com.zendeno.frontend.mbean.attributes;

import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.mbean.view.BaseMBeanAction;
import com.zendeno.frontend.mbean.view.ContentPanelBase;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

public class ViewFactory2 extends BaseMBeanAction {
	public static final String ATTRIBUTES_NAME = "attributes";
	private static final Object ICON = DialogUtil.loadIcon("mbean_attributes_16.png");

	public ViewFactory2(ContentPanelBase owner) {
		super(owner, ATTRIBUTES_NAME);
		setLabel(FrontendMessages.getMessage("attributes.action"));
		putValue(SMALL_ICON, ICON);
	}

	protected ValueView createAttributesView() {
		return new ValueView(getMBeanView());
	}

	@Override
	protected ViewPanel createView() {
		return createAttributesView();
	}
}
