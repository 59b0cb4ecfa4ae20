package app.canvas;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * A mouse event with double precision coordinates and an optional target.
 */
public class Mouse2DEvent extends EventObject {

	/** @return the x-coordinate at which this event occurred. */
	public double getX() {
		return x;
	}

	/** @return the y-coordinate at which this event occurred. */
	public double getY() {
		return y;
	}

	/** @return the id of this particular event type */
	public int getId() {
		return id;
	}

	/** @return the time at which the event occurred */
	public long getWhen() {
		return when;
	}

	/** @return the combined modifier values at the time of the event */
	public int getModifiers() {
		return modifiers;
	}

	/** @return the button of this event */
	public int getButton() {
		return button;
	}

	/** @return the number of clicks of this event */
	public int getClickCount() {
		return clickCount;
	}

	/** @return true if this event is a popup trigger */
	public boolean isPopupTrigger() {
		return popupTrigger;
	}

	/** @return the target object, or null if none was given */
	public Object getTarget() {
		return target;
	}

	private final double x;

	private final double y;

	private final int id;

	private final long when;

	private final int modifiers;

	private final int button;

	private final int clickCount;

	private final boolean popupTrigger;

	private final Object target;

	/**
	 * These ids equal the MouseEvent ids, so values from MouseEvent.getID() compare directly and
	 * also serve as case labels.
	 */
	public static final int MOUSE_PRESSED = MouseEvent.MOUSE_PRESSED;

	public static final int MOUSE_DRAGGED = MouseEvent.MOUSE_DRAGGED;
	
	public static final int MOUSE_RELEASED = MouseEvent.MOUSE_RELEASED;

	public static final int MOUSE_CLICKED = MouseEvent.MOUSE_CLICKED;

	public static final int MOUSE_ENTERED = MouseEvent.MOUSE_ENTERED;

	public static final int MOUSE_EXITED = MouseEvent.MOUSE_EXITED;

	public static final int MOUSE_MOVED = MouseEvent.MOUSE_MOVED;

	/**
	 * Constructs a new event with the given two coordinates.
	 */
	public Mouse2DEvent(Object paradigm, int id, long when, int modifiers, double x, double y, int button, int clickCount, boolean popupTrigger) {
		// The target is null for events made through this constructor.
		this(paradigm, null, id, when, modifiers, x, y, button, clickCount, popupTrigger);
	}

	/**
	 * Constructs a new event with the given two coordinates and the given event target.
	 */
	public Mouse2DEvent(Object rasterizer, Object target, int id, long when, int modifiers, double x, double y, int button, int clickCount, boolean popupTrigger) {
		// EventObject rejects a null source with IllegalArgumentException, so every constructor
		// needs a non-null source.
		super(rasterizer);
		this.target = target;
		this.y = y;
		this.x = x;
		this.id = id;
		this.when = when;
		this.modifiers = modifiers;
		this.button = button;
		this.clickCount = clickCount;
		this.popupTrigger = popupTrigger;
	}

	/**
	 * Constructs a new event with the given two coordinates, and copies the properties from the given MouseEvent object.
	 */
	public Mouse2DEvent(Object paradigm, double x, double y, MouseEvent event) {
		this(paradigm, null, x, y, event);
	}

	/**
	 * Constructs a new event with the given two coordinates and the given event target, and copies the properties from the given MouseEvent object.
	 */
	public Mouse2DEvent(Object rasterizer, Object target, double x, double y, MouseEvent event) {
		// Modifiers come from getModifiersEx, so they carry the extended *_DOWN_MASK bits, not the
		// older *_MASK bits.
		this(rasterizer, target, event.getID(), event.getWhen(), event.getModifiersEx(), x, y, event.getButton(), event.getClickCount(), event.isPopupTrigger());
	}

	@Override
	public String toString() {
		String type;
		// Ids other than the seven listed, such as wheel events, print as "unknown".
		switch (id) {
		case MOUSE_CLICKED:
			type = "MOUSE_CLICKED";
			break;
		case MOUSE_PRESSED:
			type = "MOUSE_PRESSED";
			break;
		case MOUSE_DRAGGED:
			type = "MOUSE_DRAGGED";
			break;
		case MOUSE_RELEASED:
			type = "MOUSE_RELEASED";
			break;
		case MOUSE_MOVED:
			type = "MOUSE_MOVED";
			break;
		case MOUSE_ENTERED:
			type = "MOUSE_ENTERED";
			break;
		case MOUSE_EXITED:
			type = "MOUSE_EXITED";
			break;
		default:
			type = "unknown";
		}
		return "Mouse2DEvent[" + "x=" + this.x + ", " + "y=" + this.y + ", " + "id=" + type + ", " + "when=" + this.when + ", " + "modifiers=" + this.modifiers + ", " + "button=" + this.button + ", " + "clickCount=" + this.clickCount + ", " + "popupTrigger=" + this.popupTrigger + "]";
	}

}
