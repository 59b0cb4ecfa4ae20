/*
 * Swing view that DetailDialog refreshes when attached and then fills through setData.
 */
package com.zendeno.frontend.d.display;

public interface DetailView {

    void setData(Object data);

	void refresh();
}
