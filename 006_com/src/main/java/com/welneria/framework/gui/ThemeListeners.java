package com.welneria.framework.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Lets components react when the look and feel changes, for instance to recolor their icons. The
 * components are held weakly: once one is collected, its listener removes itself.
 */
public class ThemeListeners {

	private ThemeListeners() {
	}

	public static <T extends JComponent> void addLafChangeListener(T component, Consumer<T> action) {
		WeakReference<T> reference = new WeakReference<>(component);
		UIManager.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				if (!"lookAndFeel".equals(event.getPropertyName())) {
					return;
				}
				T target = reference.get();
				if (target == null) {
					UIManager.removePropertyChangeListener(this);
				} else {
					action.accept(target);
				}
			}
		});
	}
}
