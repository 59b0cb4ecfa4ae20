/*
 * Enumerates the three symbol shapes a setting can take. Each constant carries a configuration
 * key, an id string and a localized label that is resolved once when the enum class initializes.
 * toString returns the label, and matchesId compares against the id string, so an id of "3"
 * matches CIRCLE.
 */
package com.zendeno.config.option;

import com.welneria.framework.util.ConfigEnum;
import com.welneria.framework.util.IdMatchable;
import com.zendeno.backend.MessageBundle;

import java.util.Objects;

public enum SymbolShape implements ConfigEnum, IdMatchable {

	NONE("none", "1", MessageBundle.getMessage("selection.none.radio")),
	RECT("rectangle", "2", MessageBundle.getMessage("snapshot.symbol.rect.radio")), 
	CIRCLE("circle", "3", MessageBundle.getMessage("snapshot.symbol.circle.radio"));

	private final String configKey;
	private final String profilerId;
	private final String label;

	SymbolShape(String configKey, String profilerId, String label) {
		this.configKey = configKey;
		this.profilerId = profilerId;
		this.label = label;
	}

	@Override
	public String getConfigKey() {
		return this.configKey;
	}

	@Override
	public SymbolShape[] getAllValues() {
		return values();
	}

	@Override
	public boolean matchesId(String id) {
		return this.profilerId != null && Objects.equals(this.profilerId, id);
	}

	@Override
	public String toString() {
		return this.label;
	}
}
