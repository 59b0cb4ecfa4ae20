package com.welneria.framework.gui;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Notifies registered components, windows and tasks when the look and feel changes.
 */
public class ComponentConfigurer
{
	/**
	 * Interface for listeners to be notified whenever the LaF changes.
	 */
	public interface LookAndFeelListener<T>
	{
		void lookAndFeelChanged(T container);
	}
	
	/**
	 * Holds a list of listeners, for a given argument.
	 */
	public static class ListenerList
	{
		/**
		 * Starts as an immutable singleton list, because most owners have only one listener.
		 */
		private List<LookAndFeelListener<?>> listeners;
		
		/**
		 * Create a listener list.
		 */
		public ListenerList(LookAndFeelListener<?> listener)
		{
			listeners = Collections.singletonList(listener);
		}
		
		/**
		 * Adds a listener to the list.
		 */
		public void add(LookAndFeelListener<?> listener)
		{
			// The singleton list cannot be added to, so it is copied into an ArrayList on the
			// second add.
			if (!(listeners instanceof ArrayList))
			{
				listeners = new ArrayList<LookAndFeelListener<?>>(listeners);
			}

			listeners.add(listener);
		}
	}

	/**
	 * Weak keys let owners be garbage collected. A handler that captures its owner keeps the owner
	 * reachable through the map value, which is why handlers receive the owner as an argument
	 * instead.
	 */
	private static WeakHashMap<Object, ListenerList> listenersByOwner = new WeakHashMap<Object, ListenerList>();
	/**
	 * Tasks are held strongly and there is no way to remove them, so each one runs on every
	 * refresh.
	 */
	private static List<Runnable> refreshTasks = new ArrayList<Runnable>();
	private static WeakHashMap<Window, Object> windows = new WeakHashMap<Window, Object>();
	private static boolean updatesSuspended;

	static
	{
		UIManager.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// While updates are suspended, a look and feel change is ignored. Only a direct
				// call to refreshAll clears the flag.
				if (evt.getPropertyName().equals("lookAndFeel") && !isUpdatesSuspended())
				{
					refreshAll();
				}
			}
		});
	}

	/**
	 * Prevent LaF change listeners from firing until the next refresh.
	 */
	public static void suspendUpdates()
	{
		updatesSuspended = true;
	}
	
	/**
	 * Refresh all UI components and ping all listeners.
	 */
	public static void refreshAll()
	{
		// Tasks run first, before windows and listeners are updated.
		refreshTasks.forEach(Runnable::run);
		
		// Cleared here, so suspendUpdates lasts only until the next refresh, whatever triggered
		// it.
		updatesSuspended = false;
		
		for (Window window : windows.keySet())
		{
			if (window != null)
			{
				try
				{
					// Each window is updated separately, so one failure is printed and does not
					// stop the rest.
					SwingUtilities.updateComponentTreeUI(window);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// The entries are copied first, because a listener that registers another listener during
		// notification would otherwise change the map while it is being iterated.
		List<Map.Entry<Object, ListenerList>> entries = new ArrayList<>(listenersByOwner.entrySet());
		
		for (Map.Entry<Object, ListenerList> entry : entries)
		{
			if (entry != null)
			{
				Object component = entry.getKey();
				ListenerList listeners = entry.getValue();
				
				if (listeners != null)
				{
					// Unbind the generic component and listener.
					for (LookAndFeelListener<?> listener : listeners.listeners)
					{
						notifyListener(component, listener);
					}
				}
			} 		
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> void notifyListener(Object component, LookAndFeelListener<T> listener)
	{
		try
		{
			// Exceptions are printed and swallowed, so one failing listener does not stop the
			// others.
			listener.lookAndFeelChanged((T) component);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Add a LaF listener.
	 */
	public static <T> void addListener(T owner, LookAndFeelListener<T> handler)
	{
		// Duplicates are not checked. The same handler added twice is notified twice.
		ListenerList listeners = listenersByOwner.get(owner);

		if (listeners != null)
		{
			listeners.add(handler);
		}
		else
		{
			listenersByOwner.put(owner, new ListenerList(handler));
		}
	}
	
	/**
	 * Configure the owner now with the handler and again after every LaF change.
	 */
	public static <T> void configure(T owner, LookAndFeelListener<T> handler)
	{
		addListenerAndNotify(owner, handler);
	}

	/**
	 * Add a handler to listen for changes and immediately notify the handler so it can
	 * set its own initial state.
	 */
	public static <T> void addListenerAndNotify(T owner, LookAndFeelListener<T> handler)
	{
		// The handler is notified before it is registered. If that first call fails, the handler
		// is still added.
		notifyListener(owner, handler);
		addListener(owner, handler);
	}

	/**
	 * Register a component whose component tree UI is updated when the LaF changes.
	 */
	public static void registerComponent(final JComponent component)
	{
		addListener(component, SwingUtilities::updateComponentTreeUI);
	}
	
	/**
	 * Register a window whose component tree UI is updated when the LaF changes.
	 */
	public static void registerWindow(Window location)
	{
		// Weak keys, so registered windows can still be garbage collected.
		windows.put(location, null);
	}

	public static void addRefreshTask(Runnable task)
	{
		refreshTasks.add(task);
	}
	
	static boolean isUpdatesSuspended()
	{
		return updatesSuspended;
	}
}
