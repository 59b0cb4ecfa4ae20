/*
 * A detail view for one selection key: it is activated, shown through its panel and disposed.
 */
package com.zendeno.frontend.events;

import com.zendeno.frontend.calltree2.CallTreeContext;

public interface SelectionView {
	void setActive(boolean active);
	CallTreeContext getPanel();
	void dispose();
}
