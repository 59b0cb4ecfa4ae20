/*
 * Keeps weakly keyed registries of windows and look-and-feel listeners and, from a static
 * UIManager listener, refreshes them all when the "lookAndFeel" property changes. Windows get
 * their component tree UI updated, and listeners are called with their own key. After
 * suspendRefresh, every change is skipped until refreshAll is called directly, which clears the
 * flag.
 */
package com.welneria.framework.gui;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ComponentHelper
{
  /**
   * Keys are held weakly so registered objects can be collected; registering the same key again
   * replaces its listener.
   */
  private static WeakHashMap<Object, LookAndFeelListener<?>> listeners = new WeakHashMap<>();
  private static WeakHashMap<Window, Object> windows = new WeakHashMap<>();
  private static boolean suspended;
  
  static
  {
    UIManager.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent ev)
      {
        if (ev.getPropertyName().equals("lookAndFeel") && !suspended)
          refreshAll();
      }
    });
  }
  
  public static void suspendRefresh()
  {
    suspended = true;
  }
  
  public static void refreshAll()
  {
    suspended = false;
    for (Window window : windows.keySet())
    {
      if (window != null)
      {
        try
        {
          SwingUtilities.updateComponentTreeUI(window);
        }
        catch (Exception e)
        {
          // A failure in one window is printed and the loop goes on with the rest.
          e.printStackTrace();
        }
      }
    }
    for (Map.Entry<Object, LookAndFeelListener<?>> entry : listeners.entrySet())
    {
      if (entry != null)
      {
        Object key = entry.getKey();
        LookAndFeelListener<?> value = entry.getValue();
        if (value != null)
        {
          notifyListener(key, value);
        }
      }
    }
  }
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private static void notifyListener(Object key, LookAndFeelListener value)
  {
    try
    {
      value.lookAndFeelChanged(key);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static <T> void registerListener(T key, LookAndFeelListener<T> listener)
  {
    listeners.put(key, listener);
  }
  
  public static <T> void registerAndNotify(T key, LookAndFeelListener<T> listener)
  {
    // Notifies before registering, so the listener runs once for the current look and feel even if
    // no change follows.
    notifyListener(key, listener);
    
    registerListener(key, listener);
  }
  
  public static void registerComponent(JComponent comp)
  {
    // The listener takes the component from its argument instead of capturing it, so the weak key
    // is not held alive by its own value.
    registerListener(comp, new LookAndFeelListener<JComponent>()
    {
      public void lookAndFeelChanged(JComponent key)
      {
        updateComponentTree(key);
      }

      public void updateComponentTree(JComponent comp)
      {
        SwingUtilities.updateComponentTreeUI(comp);
      }
    });
  }
  
  public static void registerWindow(Window wnd)
  {
    windows.put(wnd, null);
  }
  
  public interface LookAndFeelListener<T>
  {
    void lookAndFeelChanged(T key);
  }

}
