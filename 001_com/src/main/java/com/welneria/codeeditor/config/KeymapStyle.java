/*
 * Names the keymap styles the editor ships, each with a label, a macOS label and a stored id;
 * INTELLIJ_MACOS is offered only on macOS.
 */
package com.welneria.codeeditor.config;

import com.install4j.api.Util;

import java.util.Arrays;
import java.util.EnumSet;

public enum KeymapStyle {
	INTELLIJ("IntelliJ IDEA", "IntelliJ IDEA Classic", "sys.intellij"),
	INTELLIJ_MACOS("IntelliJ IDEA macOS", "sys.intellijMacos") {
		@Override
		public boolean isAvailable() {
			return Util.isMacOS();
		}
	},
	ECLIPSE("Eclipse", "sys.eclipse"),
	VS_CODE("Visual Studio Code", "sys.vscode");

	/**
	 * INTELLIJ is always available, so the list is never empty and EnumSet.copyOf, which rejects
	 * an empty plain collection, succeeds.
	 */
	public static final EnumSet<KeymapStyle> AVAILABLE = EnumSet.copyOf(Arrays.stream(values()).filter(KeymapStyle::isAvailable).toList());

	private final String label;
	private final String macOsLabel;
	private final String id;

	/**
	 * The two-argument form uses the same label on every platform.
	 */
	KeymapStyle(String label, String id) {
		this(label, label, id);
	}

	KeymapStyle(String label, String macOsLabel, String id) {
		this.label = label;
		this.macOsLabel = macOsLabel;
		this.id = id;
	}

	public boolean isAvailable() {
		return true;
	}

	public String getDisplayName() {
		return Util.isMacOS() ? macOsLabel : label;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Returns null for an unknown or null id, since no id equals null.
	 */
	public static KeymapStyle fromId(String style) {
		for (KeymapStyle value : values()) {
			if (value.id.equals(style))
				return value;
		}
		return null;
	}
}
