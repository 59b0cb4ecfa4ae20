/*
 * Event that carries its source and a name, which ViewSettings fills with a settings path.
 */
package com.zendeno.settings;

import java.util.EventObject;

public class SettingsChangeEvent extends EventObject {

	private String name;

	public SettingsChangeEvent(Object source, String name) {
		super(source);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
