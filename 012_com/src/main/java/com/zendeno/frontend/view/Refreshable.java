/*
 * Single update() callback; each implementer decides what updating does.
 */
package com.zendeno.frontend.view;

public interface Refreshable {
	public void update();
}
