package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Repaint manager for detecting loops of invalid Swing components, for example if one change to
 * a component causes another change that causes the first component to be invalidated again.
 *
 */
public class LayoutLoopRepaintManager extends RepaintManager
{
  /**
   * System property to enable loop logging. Detected by {@link LayoutLoopRepaintManager}.
   */
  public static final String LAYOUT_LOOP_PROPERTY = "ejt.layoutLoopDetection";
  
  /**
   * When false, traces are printed only for components that are showing.
   */
  private boolean alwaysReport;
  
  private long lastReportTime = 0;
  /**
   * Counts invalidations since the last one-second window started; reset to zero when a new window
   * opens.
   */
  private int invalidCount;
  /**
   * Once set it is never cleared, so every later invalidation dumps a stack for the life of this
   * manager.
   */
  private boolean loggingEnabled = false;
  /**
   * Invalidations per second above which the rate warning or stack dumping starts, 1000 unless
   * overridden by a system property.
   */
  private int invalidRateThreshold = Integer.getInteger("ejt.invalidRateThreshold", 1000);
  private boolean layoutLoopDetection = Boolean.getBoolean(LAYOUT_LOOP_PROPERTY);

  /**
   * Create an {@link LayoutLoopRepaintManager}.
   * 
   * @param alwaysReport {@code true} if invalid checking should happen regardless of {@link Component#isShowing}
   *    or {@code false} if it should be done only if showing.
   */
  public LayoutLoopRepaintManager(boolean alwaysReport)
  {
    this.alwaysReport = alwaysReport;
  }

  /* (non-Javadoc)
   * @see javax.swing.RepaintManager#addInvalidComponent(javax.swing.JComponent)
   */
  @Override
  public synchronized void addInvalidComponent(JComponent component)
  {
    printLoopTrace(component);
    
    long now = System.currentTimeMillis();
    // Opens a new one-second window on the first call or when more than 1000 ms have passed; the
    // call that opens a window is not counted itself.
    if (lastReportTime == 0 || now - lastReportTime > 1000)
    {
      if (layoutLoopDetection && invalidCount > 0)
      {
        System.err.println("Invalid components: " + invalidCount);
      }
      lastReportTime = now;
      invalidCount = 0;
    }
    else
    {
      invalidCount++;
    }
    
    // With the default threshold of 1000, the 1001st counted invalidation within one window trips
    // this; without the detection property the message repeats on every further call in that
    // window.
    if (!loggingEnabled && invalidCount > invalidRateThreshold)
    {
      if (layoutLoopDetection)
      {
        loggingEnabled = true;
        System.err.println("Invalid logging enabled");
      }
      else
      {
        System.err.println(invalidCount + " invalid components in the last second. See stack traces with -D" +
            LAYOUT_LOOP_PROPERTY + "=true");
      }
    }
    
    if (loggingEnabled)
    {
      Thread.dumpStack();
    }
      
    // The diagnostics only observe; the component is always handed on to the standard manager.
    super.addInvalidComponent(component);
  }

  /* (non-Javadoc)
   * @see javax.swing.RepaintManager#addDirtyRegion(javax.swing.JComponent, int, int, int, int)
   */
  @Override
  public synchronized void addDirtyRegion(JComponent component, int x, int y, int w, int h)
  {
    printLoopTrace(component);

    super.addDirtyRegion(component, x, y, w, h);
  }

  
  //
  // Helper methods
  //

  /** Trace this mark invalid / mark dirty event. */
  protected void printLoopTrace(Component component)
  {
    if (shouldReport(component))
    {
      // Get the stack trace of invalidation
      ComponentStackException redirected = new ComponentStackException(component);
      StackTraceElement[] stackTrace = redirected.getStackTrace();
      
      // Attempt to trim the stack trace for dirty regions down to the component (no worries if it fails)
      try
      {
        // Walks from the outermost frame inward, so each Component frame found overwrites the
        // previous trim and the innermost one wins.
        for (int i = stackTrace.length - 1; i >= 0; i--)
        {
          // Skip over a stack trace that includes the image view
          if (stackTrace[i].getClassName().equals("javax.swing.text.html.ImageView"))
          {
            // Invalidations raised from the HTML image view are dropped entirely, with nothing
            // printed.
            return;
          }

          // Trim the stack trace elements below the Component if found
          if (Component.class.isAssignableFrom(Class.forName(stackTrace[i].getClassName())))
          {
            // Keeps frames from index i to the outermost, e.g. length 20 and i = 5 leaves 15
            // frames starting at the component's frame.
            StackTraceElement[] trimmed = new StackTraceElement[stackTrace.length - i];
            System.arraycopy(stackTrace, i, trimmed, 0, trimmed.length);
            redirected.setStackTrace(trimmed);
          }
        }
      }
      catch (Exception e)
      {
        // Ignore any errors, this is just a diagnostic tool
      }

      // The exception is only printed, never thrown, so painting and layout continue normally.
      redirected.printStackTrace();
    }
  }
  
  /**
   * Determine if a component should report itself (either always or based on {@link Component#isShowing}).
   */
  protected boolean shouldReport(Component component)
  {
    // Report only off the event dispatch thread, and if alwaysReport is true or the
    //  component is showing
    return !SwingUtilities.isEventDispatchThread() && (alwaysReport || component.isShowing());
  }
  
  /**
   * Exception used to capture invalidations of a component, so that stack traces can be recorded.
   */
  public static class ComponentStackException extends RuntimeException
  {
    /**
     * The component whose invalidation or repaint produced this trace.
     */
    private Component component;
    
    public ComponentStackException(Component component)
    {
      this.component = component;
    }
    
    public Component getComponent()
    {
      return component;
    }
  }
}
