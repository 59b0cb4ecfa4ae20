/*
 * An ObservableValue whose evaluation and change application run on the Swing event dispatch
 * thread; the result of evaluate is cast to Boolean. onEnable and onDisable route to enable and
 * disable, which call the inherited versions and return this for chaining.
 */
package com.welneria.framework.gui;

import com.welneria.framework.util.ObservableValue;

public class ToggleableValue<T> extends ObservableValue<T> {
	public ToggleableValue(ObservableValue.Builder<T> builder) {
		super(builder);
		
	}
	
	public ToggleableValue<T> enable() {
		super.onEnable();
		return this;
	}
	
	public ToggleableValue<T> disable() {
		super.onDisable();
		return this;
	}
	
	@Override
	protected boolean computeValue() {
		return (Boolean)SwingLafUtils.callOnEdt(this::evaluate);
	}
	
	@Override
	protected void applyChange() {
		SwingLafUtils.runOnEdt(super::applyChange);
	}
	
	@Override
	public ObservableValue onDisable() {
		return this.disable();
	}
	@Override
	public ObservableValue onEnable() {
		return this.enable();
	}
}
