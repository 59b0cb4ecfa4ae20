/*
 * Bridges AWT's internal display-change callbacks to a static list of DisplayChangeListener
 * objects. Unless headless, a static initializer finds addDisplayChangedListener by reflection and
 * registers one anonymous listener. Both its display and palette callbacks call onDisplayChanged
 * on every listener added through addListener.
 */
package com.welneria.framework.gui;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import sun.awt.DisplayChangedListener;

/** 
 * Notifies of DisplayChanged and PaletteChanged events.  
 * Uses the internal sun.awt.DisplayChangedListener, registered through reflection. 
 */
public final class DisplayChangeNotifier {

	private static List<DisplayChangeListener> listeners = new ArrayList<DisplayChangeListener>();

	static {
		if (!SwingUtils.isHeadless()) {
			try {
				GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
				env.getScreenDevices();
				Class<?> clazz = Class.forName("sun.awt.DisplayChangedListener");
				// Registration happens only when the local GraphicsEnvironment implements
				// sun.awt.DisplayChangedListener; otherwise added listeners are stored but never
				// called.
				if (clazz.isInstance(env)) {
					registerDisplayListener(env, clazz);
				}
			} catch (Throwable ex) {
				// Any failure, such as a missing class or method, is reduced to this message and
				// the class still loads.
				System.err.println("Error registering display change listener");
			}
		}
	}

	private static void registerDisplayListener(final GraphicsEnvironment env, Class<?> clazz) throws Exception {
		Method registerMethod = env.getClass().getMethod("addDisplayChangedListener", clazz);
		registerMethod.invoke(env, new DisplayChangedListener() {
			@Override
			public void displayChanged() {
				notifyListeners();
			}

			@Override
			public void paletteChanged() {
				notifyListeners();
			}

			private void notifyListeners() {
				for (DisplayChangeListener list : listeners) {
					list.onDisplayChanged();
				}
			}
		});
	}

	public interface DisplayChangeListener {
		public void onDisplayChanged();
	}

	public static synchronized void addListener(DisplayChangeListener listener) {
		listeners.add(listener);
	}

	public static synchronized void removeListener(DisplayChangeListener listener) {
		listeners.remove(listener);
	}

}
