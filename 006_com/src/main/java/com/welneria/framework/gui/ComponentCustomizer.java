package com.welneria.framework.gui;

import java.util.function.Consumer;

import javax.swing.JComponent;

/**
 * Applies look-and-feel dependent settings to a component: now, and again each time the
 * component's UI is replaced (a look-and-feel or theme switch), which would otherwise reset them.
 */
public class ComponentCustomizer {

	private ComponentCustomizer() {
	}

	public static <T extends JComponent> void customize(T component, Consumer<? super T> customizer) {
		customizer.accept(component);
		component.addPropertyChangeListener("UI", e -> customizer.accept(component));
	}
}
