/*
 * Mouse event with final fields whose position is held as doubles, so coordinates in any space,
 * such as world coordinates, can travel alongside the AWT event data. Instances are built either
 * from explicit values or from a java.awt MouseEvent plus a separately computed position, and all
 * constructors chain into the ten-argument one. An optional target object travels next to the
 * EventObject source. The id constants reuse the MouseEvent ids, so ids copied from AWT events
 * compare equal.
 */
package app.layout3;

import java.awt.event.MouseEvent;
import java.util.EventObject;

public class Mouse2DEvent
    extends EventObject
{
    /**
     * Position in whatever space the creator chose; nothing here relates it to the pixel position
     * of the original event.
     */
    private final double   x,  y;
    private final int      id;
    private final long     when;
    /**
     * When built from a MouseEvent, this holds the extended modifier mask, not the older modifier
     * bits.
     */
    private final int      modifiers;
    private final int   button;
    private final int   clickCount;
    private final boolean popupTrigger;
    /**
     * May be null; the constructors without a target pass null.
     */
    private final Object target;

    public double   getX           () { return this.x;           }
    public double   getY           () { return this.y;           }
    public int         getId          () { return this.id;          }
    public long        getWhen        () { return this.when;        }
    public int         getModifiers   () { return this.modifiers;   }
    public int getButton      () { return this.button;      }
    public int getClickCount  () { return this.clickCount;  }
    public boolean     isPopupTrigger () { return this.popupTrigger; }
    public Object      getTarget      () { return this.target;      }

    public static final int MOUSE_PRESSED  = MouseEvent.MOUSE_PRESSED; // 501
    public static final int MOUSE_RELEASED = MouseEvent.MOUSE_RELEASED; // 502
    public static final int MOUSE_CLICKED  = MouseEvent.MOUSE_CLICKED; // 500
    public static final int MOUSE_MOVED    = MouseEvent.MOUSE_MOVED; // 503
    public static final int MOUSE_DRAGGED  = MouseEvent.MOUSE_DRAGGED; // 506
    public static final int MOUSE_ENTERED  = MouseEvent.MOUSE_ENTERED; // 504
    public static final int MOUSE_EXITED   = MouseEvent.MOUSE_EXITED; // 505

    public Mouse2DEvent ( Object    source, 
                          int       id, 
                          long      when, 
                          int       modifiers,
                          double    x, 
                          double    y, 
                          int       button, 
                          int       clickCount, 
                          boolean   popupTrigger )
        // Constructs an event without target.
    {
        this( source, null, id, when, 
              modifiers, x, y, button, clickCount, popupTrigger );
    }

    public Mouse2DEvent ( Object    source, 
                          Object    target,
                          int       id, 
                          long      when, 
                          int       modifiers,
                          double    x, 
                          double    y, 
                          int       button, 
                          int       clickCount, 
                          boolean   popupTrigger )
    {
        // EventObject rejects a null source with IllegalArgumentException, so every event needs
        // one.
        super( source );

        this.target   = target;
        this.y        = y;
        this.x        = x;
        this.id       = id;
        this.when     = when;
        this.modifiers = modifiers;
        this.button   = button;
        this.clickCount  = clickCount;
        this.popupTrigger = popupTrigger;
    }

    public Mouse2DEvent ( Object source, double x, double y, MouseEvent event )
        // Constructs an event without target.
    {
        this( source, null, x, y, event );
    }

    public Mouse2DEvent ( Object source, 
                          Object target,
                          double x, 
                          double y, 
                          MouseEvent event )
    {
        // Only the id, time, modifiers, button, click count and popup flag are copied; the AWT
        // event's own x and y are ignored in favor of the given position.
        this( source, 
              target,
              event.getID(), 
              event.getWhen(), 
              event.getModifiersEx(),
              x, 
              y,
              event.getButton(), 
              event.getClickCount(), 
              event.isPopupTrigger() );
    }

    public String toString()
    {
        String typeString;

        // Maps the id back to a name for debugging; because the constants equal the AWT ids, an id
        // taken from a MouseEvent prints by name.
        switch( this.id )
        {
            case MOUSE_CLICKED : 
                typeString = "MOUSE_CLICKED";
                break;

            case MOUSE_DRAGGED : 
                typeString = "MOUSE_DRAGGED";
                break;

            case MOUSE_EXITED : 
                typeString = "MOUSE_EXITED";
                break;

            case MOUSE_ENTERED : 
                typeString = "MOUSE_ENTERED";
                break;

            case MOUSE_PRESSED : 
                typeString = "MOUSE_PRESSED";
                break;

            case MOUSE_RELEASED : 
                typeString = "MOUSE_RELEASED";
                break;

            case MOUSE_MOVED : 
                typeString = "MOUSE_MOVED";
                break;

            // Any other id, such as a mouse wheel event id, prints as unknown.
            default : 
                typeString = "unknown";
        }

        // Coordinates print as doubles, and the target is left out.
        return "Mouse2DEvent[x=" + (this.x) + ", y=" + (this.y) + ", id=" + typeString + ", when=" + when + ", modifiers=" + modifiers + ", button=" + button + ", clickCount=" + clickCount + ", popupTrigger=" + popupTrigger + "]";
    }
}
