/*
 * Turns raw Swing mouse events on a GraphComponent into button-specific hooks that receive model
 * coordinates, which the canvas's toModelX/toModelY compute. Tools form a chain: forwardTo
 * installs a child tool, and every mouse method hands the event to a non-null child first. Unless
 * NodeRealizer.FLAG is set, the parent then does no handling of its own. A press records the
 * screen point and the popup state, which later drag and release handling read. Subclasses
 * override the empty onXxx hooks, and state changes reach listeners through a
 * PropertyChangeSupport that is created lazily.
 */
package com.welneria.obf.diagram;

import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

public class InteractionTool
        implements MouseInputListener {
    /**
     * Names of the properties this class fires; the setters pass the same string literals
     * directly, so a change here must be mirrored in them.
     */
    public static final String ACTIVE = "active";
    public static final String CHILD = "child";
    public static final String ACTIVE_VIEW = "activeView";
    public static final String GRAB_FOCUS_ENABLED = "grabFocusEnabled";
    public static final String PARENT = "parent";
    public static final String NAME = "name";
    public static final String MODIFIER_MASK = "modifierMask";
    public static final String EDITING = "editing";
    /**
     * Supplies the canvas for every coordinate conversion and hit test, so it must be non-null
     * before any mouse event reaches this tool.
     */
    protected GraphComponent activeView;
    /**
     * Last screen position seen by press, release, click, move, or a drag that has left the click
     * radius.
     */
    protected int mouseX;
    protected int mouseY;
    /**
     * Screen point of the last press; isWithinClickRadius measures drags against it.
     */
    private int pressX;
    private int pressY;
    /**
     * Set by a press and cleared by the first drag that leaves the click radius.
     */
    private boolean pressed;
    private boolean editing;
    /**
     * Set on a press that was a popup trigger or used the right button, so the release is routed
     * to the right-button hooks even if the release event reports neither.
     */
    private boolean popupTriggered;
    /**
     * Compared bit-wise with MouseEvent.getModifiers(); the default 1 equals
     * InputEvent.SHIFT_MASK.
     */
    private int modifierMask = 1;
    /**
     * Latest events of each kind, kept for subclasses and read through the getters at the end;
     * each stays null until its first event.
     */
    protected MouseEvent pressEvent;
    protected MouseEvent dragEvent;
    protected MouseEvent moveEvent;
    protected MouseEvent releaseEvent;
    protected MouseEvent clickEvent;
    /**
     * Last hit result, stored by findCell or handed down by a parent in forwardTo.
     */
    private HitInfo currentCell;
    private String name;
    private InteractionTool child = null;
    private InteractionTool parent;
    /**
     * When set, cancel resets the view's editor instead of asking the parent to drop this tool.
     */
    private boolean dispatched = false;
    private boolean grabFocusEnabled = true;
    private boolean active;
    /**
     * Stays null until the first listener is added, and the fire methods do nothing while it is
     * null.
     */
    private PropertyChangeSupport changeSupport;

    public InteractionTool() {
    }

    /**
     * Takes the editor's current view only when it is a GraphComponent; otherwise activeView stays
     * null and must be set later with setActiveView.
     */
    public InteractionTool(EditorContext editor) {
        this();
        if (editor != null) {
            CanvasHost view = editor.getCurrentView();
            this.activeView = null;
            if ((view != null) &&
                    ((view instanceof GraphComponent))) {
                this.activeView = ((GraphComponent) view);
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (this.changeSupport == null) {
            this.changeSupport = new PropertyChangeSupport(this);
        }
        this.changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (this.changeSupport == null) {
            this.changeSupport = new PropertyChangeSupport(this);
        }
        this.changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (this.changeSupport != null) {
            this.changeSupport.removePropertyChangeListener(listener);
        }
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (this.changeSupport != null) {
            this.changeSupport.removePropertyChangeListener(propertyName, listener);
        }
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        if (this.changeSupport != null) {
            this.changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * The boolean and int overloads fire nothing when the old and new values are equal.
     */
    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        if (this.changeSupport != null) {
            this.changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
        if (this.changeSupport != null) {
            this.changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    public boolean isEditing() {
        return this.editing;
    }

    /**
     * Fires only on a real change; the old value is derived as the negation of the new one.
     */
    protected void setEditing(boolean editing) {
        if (this.editing != editing) {
            this.editing = editing;
            firePropertyChange("editing", !editing, editing);
        }
    }

    /**
     * The base version only clears the flag; the declared exception lets a subclass refuse to
     * stop.
     */
    public void stopEditing()
            throws UnsupportedOperationException {
        if (isEditing()) {
            setEditing(false);
        }
    }

    /**
     * Views are compared by identity, so an equal but distinct view still fires.
     */
    public void setActiveView(GraphComponent view) {
        GraphComponent oldView = this.activeView;
        if (oldView != view) {
            this.activeView = view;
            firePropertyChange("activeView", oldView, view);
        }
    }

    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            firePropertyChange("active", !active, active);
        }
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Both zoom accessors go to the canvas; isZoomed also decides whether snapX and snapY round to
     * the grid.
     */
    public void setZoomEnabled(boolean enabled) {
        getView().setZoomable(enabled);
    }

    public boolean isZoomed() {
        return getView().isZoomEnabled();
    }

    public void setGrabFocusEnabled(boolean enabled) {
        if (this.grabFocusEnabled != enabled) {
            this.grabFocusEnabled = enabled;
            firePropertyChange("grabFocusEnabled", !enabled, enabled);
        }
    }

    public boolean isGrabFocusEnabled() {
        return this.grabFocusEnabled;
    }

    public void forwardTo(InteractionTool tool, MouseEvent press, MouseEvent drag) {
        forwardTo(tool, press, drag, null);
    }

    /**
     * Hands the gesture to tool: it detaches a different previous child, gives tool this tool's
     * view, itself as parent and the current cell, and fires "child" only when the child changes.
     * Then it calls onAttach, activates tool and replays the given press, drag and release to it.
     * A null tool instead detaches the current child and clears it, e.g. forwardTo(null, null,
     * null) from cancel.
     */
    public void forwardTo(InteractionTool tool, MouseEvent press, MouseEvent drag, MouseEvent release) {
        InteractionTool oldChild = this.child;
        if (tool != null) {
            if ((oldChild != tool) &&
                    (oldChild != null)) {
                detachChild(oldChild);
            }
            tool.setActiveView(this.activeView);
            tool.setParent(this);
            tool.setCurrentCell(getCurrentCell());
            this.child = tool;
            if (oldChild != tool) {
                firePropertyChange("child", oldChild, tool);
            }
            // onAttach runs after the child is wired but before the replayed events, so it can
            // prepare state they depend on.
            tool.onAttach();
            tool.setActive(true);
            if (press != null) {
                tool.mousePressed(press);
            }
            if (drag != null) {
                tool.mouseDragged(drag);
            }
            if (release == null) {
                return;
            }
            tool.mouseReleased(release);
            // Unless NodeRealizer.FLAG is set, the chain stops here and the new child stays
            // attached.
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        // Reached with a null tool: the old child is detached and "child" fires only if there was
        // one.
        if (oldChild != null) {
            detachChild(oldChild);
        }
        this.child = null;
        if (oldChild != tool) {
            firePropertyChange("child", oldChild, tool);
        }
    }

    /**
     * Stops editing before deactivating, so a detached child is never left in the editing state;
     * setActive and setParent fire on the child's own listeners.
     */
    protected void detachChild(InteractionTool tool) {
        if (tool != null) {
            if (tool.isEditing()) {
                tool.stopEditing();
            }
            tool.setActive(false);
            tool.setParent(null);
        }
    }

    public void onAttach() {
    }

    /**
     * Ends editing first. A dispatched tool clears the flag and resets its view's editor.
     * Otherwise it asks its parent to drop its current child, which is this tool when that parent
     * installed it with forwardTo.
     */
    public void cancel() {
        if (isEditing()) {
            stopEditing();
        }
        if (isDispatched()) {
            setDispatched(false);
            this.activeView.getEditor().reset();
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        if (this.parent != null) {
            this.parent.forwardTo(null, null, null);
        }
    }

    public void setParent(InteractionTool tool) {
        if (this.parent != tool) {
            InteractionTool oldParent = this.parent;
            this.parent = tool;
            firePropertyChange("parent", oldParent, this.parent);
        }
    }

    public InteractionTool getParent() {
        return this.parent;
    }

    public InteractionTool getChild() {
        return this.child;
    }

    /**
     * A press asks for keyboard focus, records the press point, and picks a hook by button. Right
     * button or popup trigger goes first, then left, then middle. Within each, isModifierDown
     * chooses the modifier variant. Because the base modifier variants call the plain ones, a
     * subclass that overrides only the plain hook sees both cases.
     */
    public void mousePressed(MouseEvent event) {
        if (this.child != null) {
            this.child.mousePressed(event);
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        if (isGrabFocusEnabled()) {
            this.activeView.requestFocus();
        }
        this.pressEvent = event;
        this.mouseX = event.getX();
        this.pressX = this.mouseX;
        this.mouseY = event.getY();
        this.pressY = this.mouseY;
        this.pressed = true;
        GraphCanvas canvas = getView();
        double x =
                canvas.toModelX(event.getX());
        double y =
                canvas.toModelY(event.getY());
        // Cleared on every press so a popup flag from an earlier gesture cannot steer this one.
        setPopupTriggered(false);
        if ((event.isPopupTrigger()) ||
                (SwingUtilities.isRightMouseButton(event))) {
            setPopupTriggered(true);
            if (isModifierDown(event)) {
                onRightPress(x, y);
                if (!NodeRealizer.FLAG) {
                    return;
                }
            }
            onRightPressDefault(x, y);
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        if (SwingUtilities.isLeftMouseButton(event)) {
            if (isModifierDown(event)) {
                onLeftPressAlt(x, y);
                if (!NodeRealizer.FLAG) {
                    return;
                }
            }
            onLeftPress(x, y);
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        if (SwingUtilities.isMiddleMouseButton(event)) {
            if (isModifierDown(event)) {
                onMiddlePress(x, y);
                if (!NodeRealizer.FLAG) {
                    return;
                }
            }
            onMiddlePressDefault(x, y);
        }
    }

    /**
     * releaseEvent is recorded before forwarding, so it is kept even when a child handles the
     * release. onRelease runs for every release before the button-specific hook.
     */
    public void mouseReleased(MouseEvent event) {
        this.releaseEvent = event;
        if (this.child != null) {
            this.child.mouseReleased(event);
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        this.mouseX = event.getX();
        this.mouseY = event.getY();
        GraphCanvas canvas = getView();
        double x =
                canvas.toModelX(event.getX());
        double y =
                canvas.toModelY(event.getY());
        onRelease(x, y);
        // The stored popup flag is tested as well, because whether isPopupTrigger reports true on
        // press or on release depends on the platform.
        if ((event.isPopupTrigger()) ||
                (SwingUtilities.isRightMouseButton(event)) ||
                (isPopupTriggered())) {
            if (isModifierDown(event)) {
                onRightRelease(x, y);
                // With NodeRealizer.FLAG set, a modified right release also runs the default hook
                // after onRightRelease.
                if (NodeRealizer.FLAG) {
                    onRightReleaseDefault(x, y);
                }
            } else {
                onRightReleaseDefault(x, y);
            }
            setPopupTriggered(false);
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        if (SwingUtilities.isLeftMouseButton(event)) {
            if (isModifierDown(event)) {
                onLeftReleaseAlt(x, y);
                if (!NodeRealizer.FLAG) {
                    return;
                }
            }
            onLeftRelease(x, y);
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        if (SwingUtilities.isMiddleMouseButton(event)) {
            if (isModifierDown(event)) {
                onMiddleReleaseAlt(x, y);
                if (!NodeRealizer.FLAG) {
                    return;
                }
            }
            onMiddleReleaseDefault(x, y);
        }
    }

    /**
     * clickEvent is stored only after coordinates are converted, and the hook gets model
     * coordinates.
     */
    public void mouseClicked(MouseEvent event) {
        if (this.child != null) {
            this.child.mouseClicked(event);
            if (!NodeRealizer.FLAG) {
                return;
            }
        }

        this.mouseX = event.getX();
        this.mouseY = event.getY();
        GraphCanvas canvas = getView();
        double x =
                canvas.toModelX(event.getX());
        double y =
                canvas.toModelY(event.getY());
        this.clickEvent = event;
        onClick(x, y);
    }

    /**
     * dragEvent is recorded before forwarding; handling stops after the child unless
     * NodeRealizer.FLAG is set.
     */
    public void mouseDragged(MouseEvent event) {
        this.dragEvent = event;
        if (this.child != null) {
            this.child.mouseDragged(event);
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        // Drags still inside the click radius are ignored completely, with no position update and
        // no hook. For a press at (100,100), a drag to (102,102) gives 4+4=8<9 and is ignored,
        // while (103,100) gives 9 and is handled. After that, pressed is false, so every later
        // drag is handled even if the pointer comes back.
        if (!isWithinClickRadius(event.getX(),
                event.getY())) {
            this.pressed = false;
            this.mouseX = event.getX();
            this.mouseY = event.getY();
            GraphCanvas canvas = getView();
            double x =
                    canvas.toModelX(event.getX());
            double y =
                    canvas.toModelY(event.getY());
            if (SwingUtilities.isRightMouseButton(event)) {
                onRightDrag(x, y);
                if (!NodeRealizer.FLAG) {
                    return;
                }
            }
            if (SwingUtilities.isLeftMouseButton(event)) {
                onLeftDrag(x, y);
                if (!NodeRealizer.FLAG) {
                    return;
                }
            }
            if (SwingUtilities.isMiddleMouseButton(event)) {
                onMiddleDrag(x, y);
            }
        }
    }

    public void mouseMoved(MouseEvent event) {
        if (this.child != null) {
            this.child.mouseMoved(event);
            if (!NodeRealizer.FLAG) {
                return;
            }
        }
        this.mouseX = event.getX();
        this.mouseY = event.getY();
        GraphCanvas canvas = getView();
        double x =
                canvas.toModelX(event.getX());
        double y =
                canvas.toModelY(event.getY());
        this.moveEvent = event;
        onMove(x, y);
    }

    /**
     * Enter and exit are only passed to a child; this class has no hook of its own for them.
     */
    public void mouseEntered(MouseEvent event) {
        if (this.child != null) {
            this.child.mouseEntered(event);
        }
    }

    public void mouseExited(MouseEvent event) {
        if (this.child != null) {
            this.child.mouseExited(event);
        }
    }

    /**
     * Rounds to the nearest grid multiple, with halves rounding up, but only while isZoomed() is
     * true. With spacing 10: 24.9 gives floor(2.99)=2, so 20; 25 gives 30; -25 gives floor(-2.0),
     * so -20.
     */
    protected double snapX(double value) {
        if (!isZoomed()) {
            return value;
        }
        double spacing = getView().getGridSpacing();

        return Math.floor(value / spacing + 0.5D) * spacing;
    }

    /**
     * Same rounding as snapX, applied to y.
     */
    protected double snapY(double value) {
        if (!isZoomed()) {
            return value;
        }
        double spacing = getView().getGridSpacing();

        return Math.floor(value / spacing + 0.5D) * spacing;
    }

    GraphCanvas getView() {
        return this.activeView.getCanvas();
    }

    protected GraphView getViewModel() {
        return this.activeView.getModel();
    }

    /**
     * Converts a screen coordinate into model space with the canvas's toModelX; toViewY does the
     * same for y.
     */
    protected double toViewX(int screenX) {
        return getView().toModelX(screenX);
    }

    protected double toViewY(int screenY) {
        return getView().toModelY(screenY);
    }

    /**
     * Null-safe: no event when both names are null or equal; a change from null to a name fires.
     */
    public void setName(String name) {
        if ((name == this.name) || ((this.name != null) &&
                (this.name.equals(name)))) {
            return;
        }
        String oldName = this.name;
        this.name = name;
        firePropertyChange("name", oldName, this.name);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Passes -1 as the third findHit argument, where findCellByType passes one of its single-bit
     * values.
     */
    HitInfo hitCell(double x, double y, boolean deep) {
        return this.activeView.getHitTester().findHit(x, y, -1, deep);
    }

    /**
     * Maps type 0 to 6 onto the findHit values 4, 8, 32, 2, 1, 16 and 64; for example, type 2
     * passes 32. Any other type throws IllegalArgumentException.
     */
    HitInfo findCellByType(double x, double y, int type, boolean deep) {
        switch (type) {
            case 0:
                return this.activeView.getHitTester().findHit(x, y, 4, deep);
            case 1:
                return this.activeView.getHitTester().findHit(x, y, 8, deep);
            case 2:
                return this.activeView.getHitTester().findHit(x, y, 32, deep);
            case 3:
                return this.activeView.getHitTester().findHit(x, y, 2, deep);
            case 4:
                return this.activeView.getHitTester().findHit(x, y, 1, deep);
            case 5:
                return this.activeView.getHitTester().findHit(x, y, 16, deep);
            case 6:
                return this.activeView.getHitTester().findHit(x, y, 64, deep);
        }
        throw new IllegalArgumentException("unknown type: " + type);
    }

    /**
     * Converts the event point to model space and hit-tests deeply; the result also becomes the
     * current cell.
     */
    protected HitInfo getCellAt(MouseEvent event) {
        return findCell(toViewX(event.getX()), toViewY(event.getY()));
    }

    protected HitInfo findCell(double x, double y) {
        this.currentCell = hitCell(x, y, true);
        return this.currentCell;
    }

    protected HitInfo getCurrentCell() {
        return this.currentCell;
    }

    public void setCurrentCell(HitInfo cell) {
        this.currentCell = cell;
    }

    /**
     * The base press, release, drag, click and move hooks do nothing; the modifier and Alt
     * variants below delegate to their plain or default counterparts.
     */
    public void onLeftPress(double x, double y) {
    }

    public void onLeftPressAlt(double x, double y) {
        onLeftPress(x, y);
    }

    public void onRightPress(double x, double y) {
        onRightPressDefault(x, y);
    }

    public void onMiddlePress(double x, double y) {
        onMiddlePressDefault(x, y);
    }

    public void onMiddlePressDefault(double x, double y) {
    }

    public void onRightPressDefault(double x, double y) {
    }

    /**
     * Called for every release, whatever the button, before the button-specific hook.
     */
    public void onRelease(double x, double y) {
    }

    public void onLeftRelease(double x, double y) {
    }

    public void onLeftReleaseAlt(double x, double y) {
        onLeftRelease(x, y);
    }

    public void onRightRelease(double x, double y) {
        onRightReleaseDefault(x, y);
    }

    public void onMiddleReleaseAlt(double x, double y) {
        onMiddleReleaseDefault(x, y);
    }

    public void onMiddleReleaseDefault(double x, double y) {
    }

    public void onRightReleaseDefault(double x, double y) {
    }

    public void onLeftDrag(double x, double y) {
    }

    public void onMiddleDrag(double x, double y) {
    }

    public void onRightDrag(double x, double y) {
    }

    public void onClick(double x, double y) {
    }

    public void onMove(double x, double y) {
    }

    // true while the pointer stays less than 3 pixels from the press point
    private boolean isWithinClickRadius(int x, int y) {
        int dx = x - this.pressX;
        int dy = y - this.pressY;
        // Always false once pressed has been cleared by a drag that left the radius.
        return (this.pressed) && (dx * dx + dy * dy < 9);
    }

    /**
     * Any overlap between the event's modifier bits and the mask counts, so a mask of 0 never
     * reports a modifier.
     */
    protected boolean isModifierDown(MouseEvent event) {
        return (event.getModifiers() & this.modifierMask) != 0;
    }

    void setDispatched(boolean dispatched) {
        this.dispatched = dispatched;
    }

    boolean isDispatched() {
        return this.dispatched;
    }

    public int getModifierMask() {
        return this.modifierMask;
    }

    /**
     * Fires the int overload only when the mask really changes.
     */
    public void setModifierMask(int mask) {
        int oldMask = this.modifierMask;
        if (oldMask != mask) {
            this.modifierMask = mask;
            firePropertyChange("modifierMask", oldMask, mask);
        }
    }

    private void setPopupTriggered(boolean triggered) {
        this.popupTriggered = triggered;
    }

    private boolean isPopupTriggered() {
        return this.popupTriggered;
    }

    public MouseEvent getPressEvent() {
        return this.pressEvent;
    }

    public MouseEvent getDragEvent() {
        return this.dragEvent;
    }

    public MouseEvent getMoveEvent() {
        return this.moveEvent;
    }

    public MouseEvent getReleaseEvent() {
        return this.releaseEvent;
    }

    public MouseEvent getClickEvent() {
        return this.clickEvent;
    }


}
