package com.welneria.framework.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * RepaintManager that reports invalidation and dirty-region requests made off the event dispatch
 * thread, each with a stack trace.
 */
public class DebugRepaintManager extends RepaintManager {
  private boolean traceAll;

  public DebugRepaintManager() {
    this( false );
  }

  public DebugRepaintManager( boolean traceAll ) {
    this.traceAll = traceAll;
  }

  public synchronized void addInvalidComponent( JComponent component ) {
    logDirtyTrace( component );
    super.addInvalidComponent( component );
  }

  public synchronized void addDirtyRegion( JComponent component, int x, int y, int w, int h ) {
    logDirtyTrace( component );
    super.addDirtyRegion( component, x, y, w, h );
  }

  protected void logDirtyTrace( Component component ) {
    if( shouldTrace( component ) ) {
      // The exception is created only to capture the stack; it is never thrown here.
      final InvalidComponentException ice = new InvalidComponentException( component );
      StackTraceElement[] stackTrace = ice.getStackTrace();

      try {
        // Walks from the outermost frame inward. A frame from html ImageView suppresses the
        // report. Each Component frame trims the trace to start there, so the innermost one found
        // is where the trace finally begins.
        for( int i = stackTrace.length - 1; i >= 0; i-- ) {
          if( stackTrace[i].getClassName().equals( "javax.swing.text.html.ImageView" ) ) {
            // calls coming from html image views are not reported
            return;
          }
          if( isComponentFrame( stackTrace[i] ) ) {
            // trim the stack trace to start at this component frame
            final int newLength = stackTrace.length - i;
            final StackTraceElement[] st = new StackTraceElement[newLength];
            System.arraycopy( stackTrace, i, st, 0, st.length );
            ice.setStackTrace( st );
          }
        }
      }
      catch( Exception ex ) {
        // cannot clean the stack trace
      }

      report( ice );
    }
  }

  /**
   * EDT calls are never traced. Off the EDT, traceAll reports everything; otherwise only showing
   * components are reported, and only when tracing is not disabled.
   */
  protected boolean shouldTrace( Component component ) {
    if( !SwingUtilities.isEventDispatchThread() ) {
      return traceAll || (component.isShowing() && !isTraceDisabled() );
    }
    else {
      return false;
    }
  }

  /**
   * Subclasses can override this method to disable tracing from certain
   * events or under certain conditions.
   *
   * <p>Default implementation always returns false.</p>
   *
   * @return true if tracing should be disabled.
   */
  protected boolean isTraceDisabled() {
    return false;
  }

  /**
   * Class.forName may throw for a class the loader cannot find; the caller's catch then leaves the
   * trace untrimmed.
   */
  protected boolean isComponentFrame( StackTraceElement stackTraceElement ) throws Exception {
    return Component.class.isAssignableFrom( Class.forName( stackTraceElement.getClassName() ) );
  }

  /**
   * Override this method to handle logging the invalid component.
   *
   * @param exception Exception containing invalid component.
   * @throws InvalidComponentException exception to trace.
   */
  protected void report( final InvalidComponentException exception )
    throws InvalidComponentException {
    exception.printStackTrace();
  }
}
