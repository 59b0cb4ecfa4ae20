/*
 * Abstract SeriesBase subclass that adds a changeable display name and a hidden flag, each with a
 * plain getter and setter.
 */
package com.zendeno.core.model2;

public abstract class ItemFilter extends SeriesBase {

	private String name;
	private boolean hidden;

	public ItemFilter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isHidden() {
		return hidden;
	}

}
