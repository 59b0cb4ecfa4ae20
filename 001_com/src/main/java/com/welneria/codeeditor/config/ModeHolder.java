package com.welneria.codeeditor.config;

/**
 * Holds the selected mode of a setting, for example whether the editor uses the default JDK or a
 * configured one.
 */
public interface ModeHolder<M extends Enum<M>> {
	M getMode();

	void setMode(M mode);
}
